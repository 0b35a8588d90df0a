// Stand-in for Minecraft's TooltipComponent: data an item gives for an image in its tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
