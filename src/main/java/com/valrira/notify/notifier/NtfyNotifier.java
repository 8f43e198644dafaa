/*
 * Publishes a notification to a configured topic URL by HTTP POST, with the subject as the Title
 * header and the full body as the request body. It counts as ready only when enabled with a
 * non-blank topic URL.
 */
package com.valrira.notify.notifier;

import com.valrira.config.NotifyConfig;
import com.valrira.notify.FormattedNotification;
import com.valrira.notify.NotificationEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.server.MinecraftServer;

public final class NtfyNotifier implements Notifier {
    private final NotifyConfig.Ntfy config;
    private final HttpClient client;

    public NtfyNotifier(NotifyConfig.Ntfy config) {
        this.config = config;
        // One client per instance, built here, so a changed timeoutSeconds applies only after
        // reload builds new notifiers.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
                .build();
    }

    @Override
    public String name() {
        return "ntfy";
    }

    @Override
    public boolean isReady() {
        return config.enabled && !config.topicUrl.isBlank();
    }

    @Override
    public void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification)
            throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(config.topicUrl))
                .timeout(Duration.ofSeconds(config.timeoutSeconds))
                .header("Title", HttpSupport.truncate(notification.subject(), 250))
                .header("Priority", config.priority)
                .POST(HttpRequest.BodyPublishers.ofString(notification.body()));

        if (!config.tags.isEmpty()) {
            // Tags are sent comma-joined, e.g. ["warning","skull"] gives "warning,skull".
            builder.header("Tags", String.join(",", config.tags));
        }
        // The Authorization header is added only for a non-blank token.
        if (!config.token.isBlank()) {
            builder.header("Authorization", "Bearer " + config.token);
        }

        // client.send blocks until the response arrives, throwing on timeout or I/O failure for
        // the dispatcher to log.
        HttpSupport.requireSuccess(name(), client.send(builder.build(), HttpResponse.BodyHandlers.ofString()));
    }
}
