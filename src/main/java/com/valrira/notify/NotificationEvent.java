/*
 * Describes one occurrence to be notified, normalised in the compact constructor so later code can
 * read title, message, timestamp and metadata without null checks. The create factories stamp the
 * current time.
 */
package com.valrira.notify;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record NotificationEvent(
        NotificationType type,
        String title,
        String message,
        String playerName,
        Instant timestamp,
        Map<String, String> metadata
) {
    /**
     * type must be non-null; title and message become trimmed strings, never null; playerName is
     * kept as given and may be null or blank.
     */
    public NotificationEvent {
        Objects.requireNonNull(type, "type");
        title = clean(title);
        message = clean(message);
        timestamp = timestamp == null ? Instant.now() : timestamp;
        // The map is copied into a LinkedHashMap before wrapping, so insertion order is kept and
        // later changes to the caller's map do not reach the event.
        metadata = metadata == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public static NotificationEvent create(NotificationType type, String title, String message) {
        return new NotificationEvent(type, title, message, null, Instant.now(), Map.of());
    }

    public static NotificationEvent create(
            NotificationType type,
            String title,
            String message,
            String playerName,
            Map<String, String> metadata
    ) {
        return new NotificationEvent(type, title, message, playerName, Instant.now(), metadata);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
