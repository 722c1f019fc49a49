/*
 * Runs PlainHttpClient and SecureHttpClient against a local HTTP or HTTPS server and checks both
 * what each client returns and what the server received. Each test starts one server through
 * start, whose handler stores the method, headers and body of the request into fields that the
 * test then asserts on. Every server answers with the same body, gzip-compressed or not. The HTTPS
 * tests build their servers from key stores loaded off the classpath with the password "changeit".
 * The @After method shuts the server down so that the next test can start its own.
 */
package app.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.sm.lib.network.HttpRequest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /** What the servers send, "héllo\nworld\n", as execute returns it: line breaks dropped. */
    private static final String BODY = "hélloworld";

    /**
     * Kept so that stop can shut it down after the test.
     */
    private HttpServer server;
    /**
     * Overwritten by each request, so after an execute call these fields hold what the server saw
     * for that call.
     */
    private String method;
    private Headers headers;
    private byte[] body;

    /** Starts a server on 127.0.0.1 that records each request and answers /missing with 404. */
    private String start(HttpServer s, String scheme, boolean gzip) throws Exception {
        server = s;
        // Registered on the root path, so this handler serves every request path, including
        // /missing.
        server.createContext("/", ex -> {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            // Read to the end before the response is sent, so the recorded body is complete.
            body = ex.getRequestBody().readAllBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the gzip stream here writes its trailer before out.size() is read below; if
            // the stream were left open, the declared length and the bytes sent would be cut
            // short.
            try (OutputStream o = gzip ? new GZIPOutputStream(out) : out) {
                o.write("héllo\nworld\n".getBytes(StandardCharsets.UTF_8));
            }
            if (gzip) {
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The length is the size of the encoded bytes, which is the gzip size when
            // compressing. /missing answers 404 and every other path answers 200, with the same
            // body either way.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.size());
            ex.getResponseBody().write(out.toByteArray());
            ex.close();
        });
        server.start();
        // The server binds port 0, so the system picks a free port, and getAddress reports which
        // port it chose.
        return scheme + "://localhost:" + server.getAddress().getPort();
    }

    private String startHttp(boolean gzip) throws Exception {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http", gzip);
    }

    private KeyStore load(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // Resolved from the root of the test classpath, so trusted.jks and untrusted.jks have to
        // sit there as resources.
        try (InputStream in = getClass().getResourceAsStream("/" + keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    private String startHttps(String keyStore) throws Exception {
        KeyStore ks = load(keyStore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents the store's key and uses the default
        // trust and randomness.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        return start(s, "https", false);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void getSendsHookHeadersAndMergedCookies() throws Exception {
        String url = startHttp(false);
        HttpRequest request = new HttpRequest() {
            @Override
            public void onSetRequestProperty(HttpURLConnection conn) {
                conn.setRequestProperty("X-Hook", "yes");
                conn.setRequestProperty("Cookie", "a=1");
            }
        };
        // The expected header is "a=1;b=2;": the hook's own Cookie comes first, b=2 is appended
        // with a trailing semicolon, and the entries with an empty name or an empty value are left
        // out.
        request.cookieInfo = new HashMap<>();
        request.cookieInfo.put("b", "2");
        request.cookieInfo.put("", "3");
        request.cookieInfo.put("c", "");
        PlainHttpClient client = new PlainHttpClient(url + "/get");

        assertEquals(BODY, client.execute(request));
        assertEquals("GET", method);
        assertEquals("yes", headers.getFirst("X-Hook"));
        assertEquals("a=1;b=2;", headers.getFirst("Cookie"));
        assertEquals(200, client.getResponseCode());
    }

    @Test
    public void getDecodesGzipBody() throws Exception {
        String url = startHttp(true);
        assertEquals(BODY, new PlainHttpClient(url).execute(new HttpRequest()));
    }

    @Test
    public void postSendsBodyEvenWhenEmpty() throws Exception {
        String url = startHttp(false);
        HttpRequest request = new HttpRequest();
        // Encodes to 6 bytes, since each "ä" takes 2 bytes in UTF-8 (1+2+1+2), which matches the
        // Content-Length checked below.
        request.data = "dätä".getBytes(StandardCharsets.UTF_8);

        assertEquals(BODY, new PlainHttpClient(url).execute(request));
        assertEquals("POST", method);
        assertEquals("6", headers.getFirst("Content-Length"));
        assertEquals("dätä", new String(body, StandardCharsets.UTF_8));

        // An empty array is still not null, so the request stays a POST with a body of zero bytes.
        request.data = new byte[0];
        assertEquals(BODY, new PlainHttpClient(url).execute(request));
        assertEquals("POST", method);
        assertEquals(0, body.length);
    }

    @Test
    public void nonOkStatusAndMalformedUrlGiveEmptyResult() throws Exception {
        String url = startHttp(false);
        PlainHttpClient missing = new PlainHttpClient(url + "/missing");
        assertEquals("", missing.execute(new HttpRequest()));
        assertEquals(404, missing.getResponseCode());

        // A URL that cannot be parsed yields an empty result and a response code of -1 without any
        // request reaching the server.
        PlainHttpClient malformed = new PlainHttpClient("not a url");
        assertEquals("", malformed.execute(new HttpRequest()));
        assertEquals(-1, malformed.getResponseCode());
    }

    @Test
    public void httpsReturnsBodyFromTrustedServer() throws Exception {
        String url = startHttps("trusted.jks");
        // A default factory that trusts only the other store must not decide for this client.
        TrustManagerFactory other = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        other.init(load("untrusted.jks"));
        SSLContext otherContext = SSLContext.getInstance("TLS");
        otherContext.init(null, other.getTrustManagers(), null);
        // This changes the process-wide default, so the execute below succeeds only if
        // SecureHttpClient does not use this default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(otherContext.getSocketFactory());
        assertEquals(BODY, new SecureHttpClient(url).execute(new HttpRequest()));
        assertEquals("GET", method);

        HttpRequest post = new HttpRequest();
        post.data = "x=1".getBytes(StandardCharsets.UTF_8);
        SecureHttpClient client = new SecureHttpClient(url);
        assertEquals(BODY, client.execute(post));
        assertEquals("POST", method);
        assertEquals(200, client.getResponseCode());
    }

    @Test
    public void httpsRefusesUntrustedServerAndHttpUrl() throws Exception {
        String url = startHttps("untrusted.jks");
        // This server presents the key from the other store, so the handshake is expected to fail
        // and the result is empty.
        assertEquals("", new SecureHttpClient(url).execute(new HttpRequest()));

        SecureHttpClient plain = new SecureHttpClient("http://localhost:1/");
        // For an http URL the client is expected to leave its connection null and to return an
        // empty result.
        assertNull(plain.connection);
        assertEquals("", plain.execute(new HttpRequest()));
    }

}
