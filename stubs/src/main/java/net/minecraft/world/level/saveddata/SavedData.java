// Stand-in for Minecraft's SavedData: data saved with a level, kept by name.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
