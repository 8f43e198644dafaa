/*
 * Holds only the three message notification events, while Fabric API also has ALLOW_CHAT_MESSAGE,
 * ALLOW_GAME_MESSAGE and ALLOW_COMMAND_MESSAGE, whose listeners can block a message.
 */
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's server message events. The message type parameters, which the mod
 * does not use, are plain Objects here.
 */
public final class ServerMessageEvents {
    public static final Event<ChatMessage> CHAT_MESSAGE = new Event<>(listeners -> (message, sender, params) ->
            listeners.forEach(listener -> listener.onChatMessage(message, sender, params)));
    public static final Event<CommandMessage> COMMAND_MESSAGE = new Event<>(listeners -> (message, source, params) ->
            listeners.forEach(listener -> listener.onCommandMessage(message, source, params)));
    public static final Event<GameMessage> GAME_MESSAGE = new Event<>(listeners -> (server, message, overlay) ->
            listeners.forEach(listener -> listener.onGameMessage(server, message, overlay)));

    private ServerMessageEvents() {
    }

    public interface ChatMessage {
        void onChatMessage(class_7471 message, class_3222 sender, Object params);
    }

    public interface CommandMessage {
        void onCommandMessage(class_7471 message, class_2168 source, Object params);
    }

    public interface GameMessage {
        void onGameMessage(MinecraftServer server, class_2561 message, boolean overlay);
    }
}
