// Stand-in for Minecraft's UUIDUtil: UUID helpers and codecs.
package net.minecraft.core;

public final class UUIDUtil {
    private UUIDUtil() {
    }
}
