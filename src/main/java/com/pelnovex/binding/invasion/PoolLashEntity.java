/*
 * Marks a delayed strike point under a player. The server spawns it through under(), which records
 * its spawn tick in synced data and the owning invasion's id. The client and server then derive
 * the same age from game time. Until BURST the client draws a shrinking ring of bubbles, and the
 * server bursts once at exactly BURST. At GONE the lash removes itself, and rise() turns the same
 * age into the renderer's eruption curve.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pool's strike: a point under someone's feet where a geyser of mire
 * bursts after a short, readable delay.
 *
 * Bubbles telegraph it on the client for {@link #BURST} ticks; then the
 * server bursts it, hurting and throwing eligible players close by, and it
 * is gone at {@link #GONE}.
 */
public class PoolLashEntity extends Entity {
    /** Ticks of telegraph before the eruption — the dodge window. */
    public static final int BURST = 25;
    /**
     * Tick at which the lash discards itself; this is 25 ticks after BURST, the same point where
     * rise() falls back to 0.
     */
    public static final int GONE = 50;

    /**
     * Base damage before OldOneDamage.scale multiplies it at burst time.
     */
    private static final float DAMAGE = 5;
    /**
     * Horizontal hit radius, which also sets the size of the telegraph ring.
     */
    private static final float RADIUS = 1.6f;

    /**
     * Spawn tick masked to 30 bits so it fits a synced int; age() masks the current game time the
     * same way before subtracting.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(PoolLashEntity.class, EntityDataSerializers.INT);

    /**
     * Id of the owning invasion, resolved through InvasionData only when the lash bursts.
     */
    private int invasion;

    public PoolLashEntity(EntityType<? extends PoolLashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
    }

    public float age(float partialTick) {
        // Yields ticks since spawn plus the partial tick; for example, born at 1000 and read at
        // game time 1010 with partial 0.5 gives 10.5.
        return (int) (level().getGameTime() & 0x3FFFFFFF) - entityData.get(BORN)
                + partialTick;
    }

    /**
     * Spawn a lash under the player, dropping up to six blocks to the first
     * solid floor below them.
     */
    public static void under(ServerLevel level, Invasion inv, ServerPlayer player) {
        PoolLashEntity lash =
                new PoolLashEntity(InvasionEntities.POOL_LASH.get(), level);
        BlockPos feet = player.blockPosition();
        double y = feet.getY();
        // Drops at most six blocks while the block below has no collision. A player standing on a
        // floor keeps their own Y, and one falling three blocks above a floor gets the floor's Y.
        for (int i = 0; i < 6; i++) {
            BlockPos below = feet.below();
            if (!level.getBlockState(below)
                    .getCollisionShape(level, below).isEmpty()) break;
            feet = below;
            y = feet.getY();
        }
        lash.moveTo(player.getX(), y, player.getZ(),
                level.random.nextFloat() * 360, 0);
        lash.entityData.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFF));
        lash.invasion = inv.id();
        level.addFreshEntity(lash);

        InvasionSounds.play(level, lash.position(), "deepkin.sinker.gurgle", 2f, 0.6f);
        InvasionSounds.play(level, lash.position(), "dreamer.listen", 1f, 1.3f);
    }

    @Override
    public void tick() {
        super.tick();
        float age = age(0);

        if (level().isClientSide) {
            // The telegraph: a shrinking ring of bubbles over the point.
            if (age < BURST) {
                // Shrinks the ring from 1.2 to 0.6 times RADIUS: 1.92 at age 0 and 1.344 at age
                // 12.5.
                float r = RADIUS * (1.2f - 0.6f * age / BURST);
                for (int i = 0; i < 3; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    level().addParticle(ParticleTypes.BUBBLE_POP,
                            getX() + Math.cos(a) * r, getY() + 0.1,
                            getZ() + Math.sin(a) * r, 0, 0.06, 0);
                }
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // age(0) is a whole number, so this equality holds on exactly one server tick.
        if (age == BURST) burst(level);
        if (age >= GONE) discard();
    }

    private void burst(ServerLevel level) {
        Invasion inv = InvasionData.get(level.getServer()).invasion(invasion);

        // Burst in the look of the floor below, or of mire over air.
        BlockState under = level.getBlockState(blockPosition().below());
        // Particles and sounds play even when the invasion is gone; only damage needs it.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        under.isAir() ? ModBlocks.MIRE.get().defaultBlockState() : under),
                getX(), getY() + 0.2, getZ(), 40, 0.6, 0.2, 0.6, 0.2);

        InvasionSounds.play(level, position(), "mire.lesser_open", 2f, 0.9f);
        InvasionSounds.play(level, position(), "tentacle.lash", 1.6f, 1.1f);

        if (inv == null) return;

        float damage = DAMAGE * OldOneDamage.scale(level);
        // The box only gathers candidates; the checks below narrow it to a horizontal circle of
        // RADIUS and a band from 1 block below to 2.5 blocks above the lash.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(RADIUS + 0.5, 3, RADIUS + 0.5))) {
            if (!Participants.eligible(p)) continue;
            double dh = p.getX() - getX(), dz = p.getZ() - getZ();
            if (dh * dh + dz * dz > RADIUS * RADIUS) continue;
            if (p.getY() - getY() > 2.5 || p.getY() < getY() - 1) continue;
            // Only a hit that the damage call accepts counts for the invasion and throws the
            // player.
            if (p.hurt(OldOneDamage.source(level, InvasionDamage.LASH, this), damage)) {
                inv.hitPlayer(p);
                // Throw the player upward with a little sideways scatter.
                p.setDeltaMovement(p.getDeltaMovement().add(
                        (random.nextDouble() - 0.5) * 0.3, 0.75,
                        (random.nextDouble() - 0.5) * 0.3));
                // Flags the player so the changed velocity is sent to their client.
                p.hurtMarked = true;
            }
        }
    }

    /** Rise-and-fall fraction for the renderer, 0 outside the eruption. */
    public float rise(float partialTick) {
        float age = age(partialTick) - BURST;
        if (age < 0) return 0;
        // Ramps up over 5 ticks after BURST, and the clamp holds it at 1 through age 8. It then
        // falls linearly to 0 at age 25, which is GONE.
        if (age < 5) return age / 5;
        return Mth.clamp(1 - (age - 8) / 17, 0, 1);
    }

    /**
     * The lash takes no damage, cannot be targeted or pushed, and ignores block triggers; the
     * empty lerpTo skips client position interpolation.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    public void push(Entity entity) { }
    public boolean isIgnoringBlockTriggers() { return true; }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { }
    protected void readAdditionalSaveData(CompoundTag tag) { }
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
