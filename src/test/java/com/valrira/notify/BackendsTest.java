/*
 * Drives each backend through NotifyService.notifyBlocking and checks the results as soon as it
 * returns, with no waiting. The constructor puts Steve, an operator, and Alex into the server's
 * player list. In-game messages appear in the console buffer as "to Name: ..." lines, which take()
 * reads and clears. Sendmail is replaced by shell scripts made by script(), and the HTTP backends
 * point at the Receiver, whose received list is read in arrival order.
 */
package com.valrira.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Receiver;

/**
 * Each backend as NotifyService drives it, with the stand-in server holding the operator Steve and
 * the plain player Alex, and the HTTP backends posting to the stand-in receiver.
 */
public class BackendsTest {
    /**
     * One event is shared by all tests. The é checks UTF-8 handling in mail subjects, form fields
     * and JSON, and the timestamp is fixed once, so the webhook test can compare it.
     */
    private static final NotificationEvent JOINED = NotificationEvent.create(
            NotificationType.PLAYER_JOINED, "Joined é", "Steve joined the server", "Steve", Map.of("motd", "Hi"));

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Players' messages land in console; autoflush makes each one visible to take() at once.
     */
    private final MinecraftServer server = new MinecraftServer("Hi", "1.21", 20, new PrintStream(console, true));
    private final Receiver receiver = new Receiver(0, "123:abc");
    /**
     * A base URL with no path; tests append /hook or /alerts, and telegram adds its own /bot path.
     */
    private final String receiverUrl = "http://127.0.0.1:" + receiver.port();

    @TempDir
    Path dir;

    /**
     * Only Steve's profile goes on the operator list; the in-game routing test relies on Alex
     * staying a plain player.
     */
    BackendsTest() throws Exception {
        for (String name : List.of("Steve", "Alex")) {
            class_3222 player = new class_3222(server, new GameProfile(UUID.randomUUID(), name), null, null);
            server.method_3760().players.add(player);
            if (name.equals("Steve")) {
                server.method_3760().operators.add(player.method_7334());
            }
        }
    }

    /**
     * Defaults reach only operators, so only Steve gets it. Recipients, matched regardless of
     * case, replace that: ALEX reaches Alex alone. With no recipients and opsOnly off, both
     * players get it, giving two console lines.
     */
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
        // The script writes each argument on its own line to args and stores stdin, which is the
        // whole message, in mail.
        config.postfix.sendmailPath = script("printf '%s\\n' \"$@\" > " + dir.resolve("args") + "; cat > " + dir.resolve("mail"));
        new NotifyService(config).notifyBlocking(server, JOINED);

        // sendmail gets -t and -oi, so recipients come from the headers and a line holding a
        // single dot does not end the message.
        assertEquals("-t\n-oi\n", Files.readString(dir.resolve("args")));
        String mail = Files.readString(dir.resolve("mail"));
        // The non-ASCII subject is sent as an RFC 2047 encoded word: the Base64 of its UTF-8 bytes
        // inside =?UTF-8?B? and ?=.
        String subject = Base64.getEncoder().encodeToString("[Minecraft] Joined é".getBytes(StandardCharsets.UTF_8));
        assertTrue(mail.startsWith("From: minecraft@localhost\nTo: ops@example.com, admin@example.com\n"
                + "Subject: =?UTF-8?B?" + subject + "?=\nDate: "), mail);
        // The Time value is read back from the mail itself because it depends on the clock; the
        // metadata key motd appears as Motd.
        assertTrue(mail.endsWith("\n\nJoined é\nSteve joined the server\n\nServer: Minecraft Server\n"
                + "Event: player_joined\nTime: " + mail.split("Time: ")[1].split("\n")[0] + "\nPlayer: Steve\nMotd: Hi\n"), mail);
    }

    @Test
    void failingSendmailIsLoggedAndOtherBackendsStillSend() throws Exception {
        // In-game stays on, so each of the two sends still reaches Steve while postfix fails,
        // giving two console lines.
        NotifyConfig config = new NotifyConfig().applyDefaults();
        config.postfix.enabled = true;
        config.postfix.to = List.of("ops@example.com");
        config.postfix.timeoutSeconds = 1;
        // The scripts are made inside the lambda because script() throws Exception, which
        // ThrowingRunnable permits.
        String log = logOf(() -> {
            // This script reads stdin, writes "no relay" to stderr and exits 1; the log quotes
            // both the exit status and the stderr text.
            config.postfix.sendmailPath = script("cat > /dev/null; echo no relay >&2; exit 1");
            new NotifyService(config).notifyBlocking(server, JOINED);
            // exec sleep 5 outlasts the one-second timeout, which produces the timed-out log line.
            config.postfix.sendmailPath = script("exec sleep 5");
            new NotifyService(config).notifyBlocking(server, JOINED);
        });
        assertTrue(log.contains("NotifyMe postfix notifier failed for player_joined"), log);
        assertTrue(log.contains("sendmail exited 1: no relay"), log);
        assertTrue(log.contains("sendmail timed out after 1 seconds"), log);
        assertEquals(2, take().lines().filter(line -> line.startsWith("to Steve: ")).count());
    }

    @Test
    void telegramPostsFormFieldsToSendMessage() throws Exception {
        NotifyConfig config = httpConfig();
        config.telegram.enabled = true;
        config.telegram.apiUrl = receiverUrl;
        config.telegram.botToken = "123:abc";
        config.telegram.chatId = "-100";
        config.telegram.disableNotification = true;
        config.telegram.messageThreadId = 7;
        NotifyService service = new NotifyService(config);
        // The text is the title, a newline, the message and the detail lines, cut to 4096
        // characters: "Long" plus the newline is 5 characters, leaving 4091 x.
        service.notifyBlocking(server, NotificationEvent.create(NotificationType.TEST, "Long", "x".repeat(5000)));
        // The same service picks up this change on its next send, and a thread id of 0 sends no
        // message_thread_id field.
        config.telegram.messageThreadId = 0;
        service.notifyBlocking(server, JOINED);

        assertEquals("/bot123:abc/sendMessage", receiver.received.get(0).path());
        Map<String, String> form = Receiver.form(receiver.received.get(0).body());
        // The fields arrive in the map order that formEncode keeps.
        assertEquals(List.of("chat_id", "text", "disable_notification", "message_thread_id"), List.copyOf(form.keySet()));
        assertEquals("-100", form.get("chat_id"));
        assertEquals("true", form.get("disable_notification"));
        assertEquals("7", form.get("message_thread_id"));
        assertEquals("Long\n" + "x".repeat(4091), form.get("text"));
        form = Receiver.form(receiver.received.get(1).body());
        assertNull(form.get("message_thread_id"));
        assertTrue(form.get("text").startsWith("Joined é\nSteve joined the server\n"), form.get("text"));
    }

    @Test
    void webhookPostsJsonWithSecretHeaderOnlyWhenComplete() throws Exception {
        NotifyConfig config = httpConfig();
        config.webhook.enabled = true;
        config.webhook.url = receiverUrl + "/hook";
        config.webhook.secretHeaderName = "X-Secret";
        config.webhook.secretHeaderValue = "s3cret";
        NotifyService service = new NotifyService(config);
        service.notifyBlocking(server, JOINED);
        // With a blank value the secret header is left out entirely, even though the name is still
        // set.
        config.webhook.secretHeaderValue = " ";
        // A TEST event created with no player gives JSON with no player key.
        service.notifyBlocking(server, NotificationEvent.create(NotificationType.TEST, "T", "M"));

        Receiver.Request first = receiver.received.get(0);
        assertEquals("s3cret", first.headers().getFirst("X-Secret"));
        JsonObject json = JsonParser.parseString(first.body()).getAsJsonObject();
        assertEquals(List.of("event", "title", "message", "compactMessage", "player", "timestamp", "metadata"),
                List.copyOf(json.keySet()));
        assertEquals("player_joined", json.get("event").getAsString());
        assertEquals("[Minecraft] Joined é", json.get("title").getAsString());
        assertTrue(json.get("message").getAsString().startsWith("Joined é\nSteve joined the server\n\nServer: "));
        assertEquals("[Minecraft Server] Steve joined the server", json.get("compactMessage").getAsString());
        assertEquals("Steve", json.get("player").getAsString());
        // The timestamp is Instant.toString of the event's own time.
        assertEquals(JOINED.timestamp().toString(), json.get("timestamp").getAsString());
        assertEquals("{\"motd\":\"Hi\"}", json.get("metadata").toString());

        Receiver.Request second = receiver.received.get(1);
        assertFalse(second.headers().containsKey("X-Secret"));
        assertFalse(JsonParser.parseString(second.body()).getAsJsonObject().has("player"));
    }

    @Test
    void ntfyPostsBodyWithHeaders() throws Exception {
        NotifyConfig config = httpConfig();
        config.ntfy.enabled = true;
        config.ntfy.topicUrl = receiverUrl + "/alerts";
        config.ntfy.priority = "high";
        config.ntfy.tags = List.of("minecraft", "skull");
        config.ntfy.token = "tk_1";
        NotifyService service = new NotifyService(config);
        service.notifyBlocking(server, NotificationEvent.create(NotificationType.TEST, "t".repeat(300), "Body"));
        config.ntfy.token = "";
        service.notifyBlocking(server, NotificationEvent.create(NotificationType.TEST, "T", "Body"));

        Receiver.Request first = receiver.received.get(0);
        assertEquals("/alerts", first.path());
        // The Title header is the prefixed title cut to 250 characters: 12 characters of prefix
        // and 238 t, while the body keeps all 300.
        assertEquals(("[Minecraft] " + "t".repeat(300)).substring(0, 250), first.headers().getFirst("Title"));
        assertEquals("high", first.headers().getFirst("Priority"));
        assertEquals("minecraft,skull", first.headers().getFirst("Tags"));
        assertEquals("Bearer tk_1", first.headers().getFirst("Authorization"));
        assertTrue(first.body().startsWith("t".repeat(300) + "\nBody\n\nServer: Minecraft Server\nEvent: test\n"));
        // With the token emptied, the second request carries no Authorization header.
        assertFalse(receiver.received.get(1).headers().containsKey("Authorization"));
    }

    @Test
    void refusedTelegramIsLoggedAndWebhookStillSends() throws Exception {
        NotifyConfig config = httpConfig();
        config.telegram.enabled = true;
        config.telegram.apiUrl = receiverUrl;
        // A token the receiver rejects with HTTP 401.
        config.telegram.botToken = "999:wrong";
        config.telegram.chatId = "-100";
        config.webhook.enabled = true;
        config.webhook.url = receiverUrl + "/hook";
        String log = logOf(() -> new NotifyService(config).notifyBlocking(server, JOINED));

        assertTrue(log.contains("NotifyMe telegram notifier failed for player_joined"), log);
        // This text comes from HttpSupport.requireSuccess: the backend name, the status and up to
        // 300 characters of the response body.
        assertTrue(log.contains("telegram returned HTTP 401: {\"ok\":false"), log);
        // Telegram was tried first and failed, yet the webhook request still followed.
        assertEquals(List.of("/bot999:wrong/sendMessage", "/hook"),
                receiver.received.stream().map(Receiver.Request::path).toList());
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop();
    }

    private static NotifyConfig httpConfig() {
        // Default config with in-game off, so only the HTTP backends send.
        NotifyConfig config = new NotifyConfig().applyDefaults();
        config.inGame.enabled = false;
        return config;
    }

    private String take() {
        String text = console.toString(StandardCharsets.UTF_8);
        // Clearing after each read limits every assertion to the output since the previous take.
        console.reset();
        return text;
    }

    private String script(String body) throws Exception {
        Path script = Files.createTempFile(dir, "sendmail", ".sh");
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        // Owner read, write and execute lets the script run; this needs a POSIX file system, or
        // setPosixFilePermissions throws UnsupportedOperationException.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        return script.toString();
    }

    /**
     * What the mod logs while action runs; slf4j-simple writes to the current System.err.
     */
    public static String logOf(ThrowingRunnable action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave System.err redirected; its
            // exception then propagates and the captured text is lost.
            System.setErr(original);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    /**
     * Like Runnable but allows checked exceptions, so callers can pass lambdas that throw
     * Exception.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
