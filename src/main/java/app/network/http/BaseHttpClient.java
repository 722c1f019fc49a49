/*
 * Sends one HTTP request over the connection a subclass supplies and returns the response body as
 * a string. execute sets timeouts and default headers, lets the request add its own headers, and
 * merges the request's cookie map into the Cookie header. It then issues a GET when the request
 * has no data, or a POST carrying the data otherwise. The body is read only on status 200, is
 * gunzipped when the Content-Encoding names gzip, and is an empty string on any other status or
 * failure.
 */
package app.network.http;

import android.util.Log;

import com.android.sm.lib.log.LogUtils;
import com.android.sm.lib.network.HttpRequest;
import com.android.sm.lib.network.TextUtils;

import app.sdk.core.AdIdProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * execute calls getConnection several times and configures, sends and reads through whatever it
 * returns, so an implementation has to return the same connection on every call; the subclasses
 * here return a field set once in their constructor.
 */
public abstract class BaseHttpClient {

    /**
     * Get connection.
     *
     * @return The connection instance.
     */
    public abstract HttpURLConnection getConnection();

    /**
     * Get the response status code.
     *
     * @return The response status code.
     */
    public int getResponseCode() {
        HttpURLConnection conn = getConnection();
        if (conn == null) {
            // -1 signals that there is no connection or the status could not be read, and no real
            // HTTP status has that value.
            return -1;
        }
        try {
            return conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Execute the HTTP request.
     *
     * @param apRequest The HTTP request.
     * @return Response.
     */
    public String execute(HttpRequest apRequest) {
        // Without a connection nothing is sent and the caller gets an empty string, the same value
        // as a failed or non-200 request.
        if (getConnection() == null) {
            Log.e("BC", "conn is null");
            return "";
        }
        String RecvStr = "";
        boolean bGzipEncoding = false;
        HttpURLConnection conn = getConnection();
        if (conn != null) {
            // Timeouts are in milliseconds: 5 s to connect and 10 s per read. The form-encoded
            // content type is only a default, because onSetRequestProperty runs after it and can
            // replace it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            apRequest.onSetRequestProperty(conn);
        }
        if (apRequest.cookieInfo != null && apRequest.cookieInfo.size() > 0) {
            if (conn != null) {
                //keep old cookies
                String cookies = conn.getRequestProperty("Cookie");
                String szRealCookie = "";
                // A missing, empty or literal "null" header (in any case) adds nothing; otherwise
                // it is kept with a trailing semicolon, so an existing "a=1" plus the map entry
                // b=2 gives "a=1;b=2;".
                if (cookies == null || cookies.equals("")
                        || cookies.toLowerCase().equals("null")) {

                } else {
                    szRealCookie += cookies + ";";
                }

                for (Map.Entry<String, String> s : apRequest.cookieInfo.entrySet()) {
                    // Entries whose key or value fail TextUtils.ckIsEmpty are skipped rather than
                    // sent as a bare or empty pair.
                    if (TextUtils.ckIsEmpty(s.getKey()) || TextUtils.ckIsEmpty(s.getValue())) {
                        Log.d("BC", "ck inf is bad");
                        continue;
                    }

                    szRealCookie += s.getKey() + "=" + s.getValue() + ";";
                }
                // The Cookie header is rewritten only when the cookie map has entries; otherwise
                // any header set earlier is left as it was.
                conn.setRequestProperty("Cookie", szRealCookie);
            }
        }

        //data is null, Request Get.
        {
            InputStream input = null;
            BufferedReader reader = null;
            InputStreamReader isReader = null;
            GZIPInputStream gzipInput = null;
            // The method is chosen only by data being null, so an empty array still makes a POST
            // with Content-Length 0.
            if (apRequest.data == null)
            {
                String szUserUrl = "unknown";
                // perform the get
                {
                    conn = getConnection();
                    if (conn != null) {
                        try {
                            szUserUrl = conn.getURL().toString();
                            // set for get data using the connection
                            conn.setRequestMethod("GET");
                            // getResponseCode sends the request, so the method has to be set
                            // before this call.
                            int rspcode = conn.getResponseCode();
                            LogUtils.d("ResponseCode->" + rspcode);
                            // Only status 200 opens the body. Any other status, including other
                            // 2xx codes, leaves input null and the result empty.
                            if (rspcode == HttpURLConnection.HTTP_OK) {
                                if (conn.getContentEncoding() != null) {
                                    // A Content-Encoding that contains "gzip" routes the stream
                                    // through GZIPInputStream before UTF-8 decoding.
                                    if (conn.getContentEncoding().contains("gzip"))
                                        bGzipEncoding = true;
                                }
                                input = conn.getInputStream();
                            }
                            if (input != null) // get the response
                            {

                                if (!bGzipEncoding) {
                                    isReader = new InputStreamReader(input, "UTF-8");
                                    reader = new BufferedReader(isReader);
                                } else {

                                    gzipInput = new GZIPInputStream(input);
                                    isReader = new InputStreamReader(gzipInput, "UTF-8");
                                    reader = new BufferedReader(isReader);
                                }
                                StringBuilder sb = new StringBuilder();
                                String line = "";
                                // readLine drops line terminators and none are added back, so a
                                // body "a\nb" comes back as "ab".
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                // RecvStr is set only after the whole body is read, so an
                                // exception partway through the read still returns an empty
                                // string.
                                RecvStr = sb.toString();
                            }
                        } catch (Throwable e) {
                            // Any Throwable, including errors, is logged with the URL and
                            // swallowed, so the caller sees only the empty result.
                            LogUtils.e(szUserUrl, e);
                        } finally {
                            AdIdProvider.closeQuietly(reader);
                            AdIdProvider.closeQuietly(input);
                            AdIdProvider.closeQuietly(gzipInput);
                        }
                    }
                }
            }
            //data is not null, Request Post.
            else {
                String szUserUrl = "unknown";
                // perform the post
                OutputStream oStream = null;
                try {
                    conn = getConnection();
                    if (conn != null) {
                        szUserUrl = conn.getURL().toString();
                        // set for post data using the connection
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Length", String.valueOf(apRequest.data.length));

                        // write
                        oStream = conn.getOutputStream();
                        oStream.write(apRequest.data);
                        oStream.flush();

                        // The body is written and flushed before this call, which completes the
                        // request and reads the reply status.
                        int code = conn.getResponseCode();
                        LogUtils.d("ResponseCode2->" + code);
                        if (code == HttpURLConnection.HTTP_OK) {
                            if (conn.getContentEncoding() != null) {
                                if (conn.getContentEncoding().contains("gzip")) {
                                    bGzipEncoding = true;
                                }
                            }
                            input = conn.getInputStream();
                        }
                        if (input != null) // get the response
                        {

                            if (!bGzipEncoding) {
                                isReader = new InputStreamReader(input, "UTF-8");
                                reader = new BufferedReader(isReader);
                            } else {
                                gzipInput = new GZIPInputStream(input);
                                isReader = new InputStreamReader(gzipInput, "UTF-8");
                                reader = new BufferedReader(isReader);
                            }
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            RecvStr = sb.toString();
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.e(szUserUrl, e);
                } finally {
                    // The output stream is closed here as well, so it is released even when the
                    // write fails.
                    AdIdProvider.closeQuietly(oStream);
                    AdIdProvider.closeQuietly(reader);
                    AdIdProvider.closeQuietly(input);
                    AdIdProvider.closeQuietly(gzipInput);
                }
            }
        }
        return RecvStr;
    }

}
