/*
 * Formats events with NotificationFormatter.format at one fixed instant and checks the subject,
 * body and compact message exactly. A second event then checks the time-zone and player fallbacks.
 */
package com.valrira.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrira.config.NotifyConfig;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NotificationFormatterTest {
    /**
     * 12:00 UTC in May is 14:00 CEST in Berlin, which is what the body's Time line expects.
     */
    private static final Instant TIME = Instant.parse("2026-05-01T12:00:00Z");

    @Test
    void formatsSubjectBodyAndCompactMessage() {
        NotifyConfig config = new NotifyConfig().applyDefaults();
        config.timezone = "Europe/Berlin";
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("damage_type", "fall");
        // A blank value drops its entry: the body shows "Damage Type: fall", with the key turned
        // into words, and no line for player-ip.
        metadata.put("player-ip", " ");
        // The title is blank, so the subject and the first body line fall back to "Player died"
        // for this event type.
        FormattedNotification died = NotificationFormatter.format(config,
                new NotificationEvent(NotificationType.PLAYER_DIED, " ", "Steve fell", "Steve", TIME, metadata));

        assertEquals("[Minecraft] Player died", died.subject());
        assertEquals("""
                Player died
                Steve fell

                Server: Minecraft Server
                Event: player_died
                Time: 2026-05-01 14:00:00 CEST
                Player: Steve
                Damage Type: fall""", died.body());
        assertEquals("[Minecraft Server] Steve fell", died.compactMessage());

        // A blank player name gives no Player line; an unknown zone falls back to the JVM's.
        config.timezone = "Nowhere/Atlantis";
        FormattedNotification started = NotificationFormatter.format(config,
                new NotificationEvent(NotificationType.SERVER_STARTED, "Up", "Server up", " ", TIME, null));
        // Built with the same pattern in the JVM's zone, so the check holds wherever the test
        // runs.
        String systemTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
                .format(ZonedDateTime.ofInstant(TIME, ZoneId.systemDefault()));
        assertTrue(started.body().contains("Time: " + systemTime), started.body());
        assertFalse(started.body().contains("Player:"), started.body());
    }
}
