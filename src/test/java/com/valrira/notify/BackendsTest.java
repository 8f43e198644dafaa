package com.valrira.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.valrira.config.NotifyConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each backend as NotifyService drives it, with the stand-in server holding the operator Steve and
 * the plain player Alex.
 */
class BackendsTest {
    private static final NotificationEvent JOINED = NotificationEvent.create(
            NotificationType.PLAYER_JOINED, "Joined é", "Steve joined the server", "Steve", Map.of("motd", "Hi"));

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final MinecraftServer server = new MinecraftServer("Hi", "1.21", 20, new PrintStream(console, true));

    @TempDir
    Path dir;

    BackendsTest() {
        for (String name : List.of("Steve", "Alex")) {
            class_3222 player = new class_3222(server, new GameProfile(UUID.randomUUID(), name), null, null);
            server.method_3760().players.add(player);
            if (name.equals("Steve")) {
                server.method_3760().operators.add(player.method_7334());
            }
        }
    }

    @Test
    void inGameReachesOperatorsRecipientsOrEveryone() {
        NotifyConfig config = new NotifyConfig().applyDefaults();
        new NotifyService(config).notifyBlocking(server, JOINED);
        assertEquals("to Steve: [NotifyMe] [Minecraft Server] Steve joined the server\n", take());

        config.inGame.recipients = List.of("ALEX");
        new NotifyService(config).notifyBlocking(server, JOINED);
        assertEquals("to Alex: [NotifyMe] [Minecraft Server] Steve joined the server\n", take());

        config.inGame.recipients = List.of();
        config.inGame.opsOnly = false;
        new NotifyService(config).notifyBlocking(server, JOINED);
        assertEquals(2, take().lines().count());
    }

    @Test
    void mailPipesWholeMessageToSendmail() throws Exception {
        NotifyConfig config = new NotifyConfig().applyDefaults();
        config.inGame.enabled = false;
        config.postfix.enabled = true;
        config.postfix.to = List.of("ops@example.com", "admin@example.com");
        config.postfix.sendmailPath = script("printf '%s\\n' \"$@\" > " + dir.resolve("args") + "; cat > " + dir.resolve("mail"));
        new NotifyService(config).notifyBlocking(server, JOINED);

        assertEquals("-t\n-oi\n", Files.readString(dir.resolve("args")));
        String mail = Files.readString(dir.resolve("mail"));
        String subject = Base64.getEncoder().encodeToString("[Minecraft] Joined é".getBytes(StandardCharsets.UTF_8));
        assertTrue(mail.startsWith("From: minecraft@localhost\nTo: ops@example.com, admin@example.com\n"
                + "Subject: =?UTF-8?B?" + subject + "?=\nDate: "), mail);
        assertTrue(mail.endsWith("\n\nJoined é\nSteve joined the server\n\nServer: Minecraft Server\n"
                + "Event: player_joined\nTime: " + mail.split("Time: ")[1].split("\n")[0] + "\nPlayer: Steve\nMotd: Hi\n"), mail);
    }

    @Test
    void failingSendmailIsLoggedAndOtherBackendsStillSend() throws Exception {
        NotifyConfig config = new NotifyConfig().applyDefaults();
        config.postfix.enabled = true;
        config.postfix.to = List.of("ops@example.com");
        config.postfix.timeoutSeconds = 1;
        String log = logOf(() -> {
            config.postfix.sendmailPath = script("cat > /dev/null; echo no relay >&2; exit 1");
            new NotifyService(config).notifyBlocking(server, JOINED);
            config.postfix.sendmailPath = script("exec sleep 5");
            new NotifyService(config).notifyBlocking(server, JOINED);
        });
        assertTrue(log.contains("NotifyMe postfix notifier failed for player_joined"), log);
        assertTrue(log.contains("sendmail exited 1: no relay"), log);
        assertTrue(log.contains("sendmail timed out after 1 seconds"), log);
        assertEquals(2, take().lines().filter(line -> line.startsWith("to Steve: ")).count());
    }

    private String take() {
        String text = console.toString(StandardCharsets.UTF_8);
        console.reset();
        return text;
    }

    private String script(String body) throws Exception {
        Path script = Files.createTempFile(dir, "sendmail", ".sh");
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        return script.toString();
    }

    /**
     * What the mod logs while action runs; slf4j-simple writes to the current System.err.
     */
    static String logOf(ThrowingRunnable action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
