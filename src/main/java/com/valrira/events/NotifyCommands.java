/*
 * Registers a notifyme command tree whose reload, test and status branches each delegate to the
 * shared NotifyService. The requires predicate sits on the root node, so it gates all three
 * branches.
 */
package com.valrira.events;

import com.mojang.brigadier.Command;
import com.valrira.notify.NotificationEvent;
import com.valrira.notify.NotificationType;
import com.valrira.notify.NotifyService;

import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class NotifyCommands {
    private NotifyCommands() {
    }

    public static void register(NotifyService service) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("notifyme")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("reload")
                                .executes(context -> {
                                    // The reload runs before the reply is built, so the
                                    // confirmation only appears if reload returns without
                                    // throwing.
                                    service.reload();
                                    context.getSource().method_9226(() -> class_2561.method_43470("NotifyMe config reloaded."), false);
                                    return Command.SINGLE_SUCCESS;
                                }))
                        .then(class_2170.method_9247("test")
                                .executes(context -> {
                                    // The value from method_9214 feeds both the body text and the
                                    // single sender metadata entry.
                                    String sender = context.getSource().method_9214();
                                    // The event goes through notifyAsync, and the reply below
                                    // reports it as queued rather than delivered.
                                    service.notifyAsync(context.getSource().method_9211(), NotificationEvent.create(
                                            NotificationType.TEST,
                                            "Test notification",
                                            "NotifyMe test sent by " + sender,
                                            null,
                                            Map.of("sender", sender)
                                    ));
                                    context.getSource().method_9226(() -> class_2561.method_43470("NotifyMe test notification queued."), false);
                                    return Command.SINGLE_SUCCESS;
                                }))
                        .then(class_2170.method_9247("status")
                                .executes(context -> {
                                    // Each status line goes out as its own message. The loop
                                    // variable is effectively final per iteration, which lets the
                                    // lambda capture it.
                                    for (String line : service.statusLines()) {
                                        context.getSource().method_9226(() -> class_2561.method_43470(line), false);
                                    }
                                    return Command.SINGLE_SUCCESS;
                                }))
        ));
    }
}
