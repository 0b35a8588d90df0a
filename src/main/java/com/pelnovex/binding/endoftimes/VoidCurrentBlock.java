package com.pelnovex.binding.endoftimes;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.oldone.yog.ThresholdBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible, non-colliding current that carries entities along one of 26 directions
 * (state {@code flow}).
 * <p>
 * Only the block column an entity stands in moves it, and the current at the entity's middle is
 * used when that is also a current. Passengers, spectators, flying players, elytra gliders and
 * anything above a threshold block are left alone. Gravity is cancelled while carried, so the
 * current alone sets the vertical motion.
 */
public class VoidCurrentBlock extends Block {
    public static final MapCodec<VoidCurrentBlock> CODEC = simpleCodec(VoidCurrentBlock::new);
    /** Index into the 26 unit directions (dx,dy,dz over -1..1 minus the zero vector). */
    public static final IntegerProperty FLOW = IntegerProperty.create("flow", 0, 25);

    /** Carry speed, blocks/tick. */
    public static final double SPEED = 0.7;
    /** How strongly the current pulls you toward its velocity each tick. */
    private static final double GRIP = 0.3;
    /** Scale factors for the horizontal and vertical parts of the carry velocity. */
    private static final double ACROSS = 1.3296703296703296;
    private static final double UPDOWN = 1.068027210884354;

    // Unit directions in x, then y, then z order; FLOW indexes into this.
    private static final Vec3[] DIRS = new Vec3[26];
    static {
        // This loop order fixes what each stored FLOW value means. Reordering it would redirect
        // every current already placed. With this order, +x is index 21 and +y is index 15.
        int k = 0;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0)
                        DIRS[k++] = new Vec3(x, y, z).normalize();
    }

    public VoidCurrentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to +x, which is index 21.
        registerDefaultState(stateDefinition.any().setValue(FLOW, nearest(new Vec3(1, 0, 0))));
    }

    @Override
    protected MapCodec<? extends VoidCurrentBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FLOW);
    }

    /** Snap a direction to the closest representable flow. */
    public static int nearest(Vec3 v) {
        // Picks the largest dot product, i.e. the smallest angle. Ties go to the lower index
        // because the comparison is strict. The starting bestDot of -2 is below any real dot
        // product, so index 0 is always a candidate. Near-zero input snaps to +x.
        int best = 0;
        double bestDot = -2;
        Vec3 n = v.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : v.normalize();
        for (int k = 0; k < DIRS.length; k++) {
            double dot = DIRS[k].dot(n);
            if (dot > bestDot) { bestDot = dot; best = k; }
        }
        return best;
    }

    public static Vec3 dir(BlockState state) {
        return DIRS[state.getValue(FLOW)];
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Runs before every early return, so riders, flyers and gliders inside a current take no
        // fall damage either.
        entity.resetFallDistance();
        if (entity.isPassenger() || entity.isSpectator()) return;
        if (entity instanceof Player player && player.getAbilities().flying) return;
        if (entity instanceof LivingEntity living && living.isFallFlying()) return;
        if (!carries(level, entity)) return;
        // Only the column the entity stands in moves it.
        int mx = Mth.floor(entity.getX()), mz = Mth.floor(entity.getZ());
        // An entity overlapping several current columns is pushed once per tick, by the column
        // holding its centre.
        if (pos.getX() != mx || pos.getZ() != mz) return;
        // An entity reaching below this block into more current is left to the lower block.
        if (entity.getBoundingBox().minY < pos.getY()
                && level.getBlockState(pos.below()).getBlock() instanceof VoidCurrentBlock) return;
        // Follow the current at the entity's middle when there is one, else this block's.
        BlockPos middle = BlockPos.containing(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
        // Avoids a second lookup when the middle is this block.
        BlockState there = middle.equals(pos) ? state : level.getBlockState(middle);
        Vec3 flow = dir(there.getBlock() instanceof VoidCurrentBlock ? there : state);
        carry(entity, flow);
    }

    /**
     * Currents stand down when a threshold block lies at the entity's feet or up to three
     * blocks below them.
     */
    public static boolean carries(Level level, Entity entity) {
        // Checks four blocks: the one containing the feet and the three below it.
        BlockPos feet = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        for (int dy = 0; dy <= 3; dy++) {
            if (level.getBlockState(feet.below(dy)).getBlock() instanceof ThresholdBlock) return false;
        }
        return true;
    }

    /** Blend delta toward the current velocity, and add back gravity. */
    private static void carry(Entity entity, Vec3 flow) {
        // GRIP closes 30% of the gap each tick. From rest toward 0.931, v.x becomes 0.279, then
        // 0.475, and approaches the target without overshooting.
        Vec3 v = entity.getDeltaMovement();
        double tx = flow.x * SPEED * ACROSS;
        double ty = flow.y * SPEED * UPDOWN;
        double tz = flow.z * SPEED * ACROSS;
        // Adding gravity back cancels the pull applied in the entity's own movement tick.
        entity.setDeltaMovement(v.x + (tx - v.x) * GRIP,
                v.y + (ty - v.y) * GRIP + entity.getGravity(),
                v.z + (tz - v.z) * GRIP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty outline and collision let entities pass through and keep the block from being
        // targeted.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return adjacent.getBlock() instanceof VoidCurrentBlock || super.skipRendering(state, adjacent, side);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY; // no pick-block item
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Roughly one animate tick in three spawns a particle drifting along the flow at 0.12 per
        // tick.
        if (random.nextInt(3) == 0) {
            Vec3 d = dir(state);
            double x = pos.getX() + random.nextDouble();
            double y = pos.getY() + random.nextDouble();
            double z = pos.getZ() + random.nextDouble();
            level.addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z, d.x * 0.12, d.y * 0.12, d.z * 0.12);
        }
        // Rare, quiet portal hum.
        if (random.nextInt(600) == 0)
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.PORTAL_AMBIENT, SoundSource.AMBIENT, 0.12F, 0.5F + random.nextFloat() * 0.3F, false);
    }
}
