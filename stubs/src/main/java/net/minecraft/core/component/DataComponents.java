// Stand-in for Minecraft's DataComponents: the built-in data component types.
package net.minecraft.core.component;

public final class DataComponents {
    private DataComponents() {
    }
}
