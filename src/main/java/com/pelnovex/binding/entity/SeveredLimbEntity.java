/*
 * A limb that a player leaves behind when it is cut off, tagged with its owner and which Limb it
 * was. cutFrom throws it from a given point, and tick applies gravity, water drag and bouncing. On
 * the client, tick spins it toward lying on its side; on the server it checks the owner every
 * second and removes the limb in lava or after a fixed age. The owner can right-click it to
 * reattach the missing limb through Severing, while anyone else gets a message naming the owner
 * and the limb. Its age is saved, so the rot timer keeps counting across reloads.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SeveredLimbEntity extends Entity {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SeveredLimbEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(SeveredLimbEntity.class, EntityDataSerializers.STRING);
    /**
     * Stores the Limb ordinal, read back through limb().
     */
    private static final EntityDataAccessor<Integer> LIMB =
            SynchedEntityData.defineId(SeveredLimbEntity.class, EntityDataSerializers.INT);

    private static final int PULSE_EVERY = 60;
    private static final int PULSE_FOR = 14;
    /**
     * 24000 ticks is twenty minutes at the normal 20 ticks per second.
     */
    private static final int ROTS_AFTER = 24000;

    public float spin;
    public float prevSpin;

    public SeveredLimbEntity(EntityType<? extends SeveredLimbEntity> type, Level level) {
        super(type, level);
    }

    public static SeveredLimbEntity cutFrom(ServerPlayer owner, Limb limb, Vec3 at) {
        SeveredLimbEntity part = new SeveredLimbEntity(ModEntities.SEVERED_LIMB.get(), owner.level());
        part.entityData.set(OWNER, Optional.of(owner.getUUID()));
        part.entityData.set(OWNER_NAME, owner.getGameProfile().getName());
        part.entityData.set(LIMB, limb.ordinal());

        // Yaw is the owner's body rotation turned by up to 30 degrees either way.
        part.moveTo(at.x, at.y - 0.2, at.z, owner.yBodyRot + (owner.getRandom().nextFloat() - 0.5f) * 60f, 0f);

        RandomSource random = owner.getRandom();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Horizontal speed 0.15 to 0.33 and lift 0.25 to 0.37, both a little lower than for a
        // head.
        double speed = 0.15 + random.nextDouble() * 0.18;
        part.setDeltaMovement(Math.cos(angle) * speed, 0.25 + random.nextDouble() * 0.12, Math.sin(angle) * speed);
        return part;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_NAME, "");
        builder.define(LIMB, Limb.LEFT_ARM.ordinal());
    }

    @Nullable
    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    public String ownerName() {
        return entityData.get(OWNER_NAME);
    }

    public Limb limb() {
        int i = entityData.get(LIMB);
        Limb[] all = Limb.values();
        // Any stored index outside 1 to values().length - 1, including ones from a save, yields
        // LEFT_ARM rather than throwing.
        return i >= 1 && i < all.length ? all[i] : Limb.LEFT_ARM;
    }

    // ------------------------------------------------------------------ Physics

    @Override
    public void tick() {
        super.tick();

        Vec3 motion = getDeltaMovement();
        // Kept from before gravity and collision for the bounce test below.
        double falling = motion.y;
        if (isInWater()) {
            motion = motion.scale(0.8).add(0.0, -0.008, 0.0);
        } else if (!isNoGravity()) {
            motion = motion.add(0.0, -0.04, 0.0);
        }
        setDeltaMovement(motion);
        move(MoverType.SELF, getDeltaMovement());
        motion = getDeltaMovement();

        if (onGround()) {
            // Falling at -0.5 bounces back at 0.125 (25%); falls no faster than 0.18 stop dead,
            // and ground friction keeps 55% of the horizontal speed.
            double bounce = falling < -0.18 ? -falling * 0.25 : 0.0;
            motion = new Vec3(motion.x * 0.55, bounce, motion.z * 0.55);
            if (bounce > 0.0 && !level().isClientSide) {
                level().playSound(null, getX(), getY(), getZ(),
                        ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 0.6f, 0.8f);
            }
        } else {
            motion = motion.scale(0.98);
        }
        setDeltaMovement(motion);

        if (level().isClientSide) {
            prevSpin = spin;
            if (onGround()) {
                // Settle lying on its side (90 degrees off a half turn) while still rolling with the motion.
                float rest = Math.round((spin - 90.0f) / 180.0f) * 180.0f + 90.0f;
                // Eases up to 10 degrees per tick, plus 30 degrees per block of horizontal speed.
                spin = Mth.approach(spin, rest, 10.0f) + (float) motion.horizontalDistance() * 30f;
            } else {
                spin += 18.0f;
            }
            // About one tick in seven spawns a drip, spread a little wider than for a head.
            if (random.nextInt(7) == 0) {
                level().addParticle(ModParticles.BLOOD_DRIP.get(),
                        getX() + (random.nextDouble() - 0.5) * 0.3,
                        getY() + 0.1,
                        getZ() + (random.nextDouble() - 0.5) * 0.3,
                        0, -0.02, 0);
            }
            // Keeps the client away from the ServerLevel cast and the removal logic.
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // Burns up in lava, or rots away once it is older than ROTS_AFTER ticks.
        if (isInLava() || tickCount > ROTS_AFTER) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.2, getZ(), 8, 0.15, 0.1, 0.15, 0.02);
            // The sound tells the two causes apart: burning in lava, or a wet break when it rots.
            level.playSound(null, getX(), getY(), getZ(),
                    isInLava() ? SoundEvents.GENERIC_BURN : SoundEvents.HONEY_BLOCK_BREAK,
                    SoundSource.PLAYERS, 0.8f, 0.8f);
            discard();
            return;
        }

        if (tickCount % 20 == 0) {
            checkOwner(level);
        }
    }

    private void checkOwner(ServerLevel level) {
        UUID id = owner();
        if (id == null) {
            discard();
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        // Removed once the owner is dead or has this limb again; an offline owner (null) leaves it
        // in place.
        if (player != null && (!player.isAlive() || Limbs.has(player, limb()))) {
            discard();
        }
    }

    // ------------------------------------------------------------------ Interaction

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Any non-owner, and any click on a limb without an owner, only gets the message naming
        // the owner and the limb.
        if (!player.getUUID().equals(owner())) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.translatable("message.binding.not_your_limb",
                        ownerName(), Component.translatable(limb().nameKey())).withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // The living owner reattaches it only while that limb is still missing from them.
        if (!level().isClientSide && player instanceof ServerPlayer owner && owner.isAlive() && !Limbs.has(owner, limb())) {
            Severing.reattachLimb(owner, limb(), this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ------------------------------------------------------------------ Glow

    @Override
    public boolean isCurrentlyGlowing() {
        if (level().isClientSide) {
            // The pulse shows only on the owner's client, for 14 of every 60 ticks.
            return tickCount % PULSE_EVERY < PULSE_FOR && ClientHooks.isLocalPlayer(owner());
        }
        return super.isCurrentlyGlowing();
    }

    @Override
    public int getTeamColor() {
        // Outline colour for the glow.
        return 0xC0102A;
    }

    // ------------------------------------------------------------------ Misc

    @Override
    public boolean isPickable() {
        // Targetable for right-clicks until it is removed.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignores all damage; it leaves only through lava, rot or the owner check.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            entityData.set(OWNER, Optional.of(tag.getUUID("Owner")));
        }
        entityData.set(OWNER_NAME, tag.getString("OwnerName"));
        entityData.set(LIMB, tag.getInt("Limb"));
        // Restoring the age means a reload does not reset the ROTS_AFTER countdown.
        tickCount = tag.getInt("Age");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID id = owner();
        if (id != null) {
            tag.putUUID("Owner", id);
        }
        tag.putString("OwnerName", ownerName());
        tag.putInt("Limb", entityData.get(LIMB));
        // Written alongside the limb ordinal so readAdditionalSaveData can restore both.
        tag.putInt("Age", tickCount);
    }
}
