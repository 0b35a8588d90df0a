package com.pelnovex.binding.backofsky.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.ThreefoldDoor;
import com.pelnovex.binding.backofsky.WhorlBlocks;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.WhorlParticles;
import com.pelnovex.binding.backofsky.WhorlShape;
import com.pelnovex.binding.backofsky.WhorlSounds;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.oldone.client.Glow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Client-side presentation of the whorl: the sky's spin and drift,
 * the beam columns, the ambience and sounds, and the door's lights.
 */
public final class WhorlClient {
    private WhorlClient() {
    }

    private static final RandomSource RANDOM = RandomSource.create();
    private static final ResourceLocation BEAM =
        ResourceLocation.fromNamespaceAndPath("binding",
            "textures/misc/whorl_beam.png");

    /**
     * A beam of light over a position, starting at game time
     * {@code when}; arriving columns flash in, lifting ones build up.
     */
    private record Column(BlockPos at, long when, boolean arrive) {
    }

    /**
     * -1 means the event has not been seen since login. Every check tests >= 0 before measuring
     * time since it.
     */
    private static long blinkAt = -1;
    private static long stopAt = -1;
    private static long heartAt = -1;
    private static long songAt = -1;
    private static long turnAt = -1;
    private static long openAt = -1;
    private static long closeAt = -1;
    private static boolean anyWon;
    private static boolean copyWon;
    private static final List<Column> COLUMNS = new ArrayList<>();

    /**
     * React to one event sent by the server: records the moment it
     * happened, adds beam columns, or updates the won flags.
     *
     * @param pos for column events, the column's position
     */
    public static void sky(int event, long gameTime, int refrain,
        BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        switch (event) {
            case 0 -> blinkAt = gameTime;
            case 1 -> {
                stopAt = gameTime;
            }
            case 2 -> {
                heartAt = gameTime;
            }
            case 3 -> {
                songAt = gameTime;
                // silence the background music right away
                mc.getMusicManager().stopPlaying();
            }
            case 4 -> {
                turnAt = gameTime;
                copyWon = true;
            }
            case 5 -> COLUMNS.add(
                new Column(pos, gameTime, true));
            case 6 -> COLUMNS.add(
                new Column(pos, gameTime, false));
            case 7 -> openAt = gameTime;
            case 8 -> closeAt = gameTime;
            case 9 -> {
                // Bit 0 is anyWon and bit 1 is copyWon. For example, refrain 3 sets both and 0
                // clears both. Event 4 can only set copyWon.
                anyWon = (refrain & 1) != 0;
                copyWon = (refrain & 2) != 0;
            }
            default -> {
            }
        }
    }

    /**
     * The sky, drawn each frame: fills the state {@link WhorlSkyGeometry}
     * builds the sky from. The spin rate eases toward its target,
     * reversed once anything is won, and never jumps; the flow follows
     * the same rate.
     *
     * @param out the geometry's state, refilled in place
     */
    static void skyState(ClientLevel level, float partialTick,
        WhorlSkyGeometry.State out) {
        double now = level.getGameTime() + partialTick;
        // Wrapping every 240,000 ticks keeps out.time below 12,000 seconds, which holds float
        // precision in long sessions.
        out.time = (float) (now % 240_000 / 20);

        long nanos = System.nanoTime();
        // Real time, not game time, drives the spin, so it keeps its pace between ticks. The step
        // is capped at 0.1 s so a stalled frame cannot jump the sky, and it is 0 on the first
        // frame.
        float dt = started
            ? Math.min(0.1F, (nanos - lastNanos) / 1_000_000_000F)
            : 0;
        if (!started) {
            /*
             * first frame: seed spin and flow from game time instead of
             * starting from zero.
             */
            spin = (float) (out.time * 0.5 % 360);
            flow = out.time * 0.035F;
            started = true;
        }
        lastNanos = nanos;

        // the spin reverses once anything has been won
        float want = anyWon || copyWon ? -1 : 1;
        // The rate may change by at most 0.25 per second, so turning from 1 to -1 takes 8 seconds.
        float rateStep = Mth.clamp(want - rate, -dt * 0.25F, dt * 0.25F);
        rate += rateStep;
        // Java's % keeps the sign, so with a negative rate the spin stays within (-360, 360)
        // rather than [0, 360).
        spin = (spin + rate * 0.5F * dt) % 360;
        flow += rate * 0.035F * dt;
        out.spin = spin;
        out.flow = flow;

        out.blink = blinkAt < 0 ? -1 : (float) ((now - blinkAt) / 40);
        if (out.blink > 1) {
            out.blink = -1;
        }
        float stopped = stopAt < 0 ? 0 : stillness((float) (now - stopAt));
        // no sway and fully lowered once anything is won
        out.sway = anyWon || copyWon ? 0 : 1 - stopped;
        out.lowered = anyWon || copyWon ? 1 : 0;
        out.breath = WhorlEffects.breath(level, partialTick);
        out.glow = 1;
        
        out.streaks.clear();
        for (float[] v : STREAKS) {
            // Only the first four values are handed over, as fresh arrays, so the geometry never
            // holds the live streaks.
            out.streaks.add(new float[] { v[0], v[1], v[2], v[3] });
        }
    }

    /**
     * How still the sky is after a stop: rising over 8 ticks, held
     * until tick 100, then fading out over 40.
     *
     * @return 0 outside the stop, up to 1 while held
     */
    private static float stillness(float t) {
        // For example, t 120 gives 1 - 20 / 40 = 0.5.
        if (t < 0 || t > 140) {
            return 0;
        }
        if (t < 8) {
            return t / 8;
        }
        if (t < 100) {
            return 1;
        }
        return 1 - (t - 100) / 40;
    }

    private static float rate = 1;
    private static long lastNanos;
    private static boolean started;
    private static float spin;
    private static float flow;
    private static final List<float[]> STREAKS = new ArrayList<>();

    /**
     * Each client tick in the realm: the song's volume, the breath
     * sound, the sky streaks, and near a whorl the wall's breath, the
     * drift, the motes, far sounds and the socket voices.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null
            || !BackOfSky.isRealm(mc.level)) {
            // Leaving the realm ends every voice, and the emptied map lets them fade out without
            // being tracked.
            if (!VOICES.isEmpty()) {
                VOICES.values().forEach(Voice::end);
                VOICES.clear();
            }
            // re-seed the sky on the next frame in the realm
            started = false;
            return;
        }
        // While paused, nothing advances: gain, streaks, columns and countdowns all hold.
        if (mc.isPaused()) {
            return;
        }
        ClientLevel level = mc.level;
        long now = level.getGameTime();

        // the song's volume eases toward a target that grows with depth
        float depth = 1 - Mth.clamp((float) (player.getY() - 64) / 148,
            0, 1);
        float want = 0.6F + 0.4F * depth;
        if (songAt >= 0 && now - songAt < 400) {
            want = 0; // silent while the song plays
        } else if (stopAt >= 0 && now - stopAt < 110) {
            want *= 0.35F; // muted after a stop
        }
        boolean inRound = inTheRound(player);
        // silent within the round
        if (inRound) {
            want = 0;
        }
        // The gain falls by up to 0.08 per tick but rises by only 0.02, so it goes silent within
        // about 13 ticks and recovers over about 50.
        songGain += Mth.clamp(want - songGain, -0.08F, 0.02F);

        // a breath now and then, heard everywhere
        if (!inRound && now % 280 == 0
            && (songAt < 0 || now - songAt >= 400)) {
            mc.getSoundManager().play(new SimpleSoundInstance(
                WhorlSounds.BREATH.get().getLocation(), SoundSource.AMBIENT,
                0.45F + 0.55F * depth, 1, RANDOM, false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        }

        // advance the sky streaks and occasionally start a new one
        Iterator<float[]> it = STREAKS.iterator();
        while (it.hasNext()) {
            float[] s = it.next();
            // Each streak is {0-4 index, position, two shape values, speed}. Starting at 0.05-0.35
            // and moving 0.009-0.015 per tick, one crosses in roughly 45 to 110 ticks. At most 3
            // exist at once.
            s[1] += s[4];
            if (s[1] > 1.02F) {
                it.remove();
            }
        }
        if (RANDOM.nextInt(260) == 0 && STREAKS.size() < 3) {
            STREAKS.add(new float[] {
                RANDOM.nextInt(5),
                0.05F + RANDOM.nextFloat() * 0.30F,
                0.08F + RANDOM.nextFloat() * 0.06F,
                0.7F + RANDOM.nextFloat() * 0.3F,
                0.009F + RANDOM.nextFloat() * 0.006F // speed
            });
        }

        // No column stays visible past 60 ticks (arriving) or 32 (lifting), so 80 ticks leaves a
        // margin.
        COLUMNS.removeIf(c -> now - c.when() > 80);
        int copy = WhorlLayout.copyAt(player.blockPosition());
        // A negative copy means the player is in no whorl; only the realm-wide effects above
        // apply.
        if (copy < 0) {
            return;
        }
        BlockPos o = WhorlLayout.centre(copy);
        wallBreath(level, o, now, player);
        drift(level, o, player);
        motes(level, o, player);
        if (!inRound) {
            farSounds(level, o, player, now);
        }
        // A voice is dropped once it has stopped or its socket's block entity is gone. It is ended
        // first, so one dropped while still playing fades out on its own.
        VOICES.entrySet().removeIf(e -> {
            if (!e.getValue().isStopped()
                && level.getBlockEntity(e.getKey()) != null) {
                return false;
            }
            e.getValue().end();
            return true;
        });
    }

    /** The gusts' hole, breathing visibly while the pipe draws breath. */
    private static void wallBreath(ClientLevel level, BlockPos o, long now,
        LocalPlayer player) {
        WhorlShape.Pipe p = WhorlShape.PIPES.get(WhorlShape.gustPipe(now));
        double[] h = p.hole();
        double[] f = p.face();
        double hx = o.getX() + 0.5 + h[0];
        double hz = o.getZ() + 0.5 + h[1];
        double hy = p.base() + 1;
        if (player.distanceToSqr(hx, hy, hz) > 48 * 48) {
            return;
        }
        int phase = WhorlShape.gustPhase(now);
        // The cycle runs 30 ticks of drawing in, then a 4-tick gust, then nothing until the next
        // cycle.
        if (phase < 30) {
            // drawn in: motes pulled toward the hole
            for (int i = 0; i < 2; i++) {
                double out = 2 + RANDOM.nextDouble() * 3;
                double side = (RANDOM.nextDouble() - 0.5) * (p.width() + 1);
                // (-f[1], f[0]) is perpendicular to the face, so side spreads the motes along the
                // hole's width.
                double x = hx + f[0] * out - f[1] * side;
                double z = hz + f[1] * out + f[0] * side;
                double y = hy - 0.5 + RANDOM.nextDouble() * 2;
                level.addParticle(WhorlParticles.MOTE.get(), x, y, z,
                    (hx - x) * 0.06, (hy + 0.5 - y) * 0.04,
                    (hz - z) * 0.06);
            }
        } else if (phase < 34) {
            // the gust itself: a puff blown out of the hole
            for (int i = 0; i < 10; i++) {
                double side = (RANDOM.nextDouble() - 0.5) * p.width();
                double sp = 0.35 + RANDOM.nextDouble() * 0.3;
                level.addParticle(WhorlParticles.MOTE.get(),
                    hx - f[1] * side, hy + RANDOM.nextDouble() * 1.6,
                    hz + f[0] * side,
                    f[0] * sp + (RANDOM.nextDouble() - 0.5) * 0.08,
                    0.02,
                    f[1] * sp + (RANDOM.nextDouble() - 0.5) * 0.08);
            }
        }
    }

    /** Motes in the open air around the player, inside the wall. */
    private static void motes(ClientLevel level, BlockPos o,
        LocalPlayer player) {
        for (int i = 0; i < 2; i++) {
            double x = player.getX() + (RANDOM.nextDouble() - 0.5) * 36;
            double z = player.getZ() + (RANDOM.nextDouble() - 0.5) * 36;
            // Heights are sampled from 7 below to 13 above the player.
            double y = player.getY() + (RANDOM.nextDouble() - 0.35) * 20;
            double ax = x - o.getX() - 0.5;
            double az = z - o.getZ() - 0.5;
            double r = Math.sqrt(ax * ax + az * az);
            if (r > WhorlShape.wall(y) - 1
                || !level.getBlockState(BlockPos.containing(x, y, z))
                    .isAir()) {
                continue;
            }
            // drifting inward and down, toward the centre
            double in = (0.008 + RANDOM.nextDouble() * 0.012)
                / Math.max(1, r);
            level.addParticle(WhorlParticles.MOTE.get(), x, y, z,
                -ax * in, -0.004 - RANDOM.nextDouble() * 0.008,
                -az * in);
        }
    }

    private static int farIn = 300;

    /**
     * Two things far away, now and then: groans behind the walls, and
     * bells in the depths below.
     */
    private static void farSounds(ClientLevel level, BlockPos o,
        LocalPlayer player, long now) {
        // The countdown only runs on ticks in a whorl outside the round. It is reset even when the
        // song silences this turn.
        if (--farIn > 0) {
            return;
        }
        farIn = 360 + RANDOM.nextInt(420);
        if (songAt >= 0 && now - songAt < 400) {
            return;
        }
        // 3 in 5 are bells, 26-56 blocks away and 14-44 below the player but never under y 66. The
        // rest are groans just behind the wall.
        if (RANDOM.nextInt(5) < 3) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double d = 26 + RANDOM.nextDouble() * 30;
            double y = Math.max(66, player.getY() - 14
                - RANDOM.nextDouble() * 30);
            level.playLocalSound(player.getX() + Math.cos(a) * d, y,
                player.getZ() + Math.sin(a) * d, WhorlSounds.FAR_BELL.get(),
                SoundSource.AMBIENT, 4.5F, 0.92F + RANDOM.nextFloat() * 0.16F,
                false);
        } else {
            double y = Mth.clamp(player.getY() + (RANDOM.nextDouble() - 0.5)
                * 60, 64, 212);
            double t = WhorlShape.theta(player.getX() - o.getX() - 0.5,
                player.getZ() - o.getZ() - 0.5) + (RANDOM.nextDouble() - 0.5)
                * 100;
            double r = WhorlShape.wall(y) + 1.5;
            level.playLocalSound(o.getX() + 0.5 + WhorlShape.x(t, r), y,
                o.getZ() + 0.5 + WhorlShape.z(t, r),
                WhorlSounds.GROAN.get(), SoundSource.AMBIENT, 8,
                0.8F + RANDOM.nextFloat() * 0.3F, false);
        }
    }

    /** Dust rising below drift fragments within 40 blocks of the player. */
    private static void drift(ClientLevel level, BlockPos o,
        LocalPlayer player) {
        double px = player.getX() - o.getX() - 0.5;
        double pz = player.getZ() - o.getZ() - 0.5;
        for (WhorlShape.Fragment f : WhorlShape.DRIFT) {
            double dx = f.x() - px, dz = f.z() - pz;
            // Each fragment within 40 blocks, horizontally and of its enter height, puffs on about
            // one tick in three.
            if (dx * dx + dz * dz > 40 * 40
                || Math.abs(player.getY() - f.enter()) > 40
                || RANDOM.nextInt(3) != 0) {
                continue;
            }
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = f.radius() * (0.4 + RANDOM.nextDouble() * 0.9);
            // the dust rises
            level.addParticle(WhorlParticles.DUST.get(),
                o.getX() + 0.5 + f.x() + Math.cos(a) * r,
                f.leave() - 6 - RANDOM.nextDouble() * 8,
                o.getZ() + 0.5 + f.z() + Math.sin(a) * r,
                0, 0.1 + RANDOM.nextDouble() * 0.08, 0);
        }
    }

    /** An empty socket near the player sings; a filled one is quiet. */
    public static void socketTick(DoorSocketBlockEntity be) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || be.getLevel() == null) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        BlockState s = be.getBlockState();
        // empty sockets sing, but not while the song plays
        boolean sings = s.getBlock() instanceof DoorSocketBlock
            && s.getValue(DoorSocketBlock.STATE)
                    == DoorSocketBlock.State.EMPTY
            && (songAt < 0 || be.getLevel().getGameTime() - songAt >= 400);
        Voice v = VOICES.get(pos);
        // only heard within 56 blocks
        boolean near = mc.player.distanceToSqr(Vec3.atCenterOf(pos))
            < 56 * 56;
        // A voice that is fading out is not revived; a fresh one starts once it has stopped.
        if (sings && near && (v == null || v.isStopped())) {
            int i = s.getBlock() instanceof DoorSocketBlock socket
                ? indexOf(socket) : 0;
            v = new Voice(pos, VOICE_PITCH[i]);
            // The key is made immutable so the map entry cannot change under a mutable position.
            VOICES.put(pos.immutable(), v);
            mc.getSoundManager().play(v);
        } else if ((!sings || !near) && v != null) {
            v.end();
        }
    }

    /** Voice pitch per socket, in the order of {@link ThreefoldDoor#ORDER}. */
    private static final float[] VOICE_PITCH =
        { 1.0F, 0.89F, 0.75F };

    private static int indexOf(DoorSocketBlock socket) {
        for (int i = 0; i < 3; i++) {
            if (ThreefoldDoor.ORDER[i] == socket.token()) {
                return i;
            }
        }
        return 0;
    }

    /** The sockets' playing voices, by position. */
    private static final Map<BlockPos, Voice> VOICES = new HashMap<>();

    /**
     * A looping socket voice: fades in while playing, and once ended
     * fades out before it stops.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        private float level;
        private boolean ending;

        Voice(BlockPos pos, float pitch) {
            super(WhorlSounds.DOOR_VOICE.get(), SoundSource.BLOCKS,
                SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            x = pos.getX() + 0.5;
            y = pos.getY() + 1;
            z = pos.getZ() + 0.5;
            this.pitch = pitch;
            volume = 0.001F;
            attenuation = SoundInstance.Attenuation.LINEAR;
        }

        void end() {
            ending = true;
        }

        @Override
        public boolean canStartSilent() {
            return true; // starts near silent and fades in
        }

        @Override
        public void tick() {
            // Fading in takes 50 ticks at 0.02 per tick, and fading out about 17 at 0.06, before
            // stop() ends the loop.
            level = Mth.clamp(level + (ending ? -0.06F : 0.02F), 0, 1);
            if (ending && level <= 0) {
                stop();
            } else {
                // Full level plays at volume 2.6. The floor of 0.001 keeps the volume above zero
                // until the voice stops.
                volume = Math.max(0.001F, 2.6F * level);
            }
        }
    }

    /**
     * Wraps the whorl ambience in a {@link SongLoop}, and drops the
     * whorl music while the song plays.
     */
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        Minecraft mc = Minecraft.getInstance();
        if (sound == null || mc.level == null
            || !BackOfSky.isRealm(mc.level)) {
            return;
        }
        var id = sound.getLocation();
        if (!id.getNamespace().equals("binding")) {
            return;
        }
        // The instanceof check keeps a SongLoop from being wrapped again. Only tickable sounds can
        // be wrapped.
        if (id.getPath().equals("whorl.ambient")
            && !(sound instanceof SongLoop)
            && sound instanceof TickableSoundInstance tickable) {
            event.setSound(new SongLoop(tickable));
        } else if (id.getPath().equals("whorl.music")
            && songAt >= 0
            && mc.level.getGameTime() - songAt < 400) {
            event.setSound(null);
        }
    }

    /**
     * Whether the player is within 46 blocks horizontally of the
     * whorl's centre and below y 100.
     */
    static boolean inTheRound(Player player) {
        int copy = WhorlLayout.copyAt(player.blockPosition());
        if (copy < 0) {
            return false;
        }
        BlockPos c = WhorlLayout.centre(copy);
        double dx = player.getX() - (c.getX() + 0.5);
        double dz = player.getZ() - (c.getZ() + 0.5);
        return dx * dx + dz * dz <= 46 * 46 && player.getY() < 100;
    }

    /** The song's current volume factor. */
    static float songGain() {
        return songGain;
    }

    private static float songGain = 1;

    /** The song's pitch: a slight wobble for 110 ticks after a stop. */
    static float songPitch() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || stopAt < 0) {
            return 1;
        }
        long t = mc.level.getGameTime() - stopAt;
        // The pitch wobbles between 0.94 and 0.98 with a period of about 21 ticks. It starts the
        // tick after the stop.
        return t > 0 && t < 110 ? 0.96F + 0.02F * Mth.sin(t * 0.3F) : 1;
    }

    // ------------------------------------------------------------ beam

    /**
     * After weather: draws the beam columns, the gust glow and the
     * door's lights.
     */
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage()
            != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
            || !BackOfSky.isRealm(mc.level)) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float pt = event.getPartialTick()
            .getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + pt;
        boolean pack = Glow.pack();
        // Everything below goes into one buffer of the beam's glow type and is flushed once at the
        // end.
        MultiBufferSource.BufferSource buffers = Immediate.buffers();
        RenderType type = Glow.type(BEAM);
        VertexConsumer vc = buffers.getBuffer(type);
        // no fog on the glows; the fog start is restored afterwards
        float fogStart = RenderSystem.getShaderFogStart();
        FogRenderer.setupNoFog();

        for (Column c : COLUMNS) {
            column(vc, cam, c, now, pack);
        }
        int copy = WhorlLayout.copyAt(mc.player.blockPosition());
        if (copy >= 0) {
            BlockPos o = WhorlLayout.centre(copy);
            gustGlow(vc, cam, o, (long) now, pt, pack);
            door(vc, mc.level, cam, o, copy, now, pack);
        }
        buffers.endBatch(type);
        RenderSystem.setShaderFogStart(fogStart);
    }

    /**
     * A beam column rising from just below its position. An arriving
     * column flashes in and fades; a lifting one builds up, then drops
     * away quickly.
     */
    private static void column(VertexConsumer vc, Vec3 cam, Column c,
        double now, boolean pack) {
        float t = (float) (now - c.when());
        float a;
        if (c.arrive()) {
            // arriving: a burst of light, then it thins out
            a = t < 4 ? t / 4 : Math.max(0, 1 - (t - 4) / 56);
        } else {
            // lifting: builds up slowly, then fades quickly
            a = t < 20 ? t / 20 : Math.max(0, 1 - (t - 20) / 12);
        }
        if (a <= 0.01F) {
            return;
        }
        double x = c.at().getX() + 0.5 - cam.x;
        double y = c.at().getY() - cam.y;
        double z = c.at().getZ() + 0.5 - cam.z;
        // The outer texture scrolls one full cycle every 50 ticks, and the core 1.7 times as fast.
        float flowV = (float) (now * 0.02 % 1);
        // a wide, soft column, and a narrow bright core inside it
        cylinder(vc, x, y - 1, z, 1.1F, 40, 0.55F * a, 0.62F * a,
            0.80F * a, flowV, pack);
        cylinder(vc, x, y - 1, z, 0.55F, 40, 0.85F * a, 0.9F * a,
            1 * a, flowV * 1.7F, pack);
    }

    private static void cylinder(VertexConsumer vc, double x, double y,
        double z, float r, float h, float cr, float cg, float cb,
        float v, boolean pack) {
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n;
            double a1 = 2 * Math.PI * (i + 1) / n;
            float x0 = (float) (x + Math.cos(a0) * r);
            float z0 = (float) (z + Math.sin(a0) * r);
            float x1 = (float) (x + Math.cos(a1) * r);
            float z1 = (float) (z + Math.sin(a1) * r);
            float u0 = (float) i / n, u1 = (float) (i + 1) / n;
            // bright at the foot, fading with height, scrolling with v
            Glow.vertex(vc, x0, (float) y, z0, cr, cg, cb, 1, u0,
                v + h / 8, pack);
            Glow.vertex(vc, x1, (float) y, z1, cr, cg, cb, 1, u1,
                v + h / 8, pack);
            Glow.vertex(vc, x1, (float) (y + h), z1, 0, 0, 0, 1, u1, v,
                pack);
            Glow.vertex(vc, x0, (float) (y + h), z0, 0, 0, 0, 1, u0, v,
                pack);
        }
    }

    /**
     * The light at the gusting pipe's hole: brightening while it draws
     * in, fading after the gust.
     */
    private static void gustGlow(VertexConsumer vc, Vec3 cam, BlockPos o,
        long now, float pt, boolean pack) {
        WhorlShape.Pipe p = WhorlShape.PIPES.get(WhorlShape.gustPipe(now));
        double[] h = p.hole();
        double[] f = p.face();
        double hx = o.getX() + 0.5 + h[0];
        double hz = o.getZ() + 0.5 + h[1];
        double hy = p.base();
        if (cam.distanceToSqr(hx, hy, hz) > 96 * 96) {
            return;
        }
        float phase = WhorlShape.gustPhase(now) + pt;
        float a;
        if (phase < 30) {
            // the drawing-in: brighter as the gust nears
            a = (float) Math.pow(phase / 30, 1.6) * 0.8F;
        } else {
            a = Math.max(0, 1 - (phase - 30) / 14);
        }
        if (a <= 0.01F) {
            return;
        }
        // Pipes 6 or more wide get a 3-block square glow; narrower ones get 2. It is set 0.3 back
        // from the hole against its face.
        int hole = p.width() >= 6 ? 3 : 2;
        double half = hole * 0.5;
        double bx = hx - f[0] * 0.3 - cam.x;
        double bz = hz - f[1] * 0.3 - cam.z;
        double by = hy - cam.y;
        double sx = -f[1] * half, sz = f[0] * half;
        float cr = 0.72F * a, cg = 0.80F * a, cb = 1 * a;
        Glow.vertex(vc, (float) (bx - sx), (float) by, (float) (bz - sz),
            cr, cg, cb, 1, 0, 1, pack);
        Glow.vertex(vc, (float) (bx + sx), (float) by, (float) (bz + sz),
            cr, cg, cb, 1, 1, 1, pack);
        Glow.vertex(vc, (float) (bx + sx), (float) (by + hole),
            (float) (bz + sz), cr, cg, cb, 1, 1, 0, pack);
        Glow.vertex(vc, (float) (bx - sx), (float) (by + hole),
            (float) (bz - sz), cr, cg, cb, 1, 0, 0, pack);
    }

    /**
     * The threefold door: a glowing spoke in the door's plane for each
     * filled socket, clipped at the moving edge while the door opens or
     * closes, and a glow across the floor while it stands open.
     */
    private static void door(VertexConsumer vc, ClientLevel level,
        Vec3 cam, BlockPos o, int copy, double now, boolean pack) {
        double cx = o.getX() + 0.5;
        double cy = 71.5;
        // just in front of the door's face
        double cz = o.getZ() + 47 + 1.02;
        if (cam.distanceToSqr(cx, cy, cz) > 128 * 128) {
            return;
        }
        boolean[] in = new boolean[3];
        int filled = 0;
        for (int i = 0; i < 3; i++) {
            BlockState s = level.getBlockState(
                ThreefoldDoor.socket(copy, i));
            in[i] = s.getBlock() instanceof DoorSocketBlock
                && s.getValue(DoorSocketBlock.STATE)
                    == DoorSocketBlock.State.FILLED;
            if (in[i]) {
                filled++;
            }
        }
        // the door's full span in rows, for the edge's travel
        int top = 78;
        int bottom = 64;
        int rows = top - bottom + 1;
        boolean standing = level.getBlockState(new BlockPos(
                o.getX(), 71, o.getZ() + 47))
            .is(WhorlBlocks.DOOR_STONE.get());
        // Only the newer of openAt and closeAt counts, and only for 60 ticks after it, so opening
        // and closing are never both true.
        boolean opening = openAt >= 0 && closeAt < openAt
            && now - openAt < 60;
        boolean closing = closeAt >= 0 && closeAt > openAt
            && now - closeAt < 60;
        /*
         * the height the spokes are drawn up to: sinking while opening,
         * rising while closing, unlimited while the door stands and
         * nothing once it is gone.
         */
        double upTo;
        if (opening) {
            // The edge sweeps the door's 15 rows in 60 ticks. Opening goes from 78 down to 63, so
            // 30 ticks in it is 78 - 15 * 30 / 60 = 70.5. Closing goes from 65 up to 80.
            upTo = top - (now - openAt) * rows / 60;
        } else if (closing) {
            upTo = bottom + 1 + (now - closeAt) * rows / 60;
        } else {
            upTo = standing ? Double.MAX_VALUE : -Double.MAX_VALUE;
        }
        // Open covers both the door already gone and the door still sinking. Only then are the
        // floor glow and the heartbeat drawn without any filled socket.
        boolean open = !standing || opening;
        if (filled == 0 && !open) {
            return;
        }
        // the heartbeat: a beat then a rest, across the whole door
        float beat = 0;
        if (in[2] || open) {
            // The heartbeat is a 40-tick cycle: rising over about 5 ticks, falling over 20, then
            // dark for the rest.
            float t = (float) (now % 40) / 40;
            beat = t < 0.12F ? t / 0.12F : Math.max(0, 1 - (t - 0.12F) / 0.5F);
        }
        float[][] colour = {
            { 0.78F, 0.55F, 1.0F },   // first key: pale violet
            { 0.35F, 0.95F, 0.78F },  // second: mint
            { 0.85F, 0.12F, 0.16F }   // third: red
        };
        for (int i = 0; i < 3; i++) {
            if (!in[i]) {
                continue;
            }
            double a = Math.toRadians(WhorlShape.SPOKES[i]);
            double ux = Math.sin(a), uy = Math.cos(a);
            // clip the spoke at the edge height; skip it if nothing is left
            double r0 = 1.4, r1 = 7.4;
            // Each spoke runs from the centre along (sin a, cos a), so uy is how fast it climbs
            // per block of radius. An upward spoke is cut where it reaches upTo, and a downward
            // one keeps only the part below it. For example, a straight-down spoke with upTo 66
            // gets r0 = (66 - 71.5) / -1 = 5.5. With upTo at -Double.MAX_VALUE every spoke ends up
            // empty and is skipped, which is how nothing is drawn once the door is gone.
            if (upTo < Double.MAX_VALUE) {
                if (Math.abs(uy) < 0.001) {
                    if (cy >= upTo) {
                        continue; // horizontal spoke: in or out
                    }
                } else if (uy > 0) {
                    r1 = Math.min(r1, (upTo - cy) / uy);
                } else {
                    r0 = Math.max(r0, (upTo - cy) / uy);
                }
                if (r1 <= r0 + 0.05) {
                    continue;
                }
            }
            // full while moving; otherwise fills in after the spoke's event
            float fill = opening || closing
                ? 1
                : Mth.clamp((float) (now - heartAtOr(i)) / 30, 0, 1);
            float glow = (0.55F + 0.45F * beat) * fill;
            float cr = colour[i][0] * glow;
            float cg = colour[i][1] * glow;
            float cb = colour[i][2] * glow;
            // a thin ray in the door's plane (x, y)
            double w = 0.45;
            float x0 = (float) (cx + ux * r0 - uy * w - cam.x);
            float y0 = (float) (cy + uy * r0 + ux * w - cam.y);
            float x1 = (float) (cx + ux * r1 - uy * w - cam.x);
            float y1 = (float) (cy + uy * r1 + ux * w - cam.y);
            float x2 = (float) (cx + ux * r1 + uy * w - cam.x);
            float y2 = (float) (cy + uy * r1 - ux * w - cam.y);
            float x3 = (float) (cx + ux * r0 + uy * w - cam.x);
            float y3 = (float) (cy + uy * r0 - ux * w - cam.y);
            float z = (float) (cz - cam.z);
            Glow.vertex(vc, x0, y0, z, cr, cg, cb, 1, 0, 0, pack);
            Glow.vertex(vc, x1, y1, z, cr * 0.6F, cg * 0.6F, cb * 0.6F,
                1, 1, 0, pack);
            Glow.vertex(vc, x2, y2, z, cr * 0.6F, cg * 0.6F, cb * 0.6F,
                1, 1, 1, pack);
            Glow.vertex(vc, x3, y3, z, cr, cg, cb, 1, 0, 1, pack);
        }
        if (open) {
            // a glow spreading across the floor as the door opens
            float t = openAt >= 0 && closeAt < openAt
                ? (float) Mth.clamp((now - openAt) / 60, 0, 1) : 1;
            float g = 0.35F * t * (0.7F + 0.3F * beat);
            float x0 = (float) (cx - 1.2 - cam.x);
            float x1 = (float) (cx + 1.2 - cam.x);
            // The floor glow is lifted 0.05 above y 64 so it sits just over the floor surface.
            float fy = (float) (64.05 - cam.y);
            float z0 = (float) (o.getZ() + 46 + 0.5 - cam.z);
            float z1 = (float) (o.getZ() + 46 - 18.0 * t - cam.z);
            Glow.vertex(vc, x0, fy, z0, 0.8F * g, 0.75F * g,
                0.95F * g, 1, 0, 0, pack);
            Glow.vertex(vc, x1, fy, z0, 0.8F * g, 0.75F * g,
                0.95F * g, 1, 1, 0, pack);
            Glow.vertex(vc, x1, fy, z1, 0, 0, 0, 1, 1, 1, pack);
            Glow.vertex(vc, x0, fy, z1, 0, 0, 0, 1, 0, 1, pack);
        }
    }

    /** The event time this spoke fills in from; far back if never. */
    private static double heartAtOr(int spoke) {
        long t = spoke == 0 ? blinkAt : spoke == 1 ? stopAt : heartAt;
        return t < 0 ? -1000 : t;
    }

    /** Resets all client state on logout. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The sky's spin is re-seeded on the next frame through started.
        closeAt = openAt = turnAt = songAt = heartAt = stopAt = blinkAt = -1;
        farIn = 300;
        anyWon = copyWon = false;
        COLUMNS.clear();
        STREAKS.clear();
        VOICES.clear();
        started = false;
        rate = 1;
    }
}
