package com.pelnovex.binding.thrall.ai;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallItems;
import com.pelnovex.binding.thrall.ThrallOrder;
import com.pelnovex.binding.thrall.ThrallSounds;
import com.pelnovex.binding.thrall.Thralls;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Carry what the thrall owes from its pack to the drop-off chest, or to the owner when no chest is
 * in reach.
 *
 * <p>What is owed is decided by {@link #plan}: a farming thrall keeps some seeds and its food.
 */
public class DeliverGoal extends Goal {

    /**
     * Both the drop-off and the owner must be within this many blocks; it is compared squared, so
     * 96 * 96 = 9216.
     */
    private static final double RANGE = 96.0D;
    /** How many of each seed a farming thrall keeps back. */
    private static final int SEED_KEEP = 16;

    private final ThrallEntity thrall;

    @Nullable
    private BlockPos chest;

    @Nullable
    private Player owner;

    /**
     * Ticks left before this attempt is abandoned. When it reaches zero, canContinueToUse fails
     * and stop() holds off the next try for 200 ticks.
     */
    private int giveUpIn;
    /**
     * Ticks until the path is issued again. start() sets it to zero, so the first tick paths at
     * once.
     */
    private int repath;

    /** Tick before which delivery is not tried again. */
    private int retryAt;

    /** Ticks to stay put after handing over. */
    private int linger;

    /** Told the player the chest is full, so do not say it on every attempt. */
    private boolean told;

    /**
     * Only set for a ChestBlockEntity, so that closeLid sends the closing event once, for the lid
     * this goal opened.
     */
    @Nullable
    private BlockPos openLid;

    public DeliverGoal(ThrallEntity thrall) {
        this.thrall = thrall;
        // FarmGoal claims the same MOVE and LOOK flags, so farming and delivering never run
        // together.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // retryAt holds off new attempts after a failure or timeout without clearing the wish to
        // deliver.
        if (!this.thrall.wantsDelivery() || !this.thrall.working() || this.thrall.tickCount < this.retryAt) {
            return false;
        }
        // Nothing in the pack is owed: stop wanting to deliver.
        if (total(plan(this.thrall)) == 0) {
            // Clearing this lets FarmGoal.farming() hold again.
            this.thrall.setWantsDelivery(false);
            return false;
        }
        // A drop-off in range is always preferred; the owner is only looked up when there is none.
        this.chest = this.chest();
        this.owner = this.chest == null ? this.nearOwner() : null;
        // No chest and no owner in reach.
        if (this.chest == null && this.owner == null) {
            // With room left in the pack there is no need to deliver yet; otherwise flag that there
            // is nowhere to put it.
            if (this.thrall.packHasRoom()) {
                // A pack with room left is not stuck, so the flag and the trouble code set when it
                // was full are cleared.
                this.thrall.setWantsDelivery(false);
                this.thrall.setTrouble((byte) 0);
            } else {
                // Wanting to deliver stays set, so this is tried again every 40 ticks until a
                // chest or the owner comes into reach.
                this.thrall.setTrouble((byte) 2);
            }
            this.retryAt = this.thrall.tickCount + 40;
            return false;
        }
        return true;
    }

    @Nullable
    private BlockPos chest() {
        BlockPos pos = this.thrall.dropOff();
        // isLoaded is checked first so that a far-off position never has its chunk read.
        if (pos == null || !this.thrall.level().isLoaded(pos) || pos.distToCenterSqr(this.thrall.position()) > RANGE * RANGE) {
            return null;
        }
        // A position with no item handler, such as a broken or replaced block, counts as no
        // drop-off.
        return Thralls.itemHandler(this.thrall.level(), pos) != null ? pos : null;
    }

    @Nullable
    private Player nearOwner() {
        Player owner = this.thrall.owner();
        // The comparison is strict: an owner at exactly 96 blocks is out of reach.
        return owner != null && owner.isAlive() && this.thrall.distanceToSqr(owner) < RANGE * RANGE ? owner : null;
    }

    @Override
    public boolean canContinueToUse() {
        // Lingering keeps the goal running after the hand-over, even though wantsDelivery is
        // cleared by then. The thrall stays put and the lid stays open.
        if (this.linger > 0) {
            return true;
        }
        if (!this.thrall.wantsDelivery() || !this.thrall.working() || this.giveUpIn <= 0) {
            return false;
        }
        // The chest is re-checked every tick. For the owner only life and level are checked; range
        // is not checked again.
        return this.chest != null
                ? Thralls.itemHandler(this.thrall.level(), this.chest) != null
                : this.owner != null && this.owner.isAlive() && this.owner.level() == this.thrall.level();
    }

    @Override
    public void start() {
        // This is 600 ticks, about thirty seconds, to reach the target.
        this.giveUpIn = this.adjustedTickDelay(20 * 30);
        this.repath = 0;
        this.linger = 0;
        // Code 1 marks a delivery in progress. stop() clears it only if it is still 1, so the 3
        // set for a full chest survives.
        this.thrall.setTrouble((byte) 1);
    }

    @Override
    public void stop() {
        // stop() may cut lingering short, so the lid is closed here too; closeLid does nothing if
        // the lid is already closed.
        this.closeLid();
        this.thrall.getNavigation().stop();
        if (this.thrall.trouble() == 1) {
            this.thrall.setTrouble((byte) 0);
        }
        // If we timed out, try again a little later rather than at once.
        if (this.thrall.wantsDelivery() && this.giveUpIn <= 0) {
            this.retryAt = this.thrall.tickCount + 200;
        }
        this.chest = null;
        this.owner = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // While lingering nothing else happens, and giveUpIn is not spent. The lid closes on the
        // tick linger reaches zero.
        if (this.linger > 0) {
            if (--this.linger == 0) {
                this.closeLid();
            }
            return;
        }
        this.giveUpIn--;

        Vec3 to = this.chest != null ? Vec3.atCenterOf(this.chest)
                : this.owner != null ? this.owner.position() : null;
        if (to == null) {
            return;
        }

        // Looks at the chest's centre, but at the owner's eyes rather than their feet.
        this.thrall.getLookControl().setLookAt(to.x, this.chest != null ? to.y : this.owner.getEyeY(),
                to.z);

        double reach = this.chest != null ? 2.3D : 2.0D;
        // Distance is taken from half a block above the thrall's feet. The reach squared is 5.29
        // for a chest and 4.0 for the owner.
        if (this.thrall.position().add(0.0D, 0.5D, 0.0D).distanceToSqr(to) < reach * reach) {
            if (this.chest != null) {
                this.intoChest(this.chest);
            } else if (this.owner != null) {
                this.intoHands(this.owner);
            }
            return;
        }

        // With repath starting at 0, the first tick paths at once; after that a path is issued
        // every 10 ticks.
        if (--this.repath <= 0) {
            this.repath = this.adjustedTickDelay(10);
            if (this.chest != null) {
                // Paths to the chest's own Y rather than its centre, which is half a block higher.
                this.thrall.getNavigation().moveTo(to.x, this.chest.getY(), to.z, 1.0D);
            } else {
                // Moving to the entity rather than a point follows an owner who keeps walking.
                this.thrall.getNavigation().moveTo(this.owner, 1.1D);
            }
        }
    }

    /** Put what is owed into the drop-off. */
    private void intoChest(BlockPos pos) {
        Level level = this.thrall.level();
        IItemHandler handler = Thralls.itemHandler(level, pos);
        if (handler == null) {
            return;
        }
        this.thrall.getNavigation().stop();
        this.thrall.swing(InteractionHand.MAIN_HAND);
        // The lid opens before inserting, whether or not anything fits.
        this.openLid(pos);

        // The plan is computed afresh here, and its indices are pack slots.
        int[] give = plan(this.thrall);
        SimpleContainer pack = this.thrall.pack();
        boolean leftOver = false;
        for (int i = 0; i < pack.getContainerSize(); i++) {
            if (give[i] <= 0) {
                continue;
            }
            ItemStack stack = pack.getItem(i);
            // Only the owed count is offered, as a copy; rest is what the chest refused.
            ItemStack rest = ItemHandlerHelper.insertItemStacked(handler, stack.copyWithCount(give[i]), false);
            // Shrinks by what was accepted: owe 20 with 5 refused and the slot loses 15.
            stack.shrink(give[i] - rest.getCount());
            leftOver |= !rest.isEmpty();
        }
        // Stacks were shrunk in place, so the pack must be marked changed.
        pack.setChanged();
        // The lid stays open for 16 ticks; tick() closes it when this runs out.
        this.linger = 16;

        if (leftOver) {
            // The chest is full: flag it and tell the owner once.
            this.thrall.setTrouble((byte) 3);
            this.thrall.playSound(ThrallSounds.AMBIENT.get(), 1.0F, 0.7F);
            Player owner = this.thrall.owner();
            // told is only reset after a delivery that fully fits, so the owner hears once per run
            // of full-chest attempts.
            if (owner != null && !this.told) {
                owner.displayClientMessage(Component.translatable("message.binding.thrall.chest_full",
                        this.thrall.getDisplayName()), true);
            }
            this.told = true;
            // A longer wait than when nobody is in reach.
            this.retryAt = this.thrall.tickCount + 400;
        } else {
            this.thrall.setTrouble((byte) 0);
            this.told = false;
        }
        // This is cleared even with leftovers. The 400-tick retryAt above still holds off the next
        // try once the wish is set again.
        this.thrall.setWantsDelivery(false);
    }

    /**
     * With no chest reachable, what is owed goes into the owner's inventory; what does not fit is
     * dropped at their feet.
     */
    private void intoHands(Player owner) {
        int[] give = plan(this.thrall);
        SimpleContainer pack = this.thrall.pack();
        for (int i = 0; i < pack.getContainerSize(); i++) {
            if (give[i] <= 0) {
                continue;
            }
            // split takes up to the owed count out of the pack slot itself.
            ItemStack handed = pack.getItem(i).split(give[i]);
            // handed keeps whatever the inventory did not take; only a non-empty remainder is
            // dropped.
            if (!owner.getInventory().add(handed) && !handed.isEmpty()) {
                // Whatever does not fit is dropped for the owner to pick up.
                ItemEntity item = new ItemEntity(owner.level(), owner.getX(), owner.getY() + 0.2D,
                        owner.getZ(), handed);
                // Targets the drop at the owner, and the delay is removed so it can be picked up
                // at once.
                item.setTarget(owner.getUUID());
                item.setNoPickUpDelay();
                owner.level().addFreshEntity(item);
            }
        }
        pack.setChanged();
        this.thrall.swing(InteractionHand.MAIN_HAND);
        // The pitch is (a - b) * 0.7 + 1, doubled. With a and b in [0, 1), this gives 0.6 to 3.4.
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F,
                ((this.thrall.getRandom().nextFloat() - this.thrall.getRandom().nextFloat()) * 0.7F
                        + 1.0F) * 2.0F);
        this.thrall.setTrouble((byte) 0);
        this.thrall.setWantsDelivery(false);
        // A shorter pause than at a chest; there is no lid to close.
        this.linger = 6;
    }

    /** Open the lid the way a player opens it. */
    private void openLid(BlockPos pos) {
        Level level = this.thrall.level();
        BlockState state = level.getBlockState(pos);
        Vec3 at = Vec3.atCenterOf(pos);
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity) {
            // Block event 1 sets the chest's viewer count. Adding one for the thrall opens the lid
            // even while players already have it open.
            level.blockEvent(pos, state.getBlock(), 1, ChestBlockEntity.getOpenCount(level, pos) + 1);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5F,
                    0.9F + level.random.nextFloat() * 0.1F);
            // Only chests are remembered; other containers only get a sound, so there is nothing
            // to close.
            this.openLid = pos;
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS,
                    0.5F, 0.9F + level.random.nextFloat() * 0.1F);
        }
    }

    private void closeLid() {
        if (this.openLid == null) {
            return;
        }
        Level level = this.thrall.level();
        BlockPos pos = this.openLid;
        // Cleared before the checks so that a lid is closed at most once.
        this.openLid = null;
        // The block may have changed while the thrall was lingering.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity)) {
            return;
        }
        // Sends the real viewer count without the thrall's extra one, so the lid stays open only
        // if players still have it open.
        level.blockEvent(pos, level.getBlockState(pos).getBlock(), 1,
                ChestBlockEntity.getOpenCount(level, pos));
        Vec3 at = Vec3.atCenterOf(pos);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5F,
                0.9F + level.random.nextFloat() * 0.1F);
    }

    // --- what to hand over ----------------------------------------------------------------------

    /** Seeds a farming thrall keeps rather than handing in. */
    private static boolean isSeed(ItemStack stack) {
        return stack.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)
                || stack.is(Items.NETHER_WART)
                || stack.is(Items.COCOA_BEANS);
    }

    /** Items a farming thrall keeps for its work: seeds and thrall food. */
    private static boolean keptForWork(ThrallEntity thrall, ItemStack stack) {
        return thrall.order() == ThrallOrder.FARM
                && (isSeed(stack) || stack.is(ThrallItems.THRALL_FOOD));
    }

    /**
     * What is owed, per pack slot. A farming thrall keeps up to {@link #SEED_KEEP} of each seed and
     * all of its food.
     */
    static int[] plan(ThrallEntity thrall) {
        SimpleContainer pack = thrall.pack();
        // One entry per pack slot; empty slots and fully kept stacks stay 0.
        int[] give = new int[pack.getContainerSize()];
        // The count is per item across all slots, so the cap of 16 applies to each seed type, not
        // to each slot.
        Map<Item, Integer> kept = new HashMap<>();
        for (int i = 0; i < give.length; i++) {
            ItemStack stack = pack.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            int keep = 0;
            if (keptForWork(thrall, stack)) {
                // Kept food is never owed, in any amount.
                if (!isSeed(stack)) {
                    continue;
                }
                // Wheat seeds in two slots of 10 and 12: the first keeps 10 and gives 0. The
                // second keeps min(12, 16 - 10) = 6 and gives 6.
                keep = Math.min(stack.getCount(),
                        SEED_KEEP - kept.getOrDefault(stack.getItem(), 0));
                kept.merge(stack.getItem(), keep, Integer::sum);
            }
            give[i] = stack.getCount() - keep;
        }
        return give;
    }

    /**
     * Sum over all slots; callers only test it against zero.
     */
    static int total(int[] give) {
        int total = 0;
        for (int count : give) {
            total += count;
        }
        return total;
    }
}
