/*
 * Contract for one delivery backend: a status name, a readiness check, and a send that may throw.
 */
package com.valrira.notify.notifier;

import com.valrira.notify.FormattedNotification;
import com.valrira.notify.NotificationEvent;

import net.minecraft.server.MinecraftServer;

public interface Notifier {
    String name();

    boolean isReady();

    void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification) throws Exception;
}
