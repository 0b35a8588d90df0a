/*
 * Builds the server config spec for enemy strength. It has an enemies section and a bosses
 * section, and each holds a health multiplier and a damage multiplier limited to 0.25 through 5.0.
 * The static accessors, which EnemyStrength calls, return the current values, or the defaults
 * before the config is loaded.
 */
package com.pelnovex.binding.strength;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server config for enemy strength. Enemies default to 1.5x, bosses to 1.0x.
 */
public final class StrengthConfig {
    /**
     * Built once, after all four values are defined. StrengthSetup registers it, and EnemyStrength
     * checks reload events against it.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue ENEMY_HEALTH;
    public static final ModConfigSpec.DoubleValue ENEMY_DAMAGE;
    public static final ModConfigSpec.DoubleValue BOSS_HEALTH;
    public static final ModConfigSpec.DoubleValue BOSS_DAMAGE;

    public static final double DEFAULT_ENEMY = 1.5;
    public static final double DEFAULT_BOSS = 1.0;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push and pop nest the keys, so the same leaf names stay apart: enemies.health and
        // enemies.damage, then bosses.health and bosses.damage.
        builder.comment("The mod's enemies: every monster of Binding that nobody owns (not the bosses below).")
            .translation("binding.configuration.enemies").push("enemies");
        ENEMY_HEALTH = builder.comment("Their health, times this. 1.0 = as designed, 1.5 = +50%.")
            .translation("binding.configuration.enemyHealth")
            .defineInRange("health", DEFAULT_ENEMY, 0.25, 5.0);
        ENEMY_DAMAGE = builder.comment("The damage they do, times this - their blows, projectiles and spells alike.")
            .translation("binding.configuration.enemyDamage")
            .defineInRange("damage", DEFAULT_ENEMY, 0.25, 5.0);
        builder.pop();

        builder.comment("The bosses: the Old Ones and the great ones with a boss bar (tag c:bosses). Their fights "
                + "are tuned one by one, so 1.0 leaves them as designed.")
            .translation("binding.configuration.bosses").push("bosses");
        // This value leaves the boss's max health unchanged; the damage the boss takes is divided
        // by it instead, so at 2.0 a 10-point hit lands as 5.
        BOSS_HEALTH = builder.comment("Their health, times this (as the damage they take: 2.0 = they take half).")
            .translation("binding.configuration.bossHealth")
            .defineInRange("health", DEFAULT_BOSS, 0.25, 5.0);
        BOSS_DAMAGE = builder.comment("The damage they do, times this.").translation("binding.configuration.bossDamage")
            .defineInRange("damage", DEFAULT_BOSS, 0.25, 5.0);
        builder.pop();

        SPEC = builder.build();
    }

    private StrengthConfig() {}

    /**
     * This returns the fallback until the spec is loaded, and also if get throws
     * IllegalStateException, so callers always get a number. Each fallback equals its value's
     * default, so readings agree before and after loading.
     */
    static double read(ModConfigSpec.DoubleValue value, double fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (IllegalStateException e) {
            return fallback;
        }
    }

    public static double enemyHealth() {
        return read(ENEMY_HEALTH, DEFAULT_ENEMY);
    }

    public static double enemyDamage() {
        return read(ENEMY_DAMAGE, DEFAULT_ENEMY);
    }

    public static double bossHealth() {
        return read(BOSS_HEALTH, DEFAULT_BOSS);
    }

    public static double bossDamage() {
        return read(BOSS_DAMAGE, DEFAULT_BOSS);
    }
}
