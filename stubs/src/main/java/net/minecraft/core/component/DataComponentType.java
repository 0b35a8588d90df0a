// Stand-in for Minecraft's DataComponentType: a typed key for data components.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
