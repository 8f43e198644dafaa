package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for the Fabric loader's FabricLoader: only the config folder.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /**
     * The server's folder, the working folder unless the host stand-in points it elsewhere.
     */
    public volatile Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The folder "config" under the server's folder, as on a real server.
     */
    public Path getConfigDir() {
        return gameDir.toAbsolutePath().resolve("config");
    }
}
