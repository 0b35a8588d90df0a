package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.pelnovex.binding.oldone.dreamer.DreamerEntity;
import com.pelnovex.binding.oldone.dreamer.DreamerParticles;
import com.pelnovex.binding.oldone.dreamer.DreamerShape;
import com.pelnovex.binding.oldone.dreamer.DreamerSounds;
import com.pelnovex.binding.oldone.dreamer.HallLayout;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-only state and effects for the dreamer in the sunken hall: the synced loudness and
 * fade, the nearest critter, its sounds and particles, and the hall's fog.
 */
public final class DreamerClient {
    private DreamerClient() {
    }

    // ---- synced read-outs off the critters --------------------------------

    private static final RandomSource RANDOM = RandomSource.create();
    private static int loud;
    private static int lucid;
    private static float shownLoud;
    private static float shownLoudO;

    /** The transition fade the server asked for, or {@code -1} for none. */
    private static int fadeKind = -1;
    private static int fadeTicks = 1;
    private static int fadeAge;

    // ---- the nearest critter -----------------------------------------------

    /** The nearest critter to us, re-found by distance every so often rather than every tick. */
    @Nullable
    private static DreamerEntity near;
    /** True while a critter in battle mode is around, which is what brings its music up. */
    private static boolean inFight;
    /** True while the thing's eye is on us. */
    private static boolean listened;
    private static int listenAge;
    /** The critter's listening target last tick, to play the eye-roll sound when it changes. */
    private static int lastTarget = Integer.MIN_VALUE;
    /** 0 while the thing looks elsewhere, 1 while it looks at us, eased between. */
    private static float listenFade;
    private static float listenFadeO;
    @Nullable
    private static Hum hum;

    /** Ticks until the next ambient sound and the next drip sound. */
    private static int ambientIn = 40;
    private static int dripIn = 60;

    /** Whether we stand near a risen lesser head, worked out once per tick. */
    private static boolean hushed;

    /** One mass of transforms, reused every tick: the effects need the poses but must not allocate. */
    private static final MassPose FX = new MassPose();

    /** The shadow particle per arm, kept so a new one is only made when the old one is gone. */
    private static final ShadowParticle[] SHADOWS = new ShadowParticle[2];
    /** {@code FX.up} last tick, to tell when the great spine is rising. */
    private static double greatUpWas;

    public static void loud(byte loudness, int lucidTicks) {
        // Negative bytes read as 0.
        loud = Mth.clamp(loudness, 0, 100);
        lucid = lucidTicks;
    }

    public static void sink(int kind, int ticks) {
        fadeKind = kind;
        // Kept at least 1 so fade(pt) never divides by zero.
        fadeTicks = Math.max(1, ticks);
        fadeAge = 0;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            near = null;
            hushed = false;
            listened = false;
            inFight = false;
            fadeKind = -1;
            return;
        }
        // While paused, every timer and fade holds still.
        if (mc.isPaused()) {
            return;
        }
        // A fade of kind 0 always ends 400 ticks after it starts. Any other kind ends 40 ticks
        // after its length. For example, with fadeTicks 60 it is cleared once fadeAge passes 100.
        // fadeAge only counts while a fade is set.
        if (fadeKind >= 0 && ++fadeAge > (fadeKind == 0 ? 400 : fadeTicks + 40)) {
            fadeKind = -1;
        }
        // Saved before the update so loudness(pt) eases from last tick's value to this one.
        shownLoudO = shownLoud;
        // Moves a quarter of the way to the target each tick. From 0 toward 100 that gives 25,
        // 43.75, 57.8 and so on.
        shownLoud = Mth.lerp(0.25F, shownLoud, loud);
        if (lucid > 0) {
            lucid--;
        }
        listenFadeO = listenFade;

        // Outside the hall the listening fade still falls, by 0.1 a tick, so the overlay fades out
        // instead of vanishing. listenFadeO was already saved above.
        if (!SunkenHall.isHall(mc.level)) {
            near = null;
            hushed = false;
            listened = false;
            inFight = false;
            loud = 0;
            lucid = 0;
            listenFade = Math.max(0, listenFade - 0.1F);
            return;
        }

        // Searched every 10 ticks, or at once when the held critter is gone. The box reaches 200
        // blocks each way, and squared distances are enough to rank them.
        if (player.tickCount % 10 == 0 || near != null && near.isRemoved()) {
            near = null;
            double best = Double.MAX_VALUE;
            for (DreamerEntity d : mc.level.getEntitiesOfClass(DreamerEntity.class,
                    player.getBoundingBox().inflate(200), e -> !e.isRemoved())) {
                double dist = d.distanceToSqr(player);
                if (dist < best) {
                    best = dist;
                    near = d;
                }
            }
        }
        DreamerEntity d = near;
        inFight = d != null && !d.isRemoved() && d.mode() == 0 && !player.isSpectator();
        Entity heard = d == null ? null : d.listening();
        boolean now = inFight && heard == player;
        // listenAge restarts only on the tick the listening begins, and keeps counting otherwise.
        if (now && !listened) {
            listenAge = 0;
        }
        listened = now;
        listenAge++;
        // Rises in about 13 ticks and falls in 20.
        listenFade = Mth.clamp(listenFade + (listened ? 0.08F : -0.05F), 0, 1);
        // Only one hum at a time. A new one starts only after the last has faded out and stopped.
        if (listened && (hum == null || hum.isStopped())) {
            hum = new Hum();
            mc.getSoundManager().play(hum);
        }

        hushed = false;
        if (d != null) {
            // Fills FX with this critter's poses seen from the player's eyes. fx() reads FX.grip,
            // FX.dir and FX.up afterwards, so this must come first.
            MassMesh.Mass mass = DreamerRenderer.shapeOf(d, 1, FX.withCam(player.getEyePosition()));

            // The eye-roll sound when the listening target changes to someone.
            int target = heard == null ? -1 : heard.getId();
            // Integer.MIN_VALUE means there was no earlier tick, so no sound plays on the first
            // look. A target of -1 means nobody. The sound plays only on a switch to someone, in
            // mode 0.
            if (target != lastTarget && lastTarget != Integer.MIN_VALUE && target >= 0
                    && d.mode() == 0) {
                Vec3 h = mass.great.eye;
                mc.level.playLocalSound(h.x, h.y, h.z, DreamerSounds.EYES_ROLL.get(), SoundSource.HOSTILE,
                        4, 0.9F + RANDOM.nextFloat() * 0.2F, false);
            }
            lastTarget = target;

            hushed = inFight && hushedAt(d, player.position());
            fx(mc, player, d, mass);
        }

        hallSounds(mc, player, d);
        wayUp(mc, player);
    }

    /**
     * Ambient sound and drips around the player. The ambient sound is skipped while the nearest
     * critter is in mode 1.
     */
    private static void hallSounds(Minecraft mc, LocalPlayer player, @Nullable DreamerEntity d) {
        // Every 220 to 299 ticks. The timer resets even when mode 1 skips the sound.
        if (--ambientIn <= 0) {
            ambientIn = 220 + RANDOM.nextInt(80);
            if (d == null || d.mode() != 1) {
                mc.getSoundManager().play(new SimpleSoundInstance(DreamerSounds.AMBIENT.get().getLocation(),
                        SoundSource.AMBIENT, 0.7F, 1, RANDOM, false, 0, SoundInstance.Attenuation.NONE,
                        0, 0, 0, true));
            }
        }
        if (--dripIn <= 0) {
            // Drips come every 30 to 119 ticks, within 12 blocks on each side horizontally and up
            // to 6 above the feet.
            dripIn = 30 + RANDOM.nextInt(90);
            double x = player.getX() + (RANDOM.nextDouble() - 0.5) * 24;
            double z = player.getZ() + (RANDOM.nextDouble() - 0.5) * 24;
            mc.level.playLocalSound(x, player.getY() + RANDOM.nextDouble() * 6, z,
                    DreamerSounds.DRIP.get(), SoundSource.AMBIENT, 0.8F, 0.8F + RANDOM.nextFloat() * 0.4F, false);
        }
    }

    /**
     * Bubbles rising in the column above the arena the player is in, and ripples where they
     * meet the surface. Only shown within 64 blocks of the column.
     */
    private static void wayUp(Minecraft mc, LocalPlayer player) {
        int k = SunkenHall.arenaAt(player.position());
        if (k < 0) {
            return;
        }
        BlockPos o = SunkenHall.origin(k);
        double cx = o.getX() + HallLayout.BUBBLES[0];
        double cz = o.getZ() + HallLayout.BUBBLES[1];
        // Horizontal distance only, since the player's own Y is used.
        if (player.distanceToSqr(cx, player.getY(), cz) > 64 * 64) {
            return;
        }
        // The nearest critter's water level, or the default level just above the floor.
        double surface = near != null && !near.isRemoved() ? near.water : o.getY() + 2 - 0.11;
        double top = o.getY() + 42 - 3;
        for (int i = 0; i < 4; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // The square root spreads bubbles evenly over the disc's area instead of bunching them
            // at the centre.
            double r = Math.sqrt(RANDOM.nextDouble()) * HallLayout.BUBBLES[2] * 0.9;
            double y = o.getY() + RANDOM.nextDouble() * (top - o.getY());
            mc.level.addParticle(DreamerParticles.BUBBLE.get(),
                    cx + Math.cos(a) * r, y, cz + Math.sin(a) * r, 0, 0.08 + RANDOM.nextDouble() * 0.08, 0);
        }
        // Ripples appear on about one tick in three.
        if (RANDOM.nextInt(3) == 0) {
            mc.level.addParticle(DreamerParticles.RIPPLE.get(),
                    cx + (RANDOM.nextDouble() - 0.5), surface + 0.02, cz + (RANDOM.nextDouble() - 0.5),
                    0.05, 0.6, 24);
        }
    }

    /**
     * Is {@code at} within 13 blocks, horizontally, of a lesser head that is both down and risen?
     */
    private static boolean hushedAt(DreamerEntity d, Vec3 at) {
        BlockPos o = d.centre();
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            if (d.lesserDown(n) && d.lesserRisen(n)) {
                double dx = at.x - (o.getX() + DreamerShape.LESSER[n][0]);
                double dz = at.z - (o.getZ() + DreamerShape.LESSER[n][1]);
                if (dx * dx + dz * dz <= 13 * 13) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The effects: motes along the cords, ripples where the arms meet the water, a shadow under
     * each hanging arm, and water dripping off the spines. All probabilistic.
     */
    private static void fx(Minecraft mc, LocalPlayer player, DreamerEntity d, MassMesh.Mass mass) {
        double water = d.water;

        if (d.mode() == 0) {
            // Motes sliding along two random uncut cords.
            for (int n = 0; n < 2; n++) {
                // Picks from cords 0 to 5. Cut cords are skipped, not re-drawn, so fewer than two
                // motes may appear.
                int k = RANDOM.nextInt(6);
                if (d.cut(k)) {
                    continue;
                }
                Vec3 a = MassMesh.anchor(FX, mass, k);
                Vec3 b = MassMesh.knot(FX, k);
                List<Vec3> pts = MassMesh.cordPoints(a, b, FX.time, k);
                if (pts.size() >= 2) {
                    // Starts at 1 so that i - 1 is a valid point. The mote drifts along the cord
                    // from the previous point, sinking slightly.
                    int i = 1 + RANDOM.nextInt(pts.size() - 1);
                    Vec3 p = pts.get(i);
                    Vec3 along = pts.get(i).subtract(pts.get(i - 1)).normalize().scale(0.03);
                    mc.level.addParticle(ModParticles.DEEP_MOTE.get(),
                            p.x, p.y, p.z, along.x, along.y - 0.004, along.z);
                }
            }
        }

        for (int h = 0; h < 2; h++) {
            Vector3f pose = d.armPose(h);
            int act = Math.round(pose.z);
            int age = (int) d.armAge(h, 0);
            Vec3 grip = FX.grip[h];
            Vec3 dir = FX.dir[h];
            Vec3 spot = DreamerShape.spot(grip, dir);

            // Rings under the hand while it acts, only where it is actually water below.
            if (act == 2 && age > 8 && age < 40 && age % 4 == 0
                    && overWater(mc, spot, grip.y, water)) {
                mc.level.addParticle(DreamerParticles.RIPPLE.get(), spot.x, water + 0.03, spot.z, -0.32, 7.5, 22);
            }
            if (act == 4 && age > 8 && age < 38 && age % 3 == 0
                    && overWater(mc, spot, grip.y, water)) {
                mc.level.addParticle(DreamerParticles.RIPPLE.get(), spot.x, water + 0.03, spot.z, -0.22, 4.5, 18);
            }
            // Rings at the arm's tip.
            DreamerShape.Spine arm = mass.arms[h];
            if (act == 3 && age < 50 && age % 3 == 0) {
                Vec3 tip = arm.point(arm.n - 1);
                mc.level.addParticle(DreamerParticles.RIPPLE.get(), tip.x, water + 0.03, tip.z, 0.12, 1.0, 26);
            }

            // A shadow under a hanging arm, made again once the old one is gone or follows
            // another critter.
            if (ShadowParticle.hanging(d, h) && (SHADOWS[h] == null || !SHADOWS[h].isAlive()
                    || !SHADOWS[h].follows(d))) {
                Particle made = mc.particleEngine.createParticle(DreamerParticles.SHADOW.get(),
                        spot.x, water, spot.z, d.getId(), h, 0);
                // A provider that returns anything else leaves null here, so another is made next
                // tick.
                SHADOWS[h] = made instanceof ShadowParticle s ? s : null;
            }

            // Water dripping off each arm every other tick.
            if (player.tickCount % 2 == 0) {
                drip(mc, arm, water, 2);
            }
        }

        // More drips off the great spine while it rises.
        double up = FX.up;
        // Six drips instead of one on ticks when FX.up rose by more than 0.05.
        drip(mc, mass.great, water, up > greatUpWas + 0.05 ? 6 : 1);
        greatUpWas = up;
        for (DreamerShape.Spine s : mass.lesser) {
            if (s != null && RANDOM.nextInt(6) == 0) {
                drip(mc, s, water, 1);
            }
        }
    }

    /** Falling water from the dry part of a spine, only where it is well above the water. */
    private static void drip(Minecraft mc, DreamerShape.Spine s, double water, int count) {
        // Needs at least three dry points. Points within 0.8 of the water are skipped, so fewer
        // than count drips may fall.
        if (s.wet >= s.n - 2) {
            return;
        }
        for (int c = 0; c < count; c++) {
            int i = s.wet + RANDOM.nextInt(s.n - s.wet);
            Vec3 p = s.point(i);
            if (p.y < water + 0.8) {
                continue;
            }
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Starts on a ring at 90% of the spine's radius, half a radius below its centre line.
            double r = s.r[i] * 0.9;
            mc.level.addParticle(ParticleTypes.FALLING_WATER,
                    p.x + Math.cos(a) * r, p.y - s.r[i] * 0.5, p.z + Math.sin(a) * r, 0, 0, 0);
        }
    }

    /** There is water under {@code spot}: the test every surface effect must pass before it shows. */
    private static boolean overWater(Minecraft mc, Vec3 spot, double from, double water) {
        // The 0.01 margin lets ground lying right at the surface still count as water.
        return DreamerRenderer.groundUnder(mc.level, spot.x, from, spot.z, water) <= water + 0.01;
    }

    /** Blindness or darkness, which leaves the vanilla fog alone. */
    private static boolean dim(Entity entity) {
        return entity instanceof LivingEntity l
                && (l.hasEffect(MobEffects.BLINDNESS) || l.hasEffect(MobEffects.DARKNESS));
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        // Under blindness or darkness the vanilla fog stays, so those effects still show.
        if (mc.level == null || !SunkenHall.isHall(mc.level) || dim(event.getCamera().getEntity())) {
            return;
        }
        FogType type = event.getType();
        if (type == FogType.NONE) {
            // The far plane is capped at 124. Sky fog starts at 0. Terrain fog starts at half the
            // far plane, capped at 22: far 124 gives 22, and far 32 gives 16. The event must be
            // cancelled for these values to take effect.
            float far = Math.min(event.getFarPlaneDistance(), 124);
            event.setNearPlaneDistance(event.getMode() == FogRenderer.FogMode.FOG_SKY ? 0 : Math.min(22, far * 0.5F));
            event.setFarPlaneDistance(far);
            event.setFogShape(FogShape.SPHERE);
            event.setCanceled(true);
        } else if (type == FogType.WATER) {
            float vision = mc.player == null ? 0 : mc.player.getWaterVision();
            event.setNearPlaneDistance(-6);
            // From 14 blocks with no water vision up to 30 with full.
            event.setFarPlaneDistance(14 + 16 * vision);
            event.setFogShape(FogShape.SPHERE);
            event.setCanceled(true);
        }
    }

    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !SunkenHall.isHall(mc.level)
                || event.getCamera().getFluidInCamera() != FogType.NONE || dim(event.getCamera().getEntity())) {
            return;
        }
        // Seconds into the day. 1200 seconds holds 200 whole 6-second breaths, so the wrap causes
        // no jump.
        float time = ((float) (mc.level.getGameTime() % 24000) + (float) event.getPartialTick()) / 20;
        // Scales the fog colour between 0.88 and 1.0 over a 6-second cycle.
        float breath = 0.94F + 0.06F * Mth.sin(time * (2 * (float) Math.PI) / 6);
        event.setRed((float) SunkenHallEffects.FOG.x * breath);
        event.setGreen((float) SunkenHallEffects.FOG.y * breath);
        event.setBlue((float) SunkenHallEffects.FOG.z * breath);
    }

    // ---- read back out, for the sound and the overlay ----------------------

    /** The battle theme, while one of them is around. */
    @Nullable
    public static SoundEvent music() {
        return inFight ? DreamerSounds.MUSIC.get() : null;
    }

    static float loudness(float pt) {
        return Mth.lerp(pt, shownLoudO, shownLoud);
    }

    static boolean lucid() {
        return lucid > 0;
    }

    /** Whether we stand near a lesser head that is down and risen. */
    static boolean hushed() {
        return hushed;
    }

    /** How much the critter is listening to us, {@code 0} to {@code 1}, eased over {@code pt}. */
    static float listening(float pt) {
        return Mth.lerp(pt, listenFadeO, listenFade);
    }

    static int listenAge() {
        return listenAge;
    }

    /** Progress through the lullaby to show, or -1 if it is not being played. */
    static float lullaby(float pt) {
        DreamerEntity d = near;
        return d != null && !d.isRemoved() && d.action() == 1
                ? Mth.clamp(d.actionAge(pt) / 60.0F, 0, 1) : -1;
    }

    /** True while in the hall. */
    static boolean inHall() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && SunkenHall.isHall(mc.level);
    }

    static int fadeKind() {
        return fadeKind;
    }

    /** 0 at the start of the fade, 1 at its end, {@code pt} on the way. */
    static float fade(float pt) {
        // Runs past 1 during the ticks a fade is held after its length, and for kind 0 up to 400 /
        // fadeTicks.
        return (fadeAge + pt) / (float) fadeTicks;
    }

    static float fadeTicksPassed(float pt) {
        return fadeAge + pt;
    }

    // ---- a quiet hum, following how much of it there is --------------------

    /**
     * A looping hum that fades in while we are being listened to, fades out when we are not,
     * and stops once it has faded out.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private float level;

        Hum() {
            super(DreamerSounds.LISTEN.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation, so it plays at the listener wherever they are.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts nearly silent. canStartSilent lets the sound manager play it even so.
            this.volume = 0.001F;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Fades in over 20 ticks and out over 25. It stops only once fully out and no longer
            // listened to.
            level = Mth.clamp(level + (listened ? 0.05F : -0.04F), 0, 1);
            if (!listened && level <= 0) {
                stop();
                return;
            }
            // The floor of 0.001 keeps the looping sound from being dropped while audible.
            volume = Math.max(0.001F, 0.55F * level);
        }
    }
}
