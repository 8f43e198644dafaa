/*
 * Central dispatcher: holds the current config and one instance of each backend, filters each
 * event, formats it once, and hands the result to every ready backend either on a two-thread
 * daemon pool or on the calling thread. Config and backend list sit in volatile fields that reload
 * replaces, and each dispatch reads config once so one event is judged against a single config. A
 * failing backend is logged and does not stop the others.
 */
package com.valrira.notify;

import com.valrira.ValriRa;
import com.valrira.config.NotifyConfig;
import com.valrira.notify.notifier.InGameNotifier;
import com.valrira.notify.notifier.Notifier;
import com.valrira.notify.notifier.NtfyNotifier;
import com.valrira.notify.notifier.PostfixNotifier;
import com.valrira.notify.notifier.TelegramNotifier;
import com.valrira.notify.notifier.WebhookNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.server.MinecraftServer;

public final class NotifyService {
    /**
     * At most two sends run at once; further tasks wait in the pool's queue, and daemon threads do
     * not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new NotifyThreadFactory());
    private volatile NotifyConfig config;
    private volatile List<Notifier> notifiers;

    public NotifyService(NotifyConfig config) {
        this.config = config;
        this.notifiers = createNotifiers(config);
    }

    public NotifyConfig config() {
        return config;
    }

    /**
     * If load throws, both fields keep their old values; config is written before notifiers, so a
     * dispatch between the two writes can pair the new config with the old backends.
     */
    public void reload() {
        NotifyConfig loadedConfig = NotifyConfig.load();
        config = loadedConfig;
        notifiers = createNotifiers(loadedConfig);
    }

    public void notifyAsync(MinecraftServer server, NotificationEvent event) {
        dispatch(server, event, true);
    }

    /**
     * Each send runs on the caller's thread, one backend after another, so this returns only after
     * every ready backend has finished or failed.
     */
    public void notifyBlocking(MinecraftServer server, NotificationEvent event) {
        dispatch(server, event, false);
    }

    public List<String> statusLines() {
        NotifyConfig currentConfig = config;
        List<String> lines = new ArrayList<>();
        lines.add("Config: " + NotifyConfig.path());
        lines.add("Events: " + enabledEvents(currentConfig));
        lines.add("Backends: " + backendStatus());
        return lines;
    }

    private void dispatch(MinecraftServer server, NotificationEvent event, boolean async) {
        NotifyConfig currentConfig = config;
        // Disabled event types and filtered events are dropped before any formatting work.
        if (!currentConfig.events.isEnabled(event.type()) || !passesFilters(currentConfig, event)) {
            return;
        }

        FormattedNotification formatted = NotificationFormatter.format(currentConfig, event);
        for (Notifier notifier : notifiers) {
            // Readiness is checked per event, so a backend that is not ready is skipped silently.
            if (!notifier.isReady()) {
                continue;
            }

            Runnable send = () -> sendWithLogging(notifier, server, event, formatted);
            if (async) {
                executor.execute(send);
            } else {
                send.run();
            }
        }
    }

    private void sendWithLogging(
            Notifier notifier,
            MinecraftServer server,
            NotificationEvent event,
            FormattedNotification formatted
    ) {
        try {
            notifier.send(server, event, formatted);
        } catch (Exception exception) {
            ValriRa.LOGGER.warn(
                    "NotifyMe {} notifier failed for {}",
                    notifier.name(),
                    event.type().wireName(),
                    exception
            );
        }
    }

    /**
     * Player filters apply only to a non-blank player: ignored names always win, and a non-empty
     * watch list admits only listed names, both ignoring case. E.g. ignored ["Steve"], watched
     * ["alex"] rejects steve and accepts ALEX.
     */
    private boolean passesFilters(NotifyConfig currentConfig, NotificationEvent event) {
        String playerName = event.playerName();
        if (playerName != null && !playerName.isBlank()) {
            if (containsIgnoreCase(currentConfig.filters.ignoredPlayers, playerName)) {
                return false;
            }
            if (!currentConfig.filters.watchedPlayers.isEmpty()
                    && !containsIgnoreCase(currentConfig.filters.watchedPlayers, playerName)) {
                return false;
            }
        }

        if (event.type() == NotificationType.CHAT_MESSAGE || event.type() == NotificationType.COMMAND_MESSAGE) {
            // Prefix checks use the content metadata entry when present, else the event message.
            String content = Objects.requireNonNullElse(event.metadata().get("content"), event.message());
            for (String prefix : currentConfig.filters.ignoreMessagesStartingWith) {
                // Blank prefixes are skipped so an empty entry cannot match every message; prefix
                // "!" drops "!home" and "!HOME" alike.
                if (!prefix.isBlank() && content.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean containsIgnoreCase(List<String> values, String target) {
        for (String value : values) {
            if (value.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backends are rebuilt from the given config each time; this order is the order sends are
     * issued and status is listed.
     */
    private static List<Notifier> createNotifiers(NotifyConfig config) {
        return List.of(
                new InGameNotifier(config.inGame),
                new PostfixNotifier(config.postfix),
                new TelegramNotifier(config.telegram),
                new WebhookNotifier(config.webhook),
                new NtfyNotifier(config.ntfy)
        );
    }

    private String backendStatus() {
        List<String> statuses = new ArrayList<>();
        for (Notifier notifier : notifiers) {
            statuses.add(notifier.name() + "=" + (notifier.isReady() ? "ready" : "disabled"));
        }
        return String.join(", ", statuses);
    }

    private static String enabledEvents(NotifyConfig config) {
        List<String> enabled = new ArrayList<>();
        for (NotificationType type : NotificationType.values()) {
            if (config.events.isEnabled(type)) {
                enabled.add(type.configKey());
            }
        }
        return String.join(", ", enabled);
    }

    /**
     * Names worker threads NotifyMe-Notifier-1, -2 and so on, and marks them daemon.
     */
    private static final class NotifyThreadFactory implements ThreadFactory {
        private int count = 1;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "NotifyMe-Notifier-" + count++);
            thread.setDaemon(true);
            return thread;
        }
    }
}
