package net.minecraft;

/**
 * Stand-in for Minecraft's LivingEntity (class_1309): an entity with health.
 */
public class class_1309 extends class_1297 {
    private final float maxHealth;
    private float health;

    public class_1309(String name, class_1937 world, class_2338 position, float maxHealth) {
        super(name, world, position);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    /**
     * Always equals the max health here, since nothing in this stub lowers it after construction.
     */
    public float method_6032() {
        return health;
    }

    public float method_6063() {
        return maxHealth;
    }
}
