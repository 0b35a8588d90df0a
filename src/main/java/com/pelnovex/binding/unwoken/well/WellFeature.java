package com.pelnovex.binding.unwoken.well;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.BindingMod;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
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
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * “Well of the Unwoken” — sunk at its sites during world generation, and also
 * built on demand or foreseen from the seed without generating anything.
 */
public class WellFeature extends Feature<NoneFeatureConfiguration> {

    /** Biomes the well may stand in. */
    public static final TagKey<Biome> COUNTRY =
        TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("binding", "has_unwoken_well"));

    /** Greatest spread of ground height allowed under the paving. */
    private static final int ROUGHEST = 8;

    /** Radius out to which the ground round the paving must be dry. */
    private static final int DRY = 21;

    public WellFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * The checks run cheapest first. The site and chunk tests come before any ground is read, and
     * the biome test comes after the mouth height is known.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        ChunkPos chunk = new ChunkPos(ctx.origin());

        if (!WellSites.isSite(level.getSeed(), chunk)) return false;
        // Structure references of the 3×3 chunks round the site are read, so a start reaching the
        // window refuses the site.
        if (builtOn(level, chunk)) return false; // a surface structure already reaches here

        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        // The 3×3 chunk box round the chunk's middle column: 48 × 48 columns, with the full build
        // height.
        BoundingBox window = window(x, z, level);

        // Read the real ground of the window round the site.
        WellGround ground = WellGround.survey(level, window);
        // Step 1 judges every column of the paved disc, where foreseeing samples every third.
        Integer rim = mouthHeight(ground, x, z, 1);
        if (rim == null || !dryAround(ground, x, z, 1)) return false;

        // The rim is one block above the rounded mean ground height of the disc.
        BlockPos mouth = new BlockPos(x, rim, z);
        // The mouth itself must stand in well country.
        if (!level.getBiome(mouth).is(COUNTRY)) return false;
        WellBuilder builder = new WellBuilder(level, ctx.random(), false, mouth, window);
        builder.build(ground);

        BindingMod.LOGGER.debug("[unwoken] a Well sunk at {} ({} blocks, {} asleep in it)",
                mouth, builder.blocks(), builder.sleepers());
        return true;
    }

    // --- built on demand -------------------------------------------------------

    /**
     * Builds a well at once over the given column, for the command. The ground
     * is averaged instead of judged, so the well always goes up. Returns the
     * mouth.
     */
    public static BlockPos buildLive(ServerLevel level, int x, int z, RandomSource random) {
        // ±24 blocks gives 49 × 49 columns, which covers the paved radius of 14 with room to
        // spare.
        BoundingBox window = new BoundingBox(x - 24, level.getMinBuildHeight(), z - 24,
                x + 24, level.getMaxBuildHeight() - 1, z + 24);
        WellGround ground = WellGround.survey(level, window);

        // Plain mean of the disc: no roughness, water, biome or structure test here. The centre
        // column always counts, so n is never zero.
        long sum = 0;
        int n = 0;
        for (int dx = -WellLayout.PAVED; dx <= WellLayout.PAVED; dx++) {
            for (int dz = -WellLayout.PAVED; dz <= WellLayout.PAVED; dz++) {
                if (WellLayout.radius(dx, dz) > WellLayout.PAVED + 0.5) continue;
                sum += ground.ground(x + dx, z + dz);
                n++;
            }
        }
        // For example, a mean of 63.4 rounds to 63, which puts the mouth at 64.
        BlockPos mouth = new BlockPos(x, (int) Math.round((double) sum / n) + 1, z);

        WellBuilder builder = new WellBuilder(level, random, true, mouth, window);
        builder.build(ground);
        // Only the command build calls finish().
        builder.finish();
        BindingMod.LOGGER.info("[unwoken] a Well sunk by command at {} ({} blocks, {} asleep in it)",
                mouth, builder.blocks(), builder.sleepers());
        return mouth;
    }

    // --- the two answers to "is there a well here?" --------------------------

    /**
     * The height the mouth would stand at, or {@code null} where the ground
     * would not take it: the paved disc must be level (within {@link #ROUGHEST})
     * and dry. Columns outside the ground's window are skipped.
     */
    @Nullable
    static Integer mouthHeight(WellGround ground, int x, int z, int step) {
        // lo and hi track the height spread. sum and n track the mean of the columns actually
        // read.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, n = 0;
        long sum = 0;
        for (int dx = -WellLayout.PAVED; dx <= WellLayout.PAVED; dx += step) {
            for (int dz = -WellLayout.PAVED; dz <= WellLayout.PAVED; dz += step) {
                if (WellLayout.radius(dx, dz) > WellLayout.PAVED + 0.5) continue;
                // If every column falls outside the window, n stays 0 and the result is null.
                if (!ground.contains(x + dx, z + dz)) continue;
                if (ground.water(x + dx, z + dz) > 0) return null;
                int g = ground.ground(x + dx, z + dz);
                lo = Math.min(lo, g);
                hi = Math.max(hi, g);
                // Stops as soon as the spread passes ROUGHEST. Heights 60..68 pass; adding a 69
                // refuses the site.
                if (hi - lo > ROUGHEST) return null;
                sum += g;
                n++;
            }
        }
        if (n == 0 || hi - lo > ROUGHEST) return null;
        // Math.round rounds halves up: a mean of 64.5 gives 65, so the mouth is at 66.
        return (int) Math.round((double) sum / n) + 1;
    }

    /** No water in the ring between the paving and {@link #DRY}. */
    static boolean dryAround(WellGround ground, int x, int z, int step) {
        for (int dx = -DRY; dx <= DRY; dx += step) {
            for (int dz = -DRY; dz <= DRY; dz += step) {
                double r = WellLayout.radius(dx, dz);
                // Only the ring from just past the paving (14.5) out to 21 is checked; the disc is
                // judged by mouthHeight.
                if (r <= WellLayout.PAVED + 0.5 || r > DRY) continue;
                if (!ground.contains(x + dx, z + dz)) continue;
                if (ground.water(x + dx, z + dz) > 0) return false;
            }
        }
        return true;
    }

    // --- foreseen from the seed ------------------------------------------------

    /**
     * Where the well's mouth would stand ({@code null} where none would), and
     * why: "well", or the reason the site was refused.
     */
    public record Foreseen(@Nullable BlockPos mouth, String why) {}

    /**
     * Tests run cheapest first and the first refusal names the reason. The structure-start search
     * is last because it builds starts for up to 361 chunks.
     */
    public static Foreseen foresee(ServerLevel level, ChunkPos site) {
        if (!WellSites.isSite(level.getSeed(), site)) return new Foreseen(null, "no site");
        int x = site.getMiddleBlockX();
        int z = site.getMiddleBlockZ();
        WellGround ground = WellGround.foresee(level, window(x, z, level));
        // Only the centre column's sea depth is tested here; the rest of the disc is tested in
        // mouthHeight.
        if (ground.water(x, z) > 0) return new Foreseen(null, "water");
        // Biome just above the ground at the centre.
        if (!level.getUncachedNoiseBiome(x >> 2, ground.ground(x, z) + 1 >> 2, z >> 2).is(COUNTRY)) {
            return new Foreseen(null, "country");
        }
        // Step 3 samples a third of the columns each way. Foreseen ground comes from the
        // generator's base height, not from real blocks, so placement may still refuse a site
        // foreseen as a well.
        Integer rim = mouthHeight(ground, x, z, 3);
        if (rim == null) return new Foreseen(null, "ground");
        if (!dryAround(ground, x, z, 3)) return new Foreseen(null, "wet");
        // Biome at the mouth itself, as placement checks it.
        Holder<Biome> biome = level.getUncachedNoiseBiome(x >> 2, rim >> 2, z >> 2);
        if (!biome.is(COUNTRY)) return new Foreseen(null, "country");
        if (builtOnSoon(level, site)) return new Foreseen(null, "built");
        return new Foreseen(new BlockPos(x, rim, z), "well");
    }

    /**
     * Would a structure that keeps the well away start near enough to reach
     * the site's window? Found by creating the structure starts of nearby
     * chunks in scratch chunks.
     */
    private static boolean builtOnSoon(ServerLevel level, ChunkPos site) {
        try {
            ServerChunkCache chunks = level.getChunkSource();
            ChunkGeneratorStructureState state = chunks.getGeneratorState();
            // Placements of every set holding a structure that keeps the well away.
            List<StructurePlacement> placements = new ArrayList<>();
            for (Holder<StructureSet> set : state.possibleStructureSets()) {
                // Same test as keepsAway. A set counts if any of its structures is not
                // underground.
                boolean reaches = set.value().structures().stream().anyMatch(e -> {
                    Structure s = e.structure().value();
                    return s.step() != GenerationStep.Decoration.UNDERGROUND_STRUCTURES
                            && s.step() != GenerationStep.Decoration.UNDERGROUND_DECORATION;
                });
                if (reaches) placements.add(set.value().placement());
            }
            // No such sets means nothing can be built over the site.
            if (placements.isEmpty()) return false;

            // The site's three-by-three chunk window, which a start must reach into.
            int minX = (site.x - 1) << 4, minZ = (site.z - 1) << 4;
            int maxX = ((site.x + 1) << 4) + 15, maxZ = ((site.z + 1) << 4) + 15;
            Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
            // Starts up to nine chunks off are checked.
            for (int dx = -9; dx <= 9; dx++) {
                for (int dz = -9; dz <= 9; dz++) {
                    boolean starts = false;
                    for (var placement : placements) {
                        // isStructureChunk is a cheap placement test; starts are only created
                        // where it passes.
                        if (placement.isStructureChunk(state, site.x + dx, site.z + dz)) { starts = true; break; }
                    }
                    if (!starts) continue;

                    // Starts are created in a throwaway chunk, so nothing is written to the level.
                    ProtoChunk scratch = new ProtoChunk(
                            new ChunkPos(site.x + dx, site.z + dz),
                            UpgradeData.EMPTY,
                            level, biomes, null);
                    chunks.getGenerator().createStructures(level.registryAccess(), state,
                            level.structureManager(), scratch, level.getServer().getStructureManager());
                    for (StructureStart start : scratch.getAllStarts().values()) {
                        // Each start is filtered again, because a set that passed may also hold
                        // underground structures.
                        if (start.isValid() && keepsAway(start.getStructure())
                                && start.getBoundingBox().intersects(minX, minZ, maxX, maxZ)) return true;
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            // Logged, and the site is then taken as unbuilt.
            BindingMod.LOGGER.warn("Couldn't foresee what will be built round the Well site at chunk {}", site, e);
            return false;
        }
    }

    /** Whether a structure keeps the well away: anything not generated underground. */
    private static boolean keepsAway(Structure structure) {
        GenerationStep.Decoration step = structure.step();
        return step != GenerationStep.Decoration.UNDERGROUND_STRUCTURES
                && step != GenerationStep.Decoration.UNDERGROUND_DECORATION;
    }

    /** Does a structure that keeps the well away reach the chunk or its neighbours? */
    private static boolean builtOn(WorldGenLevel level, ChunkPos chunk) {
        // References list the structures whose starts reach a chunk, so the 3×3 chunks cover the
        // window.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (Structure structure : level.getChunk(chunk.x + dx, chunk.z + dz)
                        .getAllReferences().keySet()) {
                    if (keepsAway(structure)) return true;
                }
            }
        }
        return false;
    }

    /** The three-by-three chunk box round a column, over the full build height. */
    static BoundingBox window(int x, int z, LevelHeightAccessor level) {
        // >> floors, so negative columns land in the right chunk: x = -1 gives chunk -1 and x from
        // -32 to 15.
        int cx = x >> 4, cz = z >> 4;
        return new BoundingBox((cx - 1) << 4, level.getMinBuildHeight(), (cz - 1) << 4,
                ((cx + 1) << 4) + 15, level.getMaxBuildHeight() - 1, ((cz + 1) << 4) + 15);
    }
}
