package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Stand-in for Minecraft's CommandManager (class_2170): the literal builder only.
 */
public final class class_2170 {
    private class_2170() {
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }
}
