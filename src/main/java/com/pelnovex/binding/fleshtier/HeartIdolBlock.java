/*
 * Keeps a charge from 0 to MAX_CHARGE in the block state and raises it when a player uses a blood
 * vial (worth 1) or a beating heart (worth 2) on the idol, capped at the maximum. Altar code reads
 * the idols at the offsets in BindingStructure.HEART_IDOLS, relative to the table position,
 * through idolCharges and canPay, and pay lowers each one by the cost and draws a particle arc to
 * the table. pay does no check of its own and clamps at zero, so a cost is only enforced if canPay
 * is called first. The same charge sets the comparator output, the drip and dust particles, and
 * the beat of the client-only block entity ticker.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.gear.GearItems;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A heart idol beside the altar. Feeding it a blood vial or a beating heart
 * raises its charge; rituals at the altar are paid from that charge.
 */
public class HeartIdolBlock extends Block implements EntityBlock {

    /**
     * Bounds the CHARGE property and scales the comparator output; HeartIdolBlockEntity.PERIOD
     * holds one entry for each charge from 0 to 4, and animateTick needs charge below 6.
     */
    public static final int MAX_CHARGE = 4;
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, MAX_CHARGE);

    /**
     * Pixel-unit boxes stacked bottom to top: a 14-wide base slab 3 high, an 8-wide neck up to y
     * 7, and a 9-wide body up to the full block height.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 1, 15, 3, 15),
            Block.box(4, 3, 4, 12, 7, 12),
            Block.box(3.5, 7, 3.5, 12.5, 16, 12.5));

    /**
     * RGB components in 0..1 for dust particles: BLOOD colours the drain arc in pay, CRIMSON the
     * feeding burst and the active shimmer.
     */
    private static final Vector3f BLOOD = new Vector3f(0.62f, 0.04f, 0.08f);
    private static final Vector3f CRIMSON = new Vector3f(0.95f, 0.20f, 0.24f);

    public HeartIdolBlock(Properties properties) {
        super(properties);
        // ACTIVE is the property shared with AltarPartBlock, so it must also be added in
        // createBlockStateDefinition; a new idol starts empty and inactive.
        registerDefaultState(stateDefinition.any().setValue(CHARGE, 0).setValue(AltarPartBlock.ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CHARGE, AltarPartBlock.ACTIVE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Current charge of an idol state, 0 for any other block. */
    public static int charge(BlockState state) {
        // The block check lets callers pass whatever state sits at a position: a missing or
        // replaced idol reads as 0, which makes canPay fail for any positive cost.
        return state.getBlock() instanceof HeartIdolBlock ? state.getValue(CHARGE) : 0;
    }

    /** Vessels of blood a stack is worth to the idols, 0 if it feeds nothing there. */
    public static int bloodIn(ItemStack stack) {
        if (stack.is(ModItems.BLOOD_VIAL.get())) return 1;
        if (stack.is(GearItems.BEATING_HEART.get())) return 2;
        return 0;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        int vessels = bloodIn(stack);
        // Stacks worth nothing fall through to the default item handling.
        if (vessels == 0) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        int charge = state.getValue(CHARGE);
        // At full charge the click is still consumed and the item is not spent; the message is
        // sent only from the server side.
        if (charge >= MAX_CHARGE) {
            if (!level.isClientSide) player.displayClientMessage(
                    Component.translatable("message.binding.heart_idol_full").withStyle(ChatFormatting.DARK_RED), true);
            return ItemInteractionResult.CONSUME;
        }
        if (!level.isClientSide) {
            // Overflow is discarded, e.g. charge 3 fed a heart gives min(4, 5) = 4, and the heart
            // is still used up.
            int fed = Math.min(MAX_CHARGE, charge + vessels);
            // A heart is told from a vial only by its worth, so any item given a worth above 1 is
            // handled as a heart.
            boolean heart = vessels > 1;
            level.setBlock(pos, state.setValue(CHARGE, fed), Block.UPDATE_ALL);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
            if (heart) {
                // A heart just shrinks the stack by one; a vial goes through createFilledResult,
                // which takes one vial and hands back a glass bottle.
                stack.consume(1, player);
            } else {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.GLASS_BOTTLE)));
            }
            // Both pitches rise with the new charge: at 1 the feed sound plays at 0.91 and the
            // beat at 1.05, at 4 they play at 1.09 and 1.2.
            level.playSound(null, pos, FleshTierSounds.IDOL_FEED.get(), SoundSource.BLOCKS, 1.0f, 0.85f + fed * 0.06f);
            level.playSound(null, pos, FleshTierSounds.IDOL_BEAT.get(), SoundSource.BLOCKS, 0.8f, 1.0f + fed * 0.05f);
            // sendParticles exists only on ServerLevel; a heart sprays 24 blood particles, a vial
            // 12.
            if (level instanceof ServerLevel s) {
                double cx = pos.getX() + 0.5, cy = pos.getY() + 0.7, cz = pos.getZ() + 0.5;
                s.sendParticles(ModParticles.BLOOD.get(), cx, cy, cz, heart ? 24 : 12, 0.15, 0.1, 0.15, 0.12);
                s.sendParticles(new DustParticleOptions(CRIMSON, 1.1f), cx, cy, cz, 10, 0.2, 0.2, 0.2, 0.0);
            }
            // The new charge and the maximum are passed as the message arguments.
            player.displayClientMessage(Component.translatable(
                            heart ? "message.binding.heart_idol_fed_heart" : "message.binding.heart_idol_fed", fed, MAX_CHARGE)
                    .withStyle(ChatFormatting.RED), true);
            ModTriggers.fire(player, "feed_heart_idol");
        }
        // Success on the client, so the arm swings, and consume on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    // ------------------------------------------------------------------
    // The rite's fuel — the idols beside the altar, read and paid.
    // ------------------------------------------------------------------

    /** Charge of each idol, in {@link BindingStructure#HEART_IDOLS} order. */
    public static int[] idolCharges(Level level, BlockPos table) {
        // Index i holds the idol at the i-th offset from the table, so results line up with
        // HEART_IDOLS.
        int[] out = new int[BindingStructure.HEART_IDOLS.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = charge(level.getBlockState(table.offset(BindingStructure.HEART_IDOLS.get(i))));
        }
        return out;
    }

    /** True if every idol at this altar holds at least {@code cost} charge. */
    public static boolean canPay(Level level, BlockPos table, int cost) {
        // Every idol must reach the cost; a cost of 0 always passes, and so does an empty
        // HEART_IDOLS list.
        for (int charge : idolCharges(level, table)) if (charge < cost) return false;
        return true;
    }

    /** Draws {@code cost} charge from every idol and bleeds the price out in crimson. */
    public static void pay(ServerLevel level, BlockPos table, int cost) {
        for (BlockPos rel : BindingStructure.HEART_IDOLS) {
            BlockPos idolPos = table.offset(rel);
            BlockState state = level.getBlockState(idolPos);
            // Positions without an idol are skipped, so they get no particles and no sound.
            if (!(state.getBlock() instanceof HeartIdolBlock)) continue;
            // Clamped at 0, so paying more than an idol holds empties it rather than failing.
            level.setBlock(idolPos, state.setValue(CHARGE, Math.max(0, state.getValue(CHARGE) - cost)), Block.UPDATE_ALL);
            double sx = idolPos.getX() + 0.5, sy = idolPos.getY() + 0.75, sz = idolPos.getZ() + 0.5;
            // Eight points at t = 1/9 to 8/9 along the line from the idol top to 1.1 above the
            // table centre, both ends left out, each raised by sin(tπ)·0.5, so the arc peaks near
            // 0.49 blocks at t = 4/9 and 5/9.
            for (int s = 1; s <= 8; s++) {
                double t = s / 9.0;
                level.sendParticles(new DustParticleOptions(BLOOD, 1.2f),
                        sx + (table.getX() + 0.5 - sx) * t,
                        sy + (table.getY() + 1.1 - sy) * t + Math.sin(t * Math.PI) * 0.5,
                        sz + (table.getZ() + 0.5 - sz) * t,
                        1, 0.02, 0.02, 0.02, 0.0);
            }
            level.sendParticles(ModParticles.BLOOD.get(), sx, sy, sz, 6, 0.1, 0.05, 0.1, 0.08);
            // Pitch is random between 0.9 and 1.1.
            level.playSound(null, idolPos, FleshTierSounds.IDOL_DRAIN.get(), SoundSource.BLOCKS, 0.8f,
                    0.9f + level.random.nextFloat() * 0.2f);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Charges 0 to 4 map to 0, 4 (3.75 rounded), 8 (7.5), 11 (11.25) and 15.
        return Math.round(state.getValue(CHARGE) * 15f / MAX_CHARGE);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        int charge = state.getValue(CHARGE);
        boolean active = state.getValue(AltarPartBlock.ACTIVE);
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        // A drip is spawned with chance charge/7 per call: never when empty, 4/7 when full.
        if (random.nextInt(7) < charge) {
            level.addParticle(ModParticles.BLOOD_DRIP.get(),
                    x + (random.nextDouble() - 0.5) * 0.35, y + 0.45, z + (random.nextDouble() - 0.5) * 0.35, 0, 0, 0);
        }
        // Only while ACTIVE and charged; the chance is 1/(6 − charge), from 1/5 at charge 1 to 1/2
        // at 4, and nextInt needs a positive bound.
        if (active && charge > 0 && random.nextInt(6 - charge) == 0) {
            level.addParticle(new DustParticleOptions(CRIMSON, 0.7f),
                    x + (random.nextDouble() - 0.5) * 0.5, y + 1.0 + random.nextDouble() * 0.2, z + (random.nextDouble() - 0.5) * 0.5,
                    0, 0.02, 0);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeartIdolBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned only on the client and only for the idol entity type; the server
        // gets null, so the entity never ticks there.
        return level.isClientSide && type == FleshBlocks.HEART_IDOL_ENTITY.get()
                ? (tickLevel, pos, tickState, idol) -> HeartIdolBlockEntity.clientTick(tickLevel, pos, tickState, (HeartIdolBlockEntity) idol)
                : null;
    }
}
