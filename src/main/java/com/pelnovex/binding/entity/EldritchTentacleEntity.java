/*
 * A stationary tentacle that players cut piece by piece with direct melee hits, and whose last cut
 * moves the Maw story on. The client tick only drips ichor particles. The server tick counts down
 * the recoil cooldown and plays a periodic emerge sound. hurt() does the main work: it drops a
 * piece, may warn the player, and on the final cut either wakes a MawEntity or leaves an omen,
 * then removes the tentacle. Progress is tracked through Maw for a keeper, who is the online owner
 * or else the cutter. The piece count and owner survive saving.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModSounds;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A tentacle that drops a piece each time a player hits it. When the last piece is cut it either
 * wakes the Maw or leaves an omen and moves it on.
 */
public class EldritchTentacleEntity extends Entity {

    /**
     * Damage type key used by lash() when it hurts the player.
     */
    public static final ResourceKey<DamageType> CRUSHED =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("binding", "tentacle"));

    /**
     * Pieces left to cut; starts at PIECES_MAX and drops by one per accepted hit.
     */
    private static final EntityDataAccessor<Integer> PIECES = SynchedEntityData.defineId(EldritchTentacleEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks left of cooldown after a hit; while above zero, hurt() ignores further hits.
     */
    private static final EntityDataAccessor<Integer> RECOIL = SynchedEntityData.defineId(EldritchTentacleEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the last player who hit it; -1 means none.
     */
    private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(EldritchTentacleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(EldritchTentacleEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    public static final int PIECES_MAX = 4;
    private static final Vector3f ICHOR = new Vector3f(0.22F, 0.55F, 0.2F);

    public EldritchTentacleEntity(EntityType<? extends EldritchTentacleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Owner may be null, in which case keeper() falls back to whoever cuts it.
     */
    public static EldritchTentacleEntity rising(ServerLevel level, double x, double y, double z, @Nullable UUID owner) {
        EldritchTentacleEntity tentacle = new EldritchTentacleEntity(ModEntities.ELDRITCH_TENTACLE.get(), level);
        tentacle.moveTo(x, y, z, level.random.nextFloat() * 360F, 0F);
        tentacle.entityData.set(OWNER, Optional.ofNullable(owner));
        return tentacle;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PIECES, PIECES_MAX);
        builder.define(RECOIL, 0);
        builder.define(VICTIM, -1);
        builder.define(OWNER, Optional.empty());
    }

    public int pieces() {
        return this.entityData.get(PIECES);
    }

    public int recoilTicks() {
        return this.entityData.get(RECOIL);
    }

    @Nullable
    public Entity victim() {
        // Resolves the stored id in this level and returns null if no such entity is present.
        return this.level().getEntity(this.entityData.get(VICTIM));
    }

    @Nullable
    public UUID owner() {
        return this.entityData.get(OWNER).orElse(null);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // About one tick in three, a particle appears somewhere in the lower 8 blocks, within
            // ±0.6 horizontally, and drifts down.
            if (this.random.nextInt(3) == 0) {
                double h = this.random.nextDouble() * 8D;
                this.level().addParticle(new DustParticleOptions(ICHOR, 1F),
                        this.getX() + (this.random.nextDouble() - 0.5D) * 1.2D, this.getY() + h,
                        this.getZ() + (this.random.nextDouble() - 0.5D) * 1.2D, 0D, -0.05D, 0D);
            }
            return;
        }
        if (this.entityData.get(RECOIL) > 0) {
            this.entityData.set(RECOIL, this.entityData.get(RECOIL) - 1);
        }
        // Fires once per 240-tick cycle at a per-entity offset from 60 to 123, so nearby tentacles
        // don't groan together; id 70 gives 70 & 63 = 6, so ticks 66, 306, 546 and so on.
        if ((this.tickCount % 240) == 60 + (this.getId() & 63)) {
            this.level().playSound(null, this.getX(), this.getY() + 4D, this.getZ(),
                    ModSounds.TENTACLE_EMERGE.get(), SoundSource.HOSTILE, 1.4F, 0.45F + this.random.nextFloat() * 0.1F);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide || this.isRemoved()) return false;
        // Only a server player whose hit lands directly counts; projectiles, mobs and
        // environmental damage are all rejected.
        if (!(source.getEntity() instanceof ServerPlayer player) || source.getDirectEntity() != player) return false;
        if (this.entityData.get(RECOIL) > 0) return false;

        ServerLevel level = (ServerLevel) this.level();
        // A 14-tick cooldown caps the rate at one piece per 14 ticks.
        this.entityData.set(RECOIL, 14);
        this.entityData.set(VICTIM, player.getId());

        // The piece appears where the player is looking, 1.2 blocks ahead of the eyes, kept at
        // least 0.5 inside the tentacle's top and bottom.
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(1.2D));
        double y = Mth.clamp(at.y, this.getY() + 0.5D, this.getY() + this.getBbHeight() - 0.5D);
        int pieces = this.entityData.get(PIECES);
        if (pieces > 0) {
            this.entityData.set(PIECES, pieces - 1);
            ItemEntity piece = new ItemEntity(level, this.getX(), y, this.getZ(),
                    new ItemStack(ModItems.ELDRITCH_TENTACLE.get()));
            // The piece is thrown horizontally toward the player at 0.3 and upward at 0.35, with a
            // 10-tick pickup delay.
            Vec3 toward = player.position().subtract(this.position()).multiply(1D, 0D, 1D);
            toward = toward.normalize();
            piece.setDeltaMovement(toward.x * 0.3D, 0.35D, toward.z * 0.3D);
            piece.setPickUpDelay(10);
            level.addFreshEntity(piece);

            level.playSound(null, this.getX(), y, this.getZ(),
                    ModSounds.TENTACLE_HACK.get(), SoundSource.HOSTILE, 1.5F, 0.8F + this.random.nextFloat() * 0.2F);
            level.sendParticles(new DustParticleOptions(ICHOR, 1.4F),
                    this.getX(), y, this.getZ(), 40, 0.4D, 0.4D, 0.4D, 0.15D);
            ServerPlayer keeper = this.keeper(level, player);
            // When this cut leaves one piece and the keeper's count from Maw.tentaclesCut is 7 or
            // more, the player gets a chat warning and a loud stir sound.
            if (pieces - 1 == 1 && Maw.tentaclesCut(keeper) >= 7) {
                player.displayClientMessage(Component.translatable("message.binding.tentacle_stirs")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
                level.playSound(null, this.getX(), this.getY(), this.getZ(),
                        ModSounds.MAW_STIR.get(), SoundSource.HOSTILE, 4F, 0.8F);
            }
            // Last piece cut: this branch returns before the lash roll, so the final cut never
            // strikes back.
            if (pieces - 1 == 0) {
                level.sendParticles(new DustParticleOptions(ICHOR, 2.0F),
                        this.getX(), this.getY() + 4D, this.getZ(), 60, 1.2D, 2.0D, 1.2D, 0.05D);
                BlockPos home = BlockPos.containing(this.getX(), this.getY() + 4.2D, this.getZ());
                ModTriggers.fire(player, "tentacle_bare");
                int cut = Maw.tentacleCut(keeper);
                // Any MawEntity within 16 blocks of the home box counts as already awake, and then
                // neither waking nor an omen happens.
                boolean awake = !level.getEntitiesOfClass(MawEntity.class, new AABB(home).inflate(16D)).isEmpty();
                // At 8 or more cuts the keeper's count drops to 6 and the Maw wakes; below that
                // the omen gets the count and Maw.moveOn runs.
                if (cut >= 8 && !awake) {
                    Maw.setTentaclesCut(keeper, 6);
                    player.displayClientMessage(Component.translatable("message.binding.tentacle_spent")
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
                    MawEntity.wake(level, home, keeper.getUUID());
                } else if (!awake) {
                    Maw.omen(level, home, cut);
                    Maw.moveOn(keeper, home);
                }
                this.discard();
                return true;
            }
        } else {
            level.playSound(null, this.getX(), y, this.getZ(),
                    ModSounds.TENTACLE_LASH.get(), SoundSource.HOSTILE, 0.8F, 1.3F);
            player.displayClientMessage(Component.translatable("message.binding.tentacle_nothing_left")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
        }
        // Non-final hits have a 60 percent chance to strike back for 4 damage.
        if (this.random.nextFloat() < 0.6F) this.lash(level, player, 4F);
        return true;
    }

    /** The tentacle's owner if online, otherwise the player who cut it. */
    private ServerPlayer keeper(ServerLevel level, ServerPlayer cutter) {
        UUID id = this.owner();
        @Nullable ServerPlayer owner = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        return owner != null ? owner : cutter;
    }

    /** Strikes the player and knocks them away from the tentacle. */
    private void lash(ServerLevel level, ServerPlayer player, float damage) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.TENTACLE_LASH.get(), SoundSource.HOSTILE, 1.5F, 0.7F + this.random.nextFloat() * 0.2F);
        // Damage is applied only when the amount is positive, so a zero amount still plays the
        // sound and gives the knockback.
        if (damage > 0F) player.hurt(Harvesting.damage(level, CRUSHED, this), damage);
        Vec3 away = player.position().subtract(this.position()).multiply(1D, 0D, 1D);
        // A player standing on the tentacle's axis has no horizontal direction, so it falls back
        // to +X rather than normalizing a near-zero vector.
        if (away.lengthSqr() < 1.0E-4D) away = new Vec3(1D, 0D, 0D);
        away = away.normalize();
        // Knockback pushes opposite to the given x and z, so the direction is negated to throw the
        // player away from the tentacle.
        player.knockback(1.4D, -away.x, -away.z);
        player.setDeltaMovement(player.getDeltaMovement().add(0D, 0.35D, 0D));
        // Marking the player makes the server send the changed velocity to the client.
        player.hurtMarked = true;
    }

    @Override
    public boolean isPickable() {
        // Stays targetable by the crosshair until removed, which is how melee hits reach hurt().
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        // Fire and explosions are ignored outright; hurt() would reject their damage anyway since
        // it only accepts direct player hits.
        return true;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(3.5D, 1.5D, 3.5D);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Saved counts are clamped into 0 to PIECES_MAX, so bad data can't exceed the starting
        // count.
        if (tag.contains("Pieces")) this.entityData.set(PIECES, Mth.clamp(tag.getInt("Pieces"), 0, PIECES_MAX));
        if (tag.hasUUID("Owner")) this.entityData.set(OWNER, Optional.of(tag.getUUID("Owner")));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Pieces", this.entityData.get(PIECES));
        UUID owner = this.owner();
        if (owner != null) tag.putUUID("Owner", owner);
    }
}
