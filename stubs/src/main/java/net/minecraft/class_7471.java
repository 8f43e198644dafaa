package net.minecraft;

/**
 * Stand-in for Minecraft's SignedMessage (class_7471): the text a player sent.
 */
public record class_7471(String content) {
    public String method_44862() {
        return content;
    }
}
