/*
 * Blocking HTTP GET helpers that the device, vTuner and image requests call from worker threads.
 * get decodes the body from getBytes as UTF-8, whatever charset the server names.
 */
package com.galsaza.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /** The body of an HTTP GET; any answer but 200 is an IOException. */
    public static byte[] getBytes(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows five seconds to connect and five for each read, so a silent server ends in an
        // exception instead of blocking its thread indefinitely.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the body, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    public static String get(String url) throws IOException {
        return new String(getBytes(url), "UTF-8");
    }
}
