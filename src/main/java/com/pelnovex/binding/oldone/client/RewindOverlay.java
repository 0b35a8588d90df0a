package com.pelnovex.binding.oldone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.oldone.OldOneSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client overlay for the rewind: a clock face whose hands wind back during the warning,
 * a colour fringe around the screen edge on the snap, and streaks of light in the world
 * along each rewound path.
 */
public final class RewindOverlay
{
    private RewindOverlay() {}

    // ── Streaks ────────────────────────────────────────────────────────────────────────────────

    private static final class Streak
    {
        final Vec3 from;
        final Vec3 to;
        int age;

        Streak(Vector3f from, Vector3f to)
        {
            // Copies the components, so later changes to the given vectors don't move the streak.
            this.from = new Vec3(from.x, from.y, from.z);
            this.to = new Vec3(to.x, to.y, to.z);
        }
    }

    static final int MARKS = 0xd2b8ff;
    static final int TWELVE = 0xffc24c;
    static final int HANDS = 0xffd98a;
    static final int SHADE = 0x120a1e;
    static final int DUSK = 0x6a38b0;
    /** Colours of the snap fringe, cycled around the screen edge. */
    public static final int[] IRIS = {0xa070ff, 0x4fd6e0, 0xffc24c, 0xff7fb0};
    /** Texture of the world-space streaks. */
    private static final ResourceLocation STREAK =
        ResourceLocation.fromNamespaceAndPath("binding", "textures/misc/oldone/rewind_streak.png");
    private static final int STREAK_LIFE = 30;
    /** Ticks past {@linkplain #warnTotal the warning's count} that the ticking still sounds;
     * the clock face starts fading out after. */
    private static final int WAIT = 8;
    /** Ticks past the warning's count until the clock face is gone. */
    private static final int LINGER = 30;
    /** Ticks the snap lasts. */
    public static final int SNAP_LIFE = 6;

    // ── Warning: the dusk ─────────────────────────────────────────────────────────────────────

    private static int warnTotal = 1;
    /**
     * -1 means no warning or snap is running.
     */
    private static int warnAge = -1;
    private static int snapAge = -1;
    private static boolean warned;
    private static float nextTick;
    /** Minute hand angle in radians, this tick and the last. */
    private static float hands, handsO;
    private static final List<Streak> STREAKS = new ArrayList<>();

    static void warn(int ticks)
    {
        // At least 1, so warnAge / warnTotal never divides by zero.
        warnTotal = Math.max(1, ticks);
        warnAge = 0;
        nextTick = 0;
        // A new warning cancels a running snap.
        snapAge = -1;
    }

    static void snap(Vector3f from, Vector3f to)
    {
        // Remember whether a warning was running, so its clock face fades out with the snap.
        warned = warnAge >= 0;
        warnAge = -1;
        snapAge = 0;
        STREAKS.add(new Streak(from, to));
        Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI((SoundEvent) OldOneSounds.YOG_REWIND.get(), 1.0F, 0.9F));
    }

    static void streak(Vector3f from, Vector3f to)
    {
        STREAKS.add(new Streak(from, to));
    }

    // ── Sim ────────────────────────────────────────────────────────────────────────────────────

    public static void onClientTick(ClientTickEvent.Post event)
    {
        var mc = Minecraft.getInstance();
        // Streaks stop ageing too while paused.
        if (mc.isPaused()) return; // a paused client turns no hands
        // Kept before hands moves so render can interpolate between the two.
        handsO = hands;
        if (warnAge >= 0)
        {
            float p = Math.min(1F, warnAge / (float) warnTotal);
            // Sounds stop after warnTotal + WAIT, but the hands keep turning through LINGER.
            if (--nextTick <= 0 && warnAge <= warnTotal + WAIT)
            {
                // ticks come faster, higher and louder as the warning runs out
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    (SoundEvent) OldOneSounds.YOG_REWIND_TICK.get(), 0.85F + 0.5F * p, 0.45F + 0.5F * p));
                // Adding to nextTick rather than setting it keeps the fractional overshoot. The
                // gap shrinks from 9 ticks at p=0 to 1.2 at p=1. At p=0.5, 0.5^1.3 ≈ 0.406 gives
                // about 5.8 ticks.
                nextTick += Mth.lerp((float) Math.pow(p, 1.3), 9F, 1.2F);
            }
            hands -= handsStep(p);
            // p is clamped to 1 past warnTotal, so the hands spin at full speed until the face is
            // gone.
            if (++warnAge > warnTotal + LINGER) warnAge = -1;
        }
        else if (snapAge >= 0)
        {
            // Settle the hands on the nearest full revolution.
            hands = Mth.lerp(0.6F, hands, Math.round(hands / Mth.TWO_PI) * Mth.TWO_PI);
        }
        // snapAge runs 1..6, then becomes -1 on the seventh tick.
        if (snapAge >= 0 && ++snapAge > SNAP_LIFE) snapAge = -1;
        var it = STREAKS.iterator();
        while (it.hasNext())
        {
            // A streak is removed on the tick its age reaches 31.
            if (++it.next().age > STREAK_LIFE) it.remove();
        }
        // Leaving the world drops all running effects.
        if (mc.level == null)
        {
            STREAKS.clear();
            snapAge = warnAge = -1;
        }
    }

    /** Radians the minute hand winds back per tick, faster as the warning nears its end. */
    static float handsStep(float p)
    {
        // 0.04 rad at p=0, 0.145 at p=0.5 and 0.46 at p=1.
        return 0.04F + 0.42F * p * p;
    }

    // ── The draw ───────────────────────────────────────────────────────────────────────────────

    public static void render(GuiGraphics g, DeltaTracker delta)
    {
        boolean warning = warnAge >= 0;
        boolean snapping = snapAge >= 0;
        if (!warning && !snapping) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float turn = Mth.lerp(pt, handsO, hands);
        RenderSystem.enableBlend();
        // Depth testing and depth writes are off so the overlay is never clipped. They are
        // restored below.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        if (warning || warned)
        {
            // Full strength until warnTotal + WAIT, then fading to zero by warnTotal + LINGER.
            float linger = warning ? 1F - Rim.smooth(warnTotal + WAIT, warnTotal + LINGER, warnAge + pt) : 1F;
            Rim.begin(g);
            // After a snap the face holds at full progress, since p only comes from a running
            // warning.
            draw(warning ? Math.min(1F, (warnAge + pt) / warnTotal) : 1F,
                snapping ? snapAge + pt : -1F, turn, linger, g.guiHeight());
            Rim.end(false);
        }
        if (snapping)
        {
            // The snap fringe, drawn over the clock face.
            Rim.begin(g);
            fringe(snapAge + pt, g.guiHeight());
            Rim.end(true);
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * The warning: the edge darkens, and the clock's hands turn.
     *
     * @param p    warning progress, 0 at its start and 1 at its end
     * @param snap ticks since the snap, or -1 without one
     */
    static void draw(float p, float snap, float turn, float fade, int h)
    {
        float fadeIn = Rim.smooth(0F, 0.35F, p);
        // Falls linearly over the snap. At snap tick 3 it is 0.5.
        float after = (snap < 0 ? 1F : Math.max(0F, 1F - snap / SNAP_LIFE)) * fade;
        float dusk = (0.10F + 0.08F * Rim.smooth(0.4F, 1F, p)) * fadeIn * after;
        Rim.band((side, t) -> h * 0.055F, s -> DUSK, dusk, Rim.SOFT);
        float cx = Rim.width() / 2F;
        float cy = h / 2F;
        float r = h * 0.075F;
        float a = fadeIn * after;
        // shadow and face ring...
        Rim.ring(cx, cy, r, 2.4F, SHADE, 0.22F * a);
        Rim.ring(cx, cy, r, 0.8F, MARKS, 0.30F * a);
        // ...twelve marks, every third longer, the top one highlighted...
        for (int k = 0; k < 12; k++)
        {
            // The -0.25 turn puts k=0 at the top, because GUI y grows downward.
            float angle = (k / 12F - 0.25F) * Mth.TWO_PI;
            boolean quarter = k % 3 == 0;
            float length = h * (quarter ? 0.026F : 0.017F);
            float thick = quarter ? 1.5F : 1.1F;
            // Each mark is centred half its length inside the ring, so its outer end meets the
            // ring.
            float at = r - length / 2F;
            float x = cx + Mth.cos(angle) * at, y = cy + Mth.sin(angle) * at;
            Rim.mark(x, y, angle, length + 1F, thick + 1.2F, SHADE, 0.30F * a);
            Rim.mark(x, y, angle, length, thick, k == 0 ? TWELVE : MARKS, 0.62F * a);
        }
        // ...and the minute hand, with an hour hand turning twelve times slower
        float inner = h * 0.028F;
        // The -HALF_PI makes turn 0 point at twelve. Decreasing turn winds the hand
        // counter-clockwise on screen.
        hand(cx, cy, turn - Mth.HALF_PI, inner, r - 2.5F, 1.4F, 0.80F * a);
        hand(cx, cy, turn / 12F - Mth.HALF_PI, inner, r * 0.62F, 2.1F, 0.72F * a);
    }

    private static void hand(float cx, float cy, float angle, float from, float to, float thick, float alpha)
    {
        float c = Mth.cos(angle), s = Mth.sin(angle);
        Rim.stroke(cx + c * from, cy + s * from, cx + c * to, cy + s * to, thick + 1.2F, thick * 0.5F + 1.2F,
            SHADE, 0.35F * alpha, 0.35F * alpha);
        Rim.stroke(cx + c * from, cy + s * from, cx + c * to, cy + s * to, thick, thick * 0.5F, HANDS, alpha, alpha);
    }

    /** A colour fringe around the screen edge that fades out over the snap. */
    static void fringe(float snap, int h)
    {
        float k = Math.max(0F, 1F - snap / SNAP_LIFE);
        if (k <= 0) return;
        // Alpha goes with k², so it drops quickly. At snap tick 3 it is 0.45 × 0.25 ≈ 0.11.
        Rim.band((side, t) -> h * 0.022F, s -> Rim.cycle(IRIS, s * 0.75F),
            0.45F * k * k, Rim.SOFT);
    }

    // ── 3D: the streaks of light ───────────────────────────────────────────────────────────────

    public static void onRenderStage(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || STREAKS.isEmpty()) return;
        Minecraft.getInstance();
        var cam = event.getCamera().getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean pack = Glow.pack();
        var buffers = Immediate.buffers();
        var vc = buffers.getBuffer(Glow.type(STREAK));
        for (var s : STREAKS) streak(vc, s, cam, s.age + pt, pack);
        // Flushes this render type so the streaks draw during this stage.
        buffers.endBatch(Glow.type(STREAK));
    }

    /** One trail: a point of light walks the path in ~5 ticks, leaving a sliver
     * that fades over {@link #STREAK_LIFE}. */
    private static void streak(VertexConsumer vc, Streak s, Vec3 cam, float age, boolean pack)
    {
        Vec3 d = s.to.subtract(s.from);
        double len = d.length();
        // Paths shorter than 0.2 blocks are skipped, which also keeps the division below away from
        // tiny lengths.
        if (len < 0.2) return;
        Vec3 t = d.scale(1 / len);
        // The head reaches the end of the path at age 5.
        float head = Math.min(1F, age / 5F); // how far the leader has walked
        // Full brightness until age 4, gone by age 30.
        float fade = 1F - Glow.smoothstep(4F, STREAK_LIFE, age);
        // One segment per 1.5 blocks, clamped to 4..40. A 30-block path gets 20 segments.
        int steps = Mth.clamp((int) (len / 1.5), 4, 40);
        Vec3 lastA = null, lastB = null;
        float lastC = 0, lastU = 0;
        for (int k = 0; k <= steps; k++)
        {
            float f = k / (float) steps;
            Vec3 p = s.from.add(d.scale(f)).subtract(cam);
            // Perpendicular to both the path and the line to the camera, so the ribbon faces the
            // viewer. It falls back to straight up when the camera lies on the path's line.
            Vec3 side = t.cross(p);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : side.normalize();
            // Thickest and brightest at the head, thinner and dimmer behind it.
            float glow = f <= head ? 0.45F + 0.55F * (float) Math.exp(-(head - f) * 6) : 0F;
            float width = 0.28F + 0.30F * glow;
            Vec3 a = p.add(side.scale(width)), b = p.subtract(side.scale(width));
            float c = glow * fade;
            // One texture repeat per 3 blocks, scrolling 0.2 per tick.
            float u = (float) (len * f / 3.0) - age * 0.2F;
            // The first sample only seeds the previous pair. Each later sample closes a quad with
            // it.
            if (lastA != null)
            {
                // Fading darkens the colour, while alpha stays 1.
                Glow.vertex(vc, (float) lastA.x, (float) lastA.y, (float) lastA.z, 0.7F * lastC, 0.5F * lastC, 1F * lastC, 1F, lastU, 0F, pack);
                Glow.vertex(vc, (float) a.x, (float) a.y, (float) a.z, 0.7F * c, 0.5F * c, 1F * c, 1F, u, 0F, pack);
                Glow.vertex(vc, (float) b.x, (float) b.y, (float) b.z, 0.7F * c, 0.5F * c, 1F * c, 1F, u, 1F, pack);
                Glow.vertex(vc, (float) lastB.x, (float) lastB.y, (float) lastB.z, 0.7F * lastC, 0.5F * lastC, 1F * lastC, 1F, lastU, 1F, pack);
            }
            lastA = a;
            lastB = b;
            lastC = c;
            lastU = u;
        }
    }
}
