// Stand-in helper for the server's data packs: configured and placed features, biomes and NeoForge's biome modifiers from data/<namespace>/... on the class path.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Loads configured features first, then placed features that point at them, then biomes that list
 * placed features by generation step, so each kind needs the one before it registered;
 * applyBiomeModifiers later adds placed features to biomes named by id or tag.
 */
final class ServerWorldgenFiles {
    private final ClassPathData data;
    private final MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
    private final Map<ResourceLocation, PlacedFeature> placedFeatures = new HashMap<>();
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);

    /** Reads the configured features (by their feature's codec), the placed features and the biomes that list them. */
    ServerWorldgenFiles(ClassPathData data) {
        this.data = data;
        each("worldgen/configured_feature", (id, json) -> configuredFeatures.register(
                ResourceKey.create(Registries.CONFIGURED_FEATURE, id), configured(json)));
        each("worldgen/placed_feature", (id, json) -> {
            List<PlacedFeature.Modifier> placement = new ArrayList<>();
            for (JsonElement modifier : json.getAsJsonArray("placement")) placement.add(modifier(modifier.getAsJsonObject()));
            ResourceLocation feature = ResourceLocation.parse(json.get("feature").getAsString());
            placedFeatures.put(id, new PlacedFeature(configuredFeatures.getHolder(ResourceKey.create(Registries.CONFIGURED_FEATURE, feature))
                    .orElseThrow(() -> new IllegalStateException("unknown configured feature " + feature)), placement));
        });
        each("worldgen/biome", (id, json) -> {
            // Only precipitation, temperature and the feature lists are read here, while Minecraft
            // biome files also carry effects, spawn settings and carvers.
            Biome biome = new Biome(json.get("has_precipitation").getAsBoolean(), json.get("temperature").getAsFloat());
            GenerationStep.Decoration[] steps = GenerationStep.Decoration.values();
            var features = json.getAsJsonArray("features");
            for (int step = 0; step < features.size(); step++) {
                for (JsonElement feature : features.get(step).getAsJsonArray()) {
                    biome.features(steps[step]).add(placed(feature.getAsString()));
                }
            }
            biomes.register(ResourceKey.create(Registries.BIOME, id), biome);
        });
    }

    MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures() {
        return configuredFeatures;
    }

    MappedRegistry<Biome> biomes() {
        return biomes;
    }

    /** Applies each data/<ns>/neoforge/biome_modifier/<name>.json of type neoforge:add_features (once the biome tags are bound). */
    void applyBiomeModifiers() {
        each("neoforge/biome_modifier", (id, json) -> {
            String type = json.get("type").getAsString();
            // Only NeoForge's add_features type is accepted here; other NeoForge types such as
            // remove_features throw, and each logs that file and skips it.
            if (!type.equals("neoforge:add_features")) throw new IllegalStateException("unknown biome modifier type " + type);
            GenerationStep.Decoration step = GenerationStep.Decoration.valueOf(json.get("step").getAsString().toUpperCase(java.util.Locale.ROOT));
            List<PlacedFeature> features = new ArrayList<>();
            for (String feature : ids(json.get("features"))) features.add(placed(feature));
            for (String biome : ids(json.get("biomes"))) {
                List<Holder<Biome>> holders = new ArrayList<>();
                if (biome.startsWith("#")) {
                    biomes.getTag(TagKey.create(Registries.BIOME, ResourceLocation.parse(biome.substring(1))))
                            .ifPresent(tag -> tag.forEach(holders::add));
                } else {
                    biomes.getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biome))).ifPresent(holders::add);
                }
                for (Holder<Biome> holder : holders) {
                    for (PlacedFeature feature : features) {
                        if (!holder.value().features(step).contains(feature)) holder.value().features(step).add(feature);
                    }
                }
            }
        });
    }

    private interface Reader {
        void read(ResourceLocation id, JsonObject json) throws Exception;
    }

    private void each(String kind, Reader reader) {
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind(kind).entrySet()) {
            try {
                reader.read(entry.getKey(), ClassPathData.read(entry.getValue()).getAsJsonObject());
            } catch (Exception e) {
                System.err.println("Could not load " + kind + " " + entry.getKey() + ": " + e);
            }
        }
    }

    /** One id, a "#tag" or a list of ids. */
    private static List<String> ids(JsonElement json) {
        List<String> out = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        else out.add(json.getAsString());
        return out;
    }

    private PlacedFeature placed(String id) {
        PlacedFeature feature = placedFeatures.get(ResourceLocation.parse(id));
        if (feature == null) throw new IllegalStateException("unknown placed feature " + id);
        return feature;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ConfiguredFeature<?, ?> configured(JsonObject json) {
        String type = json.get("type").getAsString();
        Feature feature = BuiltInRegistries.FEATURE.get(ResourceLocation.parse(type));
        if (feature == null) throw new IllegalStateException("unknown feature " + type);
        Codec<FeatureConfiguration> codec = feature.configCodec();
        FeatureConfiguration config = codec.parse(NbtOps.INSTANCE, ServerDataFiles.toTag(json.get("config"))).getOrThrow(IllegalStateException::new);
        return new ConfiguredFeature<>(feature, config);
    }

    /** The placement modifiers the data uses: count, rarity_filter, in_square, heightmap, height_range (uniform, absolute) and biome. */
    private static PlacedFeature.Modifier modifier(JsonObject json) {
        String type = json.get("type").getAsString();
        switch (type) {
            case "minecraft:count": {
                int count = json.get("count").getAsInt();
                // The count here must be a plain integer, while Minecraft's count modifier also
                // takes an int provider such as a uniform range.
                return (level, top, random, pos) -> Collections.nCopies(count, pos);
            }
            case "minecraft:rarity_filter": {
                float chance = 1.0F / json.get("chance").getAsInt();
                return (level, top, random, pos) -> random.nextFloat() < chance ? List.of(pos) : List.of();
            }
            case "minecraft:in_square":
                return (level, top, random, pos) -> {
                    int x = random.nextInt(16) + pos.getX();
                    int z = random.nextInt(16) + pos.getZ();
                    return List.of(new BlockPos(x, pos.getY(), z));
                };
            case "minecraft:heightmap": {
                Heightmap.Types heightmap = Heightmap.Types.valueOf(json.get("heightmap").getAsString());
                return (level, top, random, pos) -> {
                    int y = level.getHeight(heightmap, pos.getX(), pos.getZ());
                    return y > level.getMinBuildHeight() ? List.of(new BlockPos(pos.getX(), y, pos.getZ())) : List.of();
                };
            }
            case "minecraft:height_range": {
                JsonObject height = json.getAsJsonObject("height");
                // Only a uniform height with absolute anchors is read here, while Minecraft also
                // accepts other height providers and anchors relative to the world's bottom or
                // top.
                if (!height.get("type").getAsString().equals("minecraft:uniform")) throw new IllegalStateException("unknown height " + height);
                int min = height.getAsJsonObject("min_inclusive").get("absolute").getAsInt();
                int max = height.getAsJsonObject("max_inclusive").get("absolute").getAsInt();
                return (level, top, random, pos) -> List.of(pos.atY(random.nextInt(max - min + 1) + min));
            }
            case "minecraft:biome":
                return (level, top, random, pos) -> level.getBiome(pos).value().hasFeature(top) ? List.of(pos) : List.of();
            default:
                throw new IllegalStateException("unknown placement modifier " + type);
        }
    }
}
