// Stand-in for Minecraft's PoiType: a kind of point of interest, with its ticket count and search distance.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets, int validRange) {
}
