// Stand-in for Minecraft's VillagerType: a villager's look by home biome.
package net.minecraft.world.entity.npc;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record VillagerType(String name) {
    public static final VillagerType DESERT = new VillagerType("desert");
    public static final VillagerType JUNGLE = new VillagerType("jungle");
    public static final VillagerType PLAINS = new VillagerType("plains");
    public static final VillagerType SAVANNA = new VillagerType("savanna");
    public static final VillagerType SNOW = new VillagerType("snow");
    public static final VillagerType SWAMP = new VillagerType("swamp");
    public static final VillagerType TAIGA = new VillagerType("taiga");
    private static final List<VillagerType> ALL = List.of(DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA);

    /** The type whose name the biome's key path contains (snowy biomes give SNOW), else PLAINS. */
    public static VillagerType byBiome(Holder<Biome> biome) {
        // This guesses from name fragments; the game looks the biome key up in a fixed table,
        // where badlands gives DESERT rather than PLAINS.
        String path = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice")) return SNOW;
        for (VillagerType type : ALL) {
            if (path.contains(type.name)) return type;
        }
        return PLAINS;
    }

    @Override
    public String toString() { return name; }
}
