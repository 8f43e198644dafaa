/*
 * Posts the compact message, prefixed with the configured prefix, to online players chosen by
 * config; sending is skipped when no server is given.
 */
package com.valrira.notify.notifier;

import com.valrira.config.NotifyConfig;
import com.valrira.notify.FormattedNotification;
import com.valrira.notify.NotificationEvent;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class InGameNotifier implements Notifier {
    private final NotifyConfig.InGame config;

    public InGameNotifier(NotifyConfig.InGame config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "inGame";
    }

    @Override
    public boolean isReady() {
        return config.enabled;
    }

    @Override
    public void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification) {
        if (server == null) {
            return;
        }

        // Building the text and looping over players both happen inside the callback passed to
        // server.method_40000.
        server.method_40000(() -> {
            class_2561 message = class_2561.method_43470(config.prefix + " " + notification.compactMessage());
            for (class_3222 player : server.method_3760().method_14571()) {
                if (shouldReceive(server, player)) {
                    player.method_43496(message);
                }
            }
        });
    }

    private boolean shouldReceive(MinecraftServer server, class_3222 player) {
        // A non-empty recipients list overrides opsOnly: only players whose name matches an entry,
        // ignoring case, receive the message.
        if (!config.recipients.isEmpty()) {
            String playerName = player.method_5477().getString().toLowerCase(Locale.ROOT);
            return config.recipients.stream().anyMatch(recipient -> recipient.equalsIgnoreCase(playerName));
        }

        // With no recipients, opsOnly false lets every player through; otherwise the player must
        // pass the method_14569 check on its method_7334 value.
        return !config.opsOnly || server.method_3760().method_14569(player.method_7334());
    }
}
