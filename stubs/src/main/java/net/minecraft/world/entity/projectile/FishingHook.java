// Stand-in for Minecraft's FishingHook: a fishing bobber tied to the player who cast it.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    @Nullable
    private Entity hookedIn;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        moveTo(player.getX(), player.getEyeY(), player.getZ(), player.getYRot(), player.getXRot());
        player.fishing = this;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Nullable
    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }

    @Nullable
    public Entity getHookedIn() { return hookedIn; }

    /** Reels the hook in: pulls a hooked entity toward the player and returns the rod damage. */
    public int retrieve(net.minecraft.world.item.ItemStack rod) {
        Player owner = getPlayerOwner();
        if (level().isClientSide() || owner == null) return 0;
        int damage = 0;
        if (hookedIn != null) {
            net.minecraft.world.phys.Vec3 pull = new net.minecraft.world.phys.Vec3(owner.getX() - getX(),
                    owner.getY() - getY(), owner.getZ() - getZ()).scale(0.1);
            hookedIn.setDeltaMovement(hookedIn.getDeltaMovement().add(pull));
            damage = hookedIn instanceof net.minecraft.world.entity.item.ItemEntity ? 3 : 5;
        }
        if (onGround()) damage = 2;
        discard();
        return damage;
    }

    public void setHookedEntity(@Nullable Entity entity) { this.hookedIn = entity; }

    @Override
    public void tick() {
        super.tick();
        Player owner = getPlayerOwner();
        if (owner == null || !owner.isAlive() || distanceToSqr(owner) > 1024.0) {
            discard();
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
