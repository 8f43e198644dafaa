/*
 * Settings object that Gson maps to and from a pretty-printed JSON file in the Fabric config
 * directory, with one nested class per section. load reads the file or creates it, applyDefaults
 * repairs nulls and blanks section by section, and the repaired object is saved back, so fields
 * absent from the file get written out with their defaults. Parse or I/O failures do not reach the
 * caller: they are logged and an unsaved in-memory default is returned. Events also answers
 * whether a NotificationType is switched on.
 */
package com.valrira.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrira.ValriRa;
import com.valrira.notify.NotificationType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class NotifyConfig {
    /**
     * HTML escaping is off, so characters such as &, = or < inside URLs and tokens are written
     * literally instead of as unicode escapes, which keeps the file hand-editable.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    /**
     * Field initializers also act as defaults for keys missing from the JSON, because Gson builds
     * the object through the implicit no-arg constructor before filling in the keys that are
     * present; explicit null values still get through and are handled by applyDefaults.
     */
    public String serverName = "Minecraft Server";
    public String timezone = "system";
    public String subjectPrefix = "[Minecraft]";
    public Events events = new Events();
    public Filters filters = new Filters();
    public InGame inGame = new InGame();
    public Postfix postfix = new Postfix();
    public Telegram telegram = new Telegram();
    public Webhook webhook = new Webhook();
    public Ntfy ntfy = new Ntfy();

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(ValriRa.MOD_ID + ".json");
    }

    public static NotifyConfig load() {
        Path path = path();
        try {
            // Directories are created before the existence check, so a first run with no config
            // directory can still write the file.
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                NotifyConfig config = new NotifyConfig().applyDefaults();
                config.save();
                return config;
            }

            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                NotifyConfig config = GSON.fromJson(reader, NotifyConfig.class);
                // Gson returns null for an empty file, which is then treated like an empty object.
                if (config == null) {
                    config = new NotifyConfig();
                }
                config.applyDefaults();
                // Saving after normalizing writes back any repaired or newly added fields; a
                // failed save is only logged and the loaded config is still returned.
                config.save();
                return config;
            }
        } catch (IOException | RuntimeException exception) {
            ValriRa.LOGGER.error("Failed to load NotifyMe config from {}; using defaults", path, exception);
            return new NotifyConfig().applyDefaults();
        }
    }

    /**
     * Overwrites the whole file with the current field values; callers get no signal if writing
     * fails.
     */
    public void save() {
        try {
            Files.createDirectories(path().getParent());
            try (Writer writer = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            ValriRa.LOGGER.error("Failed to write NotifyMe config to {}", path(), exception);
        }
    }

    /**
     * String fields revert only when null or blank, while nested sections are replaced when null
     * and otherwise normalized in place. Events has no such method because its fields are
     * primitives that cannot be null.
     */
    public NotifyConfig applyDefaults() {
        if (isBlank(serverName)) {
            serverName = "Minecraft Server";
        }
        if (isBlank(timezone)) {
            timezone = "system";
        }
        if (isBlank(subjectPrefix)) {
            subjectPrefix = "[Minecraft]";
        }
        events = events == null ? new Events() : events;
        filters = filters == null ? new Filters() : filters.applyDefaults();
        inGame = inGame == null ? new InGame() : inGame.applyDefaults();
        postfix = postfix == null ? new Postfix() : postfix.applyDefaults();
        telegram = telegram == null ? new Telegram() : telegram.applyDefaults();
        webhook = webhook == null ? new Webhook() : webhook.applyDefaults();
        ntfy = ntfy == null ? new Ntfy() : ntfy.applyDefaults();
        return this;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * A non-null list is returned as is, even when empty, so only an explicit null changes. For
     * example, ignoreMessagesStartingWith set to null becomes an empty list rather than the two
     * defaults, while [] stays [].
     */
    private static <T> List<T> listOrEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static final class Events {
        public boolean serverStarted = true;
        public boolean serverStopping = true;
        public boolean playerJoined = true;
        public boolean playerLeft = true;
        public boolean playerDied = true;
        public boolean chatMessage = false;
        public boolean commandMessage = false;
        public boolean gameMessage = false;
        public boolean test = true;

        /**
         * This switch expression has no default branch, so adding a NotificationType constant
         * without a matching case here fails compilation.
         */
        public boolean isEnabled(NotificationType type) {
            return switch (type) {
                case SERVER_STARTED -> serverStarted;
                case SERVER_STOPPING -> serverStopping;
                case PLAYER_JOINED -> playerJoined;
                case PLAYER_LEFT -> playerLeft;
                case PLAYER_DIED -> playerDied;
                case CHAT_MESSAGE -> chatMessage;
                case COMMAND_MESSAGE -> commandMessage;
                case GAME_MESSAGE -> gameMessage;
                case TEST -> test;
            };
        }
    }

    public static final class Filters {
        public List<String> watchedPlayers = new ArrayList<>();
        public List<String> ignoredPlayers = new ArrayList<>();
        public List<String> ignoreMessagesStartingWith = List.of("/login", "/register");

        private Filters applyDefaults() {
            watchedPlayers = listOrEmpty(watchedPlayers);
            ignoredPlayers = listOrEmpty(ignoredPlayers);
            ignoreMessagesStartingWith = listOrEmpty(ignoreMessagesStartingWith);
            return this;
        }
    }

    public static final class InGame {
        public boolean enabled = true;
        public String prefix = "[NotifyMe]";
        public boolean opsOnly = true;
        public List<String> recipients = new ArrayList<>();

        private InGame applyDefaults() {
            if (isBlank(prefix)) {
                prefix = "[NotifyMe]";
            }
            recipients = listOrEmpty(recipients);
            return this;
        }
    }

    public static final class Postfix {
        public boolean enabled = false;
        public String sendmailPath = "/usr/sbin/sendmail";
        public String from = "minecraft@localhost";
        public List<String> to = new ArrayList<>();
        public int timeoutSeconds = 10;

        private Postfix applyDefaults() {
            if (isBlank(sendmailPath)) {
                sendmailPath = "/usr/sbin/sendmail";
            }
            if (isBlank(from)) {
                from = "minecraft@localhost";
            }
            to = listOrEmpty(to);
            // Clamps to at least one second: 0 or -5 become 1, while 10 is kept.
            timeoutSeconds = Math.max(1, timeoutSeconds);
            return this;
        }
    }

    public static final class Telegram {
        public boolean enabled = false;
        public String apiUrl = "https://api.telegram.org";
        public String botToken = "";
        public String chatId = "";
        public int messageThreadId = 0;
        public boolean disableNotification = false;
        public int timeoutSeconds = 10;

        private Telegram applyDefaults() {
            if (isBlank(apiUrl)) {
                apiUrl = "https://api.telegram.org";
            }
            // Unlike apiUrl, these only turn null into an empty string; a blank value stays blank.
            botToken = botToken == null ? "" : botToken;
            chatId = chatId == null ? "" : chatId;
            timeoutSeconds = Math.max(1, timeoutSeconds);
            return this;
        }
    }

    public static final class Webhook {
        public boolean enabled = false;
        public String url = "";
        public String secretHeaderName = "";
        public String secretHeaderValue = "";
        public int timeoutSeconds = 10;

        private Webhook applyDefaults() {
            // Only nulls are repaired here; an empty url is left empty.
            url = url == null ? "" : url;
            secretHeaderName = secretHeaderName == null ? "" : secretHeaderName;
            secretHeaderValue = secretHeaderValue == null ? "" : secretHeaderValue;
            timeoutSeconds = Math.max(1, timeoutSeconds);
            return this;
        }
    }

    public static final class Ntfy {
        public boolean enabled = false;
        public String topicUrl = "";
        public String token = "";
        public String priority = "default";
        public List<String> tags = List.of("minecraft");
        public int timeoutSeconds = 10;

        private Ntfy applyDefaults() {
            topicUrl = topicUrl == null ? "" : topicUrl;
            token = token == null ? "" : token;
            if (isBlank(priority)) {
                priority = "default";
            }
            // A null tags list becomes empty, not the single default tag.
            tags = listOrEmpty(tags);
            timeoutSeconds = Math.max(1, timeoutSeconds);
            return this;
        }
    }
}
