// Stand-in for Minecraft's BiomeSource: picks the biome at each quarter position.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /**
     * Writes a biome source as the id of its (first) registered biome. Biome sources are built in code here, not
     * read from data, so reading one gives an error.
     */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource input) {
            for (Holder<Biome> biome : input.possibleBiomes()) {
                var key = biome.unwrapKey();
                if (key.isPresent()) return DataResult.success(ops.createString(key.get().location().toString()));
            }
            return DataResult.error(() -> "Biome source has no registered biome: " + input);
        }

        /** Reads {"type": "minecraft:fixed", "biome": id}, the biome looked up through the registry ops; no other kind. */
        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof net.minecraft.resources.RegistryOps<T> registryOps)) {
                return DataResult.error(() -> "Reading a biome source needs the registries");
            }
            return ops.getMap(input).flatMap(map -> {
                String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
                if (!type.equals("minecraft:fixed") || !map.containsKey("biome")) {
                    return DataResult.error(() -> "Only a minecraft:fixed biome source is read here, not " + type);
                }
                return ops.getStringValue(map.get("biome")).flatMap(id -> registryOps.lookup(net.minecraft.core.registries.Registries.BIOME)
                        .flatMap(biomes -> biomes.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                                net.minecraft.resources.ResourceLocation.parse(id))))
                        .<DataResult<BiomeSource>>map(holder -> DataResult.success(new FixedBiomeSource(holder)))
                        .orElseGet(() -> DataResult.error(() -> "Unknown biome " + id)));
            });
        }
    };

    protected abstract MapCodec<? extends BiomeSource> codec();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    public abstract Set<Holder<Biome>> possibleBiomes();
}
