package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/**
 * Stand-in for Brigadier's Command: the code a command node runs; the int is its result count.
 */
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context);
}
