/*
 * Drives one arm through a byte state machine stepped once per server tick by serverTick. EMERGE
 * runs into SWAY, SWAY periodically picks a target and moves to REAR, REAR turns into SLAM, and
 * SLAM hurts players near the aim point before resting back in SWAY. Cutting its health to zero
 * moves it to CUT, and an ending invasion sends it to CUT or SINK; both discard it once their
 * timer runs out. The synced aim offset is written by look or struck and read by slam. nextSlam
 * lives only on the server and is not saved.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.registry.ModBlocks;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * An arm that rises out of the mire pool, slams at players near it, and has to be cut down.
 * It can only be hurt while it is up.
 */
public class PoolArmEntity extends ObjectiveEntity {

    public static final float HEALTH = 70;

    /** Its reach out from the surface. Also how far away it can hit you. */
    public static final float LENGTH = 7.5f;

    public static final float REACH = LENGTH;

    /**
     * States live in the base class's synced STATE byte. EMERGE being 0 matches the state prepare
     * resets to.
     */
    public static final byte EMERGE = 0;
    public static final byte SWAY = 1;
    public static final byte REAR = 2;
    public static final byte SLAM = 3;
    public static final byte CUT = 4;
    public static final byte SINK = 5;

    /**
     * up() treats the last 24 of these ticks as up, so an emerging arm can be hit once its age
     * passes 36.
     */
    public static final int EMERGE_T = 60;

    /** Ticks it rests after a slam before it can look for another target. */
    private static final int REST = 70;

    /**
     * REAR_T ticks of rearing come before the slam. SLAM_T is both the slam's length and how often
     * SWAY checks for a target.
     */
    public static final int REAR_T = 22;
    public static final int SLAM_T = 10;

    /** Where in the slam the stroke lands. */
    public static final int HIT_AT = 5;

    public static final int CUT_T = 50;
    public static final int SINK_T = 50;

    /** Close enough that it picks you no matter how quiet you are. */
    private static final double CLOSE = 3.5;

    /** Base damage per slam, before scaling. */
    private static final float DAMAGE = 6f;

    /** Radius around the point of impact that a slam hits. */
    private static final float SPLASH = 2.4f;

    /**
     * Horizontal offset from the arm to where a slam lands. Its length is kept between 1.5 and
     * LENGTH, except when the target is straight above, where it is zero.
     */
    private static final EntityDataAccessor<Float> AIM_X = SynchedEntityData.defineId(PoolArmEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_Z = SynchedEntityData.defineId(PoolArmEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Game time before which SWAY will not look for a target. It starts at 0, so the first SWAY
     * may attack at once, and it resets to 0 on reload because saveMore does not store it.
     */
    private long nextSlam;

    public PoolArmEntity(EntityType<? extends PoolArmEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AIM_X, 0f);
        builder.define(AIM_Z, 0f);
    }

    /**
     * The y is 0, so the impact point sits at the arm's own height.
     */
    public Vec3 aim() {
        return new Vec3(entityData.get(AIM_X), 0, entityData.get(AIM_Z));
    }

    /**
     * && binds tighter than ||, so the age test only applies to EMERGE. CUT and SINK are never up,
     * so a dying arm cannot be hit.
     */
    public boolean up() {
        byte s = state();
        return s == REAR || s == SLAM || s == SWAY || s == EMERGE && stateAge(0f) > EMERGE_T - 24;
    }

    @Override
    protected void serverTick(ServerLevel level, Invasion invasion) {
        // stateAge with partialTick 0 is a whole number of ticks, which the exact tests age == 1f
        // and age == HIT_AT depend on.
        float age = stateAge(0f);

        switch (state()) {
            case EMERGE -> {
                // Fires once, on the first tick after the state was entered.
                if (age == 1f) {
                    InvasionSounds.play(level, position(), "tentacle.emerge", 2.5f, 0.55f + random.nextFloat() * 0.1f);
                    level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 1, getZ(), 30, 0.8, 0.2, 0.8, 0.05);
                }
                if (age >= EMERGE_T) setState(SWAY);
            }
            case SWAY -> {
                // Only attacks while the invasion is open and once it has rested, checking every SLAM_T ticks.
                if (invasion.state() == Invasion.State.OPEN
                        && level.getGameTime() >= nextSlam
                        && (int) age % SLAM_T == 0) {
                    look(level, invasion);
                }
            }
            case REAR -> {
                // The slam lands HIT_AT ticks into SLAM, so 27 ticks after rearing began.
                if (age >= REAR_T) {
                    setState(SLAM);
                    InvasionSounds.play(level, position().add(0, 4, 0), "tentacle.lash", 3f, 0.6f);
                }
            }
            case SLAM -> {
                if (age == HIT_AT) slam(level, invasion);
                // Example: SWAY is entered at time T and nextSlam becomes T + 70. Since checks
                // only run at ages divisible by 10, the first look happens at age 70.
                if (age >= SLAM_T) {
                    setState(SWAY);
                    nextSlam = level.getGameTime() + REST;
                }
            }
            case CUT -> {
                // Puffs every 5 ticks while cut, then one last burst before removal.
                if ((int) age % 5 == 0) {
                    level.sendParticles(new DustParticleOptions(InvasionKind.MIRE.light(), 1.6f), getX(), getY() + 2, getZ(), 12, 0.5, 1.5, 0.5, 0.05);
                }
                if (age >= CUT_T) {
                    level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.8, getZ(), 40, 1.0, 0.2, 1.0, 0.1);
                    discard();
                }
            }
            case SINK -> {
                // Does nothing on the server except wait. Clients can animate the sinking from
                // stateAge.
                if (age >= SINK_T) discard();
            }
        }
    }

    /** Picks a player in reach to slam at, if any, and rears up toward them. */
    private void look(ServerLevel level, Invasion invasion) {
        // Candidates come from a radius of 20, then are narrowed to LENGTH horizontally and 6
        // vertically. Because the comparison is strictly greater, a score of 0 never wins and ties
        // go to the first player seen. Example: a player 2 blocks away scores 101.5, while a
        // player 5 away with noise 15 scores 0 and is ignored.
        ServerPlayer best = null;
        float bestScore = 0f;
        for (ServerPlayer sp : invasion.within(level, 20)) {
            if (!Participants.eligible(sp)) continue;

            double dx = sp.getX() - getX();
            double dz = sp.getZ() - getZ();
            double flat = Math.sqrt(dx * dx + dz * dz);
            if (flat > LENGTH || Math.abs(sp.getY() - getY()) > 6) continue;

            float loud = Noise.of(sp);

            // A player within CLOSE wins outright; otherwise the loudest one that is loud enough.
            float score = flat < CLOSE
                    ? 100f + (float) (CLOSE - flat)
                    : (loud >= 20f ? loud : 0f);

            if (score > bestScore) {
                bestScore = score;
                best = sp;
            }
        }
        if (best == null) return;

        double dx = best.getX() - getX();
        double dz = best.getZ() - getZ();
        // The aim is clamped to at least 1.5 blocks. The 0.001 floor on len prevents a division by
        // zero when the target stands directly above.
        double flat = Math.max(1.5, Math.min(LENGTH, Math.sqrt(dx * dx + dz * dz)));
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));

        entityData.set(AIM_X, (float) (dx / len * flat));
        entityData.set(AIM_Z, (float) (dz / len * flat));

        // Restamps the state time, so REAR_T counts from this tick.
        setState(REAR);
        InvasionSounds.play(level, position().add(0, 3, 0), "mire.lesser_rise", 2.5f, 0.6f);
        level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 1, getZ(), 20, 0.7, 0.2, 0.7, 0.05);
    }

    private void slam(ServerLevel level, Invasion invasion) {
        Vec3 at = position().add(aim());
        float damage = DAMAGE * OldOneDamage.scale(level);

        for (ServerPlayer sp : invasion.within(level, 24)) {
            if (!Participants.eligible(sp)) continue;

            double dx = sp.getX() - at.x;
            double dz = sp.getZ() - at.z;
            // A hit needs to be within 2.4 blocks horizontally (squared 5.76) and 3.5 blocks
            // vertically of the impact point.
            if (dx * dx + dz * dz > SPLASH * SPLASH) continue;
            if (Math.abs(sp.getY() - at.y) > 3.5) continue;

            // The invasion is told and the player thrown only if the hurt call accepted the
            // damage.
            if (sp.hurt(OldOneDamage.source(level, InvasionDamage.ARM, this), damage)) {
                invasion.hitPlayer(sp);

                // The push direction is measured from the arm, not the impact point, and falls
                // back to +x when the player is level with its centre. knockback pushes opposite
                // its x and z arguments, hence the negation. hurtMarked makes the server send the
                // new velocity to the client.
                Vec3 away = sp.position().subtract(position()).multiply(1, 0, 1);
                if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
                away = away.normalize();
                // Thrown away from the arm and up.
                sp.knockback(1.3, -away.x, -away.z);
                sp.setDeltaMovement(sp.getDeltaMovement().add(0, 0.4, 0));
                sp.hurtMarked = true;
            }
        }

        // The effects use the ground height in the impact column, since the impact point's own y
        // is the arm's height.
        double gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(at.x), Mth.floor(at.z));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ModBlocks.MIRE.get().defaultBlockState()), at.x, gy + 0.2, at.z, 40, 1.2, 0.2, 1.2, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_POP, at.x, gy + 0.3, at.z, 20, 1.2, 0.2, 1.2, 0.1);
        InvasionSounds.play(level, new Vec3(at.x, gy, at.z), "mire.thud", 3f, 0.8f);
        InvasionSounds.play(level, new Vec3(at.x, gy, at.z), "dreamer.slam", 2f, 1.2f);
    }

    @Override
    protected boolean open() {
        return up();
    }

    // Shown when a hit lands while the arm is still under.
    @Override
    protected String closedWhy() {
        return "invasion.binding.mire.under";
    }

    @Override
    protected void struck(ServerLevel level, Invasion invasion, float taken, Player attacker) {
        // Effects are placed at the height of a point 1.2 blocks ahead of the attacker's eyes,
        // clamped to within 0.5 of the arm's ends.
        Vec3 at = attacker.getEyePosition().add(attacker.getLookAngle().scale(1.2));
        double y = Mth.clamp(at.y, getY() + 0.5, getY() + getBbHeight() - 0.5);

        InvasionSounds.play(level, new Vec3(getX(), y, getZ()), "tentacle.hack", 1.5f, 0.8f + random.nextFloat() * 0.2f);
        InvasionSounds.play(level, new Vec3(getX(), y, getZ()), "mire.pain", 1.2f, 1.2f + random.nextFloat() * 0.2f);
        level.sendParticles(new DustParticleOptions(InvasionKind.MIRE.light(), 1.4f), getX(), y, getZ(), 24, 0.4, 0.4, 0.4, 0.1);

        // A hit late in its rest makes it rear up at the attacker straight away.
        if (state() == SWAY && level.getGameTime() >= nextSlam - 35
                && attacker instanceof ServerPlayer sp) {
            double dx = sp.getX() - getX();
            double dz = sp.getZ() - getZ();
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            double flat = Math.max(1.5, Math.min(LENGTH, len));
            entityData.set(AIM_X, (float) (dx / len * flat));
            entityData.set(AIM_Z, (float) (dz / len * flat));
            setState(REAR);
        }
    }

    @Override
    protected void destroyed(ServerLevel level, Invasion invasion) {
        setState(CUT);
        InvasionSounds.play(level, position().add(0, 3, 0), "mire.lesser_recoil", 3f, 0.6f);
        InvasionSounds.play(level, position().add(0, 3, 0), "dreamer.groan", 2f, 1.4f);

        // The count is redone for each player. This arm is already down, so it is not counted, and
        // the message only shows while other parts stand.
        for (ServerPlayer sp : invasion.within(level, 96)) {
            int left = 0;
            for (ObjectiveEntity part : invasion.loadedParts(level)) if (!part.down()) left++;
            if (left > 0) sp.displayClientMessage(InvasionKind.MIRE.say("arm_cut", left), true);
        }
    }

    @Override
    public void finish(ServerLevel level, boolean dealt) {
        // finish runs on every ending tick. Without this return, setState would restamp the state
        // each tick and the CUT_T or SINK_T timer would never run out.
        if (state() == CUT || state() == SINK) return;
        setState(dealt ? CUT : SINK);
    }

    public static PoolArmEntity emerge(ServerLevel level, Invasion invasion, Vec3 at, float facing, float maxHealth) {
        PoolArmEntity arm = new PoolArmEntity(InvasionEntities.POOL_ARM.get(), level);
        arm.moveTo(at.x, at.y, at.z, facing, 0);
        // prepare already sets state 0, which is EMERGE. The explicit setState after it stamps the
        // emerge time again.
        arm.prepare(invasion.id(), maxHealth);
        arm.setState(EMERGE);
        level.addFreshEntity(arm);
        return arm;
    }

    @Override
    protected void clientTick() {
        // Particles are drawn only on the client, and up() reads the synced state there.
        if (random.nextInt(4) == 0) {
            level().addParticle(ParticleTypes.BUBBLE_POP,
                    getX() + (random.nextDouble() - 0.5) * 1.6, getY() + 0.9, getZ() + (random.nextDouble() - 0.5) * 1.6,
                    0, 0.04, 0);
        }
        if (up() && random.nextInt(3) == 0) {
            double h = random.nextDouble() *LENGTH* 0.8;
            level().addParticle(new DustParticleOptions(InvasionKind.MIRE.light(), 0.9f),
                    getX() + (random.nextDouble() - 0.5), getY() + h, getZ() + (random.nextDouble() - 0.5),
                    0, -0.05, 0);
        }
    }

    @Override
    protected void readMore(CompoundTag tag) {
        // The aim is restored with the rest, so an arm saved mid-rear still slams the same spot.
        entityData.set(AIM_X, tag.getFloat("AimX"));
        entityData.set(AIM_Z, tag.getFloat("AimZ"));
    }

    @Override
    protected void saveMore(CompoundTag tag) {
        tag.putFloat("AimX", entityData.get(AIM_X));
        tag.putFloat("AimZ", entityData.get(AIM_Z));
    }
}
