/*
 * Posts a string body, encoded as UTF-8, to a url with the given content type and returns the
 * answer's status code. It disconnects whether the call succeeds or throws.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a body to a url by HTTP POST.
 */
public class HttpPost {

    /**
     * @return the answer's HTTP status code.
     */
    public static int send(String url, String contentType, String body) throws IOException {
        // A malformed url throws here, before any connection exists, so the finally block is never
        // reached.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code completes the exchange; an error status such as 500 is returned as
            // a number, not thrown.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
