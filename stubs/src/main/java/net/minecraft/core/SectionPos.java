// Stand-in for Minecraft's SectionPos: a chunk-section position (16-block cube).
package net.minecraft.core;

public class SectionPos extends Vec3i {
}
