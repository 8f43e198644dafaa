package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player with 20 health, its profile
 * and its server.
 */
public final class class_3222 extends class_1309 {
    public final MinecraftServer field_13995;
    private final GameProfile profile;

    public class_3222(MinecraftServer server, GameProfile profile, class_1937 world, class_2338 position) {
        super(profile.name(), world, position, 20.0F);
        this.field_13995 = server;
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    /**
     * Shows a message in the player's chat; here the server console prints it with the name.
     */
    public void method_43496(class_2561 message) {
        field_13995.print("to " + profile.name() + ": " + message.getString());
    }
}
