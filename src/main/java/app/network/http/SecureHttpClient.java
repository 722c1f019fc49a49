package app.network.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SecureHttpClient extends BaseHttpClient {

    public HttpsURLConnection connection = null;
    public SSLContext sslContext = null;

    /**
     * The construction method, which must set a HTTPS URL.
     * <p>It will do the certificate verification.</p>
     *
     * @param apUrl The https url.
     */
    public SecureHttpClient(String apUrl) {
        // getInstance yields null when the trust manager cannot be built, and that value is passed
        // on as is.
        CustomTrustManager trustManager = null;
        try {
            trustManager = CustomTrustManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            // A non-https URL makes this cast throw. The exception is caught and leaves connection
            // null.
            connection = (HttpsURLConnection) new URL(apUrl).openConnection();
            // The connection took the default factory when it was opened, so it gets this one here.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // This changes the default for every HttpsURLConnection created later in the process,
            // not only this client's.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpURLConnection getConnection() {
        return connection;
    }

}
