package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.client.TentacleMesh;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws the Grafted Heart and its Root procedurally: a lobed blob for the
 * heart with vessels on top and a glow that flushes on each beat, and a disc
 * with bone hooks for the Root, joined to the heart by a sagging nerve.
 *
 * {@link #squeeze} turns the time since the last beat into a contraction and
 * recoil waveform, so the beat is smooth between ticks.
 */
public final class GraftedHeartDrawing {

    private GraftedHeartDrawing() {
    }

    static final ResourceLocation SKIN = Layers.texture("grafted_heart");
    static final ResourceLocation GLOW = Layers.texture("grafted_heart_glow");
    static final ResourceLocation VESSEL = Layers.texture("grafted_heart_vessel");
    static final ResourceLocation VESSEL_GLOW =
            Layers.texture("grafted_heart_vessel_glow");
    /** Texture for the Root's bone hooks. */
    static final ResourceLocation BONE =
            Layers.texture("heart_root_bone");

    /** Nominal radius of the heart. */
    private static final float R = 1.35F;

    /** Mesh resolution of the heart's blob along its first axis. */
    private static final int ARTERY = 20;

    // ---- the beat ----

    /**
     * Contraction strength for a heartbeat that is {@code sinceBeat} ticks old:
     * a full contraction over the first ten ticks, then a weaker recoil, and
     * nothing outside 0..26 ticks.
     */
    public static float squeeze(float sinceBeat) {
        final float b = sinceBeat;
        // Negative ages, such as the -1 passed when a Root has no heart, give no squeeze.
        if (b < 0.0F || b > 26.0F) {
            return 0.0F;
        }
        // Systole is a half sine that peaks at 1 at tick 5 and ends at tick 10. The recoil peaks
        // at 0.35 at tick 16 and ends at tick 22, so squeeze(5) = 1, squeeze(16) = 0.35, and ticks
        // 22..26 give 0.
        final float systole = b < 10.0F
                ? Mth.sin(b / 10.0F * 3.1415927F) : 0.0F;
        final float recoil = b > 10.0F && b < 22.0F
                ? 0.35F * Mth.sin((b - 10.0F) / 12.0F * 3.1415927F) : 0.0F;
        return systole + recoil;
    }

    /** How far the heart sits below its resting height for the given rise. */
    public static float sunk(float risen) {
        // A risen value of 0 puts the heart 6.5 blocks down, 0.5 puts it 3.25 down, and 1 puts it
        // at rest. HeartRootRenderer uses this to aim the nerve, so both stay in step.
        return (1.0F - risen) * 6.5F;
    }

    /**
     * Draw one heart: the lobed blob, its glow and three vessels, turned with
     * the entity's yaw and leaning slowly.
     *
     * @param yRot      the entity yaw the heart turns with
     * @param height    the entity hitbox height, for the body centre
     * @param seed      varies the surface noise so hearts differ
     * @param sinceBeat ticks since the heart last beat (drives the squeeze and glow)
     */
    public static void heart(final PoseStack pose, final Layers layers,
                             final float time, final byte state, final float age,
                             final float risen, final float sinceBeat,
                             final float hurt, final float yRot,
                             final float height, final int seed,
                             final int light) {

        // In state 2, dying ramps from 0 to 1 over the first 80 ticks.
        final float dying = state == 2
                ? Mth.clamp(age / 80.0F, 0.0F, 1.0F)
                : 0.0F;
        // While dying, the beat is replaced by a steady sine between 0 and 1. Its rate rises from
        // 1.2 to 3.2 radians per tick.
        final float squeeze = dying > 0.0F
                ? 0.5F + 0.5F * Mth.sin(time * (1.2F + dying * 2.0F))
                : GraftedHeartDrawing.squeeze(sinceBeat);
        // The red overlay shows whenever the heart is hurt or dying.
        final int overlay = OverlayTexture.pack(0.0F, hurt > 0.0F || dying > 0.0F);

        pose.pushPose();
        // the body centre, lowered by how far it has yet to rise.
        pose.translate(0.0F, height * 0.5F - sunk(risen), 0.0F);
        // turn with the body, then a slow lean and sway.
        pose.mulPose(Axis.YP.rotationDegrees(-yRot));
        pose.mulPose(Axis.ZP.rotationDegrees(-18.0F + 3.0F * Mth.sin(time * 0.03F)));
        pose.mulPose(Axis.XP.rotationDegrees(4.0F * Mth.sin(time * 0.023F + 1.0F)));
        // a hurt or dying heart shakes.
        if (dying > 0.0F || hurt > 0.0F) {
            // The shake reaches at most 0.12 blocks. Hurt alone counts at 70%, so a fresh hit
            // gives 0.084.
            final float a = 0.12F * Math.max(dying, hurt * 0.7F);
            pose.translate(
                    Mth.sin(time * 2.9F) * a,
                    Mth.sin(time * 2.1F + 1.0F) * a,
                    Mth.sin(time * 2.5F + 2.0F) * a);
        }
        // a dying heart swells.
        final float swell = 1.0F + 0.25F * dying * dying;
        // A fully dead heart is drawn 1.25 times its size.
        pose.scale(swell, swell, swell);

        final PoseStack.Pose p = pose.last();
        final float sq = squeeze;

        // ---- the tissue ----
        BlobMesh.draw(p, layers.solid(SKIN),
                (x, y, z) -> shape(x, y, z, sq, seed),
                ARTERY, 28, 0xFFFFFFFF, light, overlay);

        // ---- the glow: flushes on each beat and fades as the heart dies ----
        final float intensity = Mth.clamp(0.22F
                + 0.78F * (float) Math.exp(-sinceBeat / 7.0F), 0.0F, 1.0F)
                * (1.0F - dying * 0.6F);
        // The glow is 1.0 right at a beat and about 0.51 seven ticks later, with a floor of 0.22.
        // Full dying multiplies it by 0.4.
        final int g = (int) (255 * intensity);
        // The shell is 0.6% larger so it sits just outside the skin. 15728880 is full-bright
        // packed light, so the glow ignores the world's light.
        BlobMesh.draw(p, layers.eyes(GLOW),
                (x, y, z) -> shape(x, y, z, sq, seed) * 1.006F,
                ARTERY, 28, 0xFF000000 | g << 16 | g << 8 | g,
                15728880,
                OverlayTexture.NO_OVERLAY);

        // ---- the vessels rising from the top ----
        // three tubes of different thickness, pulsing out of phase. Control
        // points are in unit-radius units and scaled by `R`.
        final VertexConsumer vessel = layers.solid(VESSEL);
        // The three vessels get phases 0, 1.3 and 2.1, so their pulses never line up.
        vessel(p, vessel, light, overlay, time, 0.0F,
                new float[][] {
                        {0.10F, 1.00F, 0.10F},
                        {0.18F, 1.55F, 0.05F},
                        {-0.25F, 1.95F, 0.12F},
                        {-0.72F, 1.82F, 0.25F},
                }, 0.44F);
        vessel(p, vessel, light, overlay, time, 1.3F,
                new float[][] {
                        {0.35F, 0.95F, 0.45F},
                        {0.52F, 1.32F, 0.72F},
                        {0.62F, 1.52F, 0.95F},
                }, 0.34F);
        vessel(p, vessel, light, overlay, time, 2.1F,
                new float[][] {
                        {-0.45F, 0.95F, -0.40F},
                        {-0.55F, 1.25F, -0.62F},
                }, 0.30F);

        pose.popPose();
    }

    /**
     * Radius of the heart's surface in the direction (x, y, z): lobes on top,
     * a fuller underside, a crease, noise, and the squeeze of the beat.
     */
    static float shape(float x, float y, float z, float squeeze, int seed) {
        // The underside and the top are split by the sign of y so each can deform on its own.
        final float down = Math.max(0.0F, -y);
        final float up = Math.max(0.0F, y);
        float r = 1.0F + 0.5F * down * down + 0.1F * (1.0F - Math.abs(y));
        // two lobes on the upper side.
        r *= 1.0F + 0.22F * BlobMesh.bump(x, y, z, 0.45F, 0.72F, 0.12F, 0.08F)
                + 0.18F * BlobMesh.bump(x, y, z, -0.42F, 0.70F, -0.18F, 0.07F);
        // crease along the fold line, deepest on the underside.
        final float crease = x * 0.80F + z * 0.60F;
        // The crease is a Gaussian across the fold line. It falls to 1/e at about 0.11 from the
        // fold.
        r *= 1.0F - 0.07F * (float) Math.exp(-crease * crease / 0.012F)
                * (0.3F + down);
        // surface noise; the seed shifts the pattern.
        r *= 1.0F + 0.035F * Mth.sin(x * 7.0F + seed) * Mth.sin(z * 6.0F + seed * 0.7F)
                + 0.025F * Mth.sin(y * 9.0F + x * 3.0F);
        // the squeeze pulls the underside in and pushes the top out.
        r *= 1.0F - squeeze * 0.11F * (0.35F + 0.65F * down)
                + squeeze * 0.06F * up * up;
        // The bottom is widened a further 12%. At y = -1, ignoring the noise, lobes and squeeze:
        // 1.5 × 1.12 × 1.35 ≈ 2.27.
        return R * r * (1.0F + 0.12F * Math.max(0.0F, -y));
    }

    // one vessel: a straight-segment path through the control points, thinning
    // along its length and tapering at the tip, with a pulse running along it.
    private static void vessel(final PoseStack.Pose p, final VertexConsumer vc,
                               final int light, final int overlay,
                               final float time, final float phase,
                               final float[][] pts, final float radius) {

        final List<Vector3f> spine = new ArrayList<>();
        // Each segment gets 4 samples, and the final point is added after the loop. So n points
        // give 4(n - 1) + 1 spine points: 4 points give 13, and 2 points give 5.
        for (int i = 0; i < pts.length - 1; i++) {
            for (int s = 0; s < 4; s++) {
                final float t = s / 4.0F;
                spine.add(new Vector3f(
                        Mth.lerp(t, pts[i][0], pts[i + 1][0]),
                        Mth.lerp(t, pts[i][1], pts[i + 1][1]),
                        Mth.lerp(t, pts[i][2], pts[i + 1][2])).mul(R));
            }
        }
        final float[] last = pts[pts.length - 1];
        spine.add(new Vector3f(last[0], last[1], last[2]).mul(R));

        final float[] radii = new float[spine.size()];
        for (int i = 0; i < radii.length; i++) {
            // f runs from 0 at the base to 1 at the tip.
            final float f = i / (float) (radii.length - 1);
            // The pulse is ±6% and travels along the vessel. The radius falls linearly to 0.83 at
            // f = 0.85, then tapers from 0.83 to 0.25 over the last 15%, so the two pieces meet
            // without a step.
            final float pulse = 1.0F
                    + 0.06F * Mth.sin(time * 0.30F + phase - f * 4.0F);
            // thin slowly along the vessel, then taper sharply at the tip.
            radii[i] = radius * pulse * (f < 0.85F
                    ? 1.0F - 0.20F * f
                    : Mth.lerp((f - 0.85F) / 0.15F, 0.83F * 1.0F, 0.25F));
        }
        TentacleMesh.tube(p, vc, spine, radii, 9, 0xFFFFFFFF, light, overlay,
                0.0F, 1.5F);
    }

    // ---- the Root ----

    /**
     * Draw one Root: a flattened disc with five bone hooks around it and, when
     * the heart is known and the Root has risen, a nerve sagging up to the
     * heart. In state 2 the Root tears free: it shrinks and lifts, the hooks
     * vanish and the nerve snaps and fades.
     */
    public static void root(final PoseStack pose, final Layers layers,
                            final float time, final byte state, final float age,
                            final float risen, final float hurt, final int seed,
                            final int light, final float squeeze,
                            @Nullable final Vector3f toHeart,
                            final float sinceBeat) {

        // how far the Root has torn free: 0 intact, 1 fully torn.
        final float broken = state == 2
                ? Mth.clamp(age / 40.0F, 0.0F, 1.0F)
                : 0.0F;
        final int overlay = OverlayTexture.pack(0.0F, hurt > 0.0F || broken > 0.0F);

        pose.pushPose();
        // sunk while not yet risen, lifted as it tears free.
        final float sink = (1.0F - risen) * 1.6F;
        // A fully torn Root is lifted 1.4 blocks. The sink above moves an unrisen Root 1.6 blocks
        // down.
        final float tear = broken * 1.4F;

        // ---- the body: a soft disc swelling with the heart's beat ----
        pose.pushPose();
        pose.translate(0.0F, 0.35F - sink + tear, 0.0F);
        // A full beat swells the disc by 6%. A fully torn Root shrinks to 40%.
        final float breathe = (1.0F + 0.06F * squeeze) * (1.0F - 0.6F * broken);
        pose.scale(0.95F * breathe, 0.62F * breathe, 0.95F * breathe);
        BlobMesh.draw(pose.last(), layers.solid(SKIN),
                (x, y, z) -> 1.0F
                        + 0.12F * Mth.sin(x * 5.0F + seed)
                                * Mth.sin(z * 4.0F + seed * 0.3F)
                        + 0.10F * Math.max(0.0F, y),
                12, 16, 0xFFFFFFFF, light, overlay);
        pose.popPose();

        // ---- the hooks: bone claws arching out and down ----
        // dropped once the Root has almost torn free.
        if (broken < 0.95F) {
            for (int h = 0; h < 5; h++) {
                // The five hooks are 72° apart. The seed turns the whole ring by seed × 0.37
                // radians so Roots differ.
                final float a = h * (float) (Math.PI * 2.0D) / 5.0F + seed * 0.37F;
                final Vector3f dir = new Vector3f(Mth.cos(a), 0.0F, Mth.sin(a));
                final List<Vector3f> hook = new ArrayList<>();
                for (int i = 0; i <= 6; i++) {
                    final float f = i / 6.0F;
                    // A hook reaches from 0.7 to 1.6 out from the centre.
                    final float out = 0.7F + 0.9F * f;
                    // The height is 0.35 at the base, 0.55 halfway and -0.25 at the tip, so the
                    // claw arches up and then ends below its root.
                    final float up = 0.35F + 0.35F * Mth.sin(f * (float) Math.PI)
                            - 0.6F * f * f;
                    hook.add(new Vector3f(dir).mul(out)
                            .add(0.0F, up - sink + tear, 0.0F));
                }
                final float[] radii = new float[hook.size()];
                for (int i = 0; i < radii.length; i++) {
                    // The claw tapers from 0.16 at the base to 0.02 at the tip.
                    radii[i] = Mth.lerp(i / (float) (radii.length - 1), 0.16F, 0.02F);
                }
                TentacleMesh.tube(pose.last(), layers.solid(BONE), hook, radii,
                        6, 0xFFFFFFFF, light, overlay, 0.0F, 1.0F);
            }
        }

        // ---- the nerve: a sagging tube from the Root to the heart ----
        if (toHeart != null && risen > 0.05F) {
            // The nerve leaves from 0.8 above the Root's origin and moves with its sink and tear.
            final Vector3f from = new Vector3f(0.0F, 0.8F - sink + tear, 0.0F);
            final Vector3f to = new Vector3f(toHeart);
            // pull the far end horizontally back toward the Root, so the nerve
            // meets the heart's side rather than its middle.
            final Vector3f away = new Vector3f(-to.x, 0.0F, -to.z);
            // A heart straight above leaves no horizontal direction to normalise, so the end is
            // left in place.
            if (away.lengthSquared() > 1.0E-6F) {
                to.add(away.normalize().mul(0.8F));
            }
            final List<Vector3f> spine = new ArrayList<>();
            // There are 21 samples, at f = 0, 0.05, ..., 1.
            final float[] radii = new float[21];
            for (int i = 0; i <= 20; i++) {
                final float f = i / 20.0F;
                // The sag is zero at both ends. It is about -1.28 at the middle, and it is smaller
                // toward the heart.
                final float sag = -1.6F * Mth.sin(f * (float) Math.PI)
                        * (1.0F - 0.4F * f);
                final Vector3f q = new Vector3f(from).lerp(to, f)
                        .add((float) (0.15D * Math.sin(time * 0.05D + f * 3.0D)),
                                sag,
                                (float) (0.15D * Math.cos(time * 0.04D + f * 2.5D)));
                if (broken > 0.0F) {
                    // the nerve snaps at 55%: the far part draws in toward
                    // the heart, the near part drops.
                    final float snapAt = 0.55F;
                    // When fully torn, the tip is pulled 90% of the way onto the heart end, and
                    // the snap point drops 2 blocks.
                    if (f > snapAt) {
                        q.lerp(to, broken * (f - snapAt) / (1.0F - snapAt)
                                * 0.9F);
                    } else {
                        q.add(0.0F, -broken * 2.0F * f / snapAt, 0.0F);
                    }
                }
                spine.add(q);
                // a swelling that travels up the nerve after each beat.
                final float pulse = sinceBeat >= 0.0F && sinceBeat < 30.0F
                        ? (float) Math.exp(-Math.pow((f - sinceBeat / 20.0F)
                                * 5.0D, 2.0D))
                        : 0.0F;
                // The swelling centres at f = sinceBeat / 20, so it crosses the nerve in 20 ticks
                // and is off from 30 ticks on. While torn, the samples at f = 0.50, 0.55 and 0.60
                // thin to 30% to show the break.
                radii[i] = (0.26F + 0.08F * pulse)
                        * (broken > 0.0F && Math.abs(f - 0.55F) < 0.06F
                                ? 0.3F : 1.0F);
            }
            TentacleMesh.tube(pose.last(), layers.solid(VESSEL), spine, radii,
                    8, 0xFFFFFFFF, light, overlay, 0.0F, 4.0F);
            // the glow flushes on each beat and fades as the nerve tears.
            final float[] glowRadii = new float[radii.length];
            for (int i = 0; i < radii.length; i++) {
                // The glow tube is 2% thicker so it covers the solid nerve.
                glowRadii[i] = radii[i] * 1.02F;
            }
            // The brightness is at most 110, right at a beat. It settles near 16 long after, and a
            // fully torn nerve gives 0.
            final int g = (int) (110 * Mth.clamp(
                    0.15F + (float) Math.exp(-sinceBeat / 8.0F), 0.0F, 1.0F)
                    * (1.0F - broken));
            TentacleMesh.tube(pose.last(), layers.eyes(VESSEL_GLOW), spine,
                    glowRadii, 8, 0xFF000000 | g << 16 | g << 8 | g,
                    15728880, OverlayTexture.NO_OVERLAY, 0.0F, 4.0F);

        }

        pose.popPose();
    }
}
