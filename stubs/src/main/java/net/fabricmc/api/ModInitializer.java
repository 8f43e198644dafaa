package net.fabricmc.api;

/**
 * Stand-in for the Fabric loader's ModInitializer: the main entrypoint a host calls once at start.
 */
public interface ModInitializer {
    void onInitialize();
}
