// Stand-in for Minecraft's DataComponentMap: a map of data components.
package net.minecraft.core.component;

public interface DataComponentMap {
}
