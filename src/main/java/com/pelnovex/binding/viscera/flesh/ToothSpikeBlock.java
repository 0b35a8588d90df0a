/*
 * Defines a six-way spike that hurts entities not tagged as natives. Placement points it away from
 * the clicked face and needs a sturdy face behind it; updateShape turns it to air once that root
 * stops holding. Shapes for all facings are built once from UP_BOXES into SHAPES, and entityInside
 * reuses them to test real contact before cutting a moving entity, while fallOn swaps normal fall
 * damage on upright spikes for a stab. Blood particles follow only damage that lands.
 */
package com.pelnovex.binding.viscera.flesh;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModParticles;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tooth spike that grows from a sturdy face in any of six directions.
 * Moving against one is a cut; landing on an upright one is a stabbing.
 *
 * <p>Entity types tagged as Viscera natives are spared; everything else bleeds.
 */
public class ToothSpikeBlock extends Block {
    public static final MapCodec<ToothSpikeBlock> CODEC = simpleCodec(ToothSpikeBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Resolved by level.damageSources() each time damage is dealt, so the binding:tooth_spike
     * damage type has to exist in the registry.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "tooth_spike"));

    /**
     * Damage per cut, and also the fall-damage multiplier for a stab.
     */
    private static final float CUT = 2.0f;

    /**
     * One spike, tip pointing up, in pixels: a ten-pixel-square base that
     * narrows by one pixel a side per layer up to a two-pixel tip.
     */
    private static final double[][] UP_BOXES = {
            {3, 0, 3, 13, 2, 13},
            {4, 2, 4, 12, 6, 12},
            {5, 6, 5, 11, 10, 11},
            {6, 10, 6, 10, 13, 10},
            {7, 13, 7, 9, 16, 9}
    };

    /**
     * Filled by the static block below, which runs after UP_BOXES because it comes later in the
     * class; reordering them would hand shapeFacing a null array.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        for (final Direction d : Direction.values()) SHAPES.put(d, shapeFacing(d));
    }

    public ToothSpikeBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends ToothSpikeBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    // --- roots -------------------------------------------------------------

    @Nullable
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The clicked face becomes the tip direction, so clicking the top of a block gives an
        // upright spike rooted on it; null cancels placement.
        final BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace());
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) {
        final Direction facing = state.getValue(FACING);
        // Example: facing NORTH puts the root at pos.south(), whose north face must be sturdy.
        final BlockPos root = pos.relative(facing.getOpposite());

        //a spike with nothing to grow from doesn't stand there
        return level.getBlockState(root).isFaceSturdy(level, root, facing);
    }

    @Override
    protected BlockState updateShape(
            final BlockState state,
            final Direction direction,
            final BlockState neighborState,
            final LevelAccessor level,
            final BlockPos pos,
            final BlockPos neighborPos
    ) {
        // Only a change at the root can leave the spike unsupported, so other neighbours skip the
        // survival check.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos))
            return Blocks.AIR.defaultBlockState();
        return state;
    }

    // --- shape -------------------------------------------------------------

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    // --- cutting -----------------------------------------------------------

    @Override
    protected void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        if (level.isClientSide || !(entity instanceof LivingEntity living)) return;
        if (living.getType().is(VisceraBlocks.NATIVES)) return;
        // entityInside fires for the whole cell, so the tooth shape is moved into world
        // coordinates and tested against the entity's box, inflated by 0.03 so a box merely
        // touching the surface still counts.
        final VoxelShape tooth = SHAPES.get(state.getValue(FACING)).move(pos.getX(), pos.getY(), pos.getZ());
        if (!Shapes.joinIsNotEmpty(tooth, Shapes.create(entity.getBoundingBox().inflate(0.03)), BooleanOp.AND)) return;

        //only movement draws blood - a mob standing still isn't being filed down
        final double moved = Math.abs(entity.getX() - entity.xOld)
                + Math.abs(entity.getY() - entity.yOld)
                + Math.abs(entity.getZ() - entity.zOld);
        // Sum of per-axis movement since the last tick; a drift of 0.002 on one axis stays under
        // 0.003 and is spared.
        if (moved <= 0.003) return;

        // hurt returns false when the damage doesn't land, such as during invulnerability ticks,
        // so blood only follows real hits.
        if (living.hurt(level.damageSources().source(DAMAGE), CUT)) bleed(level, living, 4);
    }

    /**
     * Not calling super skips vanilla's own fall damage, so the stab replaces it: a 3-block drop
     * becomes 5, and with a living entity's default 3-block safe fall that is (5 - 3) * 2 = 4
     * damage instead of none.
     */
    @Override
    public void fallOn(final Level level, final BlockState state, final BlockPos pos, final Entity entity, final float fallDistance) {
        //only an upright spike stabs, and never a native
        if (state.getValue(FACING) != Direction.UP || entity.getType().is(VisceraBlocks.NATIVES))
            super.fallOn(level, state, pos, entity, fallDistance);
        else if (entity.causeFallDamage(fallDistance + 2.0f, CUT, level.damageSources().source(DAMAGE)))
            bleed(level, entity, 12);
    }

    private static void bleed(final Level level, final Entity entity, final int drops) {
        // Client levels get no particles; on the server the drops spread over 30% of the body
        // width and start 30% up the body.
        if (level instanceof final ServerLevel server)
            server.sendParticles(ModParticles.BLOOD.get(), entity.getX(), entity.getY() + entity.getBbHeight() * 0.3, entity.getZ(),
                    drops, entity.getBbWidth() * 0.3, 0.1, entity.getBbWidth() * 0.3, 0.12);
    }

    // --- pathing -------------------------------------------------------------

    /**
     * Mobs are not routed through the spikes; they are marked as a damaging
     * block for path finding.
     */
    @Override
    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        // False for every path computation type, so no kind of mob route treats the spikes as
        // passable.
        return false;
    }

    @Nullable
    @Override
    public PathType getBlockPathType(final BlockState state, final BlockGetter level, final BlockPos pos, @Nullable final Mob mob) {
        return PathType.DAMAGE_OTHER;
    }

    // --- shape mathematics ---------------------------------------------------

    private static VoxelShape shapeFacing(final Direction facing) {
        VoxelShape shape = Shapes.empty();
        for (final double[] b : UP_BOXES) {
            //the canonical shape points up; each box is rotated to the facing
            final double[] r = switch (facing) {
                case UP -> new double[]{b[0], b[1], b[2], b[3], b[4], b[5]};
                // Mirrors y and z so the tip hangs from a ceiling root; the 16 - max values become
                // the new minimums so each min stays below its max.
                case DOWN -> new double[]{b[0], 16 - b[4], 16 - b[5], b[3], 16 - b[1], 16 - b[2]};
                // Example: the tip box {7,13,7,9,16,9} becomes {7,7,0,9,9,3}, a tip at the north
                // edge with the base against the south root.
                case NORTH -> new double[]{b[0], b[2], 16 - b[4], b[3], b[5], 16 - b[1]};
                case SOUTH -> new double[]{16 - b[3], b[2], b[1], 16 - b[0], b[5], b[4]};
                case EAST -> new double[]{b[1], b[2], b[0], b[4], b[5], b[3]};
                case WEST -> new double[]{16 - b[4], b[2], 16 - b[3], 16 - b[1], b[5], 16 - b[0]};
            };
            shape = Shapes.or(shape, Block.box(r[0], r[1], r[2], r[3], r[4], r[5]));
        }
        // optimize merges the OR-ed boxes so later contact and outline tests walk fewer pieces.
        return shape.optimize();
    }
}
