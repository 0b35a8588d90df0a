// Stand-in for Minecraft's DamageEffects: the hurt sound a damage type makes.
package net.minecraft.world.damagesource;

public enum DamageEffects {
    HURT,
    THORNS,
    DROWNING,
    BURNING,
    POKING,
    FREEZING
}
