/*
 * Builds the cocoon's mesh afresh each frame from the entity's closing, struggle and health state,
 * then draws it in up to three passes: the solid husk, glowing seams copied from the husk's
 * vertices, and a view-dependent sheen. Both quad buffers belong to the renderer and are reused
 * across frames, so the seam pass relies on the husk having just been rebuilt in the same call.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.WombCocoonEntity;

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
 * The cocoon: a breathing lumpy husk that jerks with each struggle, opens
 * as it is released, and shows glowing seams once hurt or strained.
 */
public class WombCocoonRenderer extends EntityRenderer<WombCocoonEntity> {

    static final ResourceLocation HUSK = MotherRenderer.tex("cocoon");

    private final MotherMesh.Quads husk = new MotherMesh.Quads();
    private final MotherMesh.Quads seams = new MotherMesh.Quads();

    public WombCocoonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public void render(WombCocoonEntity entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Clearing comes first because the buffers persist between frames; without it, earlier
        // quads would pile up and be drawn again.
        husk.clear();
        seams.clear();
        double t = entity.tickCount + partial;
        double closed = entity.closed(partial);
        float struggle = entity.struggleAge(partial);
        // the jerk: a decaying nudge in the facing's side axis
        double effort = Mth.clamp(entity.struggles() / 12.0f, 0, 1);
        // The nudge fades linearly over the first 10 ticks of a struggle, and a negative age gives
        // none; for example, age 5 with effort 0.5 gives (1 - 0.5) * (0.12 + 0.09) = 0.105.
        double nudge = struggle >= 0 && struggle < 10
                ? (1 - struggle / 10.0) * (0.12 + 0.18 * effort) : 0;
        // The sine flips the sign as the struggle ages, so the husk swings back and forth instead
        // of drifting one way.
        double thump = nudge * Math.sin(struggle * 2.2);
        double breath = 1 - 0.04 * (0.5 + 0.5 * Math.sin(t * 0.3));
        float fa = entity.getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(fa);
        double fz = Mth.cos(fa);
        // (fz, -fx) is perpendicular to the facing in the horizontal plane, so the thump shifts
        // the husk sideways by half its value.
        double sideX = fz * thump * 0.5;
        double sideZ = -fx * thump * 0.5;
        // shut grows as closed falls, and the cell filter below is only passed once it exceeds
        // 0.02.
        double shut = 1 - closed;

        // the husk: a lumpy breathing ellipsoid; once it starts to open,
        // the cells facing sideways are left out, widening as it opens
        MotherMesh.lumpy(husk, sideX, 1.05, sideZ, 0, 1, 0, fx, 0, fz,
                0.62 * breath * (1 + nudge), 1.18 * (1 + nudge * 0.5), 0.58 * breath * (1 + nudge),
                10, 16, (th, ph) -> 1.0
                        + 0.10 * Math.sin(3 * ph + 1.3) * Math.sin(2 * th)
                        + 0.07 * Math.sin(5 * th + 2 * ph)
                        + 0.03 * Math.sin(t * 0.2 + 4 * th), 2.0, 2.0,
                1, 1, 1, 1, shut > 0.02
                        ? (row, col) -> {
                            // Cell centres use the same 10 × 16 grid passed to lumpy. fwd is the
                            // angle from the axis that sin θ · sin φ measures, and the clamp keeps
                            // acos inside its domain.
                            double th = Math.PI * (row + 0.5) / 10.0;
                            double ph = 2 * Math.PI * (col + 0.5) / 16.0;
                            double fwd = Math.acos(Mth.clamp(
                                    Math.sin(th) * Math.sin(ph), -1, 1));
                            // Cells test against 1.1 · shut, varied by up to ±20% per cell so the
                            // opening's edge is ragged; at shut 0.5 the limit sits near 0.55
                            // radians.
                            return fwd < 1.1 * shut * (1 + 0.2
                                    * Math.sin(row * 2.3 + col * 1.7));
                        } : null);

        // glowing seams over the husk, brighter the more it is hurt or strained
        double give = Math.max(1 - Mth.clamp(entity.health() / 20.0f, 0, 1), effort);
        var pe = pose.last();
        float hit = entity.struckAge(partial);
        // The hurt overlay tints the husk for the first 5 ticks after it is struck.
        int overlay = hit >= 0 && hit < 5
                ? OverlayTexture.pack(0, true) : OverlayTexture.NO_OVERLAY;
        MotherRenderer.solid(husk, buffers.getBuffer(RenderType.entityCutoutNoCull(HUSK)),
                pe, light, overlay);
        // give is the larger of the lost share of 20 health and the struggle effort; health 15
        // gives 0.25, and seams appear only above 0.05.
        if (give > 0.05) {
            float g = (float) (give * (0.5 + 0.3 * Math.sin(t * 0.4)) + nudge);
            // 12 doubles per vertex; the normal sits at 9..11
            for (int i = 0; i < husk.n; i += 12) {
                // Each seam vertex copies a husk vertex and moves 0.01 along the normal's x and z,
                // so the glow sits just over the skin.
                double nx = husk.d[i + 9], nz = husk.d[i + 11];
                seams.v(husk.d[i] + nx * 0.01, husk.d[i + 1],
                        husk.d[i + 2] + nz * 0.01,
                        husk.d[i + 3], husk.d[i + 4],
                        0.85f * g, 0.12f * g, 0.08f * g, 1f,
                        nx, husk.d[i + 10], nz);
            }
            MotherRenderer.glow(seams, buffers.getBuffer(Glow.type(MotherRenderer.SAC_VEINS)),
                    pe, Glow.pack());
        }
        // a view-dependent sheen over the husk
        Vec3 drift = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partial));
        // drift, the camera minus the entity position, sets the direction used for the sheen.
        MotherRenderer.sheen(husk, buffers.getBuffer(Glow.type(MotherRenderer.GLOW)),
                pe, drift.x, drift.y, drift.z, 0.20f, 0.3f,
                20, Glow.pack());

        super.render(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(WombCocoonEntity entity) {
        return HUSK;
    }

    /** Fully lit while burning; otherwise the light at its position. */
    @Override
    protected int getBlockLightLevel(WombCocoonEntity entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : MotherRenderer.litAt(entity, pos);
    }
}
