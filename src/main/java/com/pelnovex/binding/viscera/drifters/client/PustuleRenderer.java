package com.pelnovex.binding.viscera.drifters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.EyeballMesh;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.viscera.drifters.PustuleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws a pustule in three layers: trailing threads, a bile pocket with bubbles, and the membrane
 * sac. The bile and the sac each get a second, additive, full-bright glow pass.
 */
public class PustuleRenderer extends EntityRenderer<PustuleEntity> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/pustule.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/pustule_glow.png");

    /** Texture regions of the shared pustule sheet: sac, bile, bile surface, bubble highlights. */
    private static final float[] SAC = {0f, 0f, 1f, 0.5f};
    private static final float[] BILE = {0f, 0.5f, 0.5f, 0.75f};
    private static final float[] SURFACE = {0.5f, 0.5f, 0.75f, 0.75f};
    private static final float[] BUBBLE = {0.75f, 0.5f, 0.875f, 0.625f};
    private static final float THREAD_V0 = 0.75f;
    private static final float THREAD_V1 = 1f;

    private static final float R = 0.4f;
    private static final int THREADS = 5;

    // Reference axes for orienting the bile and bubble caps.
    private static final Vector3f X = new Vector3f(1, 0, 0);
    private static final Vector3f Z = new Vector3f(0, 0, 1);

    /** Membrane wobble directions, fixed, non-axis-aligned. */
    private static final Vector3f K1 = new Vector3f(0.4f, 0.8f, -0.45f).normalize();
    private static final Vector3f K2 = new Vector3f(-0.6f, -0.3f, 0.75f).normalize();

    /**
     * One mesh is shared by every pustule this renderer draws. render rebuilds it before drawing,
     * so its contents only hold for the entity currently being drawn.
     */
    private final BlobMesh sac = new BlobMesh(16, 24);

    public PustuleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3f;
        this.shadowStrength = 0.5f;
    }

    @Override
    public void render(PustuleEntity pustule, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Dead or dying pustules draw nothing, not even the name tag from super.render.
        if (pustule.isDeadOrDying()) return;

        float time = pustule.tickCount + partialTick;
        // Consecutive ids get phases about 2.4 rad apart, so neighbouring pustules don't wobble in
        // step.
        float seed = pustule.getId() * 2.39996f;
        float swell = pustule.getSwell(partialTick);
        Vec3 drift = pustule.getDrift(partialTick);

        int overlay = OverlayTexture.pack(0.0f, pustule.hurtTime > 0);

        // ---- shape (object space; varies per vertex, so it must be baked per frame) --------------

        int g = (int) (255f * Mth.clamp(0.55f + 0.45f * swell + 0.08f * Mth.sin(time * 0.19f + seed), 0f, 1f));

        // Bile stretches the membrane taut from inside as pressure builds (non-linear, so a ripe
        // sac looks distinctly stressed rather than merely bigger).
        float smooth = (float) Math.pow(swell, 1.5);
        // Worked example: at swell 1, smooth is 1 and r = 0.4 × (1 ± 0.035) × 1.36, which is about
        // 0.53 to 0.56. At swell 0, r stays within 0.4 ± 0.014.
        float r = R * (1f + 0.035f * Mth.sin(time * 0.19f + seed)) * (1f + 0.36f * smooth);
        Vector3f lump = new Vector3f(Mth.cos(seed), 0.3f * Mth.sin(seed * 1.7f), Mth.sin(seed)).normalize();
        // The wobble weight falls from 1 on a slack sac to 0.4 at full swell.
        float relax = 1f - 0.6f * smooth;

        // Maps a unit direction to the membrane radius along it. threads() samples the same
        // function, so the strand roots follow the rippling surface.
        BlobMesh.Shape shape = (x, y, z) -> {
            // pliable membrane: swollen beneath, slightly pinched at the crown, one lobe bulging
            // with the bile pocket; the wobble is damped off as the sac stretches taut
            float f = 1f - 0.06f * y + (y > 0.78f ? 0.07f * (y - 0.78f) / 0.22f * ((y - 0.78f) / 0.22f) : 0f);
            float bulge = x * lump.x + y * lump.y + z * lump.z;
            // Only the hemisphere facing the lump bulges. Because the term is cubic, it adds at
            // most 0.06 where the direction meets the lump head-on.
            if (bulge > 0f) f += 0.06f * bulge * bulge * bulge;
            f += relax * (0.035f * Mth.sin(2.3f * (x * K1.x + y * K1.y + z * K1.z) + time * 0.12f + seed)
                    + 0.025f * Mth.sin(3.7f * (x * K2.x + y * K2.y + z * K2.z) - time * 0.09f));
            return r * f;
        };

        pose.pushPose();
        // Centres the sac at half the bounding-box height, with a slow bob of ±0.04.
        pose.translate(0f, pustule.getBbHeight() * 0.5f + 0.04f * Mth.sin(time * 0.09f + seed), 0f);
        // The jitter grows with swell and is skipped entirely when the sac is slack.
        if (swell > 0f) {
            pose.translate(0.025f * swell * Mth.sin(time * 3.1f),
                    0.02f * swell * Mth.sin(time * 2.3f + 1f),
                    0.025f * swell * Mth.cos(time * 2.7f));
        }

        PoseStack.Pose p = pose.last();
        // This translucent consumer is shared by the threads, the bile and the bubbles.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));

        // ---- trailing threads (one tube per strand, tapering) ------------------------------------

        threads(p, vc, shape, drift, time, seed, light, overlay);

        // ---- bile pocket + rising bubbles --------------------------------------------------------

        Bile bile = new Bile(r, drift, time, seed);
        bile.draw(p, vc, 0xE6FFFFFF, light, overlay);
        bubbles(pose, vc, bile, time, seed, light, overlay);

        // additive, self-lit glow of the bile
        VertexConsumer fire = buffers.getBuffer(RenderType.eyes(GLOW));
        // g is clamped to 0..255 above, so each shift fills exactly one channel and the glow is an
        // opaque grey.
        int glowArgb = 0xFF000000 | (g << 16) | (g << 8) | g;
        bile.draw(p, fire, glowArgb, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        // ---- sac ---------------------------------------------------------------------------------

        sac.build(shape, seed + time * 0.003f);

        // The consumer is fetched again because the eyes buffer was requested in between. The
        // consumer from line 102 is not reused after a different render type has been requested.
        vc = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        // The membrane turns more transparent as the sac stretches, while the edges seen at a
        // grazing angle stay more opaque: a taut sac lets the bile pocket show through.
        sac.draw(p, vc, SAC, (facing, down) -> {
            // rim is 0 where the surface faces the viewer (facing 1) and 1 at a grazing angle
            // (facing 0).
            float rim = (float) Math.pow(1f - facing, 1.5);
            // Worked example: a slack sac has alpha 127 face-on and 249 at the rim. A fully
            // swollen one has alpha 89 face-on and 174 at the rim.
            int a = (int) (255f * (1f - 0.3f * smooth) * (0.5f + 0.48f * rim));
            int gb = (int) (255f * (1f - 0.25f * smooth));
            // Red is always full. At smooth 1, green is 191 and blue is 171, which warms the tint.
            return (a << 24) | 0xFF0000 | (gb << 8) | (int) (gb * (1f - 0.1f * smooth));
        }, light, overlay);

        // additive, self-lit glow of the sac: brightest toward the silhouette edge and
        // stronger as the sac swells
        sac.draw(p, buffers.getBuffer(RenderType.eyes(GLOW)), SAC, (facing, down) -> {
            float rim = (1f - facing) * (1f - facing);
            // The Math.min caps bright at 255, so the shifts below can't spill into the
            // neighbouring channel.
            int bright = (int) (255f * Math.min(1f, (0.14f + 0.5f * rim) * (0.85f + 0.5f * swell)));
            return 0xFF000000 | (bright << 16) | (bright << 8) | bright;
        }, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        // The pose is popped before super.render, so anything the base class draws uses the
        // entity's own frame rather than the sac's offsets.
        pose.popPose();

        super.render(pustule, yaw, partialTick, pose, buffers, light);
    }

    // ------------------------------------------------------------------------------------------

    private void threads(PoseStack.Pose p, VertexConsumer vc, BlobMesh.Shape shape, Vec3 drift,
                         float time, float seed, int light, int overlay) {
        // The strands hang from the underside of the membrane and trail opposite to travel,
        // anchored a touch inward of the surface.
        Vector3f trail = new Vector3f((float) -drift.x, 0, (float) -drift.z).mul(14f);
        // Caps the trail offset at 0.7 so that fast drift can't fling the strands out.
        if (trail.length() > 0.7f) trail.normalize(0.7f);

        for (int k = 0; k < THREADS; k++) {
            // The five strands are spaced 72° apart, with a fixed irregular offset of up to ±0.3
            // rad each.
            float phi = seed + k * Mth.TWO_PI / THREADS + 0.3f * Mth.sin(k * 3.7f);
            // theta lies between 0.74π and 0.86π, so every root sits on the lower part of the sac
            // (dy < 0).
            float theta = (float) Math.PI * (0.80f + 0.06f * Mth.sin(k * 2.9f + seed));
            float dx = Mth.sin(theta) * Mth.cos(phi);
            float dy = Mth.cos(theta);
            float dz = Mth.sin(theta) * Mth.sin(phi);
            // Scaling by 0.96 anchors the root just inside the membrane, so no gap shows at the
            // joint.
            float s = shape.radius(dx, dy, dz) * 0.96f;
            Vector3f root = new Vector3f(dx, dy, dz).mul(s);

            // Strand length ranges from 0.75 to 1.1, fixed per strand and pustule.
            float length = 0.75f + 0.35f * (0.5f + 0.5f * Mth.sin(seed * 3.1f + k * 1.9f));
            List<Vector3f> spine = new ArrayList<>(10);
            float[] widths = new float[10];
            // spine and widths must have the same length (10). f runs from 0 at the root to 1 at
            // the tip.
            for (int i = 0; i < 10; i++) {
                float f = i / 9f;
                // gravity pulls down, the drift trails back over the length, and the whole
                // strand sways tentacle-like
                float sway = 0.09f * f;
                spine.add(new Vector3f(root)
                        .add(dx * 0.08f * f, -length * f, dz * 0.08f * f)
                        .add(new Vector3f(trail).mul((float) Math.pow(f, 1.4)))
                        .add(sway * Mth.sin(time * 0.11f + k * 1.7f - f * 3f), 0f,
                                sway * Mth.cos(time * 0.09f + k * 2.3f - f * 2.6f)));
                // Each strand tapers from 0.028 at the root to 0.007 at the tip.
                widths[i] = Mth.lerp(f, 0.028f, 0.007f);
            }

            TentacleMesh.tube(p, vc, spine, widths, 4, 0xF2FFFFFF, light, overlay, THREAD_V0, THREAD_V1);
        }
    }

    private void bubbles(PoseStack pose, VertexConsumer vc, Bile bile, float time, float seed,
                         int light, int overlay) {
        for (int i = 0; i < 3; i++) {
            // rise loops from 0 to 1. The three bubbles are offset by a third of a cycle, so they
            // never surface together.
            float rise = (time * 0.012f + i / 3f + seed) % 1f;
            float a = seed * 1.3f + i * 2.1f;
            Vector3f side = new Vector3f(Mth.cos(a), 0, Mth.sin(a)).mul(bile.inner * 0.35f);
            // A bubble starts low inside the dome and stops 0.03 below the flat surface.
            Vector3f at = new Vector3f(bile.up)
                    .mul(Mth.lerp(rise, -bile.inner * 0.75f, bile.level - 0.03f))
                    .add(side);
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            EyeballMesh.cap(pose.last(), vc, bile.up, X, 0.022f + 0.008f * i, 0f, (float) Math.PI,
                    3, 6, BUBBLE, false, 0xCCFFFFFF, light, overlay);
            pose.popPose();
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Bile sinks to one side of the sac: a convex viscous dome with a flat level surface. */
    private static final class Bile {
        final Vector3f up;
        final float inner;
        final float level;

        /**
         * The level surface tilts with drift (9× horizontal velocity) plus a small slosh. inner is
         * 84% of the sac radius.
         */
        Bile(float r, Vec3 drift, float time, float seed) {
            this.inner = r * 0.84f;
            this.level = 0.04f * inner;
            this.up = new Vector3f((float) drift.x * 9f + 0.12f * Mth.sin(time * 0.23f + seed),
                    1f, (float) drift.z * 9f + 0.1f * Mth.cos(time * 0.19f + seed)).normalize();
        }

        void draw(PoseStack.Pose p, VertexConsumer vc, int argb, int light, int overlay) {
            Vector3f down = new Vector3f(up).negate();
            // The reference axis must not be near-parallel to down, so Z is used once down lies
            // close to X.
            Vector3f ref = Math.abs(down.x) < 0.9f ? X : Z;

            // Dome below the level plane, its edge meeting the flat surface.
            float rim = (float) Math.acos(-level / inner);
            EyeballMesh.cap(p, vc, down, ref, inner, 0f, rim, 6, 16, BILE, false, argb, light, overlay);

            // Flat surface disc filling the bile radius exactly to the dome's edge.
            BlobMesh.disc(p, vc, new Vector3f(up).mul(level), up, Mth.sqrt(inner * inner - level * level),
                    16, SURFACE, argb, light, overlay);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(PustuleEntity pustule) {
        return TEXTURE;
    }
}
