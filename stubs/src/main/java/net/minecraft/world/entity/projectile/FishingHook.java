// Stand-in for Minecraft's FishingHook: a fishing bobber tied to the player who cast it.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public class FishingHook extends Projectile {
    @Nullable
    private Entity hookedIn;
    private int lureSpeed;
    /** Ticks left to wait for a bite once the hook rests in water; 0 before it does. */
    private int timeUntilBite;
    /** A fish is on: with no bobber to watch here, it stays on until reeled in. */
    private boolean biting;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    /** Cast from the player's eyes where it looks; lureSpeed is the ticks taken off the wait for a bite. */
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        this.lureSpeed = lureSpeed;
        setOwner(player);
        moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        setDeltaMovement(player.getLookAngle().scale(0.6));
        player.fishing = this;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Nullable
    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }

    @Nullable
    public Entity getHookedIn() { return hookedIn; }

    /**
     * Reels the hook in: pulls a hooked entity toward the player, or lands a biting fish's catch (one cod,
     * which the loader's event may take) with some experience; returns the rod damage.
     */
    public int retrieve(ItemStack rod) {
        Player owner = getPlayerOwner();
        if (level().isClientSide() || owner == null) return 0;
        int damage = 0;
        if (hookedIn != null) {
            net.minecraft.world.phys.Vec3 pull = new net.minecraft.world.phys.Vec3(owner.getX() - getX(),
                    owner.getY() - getY(), owner.getZ() - getZ()).scale(0.1);
            hookedIn.setDeltaMovement(hookedIn.getDeltaMovement().add(pull));
            damage = hookedIn instanceof ItemEntity ? 3 : 5;
        } else if (biting) {
            List<ItemStack> caught = new ArrayList<>(List.of(new ItemStack(Items.COD)));
            ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(caught, onGround() ? 2 : 1, this));
            if (!event.isCanceled()) {
                for (ItemStack stack : event.getDrops()) {
                    // Thrown from the hook toward the player: a tenth of the way across, lifted by the root of the distance.
                    double dx = owner.getX() - getX(), dy = owner.getY() - getY(), dz = owner.getZ() - getZ();
                    ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
                    item.setDeltaMovement(dx * 0.1, dy * 0.1 + Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz)) * 0.08, dz * 0.1);
                    level().addFreshEntity(item);
                }
                level().addFreshEntity(new ExperienceOrb(level(), owner.getX(), owner.getY() + 0.5, owner.getZ() + 0.5, random.nextInt(6) + 1));
            }
            discard();
            return event.getRodDamage();
        }
        if (onGround()) damage = 2;
        discard();
        return damage;
    }

    public void setHookedEntity(@Nullable Entity entity) { this.hookedIn = entity; }

    /** Flies and falls until it comes to rest in water, at its surface, or on the ground; at rest in water it waits for a bite. */
    @Override
    public void tick() {
        super.tick();
        Player owner = getPlayerOwner();
        if (owner == null || !owner.isAlive() || distanceToSqr(owner) > 1024.0) {
            discard();
            return;
        }
        if (isInWater()) {
            // It floats: it rises to the surface of the water it fell in and drifts on it, slowing to rest.
            net.minecraft.core.BlockPos top = blockPosition();
            while (level().getFluidState(top.above()).is(net.minecraft.tags.FluidTags.WATER)) top = top.above();
            net.minecraft.world.phys.Vec3 drift = getDeltaMovement().multiply(0.9, 0.0, 0.9);
            move(MoverType.SELF, drift.add(0.0, top.getY() + level().getFluidState(top).getHeight(level(), top) - getY(), 0.0));
            setDeltaMovement(drift);
            if (biting || level().isClientSide()) {
                return;
            }
            if (timeUntilBite == 0) {
                timeUntilBite = Math.max(1, Mth.nextInt(random, 100, 600) - lureSpeed);
            } else if (--timeUntilBite == 0) {
                biting = true;
            }
        } else {
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.92).add(0.0, -0.03, 0.0));
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        Player owner = getPlayerOwner();
        if (owner != null && owner.fishing == this) owner.fishing = null;
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() { return false; }
}
