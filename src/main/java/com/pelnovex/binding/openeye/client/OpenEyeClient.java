/*
 * Client-side presentation of a server-driven eye. state() stores the latest OpenEyePayload, and
 * every render, fog and tick handler reads it against game time to work out openness, strike
 * progress and gaze. The AFTER_SKY pass builds the shared POSE through pose() and draws the eye
 * and the sky beam. The AFTER_WEATHER pass reuses whatever pose() last wrote into POSE and draws
 * the world beam over a cached ground height grid. The tick handler spawns strike particles,
 * starts and fades the looping Hum and plays occasional pulses; logging out resets this shared
 * state.
 */
package com.pelnovex.binding.openeye.client;

import static com.pelnovex.binding.openeye.client.EyeGeometry.smooth;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.openeye.OpenEyePayload;
import com.pelnovex.binding.openeye.OpenEyeSounds;
import com.pelnovex.binding.openeye.client.EyeGeometry.Beam;
import com.pelnovex.binding.openeye.client.EyeGeometry.Frame;
import com.pelnovex.binding.openeye.client.EyeGeometry.Pose;
import com.pelnovex.binding.openeye.client.EyeGeometry.Quad;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * The client side of the eye: the eye in the sky, the beam and its ground effects,
 * the fog tint, and the eye's sounds and particles.
 */
public final class OpenEyeClient {
    private OpenEyeClient() {}

    /**
     * Builds a path in the binding namespace under textures/misc, so "open_eye" becomes
     * binding:textures/misc/open_eye.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/" + name + ".png");
    }

    private static final ResourceLocation EYE_TEX = tex("open_eye");
    private static final ResourceLocation BEAM_TEX = tex("open_eye_beam");
    /**
     * Elevation of the eye at rest and at full strike; pose() lerps between the two by focused(),
     * so focus 0.5 gives 62.
     */
    private static final float REST_ELEVATION = 40f;
    private static final float FOCUS_ELEVATION = 84f;
    /**
     * The flare ramps up between strike ages 6 and 18 ticks.
     */
    private static final float FLARE_FROM = 6f;
    private static final float FLARE_TO = 18f;
    /**
     * The ring runs from age 14 for 36 ticks, so p.ring goes 0..1 over ages 14..50 and is -1
     * outside that window.
     */
    private static final float RING_AT = 14f;
    private static final float RING_TICKS = 36f;
    /**
     * The beam appears at age 16 and falls for 14 ticks, so the impact, the ground strike value
     * and the falling particles start at age 30.
     */
    private static final float FALL_FROM = 16f;
    private static final float FALL_TICKS = 14f;
    /**
     * Ticks after focusTicks during which the beam narrows and dims; beam() returns null once this
     * has passed.
     */
    private static final float FADE = 30f;
    /**
     * Ticks after focusTicks over which focused() eases the eye back to rest elevation.
     */
    private static final float GLIDE_BACK = 60f;
    /**
     * The ground grid is 33 by 33 samples spaced 2 blocks apart, with index 16 on the focus, so it
     * covers 32 blocks either side.
     */
    private static final int GRID = 33;
    private static final float CELL = 2f;

    /** Latest state received from the server. */
    private static OpenEyePayload state = OpenEyePayload.SHUT;
    /**
     * One mutable pose, rewritten each frame by pose() and read by both render passes.
     */
    private static final EyeGeometry.Pose POSE = new EyeGeometry.Pose();
    /**
     * Smoothed look offset and pupil size; they persist across frames and ease toward each frame's
     * target in pose().
     */
    private static float lookX;
    private static float lookY = -0.35f;
    private static float pupil = 0.45f;
    /**
     * Wall-clock time of the previous pose() call; 0 means there is no previous frame, and pose()
     * then uses a 0.05 s step.
     */
    private static long lastNanos;
    /**
     * Ground grid cache, keyed by the focus position and the game tick it was sampled on.
     */
    @Nullable private static float[] groundGrid;
    private static Vec3 groundAt = Vec3.ZERO;
    private static long groundFor = Long.MIN_VALUE;
    @Nullable private static Hum hum;
    /**
     * Client ticks until the next pulse check; the first check comes after 400 ticks.
     */
    private static int pulseIn = 400;
    /**
     * Set once the impact burst has been spawned for the current strike.
     */
    private static boolean struck;

    /** Accept state from the server. A new strike resets the strike-local flags. */
    public static void state(OpenEyePayload s) {
        // Reset only when focusStart changes, so resending the same strike does not replay the
        // burst.
        if (s.focusStart() != state.focusStart()) struck = false;
        state = s;
    }

    /** Rise, and the fade on the way out. */
    static float openness(double t) {
        if (!state.open()) return 0f;
        // Rises over openTicks from openedAt; Math.max(1, ...) keeps a zero duration from dividing
        // by zero. With openTicks 40 and t = openedAt + 20 this is smooth(0, 1, 0.5).
        float o = smooth(0, 1, (float) ((t - state.openedAt()) / Math.max(1, state.openTicks())));
        // A negative closingAt means no close is under way; otherwise the rise is multiplied by a
        // fall over closeTicks.
        if (state.closingAt() >= 0)
            o *= 1f - smooth(0, 1, (float) ((t - state.closingAt()) / Math.max(1, state.closeTicks())));
        return o;
    }

    /** Ticks since the strike began, or -1 while only watching. */
    private static float focusAge(double t) {
        // A negative focusStart means no strike, which callers read as age -1.
        return state.focusStart() < 0 ? -1 : (float) (t - state.focusStart());
    }

    /** 0..1 across the whole strike: fall, hold, climb back. */
    private static float focused(float age) {
        if (age < 0) return 0f;
        // Eases in over the first 25 ticks (fall plus 11) and out over the 60 ticks after
        // focusTicks; the product is 1 only in between.
        float in = smooth(0, FALL_TICKS + 11, age);
        float out = 1f - smooth(state.focusTicks(), state.focusTicks() + GLIDE_BACK, age);
        return in * out;
    }

    private static boolean visible(Minecraft mc) {
        ClientLevel level = mc.level;
        // Drawn only in the overworld, with a level loaded and the eye open.
        if (level == null || level.dimension() != Level.OVERWORLD || !state.open()) return false;
        Entity viewer = mc.gameRenderer.getMainCamera().getEntity();
        // A camera entity that is not living always sees the eye; a living one is hidden from it
        // by blindness or darkness.
        return !(viewer instanceof LivingEntity living)
                || !(living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    /** Build this frame's pose. Writes into the shared POSE: render-thread only. */
    private static EyeGeometry.Pose pose(Minecraft mc, float partialTick, Vec3 cam) {
        ClientLevel level = mc.level;
        // Fractional game time, so everything time-based moves smoothly between ticks.
        double t = level.getGameTime() + partialTick;
        // Bounded to under 3600 seconds, so the wander beats and the pupil breathing repeat every
        // hour.
        float seconds = (float) ((t / 20.0) % 3600);
        long now = System.nanoTime();
        // Real seconds since the last frame, clamped to 0.25 so a stall does not snap the look
        // across in one step.
        float dt = lastNanos == 0 ? 0.05f : Mth.clamp((now - lastNanos) / 1.0e9f, 0f, 0.25f);
        lastNanos = now;

        float age = focusAge(t);
        float focus = focused(age);
        // 0 until focusTicks, then rises to 1 over FADE ticks.
        float ending = age < 0 ? 0f : smooth(state.focusTicks(), state.focusTicks() + FADE, age);
        // The gaze holds over the half-open window [gazeStart, gazeUntil).
        boolean gazing = state.gazeId() >= 0 && t >= state.gazeStart() && t < state.gazeUntil();
        LocalPlayer me = mc.player;
        boolean atMe = gazing && me != null && state.gazeId() == me.getId();

        // The pupil: the strike overrides the gaze.
        float stare = 0f, wantX, wantY, wantPupil, tau;
        // Priority: the strike beats a gaze at this player, which beats a gaze at someone else,
        // which beats wandering.
        if (focus > 0.01f) {
            wantX = 0; wantY = 0; wantPupil = 0.95f; tau = 0.25f;
        } else if (atMe) {
            wantX = 0; wantY = 0.05f; wantPupil = 0.02f; tau = 0.45f; stare = 0.15f;
        } else if (gazing) {
            Entity e = level.getEntity(state.gazeId());
            // Falls back to the payload's gazeAt when the target entity is not loaded on this
            // client.
            Vec3 at = e != null ? e.position() : state.gazeAt();
            float[] off = lookToward(cam, at);
            wantX = off[0]; wantY = off[1]; wantPupil = 0.28f; tau = 0.45f;
        } else {
            // Wander: a new aim point every 3.4 seconds and a breathing pupil.
            int beat = (int) Math.floor(seconds / 3.4f);
            // The same beat gives the same aim every time; seeds 3n+1 and 3n+2 keep X and Y apart.
            wantX = (EyeGeometry.hash(beat * 3 + 1) * 2f - 1f) * 0.8f;
            wantY = -0.2f - EyeGeometry.hash(beat * 3 + 2) * 0.55f;
            wantPupil = 0.42f + 0.08f * (float) Math.sin(seconds * 0.4f);
            tau = 0.07f;
        }
        // Exponential easing that does not depend on frame rate: at dt 0.05, a tau of 0.07 gives k
        // ≈ 0.51 and a tau of 0.45 gives k ≈ 0.105.
        float k = 1f - (float) Math.exp(-dt / tau);
        lookX += (wantX - lookX) * k;
        lookY += (wantY - lookY) * k;
        // The pupil always uses its own 0.35 s constant, whatever tau the branch chose.
        pupil += (wantPupil - pupil) * (1f - (float) Math.exp(-dt / 0.35f));

        Pose p = POSE;
        p.bearing = state.bearing();
        p.elevation = Mth.lerp(focus, REST_ELEVATION, FOCUS_ELEVATION);
        // Opens wider while staring at this player or striking.
        p.open = openness(t) * (1f + stare + 0.08f * focus);
        p.lookX = lookX;
        p.lookY = lookY;
        p.pupil = pupil;
        // No flare without a strike, and it fades along with ending.
        p.flare = age < 0 ? 0f : smooth(FLARE_FROM, FLARE_TO, age) * (1f - ending);
        // Example: age 32 gives (32 - 14) / 36 = 0.5.
        p.ring = (age >= RING_AT && age < RING_AT + RING_TICKS) ? (age - RING_AT) / RING_TICKS : -1f;
        // Rain and thunder dim the glow; rain also softens the bruise.
        float rain = level.getRainLevel(partialTick);
        float thunder = level.getThunderLevel(partialTick);
        // Full rain and thunder give a glow of 0.5 and a bruise of 0.6.
        p.glow = 1f - 0.30f * rain - 0.20f * thunder;
        p.bruise = 1f - 0.40f * rain;
        p.time = seconds;
        return p;
    }

    /** Where the eye would have to look for the gazer to be screen centre. */
    private static float[] lookToward(Vec3 cam, Vec3 target) {
        // Uses the rest elevation, not the current pose, so the aim does not follow the strike.
        EyeGeometry.Frame f = EyeGeometry.frame(state.bearing(), REST_ELEVATION);
        // The eye is placed 600 blocks from the camera along the frame direction.
        Vec3 eye = cam.add(f.dir[0] * 600, f.dir[1] * 600, f.dir[2] * 600);
        Vec3 g = target.subtract(eye).normalize();
        // Projects the unit direction onto the frame's right and up axes; a gain of 4.5 means 0.1
        // to the right gives 0.45. Up is clamped to 0.6.
        float x = (float) (g.x * f.right[0] + g.y * f.right[1] + g.z * f.right[2]);
        float y = (float) (g.x * f.up[0] + g.y * f.up[1] + g.z * f.up[2]);
        return new float[] {Mth.clamp(x * 4.5f, -1, 1), Mth.clamp(y * 4.5f, -1, 0.6f)};
    }

    /*
     * ---- Rendering --------------------------------------------------------------
     *
     * The eye and the sky part of the beam are drawn in AFTER_SKY; the world part of
     * the beam and its ground effects in AFTER_WEATHER.
     */

    public static void onRenderStage(RenderLevelStageEvent event) {
        // Only the sky stage and the after-weather stage draw anything here.
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_SKY
                && stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.getInstance();
        if (!visible(mc)) return;

        Camera camera = event.getCamera();
        FogType fluid = camera.getFluidInCamera();
        // Nothing is drawn with the camera inside lava or powder snow.
        if (fluid == FogType.LAVA) return;
        if (fluid == FogType.POWDER_SNOW) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        boolean pack = Glow.pack();

        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // pose() runs only here, once per frame, so its wall-clock dt is measured between
            // frames.
            Pose p = pose(mc, partialTick, cam);
            List<Quad> sky = EyeGeometry.eye(p);
            Beam beam = beam(mc, partialTick, cam, p);
            // Only the sky part of the beam is kept in this pass; the world list is thrown away.
            if (beam != null) EyeGeometry.beam(beam, new ArrayList<>(), sky);
            PoseStack pose = new PoseStack();
            // Sky quads are transformed by the view matrix of this stage.
            pose.mulPose(event.getModelViewMatrix());
            draw(sky, pose.last(), pack);
            return;
        }

        // World pass: positions are already camera-relative, so an identity pose is used.
        Pose p = POSE;
        // Reuses POSE from the sky pass, so the world beam follows the same pupil axis as the eye.
        Beam beam = beam(mc, partialTick, cam, p);
        if (beam == null) return;
        List<Quad> world = new ArrayList<>();
        EyeGeometry.beam(beam, world, new ArrayList<>());

        float age = focusAge(mc.level.getGameTime() + partialTick);
        // -1 before age 30, then grows by 1 every 24 ticks with no upper limit; age 42 gives 0.5.
        float strike = age >= FALL_FROM + FALL_TICKS ? (age - FALL_FROM - FALL_TICKS) / 24f : -1f;
        float[] grid = ground(mc.level, beam, cam);
        // The lambda maps camera-relative x and z to a camera-relative ground height.
        EyeGeometry.ground(world, beam.foot, (x, z) -> groundY(grid, beam.foot, x, z), beam.bright,
                strike, p.time);

        // Identity pose, because world positions are already relative to the camera.
        draw(world, new PoseStack().last(), pack);
    }

    /** Geometry for this frame, or null when there is nothing worth drawing. Render-thread only. */
    @Nullable
    private static Beam beam(Minecraft mc, float partialTick, Vec3 cam, Pose p) {
        double t = mc.level.getGameTime() + partialTick;
        float age = focusAge(t);
        // Null with no strike (age -1), before the fall starts at 16 and after focusTicks + 30.
        if (age < FALL_FROM || age > state.focusTicks() + FADE) return null;
        float o = openness(t);
        if (o <= 0.01f) return null;

        Beam b = new Beam();
        Vec3 w = state.focus();
        // The foot is made relative to the camera.
        b.foot = new float[] {(float) (w.x - cam.x), (float) (w.y - cam.y), (float) (w.z - cam.z)};
        Frame f = EyeGeometry.frame(p.bearing, p.elevation);
        b.axis = EyeGeometry.pupilDirection(p, f);
        float fall = smooth(0, 1, (age - FALL_FROM) / FALL_TICKS);
        // 3000 at the start of the fall, 375 at fall 0.5, and 0 when it lands.
        b.from = 3000f * (float) Math.pow(1f - fall, 3);
        // Clip the world part where the beam leaves the sphere at 90% of the far plane.
        float far = 0.9f * mc.gameRenderer.getDepthFar();
        // For a unit-length axis, solves |foot + s·axis| = far; the larger root is where the beam
        // leaves the sphere. worldTo is 0 when the foot is outside the sphere or nothing
        // intersects.
        float ae = b.foot[0] * b.axis[0] + b.foot[1] * b.axis[1] + b.foot[2] * b.axis[2];
        float aa = b.foot[0] * b.foot[0] + b.foot[1] * b.foot[1] + b.foot[2] * b.foot[2];
        float disc = ae * ae - aa + far * far;
        b.worldTo = aa < far * far && disc > 0 ? Math.max(0, -ae + (float) Math.sqrt(disc)) : 0;
        float ending = smooth(state.focusTicks(), state.focusTicks() + FADE, age);
        // Width goes from 0.35 to 1 during the fall and down to 0.15 at full ending.
        b.width = (0.35f + 0.65f * fall) * (1f - 0.85f * ending);
        // Fully fallen and not ending, openness of 0.67 or more gives brightness equal to the
        // glow.
        b.bright = Math.min(1f, 0.4f + 0.6f * fall) * (1f - ending) * Math.min(1f, o * 1.5f) * p.glow;
        // Scrolls 22 units per second of pose time.
        b.flow = p.time * 22f;
        return b;
    }

    /** Ground height grid around the focus, cached for twenty ticks. */
    private static float[] ground(ClientLevel level, Beam beam, Vec3 cam) {
        Vec3 at = state.focus();
        long now = level.getGameTime();
        // The cached grid is reused while the focus stays the same and fewer than 20 ticks have
        // passed.
        if (groundGrid != null && at.equals(groundAt) && now - groundFor < 20) return groundGrid;
        groundGrid = new float[GRID * GRID];
        groundAt = at;
        groundFor = now;
        // Use the heightmap where it is close to the focus height; otherwise search a
        // few blocks around the focus height for a surface, falling back to the focus height.
        int baseY = Mth.floor(at.y);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < GRID; i++) for (int j = 0; j < GRID; j++) {
            // Index 16 lands on the focus, so offsets run from -32 to +32 blocks.
            int x = Mth.floor(at.x + (i - 16) * CELL);
            int z = Mth.floor(at.z + (j - 16) * CELL);
            float y = (float) at.y;
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Heightmap tops more than 6 blocks from the focus (a roof, an overhang) are ignored.
            // The scan runs from 4 above to 6 below for a solid block with air over it, and a miss
            // keeps the focus Y.
            if (Math.abs(top - baseY) > 6) {
                for (int dy = 4; dy >= -6; dy--) {
                    pos.set(x, baseY + dy, z);
                    if (!level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) {
                        y = baseY + dy + 1; break;
                    }
                }
            } else y = top;
            // Stored by i (x) then j (z); groundY reads the same layout.
            groundGrid[i * GRID + j] = y;
        }
        return groundGrid;
    }

    private static float groundY(float[] grid, float[] foot, float x, float z) {
        // Back to grid coordinates around the focus, where the middle of the grid sits
        // on the foot (the grid was sampled from `at`, and the foot is at - cam).
        Vec3 at = state.focus();
        // Camera Y, since foot[1] is at.y - cam.y.
        float camY = (float) (at.y - foot[1]);
        // Example: x = foot[0] + 3 gives gx = 17.5.
        float gx = (x - foot[0]) / CELL + 16f;
        float gz = (z - foot[2]) / CELL + 16f;
        // Clamping to 31.999 keeps i + 1 within the grid; points beyond it take edge heights.
        gx = Mth.clamp(gx, 0, GRID - 1.001f);
        gz = Mth.clamp(gz, 0, GRID - 1.001f);
        int i = (int) gx, j = (int) gz;
        float tx = gx - i, tz = gz - j;
        // Bilinear blend of the four surrounding samples.
        float h = grid[i * GRID + j] * (1 - tx) * (1 - tz) + grid[(i + 1) * GRID + j] * tx * (1 - tz)
                + grid[i * GRID + j + 1] * (1 - tx) * tz + grid[(i + 1) * GRID + j + 1] * tx * tz;
        // Back to camera-relative height.
        return h - camY;
    }

    private static void draw(List<Quad> quads, PoseStack.Pose pose, boolean pack) {
        // Empty lists return before fog is touched.
        if (quads.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = Immediate.buffers();
        // The fog start is saved before fog is switched off and restored at the end, so later
        // rendering keeps its fog.
        float fogStart = RenderSystem.getShaderFogStart();
        FogRenderer.setupNoFog();
        // One batch per texture sheet: the eye first, then the beam.
        for (int sheet = 0; sheet <= 1; sheet++) {
            RenderType type = Glow.type(sheet == 0 ? EYE_TEX : BEAM_TEX);
            VertexConsumer vc = null;
            for (Quad q : quads) {
                if (q.sheet != sheet) continue;
                // The buffer is fetched only once a quad for this sheet exists, so an empty sheet
                // ends no batch.
                if (vc == null) vc = buffers.getBuffer(type);
                // Each quad has four corners, with strides of 3 for xyz, 4 for rgba and 2 for uv.
                for (int c = 0; c < 4; c++)
                    Glow.vertex(vc, pose, q.xyz[c * 3], q.xyz[c * 3 + 1], q.xyz[c * 3 + 2],
                            q.rgba[c * 4], q.rgba[c * 4 + 1], q.rgba[c * 4 + 2], q.rgba[c * 4 + 3],
                            q.uv[c * 2], q.uv[c * 2 + 1], pack);
            }
            if (vc != null) buffers.endBatch(type);
        }
        RenderSystem.setShaderFogStart(fogStart);
    }

    /** Tint the fog toward a dark violet while the eye is open. */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (!visible(mc) || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        // At full openness the fog moves 30% toward violet; tiny amounts are skipped.
        float k = 0.3f * openness(mc.level.getGameTime() + event.getPartialTick());
        if (k <= 0.005f) return;
        event.setRed(Mth.lerp(k, event.getRed(), 0.16f));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.025f));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.11f));
    }

    /*
     * ---- Sound and particles ----------------------------------------------------
     */

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A paused game stops the particles and the pulse countdown.
        if (player == null || mc.level == null || mc.isPaused()) return;
        if (!visible(mc)) { stopHum(); return; }
        ClientLevel level = mc.level;
        // Whole ticks only, since this runs once per tick.
        double t = level.getGameTime();
        float age = focusAge(t);
        // True from the impact at age 30 until focusTicks, while the eye is more than slightly
        // open.
        boolean falling = age >= FALL_FROM + FALL_TICKS && age < state.focusTicks() && openness(t) > 0.05f;
        Vec3 foot = state.focus();

        RandomSource r = level.random;
        // Only players within 96 blocks of the foot get the effects and the hum.
        if (falling && player.position().distanceToSqr(foot) < 96 * 96) {
            if (!struck) {
                // The strike itself: a burst around the foot. Once.
                struck = true;
                // 60 END_ROD particles fly outward at 0.2 to 0.8 with a random upward push.
                for (int i = 0; i < 60; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double s = 0.2 + r.nextDouble() * 0.6;
                    level.addParticle(ParticleTypes.END_ROD, foot.x, foot.y + 0.3, foot.z,
                            Math.cos(a) * s, 0.05 + r.nextDouble() * 0.25, Math.sin(a) * s);
                }
            }
            // Sparks rising around the foot.
            for (int i = 0; i < 3; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double s = r.nextDouble() * 4.5;
                level.addParticle(ParticleTypes.END_ROD,
                        foot.x + Math.cos(a) * s, foot.y + r.nextDouble() * 2, foot.z + Math.sin(a) * s,
                        0, 0.12 + r.nextDouble() * 0.20, 0);
            }
            // On about half of all ticks, one dust particle appears 3 to 9 blocks from the foot.
            if (r.nextInt(2) == 0) {
                double a = r.nextDouble() * Math.PI * 2;
                double s = 3.0 + r.nextDouble() * 6.0;
                level.addParticle(new DustParticleOptions(new Vector3f(1f, 0.80f, 0.40f), 1.4f),
                        foot.x + Math.cos(a) * s, foot.y + 0.2, foot.z + Math.sin(a) * s, 0, 0.06, 0);
            }
            // A new Hum starts only when there is none or the previous one has stopped.
            if (hum == null || hum.isStopped()) { hum = new Hum(foot); mc.getSoundManager().play(hum); }
        } else stopHum();

        // Checks come every 500 to 899 ticks; a check that fails its openness or sky test waits
        // the full interval.
        if (--pulseIn <= 0) {
            pulseIn = 500 + r.nextInt(400);
            if (openness(t) > 0.8f && level.canSeeSky(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ())))
                mc.getSoundManager().play(SimpleSoundInstance.forAmbientAddition(OpenEyeSounds.PULSE.get()));
        }
    }

    private static void stopHum() {
        // Asks the hum to fade, and drops the reference only once it has stopped, so repeated
        // calls keep checking.
        if (hum != null) { hum.fade = true; if (hum.isStopped()) hum = null; }
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops the hum at once instead of fading it, and clears the grid cache and the frame
        // clock for the next world.
        state = OpenEyePayload.SHUT;
        groundGrid = null;
        lastNanos = 0;
        if (hum != null) { Minecraft.getInstance().getSoundManager().stop(hum); hum = null; }
    }

    /** Looping hum at the beam's foot, fading out once told to. */
    private static final class Hum extends AbstractTickableSoundInstance {
        /**
         * Set by stopHum; tick() then ramps the level down and stops.
         */
        boolean fade;
        /**
         * Ramped loudness; volume follows it but never drops below 0.01.
         */
        private float level;

        Hum(Vec3 at) {
            super(OpenEyeSounds.BEAM_HUM.get(), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Starts nearly silent; canStartSilent lets the sound manager play it anyway.
            this.volume = 0.01f;
            this.x = at.x; this.y = at.y + 1; this.z = at.z;
        }

        @Override public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            float want = fade ? 0f : 2.2f;
            // Moves 0.06 per tick, so reaching or leaving 2.2 takes about 37 ticks.
            level = Mth.approach(level, want, 0.06f);
            if (fade && level <= 0f) { stop(); return; }
            this.volume = Math.max(0.01f, level);
        }
    }
}
