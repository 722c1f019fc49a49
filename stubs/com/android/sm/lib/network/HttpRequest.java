// Stand-in for the outside network library's HttpRequest, which no registry serves.
package com.android.sm.lib.network;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class HttpRequest {

    /** The body to POST; null selects GET. */
    public byte[] data;

    /** Cookies merged into the request's Cookie header. */
    public HashMap<String, String> cookieInfo;

    /**
     * Hook to set the caller's own headers or timeouts on the connection. Does nothing by default.
     *
     * @param conn The connection about to be used.
     */
    public void onSetRequestProperty(HttpURLConnection conn) {
    }

}
