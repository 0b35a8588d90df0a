package com.pelnovex.binding.camp;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** One cult's camp as a world-gen feature: decides whether this chunk is a site
 * (CampSites), reads the ground (CampGround), and lets the cult's design find a
 * placement and build it (CampDesign). */
public class CampFeature extends Feature<NoneFeatureConfiguration> {

    private final Cult cult;

    public CampFeature(Codec<NoneFeatureConfiguration> codec, Cult cult) {
        super(codec);
        this.cult = cult;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        ChunkPos chunk = new ChunkPos(ctx.origin());
        // The cheap site check first, then the structure references around it.
        if (!CampSites.isSite(level.getSeed(), cult, chunk)) return false;
        if (builtOn(level, chunk)) return false;

        // The window is the 3×3 chunks around the origin chunk, over the full height. The ground
        // is surveyed over that whole area.
        BoundingBox window = window(chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), level);
        CampGround ground = CampGround.survey(level, window);
        CampDesign design = design(cult);
        CampDesign.Placement at = design.find(ground,
                chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), ctx.random());
        // No placement, or one outside the cult's biomes, means no camp here.
        if (at == null || !design.inCountry(level, at)) return false;

        // false marks a world-gen build. buildLive passes true and is the only caller of finish().
        CampBuilder builder = new CampBuilder(level, ctx.random(), false,
                at.floor(), at.rotation(), window);
        design.build(ground, builder, at);
        return true;
    }

    /** Builds a camp in a live level at the given spot, facing the given way,
     * and returns its floor. */
    public static BlockPos buildLive(ServerLevel level, Cult cult, int x, int z, Direction facing, RandomSource random) {
        BoundingBox window = window(x, z, level);
        CampGround ground = CampGround.survey(level, window);
        CampDesign design = design(cult);
        // force() is used in place of find(), so no country, site or structure check applies here.
        CampDesign.Placement at = design.force(ground, x, z, facing, random);
        CampBuilder builder = new CampBuilder(level, random, true, at.floor(), at.rotation(), window);
        design.build(ground, builder, at);
        builder.finish();
        return at.floor();
    }

    /** Where a camp would stand near the given spot, or null if none would. */
    @Nullable
    public static BlockPos foresee(ServerLevel level, Cult cult, int wantedX, int wantedZ) {
        return foresight(level, cult, wantedX, wantedZ).floor();
    }

    /** A foreseen camp floor, or null, with the reason ("camp", "ground" or "built"). */
    public record Foreseen(@Nullable BlockPos floor, String why) {}

    public static Foreseen foresight(ServerLevel level, Cult cult, int wantedX, int wantedZ) {
        BoundingBox window = window(wantedX, wantedZ, level);
        CampGround ground = CampGround.foresee(level, window);
        // The drowned camp needs both shallow sea and land nearby.
        if (cult == Cult.DROWNED && !seaAndLand(ground, wantedX, wantedZ)) {
            return new Foreseen(null, "ground");
        }
        CampDesign design = design(cult);
        // A fixed seed, so the answer is the same every time it's asked.
        CampDesign.Placement at = design.find(ground, wantedX, wantedZ, RandomSource.create(0L));
        if (at == null || !design.inCountry(level, at)) return new Foreseen(null, "ground");
        // Ground and country are checked first, because this scan can generate structure starts.
        if (builtOnSoon(level, new ChunkPos(wantedX >> 4, wantedZ >> 4))) {
            return new Foreseen(null, "built");
        }
        return new Foreseen(at.floor(), "camp");
    }

    /** Whether a surface structure will start close enough to overlap the site's 3×3 chunks. */
    private static boolean builtOnSoon(ServerLevel level, ChunkPos site) {
        // Any failure is logged and counted as "not built", so foresight then reports a camp.
        try {
            ServerChunkCache chunks = level.getChunkSource();
            var state = chunks.getGeneratorState();

            // Placements of the structure sets that contain something that keeps camps away.
            List<StructurePlacement> closeby = new ArrayList<>();
            for (var set : state.possibleStructureSets()) {
                boolean keeps = set.value().structures().stream()
                        .anyMatch(entry -> keepsAway(entry.structure().value()));
                if (keeps) closeby.add(set.value().placement());
            }
            if (closeby.isEmpty()) return false;

            // This is the site's 3×3 chunk area. For site chunk (10, -3), x spans 144 to 191 and z
            // spans -64 to -17.
            int minX = (site.x - 1) << 4, minZ = (site.z - 1) << 4;
            int maxX = ((site.x + 1) << 4) + 15, maxZ = ((site.z + 1) << 4) + 15;
            var biomes = level.registryAccess()
                    .registryOrThrow(Registries.BIOME);

            // Check every chunk within nine of the site for a structure start.
            for (int x = site.x - 9; x <= site.x + 9; x++) {
                for (int z = site.z - 9; z <= site.z + 9; z++) {
                    boolean starts = false;
                    for (var placement : closeby) {
                        if (placement.isStructureChunk(state, x, z)) { starts = true; break; }
                    }
                    if (!starts) continue;

                    // Generate the starts into a throwaway chunk and test their boxes.
                    ProtoChunk scratch = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY,
                            level, biomes, null);
                    chunks.getGenerator().createStructures(level.registryAccess(), state,
                            level.structureManager(), scratch, level.getServer().getStructureManager());
                    for (var start : scratch.getAllStarts().values()) {
                        // A set can mix structures, so each start is checked again. The box test
                        // is in x and z only.
                        if (start.isValid() && keepsAway(start.getStructure())
                                && start.getBoundingBox().intersects(minX, minZ, maxX, maxZ)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            BindingMod.LOGGER.warn("Couldn't foresee what will be built round the camp site at chunk {}",
                    site, e);
            return false;
        }
    }

    /** Every structure keeps camps away except the underground ones. */
    private static boolean keepsAway(Structure structure) {
        var step = structure.step();
        // Any step other than these two keeps camps away, surface or not.
        return step != GenerationStep.Decoration.UNDERGROUND_STRUCTURES
                && step != GenerationStep.Decoration.UNDERGROUND_DECORATION;
    }

    /** Samples a grid within 20 blocks of the centre: true once it has found both
     * water 1–8 deep and dry land. */
    private static boolean seaAndLand(CampGround ground, int centreX, int centreZ) {
        boolean sea = false, land = false;
        // The offsets are -20, -12, -4, 4, 12 and 20, giving up to 36 samples.
        for (int x = -20; x <= 20; x += 8) {
            for (int z = -20; z <= 20; z += 8) {
                int cx = centreX + x, cz = centreZ + z;
                // Points near the window's edge can fall outside the surveyed ground, depending on
                // where the centre sits in its chunk.
                if (!ground.contains(cx, cz)) continue;
                int below = ground.water(cx, cz);
                // Water deeper than 8 counts as neither sea nor land.
                if (below > 0 && below <= 8) sea = true;
                else if (below == 0) land = true;
                if (sea && land) return true;
            }
        }
        return false;
    }

    /** Whether any of the 3×3 chunks around the site references a structure that keeps camps away. */
    private static boolean builtOn(WorldGenLevel level, ChunkPos site) {
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                var chunk = level.getChunk(site.x + ox, site.z + oz);
                for (var structure : chunk.getAllReferences().keySet()) {
                    if (keepsAway(structure)) return true;
                }
            }
        }
        return false;
    }

    /** The 3×3 chunks around the given column, over the full build height. */
    static BoundingBox window(int x, int z, LevelHeightAccessor level) {
        // The shift floors for negative values. For x=-1, cx is -1 and the box runs from x -32 to
        // 15.
        int cx = x >> 4, cz = z >> 4;
        return new BoundingBox(
                (cx - 1) << 4, level.getMinBuildHeight(), (cz - 1) << 4,
                ((cx + 1) << 4) + 15, level.getMaxBuildHeight() - 1, ((cz + 1) << 4) + 15);
    }

    static CampDesign design(Cult cult) {
        // The switch is exhaustive, so adding a cult without a design won't compile.
        return switch (cult) {
            case WATCHFUL -> GazingCircle.INSTANCE;
            case DROWNED -> DrownedShrine.INSTANCE;
            case FLESH_WED -> FleshGrove.INSTANCE;
        };
    }

    /** The biome tag of the places where this cult's camp may stand. */
    public static TagKey<Biome> country(Cult cult) {
        // The resulting id is binding:has_camp/ followed by the cult's id.
        return TagKey.create(Registries.BIOME,
                ResourceLocation.fromNamespaceAndPath("binding", "has_camp/" + cult.id()));
    }
}
