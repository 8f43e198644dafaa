package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5321;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for a dedicated Minecraft server with the Fabric loader, so the mod runs here as on a
 * server: it calls the main entrypoint named in fabric.mod.json, registers the commands, fires
 * SERVER_STARTED, turns each console line into what a real server does, and fires SERVER_STOPPING
 * on "stop" or at the end of input. The config is config/valrira.json under the server's folder.
 * Console lines: join NAME [op], leave NAME, chat NAME TEXT, say SENDER TEXT, game TEXT,
 * overlay TEXT, die NAME DAMAGE_TYPE [ATTACKER [DIRECT]], run SENDER COMMAND, stop; SENDER is an
 * online player or "console".
 */
public final class StandInServer {
    private static final class_1937 OVERWORLD = new class_1937(new class_5321<>(new class_2960("minecraft", "overworld")));
    private static final class_2338 SPAWN = new class_2338(8, 64, -12);

    private final MinecraftServer server;
    private final class_2168 console;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    private StandInServer(PrintStream out) {
        server = new MinecraftServer("A Minecraft Server", "1.21.1", 20, out);
        console = new class_2168("Server", 4, server, null);
    }

    public static void main(String[] args) throws Exception {
        run(Path.of(""), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Runs a server in gameDir on the given console input and output, and returns once it stops.
     */
    public static void run(Path gameDir, BufferedReader input, PrintStream out) throws Exception {
        Event.clearAll();
        FabricLoader.getInstance().gameDir = gameDir;
        StandInServer host = new StandInServer(out);
        JsonObject mod;
        try (Reader reader = new InputStreamReader(
                StandInServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);

        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                if (!line.isBlank()) {
                    host.handle(line.trim());
                }
            } catch (RuntimeException exception) {
                out.println(exception.getMessage());
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
    }

    private void handle(String line) {
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> {
                class_3222 player = new class_3222(server, new GameProfile(
                        UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1]), OVERWORLD, SPAWN);
                server.method_3760().players.add(player);
                if (rest.equals("op")) {
                    server.method_3760().operators.add(player.method_7334());
                }
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, server);
            }
            case "leave" -> {
                class_3222 player = player(words[1]);
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
                server.method_3760().players.remove(player);
            }
            case "chat" -> ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(rest), player(words[1]), null);
            case "say" -> ServerMessageEvents.COMMAND_MESSAGE.invoker().onCommandMessage(new class_7471(rest), source(words[1]), null);
            case "game", "overlay" -> ServerMessageEvents.GAME_MESSAGE.invoker().onGameMessage(
                    server, class_2561.method_43470(line.substring(words[0].length()).trim()), words[0].equals("overlay"));
            case "die" -> {
                // Without DIRECT the attacker dealt the blow itself, as in melee.
                String[] parts = line.split("\\s+");
                class_3222 player = online(parts[1]);
                class_1309 victim = player != null ? player : new class_1309(parts[1], OVERWORLD, SPAWN, 20.0F);
                class_1297 attacker = parts.length > 3 ? entity(parts[3]) : null;
                class_1297 direct = parts.length > 4 ? entity(parts[4]) : attacker;
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(victim, new class_1282(parts[2], attacker, direct));
            }
            case "run" -> dispatcher.execute(rest, source(words[1]));
            default -> throw new IllegalArgumentException("Unknown console line: " + line);
        }
    }

    private class_3222 online(String name) {
        return server.method_3760().players.stream()
                .filter(player -> player.method_5477().getString().equals(name))
                .findFirst()
                .orElse(null);
    }

    private class_3222 player(String name) {
        class_3222 player = online(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private class_1297 entity(String name) {
        class_3222 player = online(name);
        return player != null ? player : new class_1297(name, OVERWORLD, SPAWN);
    }

    /**
     * The console has permission level 4; a player has 4 as an operator and 0 otherwise.
     */
    private class_2168 source(String name) {
        if (name.equals("console")) {
            return console;
        }
        class_3222 player = player(name);
        return new class_2168(name, server.method_3760().method_14569(player.method_7334()) ? 4 : 0, server, player);
    }
}
