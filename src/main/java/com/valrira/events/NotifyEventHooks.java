/*
 * Subscribes to Fabric server lifecycle, connection, death and message events and turns each into
 * a NotificationEvent of a matching type. Each event carries a title, a body, an optional player
 * name and a string metadata map, and is passed to the shared NotifyService. The hooks do not
 * consult the config: apart from the skips noted below, every event that reaches them is handed
 * on. Metadata starts from serverMetadata, playerMetadata extends a copy of it, and deaths add
 * damage details, with LinkedHashMap keeping keys in insertion order. Only the stopping hook calls
 * notifyBlocking; every other hook calls notifyAsync.
 */
package com.valrira.events;

import com.valrira.notify.NotificationEvent;
import com.valrira.notify.NotificationType;
import com.valrira.notify.NotifyService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NotifyEventHooks {
    private NotifyEventHooks() {
    }

    public static void register(NotifyService service) {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> service.notifyAsync(server, NotificationEvent.create(
                NotificationType.SERVER_STARTED,
                "Server started",
                server.method_3818() + " started",
                null,
                serverMetadata(server)
        )));

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> service.notifyBlocking(server, NotificationEvent.create(
                NotificationType.SERVER_STOPPING,
                "Server stopping",
                server.method_3818() + " is stopping",
                null,
                serverMetadata(server)
        )));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            String playerName = player.method_5477().getString();
            service.notifyAsync(server, NotificationEvent.create(
                    NotificationType.PLAYER_JOINED,
                    "Player joined",
                    playerName + " joined the server",
                    playerName,
                    playerMetadata(server, player)
            ));
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.field_14140;
            String playerName = player.method_5477().getString();
            service.notifyAsync(server, NotificationEvent.create(
                    NotificationType.PLAYER_LEFT,
                    "Player left",
                    playerName + " left the server",
                    playerName,
                    playerMetadata(server, player)
            ));
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // AFTER_DEATH fires for every living entity; anything that is not a class_3222 returns
            // without a notification.
            if (!(entity instanceof class_3222 player)) {
                return;
            }
            MinecraftServer server = player.field_13995;
            String playerName = player.method_5477().getString();
            // playerMetadata returns a fresh mutable map, so the damage details can be appended to
            // it in place.
            Map<String, String> metadata = playerMetadata(server, player);
            addDamageMetadata(metadata, damageSource);
            service.notifyAsync(server, NotificationEvent.create(
                    NotificationType.PLAYER_DIED,
                    "Player died",
                    damageSource.method_5506(player).getString(),
                    playerName,
                    metadata
            ));
        });

        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            String playerName = sender.method_5477().getString();
            String content = message.method_44862();
            Map<String, String> metadata = playerMetadata(sender.field_13995, sender);
            // Content is put last, so it follows health in the map's key order.
            metadata.put("content", content);
            service.notifyAsync(sender.field_13995, NotificationEvent.create(
                    NotificationType.CHAT_MESSAGE,
                    "Chat message from " + playerName,
                    playerName + ": " + content,
                    playerName,
                    metadata
            ));
        });

        ServerMessageEvents.COMMAND_MESSAGE.register((message, source, params) -> {
            class_1297 entity = source.method_9228();
            // With no entity behind the source, the name falls back to method_9214.
            String senderName = entity == null ? source.method_9214() : entity.method_5477().getString();
            String content = message.method_44862();
            Map<String, String> metadata = new LinkedHashMap<>(serverMetadata(source.method_9211()));
            metadata.put("content", content);
            if (entity instanceof class_3222 player) {
                // putAll re-puts motd, version and players_online, which LinkedHashMap keeps in
                // their first positions. This gives the order motd, version, players_online,
                // content, dimension, position, health.
                metadata.putAll(playerMetadata(source.method_9211(), player));
            }
            service.notifyAsync(source.method_9211(), NotificationEvent.create(
                    NotificationType.COMMAND_MESSAGE,
                    "Command message from " + senderName,
                    senderName + ": " + content,
                    entity instanceof class_3222 ? senderName : null,
                    metadata
            ));
        });

        ServerMessageEvents.GAME_MESSAGE.register((server, message, overlay) -> {
            // Overlay messages are dropped, and only non-overlay game messages are forwarded.
            if (overlay) {
                return;
            }
            service.notifyAsync(server, NotificationEvent.create(
                    NotificationType.GAME_MESSAGE,
                    "Game message",
                    message.getString(),
                    null,
                    serverMetadata(server)
            ));
        });
    }

    /**
     * Builds on a copy of serverMetadata and appends dimension, position and health, in that
     * order.
     */
    private static Map<String, String> playerMetadata(MinecraftServer server, class_3222 player) {
        Map<String, String> metadata = new LinkedHashMap<>(serverMetadata(server));
        class_2338 position = player.method_24515();
        metadata.put("dimension", player.method_37908().method_27983().method_29177().toString());
        // The three coordinates are joined by comma and space, for example "12, 64, -3".
        metadata.put("position", position.method_10263() + ", " + position.method_10264() + ", " + position.method_10260());
        // %.1f rounds to one decimal and uses the default locale. Values 18.5 and 20 give
        // "18.5/20.0", or "18,5/20,0" under a locale with a decimal comma.
        metadata.put("health", "%.1f/%.1f".formatted(player.method_6032(), player.method_6063()));
        return metadata;
    }

    /**
     * Returns a new map on each call, so callers may add to it without affecting other events.
     */
    private static Map<String, String> serverMetadata(MinecraftServer server) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("motd", server.method_3818());
        metadata.put("version", server.method_3827());
        // The two counts are joined with a slash, so 3 and 20 give "3/20".
        metadata.put("players_online", server.method_3788() + "/" + server.method_3802());
        return metadata;
    }

    /**
     * Adds entries to the given map in place: damage_type is always set, and the other two only
     * when present.
     */
    private static void addDamageMetadata(Map<String, String> metadata, class_1282 damageSource) {
        metadata.put("damage_type", damageSource.method_5525());
        class_1297 attacker = damageSource.method_5529();
        if (attacker != null) {
            metadata.put("attacker", attacker.method_5477().getString());
        }
        class_1297 directEntity = damageSource.method_5526();
        // The != is an identity check. If the direct entity is the same object as the attacker,
        // only attacker is recorded, so the name does not appear twice.
        if (directEntity != null && directEntity != attacker) {
            metadata.put("direct_entity", directEntity.method_5477().getString());
        }
    }
}
