package com.pelnovex.binding.camp;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.Sigil;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.loot.LootTable;

// What each cult puts in its camp: where it stands, how it is built, which
// bindings its altar spells and how far it reaches.
abstract class CampDesign {
  final Cult cult;

  CampDesign(Cult cult) { this.cult = cult; }

  // A spot for the camp and its facing, or null when the ground does not suit
  // the cult.
  @Nullable
  abstract Placement find(CampGround ground, int ox, int oz, RandomSource random);

  // A spot for a forced raising, facing the given direction.
  abstract Placement force(CampGround ground, int ox, int oz, Direction facing, RandomSource random);

  // Builds the whole camp at the placement.
  abstract void build(CampGround ground, CampBuilder b, Placement at);

  // The bindings this cult's altars can spell.
  abstract Binding[] rings();

  // The camp's radius.
  abstract int radius();

  // Where a camp stands and which way it faces.
  record Placement(BlockPos floor, Rotation rotation, int water) {}

  boolean inCountry(WorldGenLevel level, Placement at) {
    return level.getBiome(at.floor()).is(CampFeature.country(cult));
  }

  static ResourceKey<LootTable> loot(String path) {
    return ResourceKey.create(Registries.LOOT_TABLE,
        ResourceLocation.fromNamespaceAndPath("binding", path));
  }

  // Places the altar, rolls its binding, lays the ring of sigils that spell it
  // from a random start, and sets up the priest standing before it.
  void altar(CampBuilder b, int ax, int ay, int az, Direction facing, int kx, int ky, int kz) {
    BlockPos altar = b.pos(ax, ay, az);
    // An altar outside the build window is skipped.
    if (!b.inWindow(altar)) return;
    b.set(ax, ay, az, CampBlocks.altar(cult).defaultBlockState()
        .setValue(CultAltarBlock.FACING, facing));
    Binding[] rings = rings();
    // rings() must be non-empty, since nextInt(0) throws.
    Binding curse = rings[b.random.nextInt(rings.length)];
    // The spelling depends only on the seed and the binding, so a binding spells the same way
    // throughout a world. It needs at least 8 sigils.
    Sigil[] spelling = RitualRecipes.sigilsFor(b.level.getSeed(), curse);
    // start rotates the ring. With start 3, spelling[0] goes to OFFSETS[3] and spelling[5] wraps
    // to OFFSETS[0].
    int start = b.random.nextInt(8);
    for (int k = 0; k < 8; k++)
      b.setWorld(altar.offset(
          com.pelnovex.binding.ritual.RitualRing.OFFSETS[(start + k) % 8]),
          SigilBlock.of(spelling[k]));
    com.pelnovex.binding.cult.CultistEntity priest = b.cultist(cult, true,
        ax + 0.5 + facing.getStepX() * 1.8, ay, az + 0.5 + facing.getStepZ() * 1.8,
        facing.getOpposite().toYRot(), altar, radius());
    // The altar is set up only if the priest spawned. The offset from the altar to (kx, ky, kz) is
    // stored relative to the altar.
    if (priest != null && b.level.getBlockEntity(altar) instanceof CultAltarBlockEntity camp)
      camp.setUp(priest.getUUID(), curse, start, radius(),
          b.pos(kx, ky, kz).subtract(altar));
  }

  // One patrol cultist tied to the camp's altar.
  void acolyte(CampBuilder b, double x, double y, double z, float yaw, BlockPos anchor) {
    b.cultist(cult, false, x, y, z, yaw, anchor, radius());
  }

  // ---- shared helpers --------------------------------------------------

  // Distinct random indices out of [0, n) - a Fisher-Yates shuffle, then the
  // first `count`.
  static int[] pick(RandomSource random, int n, int count) {
    int[] pool = new int[n];
    for (int i = 0; i < n; i++) pool[i] = i;
    for (int i = n - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int t = pool[i]; pool[i] = pool[j]; pool[j] = t;
    }
    // count is clamped to n, and n = 0 yields an empty array.
    return Arrays.copyOf(pool, Math.min(count, n));
  }

  // The median of the first `count` values.
  static int median(int[] heights, int count) {
    int[] sorted = Arrays.copyOf(heights, count);
    Arrays.sort(sorted);
    // For an even count this takes the upper middle: count 4 picks index 2. count must be from 1
    // to heights.length.
    return sorted[count / 2];
  }

  // A deterministic patch pattern, a pure function of (x, z, seed).
  static double patches(int x, int z, double seed) {
    // The weights 0.6 and 0.4 sum to 1, so the result stays within [-1, 1].
    return 0.6 * Math.sin(x * 0.61 + seed) * Math.sin(z * 0.53 - seed * 1.7)
        + 0.4 * Math.sin((x + z) * 0.37 + seed * 2.3)
            * Math.cos((x - z) * 0.41 - seed);
  }

  static Rotation facing(Direction d) {
    return switch (d) {
      case WEST -> Rotation.CLOCKWISE_90;
      case NORTH -> Rotation.CLOCKWISE_180;
      case EAST -> Rotation.COUNTERCLOCKWISE_90;
      // SOUTH, UP and DOWN all give NONE.
      default -> Rotation.NONE;
    };
  }
}
