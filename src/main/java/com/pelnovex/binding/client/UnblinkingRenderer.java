/*
 * Draws a large eye entity each frame: the entity's attack number, its attack tick count and its
 * death progress set the pupil size, the iris glow and how open the lids are. Nerves and globe
 * share one pose, turned to the interpolated head look and scaled by a slow breathing pulse. Eight
 * nerve tubes are built as spine points with tapering radii for TentacleMesh, while EyeballMesh
 * draws the sclera, iris, pupil and both lids on a cutout buffer. A second emissive pass adds the
 * glowing iris ring and veins, and a beam tube follows while attack is 1 or 2.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.UnblinkingEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Renders the Unblinking as a single great eye: an {@link EyeballMesh} globe with lids,
 * nerves trailing behind it drawn as {@link TentacleMesh} tubes, and a beam while charging
 * or firing.
 */
public class UnblinkingRenderer extends EntityRenderer<UnblinkingEntity> {

    static final ResourceLocation EYE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/unblinking.png");
    static final ResourceLocation EYE_GLOW = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/unblinking_glow.png");
    static final ResourceLocation NERVE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/unblinking_nerve.png");
    private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/unblinking_beam.png");

    /**
     * Globe radius. The iris, pupil, lid and glow layers below use fixed multiples of it (1.002 to
     * 1.07), so each layer sits just outside the sclera.
     */
    private static final float R = 2.1F;

    /**
     * Each nerve spine has NERVE_SEGMENTS + 1 points, with a radius per point.
     */
    private static final int NERVES = 8;
    private static final int NERVE_SEGMENTS = 18;

    public UnblinkingRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    /**
     * A pitch-dark spot with block light 0 still renders at 9.
     */
    @Override
    protected int getBlockLightLevel(UnblinkingEntity eye, BlockPos pos) {
        // Never darker than block light 9.
        return Math.max(9, super.getBlockLightLevel(eye, pos));
    }

    @Override
    public void render(UnblinkingEntity eye, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float time = eye.tickCount + partialTick;
        int attack = eye.attack();
        // Subtracting partialTick makes t fall smoothly between ticks, and the attack poses read
        // it as a countdown.
        float t = eye.attackTicks() - partialTick;

        float lookYaw = Mth.rotLerp(partialTick, eye.yHeadRotO, eye.yHeadRot);
        float lookPitch = Mth.lerp(partialTick, eye.xRotO, eye.getXRot());

        // Ramps from 0 to 1 over 60 ticks of deathTime; deathTime 30 with partialTick 0 gives 0.5.
        float dying = eye.deathTime > 0
                ? Mth.clamp((eye.deathTime + partialTick) / 60.0F, 0.0F, 1.0F) : 0.0F;
        float open = eye.awake(partialTick);

        // Attack poses override the idle drift.
        float pupil = 0.42F + 0.04F * Mth.sin(time * 0.07F);
        float burn = 0.35F + 0.15F * Mth.sin(time * 0.11F);
        switch (attack) {
            case 1 -> { // charging the beam
                // As t falls from 30 to 0, f rises from 0 to 1; at t = 15 the pupil sits halfway
                // between its idle size and 0.72.
                float f = 1.0F - Mth.clamp(t / 30.0F, 0.0F, 1.0F);
                pupil = Mth.lerp(f, pupil, 0.72F);
                burn = Mth.lerp(f, burn, 1.0F);
            }
            case 2 -> { // firing the beam
                pupil = 0.7F + 0.03F * Mth.sin(time * 0.9F);
                burn = 1.0F;
            }
            case 3 -> pupil = 0.5F;
            case 5 -> {
                float f = 1.0F - Mth.clamp(t / 40.0F, 0.0F, 1.0F);
                pupil = Mth.lerp(f, pupil, 0.1F);
                burn = Mth.lerp(f, burn, 1.0F)
                        * (0.85F + 0.15F * Mth.sin(time * 1.7F));
            }
            case 6 -> {
                float half = 12.0F;
                // Blink shaped as a V around t = 12: |t - 12| / 12 * 1.6 - 0.3 clamps to 0 (shut)
                // for t in 9.75..14.25 and to 1 (open) for t up to 2.25 or from 21.75.
                open = Mth.clamp(Math.abs(t - half) / half * 1.6F - 0.3F, 0.0F, 1.0F);
            }
            default -> { }
        }

        // Death overrides every pose: the eye is forced open, the pupil widens toward 0.95 and the
        // burn fades to nothing.
        if (dying > 0.0F) {
            open = 1.0F;
            pupil = Mth.lerp(dying, pupil, 0.95F);
            burn *= 1.0F - dying;
        }

        // The red hurt tint is packed in while the entity is hurt or dying.
        int overlay = OverlayTexture.pack(0.0F, eye.hurtTime > 0 || eye.deathTime > 0);

        pose.pushPose();
        // Moves the origin to half the bounding-box height, so every later position is relative to
        // the globe's centre.
        pose.translate(0.0F, eye.getBbHeight() * 0.5F, 0.0F);
        if (dying > 0.0F) {
            // The shake amplitude grows with dying, up to 0.12 blocks.
            float s = 0.12F * dying;
            pose.translate(Mth.sin(time * 3.1F) * s,
                    Mth.sin(time * 2.3F + 1.0F) * s,
                    Mth.sin(time * 2.7F + 2.0F) * s);
        }

        // Look rotation and breathing apply only inside this push; the beam is drawn after the
        // matching pop, so its direction is not turned by the look.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-lookYaw));
        pose.mulPose(Axis.XP.rotationDegrees(lookPitch));
        float breathe = 1.0F + 0.015F * Mth.sin(time * 0.09F);
        pose.scale(breathe, breathe, breathe);
        PoseStack.Pose p = pose.last();

        // Nerves: rooted around the back of the globe, trailing out and sagging toward
        // their swaying tips.
        List<List<Vector3f>> nerves = new ArrayList<>();
        List<float[]> nerveRadii = new ArrayList<>();
        for (int k = 0; k < NERVES; k++) {
            // Roots are spaced evenly around the globe with a per-nerve jitter. For k = 0, lat is
            // 0.72 pi, so the root lands near (1.57, 0, -1.30), on the back half.
            float around = k * 2 * (float) Math.PI / NERVES + 0.3F * Mth.sin(k * 1.7F);
            float lat = (float) Math.PI * (0.72F + 0.06F * Mth.sin(k * 2.3F));
            // Squaring the sine keeps each length between 5 and 7.5.
            float length = 5.0F + 2.5F * Mth.sin(k * 3.1F + 1.0F)
                    * Mth.sin(k * 3.1F + 1.0F);
            Vector3f root = new Vector3f(Mth.sin(lat) * Mth.cos(around),
                    Mth.sin(lat) * Mth.sin(around),
                    Mth.cos(lat)).mul(R * 0.97F);
            // Each nerve heads mostly along -z, leaning outward by 0.35 of the root's own
            // direction.
            Vector3f out = new Vector3f(root).normalize().mul(0.35F).add(0, 0, -1).normalize();
            Vector3f side = new Vector3f(out).cross(0, 1, 0);
            // Guards the cross product when out is nearly vertical, which would leave no usable
            // side axis.
            if (side.lengthSquared() < 1e-4F) side.set(1, 0, 0);
            side.normalize();
            Vector3f up = new Vector3f(side).cross(out).normalize();

            List<Vector3f> spine = new ArrayList<>(NERVE_SEGMENTS + 1);
            float[] radii = new float[NERVE_SEGMENTS + 1];
            for (int i = 0; i <= NERVE_SEGMENTS; i++) {
                float f = i / (float) NERVE_SEGMENTS;
                // Sway scales with f squared, so the root stays fixed and the tip swings widest;
                // the -f term shifts the phase along the nerve so the motion travels outward.
                float a = Mth.sin(time * 0.06F + k * 1.9F - f * 3.5F) * f * f * 1.6F;
                float b = Mth.cos(time * 0.05F + k * 2.7F - f * 3.0F) * f * f * 1.2F;
                Vector3f q = new Vector3f(out).mul(f * length).add(root);
                q.add(side.x * a + up.x * b, side.y * a + up.y * b - f * f * 0.8F,
                        side.z * a + up.z * b);
                spine.add(q);
                // Radius tapers from 0.34 at the root to 0.035 at the tip; at f = 0.5 the 0.7
                // power gives about 0.15, so most thinning happens near the root.
                radii[i] = Mth.lerp((float) Math.pow(f, 0.7), 0.34F, 0.035F);
            }
            nerves.add(spine);
            nerveRadii.add(radii);
        }
        var nerveSkin = buffers.getBuffer(RenderType.entityCutoutNoCull(NERVE));
        for (int k = 0; k < NERVES; k++) {
            TentacleMesh.tube(p, nerveSkin, nerves.get(k), nerveRadii.get(k), 8,
                    0xFFFFFFFF, light, overlay, 0.0F, 2.0F);
        }

        float irisAngle = 0.62F; // ~35 degrees
        // With the eye shut (open 0) both lids take the same reach, and fully open they pull back
        // to 0.85 and 0.72.
        float lidReach = Mth.lerp(open, 1.6907964F, 0.85F);
        float lowerReach = Mth.lerp(open, 1.6907964F, 0.72F);

        var body = buffers.getBuffer(RenderType.entityCutoutNoCull(EYE));
        EyeballMesh.sclera(p, body, R, 0xFFFFFFFF, light, overlay);
        EyeballMesh.iris(p, body, 2.1083999F, irisAngle, time * 0.004F,
                0xFFFFFFFF, light, overlay);
        // The pupil's angular size is the iris angle scaled by pupil; at the idle 0.42 it is about
        // 0.26.
        EyeballMesh.pupil(p, body, 2.1167998F,
                irisAngle * pupil, 0xFFFFFFFF, light, overlay);
        EyeballMesh.lid(p, body, 2.247F, lidReach, true, 0xFFFFFFFF, light, overlay);
        EyeballMesh.lid(p, body, 2.2259998F, lowerReach, false, 0xFFFFFFFF, light, overlay);

        // Emissive layer through the eyes() type: brightness comes from the greyscale
        // vertex colour.
        var glow = buffers.getBuffer(RenderType.eyes(EYE_GLOW));
        // burn 1 gives a full-white vertex colour and so the brightest iris ring.
        int irisGlow = (int) (255 * Mth.clamp(burn, 0.0F, 1.0F));
        EyeballMesh.irisRing(p, glow, 2.1251998F,
                irisAngle * pupil, irisAngle, time * 0.004F, gray(irisGlow), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Veins pulse between about 22 and 110 in grey, then fade to 0 as dying reaches 1.
        int veins = (int) (110 * (0.6F + 0.4F * Mth.sin(time * 0.13F)) * (1.0F - dying));
        EyeballMesh.sclera(p, glow, 2.1042F, gray(veins),
                0xF000F0, OverlayTexture.NO_OVERLAY);
        pose.popPose();

        // The beam shows only while charging or firing and once its length passes 0.1.
        if ((attack == 2 || attack == 1)
                && eye.beamLength() > 0.1F) {
            Vector3f dir = new Vector3f(eye.beamDirection());
            if (dir.lengthSquared() > 1e-4F) {
                dir.normalize();
                float length = eye.beamLength();
                boolean firing = attack == 2;
                // Charge uses the same 30-tick ramp as the charging pupil, so beam and pupil build
                // together.
                float charge = firing ? 1.0F : 1.0F - Mth.clamp(t / 30.0F, 0.0F, 1.0F);
                float width = firing ? 0.42F + 0.06F * Mth.sin(time * 2.1F)
                        : 0.03F + 0.05F * charge;
                List<Vector3f> line = new ArrayList<>();
                for (int i = 0; i <= 8; i++) {
                    // Nine evenly spaced points from the globe surface out to R + length along the
                    // beam direction.
                    line.add(new Vector3f(dir).mul(R + length * i / 8.0F));
                }
                var beam = buffers.getBuffer(RenderType.eyes(BEAM));
                PoseStack.Pose bp = pose.last();
                float scroll = -time * 0.15F;
                // While charging, heat climbs from 0.2 to 0.8 as charge fills; firing jumps it to
                // 1.
                float heat = firing ? 1.0F : 0.2F + 0.6F * charge; // dimmer while charging
                TentacleMesh.tube(bp, beam, line, fill(9, width), 8, rgb(0.75F * heat, 0.1F * heat, 0.1F * heat),
                        0xF000F0, OverlayTexture.NO_OVERLAY, scroll, scroll + length * 0.25F);
                if (firing) {
                    // The bright core inside the beam.
                    TentacleMesh.tube(bp, beam, line, fill(9, width * 0.4F), 6, 0xFFFFE0D0,
                            0xF000F0, OverlayTexture.NO_OVERLAY, scroll * 2.0F, scroll * 2.0F + length * 0.25F);
                }
            }
        }
        pose.popPose();
        super.render(eye, yaw, partialTick, pose, buffers, light);
    }

    private static float[] fill(int n, float value) {
        float[] out = new float[n];
        Arrays.fill(out, value);
        return out;
    }

    private static int rgb(float r, float g, float b) {
        // Each channel is clamped before packing; heat 1 gives 0.75, 0.1, 0.1, which packs to
        // 0xFFBF1919.
        return 0xFF000000
                | ((int) (Mth.clamp(r, 0.0F, 1.0F) * 255) << 16)
                | ((int) (Mth.clamp(g, 0.0F, 1.0F) * 255) << 8)
                | ((int) (Mth.clamp(b, 0.0F, 1.0F) * 255));
    }

    /** Opaque greyscale ARGB colour. */
    private static int gray(int v) {
        // Clamping keeps the value inside one byte, so 110 packs to 0xFF6E6E6E and 300 to
        // 0xFFFFFFFF.
        int c = Mth.clamp(v, 0, 255);
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    @Override
    public ResourceLocation getTextureLocation(UnblinkingEntity entity) {
        return EYE;
    }
}
