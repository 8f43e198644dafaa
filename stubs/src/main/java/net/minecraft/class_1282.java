package net.minecraft;

/**
 * Stand-in for Minecraft's DamageSource (class_1282): the damage type, the attacker and the entity
 * that dealt the blow, either of which may be null.
 */
public final class class_1282 {
    private final String type;
    private final class_1297 attacker;
    private final class_1297 directEntity;

    public class_1282(String type, class_1297 attacker, class_1297 directEntity) {
        this.type = type;
        this.attacker = attacker;
        this.directEntity = directEntity;
    }

    public String method_5525() {
        return type;
    }

    public class_1297 method_5529() {
        return attacker;
    }

    public class_1297 method_5526() {
        return directEntity;
    }

    /**
     * The death message, built from the victim, the damage type and the attacker.
     */
    public class_2561 method_5506(class_1309 victim) {
        String name = victim.method_5477().getString();
        return class_2561.method_43470(attacker == null
                ? name + " died of " + type
                : name + " was killed by " + attacker.method_5477().getString() + " (" + type + ")");
    }
}
