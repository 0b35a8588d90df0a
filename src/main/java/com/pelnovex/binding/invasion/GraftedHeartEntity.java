/*
 * Runs a heart objective through four states: rising, beating, dying and withdrawing, using
 * `state`, `setState` and `stateAge` from `ObjectiveEntity`. `rise` spawns it above the invasion's
 * middle. Each server tick then dispatches on the state. While beating, each beat widens the
 * invasion's cover and mends the heart by an amount per standing root. Damage reports arrive
 * through `bite` and `struck`: standing roots cut the factor to a quarter, and the first fall to
 * half health starts bleeding and brings up pustules. `destroyed` and `finish` move it to DYING or
 * WITHDRAW, and each of those states discards it when its timer ends. Beat and bleed times are
 * synced so `clientTick` and the renderer can follow them.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.registry.ModParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The viscera invasion's central objective: a heart hanging above the middle of the invasion. Each beat it pushes the
 * cover outward and, while roots still stand, mends itself; the roots also blunt the damage it takes.
 */
public class GraftedHeartEntity extends ObjectiveEntity {

    public static final float HEALTH = 220f;
    public static final float HANG = 3f;

    /**
     * State codes stored through `setState`. RISE_T, DYING_T and WITHDRAW_T give the length in
     * ticks of the timed states.
     */
    public static final byte RISE = 0;
    public static final byte BEAT = 1;
    public static final byte DYING = 2;
    public static final byte WITHDRAW = 3;

    public static final int RISE_T = 80;
    public static final int DYING_T = 80;
    public static final int WITHDRAW_T = 60;

    /** Ticks between beats, shortening as its health drops. */
    private static final int[] BEATS = {110, 85, 65};
    /** Health mended per beat for each living root. */
    private static final float MEND = 4f;

    private static final EntityDataAccessor<Integer> BEAT_AT = SynchedEntityData.defineId(GraftedHeartEntity.class, EntityDataSerializers.INT);
    /** Synced so the client can show the bleeding too. */
    private static final EntityDataAccessor<Integer> BLEED_UNTIL = SynchedEntityData.defineId(GraftedHeartEntity.class, EntityDataSerializers.INT);

    /**
     * The game time of the next beat. It is not written to NBT.
     */
    private long nextBeat;
    private boolean bled;
    /**
     * The game time at which each player was last told that the roots feed the heart. It is used
     * to limit how often that message is sent.
     */
    private final Map<UUID, Long> toldRoots = new HashMap<>();

    public GraftedHeartEntity(EntityType<? extends GraftedHeartEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both default to -1000, a tick well in the past of `now()`, so a fresh heart shows no
        // recent beat and no bleeding.
        builder.define(BEAT_AT, -1000);
        builder.define(BLEED_UNTIL, -1000);
    }

    public float sinceBeat(float partialTick) {
        return now() - entityData.get(BEAT_AT) + partialTick;
    }

    public boolean bleeding() {
        return now() < entityData.get(BLEED_UNTIL);
    }

    public float risen(float partialTick) {
        return switch (state()) {
            // Rising goes from 0 to 1 over 80 ticks, so age 40 gives 0.5. Withdrawing goes back
            // from 1 to 0 over 60 ticks.
            case RISE -> Mth.clamp(stateAge(partialTick) / RISE_T, 0f, 1f);
            case WITHDRAW -> 1f - Mth.clamp(stateAge(partialTick) / WITHDRAW_T, 0f, 1f);
            default -> 1f;
        };
    }

    public Vec3 middle() {
        return position().add(0d, getBbHeight() * 0.5, 0d);
    }

    /** The roots of this invasion that are loaded and still standing. */
    public List<HeartRootEntity> roots(ServerLevel level, Invasion invasion) {
        List<HeartRootEntity> out = new ArrayList<>();
        for (ObjectiveEntity part : invasion.loadedParts(level)) {
            // Roots that are unloaded or down do not count, so they neither mend the heart nor
            // blunt its damage.
            if (part instanceof HeartRootEntity root && !root.down()) {
                out.add(root);
            }
        }
        return out;
    }

    @Override
    protected void serverTick(ServerLevel level, Invasion invasion) {
        float age = stateAge(0f);
        switch (state()) {
            case RISE -> {
                // Blood spills on the ground beneath it while it rises.
                if (age % 10f == 0f) {
                    // Blood falls every 10 ticks at ground level, which is HANG below the heart,
                    // plus 0.4.
                    level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() - HANG + 0.4, getZ(), 20, 1.2, 0.3, 1.2, 0.2);
                }
                if (age >= RISE_T) {
                    setState(BEAT);
                    // The first beat comes 20 ticks after the heart finishes rising.
                    nextBeat = level.getGameTime() + 20L;
                }
            }
            case BEAT -> {
                // Beats happen only while the invasion is OPEN. In any other invasion state the
                // heart hangs without pushing or mending.
                if (invasion.state() == Invasion.State.OPEN && level.getGameTime() >= nextBeat) {
                    beat(level, invasion);
                }
                if (bleeding() && random.nextInt(2) == 0) {
                    double a = random.nextDouble() * Math.PI * 2d;
                    double d = random.nextDouble() * 9d;
                    level.sendParticles(ModParticles.BLOOD_DRIP.get(), getX() + Math.cos(a) * d, getY() + 6d, getZ() + Math.sin(a) * d, 3, 0.4, 0.2, 0.4, 0d);
                }
            }
            case DYING -> {
                // Quickening beats until it bursts at the end of the dying time.
                if ((int) age % 8 == 0) {
                    InvasionSounds.play(level, middle(), "viscera.heart.beat", 3f, 1.2f + age / DYING_T);
                    level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.6, getZ(), 30, 1.0, 1.0, 1.0, 0.3);
                }
                if (age >= DYING_T) {
                    InvasionSounds.play(level, middle(), "viscera.heart.burst", 5f, 0.7f);
                    level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.6, getZ(), 160, 2.0, 1.5, 2.0, 0.6);
                    level.sendParticles(new DustParticleOptions(InvasionKind.VISCERA.light(), 2.5f), getX(), getY() + 1.6, getZ(), 60, 2.0, 1.5, 2.0, 0.1);
                    discard();
                }
            }
            case WITHDRAW -> {
                if (age >= WITHDRAW_T) {
                    discard();
                }
            }
            default -> {
            }
        }
    }

    private void beat(ServerLevel level, Invasion invasion) {
        float left = health() / maxHealth();
        // The delay is based on health before this beat's mending.
        nextBeat = level.getGameTime() + BEATS[left > 0.5f ? 0 : left > 0.25f ? 1 : 2];
        // The synced beat tick lets `sinceBeat` time the pulse on clients.
        entityData.set(BEAT_AT, now());

        InvasionSounds.play(level, middle(), "viscera.heart.beat", 5f, 0.55f);
        InvasionSounds.play(level, middle(), "mother.heartbeat", 3f, 0.7f);

        // Each beat pushes the cover out a little further.
        invasion.spreadTo(invasion.radius() + 1.3f);

        int roots = roots(level, invasion).size();
        if (roots > 0 && health() < maxHealth()) {
            // Mending scales with the number of roots: three standing roots restore 12 health per
            // beat.
            mend(MEND * roots);
            // The invasion is told only when health actually changed.
            invasion.partChanged(this);
        }

        level.sendParticles(new DustParticleOptions(InvasionKind.VISCERA.light(), 1.8f), getX(), getY() + 1.6, getZ(), 24, 1.2, 1.2, 1.2, 0.02);
    }

    @Override
    protected boolean open() {
        // The heart reports itself open only while beating. Otherwise it gives the rising message
        // key from `closedWhy`.
        return state() == BEAT;
    }

    @Override
    protected String closedWhy() {
        return "invasion.binding.viscera.rising";
    }

    @Override
    protected float bite() {
        if (level() instanceof ServerLevel level) {
            Invasion invasion = invasion();
            // The factor is 0.25 while any loaded root stands and 1 otherwise. On the client, or
            // without an invasion, it is 1.
            return invasion != null && !roots(level, invasion).isEmpty() ? 0.25f : 1f;
        }
        return 1f;
    }

    @Override
    protected void struck(ServerLevel level, Invasion invasion, float taken, Player attacker) {
        InvasionSounds.play(level, middle(), "viscera.heart.hurt", 2.5f, 0.8f + random.nextFloat() * 0.2f);
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.6, getZ(), 16, 0.8, 0.8, 0.8, 0.2);

        // Tells each attacker that the roots are feeding it, at most once every 100 ticks.
        if (attacker instanceof ServerPlayer player && !roots(level, invasion).isEmpty()) {
            Long last = toldRoots.get(player.getUUID());
            // Repeats are held back until more than 100 ticks have passed for that player. Entries
            // are never removed.
            if (last == null || level.getGameTime() - last > 100L) {
                toldRoots.put(player.getUUID(), level.getGameTime());
                player.displayClientMessage(InvasionKind.VISCERA.say("roots_feed"), true);
            }
        }

        // Once, at half health, it bleeds and brings up pustules.
        if (!bled && health() <= maxHealth() * 0.5f) {
            // `bled` is saved in NBT, so this half-health event happens only once, even across
            // reloads.
            bled = true;
            // Bleeding lasts 240 ticks from now. Both server and client read it through
            // `bleeding`.
            entityData.set(BLEED_UNTIL, now() + 240);
            InvasionSounds.play(level, middle(), "viscera.heart.throes", 5f, 0.9f);

            for (int i = 0; i < 2; i++) {
                InvasionKin.Kin pustule = new InvasionKin.Kin("binding:pustule", 1, 1, InvasionKin.Way.AIR, 1, 0);
                Vec3 at = middle().add((random.nextDouble() - 0.5) * 3d, 1.5, (random.nextDouble() - 0.5) * 3d);
                Mob mob = InvasionKin.bring(level, invasion.id(), pustule, at, random.nextFloat() * 360f, invasion.nearestPlayer(level, at));
                // `bring` can return null. Only pustules that actually spawned are adopted by the
                // invasion.
                if (mob != null) {
                    invasion.adopt(mob, 1);
                }
            }
            // Every player within 96 blocks, as measured by `within`, gets the message in chat
            // rather than on the action bar.
            for (ServerPlayer p : invasion.within(level, 96d)) {
                p.displayClientMessage(InvasionKind.VISCERA.say("bleeds"), false);
            }
        }
    }

    @Override
    protected void destroyed(ServerLevel level, Invasion invasion) {
        setState(DYING);
        InvasionSounds.play(level, middle(), "viscera.heart.throes", 5f, 0.7f);
    }

    @Override
    public void finish(ServerLevel level, boolean dealt) {
        // A heart already dying or withdrawing keeps its current animation instead of restarting
        // it.
        if (state() == DYING || state() == WITHDRAW) {
            return;
        }
        setState(dealt ? DYING : WITHDRAW);
    }

    public static GraftedHeartEntity rise(ServerLevel level, Invasion invasion, float health) {
        GraftedHeartEntity heart = new GraftedHeartEntity(InvasionEntities.GRAFTED_HEART.get(), level);
        Vec3 c = invasion.middle();
        // The heart hangs HANG blocks above the invasion's middle, facing a random direction.
        heart.moveTo(c.x, c.y + HANG, c.z, level.random.nextFloat() * 360f, 0f);
        heart.prepare(invasion.id(), health);
        // The state is set before `addFreshEntity`, so the entity starts out in RISE.
        heart.setState(RISE);
        level.addFreshEntity(heart);
        return heart;
    }

    @Override
    protected void clientTick() {
        // Ambient drips appear about one tick in six. During bleeding, three more drips per tick
        // fall from 7 to 10 blocks up, spread within 10 blocks sideways.
        if (random.nextInt(6) == 0) {
            level().addParticle(ModParticles.BLOOD_DRIP.get(), getX() + (random.nextDouble() - 0.5) * 2.2, getY() + 0.3, getZ() + (random.nextDouble() - 0.5) * 2.2, 0d, 0d, 0d);
        }
        if (bleeding()) {
            for (int i = 0; i < 3; i++) {
                double a = random.nextDouble() * Math.PI * 2d;
                double d = random.nextDouble() * 10d;
                level().addParticle(ModParticles.BLOOD_DRIP.get(), getX() + Math.cos(a) * d, getY() + 7d + random.nextDouble() * 3d, getZ() + Math.sin(a) * d, 0d, 0d, 0d);
            }
        }
        if (random.nextInt(20) == 0) {
            level().addParticle(ParticleTypes.CRIMSON_SPORE, getX(), getY() + 1.5, getZ(), 0d, 0d, 0d);
        }
    }

    @Override
    protected void readMore(CompoundTag tag) {
        bled = tag.getBoolean("Bled");
    }

    @Override
    protected void saveMore(CompoundTag tag) {
        tag.putBoolean("Bled", bled);
    }
}
