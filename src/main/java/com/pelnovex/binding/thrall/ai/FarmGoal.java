package com.pelnovex.binding.thrall.ai;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallOrder;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Tend a small field around the thrall's spot: harvest what is ripe, and plant where there is bare
 * farmland or soul sand and a fitting seed in the pack.
 *
 * <p>Scanning for work is done on a schedule, never every tick.
 */
public class FarmGoal extends Goal {

    /**
     * The field reaches 8 blocks out, and 2 below and 2 above the spot.
     */
    private static final int RADIUS = 8;
    private static final int BELOW = 2;
    private static final int ABOVE = 2;

    private final ThrallEntity thrall;

    @Nullable
    private BlockPos job;

    /**
     * Counts canUse polls until the next scan for work.
     */
    private int scanIn;
    private int giveUpIn;
    private int repath;
    private boolean goingBack;

    /** Work-less scans in a row, with something to hand in, before going to deliver it. */
    private static final int PATIENCE = 4;

    /**
     * Work-less scans in a row, counted only while something is owed.
     */
    private int idle;

    /** Spots the thrall gave up walking to; skipped until they are forgotten. */
    private final Set<BlockPos> cantReach = new HashSet<>();

    /**
     * Tick at which cantReach is next emptied. Starting at 0, it is emptied on the first scan.
     */
    private int forgetAt;

    public FarmGoal(ThrallEntity thrall) {
        this.thrall = thrall;
        // The same flags as DeliverGoal, so farming and delivering never run together.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean farming() {
        // Wanting to deliver stops farming and leaves the move to DeliverGoal.
        return this.thrall.order() == ThrallOrder.FARM
                && this.thrall.working()
                && this.thrall.spot() != null
                && !this.thrall.wantsDelivery();
    }

    @Override
    public boolean canUse() {
        // canUse is not polled every tick; reducedTickDelay scales the 30 ticks to that rate.
        if (!this.farming() || --this.scanIn > 0) {
            return false;
        }
        this.scanIn = this.reducedTickDelay(30);

        // A full pack is work too, but not of the kind that needs doing here.
        if (!this.thrall.packHasRoom()) {
            this.thrall.setWantsDelivery(true);
            return false;
        }

        this.job = this.findJob();
        this.goingBack = false;
        if (this.job != null) {
            this.idle = 0;
            return true;
        }

        // Nothing to do here: after a few idle scans with something to hand in, go deliver it.
        if (this.hasHarvest() && ++this.idle >= PATIENCE) {
            this.idle = 0;
            this.thrall.setWantsDelivery(true);
            return false;
        }

        // Otherwise walk back to the spot if strayed from it.
        this.goingBack = this.thrall.position().distanceToSqr(this.thrall.spotCenter()) > 9.0D;
        return this.goingBack;
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.farming() || this.giveUpIn <= 0) {
            return false;
        }
        if (this.goingBack) {
            // Walking back ends when navigation finishes, or after giveUpIn runs out.
            return !this.thrall.getNavigation().isDone();
        }
        // The job is re-checked every tick, so the goal ends if the crop is taken or the seed is
        // used up.
        return this.job != null && this.isJob(this.thrall.level().getBlockState(this.job), this.job);
    }

    @Override
    public void start() {
        // This is 300 ticks, about fifteen seconds, to reach a job or the spot.
        this.giveUpIn = this.adjustedTickDelay(20 * 15);
        this.repath = 0;
        if (this.goingBack) {
            Vec3 spot = this.thrall.spotCenter();
            // The walk back is pathed once here; tick() only paths toward a job.
            this.thrall.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.9D);
        }
    }

    @Override
    public void stop() {
        // A job that timed out is treated as unreachable until the list is forgotten.
        if (this.job != null && this.giveUpIn <= 0) {
            // A timed-out walk back has no job, so it is never recorded here.
            this.cantReach.add(this.job);
        }
        this.job = null;
        this.goingBack = false;
        this.thrall.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // giveUpIn also counts down while walking back.
        this.giveUpIn--;

        if (this.job == null) {
            return;
        }

        this.thrall.getLookControl().setLookAt(this.job.getX() + 0.5D, this.job.getY() + 0.5D, this.job.getZ() + 0.5D);

        Vec3 at = Vec3.atBottomCenterOf(this.job);
        // Offsets are measured to the bottom centre of the job. The vertical window lets the job
        // sit up to 2.6 blocks above the thrall's feet, or 1.6 below.
        double dx = this.thrall.getX() - at.x;
        double dz = this.thrall.getZ() - at.z;
        double dy = this.thrall.getY() - at.y;

        // Close enough to work it.
        if (dx * dx + dz * dz < 1.6D * 1.6D && dy < 1.6D && dy > -2.6D) {
            this.work(this.job);
            this.job = null;
            // With scanIn at 0, the next canUse scans at once instead of waiting a full interval.
            this.scanIn = 0;
            return;
        }

        if (--this.repath <= 0) {
            this.repath = this.adjustedTickDelay(10);
            this.thrall.getNavigation().moveTo(at.x, at.y, at.z, 1.0D);
        }
    }

    /**
     * The nearest thing in the area worth touching: a ripe crop, or air above farmland or soul sand
     * that the pack has a fitting seed for.
     */
    @Nullable
    private BlockPos findJob() {
        BlockPos spot = this.thrall.spot();
        if (spot == null) {
            return null;
        }

        // Forget blocked spots every minute, so they are tried again.
        if (this.thrall.tickCount >= this.forgetAt) {
            // Emptied every 1200 ticks, so skipped spots are tried again.
            this.cantReach.clear();
            this.forgetAt = this.thrall.tickCount + 1200;
        }

        // One mutable position is reused across the scan; only the best is kept, as an immutable
        // copy.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Plantable ground in the area with no seed in the pack for it.
        boolean bare = false;

        for (int y = -BELOW; y <= ABOVE; y++) {
            for (int x = -RADIUS; x <= RADIUS; x++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    // Skips the corners of the 17 by 17 square, leaving a disc of radius √72,
                    // about 8.5.
                    if (x * x + z * z > 72) {
                        continue;
                    }
                    pos.set(spot.getX() + x, spot.getY() + y, spot.getZ() + z);
                    BlockState state = this.thrall.level().getBlockState(pos);

                    Ground ground = this.ground(state, pos);
                    boolean job = this.ripe(state, pos) || (ground != null && this.seedFor(ground) >= 0);
                    // Plantable ground with no fitting seed is counted even if it lies in
                    // cantReach.
                    if (!job && ground != null) {
                        bare = true;
                    }
                    if (job && !this.cantReach.contains(pos)) {
                        // The nearest is chosen by distance from the thrall, not from the spot.
                        double distance = this.thrall.distanceToSqr(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = pos.immutable();
                        }
                    }
                }
            }
        }

        // Code 4 is set only when there is no job at all. It is cleared only if it is still 4, so
        // other codes are left alone.
        if (best == null && bare) {
            this.thrall.setTrouble((byte) 4);
        } else if (this.thrall.trouble() == 4) {
            this.thrall.setTrouble((byte) 0);
        }

        return best;
    }

    /**
     * The same test as in findJob, without cantReach.
     */
    private boolean isJob(BlockState state, BlockPos pos) {
        Ground ground = this.ground(state, pos);
        return this.ripe(state, pos) || (ground != null && this.seedFor(ground) >= 0);
    }

    /** Whether this is a crop worth picking. Pumpkin and melon count only while on a stem. */
    private boolean ripe(BlockState state, BlockPos pos) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (block instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (block instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        if (block instanceof SweetBerryBushBlock) {
            // Pickable from the third stage.
            return state.getValue(SweetBerryBushBlock.AGE) >= 2;
        }
        if (state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)) {
            // A pumpkin or melon not joined to a stem, such as a placed one, is never harvested.
            return this.onStem(pos);
        }
        return false;
    }

    private boolean onStem(BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState next = this.thrall.level().getBlockState(pos.relative(direction));
            // An attached stem faces its fruit, so the stem beside the fruit must face back toward
            // it.
            if (next.getBlock() instanceof AttachedStemBlock
                    && next.getValue(AttachedStemBlock.FACING) == direction.getOpposite()) {
                return true;
            }
        }
        return false;
    }

    private enum Ground {
        FARMLAND, SOUL_SAND
    }

    /** Bare and plantable, or null. */
    @Nullable
    private Ground ground(BlockState state, BlockPos pos) {
        // Only air can be sown; the block below decides what fits.
        if (!state.isAir()) {
            return null;
        }
        BlockState below = this.thrall.level().getBlockState(pos.below());
        if (below.getBlock() instanceof FarmBlock) {
            return Ground.FARMLAND;
        }
        if (below.is(Blocks.SOUL_SAND)) {
            return Ground.SOUL_SAND;
        }
        return null;
    }

    /** A pack slot holding something that may go on this ground, or -1. */
    private int seedFor(@Nullable Ground ground) {
        if (ground == null) {
            return -1;
        }
        SimpleContainer pack = this.thrall.pack();
        for (int i = 0; i < pack.getContainerSize(); i++) {
            ItemStack stack = pack.getItem(i);
            // Soul sand takes only nether wart. Farmland takes a villager-plantable seed that
            // places a block. The first fitting slot wins.
            boolean fits = ground == Ground.SOUL_SAND ? stack.is(Items.NETHER_WART)
                    : stack.is(ItemTags.VILLAGER_PLANTABLE_SEEDS) && stack.getItem() instanceof BlockItem;
            if (fits) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the pack holds anything owed for delivery; see {@code DeliverGoal.plan}. */
    private boolean hasHarvest() {
        // The same rules as DeliverGoal, so kept seeds and food do not count as a harvest.
        return DeliverGoal.total(DeliverGoal.plan(this.thrall)) > 0;
    }

    private void work(BlockPos pos) {
        // Blocks and the pack are only changed on the server.
        if (!(this.thrall.level() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        this.thrall.swing(InteractionHand.MAIN_HAND);

        if (this.ripe(state, pos)) {
            if (state.getBlock() instanceof SweetBerryBushBlock) {
                this.pick(level, pos, state);
            } else {
                this.harvest(level, pos, state);
            }
        } else {
            // With no fitting ground or seed, seedFor returns -1 and sow does nothing.
            this.sow(level, pos, this.ground(state, pos));
        }
    }

    /** Pick a berry bush without uprooting it: stage 1, ready to be picked again. */
    private void pick(ServerLevel level, BlockPos pos, BlockState state) {
        int age = state.getValue(SweetBerryBushBlock.AGE);
        // The same yield a player gets: one to three, more off the ripest stage.
        this.stash(new ItemStack(Items.SWEET_BERRIES,
                1 + this.thrall.getRandom().nextInt(2) + (age == 3 ? 1 : 0)));
        level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS,
                1.0F, 0.8F + this.thrall.getRandom().nextFloat() * 0.4F);

        BlockState picked = state.setValue(SweetBerryBushBlock.AGE, 1);
        // UPDATE_CLIENTS alone sends the change to clients without updating neighbours.
        level.setBlock(pos, picked, Block.UPDATE_CLIENTS);
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(this.thrall, picked));
    }

    /** Break the crop; its drops go straight into the pack. */
    private void harvest(ServerLevel level, BlockPos pos, BlockState state) {
        // The drops are read before destroyBlock, while the block and its entity still exist.
        // Passing false to destroyBlock keeps it from dropping them a second time.
        List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos),
                this.thrall, ItemStack.EMPTY);
        level.destroyBlock(pos, false, this.thrall);
        for (ItemStack drop : drops) {
            this.stash(drop);
        }
        // Replant from what was gathered: keeps the field going without the player touching it.
        Block block = state.getBlock();
        BlockState replant = null;
        Item seed = null;
        if (block instanceof CropBlock) {
            // A crop's clone item is its planting item, which gives the block to replant at age 0.
            seed = block.getCloneItemStack(level, pos, state).getItem();
            if (seed instanceof BlockItem item) {
                replant = item.getBlock().defaultBlockState();
            }
        } else if (block instanceof NetherWartBlock) {
            seed = Items.NETHER_WART;
            replant = Blocks.NETHER_WART.defaultBlockState();
        } else if (block instanceof CocoaBlock) {
            seed = Items.COCOA_BEANS;
            // The facing is copied so the new pod hangs on the same log.
            replant = Blocks.COCOA.defaultBlockState().setValue(CocoaBlock.FACING,
                    state.getValue(CocoaBlock.FACING));
        }
        // canSurvive is checked before takeOne, so no seed is used up where it cannot grow. The
        // seed may be one just stashed from the drops.
        if (replant != null && replant.canSurvive(level, pos) && this.takeOne(seed)) {
            this.plant(level, pos, replant);
        }
        // Pumpkin and melon break outright and leave nothing to replant.
    }

    /** Plant a carried seed that fits this ground, see {@link #seedFor}. */
    private void sow(ServerLevel level, BlockPos pos, @Nullable Ground ground) {
        int slot = this.seedFor(ground);
        if (slot < 0) {
            return;
        }
        ItemStack seed = this.thrall.pack().getItem(slot);
        if (!(seed.getItem() instanceof BlockItem item)) {
            return;
        }
        BlockState plant = item.getBlock().defaultBlockState();
        // Checked before the seed is taken, so a failed sow costs nothing.
        if (!plant.canSurvive(level, pos)) {
            return;
        }
        seed.shrink(1);
        // The seed stack was shrunk in place.
        this.thrall.pack().setChanged();
        this.plant(level, pos, plant);
    }

    private void plant(ServerLevel level, BlockPos pos, BlockState plant) {
        // Unlike pick, this also updates neighbours.
        level.setBlockAndUpdate(pos, plant);
        level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(this.thrall, plant));
        level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private boolean takeOne(@Nullable Item item) {
        if (item == null) {
            return false;
        }
        SimpleContainer pack = this.thrall.pack();
        for (int i = 0; i < pack.getContainerSize(); i++) {
            // Takes from the first slot holding the item.
            if (pack.getItem(i).is(item)) {
                pack.removeItem(i, 1);
                return true;
            }
        }
        return false;
    }

    private void stash(ItemStack stack) {
        ItemStack left = this.thrall.pack().addItem(stack);
        if (!left.isEmpty()) {
            // Whatever does not fit in the pack is dropped at the thrall rather than lost.
            this.thrall.spawnAtLocation(left);
        }
    }
}
