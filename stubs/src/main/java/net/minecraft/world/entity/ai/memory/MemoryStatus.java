// Stand-in for Minecraft's MemoryStatus: whether a memory is present, absent or just registered.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
