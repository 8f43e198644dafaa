/*
 * Sends the full body as a Bot API sendMessage call, posting URL-form-encoded fields to the
 * configured API address. It is ready only when enabled with both a bot token and a chat ID; the
 * subject is not sent separately, since the body already begins with it.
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
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class TelegramNotifier implements Notifier {
    private final NotifyConfig.Telegram config;
    private final HttpClient client;

    public TelegramNotifier(NotifyConfig.Telegram config) {
        this.config = config;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
                .build();
    }

    @Override
    public String name() {
        return "telegram";
    }

    @Override
    public boolean isReady() {
        return config.enabled && !config.botToken.isBlank() && !config.chatId.isBlank();
    }

    @Override
    public void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification)
            throws Exception {
        // LinkedHashMap keeps the form fields in insertion order in the encoded body.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("chat_id", config.chatId);
        // 4096 is the Bot API's maximum text length for one message.
        fields.put("text", HttpSupport.truncate(notification.body(), 4096));
        fields.put("disable_notification", Boolean.toString(config.disableNotification));
        // message_thread_id is sent only for a positive ID; zero or a negative value posts without
        // a thread.
        if (config.messageThreadId > 0) {
            fields.put("message_thread_id", Integer.toString(config.messageThreadId));
        }

        // The bot token is part of the request path under the configured Bot API address.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(config.apiUrl + "/bot" + config.botToken + "/sendMessage"))
                .timeout(Duration.ofSeconds(config.timeoutSeconds))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(HttpSupport.formEncode(fields)))
                .build();

        // Blocking send; a timeout or I/O error throws and is logged by the dispatcher.
        HttpSupport.requireSuccess(name(), client.send(request, HttpResponse.BodyHandlers.ofString()));
    }
}
