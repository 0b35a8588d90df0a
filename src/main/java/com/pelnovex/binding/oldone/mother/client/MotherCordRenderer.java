/*
 * Draws the cord's root as geometry rebuilt every frame from the mother's beat, the cord's health,
 * whether it is cut and its tick age. The three quad buffers are cleared first and then filled.
 * The knot always goes into one buffer, the wound shell only when health is low enough, and the
 * hanging rope only once the cord is cut. Buffers left empty are skipped when drawing. The knot
 * and rope are drawn solid, and the wound goes through the emissive glow type with colours set by
 * hurt and beat.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.MotherCordEntity;
import com.pelnovex.binding.oldone.mother.MotherEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The cord's root: a lumpy knot of muscle beating with the mother, with a glowing wound over it
 * as its health falls, a hurt flash for a few ticks after it is struck, and a cord hanging down
 * from it once it is cut.
 */
public class MotherCordRenderer extends EntityRenderer<MotherCordEntity> {

    /**
     * The buffers belong to this renderer and are reused between frames, so render must clear them
     * before building anything.
     */
    private final MotherMesh.Quads knot = new MotherMesh.Quads();
    private final MotherMesh.Quads rope = new MotherMesh.Quads();
    private final MotherMesh.Quads wound = new MotherMesh.Quads();

    public MotherCordRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(MotherCordEntity cord, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        knot.clear();
        rope.clear();
        wound.clear();

        MotherEntity mother = cord.mother();
        // The beat is capped at 1. With no mother it is 0, so the knot stops swelling.
        double beat = mother != null ? Math.min(1.0, mother.beat(pt)) : 0.0;
        double t = cord.tickCount + pt;
        boolean cut = cord.isCut();
        double my = cord.getBbHeight() * 0.5;
        Vec3 f = cord.facing();

        // For example, health 45 gives 1 - 45/60 = 0.25. Health of 60 or more gives 0, and a cut
        // cord is forced to 1. The shell is only built when this is above 0.05, which means health
        // below 57.
        double hurt = cut ? 1.0 : 1.0 - Mth.clamp(cord.health() / 60.0F, 0.0F, 1.0F);

        knot(knot, 0.0, my, 0.0, f.x, f.y, f.z, beat, cut, t, 1.0);
        if (hurt > 0.05) {
            // A slightly larger shell over the knot, glowing more as the cord's health falls.
            knot(wound, 0.0, my, 0.0, f.x, f.y, f.z, beat, cut, t, 1.012);
        }
        if (cut) {
            // The severed cord, hanging down from the knot.
            int n = 9;
            double[] pts = new double[n * 3];
            double[] radii = new double[n];
            for (int i = 0; i < n; i++) {
                // s runs from 0 to 1 over the 9 points, stored as interleaved x, y, z. The first
                // point sits 0.55 out along the facing at knot height with radius 0.42. The last
                // point is 0.9 out, 1.9 lower, with radius 0.12 and a sway of up to 0.12.
                double s = i / (double) (n - 1);
                pts[i * 3] = f.x * (0.55 + 0.35 * s) + 0.12 * Math.sin(t * 0.05) * s;
                pts[i * 3 + 1] = my - 1.9 * Math.pow(s, 1.2);
                pts[i * 3 + 2] = f.z * (0.55 + 0.35 * s) + 0.12 * Math.cos(t * 0.043) * s;
                radii[i] = 0.42 - 0.30 * s;
            }
            MotherMesh.roundTube(rope, pts, radii, n, 8,
                    1.0F, 1.0F, 1.0F, 1.0F, 0.0, 0.8);
        }

        PoseStack.Pose last = pose.last();
        float since = cord.struckAge(pt);
        // The flash lasts only for struck ages from 0 up to 6 ticks. A negative age gives no
        // flash.
        boolean struck = since >= 0.0F && since < 6.0F;
        int overlay = struck ? OverlayTexture.pack(0.0F, true) : OverlayTexture.NO_OVERLAY;

        VertexConsumer solid = buffer.getBuffer(RenderType.entitySolid(MotherRenderer.MUSCLE));
        MotherRenderer.solid(knot, solid, last, light, overlay);

        if (!rope.isEmpty()) {
            VertexConsumer sinew = buffer.getBuffer(RenderType.entitySolid(MotherRenderer.SINEW));
            MotherRenderer.solid(rope, sinew, last, light);
        }

        if (!wound.isEmpty()) {
            // For example, hurt 0.5 at full beat gives min(1, 0.7) * 0.8 = 0.56. The loop steps 12
            // floats at a time and overwrites offsets 5 to 7 of each record with this scaled tint.
            float rate = (float) (Math.min(1.0, hurt * 1.4) * (0.45 + 0.35 * beat));
            for (int i = 0; i < wound.n; i += 12) {
                wound.d[i + 5] = 0.8F * rate;
                wound.d[i + 6] = 0.1F * rate;
                wound.d[i + 7] = 0.08F * rate;
            }
            VertexConsumer emis = buffer.getBuffer(Glow.type(MotherRenderer.SAC_VEINS));
            MotherRenderer.glow(wound, emis, last, Glow.pack());
        }

        super.render(cord, yaw, pt, pose, buffer, light);
    }

    static void knot(MotherMesh.Quads out, double x, double y, double z, double fx, double fy, double fz,
                     double beat, boolean cut, double t, double scale) {
        // The radius is 0.78, shrunk to 70% once cut, up to 6% larger at full beat, then
        // multiplied by scale.
        double r = 0.78 * (cut ? 0.7 : 1.0) * (1.0 + 0.06 * beat) * scale;
        // Normalise the facing, then take world up with the facing component removed.
        double fl = Math.max(Math.sqrt(fx * fx + fy * fy + fz * fz), 1e-06);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        // This is up minus its component along the facing. The 1e-06 floor keeps a facing that
        // points straight up or down from causing a division by zero.
        double ux = -fx * fy;
        double uy = 1.0 - fy * fy;
        double uz = -fz * fy;
        double ul = Math.max(Math.sqrt(ux * ux + uy * uy + uz * uz), 1e-06);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // The centre is pulled back 0.2 along the facing. The shape function adds fixed lobes and
        // a slow ripple driven by t * 0.08.
        MotherMesh.lumpy(out, x - fx * 0.2, y - fy * 0.2, z - fz * 0.2, ux, uy, uz, fx, fy, fz,
                r, r * 0.85, r, 8, 14,
                (th, ph) -> 1.0 + 0.16 * Math.sin(3.0 * ph + 1.0) * Math.sin(2.0 * th)
                        + 0.1 * Math.sin(5.0 * th + ph)
                        + 0.03 * Math.sin(t * 0.08 + 3.0 * th),
                1.0, 0.5, 1.0F, 1.0F, 1.0F, 1.0F, null);
    }

    @Override
    public ResourceLocation getTextureLocation(MotherCordEntity cord) {
        return MotherRenderer.MUSCLE;
    }

    /** Full brightness while burning, otherwise the light the mother's renderer uses. */
    @Override
    protected int getBlockLightLevel(MotherCordEntity cord, BlockPos pos) {
        return cord.isOnFire() ? 15 : MotherRenderer.litAt(cord, pos);
    }
}
