// Stand-in for the host's ScreenPosition: a point on screen.
package net.minecraft.client.gui.navigation;

public record ScreenPosition(int x, int y) {
}
