/*
 * Opens a plain HttpURLConnection for the given URL once, at construction, and returns that same
 * connection to BaseHttpClient on every call.
 */
package app.network.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PlainHttpClient extends BaseHttpClient {

    public HttpURLConnection connection = null;

    /**
     * The construction method, which must set a URL.
     *
     * @param apUrl The target URL.
     */
    public PlainHttpClient(String apUrl) {
        URL url;
        try {
            url = new URL(apUrl);
            // A bad URL or a non-HTTP scheme leaves connection null, so execute then returns an
            // empty string.
            connection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
