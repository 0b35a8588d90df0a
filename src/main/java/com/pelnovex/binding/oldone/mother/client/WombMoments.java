/*
 * Draws three overlays on the screen edges through Rim: a one-shot moment armed by start, a
 * contraction while the mother's action is 1 in mode 2, and a pale flash when MotherClient reports
 * fade kind 2. All state is static and shared: start records the moment, its length, the start
 * tick and the level, and render reads it each frame, expiring the moment once its age passes
 * total or the level changes. Every frame's raw beat first goes through throb, which keeps a
 * decaying peak. The layers are then drawn in a fixed order between Rim.begin and Rim.end, with
 * veins adding branching strokes mirrored into the four corners.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.pelnovex.binding.oldone.client.Rim;
import com.pelnovex.binding.oldone.mother.MotherEntity;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Screen-edge overlays for the womb: a one-shot moment, the mother's
 * contraction and the stillness flash, all drawn through {@link Rim}.
 */
public final class WombMoments {
    /** Ticks at the end of a moment in which it fades out. */
    public static final int TAIL = 20;
    /** How far the held throb falls per tick. */
    static final float THROB_FALL = 0.05f;

    /**
     * Given to Rim as plain RGB colours; each draw passes its alpha separately.
     */
    static final int RED = 0x3A0508;
    static final int VEIN = 0x230205;
    static final int PALE = 0xC8C2C0;

    private WombMoments() {
    }

    /**
     * A negative kind means no moment is running; render and start are the only writers.
     */
    private static int kind = -1;
    /**
     * Starts at 1 so it stays positive before any moment; start always sets it to at least TAIL +
     * 1.
     */
    private static int total = 1;
    private static long startedAt;
    /**
     * Held weakly so a stale level is not kept alive; render compares it with the current level
     * and drops the moment when they differ.
     */
    private static WeakReference<ClientLevel> startedIn = new WeakReference<>(null);
    private static float throb;
    /**
     * Time of the last throb call; a negative value marks that throb has not run yet.
     */
    private static double membraneAt = -1;

    /** Arm a one-shot moment; it always lasts longer than its tail. */
    public static void start(int moment, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        kind = moment;
        // Keeps a body before the tail, e.g. start(m, 10) gives total 21, so the body (total -
        // TAIL) is at least 1 tick.
        total = Math.max(TAIL + 1, ticks);
        startedAt = mc.level.getGameTime();
        startedIn = new WeakReference<>(mc.level);
    }

    /** Moment 21 beats three times, every other moment twice. */
    public static int beatsOf(int moment) {
        return moment == 21 ? 3 : 2;
    }

    /**
     * Called once per frame with the partial tick; returns before Rim.begin when no layer is
     * active, so nothing is drawn.
     */
    static void render(GuiGraphics g, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A moment started in another level is cancelled before its age is read, because game time
        // there is not comparable.
        if (kind >= 0 && startedIn.get() != mc.level) kind = -1;
        MotherEntity m = MotherClient.mother();
        long time = mc.level.getGameTime();
        // Fractional age in ticks, e.g. started at 100, now 130 with pt 0.5, gives 30.5.
        float age = time - startedAt + pt;
        if (kind >= 0 && age > total) kind = -1;
        boolean contracting = m != null
                && m.action() == 1 && m.mode() == 2;
        // stillFlash is read again in the stillness call with the same pt, so both reads see the
        // same value.
        boolean still = MotherClient.fadeKind() == 2
                && MotherClient.stillFlash(pt) > 0;
        if (kind < 0 && !contracting && !still) return;

        // Without a mother in view, a running moment paces its own beats.
        float raw = m != null ? Math.min(1f, m.beat(pt))
                : (kind >= 0 ? ownBeat(age, total, beatsOf(kind)) : 0f);
        // Called on every frame that gets past the early return, so membraneAt follows frame time.
        float beat = throb(raw, (double) time + pt);

        int h = g.guiHeight();
        Rim.begin(g);
        // Layer order matters: later bands are drawn over earlier ones, so the pale stillness band
        // sits on top.
        if (kind >= 0) felt(age, total, beat, h);
        if (contracting) contraction(m.actionAge(pt), beat, h);
        if (still) stillness(beat, MotherClient.stillFlash(pt), h);
        Rim.end(false);
    }

    /** Holds the highest recent beat and lets it fall by THROB_FALL per tick;
     *  the first call, or a jump back in time, takes the beat as it is. */
    static float throb(float beat, double now) {
        double since = now - membraneAt;
        // On the first call or a jump back of more than 40 ticks, dt is huge, so the held value
        // falls far below any beat and the beat is taken as it is; smaller backward steps count as
        // zero time.
        float dt = (membraneAt < 0 || since < -40) ? Float.MAX_VALUE : (float) Math.max(0, since);
        membraneAt = now;
        // E.g. throb 0.8, 2.5 ticks later, beat 0.3: 0.8 - 0.05 * 2.5 = 0.675, which beats 0.3, so
        // 0.675 is held.
        throb = Math.max(beat, throb - THROB_FALL * dt);
        return throb;
    }

    /** Spreads the given number of beats evenly over the moment before its tail. */
    static float ownBeat(float age, int total, int beats) {
        // E.g. total 100 with 2 beats: period (100 - 20) / 2 = 40, so pulses start at ages 0 and
        // 40, each with its envelope input scaled by TAIL.
        float period = (float) (total - TAIL) / beats;
        float pulse = 0;
        for (int k = 0; k < beats; k++) {
            pulse = Math.max(pulse, MotherEntity.envelope((age - k * period) / TAIL));
        }
        return Math.min(1f, pulse);
    }

    static void felt(float age, int total, float pulse, int h) {
        float body = total - TAIL;
        // Product of a Rim.smooth over ages 0 to 4 and one minus a Rim.smooth from body to total,
        // so the overlay comes in over the first ticks and goes out during the tail.
        float held = Rim.smooth(0f, 4f, age) * (1f - Rim.smooth(body, total, age));
        if (held <= 0) return;
        // The beat's share is faded out across body - 4 to body + 6 so pulses stop before the tail
        // ends.
        float p = pulse * (1f - Rim.smooth(body - 4f, body + 6f, age));

        Rim.band((side, t) -> h * (0.060f + 0.020f * p),
                s -> RED, (0.10f + 0.50f * p) * held, Rim.SOFT);
        // Vein growth is 85% age across the body and 15% pulse, capped at 1, so veins spread
        // steadily and twitch with each beat.
        veins(Math.min(1f, 0.85f * Rim.smooth(0f, body, age) + 0.15f * p), 0.72f * held, h);
    }

    static void contraction(float age, float beat, int h) {
        // Zero until action age 60, then decays with a 10-tick constant: age 70 gives e^-1, about
        // 0.37.
        float squeeze = age >= 60 ? (float) Math.exp(-(age - 60) / 10f) : 0f;
        // E.g. beat 1 at age 60: 0.30 * 1 * 1 + 0.45 * 1 = 0.75, clamped to 0.50.
        float a = Mth.clamp(0.30f * beat * (0.60f + 0.40f * Math.min(1f, age / 60f))
                + 0.45f * squeeze, 0f, 0.50f);
        // Skips a band too faint to see.
        if (a <= 0.005f) return;
        Rim.band((side, t) -> h * (0.055f + 0.035f * squeeze),
                s -> RED, a, Rim.SOFT);
        // Veins appear only while the squeeze is strong and shrink back as it decays.
        if (squeeze > 0.02f) veins(0.40f * squeeze, 0.55f * squeeze, h);
    }

    /** The beat's red band, if any, under a pale band that follows the stillness flash. */
    static void stillness(float beat, float pale, int h) {
        if (beat > 0.01f) Rim.band((side, t) -> h * (0.060f + 0.020f * beat),
                s -> RED, 0.45f * beat, Rim.SOFT);
        Rim.band((side, t) -> h * 0.07f,
                s -> PALE, 0.22f * pale, Rim.SOFT);
    }

    /**
     * g is the growth limit compared with each triple's progress; alpha is the stroke opacity at
     * the vein root.
     */
    static void veins(float g, float alpha, int h) {
        if (g <= 0 || alpha <= 0.005f) return;
        int w = Rim.width();
        for (int corner = 0; corner < 4; corner++) {
            // Corner 0 keeps the table as is; 1 mirrors x, 2 mirrors both, 3 mirrors y.
            float sx = corner == 1 || corner == 2 ? -1f : 1f;
            float sy = corner >= 2 ? -1f : 1f;
            // The origin moves to the screen edge that a mirrored axis grows from, e.g. corner 2
            // starts at (w, h).
            float ox = sx > 0 ? 0 : w, oy = sy > 0 ? 0 : h;
            // NaN triples separate the polylines; segments touching them are skipped,
            // and segments beyond the growth g are cut short or left out.
            for (int i = 0; i + 5 < VEINS.length; i += 3) {
                float l0 = VEINS[i + 2], l1 = VEINS[i + 5];
                if (Float.isNaN(l0) || Float.isNaN(l1) || l0 >= g) continue;
                // Fraction of a segment that g crosses, e.g. l0 0.5, l1 0.6, g 0.55 gives f 0.5.
                float f = l1 <= g ? 1f : (g - l0) / (l1 - l0);
                // Both coordinates are scaled by the screen height, so the veins keep their shape
                // on wide screens.
                float x0 = ox + sx * VEINS[i] * h, y0 = oy + sy * VEINS[i + 1] * h;
                float x1 = ox + sx * Mth.lerp(f, VEINS[i], VEINS[i + 3]) * h;
                float y1 = oy + sy * Mth.lerp(f, VEINS[i + 1], VEINS[i + 4]) * h;
                float lEnd = Mth.lerp(f, l0, l1);
                // Width tapers from 1.4 at progress 0 to 0.49 at progress 1, and alpha falls to
                // 60% along the vein.
                Rim.stroke(x0, y0, x1, y1,
                        1.4f * (1f - 0.65f * l0), 1.4f * (1f - 0.65f * lEnd), VEIN,
                        alpha * (1f - 0.40f * l0), alpha * (1f - 0.40f * lEnd));
            }
        }
    }

    /** Vein polylines for the top-left corner, mirrored to the other corners, as
     *  {@code x,y,progress} triples with x and y in screen heights. A NaN triple
     *  ends a polyline; progress 0..1 decides how far a vein is drawn. */
    static final float[] VEINS = {
        0.1918F, 0.1294F, 0.7701F, 0.2043F, 0.1208F, 0.8228F, 0.2176F, 0.1134F, 0.8755F,
        Float.NaN, Float.NaN, Float.NaN, 0.1390F, 0.1252F, 0.5839F, 0.1568F, 0.1237F, 0.6460F, 0.1746F, 0.1247F, 0.7080F,
        0.1918F, 0.1294F, 0.7701F, Float.NaN, Float.NaN, Float.NaN, 0.1905F, 0.1908F, 0.8759F, 0.2082F, 0.1930F, 0.9380F, 0.2259F, 0.1952F, 1.0000F,
        Float.NaN, Float.NaN, Float.NaN, 0.0000F, 0.0350F, 0.0000F, 0.0199F, 0.0418F, 0.0730F, 0.0382F, 0.0521F, 0.1460F, 0.0566F, 0.0621F, 0.2190F,
        0.0727F, 0.0757F, 0.2920F, 0.0918F, 0.0844F, 0.3650F, 0.1099F, 0.0950F, 0.4380F, 0.1253F, 0.1093F, 0.5109F, 0.1390F, 0.1252F, 0.5839F,
        0.1501F, 0.1431F, 0.6569F, 0.1607F, 0.1611F, 0.7299F, 0.1752F, 0.1764F, 0.8029F, 0.1905F, 0.1908F, 0.8759F,
        Float.NaN, Float.NaN, Float.NaN, 0.0835F, 0.1353F, 0.2920F, 0.0960F, 0.1480F, 0.3540F, 0.1089F, 0.1604F, 0.4161F, 0.1205F, 0.1739F, 0.4781F,
        Float.NaN, Float.NaN, Float.NaN, 0.0000F, 0.1300F, 0.0000F, 0.0209F, 0.1325F, 0.0730F, 0.0418F, 0.1339F, 0.1460F, 0.0626F, 0.1371F, 0.2190F,
        0.0835F, 0.1353F, 0.2920F, 0.1044F, 0.1367F, 0.3650F, 0.1251F, 0.1331F, 0.4380F, 0.1461F, 0.1325F, 0.5109F, 0.1666F, 0.1369F, 0.5839F,
        0.1876F, 0.1383F, 0.6569F, Float.NaN, Float.NaN, Float.NaN, 0.1040F, 0.2333F, 0.3650F, 0.1172F, 0.2453F, 0.4270F, 0.1310F, 0.2566F, 0.4891F,
        Float.NaN, Float.NaN, Float.NaN, 0.0000F, 0.2300F, 0.0000F, 0.0203F, 0.2352F, 0.0730F, 0.0413F, 0.2364F, 0.1460F, 0.0621F, 0.2338F, 0.2190F,
        0.0830F, 0.2317F, 0.2920F, 0.1040F, 0.2333F, 0.3650F, 0.1250F, 0.2340F, 0.4380F, Float.NaN, Float.NaN, Float.NaN,
        0.1601F, 0.0532F, 0.5292F, 0.1697F, 0.0649F, 0.5819F, 0.1767F, 0.0784F, 0.6347F, Float.NaN, Float.NaN, Float.NaN,
        0.0713F, 0.0544F, 0.2190F, 0.0892F, 0.0550F, 0.2810F, 0.1067F, 0.0517F, 0.3431F, 0.1245F, 0.0530F, 0.4051F, 0.1423F, 0.0548F, 0.4672F,
        0.1601F, 0.0532F, 0.5292F, 0.1778F, 0.0511F, 0.5912F, Float.NaN, Float.NaN, Float.NaN,
        0.1522F, 0.1199F, 0.5839F, 0.1694F, 0.1246F, 0.6460F, 0.1871F, 0.1270F, 0.7080F, 0.2050F, 0.1275F, 0.7701F,
        Float.NaN, Float.NaN, Float.NaN, 0.1681F, 0.1336F, 0.6569F, 0.1691F, 0.1515F, 0.7190F, 0.1718F, 0.1691F, 0.7810F,
        Float.NaN, Float.NaN, Float.NaN, 0.1806F, 0.1505F, 0.7299F, 0.1983F, 0.1529F, 0.7920F, 0.2161F, 0.1524F, 0.8540F,
        Float.NaN, Float.NaN, Float.NaN, 0.0400F, 0.0000F, 0.0000F, 0.0500F, 0.0184F, 0.0730F, 0.0587F, 0.0376F, 0.1460F, 0.0713F, 0.0544F, 0.2190F,
        0.0856F, 0.0697F, 0.2920F, 0.1005F, 0.0846F, 0.3650F, 0.1181F, 0.0960F, 0.4380F, 0.1367F, 0.1057F, 0.5109F, 0.1522F, 0.1199F, 0.5839F,
        0.1681F, 0.1336F, 0.6569F, 0.1806F, 0.1505F, 0.7299F, 0.1905F, 0.1690F, 0.8029F, 0.2040F, 0.1851F, 0.8759F,
        Float.NaN, Float.NaN, Float.NaN, 0.1679F, 0.1330F, 0.4781F, 0.1569F, 0.1434F, 0.5308F, 0.1451F, 0.1530F, 0.5836F,
        Float.NaN, Float.NaN, Float.NaN, 0.1777F, 0.0813F, 0.2920F, 0.1703F, 0.0975F, 0.3540F, 0.1673F, 0.1151F, 0.4161F, 0.1679F, 0.1330F, 0.4781F,
        Float.NaN, Float.NaN, Float.NaN, 0.1851F, 0.1009F, 0.3650F, 0.2014F, 0.1081F, 0.4270F, 0.2178F, 0.1152F, 0.4891F, 0.2322F, 0.1257F, 0.5511F,
        Float.NaN, Float.NaN, Float.NaN, 0.1977F, 0.1409F, 0.5109F, 0.1866F, 0.1549F, 0.5730F, 0.1766F, 0.1697F, 0.6350F,
        Float.NaN, Float.NaN, Float.NaN, 0.1600F, 0.0000F, 0.0000F, 0.1603F, 0.0210F, 0.0730F, 0.1660F, 0.0412F, 0.1460F, 0.1694F, 0.0619F, 0.2190F,
        0.1777F, 0.0813F, 0.2920F, 0.1851F, 0.1009F, 0.3650F, 0.1903F, 0.1212F, 0.4380F, 0.1977F, 0.1409F, 0.5109F, 0.2063F, 0.1601F, 0.5839F,
        0.2130F, 0.1799F, 0.6569F, Float.NaN, Float.NaN, Float.NaN, 0.2746F, 0.0618F, 0.2190F, 0.2629F, 0.0753F, 0.2810F, 0.2494F, 0.0870F, 0.3431F,
        Float.NaN, Float.NaN, Float.NaN, 0.2709F, 0.0825F, 0.2920F, 0.2568F, 0.0935F, 0.3540F, 0.2423F, 0.1038F, 0.4161F, Float.NaN, Float.NaN, Float.NaN,
        0.2680F, 0.1033F, 0.3650F, 0.2760F, 0.1192F, 0.4270F, 0.2836F, 0.1354F, 0.4891F, Float.NaN, Float.NaN, Float.NaN,
        0.2700F, 0.0000F, 0.0000F, 0.2764F, 0.0200F, 0.0730F, 0.2773F, 0.0410F, 0.1460F, 0.2746F, 0.0618F, 0.2190F, 0.2709F, 0.0825F, 0.2920F, 0.2680F, 0.1033F, 0.3650F, 0.2628F, 0.1236F, 0.4380F, Float.NaN, Float.NaN, Float.NaN,
        0.0000F, 0.0000F, 0.0000F, 0.0155F, 0.0141F, 0.0730F, 0.0288F, 0.0304F, 0.1460F,
        0.0381F, 0.0493F, 0.2190F, 0.0514F, 0.0655F, 0.2920F, 0.0612F, 0.0841F, 0.3650F, 0.0692F, 0.1035F, 0.4380F, 0.0762F, 0.1233F, 0.5109F, 0.0821F, 0.1435F, 0.5839F,
        0.0905F, 0.1627F, 0.6569F, 0.0986F, 0.1821F, 0.7299F, 0.1101F, 0.1996F, 0.8029F, 0.1248F, 0.2146F, 0.8759F, 0.1425F, 0.2260F, 0.9489F,
        Float.NaN, Float.NaN, Float.NaN
    };
}
