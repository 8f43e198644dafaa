package net.minecraft;

/**
 * Stand-in for Minecraft's Entity (class_1297): a name, the world it is in and its block position.
 */
public class class_1297 {
    private final class_2561 name;
    private final class_1937 world;
    private final class_2338 position;

    public class_1297(String name, class_1937 world, class_2338 position) {
        this.name = class_2561.method_43470(name);
        this.world = world;
        this.position = position;
    }

    public class_2561 method_5477() {
        return name;
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_2338 method_24515() {
        return position;
    }
}
