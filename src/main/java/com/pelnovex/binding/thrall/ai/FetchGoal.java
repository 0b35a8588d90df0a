/*
 * Drives a thrall on the FETCH order to pick up loose item entities near its post, or near its
 * owner when it has none, and put them in its pack. canUse runs a search every ten ticks and picks
 * the nearest reachable item. It raises a delivery request when the pack is full, or when searches
 * keep coming up empty while the pack holds something. tick then walks to the chosen item,
 * repathing every ten ticks, and moves it into the pack on contact; stop clears the item and
 * navigation.
 */
package com.pelnovex.binding.thrall.ai;

import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallOrder;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Fetching: walks over to loose items around the post (or the owner) and puts them into the pack.
 *  Asks for a delivery once the pack is full or nothing more turns up.
 */
public class FetchGoal extends Goal {

    /**
     * Horizontal half-width in blocks of the search box around center(); the vertical half-height
     * is fixed at 4, and canContinueToUse lets a chosen item drift out to RADIUS + 6 = 16 blocks
     * before giving up on it.
     */
    private static final double RADIUS = 10;
    /** After finding nothing for this many searches in a row with something in the pack, the thrall
     *  asks to deliver. Searches are ten ticks apart.
     */
    private static final int PATIENCE = 6;

    private final ThrallEntity thrall;
    private @Nullable ItemEntity item;
    /**
     * Counts canUse calls down to the next search; starting at zero, the first call decrements to
     * -1 and searches at once.
     */
    private int searchIn;
    private int giveUpIn;
    private int repath;
    private int idle;

    public FetchGoal(ThrallEntity thrall) {

        this.thrall = thrall;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Once wantsDelivery is set this is false, so both new searches and a running chase halt until
     * the flag is cleared.
     */
    private boolean fetching() {

        return thrall.order() == ThrallOrder.FETCH && thrall.working()
            && !thrall.wantsDelivery();
    }

    /**
     * The search centers on the post when one is set, else the owner, else the thrall itself.
     */
    private Vec3 center() {

        if(thrall.spot() != null) return thrall.spotCenter();
        Player owner = thrall.owner();
        return owner != null ? owner.position() : thrall.position();
    }

    @Override
    public boolean canUse() {

        if(!fetching()) return false;
        if(--searchIn > 0) return false;
        // The ten-tick spacing is passed through reducedTickDelay to match how often the goal
        // selector polls canUse.
        searchIn = reducedTickDelay(10);

        if(!thrall.packHasRoom()) {
            thrall.setWantsDelivery(true);
            return false;
        }

        item = find();
        if(item == null) {
            // With PATIENCE 6 and searches ten ticks apart, a pack holding items that sees nothing
            // for six searches in a row asks for delivery; an empty pack never does, and any found
            // item resets the count.
            if(!thrall.pack().isEmpty() && ++idle >= PATIENCE) {
                idle = 0;
                thrall.setWantsDelivery(true);
            }
            return false;
        }
        idle = 0;
        return true;
    }

    private @Nullable ItemEntity find() {

        Vec3 center = center();
        AABB area = new AABB(center, center).inflate(RADIUS, 4, RADIUS);
        List<ItemEntity> items = thrall.level().getEntitiesOfClass(ItemEntity.class, area, this::wanted);

        // Only the three nearest candidates get a full path check, which bounds pathfinding cost;
        // farther items wait for a later search even if reachable.
        items.sort(Comparator.comparingDouble(thrall::distanceToSqr));
        for(int i = 0; i < Math.min(3, items.size()); ++i) {
            ItemEntity candidate = items.get(i);
            if(thrall.getNavigation().createPath(candidate, 1) != null) return candidate;
        }
        return null;
    }

    private boolean wanted(ItemEntity entity) {

        return entity.isAlive()
            && !entity.hasPickUpDelay()
            && entity.getTarget() == null
            && !entity.isInLava()
            && thrall.pack().canAddItem(entity.getItem());
    }

    @Override
    public boolean canContinueToUse() {

        // giveUpIn, set to about 200 ticks in start, ends a chase that has not reached the item in
        // that time.
        return item != null
            && fetching()
            && giveUpIn > 0
            && wanted(item)
            && item.position().distanceToSqr(center()) < (RADIUS + 6) * (RADIUS + 6);
    }

    @Override
    public void start() {

        giveUpIn = adjustedTickDelay(200);
        repath = 0;
    }

    @Override
    public void stop() {

        item = null;
        thrall.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {

        return true;
    }

    @Override
    public void tick() {

        ItemEntity target = item;
        if(target == null) return;
        --giveUpIn;
        thrall.getLookControl().setLookAt(target, 30, 30);

        // The thrall's box is widened by one block sideways and half a block vertically, so the
        // item counts as reached without being stepped on exactly.
        if(thrall.getBoundingBox().inflate(1, 0.5, 1).intersects(target.getBoundingBox())) {
            pickUp(target);
            // Clearing the item makes canContinueToUse false, so the goal stops and the next
            // search picks a fresh item.
            item = null;
            return;
        }

        if(--repath <= 0) {
            repath = adjustedTickDelay(10);
            thrall.getNavigation().moveTo(target, 1.1);
        }
    }

    private void pickUp(ItemEntity entity) {

        ItemStack stack = entity.getItem();
        // A copy is added so the entity keeps its stack until the taken count is known; a 64 stack
        // with room for 40 leaves 24, so taken is 40 and the entity stays with 24.
        ItemStack left = thrall.pack().addItem(stack.copy());
        int taken = stack.getCount() - left.getCount();
        if(taken <= 0) return;

        thrall.take(entity, taken);
        if(left.isEmpty()) entity.discard(); else entity.setItem(left);
        thrall.playSound(SoundEvents.ITEM_PICKUP, 0.2F, ((thrall.getRandom().nextFloat() - thrall.getRandom().nextFloat()) * 0.7F + 1) * 2);
    }
}
