package com.valrira.notify.notifier;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Shared by the backends: length limits, form bodies and the status check on HTTP answers.
 */
final class HttpSupport {
    private HttpSupport() {
    }

    /**
     * Text longer than limit is cut to its first limit characters; shorter text is returned as is.
     */
    static String truncate(String value, int limit) {
        return value.length() <= limit ? value : value.substring(0, limit);
    }

    /**
     * application/x-www-form-urlencoded in UTF-8, fields in the map's order.
     */
    static String formEncode(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * Any status outside 2xx fails the send with the backend's name, the status and the start of
     * the response body.
     */
    static void requireSuccess(String name, HttpResponse<String> response) throws IOException {
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            throw new IOException(name + " returned HTTP " + status + ": " + truncate(response.body(), 300));
        }
    }
}
