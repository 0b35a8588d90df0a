/*
 * A fixed entity that stands in front of an eyeball's gate. The static show, find and hide methods
 * place, locate and remove it at a spot computed from the eyeball. It stores only the eyeball's
 * grid coordinates and rebuilds the eyeball from the world seed when it needs it. Once a second it
 * removes itself if that eyeball has eyes or a live gate. Right-clicking with a gate key passes
 * the turn to OldOnes.turnKey, and the remaining overrides make it clickable but unattackable and
 * without collision.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.OldOnes;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class KeyholeEntity extends Entity {

    /** Grid coordinates of the eyeball this keyhole belongs to. */
    private int eyeRi;
    /**
     * Both values are saved as EyeRi and EyeRj; they stay 0 until show sets them or a load reads
     * them.
     */
    private int eyeRj;

    public KeyholeEntity(EntityType<? extends KeyholeEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, the keyhole stays exactly where moveTo put it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Where the keyhole stands: out from the eye along the arena direction, a little lower. */
    public static Vec3 spot(VoidTerrain.Eyeball e) {
        Vec3 dir = YogArena.dir(e);
        // With dir (1,0,0), an eye at (0,100,0) gives the spot (15.6, 97, 0).
        return YogArena.eye(e).add(dir.scale(15.6)).subtract(0, 3.0, 0);
    }

    /** The live keyhole near this eyeball's spot, or null if there is none. */
    @Nullable
    public static KeyholeEntity find(ServerLevel level, VoidTerrain.Eyeball e) {
        Vec3 at = spot(e);
        // Searches 3 blocks each way around the spot and returns the first keyhole that is not
        // removed.
        for (KeyholeEntity k : level.getEntitiesOfClass(KeyholeEntity.class, new AABB(at, at).inflate(3))) {
            if (!k.isRemoved()) return k;
        }
        return null;
    }

    /** Spawns the keyhole if its spot is loaded. Idempotent: a standing keyhole isn't built again. */
    public static void show(ServerLevel level, VoidTerrain.Eyeball e) {
        Vec3 at = spot(e);
        // Does nothing while the spot's chunk is unloaded; GateEvents calls show again every 100
        // ticks, so the keyhole appears later.
        if (!level.isLoaded(BlockPos.containing(at)) || find(level, e) != null) return;
        KeyholeEntity k = new KeyholeEntity(GateEntities.KEYHOLE.get(), level);
        k.eyeRi = e.ri();
        k.eyeRj = e.rj();
        Vec3 dir = YogArena.dir(e);
        // The yaw is atan2(-x, z) in degrees, the inverse of facing(): dir (1,0,0) gives -90°, and
        // facing() at -90° returns (1,0,0) again.
        k.moveTo(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)), 0);
        level.addFreshEntity(k);
    }

    /** Removes the keyhole, optionally with a flash of light. */
    public static void hide(ServerLevel level, VoidTerrain.Eyeball e, boolean withLight) {
        KeyholeEntity k = find(level, e);
        if (k == null) return;
        if (withLight) {
            Vec3 c = k.middle();
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 0.8, 1.6, 0.8, 0.12);
        }
        k.discard();
    }

    /** Middle of the door. */
    public Vec3 middle() {
        // Three blocks above the feet, which is half of the registered 6-block height.
        return position().add(0, 3.0, 0);
    }

    /** Horizontal direction the keyhole faces. */
    public Vec3 facing() {
        float yaw = (float) Math.toRadians(getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    @Nullable
    public VoidTerrain.Eyeball eyeball() {
        if (!(level() instanceof ServerLevel level)) return null;
        // Null on the client; on the server the eyeball is rebuilt from the stored grid
        // coordinates and the seed.
        return VoidTerrain.eyeball(eyeRi, eyeRj, VoidTerrain.seed(level.getSeed()));
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, once every 20 ticks at offset 7.
        if (!(level() instanceof ServerLevel level) || tickCount % 20 != 7) return;
        VoidTerrain.Eyeball e = eyeball();
        // The keyhole also removes itself when its eyeball can't be rebuilt.
        if (e == null || EyeballData.get(level).hasEyes(e.key())
                || YogGates.at(level, e.key()) != null) discard();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!(level() instanceof ServerLevel level) || !(player instanceof ServerPlayer sp)) {
            // The client predicts SUCCESS only for a gate key, so the hand swings just for a real
            // turn.
            return OldOnes.isGateKey(held)
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        // A gate key in either hand turns the lock; otherwise only the main
        // hand shows the hint.
        if (OldOnes.isGateKey(held)) {
            // The block at the door's middle serves as the lock's position, and the held stack is
            // passed along.
            OldOnes.turnKey(level, eyeball(), BlockPos.containing(middle()), sp, held);
            return InteractionResult.CONSUME;
        }
        // When the main hand passes, the off hand is tried next, so this check keeps the hint from
        // being sent twice in one click.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        sp.displayClientMessage(Component.translatable("message.binding.gate.keyhole")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        // Returning PASS lets the off hand still be tried, and that hand stops at the check above.
        return InteractionResult.PASS;
    }

    // --- Fixture ---------------------------------------------------------

    @Override
    public boolean isPickable() {
        // Makes the crosshair able to target the keyhole for interact, even though nothing
        // collides with it.
        return true;
    }

    /** Attacks on the keyhole are ignored. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning true ends attack handling right here, so hits do nothing.
        return true;
    }

    @Override public boolean isAttackable() { return false; }
    @Override public boolean isPushable() { return false; }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The keyhole is drawn within 144 blocks.
        return distance < 144 * 144;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is 6 blocks larger on every side, so the keyhole isn't culled while any
        // part of its render can still be seen.
        return this.getBoundingBox().inflate(6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as 0.
        eyeRi = tag.getInt("EyeRi");
        eyeRj = tag.getInt("EyeRj");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("EyeRi", eyeRi);
        tag.putInt("EyeRj", eyeRj);
    }
}
