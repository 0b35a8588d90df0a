package com.pelnovex.binding.invasion;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.invasion.client.StarSong;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Whorl-Star. Falls onto the invasion's middle with a blast, then sings: every eligible player within reach who has
 * a clear line to its core is made drowsier with each pulse. Striking it wakes sleeping Unwoken nearby; as its health
 * thins it cracks and briefly hushes, and when destroyed it shatters.
 */
public class SingingStarEntity extends ObjectiveEntity {

    public static final float HEALTH = 300f;

    /// base reach of the song
    public static final double SONG = 12.0;
    public static final double CHORUS = 6.0;

    /// states
    public static final byte FALL = 0;
    public static final byte SING = 1;
    public static final byte HUSH = 2;
    public static final byte DYING = 3;
    public static final byte WITHDRAW = 4;

    /// ticks of falling before it starts to sing
    public static final int FALL_T = 70;
    /// the tick of the fall on which it lands
    public static final int LAND = 60;
    public static final int HUSH_T = 100;
    public static final int DYING_T = 80;
    public static final int WITHDRAW_T = 60;

    /// song pulses per phase
    private static final int[] SONG_EVERY = {60, 55, 45};

    /// drowsiness passed to each listener per pulse
    private static final int DROWSY_FOR = 160;
    private static final int SLEEP_FOR = 40;

    // ENTITY DATA

    private static final EntityDataAccessor<Byte> CRACKS = SynchedEntityData.defineId(SingingStarEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> CHOIR = SynchedEntityData.defineId(SingingStarEntity.class, EntityDataSerializers.BYTE);

    private long nextSong;

    public SingingStarEntity(EntityType<? extends SingingStarEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CRACKS, (byte) 0);
        builder.define(CHOIR, (byte) 0);
    }

    public int cracks() { return entityData.get(CRACKS); }
    public int choir() { return entityData.get(CHOIR); }
    /**
     * The choir is clamped to 0..6, so reach() ranges from 12 to 18 blocks.
     */
    public void setChoir(int size) { entityData.set(CHOIR, (byte) Mth.clamp(size, 0, 6)); }

    public boolean singing() { return state() == SING; }

    /// the centre of the star, where the song starts
    public Vec3 core() { return position().add(0, 1.9, 0); }

    /// how far its song reaches, grown by the choir
    public double reach() { return SONG + choir(); }

    // TICKING

    @Override
    protected void serverTick(ServerLevel level, Invasion invasion) {
        // stateAge is a float, yet the checks below compare it exactly against whole tick counts,
        // so each one-off event fires on a single tick.
        float age = stateAge(0);
        switch (state()) {
            case FALL -> {
                // the sound of the fall, played high above
                if (age == 1) {
                    level.playSound(null, getX(), getY() + 40, getZ(), InvasionSounds.STAR_FALL.get(), SoundSource.HOSTILE, 8f, 0.8f);
                }
                // LAND comes before FALL_T: the star lands on tick 60 of its fall, starts singing
                // on tick 70 and sends its first pulse 40 ticks later.
                if (age == LAND) {
                    land(level, invasion);
                }
                if (age >= FALL_T) {
                    setState(SING);
                    nextSong = level.getGameTime() + 40;
                }
            }
            case SING -> {
                // Pulses only while the invasion is OPEN. nextSong is not moved meanwhile, so a
                // pulse that came due fires as soon as the invasion opens again.
                if (invasion.state() == Invasion.State.OPEN && level.getGameTime() >= nextSong) {
                    sing(level, invasion);
                }
            }
            case HUSH -> {
                if (age >= HUSH_T) {
                    setState(SING);
                    // After a hush, the first pulse comes 30 ticks after singing resumes.
                    nextSong = level.getGameTime() + 30;
                }
            }
            case DYING -> {
                // A shower of motes every sixth tick of dying. The shatter comes on tick 50 and
                // the entity is removed on tick 80.
                if ((int) age % 6 == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.0, getZ(), 12, 1.0, 1.2, 1.0, 0.05);
                }
                if (age == 50) {
                    level.playSound(null, getX(), getY() + 2.0, getZ(), InvasionSounds.STAR_SHATTER.get(), SoundSource.HOSTILE, 6f, 1f);
                    level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 2.0, getZ(), 1, 0, 0, 0, 0);
                    level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.0, getZ(), 120, 1.5, 1.5, 1.5, 0.35);
                    level.sendParticles(new DustParticleOptions(InvasionKind.WHORL.light(), 2.4f), getX(), getY() + 2.0, getZ(), 60, 2.0, 2.0, 2.0, 0.1);
                }
                if (age >= DYING_T) {
                    discard();
                }
            }
            case WITHDRAW -> { if (age >= WITHDRAW_T) discard(); }
            default -> {}
        }
    }

    /// The landing: a flash, an explosion and debris. Eligible players within seven blocks are hurt and knocked away.
    private void land(ServerLevel level, Invasion invasion) {
        level.playSound(null, getX(), getY(), getZ(), InvasionSounds.STAR_IMPACT.get(), SoundSource.HOSTILE, 10f, 0.8f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 0.5, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.0, getZ(), 160, 3.0, 1.0, 3.0, 0.4);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 60, 4.0, 0.4, 4.0, 0.1);

        // Base damage is 6, scaled by OldOneDamage for this level.
        float damage = 6f * OldOneDamage.scale(level);
        for (ServerPlayer player : invasion.within(level, 7.0)) {
            if (!Participants.eligible(player)) continue;
            // hitPlayer is counted only when the hurt lands, but the knockback below applies
            // either way.
            if (player.hurt(OldOneDamage.source(level, InvasionDamage.STAR, this), damage)) {
                invasion.hitPlayer(player);
            }
            Vec3 away = player.position().subtract(position()).multiply(1, 0, 1);
            // A player standing on the star's vertical axis has no horizontal offset. The vector
            // cannot be normalized then, so +x is used instead.
            if (away.lengthSqr() < 0.0001) away = new Vec3(1, 0, 0);
            away = away.normalize();
            // knockback pushes opposite the direction it is given, so the negated vector drives
            // the player away from the star.
            player.knockback(1.6, -away.x, -away.z);
            // This sends the new velocity to the client.
            player.hurtMarked = true;
        }
    }

    /// One pulse of the song: every eligible player in reach who hears it grows drowsier. The next pulse comes sooner in later phases.
    private void sing(ServerLevel level, Invasion invasion) {
        int phase = invasion.phase();
        // Phase 1 or lower pulses every 60 ticks, phase 2 every 55, and phase 3 or higher every
        // 45.
        nextSong = level.getGameTime() + SONG_EVERY[Mth.clamp(phase - 1, 0, 2)];

        Vec3 core = core();
        double reach = reach();
        for (ServerPlayer player : invasion.within(level, reach)) {
            if (!Participants.eligible(player) || !hears(player, core)) continue;
            Drowsy.deepen(player, DROWSY_FOR, SLEEP_FOR);
        }
    }

    /// the song is blocked by any solid block between the core and the player's eyes
    private boolean hears(ServerPlayer player, Vec3 core) {
        // Only block colliders stop the song, so water and other fluids let it through. A MISS
        // means nothing lay between the core and the eyes.
        var hit = level().clip(new ClipContext(core, player.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    // DAMAGE

    @Override
    protected boolean open() { return state() == SING || state() == HUSH; }

    /**
     * This key is returned for every state in which open() is false, DYING and WITHDRAW included.
     */
    @Override
    protected String closedWhy() { return "invasion.binding.whorl.falling"; }

    /// Striking the star wakes sleeping Unwoken nearby, and below two thirds and one third of its health it cracks and hushes.
    @Override
    protected void struck(ServerLevel level, Invasion invasion, float taken, Player attacker) {
        level.playSound(null, getX(), getY() + 2.0, getZ(), InvasionSounds.STAR_HURT.get(), SoundSource.HOSTILE, 2f, 0.9f + random.nextFloat() * 0.25f);

        // Every strike wakes all living, sleeping Unwoken within 32 blocks of the star's box.
        for (var unwoken : level.getEntitiesOfClass(UnwokenEntity.class, getBoundingBox().inflate(32.0),
                unwoken -> unwoken.isAlive() && unwoken.isAsleep())) {
            unwoken.startAwake(attacker, false);
        }
        // The spark appears 1.2 blocks in front of the attacker's eyes.
        Vec3 at = attacker.getEyePosition().add(attacker.getLookAngle().scale(1.2));
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 8, 0.2, 0.2, 0.2, 0.08);

        int cracks = cracks();
        float left = health() / maxHealth();
        // With 300 max health, the first crack comes at 200 or less and the second at 100 or less.
        // One large blow past both thresholds goes straight to 2 with a single hush.
        int want = left <= 0.33333334f ? 2 : left <= 0.6666667f ? 1 : 0;
        // want > cracks lets each crack happen only once. The down() check keeps a blow that downs
        // the star from hushing it.
        if (want > cracks && !down()) {
            entityData.set(CRACKS, (byte) want);
            setState(HUSH);
            level.playSound(null, getX(), getY() + 2.0, getZ(), InvasionSounds.STAR_CRACK.get(), SoundSource.HOSTILE, 5f, 1f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.5, getZ(), 50, 1.0, 1.0, 1.0, 0.25);

            // Shown on the action bar of every player within 96 blocks.
            for (ServerPlayer player : invasion.within(level, 96)) {
                player.displayClientMessage(InvasionKind.WHORL.say("cracks"), true);
            }
        }
    }

    @Override
    protected void destroyed(ServerLevel level, Invasion invasion) {
        setState(DYING);
        // A count of 3 is reached only here, one past what strikes can give.
        entityData.set(CRACKS, (byte) 3);
    }

    /// Ends the star: it dies if the invasion was dealt with, otherwise it withdraws.
    @Override
    public void finish(ServerLevel level, boolean dealt) {
        // Once dying or withdrawing, later calls are ignored, so the end timer is not restarted.
        if (state() == DYING || state() == WITHDRAW) return;
        setState(dealt ? DYING : WITHDRAW);
    }

    // FACTORY

    /// Spawns a falling star just below the invasion's middle.
    public static SingingStarEntity fall(ServerLevel level, Invasion invasion, float health) {
        SingingStarEntity star = new SingingStarEntity(InvasionEntities.SINGING_STAR.get(), level);
        Vec3 middle = invasion.middle();
        // The star starts 1.6 blocks below the middle, with a random yaw.
        star.moveTo(middle.x, middle.y - 1.6, middle.z, level.random.nextFloat() * 360f, 0);
        star.prepare(invasion.id(), health);
        star.setState(FALL);
        level.addFreshEntity(star);
        return star;
    }

    // AMBIENCE

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // The song's sound loop starts only on the client.
        if (level().isClientSide) StarSong.start(this);
    }

    @Override
    protected void clientTick() {
        // No motes while falling or down.
        if (state() == FALL || down()) return;
        // motes drifting slowly upward around it
        if (random.nextInt(3) == 0) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 0.5 + random.nextDouble() * 1.5;
            level().addParticle(ParticleTypes.END_ROD,
                    getX() + Math.cos(angle) * dist,
                    getY() + 1.0 + random.nextDouble() * 2.5,
                    getZ() + Math.sin(angle) * dist,
                    0, 0.015, 0);
        }
    }
}
