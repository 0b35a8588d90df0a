/*
 * A thrown head that a headless player leaves behind, with bouncing physics, client-side spinning
 * and blood drips. It is built by cutFrom with the owner's id and name stored as synced data, so
 * both sides can see who owns it. On the server, tick checks every second whether the owner is
 * still alive and headless, and discards the head otherwise or when it falls into lava.
 * Right-clicking lets a PluckItem holder pluck from it, and lets the living headless owner
 * reattach it through Severing. For the owner's own client it glows briefly every few seconds.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.item.PluckItem;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SeveredHeadEntity extends Entity {

    /**
     * Synced so the client can also compare the owner against players for glow and interaction; it
     * stays empty until cutFrom or a load sets it.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SeveredHeadEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(SeveredHeadEntity.class, EntityDataSerializers.STRING);

    /**
     * The head glows for the first PULSE_FOR ticks of every PULSE_EVERY-tick cycle, so 14 of every
     * 60 ticks.
     */
    private static final int PULSE_EVERY = 60;
    private static final int PULSE_FOR = 14;

    public float spin;
    public float prevSpin;

    public SeveredHeadEntity(EntityType<? extends SeveredHeadEntity> type, Level level) {
        super(type, level);
    }

    public static SeveredHeadEntity cutFrom(ServerPlayer owner) {
        SeveredHeadEntity head = new SeveredHeadEntity(ModEntities.SEVERED_HEAD.get(), owner.level());
        head.entityData.set(OWNER, Optional.of(owner.getUUID()));
        head.entityData.set(OWNER_NAME, owner.getGameProfile().getName());

        // Start just below the owner's eyes.
        Vec3 eye = owner.getEyePosition();
        // Yaw follows the owner's head rotation and pitch is reset to level.
        head.moveTo(eye.x, eye.y - 0.25, eye.z, owner.getYHeadRot(), 0f);

        RandomSource random = owner.getRandom();
        // Thrown in a random horizontal direction at 0.22 to 0.42 blocks per tick, with an upward
        // kick of 0.30 to 0.45.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double speed = 0.22 + random.nextDouble() * 0.20;
        head.setDeltaMovement(Math.cos(angle) * speed, 0.30 + random.nextDouble() * 0.15, Math.sin(angle) * speed);
        return head;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_NAME, "");
    }

    @Nullable
    public UUID owner() {
        // Null when no owner has been set, which checkOwner treats as a reason to discard.
        return entityData.get(OWNER).orElse(null);
    }

    public String ownerName() {
        return entityData.get(OWNER_NAME);
    }

    // ------------------------------------------------------------------ Physics

    @Override
    public void tick() {
        super.tick();

        Vec3 motion = getDeltaMovement();
        // Vertical speed before gravity and collision, kept so a landing can still see how fast it
        // fell.
        double falling = motion.y;
        if (isInWater()) {
            motion = motion.scale(0.8).add(0.0, -0.008, 0.0);
        } else if (!isNoGravity()) {
            motion = motion.add(0.0, -0.04, 0.0);
        }
        setDeltaMovement(motion);
        move(MoverType.SELF, getDeltaMovement());
        // Re-read because move clips the motion against blocks, zeroing y on landing.
        motion = getDeltaMovement();

        if (onGround()) {
            // Only a fall faster than 0.18 bounces, at 30% of that speed: falling at -0.5 gives a
            // bounce of 0.15, while a gentler landing stops dead. Ground friction keeps 60% of the
            // horizontal speed.
            double bounce = falling < -0.18 ? -falling * 0.30 : 0.0;
            motion = new Vec3(motion.x * 0.6, bounce, motion.z * 0.6);
            if (bounce > 0.0 && !level().isClientSide) {
                level().playSound(null, getX(), getY(), getZ(),
                        ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 0.7f, 0.7f);
            }
        } else {
            motion = motion.scale(0.98);
        }
        setDeltaMovement(motion);

        // Spin and drips are visual only; the early return keeps the client out of the server
        // logic below.
        if (level().isClientSide) {
            prevSpin = spin;
            if (onGround()) {
                // Settle onto the nearest right angle while still rolling with the horizontal motion.

                float rest = Math.round(spin / 90.0f) * 90.0f;

                // Eases up to 9 degrees per tick toward the nearest multiple of 90 (spin 100
                // settles toward 90), plus 40 degrees per block of horizontal speed so a sliding
                // head keeps rolling.
                spin = Mth.approach(spin, rest, 9.0f) + (float) motion.horizontalDistance() * 40f;
            } else {
                spin += 22.0f;
            }
            // About one tick in five spawns a drip within 0.1 blocks of the centre.
            if (random.nextInt(5) == 0) {
                level().addParticle(ModParticles.BLOOD_DRIP.get(),
                        getX() + (random.nextDouble() - 0.5) * 0.2,
                        getY() + 0.1,
                        getZ() + (random.nextDouble() - 0.5) * 0.2,
                        0, -0.02, 0);
            }
            return;
        }

        // Only the server reaches here, since the client returned above.
        ServerLevel level = (ServerLevel) level();
        if (isInLava()) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.3, getZ(), 8, 0.15, 0.1, 0.15, 0.02);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_BURN, SoundSource.PLAYERS, 0.8f, 1.0f);
            discard();
            return;
        }

        // The owner check runs once every 20 ticks, not every tick.
        if (tickCount % 20 == 0) {
            checkOwner(level);
        }

        if (tickCount % 50 == 25) {
            // Occasional squelch while it lies around.

            level.playSound(null, getX(), getY(), getZ(), ModSounds.HARVEST_SQUELCH.get(),
                    SoundSource.PLAYERS, 0.45f, 0.55f + random.nextFloat() * 0.1f);
        }
    }

    private void checkOwner(ServerLevel level) {
        UUID id = owner();
        if (id == null) {
            discard();
            return;
        }
        // An offline owner gives null, so the head stays in the world until they return.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        // Discards the head once its owner is dead or no longer headless.
        if (player != null && (!player.isAlive() || !Limbs.isHeadless(player))) {
            // The owner has a head again, or has died.

            discard();
        }
    }

    // ------------------------------------------------------------------ Interaction

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);

        // Checked before ownership, so any player holding a PluckItem can pluck from any head that
        // has an owner id; both sides report success.
        if (held.getItem() instanceof PluckItem) {
            UUID id = owner();
            if (!level().isClientSide && player instanceof ServerPlayer plucker && id != null) {
                PluckItem.give(plucker, ownerName(), id, held, hand);
                level().playSound(null, getX(), getY(), getZ(),
                        ModSounds.PLUCK.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        // A head with no owner also lands here, because equals on null is false.
        if (!player.getUUID().equals(owner())) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.translatable("message.binding.not_your_head",
                        ownerName()).withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        // Reattaches only when the owner is alive and still headless; other clicks by the owner
        // are accepted without effect.
        if (!level().isClientSide && player instanceof ServerPlayer owner && owner.isAlive() && Limbs.isHeadless(owner)) {
            Severing.reattachHead(owner, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ------------------------------------------------------------------ Glow

    @Override
    public boolean isCurrentlyGlowing() {
        if (level().isClientSide) {
            // Only the client whose local player is the owner sees the pulse; the server keeps the
            // normal glowing state.
            return tickCount % PULSE_EVERY < PULSE_FOR && ClientHooks.isLocalPlayer(owner());
        }
        return super.isCurrentlyGlowing();
    }

    @Override
    public int getTeamColor() {
        // Colour used for the glow outline.
        return 0xC0102A;
    }

    // ------------------------------------------------------------------ Misc

    @Override
    public boolean isPickable() {
        // Stays targetable for right-clicks until removed.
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
        // Ignores every damage source, so attacks never remove it.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A save without an Owner tag leaves the id empty, so the next owner check discards the
        // head.
        if (tag.hasUUID("Owner")) {
            entityData.set(OWNER, Optional.of(tag.getUUID("Owner")));
        }
        entityData.set(OWNER_NAME, tag.getString("OwnerName"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID id = owner();
        if (id != null) {
            tag.putUUID("Owner", id);
        }
        tag.putString("OwnerName", ownerName());
    }
}
