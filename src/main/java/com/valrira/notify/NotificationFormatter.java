/*
 * Renders a NotificationEvent into the three strings the backends read, using the config's server
 * name, subject prefix and timezone. The body is plain text: subject, message, a blank line, then
 * Server, Event and Time lines and optional Player and metadata lines. A bad timezone never makes
 * formatting fail; it falls back to the system zone.
 */
package com.valrira.notify;

import com.valrira.config.NotifyConfig;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

public final class NotificationFormatter {
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private NotificationFormatter() {
    }

    public static FormattedNotification format(NotifyConfig config, NotificationEvent event) {
        ZoneId zoneId = zoneId(config.timezone);
        String serverName = config.serverName;
        // A blank title falls back to the type's display name, e.g. TEST with no title gives "Test
        // notification".
        String subject = event.title().isBlank() ? event.type().displayName() : event.title();
        String prefixedSubject = config.subjectPrefix + " " + subject;
        String time = TIME_FORMATTER.format(ZonedDateTime.ofInstant(event.timestamp(), zoneId));

        StringBuilder body = new StringBuilder();
        body.append(subject).append('\n');
        body.append(event.message()).append("\n\n");
        body.append("Server: ").append(serverName).append('\n');
        body.append("Event: ").append(event.type().wireName()).append('\n');
        body.append("Time: ").append(time).append('\n');

        if (event.playerName() != null && !event.playerName().isBlank()) {
            body.append("Player: ").append(event.playerName()).append('\n');
        }

        // Metadata lines follow the map's insertion order; entries with null or blank values are
        // skipped.
        for (Map.Entry<String, String> entry : event.metadata().entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                body.append(label(entry.getKey())).append(": ").append(entry.getValue()).append('\n');
            }
        }

        String compact = "[" + serverName + "] " + event.message();
        // The body starts with the non-blank subject, so trim here mainly drops the final newline.
        return new FormattedNotification(prefixedSubject, body.toString().trim(), compact);
    }

    private static ZoneId zoneId(String configuredZone) {
        // Null, blank or "system" in any case selects the JVM default zone; an unknown ID such as
        // "Mars/Base" also falls back instead of throwing.
        if (configuredZone == null || configuredZone.isBlank() || configuredZone.equalsIgnoreCase("system")) {
            return ZoneId.systemDefault();
        }

        try {
            return ZoneId.of(configuredZone);
        } catch (RuntimeException ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Each '_' or '-' becomes a space and the next character is upper-cased, so "death_cause"
     * gives "Death Cause"; other characters keep their case.
     */
    private static String label(String key) {
        StringBuilder label = new StringBuilder();
        boolean capitalizeNext = true;
        for (char character : key.toCharArray()) {
            if (character == '_' || character == '-') {
                label.append(' ');
                capitalizeNext = true;
            } else if (capitalizeNext) {
                label.append(String.valueOf(character).toUpperCase(Locale.ROOT));
                capitalizeNext = false;
            } else {
                label.append(character);
            }
        }
        return label.toString();
    }
}
