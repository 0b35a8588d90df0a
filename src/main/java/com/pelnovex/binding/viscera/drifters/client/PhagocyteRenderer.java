package com.pelnovex.binding.viscera.drifters.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.EyeballMesh;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.viscera.drifters.PhagocyteEntity;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class PhagocyteRenderer extends EntityRenderer<PhagocyteEntity> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/phagocyte.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/phagocyte_glow.png");

    // The whole membrane maps to one region of the texture.
    private static final float[] SKIN = {0f, 0f, 1f, 0.5f};

    // Texture regions of the interior pieces.
    private static final float[] NUCLEUS = {0f, 1f / 2f, 1f / 2f, 3f / 4f};
    private static final float[] GRANULE = {1f / 2f, 1f / 2f, 5f / 8f, 5f / 8f};
    private static final float[] VACUOLE = {5f / 8f, 1f / 2f, 3f / 4f, 5f / 8f};

    // Texture rows of the strands joining the nucleus lobes.
    private static final float STRAND_V0 = 7f / 8f;
    private static final float STRAND_V1 = 1.0f;

    // Base radius of the cell.
    private static final float R = 0.98f;

    // Axes for the interior balls, and the directions of the three ripple waves.
    private static final Vector3f X = new Vector3f(1, 0, 0);
    private static final Vector3f Y = new Vector3f(0, 1, 0);
    private static final Vector3f K1 = new Vector3f(0.3f, 0.9f, 0.2f).normalize();
    private static final Vector3f K2 = new Vector3f(-0.7f, 0.2f, 0.6f).normalize();
    private static final Vector3f K3 = new Vector3f(0.5f, -0.4f, -0.75f).normalize();

    private final BlobMesh skin = new BlobMesh(20, 30);

    public PhagocyteRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.75f;
        shadowStrength = 0.6f;
    }

    @Override
    public void render(PhagocyteEntity cell, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        float time = cell.tickCount + partialTick;
        // Spreads each cell's wave phases by its id, so neighbouring cells don't move in step.
        float seed = cell.getId() * 2.39996f;
        float engulf = cell.getEngulf(partialTick);
        // Ramps from 0 to 1 over the first 20 death ticks, interpolated within the tick.
        float dying = cell.deathTime > 0 ? Math.min(1f, (cell.deathTime - 1 + partialTick) / 20f) : 0f;
        int overlay = OverlayTexture.pack(0f, cell.hurtTime > 0 || cell.deathTime > 0);

        // Swells up to 13% while engulfing: 0.98 becomes about 1.107.
        float radius = R * (1f + 0.13f * engulf);

        // The interior first, in the same transform as the membrane.
        enter(pose, cell, dying, engulf);
        VertexConsumer inside = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        insides(pose, inside, time, seed, radius, engulf, light, overlay);
        // Popped before the host is drawn, so the host gets the cell's plain pose, not the
        // swelling or death squash.
        pose.popPose();

        // The host, drawn between the insides and the membrane.
        Entity held = cell.getFirstPassenger();
        // Only the first passenger is drawn inside.
        if (held != null) {
            EngulfedClient.drawHeld(cell, held, partialTick, pose, buffers);
        }

        // The membrane, rippling and bulging with pseudopods.
        enter(pose, cell, dying, engulf);
        PoseStack.Pose p = pose.last();

        Pods pods = new Pods(cell.getFlow(partialTick), time, seed, engulf);
        // At full engulf the ripples are halved.
        skin.build((x, y, z) ->
                        radius * (1f + ripple(x, y, z, time, seed) * (1f - 0.5f * engulf) + pods.bulge(x, y, z)),
                seed + time * 0.004f);

        // Dying fades the membrane down to 45% of its opacity.
        float apron = 1f - 0.55f * dying;
        // The buffer is fetched again because drawHeld may have used other buffers since the first
        // fetch.
        inside = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        skin.draw(p, inside, SKIN, (facing, down) -> {
            // Fresnel: clearer face-on, denser towards the rim.
            float t = (float) Math.pow(1f - facing, 1.6);
            // Face-on (facing 1) gives alpha 127; at the rim (facing 0) it reaches 249.
            int alpha = (int) (255 * apron * (0.50f + 0.48f * t));
            int lum = (int) (255 * (1f - 0.25f * dying));
            // Packed ARGB grey, darkened to 75% when fully dead.
            return (alpha << 24) | (lum << 16) | (lum << 8) | lum;
        }, light, overlay);
        // Fullbright glow, strongest at the rim, slowly pulsing and fading out while dying.
        float lit = 0.85f + 0.15f * Mth.sin(time * 0.08f + seed);
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
        skin.draw(p, glow, SKIN, (facing, down) -> {
            float t = (float) Math.pow(1f - facing, 2.2);
            // Rim glow runs from 22% face-on to 92% at the rim, scaled by the pulse and reaching
            // zero once dead.
            int lum = (int) (255 * (1f - dying) * lit * Mth.clamp(0.22f + 0.7f * t, 0f, 1f));
            return 0xFF000000 | (lum << 16) | (lum << 8) | lum;
        }, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        pose.popPose();
        // The base renderer still adds its extras, such as the name tag.
        super.render(cell, yaw, partialTick, pose, buffers, light);
    }

    /** Pushes the cell's transform: centred on its box, swollen while engulfing, flattened and spread while dying. */
    private void enter(PoseStack pose, PhagocyteEntity cell, float dying, float engulf) {
        pose.pushPose();
        float half = cell.getBbHeight() * 0.5f;
        // While dying the centre sinks to 40% of the half height, so the cell slumps towards the
        // ground.
        pose.translate(0, half * (1f - 0.6f * dying), 0);
        // Full engulf stretches height by 7%; full death squashes it to 45% and spreads width to
        // 128%.
        float up = (1f + 0.07f * engulf) * (1f - 0.55f * dying);
        float out = 1f + 0.28f * dying;
        pose.scale(out, up, out);
    }

    /** Relative radius offset at a direction (x,y,z): three travelling waves, so the membrane never holds still. */
    private static float ripple(float x, float y, float z, float time, float seed) {
        float a = x * K1.x + y * K1.y + z * K1.z;
        float b = x * K2.x + y * K2.y + z * K2.z;
        float c = x * K3.x + y * K3.y + z * K3.z;
        // Amplitudes sum to at most 0.105, so ripples move the radius by at most about 10.5%.
        return 0.05f * Mth.sin(2.1f * a + time * 0.11f + seed)
                + 0.035f * Mth.sin(3.3f * b - time * 0.08f + 2f * seed)
                + 0.02f * Mth.sin(5.2f * c + time * 0.17f);
    }

    /**
     * Pseudopods: bulges on the membrane. The first points along the cell's flow and grows with its speed; the other
     * three wander slowly and swell on their own. All of them shrink while the cell is engulfing.
     */
    private static final class Pods {
        private final float[] dx = new float[4], dy = new float[4], dz = new float[4], amp = new float[4];

        Pods(Vec3 flow, float time, float seed, float engulf) {
            float speed = (float) flow.length();
            // Below this speed the flow direction is not used and amp[0] stays zero; bulge then
            // skips that lobe.
            if (speed > 1.0e-3f) {
                dx[0] = (float) (flow.x / speed);
                dy[0] = (float) (flow.y / speed);
                dz[0] = (float) (flow.z / speed);
                // Caps at 0.45 once speed reaches about 0.14 per tick.
                amp[0] = Math.min(0.45f, speed * 3.2f);
            }
            for (int i = 1; i < 4; i++) {
                float s = seed * (1f + 0.37f * i) + 2.1f * i;
                // Odd and even lobes wander in opposite directions.
                float ang = time * 0.006f * (i % 2 == 0 ? 1 : -1) + s;
                float alt = 0.55f * Mth.sin(time * 0.004f + s * 1.3f);
                dx[i] = Mth.cos(alt) * Mth.cos(ang);
                dy[i] = Mth.sin(alt);
                dz[i] = Mth.cos(alt) * Mth.sin(ang);
                // Squared swell: the lobes spend most of their time small.
                float swell = Math.max(0f, Mth.sin(time * 0.035f + s));
                amp[i] = 0.30f * swell * swell;
            }
            for (int i = 0; i < 4; i++) {
                // A fully engulfing cell keeps 25% of each bulge.
                amp[i] *= 1f - 0.75f * engulf;
            }
        }

        float bulge(float x, float y, float z) {
            float out = 0f;
            for (int i = 0; i < 4; i++) {
                if (amp[i] <= 0f) {
                    continue;
                }
                // Zero about 44° off the lobe's axis, rising to the full bulge on the axis itself.
                float cos = (x * dx[i] + y * dy[i] + z * dz[i] - 0.72f) / 0.28f;
                if (cos > 0f) {
                    out += amp[i] * (float) Math.pow(cos, 2.2);
                }
            }
            return out;
        }
    }

    /**
     * The cell's contents: three nucleus lobes joined by strands, drifting granules and two vacuoles. Engulfing shoves
     * the lobes to one side and the vacuoles to the other.
     */
    private void insides(PoseStack pose, VertexConsumer vc, float time, float seed, float radius, float engulf,
                         int light, int overlay) {
        // The nucleus slowly turns.
        float turn = time * 0.010f + seed;

        // Lobes are shoved by this vector and the vacuoles by its negative, at most 48% of the
        // radius apart from centre.
        float aside = 0.48f * engulf * radius;
        Vector3f shove = new Vector3f(Mth.cos(seed), 0f, Mth.sin(seed)).mul(aside);

        // Three nucleus lobes, each wobbling around its own rest position: x, y, z and size.
        float[][] roam = {{-0.22f, 0.05f, 0.00f, 0.21f},
                        {0.02f, -0.08f, 0.13f, 0.24f},
                        {0.21f, 0.07f, -0.05f, 0.19f}};
        List<Vector3f> nucleus = new ArrayList<>(roam.length);
        for (int i = 0; i < roam.length; i++) {
            float x = roam[i][0] + 0.05f * Mth.sin(time * 0.050f + i * 1.7f);
            float y = roam[i][1] + 0.05f * Mth.cos(time * 0.043f + i * 2.3f);
            float z = roam[i][2] + 0.05f * Mth.sin(time * 0.037f + i * 3.1f);
            // Rotates the lobe about the vertical axis by the nucleus turn, then shrinks it by up
            // to 25% while engulfing.
            Vector3f c = new Vector3f(x * Mth.cos(turn) - z * Mth.sin(turn), y,
                    x * Mth.sin(turn) + z * Mth.cos(turn))
                    .mul(radius * (1f - 0.25f * engulf))
                    .add(shove);
            nucleus.add(c);
            // Lobe size follows the base R, not the swollen radius, so lobes don't grow while
            // engulfing.
            float scale = roam[i][3] * R;
            ball(pose, vc, c, scale * (1f + 0.04f * Mth.sin(time * 0.09f + i)),
                    NUCLEUS, 8, 12, 0xFFFFFFFF, light, overlay);
        }

        // Strands joining neighbouring lobes, sagging slightly in the middle.
        for (int i = 0; i + 1 < nucleus.size(); i++) {
            Vector3f a = nucleus.get(i);
            Vector3f b = nucleus.get(i + 1);
            Vector3f mid = new Vector3f(a).add(b).mul(0.5f).add(0f, -0.04f, 0f);
            List<Vector3f> path = List.of(a, mid, b);
            TentacleMesh.tube(pose.last(), vc, path, new float[]{0.050f, 0.035f, 0.050f},
                    5, 0xFFFFFFFF, light, overlay, STRAND_V0, STRAND_V1);
        }

        // Granules drifting through the cell.
        for (int i = 0; i < 11; i++) {
            float h = seed + i * 12.9898f;
            float x = Mth.sin(h * 1.3f + time * 0.013f);
            float y = Mth.sin(h * 2.1f + time * 0.011f) * 0.8f;
            float z = Mth.cos(h * 1.7f - time * 0.012f);
            Vector3f c = new Vector3f(x, y, z).mul(radius * 0.62f);
            // Sizes cycle through 0.035, 0.05 and 0.065.
            ball(pose, vc, c, 0.035f + 0.015f * (i % 3), GRANULE,
                    4, 6, 0xFFFFFFFF, light, overlay);
        }
        // Vacuoles, slightly translucent.
        for (int i = 0; i < 2; i++) {
            float h = seed * 0.7f + i * 3.3f;
            Vector3f c = new Vector3f(Mth.cos(h + time * 0.007f), -0.25f + 0.5f * i, Mth.sin(h + time * 0.007f))
                    .mul(radius * 0.50f).sub(shove);
            float scale = (0.13f + 0.03f * i) * R;
            // Alpha 0xDD leaves the vacuoles about 87% opaque.
            ball(pose, vc, c, scale, VACUOLE, 6, 10, 0xDDFFFFFF, light, overlay);
        }
    }

    private void ball(PoseStack pose, VertexConsumer vc, Vector3f at, float r, float[] box, int rings, int segments,
                      int argb, int light, int overlay) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        EyeballMesh.cap(pose.last(), vc, Y, X, r, 0f, (float) Math.PI, rings, segments, box, false, argb, light, overlay);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PhagocyteEntity cell) {
        return TEXTURE;
    }
}
