package com.pelnovex.binding.oldone.oldest.client;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.oldone.oldest.ChanterDefense;
import com.pelnovex.binding.oldone.oldest.OldestEntity;
import com.pelnovex.binding.oldone.oldest.OldestParticles;
import com.pelnovex.binding.oldone.oldest.OldestSounds;
import com.pelnovex.binding.oldone.oldest.OldestTuning;
import com.pelnovex.binding.oldone.oldest.RoundTemplate;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of the Oldest: its sound loops, heartbeat, screen shake, sleep
 * bar, pull on the player and particles.
 */
public final class OldestClient {
    private OldestClient() {}

    private static final RandomSource RANDOM = RandomSource.create();

    @Nullable private static OldestEntity near;
    /** Ticks of music silence left after the score or voices stop. */
    private static int hush;

    /** The two looping body sounds: breathing and boiling. */
    @Nullable private static BodyLoop ambient;
    @Nullable private static BodyLoop boil;
    @Nullable private static DroneLoop drone;
    /**
     * The key mask from the previous call to loops(), used to find rising edges.
     */
    private static int lastKeys;

    /** The beat seen on the previous client tick, to catch a change by edge. */
    private static byte lastBeat = -1;

    /** Client ticks counted, paused or not. */
    private static long clock;

    /** The last moment received, when it arrived and in which level. */
    private static int momentKind = -1;
    private static int momentTicks = 1;
    private static int momentArg;
    private static long momentAt;
    private static WeakReference<ClientLevel> momentIn =
            new WeakReference<>(null);

    /**
     * Records a moment sent from the server. Kind 6 is a screen shake and is
     * not recorded; kind 5 silences the heartbeat and drone; kind 1 also cuts
     * the breath and word sounds.
     */
    public static void moment(int kind, int ticks, int arg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (kind == 6) {
            // A weaker shake does not replace a stronger one still running.
            float k = Mth.clamp(arg / 100f, 0f, 1f);
            long gt = mc.level.getGameTime();
            // This compares against what is left of the running shake, not its start strength.
            // Strength 1 over 12 ticks has 0.25 left at age 6, so a new 0.3 replaces it. A shake
            // always lasts at least 4 ticks.
            if (k >= shakeLeft(gt)) { shakeK = k; shakeAt = gt; shakeTicks = Math.max(4, ticks); }
            return;
        }
        if (kind == 5) {
            if (drone != null) drone.gone = true;
            // This also zeroes beatPulse. If the player is still in the fight on the next tick,
            // heart() schedules a beat two ticks out again.
            nextBeat = Long.MAX_VALUE;
        }
        momentKind = kind;
        momentTicks = Math.max(1, ticks);
        momentArg = arg;
        momentAt = mc.level.getGameTime();
        // The level is held weakly and compared by identity in momentKind(), so changing level
        // drops the moment without keeping the old level alive.
        momentIn = new WeakReference<>(mc.level);
        if (kind == 1) {
            for (SoundEvent s : new SoundEvent[] {
                    OldestSounds.INHALE.get(), OldestSounds.EXHALE.get(), OldestSounds.HOLD.get(),
                    OldestSounds.SEETHE.get(), OldestSounds.TURN_TELL.get(),
                    OldestSounds.WORD_WEIGHTLESS.get(), OldestSounds.WORD_SLEEP.get() }) {
                mc.getSoundManager().stop(s.getLocation(), SoundSource.HOSTILE);
            }
        }
    }

    /** Sets the rope tension the redline and the reach loop follow. */
    public static void reach(float hold) {
        reachWant = Math.max(0f, hold);
    }

    /** The smoothed rope tension, interpolated for rendering. */
    static float reachShown(float pt) { return Mth.lerp(pt, reachShownO, reachShown); }

    private static float reachWant, reachShown, reachShownO;
    @Nullable private static ReachLoop reachLoop;

    /** The kind of the moment still running, or -1. */
    static int momentKind() {
        Minecraft mc = Minecraft.getInstance();
        // Forget a moment once it has run out or the level changed.
        if (momentKind >= 0 && (mc.level == null || momentIn.get() != mc.level
                || mc.level.getGameTime() - momentAt > momentTicks + 2)) momentKind = -1;
        return momentKind;
    }

    /** Ticks since that moment arrived. */
    static float momentAge(float pt) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : (mc.level.getGameTime() - momentAt) + pt;
    }

    static int momentTicks() { return momentTicks; }
    static int momentArg() { return momentArg; }

    /** The nearest Oldest to the client player, or {@code null}. */
    @Nullable public static OldestEntity near() { return near; }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // This keeps counting while paused, and loop ages in dropped() are measured against it.
        clock++;
        LocalPlayer player = mc.player;
        // Outside the realm everything is stopped and reset.
        if (player == null || mc.level == null || !BackOfSky.isRealm(mc.level)) {
            near = null;
            reachShownO = reachShown = reachWant = 0f;
            ChantClient.stopAll();
            if (hush > 0) hush--;
            stopLoops();
            return;
        }

        ChantClient.tick(mc, near);
        // Live score or voices hold the music off for another 200 ticks.
        if (ChantClient.scoreHeard() || ChantClient.voicesNear()) hush = 200;
        else if (hush > 0 && !mc.isPaused()) hush--;
        // The chant and the hush are updated above even while paused; everything below waits.
        if (mc.isPaused()) return;

        // The entity search runs every 10 player ticks, or at once if the current body was
        // removed. The box is around the player, but the 300-block limit is measured to the body's
        // centre.
        if (player.tickCount % 10 == 0 || (near != null && near.isRemoved())) {
            near = null;
            double best = 300 * 300;
            for (OldestEntity o : mc.level.getEntitiesOfClass(OldestEntity.class,
                    player.getBoundingBox().inflate(300), e -> !e.isRemoved())) {
                double d = o.centre().distanceToSqr(player.position());
                if (d < best) { best = d; near = o; }
            }
        }
        OldestEntity o = near;

        // Ease the shown tension toward the wanted one and keep the reach
        // loop playing while there is any.
        reachShownO = reachShown;
        // This closes a quarter of the gap each tick: from 0 toward 1 it goes 0.25, 0.44, 0.58.
        reachShown += (reachWant - reachShown) * 0.25f;
        // The easing only approaches zero and never reaches it, so it is snapped to zero once
        // nothing is wanted. This lets ReachLoop reach its stop condition.
        if (reachShown < 0.005f && reachWant <= 0f) reachShown = 0f;
        // ReachLoop stops itself when its level and the tension are both zero. A new one is made
        // here once the tension climbs past 0.02 again.
        if (reachShown > 0.02f && (reachLoop == null || reachLoop.isStopped())) {
            reachLoop = new ReachLoop();
            mc.getSoundManager().play(reachLoop);
        }

        if (o != null) {
            loops(mc, o);
            heart(mc, player, o);
            feel(player, o);
            fx(mc, player, o);
            // Cut the inhale as soon as beat 2 starts.
            byte beat = o.beat();
            // This is an edge test. lastBeat is reset to -1 when no body is near, so the first
            // beat 2 seen afterwards also cuts the inhale.
            if (beat == 2 && lastBeat != 2)
                mc.getSoundManager().stop(OldestSounds.INHALE.get().getLocation(),
                        SoundSource.HOSTILE);
            lastBeat = beat;
        } else {
            stopLoops();
            lastBeat = -1;
        }
    }

    /**
     * Narrows the view while the player is reeling, scaled by the FOV effect
     * option.
     */
    public static void onFov(ComputeFovModifierEvent event) {
        if (!ChanterDefense.reeling(event.getPlayer())) return;
        float scale = ((Double) Minecraft.getInstance().options.fovEffectScale().get()).floatValue();
        event.setNewFovModifier(event.getNewFovModifier() * Mth.lerp(scale, 1.0F, 0.91999996f));
    }

    /** Keeps music off while the score plays and during the hush after it. */
    public static void onSelectMusic(SelectMusicEvent event) {
        if (ChantClient.scoreHeard() || hush > 0) event.setMusic(null);
    }

    /** True when a loop older than 40 ticks is no longer playing although its
     *  source is audible, so it can be restarted. */
    private static boolean dropped(Minecraft mc, SoundInstance loop,
                                   long born, SoundSource source) {
        // The 40-tick grace gives a new loop time to become active. A muted source is left out so
        // a loop that cannot play is not recreated every tick.
        return clock - born > 40 && !mc.getSoundManager().isActive(loop)
                && mc.options.getSoundSourceVolume(source) > 0;
    }

    private static void loops(Minecraft mc, OldestEntity o) {
        Vec3 c = o.centre();
        // The body is heard within 150 blocks.
        LocalPlayer p = mc.player;
        boolean hear = p != null && c.distanceToSqr(p.position()) < 150 * 150;

        // Each pipe sounds its next note on the rising edge of its key bit,
        // pulled into the range 57..81, except in mode 3.
        int keys = o.keysMask();
        // With hear false no notes play, but lastKeys is still updated below. Edges that happen
        // out of range are therefore never played later.
        for (int i = 0; i < 6 && hear; i++) {
            // Bits 12..17 are the rising-edge bits, one per pipe. pipeBreath reads bits 0..5 as
            // chanter keys and 6..11 as player keys.
            boolean rise = (keys >> (12 + i) & 1) != 0;
            boolean rose = (lastKeys >> (12 + i) & 1) != 0;
            if (rise && !rose && o.mode() != 3) {
                BlockPos b = BlockPos.containing(c).offset(RoundTemplate.PIPE[i][0], 0, RoundTemplate.PIPE[i][1]);
                int note = ChantClient.nextNote(i);
                // Folding by octaves keeps the note in 57..81, so the pitch 2^((note-69)/12) stays
                // between 0.5 (note 57) and 2.0 (note 81). For example, 45 becomes 57 and 93
                // becomes 81.
                for (; note < 57; note += 12) {}
                for (; note > 81; note -= 12) {}
                mc.level.playLocalSound(b.getX() + 0.5, b.getY() + 8, b.getZ() + 0.5,
                        OldestSounds.PIPE_RISE.get(), SoundSource.HOSTILE,
                        6f, (float) Math.pow(2, (note - 69) / 12.0), false);
            }
        }
        lastKeys = keys;

        // Restart a loop that stopped, belongs to another body or was dropped.
        if (hear) {
            // When the nearest body changes, the old loop is marked gone so it fades out instead
            // of stopping at once.
            if (ambient == null || ambient.isStopped() || ambient.owner != o
                    || dropped(mc, ambient, ambient.born, SoundSource.HOSTILE)) {
                if (ambient != null) ambient.gone = true;
                ambient = new BodyLoop(o, OldestSounds.AMBIENT.get(), false);
                mc.getSoundManager().play(ambient);
            }
            if (boil == null || boil.isStopped() || boil.owner != o
                    || dropped(mc, boil, boil.born, SoundSource.HOSTILE)) {
                if (boil != null) boil.gone = true;
                boil = new BodyLoop(o, OldestSounds.BOIL.get(), true);
                mc.getSoundManager().play(boil);
            }
        } else {
            if (ambient != null) ambient.gone = true;
            if (boil != null) boil.gone = true;
        }
    }

    /**
     * References are cleared so the next in-range tick builds fresh loops, while the old ones fade
     * themselves out. The reach loop is left to stop on its own once the tension is zero.
     */
    private static void stopLoops() {
        if (ambient != null) ambient.gone = true;
        if (boil != null) boil.gone = true;
        boil = null; ambient = null;
        if (drone != null) drone.gone = true;
        drone = null;
    }

    /** Whether the player is inside the round while it is in mode 2. */
    static boolean inFight(OldestEntity o, LocalPlayer p) {
        return o.mode() == 2 && !p.isSpectator() && o.inRound(p);
    }

    private static long nextBeat = Long.MAX_VALUE;

    private static void heart(Minecraft mc, LocalPlayer p, OldestEntity o) {
        // Only a player in the fight hears the heartbeat, and not during
        // reflex 9; it speeds up and grows louder with the alarm level.
        float sleep = o.sleepNow();
        int alarm = OldestEntity.alarm(sleep);
        boolean in = inFight(o, p) && o.reflex() != 9;
        long gt = mc.level.getGameTime();
        if (!in || alarm == 0 || silent(o)) {
            nextBeat = Long.MAX_VALUE;
        } else {
            // At 20 ticks a second these intervals are about 40, 67 and 109 beats a minute.
            int every = alarm == 1 ? 30 : alarm == 2 ? 18 : 11;
            // The first beat comes two ticks after the heartbeat starts. When the alarm rises, a
            // pending beat further off than the new interval is pulled in: a beat 25 ticks away at
            // alarm 1 fires two ticks later once alarm 3 asks for every 11.
            if (nextBeat == Long.MAX_VALUE || nextBeat - gt > every) nextBeat = gt + 2;
            if (gt >= nextBeat) {
                nextBeat = gt + every;
                beatAt = gt;
                float volume = alarm == 1 ? 0.55f : alarm == 2 ? 0.8f : 1.0f;
                float pitch = alarm == 1 ? 0.9f : alarm == 2 ? 1.0f : 1.1f;
                // No attenuation, so the beat is heard at the same level wherever the player
                // stands.
                mc.getSoundManager().play(new SimpleSoundInstance(OldestSounds.HEARTBEAT.get().getLocation(),
                        SoundSource.HOSTILE, volume, pitch,
                        SoundInstance.createUnseededRandom(),
                        false, 0, SoundInstance.Attenuation.NONE,
                        0, 0, 0, true));
            }
        }
        // At the highest alarm the drone plays as well.
        boolean wide = in && alarm == 3;
        if (wide && (drone == null || drone.isStopped() || drone.owner != o)) {
            if (drone != null) drone.gone = true;
            drone = new DroneLoop(o);
            mc.getSoundManager().play(drone);
        } else if (!wide && drone != null) {
            drone.gone = true;
        }
    }

    /** Game time of the last heartbeat. */
    private static long beatAt = -1000;

    /** 1 on the tick the beat struck, decaying. */
    static float beatPulse(float pt) {
        Minecraft mc = Minecraft.getInstance();
        // With no beat scheduled the pulse is zero, so the bar stops pulsing with the heartbeat.
        if (mc.level == null || nextBeat == Long.MAX_VALUE) return 0;
        float age = (mc.level.getGameTime() - beatAt) + pt;
        // The pulse is 1 at the strike, about 0.37 at 4 ticks and about 0.05 at 12 ticks, after
        // which it is cut to 0.
        return age < 0 || age > 12 ? 0 : (float) Math.exp(-age / 4);
    }

    /**
     * A looping sound that follows the body. Its volume eases toward a target,
     * and once marked gone it fades out and stops.
     */
    private static final class BodyLoop
            extends AbstractTickableSoundInstance {
        final OldestEntity owner;
        final boolean boiling;
        /**
         * Measured on the client clock, so dropped() can tell a new loop from an old one.
         */
        final long born = clock;
        float level;
        boolean gone;

        BodyLoop(OldestEntity owner, SoundEvent event, boolean boiling) {
            super(event, SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.owner = owner;
            this.boiling = boiling;
            this.looping = true;
            this.delay = 0;
            // Start barely audible; canStartSilent lets it play anyway.
            this.volume = 0.001f;
            Vec3 b = owner.bodyCentre(0);
            this.x = b.x;
            this.y = b.y + 4;
            this.z = b.z;
        }

        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            if (owner.isRemoved()) gone = true;
            Vec3 b = owner.bodyCentre(0);
            this.x = b.x;
            this.y = b.y + 4;
            this.z = b.z;

            float sleep = owner.sleepNow();
            byte mode = owner.mode();
            float want;
            if (gone || (mode == 3 && owner.modeAge(0) > 40)) {
                want = 0;
            } else if (boiling) {
                // The boil is silent below sleep 35 and reaches 0.9 at sleep 90. At sleep 62.5 it
                // is 0.45.
                want = mode == 2 ? Mth.clamp((sleep - 35) / 55f, 0, 1) * 0.9f : 0;
                // The boil drops during beat 2.
                if (owner.beat() == 2) want *= 0.25f;
            } else {
                // Louder as sleep rises, except in mode 0.
                want = mode == 0 ? 0.45f
                        : 0.45f + 0.4f * Mth.clamp(sleep / 100f, 0, 1);
            }
            // Silent phases and the start of mode 3 cut the level at once.
            if (silent(owner) || (mode == 3 && owner.modeAge(0) < 2))
                level = 0f;
            // Ease toward the wanted level; it rises slower than it falls.
            level = level < want ? Math.min(want, level + 0.020f) : Math.max(want, level - 0.030f);
            // Only a loop marked gone stops. Otherwise a zero level keeps it running at the 0.001
            // floor.
            if (gone && level <= 0) { stop(); return; }
            this.volume = Math.max(0.001f, level);
            this.pitch = boiling ? 0.9f + 0.2f * Mth.clamp(sleep / 100f, 0, 1) : 1f;
        }
    }

    private static final class DroneLoop
            extends AbstractTickableSoundInstance {
        final OldestEntity owner;
        float level;
        boolean gone;

        DroneLoop(OldestEntity owner) {
            super(OldestSounds.DRONE.get(), SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.owner = owner;
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation, so the drone plays at the listener wherever the body
            // is.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 0.001f;
        }

        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            if (owner.isRemoved()) gone = true;
            // Grows over the last five points of sleep before 100.
            float near = Mth.clamp((owner.sleepNow() - 95f) / 5f, 0f, 1f);
            // The volume is 0.45 up to sleep 95 and 1.0 at sleep 100. The pitch goes from 0.92 to
            // 1.12 over the same range.
            float want = gone || OldestClient.silent(owner) ? 0f : 0.45f + 0.55f * near;
            level = level < want ? Math.min(want, level + 0.04f) : Math.max(want, level - 0.06f);
            if (gone && level <= 0) { stop(); return; }
            this.volume = Math.max(0.001f, level);
            this.pitch = 0.92f + 0.2f * near;
        }
    }

    /**
     * The rope in your hand: sounds only while it carries tension.
     */
    private static final class ReachLoop
            extends AbstractTickableSoundInstance {
        float level;

        ReachLoop() {
            super(OldestSounds.REACH.get(), SoundSource.HOSTILE,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 0.001f;
        }

        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            float hold = Mth.clamp(reachShown, 0f, 2f);
            // Tension 0.5 wants 0.525, 1 wants 0.8, and 2 or more wants 1.0.
            float want = hold <= 0 ? 0f : 0.25f + 0.55f * Math.min(1, hold)
                    + 0.2f * Mth.clamp(hold - 1, 0, 1);
            level = level < want ? Math.min(want, level + 0.05f) : Math.max(want, level - 0.04f);
            if (want <= 0 && level <= 0) { stop(); return; }
            this.volume = Math.max(0.001f, level);
            // Higher as it goes tight, and higher still above 1.
            this.pitch = 0.7f + 0.45f * Math.min(1, hold)
                    + 0.15f * Mth.clamp(hold - 1, 0, 1);
        }
    }

    /** Screen shake: start time, length and strength of the current shake. */
    private static long shakeAt = -1000;
    private static int shakeTicks = 12;

    /** Remaining shake strength at {@code gt}, fading quadratically. */
    private static float shakeLeft(double gt) {
        double age = gt - shakeAt;
        if (age < 0 || age >= shakeTicks) return 0f;
        double f = 1 - age / shakeTicks;
        // Halfway through, a shake keeps a quarter of its strength.
        return (float) (shakeK * f * f);
    }

    private static float shakeK;

    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // No shake while paused.
        if (mc.level == null || mc.isPaused()) return;
        double gt = mc.level.getGameTime() + event.getPartialTick();
        // Scaled by the screen effect option.
        float k = shakeLeft(gt) * ((Double) mc.options.screenEffectScale().get()).floatValue();
        if (k <= 0.001f) return;
        // The three axes use different rates and phases so they do not move in step.
        float t = (float) ((gt - shakeAt) * 1.0f);
        event.setRoll(event.getRoll() + k * 2.0f * Mth.sin(t * 2.3f));
        event.setPitch(event.getPitch() + k * 1.1f * Mth.sin(t * 3.1f + 1.0f));
        event.setYaw(event.getYaw() + k * 0.7f * Mth.sin(t * 1.7f + 2.0f));
    }

    /* ---- the sleep bar ----------------------------------------------- */

    private static final ResourceLocation BAR_EYE
            = ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/oldest_sleep_eye.png");

    /**
     * Draws the Oldest's sleep bar in place of the vanilla boss bar, with
     * its colour, marks and eye following the alarm level.
     */
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        // Only bars whose name key marks them as the sleep bar.
        if (!(bar.getName().getContents() instanceof TranslatableContents tc)
                || !tc.getKey().startsWith("boss.binding.oldest.sleep.")) return;

        // Cancelling the event stops the vanilla bar drawing under this one.
        event.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float p = Mth.clamp(bar.getProgress(), 0f, 1f);
        float sleep = p * 100f;
        int alarm = OldestEntity.alarm(sleep);
        float beat = beatPulse(pt);
        long gt = mc.level == null ? 0 : mc.level.getGameTime();

        int x = event.getX(), y = event.getY();
        // At the highest alarm the bar jitters by a pixel.
        if (alarm == 3) {
            long step = gt / 2;
            // The offset is -1, 0 or 1 on each axis and changes every two game ticks.
            x += (int) ((step * 7919) % 3) - 1;
            y += (int) ((step * 104729) % 3) - 1;
        }

        int w = Math.round(p * 182);
        // Frame, trough, and the last stretch of the trough.
        g.fill(x - 1, y - 1, x + 183, y + 6, 0xE0080510);
        g.fill(x, y, x + 182, y + 5, 0xFF1A1426);
        // The last 5% of the trough runs from pixel 173 to 182.
        g.fill(x + Math.round(182 * 0.95f), y, x + 182, y + 5, 0xFF3A0E16);

        // Fill colour by sleep level and alarm.
        int colour = sleep < 40 ? 0xB8C4EA : sleep < 70 ? 0xE4CC86 : alarm == 1 ? 0xF0A032
                : alarm == 2 ? 0xF06A2A : 0xE82626;
        // With an alarm up the heartbeat pulses the fill's brightness.
        float bright = alarm > 0 ? 0.78f + 0.22f * beat : 1f;
        if (w > 0) {
            // The colours are plain RGB, so full alpha is added here.
            g.fill(x, y, x + w, y + 5, 0xFF000000 | scale(colour, bright));
            // A top highlight and a bright leading edge.
            g.fill(x, y, x + w, y + 1, 0xFF000000 | scale(mix(colour, 0xFFFFFF, 0.45f), bright));
            // The leading edge is not dimmed by the pulse.
            g.fill(x + w - 1, y, x + w, y + 5, 0xFF000000 | mix(colour, 0xFFFFFF, 0.6f));
        }
        // Short marks at 40 and 80, full-height marks at 70, 85 and 95.
        for (int mark : new int[] {40, 80}) {
            // On the 182-pixel bar, 40 falls at pixel 73 and 80 at pixel 146. Below, 70, 85 and 95
            // fall at 127, 155 and 173.
            g.fill(x + Math.round(182 * mark / 100f), y + 3,
                    x + Math.round(182 * mark / 100f) + 1, y + 5, 0x90000000);
        }
        for (int mark : new int[] {70, 85, 95}) {
            g.fill(x + Math.round(182 * mark / 100f), y,
                    x + Math.round(182 * mark / 100f) + 1, y + 5, 0xC0000000);
        }

        // Eye icon beside the bar, one frame per alarm level.
        int frame = alarm == 0 ? 0 : alarm == 1 ? 1 : alarm == 2 ? 2 : 3;
        // The texture is a 36x9 strip of four 9x9 frames, one per alarm level.
        g.blit(BAR_EYE, x + 184, y - 2, frame * 9, 0, 9, 9, 36, 9);

        Component name = bar.getName();
        int nameColour = sleep < 40 ? 0xD6DCF2 : sleep < 70 ? 0xECDDA8
                : alarm == 1 ? 0xF4B454 : alarm == 2 ? 0xF08A5A : 0xFF5A4A;
        // The name is centred on the screen and placed from the event's own y, so it does not
        // jitter with the bar.
        int nx = mc.getWindow().getGuiScaledWidth() / 2 - mc.font.width(name) / 2;
        g.drawString(mc.font, name, nx, event.getY() - 9, nameColour);
    }

    /**
     * Each channel is clamped to 255 in case k is above 1. The input carries no alpha.
     */
    private static int scale(int rgb, float k) {
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    // Reflex 3, and the first 10 ticks of reflex 4, are silent.
    static boolean silent(OldestEntity o) {
        // The && binds tighter than ||, so the 10-tick limit applies only to reflex 4.
        return o.reflex() == 3
                || o.reflex() == 4 && o.reflexAge(0) < 10;
    }

    /**
     * One slot per boil index, holding the last burst cycle seen, so at most 15 boils can be
     * tracked.
     */
    private static final long[] BURST = new long[15];
    private static long burstHeard;

    private static void fx(Minecraft mc, LocalPlayer player, OldestEntity o) {
        // No particles beyond 160 blocks.
        if (o.centre().distanceToSqr(player.position()) > 160 * 160) return;

        boolean ending = o.mode() == 3;
        if (o.mode() == 2) haze(mc, player, o);
        // No bursts during beats 2 and 5.
        if (!ending && !silent(o)
                && o.beat() != 2 && o.beat() != 5) bursts(mc, player, o);
        if (!ending && !silent(o)) pipeBreath(mc, o);

        // Motes leak from the tear mouths every third tick, more during reflex 7.
        if (ending || player.tickCount % 3 != 0) return;
        float speak = o.reflex() == 7 ? 1 : 0;
        // During reflex 7 three motes come out per third tick. Otherwise one comes out with a
        // one-in-four chance.
        int n = speak > 0 ? 3 : RANDOM.nextInt(4) == 0 ? 1 : 0;
        for (int k = 0; k < n; k++) {
            Vec3 at = OldestRenderer.tearMouth(o, RANDOM.nextInt(6),
                    1.0f, RANDOM.nextFloat());
            Vec3 out = at.subtract(o.bodyCentre(1.0f)).normalize().scale(0.04 + 0.04 * speak);
            mc.level.addAlwaysVisibleParticle(OldestParticles.MOTE.get(), true,
                    at.x, at.y, at.z, out.x, out.y + 0.02, out.z);
        }
    }

    /**
     * Low haze in a ring around the centre, on the player's side, narrower and
     * denser while the rope is held; none inside the body.
     */
    private static void haze(Minecraft mc, LocalPlayer player, OldestEntity o) {
        Vec3 c = o.centre();
        double px = player.getX() - c.x, pz = player.getZ() - c.z;
        // An angle of 0 points toward -z, matching the sin and -cos placement below.
        double pa = Math.atan2(px, -pz);
        boolean down = reachWant > 0f;
        int n = down ? 4 : 2;
        for (int k = 0; k < n; k++) {
            // While the rope is held, the haze spreads about 80 degrees around the player's side;
            // otherwise about 195.
            double a = pa + (RANDOM.nextDouble() - 0.5) * (down ? 1.4 : 3.4);
            double rr = 16.8 + RANDOM.nextDouble() * 9.6;
            double x = c.x + Math.sin(a) * rr, z = c.z - Math.cos(a) * rr;
            double y = c.y - 2.6 + RANDOM.nextDouble() * 0.9;
            // Skip points inside the body.
            Vec3 b = o.bodyCentre(1.0f);
            double rad = o.radius(1.0f);
            double h = y - b.y;
            double dxz = Math.hypot(x - c.x, z - c.z);
            // This is a sphere test with a one-block margin inside the surface.
            if (Math.abs(h) < rad && dxz < Math.sqrt(rad * rad - h * h) - 1.0) continue;
            mc.level.addParticle(OldestParticles.HAZE.get(),
                    x, y, z, (RANDOM.nextDouble() - 0.5) * 0.02,
                    0.004 + RANDOM.nextDouble() * 0.006, (RANDOM.nextDouble() - 0.5) * 0.02);
        }
    }

    /**
     * A puff of motes, and now and then a sound, each time a boil on the skin
     * passes its burst point.
     */
    private static void bursts(Minecraft mc, LocalPlayer player, OldestEntity o) {
        double t = OldestRenderer.clock(o, 0);
        double s01 = Mth.clamp(o.sleepNow() / 100f, 0f, 1f);
        int n = OldestMesh.boils(s01);
        float spin = o.spin(1.0f);
        double cs = Math.cos(spin), sn = Math.sin(spin);
        Vec3 b = o.bodyCentre(1.0f);
        float rad = o.radius(1.0f);
        for (int k = 0; k < n; k++) {
            double[] bs = OldestMesh.boil(k, t, s01);
            // Burst only inside the window of the boil's phase, once per cycle.
            if (bs[5] < 0.78 || bs[5] >= 0.86) continue;
            // The cycle number is stored per boil so a boil bursts once per cycle, even though its
            // phase stays in the window for several ticks. It is stored before the underside test,
            // so an underside boil still uses up its cycle.
            if (BURST[k] == (long) bs[6]) continue;
            BURST[k] = (long) bs[6];

            // The boil direction is rotated about the vertical axis by the body's spin.
            double wx = bs[0] * cs - bs[2] * sn;
            double wy = bs[1];
            double wz = bs[0] * sn + bs[2] * cs;
            if (wy < -0.15) continue; // boils on the underside make no burst
            double r = rad + 0.6 + 0.5 * bs[4];
            Vec3 at = b.add(wx * r, wy * r, wz * r);

            int puff = 10 + RANDOM.nextInt(8);
            for (int i = 0; i < puff; i++) {
                double s = (0.05 + RANDOM.nextDouble() * 0.09);
                // Thrown outward along the surface normal.
                mc.level.addAlwaysVisibleParticle(OldestParticles.MOTE.get(), true,
                        at.x + (RANDOM.nextDouble() - 0.5) * 1.6,
                        at.y + (RANDOM.nextDouble() - 0.5) * 1.6,
                        at.z + (RANDOM.nextDouble() - 0.5) * 1.6,
                        wx * s + (RANDOM.nextDouble() - 0.5) * 0.05,
                        wy * s + 0.02 + RANDOM.nextDouble() * 0.03,
                        wz * s + (RANDOM.nextDouble() - 0.5) * 0.05);
            }
            // The sound is kept rare: close by, at most every 30 ticks, two times in three.
            long gt = o.level().getGameTime();
            if (at.distanceToSqr(player.position()) < 40 * 40 && gt - burstHeard > 30
                    && RANDOM.nextInt(3) != 0) {
                burstHeard = gt;
                mc.level.playLocalSound(at.x, at.y, at.z, OldestSounds.BURST.get(),
                        SoundSource.HOSTILE, 1.6f + RANDOM.nextFloat() * 0.8f,
                        0.8f + RANDOM.nextFloat() * 0.3f, false);
            }
        }
    }

    /**
     * Motes rising from each pipe whose key is held, faster and more often for
     * player keys; quiet pipes puff less often.
     */
    private static void pipeBreath(Minecraft mc, OldestEntity o) {
        int keys = o.keysMask();
        if ((keys & 0xFFF) == 0) return;
        long gt = o.level().getGameTime();
        BlockPos c = BlockPos.containing(o.centre());
        for (int i = 0; i < 6; i++) {
            boolean chanter = (keys >> i & 1) != 0;
            boolean player = (keys >> (6 + i) & 1) != 0;
            // Only a held pipe puffs.
            if (!(chanter || player)) continue;
            // Staggered per pipe, every 3 ticks for player keys and 7 otherwise.
            if ((gt + i * 5L) % (player ? 3 : 7) != 0) continue;
            // A pipe below 0.3 level puffs only one time in three.
            if (ChantClient.level(i, 0f) < 0.3f
                    && RANDOM.nextInt(3) != 0) continue;
            double x = c.getX() + RoundTemplate.PIPE[i][0] + 0.5 + (RANDOM.nextDouble() - 0.5) * 3.2;
            double z = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5 + (RANDOM.nextDouble() - 0.5) * 3.2;
            double y = c.getY() + RoundTemplate.PIPE_TOP[i] + 0.9;
            mc.level.addAlwaysVisibleParticle(OldestParticles.MOTE.get(), true, x, y, z,
                    (RANDOM.nextDouble() - 0.5) * 0.01, 0.05 + RANDOM.nextDouble() * 0.05 + (player ? 0.03 : 0),
                    (RANDOM.nextDouble() - 0.5) * 0.01);
        }
    }

    /** Pulls the player toward and along the round and pushes them out of the body. */
    private static void feel(LocalPlayer p, OldestEntity o) {
        if (p.isSpectator() || p.getAbilities().flying || o.mode() != 2) return;
        Vec3 c = o.centre();
        double dx = p.getX() - c.x;
        double dz = p.getZ() - c.z;
        double r = Math.sqrt(dx * dx + dz * dz);
        // Very small r is skipped to avoid dividing by zero.
        if (r < 0.001 || r > 40.0) return;
        double ox = dx / r;
        double oz = dz / r;
        double feet = p.getY() - c.y;
        Vec3 v = p.getDeltaMovement();
        // This is the player's speed away from the centre.
        double outSpeed = v.x * ox + v.z * oz;
        // During beat 1 the ring between 26.5 and 30.5 is drawn inward.
        if (o.beat() == 1 && feet > -0.2 && feet < 3.0 && r > 26.5 && r < 30.5) {
            OldestTuning t = OldestTuning.get();
            // The pull only adds speed while the inward speed is below pullMost.
            if (-outSpeed < t.pullMost()) {
                p.setDeltaMovement(v.x - ox * t.pullAccel(), v.y, v.z - oz * t.pullAccel());
            }
        }
        // Push out of the body's surface.
        Vec3 b = o.bodyCentre(1.0f);
        double rad = o.radius(1.0f);
        double h = p.getY() + p.getBbHeight() * 0.5 - b.y;
        if (Math.abs(h) < rad) {
            double surface = Math.sqrt(rad * rad - h * h) + 0.45;
            if (r < surface && r > surface - 6.0) {
                // One block inside the surface pushes 0.5; the push is capped at 0.6.
                double push = Math.min(0.6, (surface - r) * 0.5);
                // This raises the outward speed to the push value rather than adding the push on
                // top.
                if (outSpeed < push) {
                    v = p.getDeltaMovement();
                    p.setDeltaMovement(v.x + ox * (push - outSpeed), v.y, v.z + oz * (push - outSpeed));
                }
            }
        }
        // During reflex 6 the moat and the edge drag sideways, direction from bit 8.
        if (o.reflex() == 6) {
            int dir = (o.reflexArg() & 8) != 0 ? 1 : -1;
            // This is the horizontal tangent to the round; dir picks which way round.
            double tx = -oz * dir;
            double tz = ox * dir;
            boolean moat = feet < -0.5 && r < 26.8;
            boolean edge = feet > -0.5 && r < 28.5;
            double drag = moat ? 0.09 : edge ? 0.05 : 0.0;
            v = p.getDeltaMovement();
            // Sideways speed along the tangent is topped up only while it is under 0.3.
            if (drag > 0.0 && v.x * tx + v.z * tz < 0.3) {
                p.setDeltaMovement(v.x + tx * drag, v.y, v.z + tz * drag);
            }
        }
    }
}
