package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * A cut-off piece of the Grafter lying in the world: one of its tool arms (cleaver, saw,
 * needle), a plain arm, or a hide. A Grafter can lift it, hits can break it, and left lying
 * it rots away after a while.
 */
public class GraftPiece extends Entity {

    /**
     * Order matters: isToolArm treats every kind up to NEEDLE as a tool arm, and kindOf maps
     * grafts slots 0 to 2 onto these three values.
     */
    public static final byte CLEAVER = 0;
    public static final byte SAW = 1;
    public static final byte NEEDLE = 2;
    public static final byte ARM = 3;
    public static final byte HIDE = 4;

    /** Ticks a lying piece stays whole before it starts to rot. */
    public static final int LIES = 320;

    /** Ticks its rotting is shown before it's gone. */
    public static final int ROTS = 40;

    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(GraftPiece.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_TINT =
            SynchedEntityData.defineId(GraftPiece.class, EntityDataSerializers.BYTE);
    /** Id of the Grafter holding it, or -1 when nothing holds it. */
    private static final EntityDataAccessor<Integer> DATA_LIFTED =
            SynchedEntityData.defineId(GraftPiece.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.defineId(GraftPiece.class, EntityDataSerializers.INT);

    /** Hits taken; a tool arm breaks at two, anything else at one. */
    private int hits;
    /** Where it's headed while lifted, set by the Grafter holding it. */
    @Nullable
    private Vec3 liftTo;

    public GraftPiece(EntityType<? extends GraftPiece> type, Level level) {
        super(type, level);
    }

    /** Creates a piece of the given kind and tint at a spot, tossed with the given motion. */
    public static GraftPiece drop(ServerLevel level, byte kind, int tint, Vec3 at, Vec3 toss) {
        GraftPiece piece = new GraftPiece(GrafterEntities.PIECE.get(), level);
        piece.entityData.set(DATA_KIND, kind);
        // The tint is stored in one byte, so values outside -128..127 wrap; for example, 200 comes
        // back from tint() as -56.
        piece.entityData.set(DATA_TINT, (byte) tint);
        // Each piece lands with a random yaw.
        piece.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0f);
        piece.setDeltaMovement(toss);
        return piece;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, ARM);
        builder.define(DATA_TINT, (byte) 0);
        // Any negative value reads as not lifted.
        builder.define(DATA_LIFTED, -1);
        builder.define(DATA_AGE, 0);
    }

    public byte kind() {
        return entityData.get(DATA_KIND);
    }

    /** The tint of the body it was cut from. */
    public int tint() {
        return entityData.get(DATA_TINT);
    }

    public boolean isToolArm() {
        // This relies on the tool arm kinds being the lowest values.
        return kind() <= NEEDLE;
    }

    /**
     * The grafts slot this piece would fill: a tool arm its own slot (or -1 if that is taken),
     * an arm the first empty of two slots, a hide the first empty of three.
     */
    public int slotOn(int grafts) {
        return switch (kind()) {
            case CLEAVER -> Grafts.present(grafts, 0) ? -1 : 0;
            case SAW -> Grafts.present(grafts, 1) ? -1 : 1;
            case NEEDLE -> Grafts.present(grafts, 2) ? -1 : 2;
            case ARM -> Grafts.firstEmpty(grafts, 3, 4);
            // HIDE and any unlisted kind fall here.
            default -> Grafts.firstEmpty(grafts, 5, 6, 7);
        };
    }

    /** The piece kind that belongs to a grafts slot. */
    public static byte kindOf(int slot) {
        return switch (slot) {
            case 0 -> CLEAVER;
            case 1 -> SAW;
            case 2 -> NEEDLE;
            case 3, 4 -> ARM;
            // Slot 5 and above, and any negative slot, map to HIDE.
            default -> HIDE;
        };
    }

    public boolean isLifted() {
        return entityData.get(DATA_LIFTED) >= 0;
    }

    public int liftedBy() {
        return entityData.get(DATA_LIFTED);
    }

    /** Carried instead of falling; the Grafter sets where to hover. */
    void lift(GrafterEntity by, Vec3 to) {
        entityData.set(DATA_LIFTED, by.getId());
        liftTo = to;
        setNoGravity(true);
    }

    /** Moves the point it's being carried to. */
    void liftTo(Vec3 to) {
        liftTo = to;
    }

    /** Dropped: no holder any more, and it falls again. */
    void letGo() {
        entityData.set(DATA_LIFTED, -1);
        liftTo = null;
        setNoGravity(false);
    }

    /** Ages it so that it soon starts to rot. */
    void rotSoon() {
        // With LIES at 320, this leaves 80 ticks whole and then 40 of rotting, so it is gone 120
        // ticks later.
        entityData.set(DATA_AGE, 240);
    }

    public int age() {
        return entityData.get(DATA_AGE);
    }

    /**
     * How whole it looks: 1 while it lies whole, then falling to 0 over its rotting.
     */
    public float whole(float partialTick) {
        // For example, at age 340 and partialTick 0, (360 - 340) / 40 = 0.5. Any age up to 320
        // clamps to 1.
        float left = (LIES + ROTS - (age() + partialTick)) / ROTS;
        return Mth.clamp(left, 0f, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            int age = age() + 1;
            entityData.set(DATA_AGE, age);
            // Age keeps counting while held, so a piece let go past 360 vanishes on its next tick.
            if (age >= LIES + ROTS && !isLifted()) {
                // Rotted away, unless something is holding it.
                level.sendParticles(ModParticles.BLOOD.get(),
                        getX(), getY() + 0.15, getZ(), 6, 0.2, 0.05, 0.2, 0.01);
                discard();
                return;
            }
            if (isLifted()) {
                Entity by = level.getEntity(liftedBy());
                // The holder must still exist, be alive, be in that action and have set a target;
                // otherwise the piece is dropped.
                if (by instanceof GrafterEntity g && g.isAlive() && g.action() == 7
                        && liftTo != null) {
                    Vec3 to = liftTo.subtract(position());
                    double d = to.length();
                    // Eases toward the target, with a minimum pull when close.
                    setDeltaMovement(d < 0.05 ? Vec3.ZERO
                            : to.scale(Math.min(1.0, 0.18 + 0.12 / Math.max(0.2, d))));
                } else {
                    letGo();
                }
            } else if (age % 12 == 0 && onGround()) {
                // Lying on the ground, it drips blood now and then.
                level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                        getX(), getY() + 0.15, getZ(), 1, 0.15, 0.02, 0.15, 0d);
            }
        }
        // This runs on both sides, so clients move the piece between updates too.
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0, -0.05, 0));
        }
        move(MoverType.SELF, getDeltaMovement());
        if (onGround()) {
            // Ground friction and a small rebound.
            setDeltaMovement(getDeltaMovement().multiply(0.6, -0.2, 0.6));
        } else {
            // A lifted piece is damped hard so it settles at its target; a free piece only loses a
            // little speed to air drag.
            setDeltaMovement(getDeltaMovement().scale(isLifted() ? 0.6 : 0.96));
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits only count on the server; the client always reports the hit as not taken.
        if (level() instanceof ServerLevel level && !isRemoved() && !isInvulnerableTo(source)) {
            Entity by = source.getEntity();
            // Hits with no causing entity are ignored as well.
            if (by == null || by instanceof GrafterEntity
                    || (by instanceof LivingEntity kin && GrafterEntity.ownKind(kin))) {
                // Only hits from something other than the Grafter and its kin count.
                return false;
            }
            // Hits are not saved, and neither is the piece itself.
            hits++;
            level.playSound(null, getX(), getY(), getZ(), GrafterSounds.PIECE_HIT.get(),
                    SoundSource.HOSTILE, 1f, 0.9f + level.random.nextFloat() * 0.2f);
            level.sendParticles(ModParticles.BLOOD.get(),
                    getX(), getY() + 0.2, getZ(), 10, 0.2, 0.1, 0.2, 0.08);
            if (hits >= (isToolArm() ? 2 : 1)) {
                level.sendParticles(ModParticles.BLOOD.get(),
                        getX(), getY() + 0.25, getZ(), 30, 0.35, 0.2, 0.35, 0.15);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.BONE_BLOCK.defaultBlockState()),
                        getX(), getY() + 0.2, getZ(), 12, 0.25, 0.1, 0.25, 0.1);
                level.playSound(null, getX(), getY(), getZ(), GrafterSounds.PIECE_BREAK.get(),
                        SoundSource.HOSTILE, 1.2f, 0.9f + level.random.nextFloat() * 0.2f);
                if (by instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.translatable(
                                    "message.binding.grafter.piece_broken")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
                discard();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Removed pieces can no longer be targeted.
        return !isRemoved();
    }

    public boolean isAttackable() {
        return true;
    }

    /** Only players' attacks land on it directly. */
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning true skips the attack, so anything but a player passes through.
        return !(attacker instanceof Player);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Pieces never persist; they are dropped when their chunk is saved or unloaded.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Nothing is stored here because the piece is never saved.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this means within 64 blocks.
        return distance < 64 * 64;
    }
}
