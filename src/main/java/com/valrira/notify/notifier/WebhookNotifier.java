/*
 * Posts a JSON object describing the event to a configured URL, combining raw event fields with
 * the formatted strings. It is ready only when enabled with a non-blank URL, and an optional
 * custom header can carry a shared secret.
 */
package com.valrira.notify.notifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrira.config.NotifyConfig;
import com.valrira.notify.FormattedNotification;
import com.valrira.notify.NotificationEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class WebhookNotifier implements Notifier {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final NotifyConfig.Webhook config;
    private final HttpClient client;

    public WebhookNotifier(NotifyConfig.Webhook config) {
        this.config = config;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
                .build();
    }

    @Override
    public String name() {
        return "webhook";
    }

    @Override
    public boolean isReady() {
        return config.enabled && !config.url.isBlank();
    }

    @Override
    public void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification)
            throws Exception {
        // Insertion order of this map becomes the key order in the JSON text.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event", event.type().wireName());
        payload.put("title", notification.subject());
        payload.put("message", notification.body());
        payload.put("compactMessage", notification.compactMessage());
        payload.put("player", event.playerName());
        // The timestamp is the ISO-8601 UTC text from Instant.toString, regardless of the
        // configured timezone.
        payload.put("timestamp", event.timestamp().toString());
        // metadata is serialised as a nested object of string values.
        payload.put("metadata", event.metadata());

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(config.url))
                .timeout(Duration.ofSeconds(config.timeoutSeconds))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)));

        // The custom header is sent only when both its name and value are non-blank; either one
        // alone is ignored.
        if (!config.secretHeaderName.isBlank() && !config.secretHeaderValue.isBlank()) {
            builder.header(config.secretHeaderName, config.secretHeaderValue);
        }

        HttpSupport.requireSuccess(name(), client.send(builder.build(), HttpResponse.BodyHandlers.ofString()));
    }
}
