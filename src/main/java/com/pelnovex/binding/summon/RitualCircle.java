package com.pelnovex.binding.summon;

import com.pelnovex.binding.block.RitualAltarBlockEntity;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The circle of pieces around a ritual altar. Its tier is the highest tier
 * whose pieces all stand in place: candle-skulls for {@link #BONE}, void
 * obelisks for {@link #VOID}; with neither it is {@link #CHALK}.
 */
public final class RitualCircle {

    private RitualCircle() {}

    // -- Tier ----------------------------------------------------------

    public static final int CHALK = 1;
    public static final int BONE = 2;
    public static final int VOID = 3;
    /**
     * A tier added above VOID must also become MAX, or computeTier never checks its pieces and
     * name() clamps it away.
     */
    public static final int MAX = VOID;

    /**
     * The block of every part must declare this property, since updateActive and the light levels
     * read it with getValue, which throws on a state without it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    // -- The positions -------------------------------------------------

    /**
     * One piece of the circle: where it stands relative to the altar, which
     * block it must be, and the tier it belongs to.
     */
    public record Part(BlockPos offset, Supplier<? extends Block> block, int tier) {
        /**
         * Whether the given state is this piece. For a two-high block only the
         * lower half counts.
         */
        public boolean is(BlockState state) {
            if (!state.is(this.block.get())) {
                return false;
            }
            // A block with no HALF counts whole. An obelisk whose upper half sits on the spot does
            // not count, so it must stand with its foot there.
            return !state.hasProperty(VoidObeliskBlock.HALF) || state.getValue(VoidObeliskBlock.HALF) == DoubleBlockHalf.LOWER;
        }
    }

    /** Every piece of the circle, with the tier it belongs to. */
    public static final List<Part> PARTS = new ArrayList<>();
    static {
        // Four candle-skulls on the diagonals, the bone tier.
        for (BlockPos at : new BlockPos[] {
            new BlockPos(-4, 0, -4), new BlockPos(4, 0, -4), new BlockPos(4, 0, 4), new BlockPos(-4, 0, 4)
        }) {
            PARTS.add(new Part(at, SummonBlocks.CANDLE_SKULL, BONE));
        }

        // Four void obelisks on the axes, further out, the void tier.
        for (BlockPos at : new BlockPos[] {
            new BlockPos(0, 0, -6), new BlockPos(6, 0, 0), new BlockPos(0, 0, 6), new BlockPos(-6, 0, 0)
        }) {
            PARTS.add(new Part(at, SummonBlocks.VOID_OBELISK, VOID));
        }
    }

    /** The four skull positions among {@link #PARTS}. */
    public static final List<BlockPos> SKULLS = new ArrayList<>();
    /** The four obelisk positions among {@link #PARTS}. */
    public static final List<BlockPos> OBELISKS = new ArrayList<>();
    static {
        // These repeat the offsets given to PARTS and must be kept in step with them by hand.
        for (BlockPos at : new BlockPos[] {new BlockPos(-4, 0, -4), new BlockPos(4, 0, -4), new BlockPos(4, 0, 4), new BlockPos(-4, 0, 4)}) {
            SKULLS.add(at);
        }
        for (BlockPos at : new BlockPos[] {new BlockPos(0, 0, -6), new BlockPos(6, 0, 0), new BlockPos(0, 0, 6), new BlockPos(-6, 0, 0)}) {
            OBELISKS.add(at);
        }
    }

    /** How far from the altar, on each axis, the circle's pieces stand. */
    public static final int REACH = 6;

    /**
     * The highest tier whose pieces are all present, at least {@link #CHALK},
     * or -1 when the area around the altar is not fully loaded.
     */
    public static int computeTier(Level level, BlockPos altar) {
        // An unloaded corner cannot be read, so no tier is reported at all.
        if (!level.isLoaded(altar.offset(REACH, 0, REACH)) || !level.isLoaded(altar.offset(-REACH, 0, -REACH))
                || !level.isLoaded(altar.offset(REACH, 0, -REACH)) || !level.isLoaded(altar.offset(-REACH, 0, REACH))) {
            // This is kept apart from CHALK so an unreadable circle is never mistaken for the
            // lowest tier.
            return -1;
        }
        int tier = CHALK;
        // Tiers count only in order. Four skulls and three obelisks give BONE, and a full void
        // ring without the skulls stays CHALK.
        for (int t = BONE; t <= MAX; t++) {
            // A tier with no parts counts as complete, since 0 < 0 is false.
            if (present(level, altar, t) < partsOf(t)) {
                break;
            }
            tier = t;
        }
        return tier;
    }

    /** How many pieces of the named tier are standing. */
    public static int present(Level level, BlockPos altar, int tier) {
        int n = 0;
        for (Part part : PARTS) {
            if (part.tier() != tier) {
                continue;
            }
            // No loading check is made here, so this is only meaningful once the area is known to
            // be loaded, as computeTier ensures.
            if (part.is(level.getBlockState(altar.offset(part.offset())))) {
                n++;
            }
        }
        return n;
    }

    /** How many pieces the named tier is made of. */
    public static int partsOf(int tier) {
        int n = 0;
        for (Part part : PARTS) {
            if (part.tier() == tier) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sets {@link #ACTIVE} on every standing piece of this altar's circle:
     * on when the circle's tier reaches the piece's tier, or when another
     * altar's circle claims the same piece.
     */
    public static void updateActive(Level level, BlockPos altar, int tier) {
        for (Part part : PARTS) {
            BlockPos pos = altar.offset(part.offset());
            // Skip positions in unloaded chunks.
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!part.is(state)) {
                continue;
            }
            // A shared piece stays lit while any altar that has reached its tier claims it, so one
            // altar dropping a tier does not darken a neighbour's circle.
            boolean active = tier >= part.tier() || claimedElsewhere(level, pos, altar, part.tier());
            // The block is written only on a change, so repeated calls cause no block updates.
            if (state.getValue(ACTIVE) != active) {
                level.setBlock(pos, state.setValue(ACTIVE, active), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Whether some other loaded altar, whose circle has reached {@code tier},
     * counts the block at {@code pos} as one of its pieces.
     */
    private static boolean claimedElsewhere(Level level, BlockPos pos, BlockPos except, int tier) {
        for (Part part : PARTS) {
            if (part.tier() != tier) {
                continue;
            }
            // Taking away each same-tier offset gives every altar spot for which pos is a piece.
            // An obelisk at altar (6,0,0), minus (0,0,-6), points at an altar at (6,0,6).
            BlockPos other = pos.subtract(part.offset());
            if (other.equals(except) || !level.isLoaded(other)) {
                continue;
            }
            if (level.getBlockEntity(other) instanceof RitualAltarBlockEntity altar && altar.getTier() >= tier) {
                return true;
            }
        }
        return false;
    }

    // -- Diagram -------------------------------------------------------

    /** Whether this block is a kind of circle piece at all. */
    public static boolean isPart(BlockState state) {
        return state.getBlock() instanceof CandleSkullBlock || state.getBlock() instanceof VoidObeliskBlock;
    }

    /**
     * The block that should stand at {@code offset} in a circle of up to
     * {@code tier}, or null if none.
     */
    @Nullable
    public static Block blockAt(BlockPos offset, int tier) {
        for (Part part : PARTS) {
            // Parts above the given tier are hidden. The offsets are all distinct, so the first
            // match is the only one.
            if (part.tier() <= tier && part.offset().equals(offset)) {
                return part.block().get();
            }
        }
        return null;
    }

    /**
     * {@link #blockAt} as an item: the altar at the centre, blood chalk on the
     * sigil spots, otherwise the piece's block, or empty.
     */
    public static ItemStack diagramAt(BlockPos offset, int tier) {
        if (offset.equals(BlockPos.ZERO)) {
            return new ItemStack(ModItems.RITUAL_ALTAR.get());
        }
        // Sigil spots win over circle pieces. A tier below CHALK, such as -1, shows no chalk.
        if (tier >= CHALK && sigilSpot(offset) >= 0) {
            return new ItemStack(ModItems.BLOOD_CHALK.get());
        }
        Block block = blockAt(offset, tier);
        return block == null ? ItemStack.EMPTY : new ItemStack(block);
    }

    /** The index of the ring spot at {@code offset}, or -1 if it is not one. */
    public static int sigilSpot(BlockPos offset) {
        // Only the first eight entries of RitualRing.OFFSETS are looked at, so it must hold at
        // least eight.
        for (int spot = 0; spot < 8; spot++) {
            if (RitualRing.OFFSETS[spot].equals(offset)) {
                return spot;
            }
        }
        return -1;
    }

    /** The sigil shown on {@code spot}; it changes every second. */
    public static Sigil diagramSigil(int spot) {
        Sigil[] all = Sigil.values();
        long step = System.currentTimeMillis() / 1000L;
        // Each spot is five steps ahead of the one before, so neighbouring spots differ at any
        // moment. The max keeps -1 from giving a negative index. At second 100, spot 2 shows index
        // (100 + 10) % length.
        return all[(int) ((step + (long) Math.max(0, spot) * 5L) % all.length)];
    }

    // -- Names ---------------------------------------------------------

    /** The circle's name for a tier, in the tier's colour. */
    public static MutableComponent name(int tier) {
        // Only the key is clamped, not the colour. name(-1) uses "circle.binding.1" with the
        // default colour.
        return Component.translatable("circle.binding." + Math.max(1, Math.min(MAX, tier)))
                .withStyle(style -> style.withColor(colour(tier)));
    }

    /** The text colour of a tier. */
    public static int colour(int tier) {
        return switch (tier) {
            case BONE -> 0xB9E6A6;
            case VOID -> 0xB48CFF;
            // This covers CHALK and any tier out of range.
            default -> 0xD0283A;
        };
    }
}
