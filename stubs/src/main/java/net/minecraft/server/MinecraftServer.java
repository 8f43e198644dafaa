package net.minecraft.server;

import java.io.PrintStream;

import net.minecraft.class_3324;

/**
 * Stand-in for Minecraft's MinecraftServer: its motd, version, player limit, players and console.
 */
public final class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final String motd;
    private final String version;
    private final int maxPlayers;
    private final PrintStream console;

    public MinecraftServer(String motd, String version, int maxPlayers, PrintStream console) {
        this.motd = motd;
        this.version = version;
        this.maxPlayers = maxPlayers;
        this.console = console;
    }

    public String method_3818() {
        return motd;
    }

    public String method_3827() {
        return version;
    }

    public int method_3788() {
        return playerManager.players.size();
    }

    public int method_3802() {
        return maxPlayers;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /**
     * Runs a task for the server thread. This stand-in has no tick loop, so the task runs at once,
     * one task at a time.
     */
    public synchronized void method_40000(Runnable task) {
        task.run();
    }

    /**
     * A line on the server console.
     */
    public void print(String line) {
        console.println(line);
    }
}
