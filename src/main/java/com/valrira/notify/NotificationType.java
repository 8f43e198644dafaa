/*
 * Enumerates the event kinds, each with three spellings: a camelCase key shown in the status list
 * of enabled events, a snake_case wire name used in the body's Event line, the webhook payload and
 * failure logs, and a display name used as subject when an event has no title.
 */
package com.valrira.notify;

public enum NotificationType {
    SERVER_STARTED("serverStarted", "server_started", "Server started"),
    SERVER_STOPPING("serverStopping", "server_stopping", "Server stopping"),
    PLAYER_JOINED("playerJoined", "player_joined", "Player joined"),
    PLAYER_LEFT("playerLeft", "player_left", "Player left"),
    PLAYER_DIED("playerDied", "player_died", "Player died"),
    CHAT_MESSAGE("chatMessage", "chat_message", "Chat message"),
    COMMAND_MESSAGE("commandMessage", "command_message", "Command message"),
    GAME_MESSAGE("gameMessage", "game_message", "Game message"),
    TEST("test", "test", "Test notification");

    private final String configKey;
    private final String wireName;
    private final String displayName;

    NotificationType(String configKey, String wireName, String displayName) {
        this.configKey = configKey;
        this.wireName = wireName;
        this.displayName = displayName;
    }

    public String configKey() {
        return configKey;
    }

    public String wireName() {
        return wireName;
    }

    public String displayName() {
        return displayName;
    }
}
