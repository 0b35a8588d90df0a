// Stand-in for Minecraft's Resource: a resource read from a pack.
package net.minecraft.server.packs.resources;

public class Resource {
}
