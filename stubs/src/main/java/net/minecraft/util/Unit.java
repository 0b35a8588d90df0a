// Stand-in for Minecraft's Unit: the one value of a type that carries no data.
package net.minecraft.util;

public enum Unit {
    INSTANCE;

    public static final com.mojang.serialization.Codec<Unit> CODEC = com.mojang.serialization.Codec.unit(INSTANCE);
}
