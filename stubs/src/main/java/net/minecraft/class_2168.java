package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, at which
 * permission level, on which server, and the entity behind it (null for the console).
 */
public final class class_2168 {
    private final String name;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final class_1297 entity;

    public class_2168(String name, int permissionLevel, MinecraftServer server, class_1297 entity) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public String method_9214() {
        return name;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_1297 method_9228() {
        return entity;
    }

    /**
     * Feedback goes to the player's chat, or to the console for a source with no player.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (entity instanceof class_3222 player) {
            player.method_43496(feedback.get());
        } else {
            server.print(feedback.get().getString());
        }
    }
}
