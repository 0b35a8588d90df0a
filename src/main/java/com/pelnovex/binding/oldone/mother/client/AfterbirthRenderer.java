/*
 * Draws the afterbirth entity from meshes rebuilt on every frame: a wobbling lump while isClot is
 * false, and a flat pool that spreads, then shrinks and cools once it is true. Each render call
 * clears the two reused quad buffers and fills body with the shape. It then derives heat from
 * body's vertices as an orange emissive copy and submits body three times: as cutout geometry, as
 * glow, and as a camera-dependent sheen. The pool mesh comes from the static pool helper, which
 * works only from its arguments.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.AfterbirthEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Afterbirth glob: a wobbling lump, or a spreading pool once it has clotted.
public class AfterbirthRenderer extends EntityRenderer<AfterbirthEntity> {

    static final ResourceLocation GLOB = MotherRenderer.tex("afterbirth");

    /**
     * Reused across frames to avoid reallocating, so render must clear both before filling them.
     */
    private final MotherMesh.Quads body = new MotherMesh.Quads();
    private final MotherMesh.Quads heat = new MotherMesh.Quads();

    public AfterbirthRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the ground shadow.
        this.shadowRadius = 0;
    }

    @Override
    public void render(AfterbirthEntity glob, float yaw, float partialTick,
                       PoseStack stack, MultiBufferSource buffers, int light) {
        body.clear();
        heat.clear();
        // Tick count plus the partial tick gives a continuous time, so the wobble and pulse
        // animate smoothly between ticks.
        double t = glob.tickCount + partialTick;
        double age = glob.age(partialTick);
        PoseStack.Pose pose = stack.last();

        if (glob.isClot()) {
            // Spreads into a pool quickly, then shrinks and cools as it dries.
            double spread = Mth.clamp(age / 8d, 0, 1);
            // Drying starts at age 120 and is complete at 160; before 120 the clamp holds dry at
            // 0.
            double dry = Mth.clamp((age - 120) / 40d, 0, 1);
            // With spread and smooth both at 1 and no drying, r = 2.0 × 1 × 1 = 2.0; fully dried
            // it becomes 2.0 × 1 × 0.4 = 0.8.
            double r = 2.0 * (0.4 + 0.6 * MotherShape.smooth(0, 1, spread)) * (1 - 0.6 * dry);
            pool(body, r, t, 0.04);
            // Glow strength fades to zero as the pool dries; undried, it pulses between 0.18 × 0.4
            // = 0.072 and 0.18.
            float k = (float) (0.18 * (1 - dry) * (0.7 + 0.3 * Math.sin(t * 0.2)));
            // Steps twelve values per vertex, copying position and UV and lifting the copy 0.01
            // above the pool so the glow layer does not sit exactly on the body surface.
            for (int i = 0; i < body.n; i += 12)
                heat.v(body.d[i], body.d[i + 1] + 0.01, body.d[i + 2],
                        body.d[i + 3], body.d[i + 4],
                        0.9f * k, 0.35f * k, 0.1f * k, 1f, 0, 1, 0);
        } else {
            // Wobbling lump with a pulsing glow.
            MotherMesh.lumpy(body, 0, glob.getBbHeight() * 0.5, 0, 0, 1, 0, 1, 0, 0,
                    0.55, 0.5, 0.55, 8, 12,
                    (th, ph) -> 1 + 0.14 * Math.sin(3 * ph + t * 0.6) * Math.sin(2 * th + t * 0.4)
                            + 0.08 * Math.sin(5 * th - t * 0.5),
                    1, 1, 1f, 1f, 1f, 1f, null);
            // Pulses between 0.42 × 0.6 ≈ 0.25 and 0.42.
            float k = (float) (0.42 * (0.8 + 0.2 * Math.sin(t * 0.5)));
            // Offsets 9 to 11 hold the vertex normal, so each glow vertex is pushed 0.01 outward
            // along it and forms a shell just over the lump.
            for (int i = 0; i < body.n; i += 12)
                heat.v(body.d[i] + body.d[i + 9] * 0.01, body.d[i + 1] + body.d[i + 10] * 0.01,
                        body.d[i + 2] + body.d[i + 11] * 0.01,
                        body.d[i + 3], body.d[i + 4],
                        0.95f * k, 0.4f * k, 0.12f * k, 1f, 0, 1, 0);
        }

        MotherRenderer.solid(body, buffers.getBuffer(RenderType.entityCutoutNoCull(GLOB)),
                pose, light);
        // heat is filled whenever body has vertices, so this check only skips the draw when the
        // mesh came out empty.
        if (!heat.isEmpty())
            MotherRenderer.glow(heat, buffers.getBuffer(Glow.type(MotherRenderer.SAC_GLOW)),
                    pose, Glow.pack());
        // The mesh is built around the entity origin, so the camera is passed relative to the
        // entity's interpolated position.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(glob.getPosition(partialTick));
        MotherRenderer.sheen(body, buffers.getBuffer(Glow.type(MotherRenderer.GLOW)), pose,
                cam.x, cam.y, cam.z, 0.30f, 0.55f, 30, Glow.pack());
        super.render(glob, yaw, partialTick, stack, buffers, light);
    }

    // Low puddle in the local xz plane with a wavy rim; UVs map radially
    // out from the texture centre.
    static void pool(MotherMesh.Quads out, double r, double t, double y) {
        // Four rings by 24 segments gives 96 quads; ring 0 sits at the centre, where two corners
        // of each quad coincide.
        int rings = 4;
        int segs = 24;
        for (int i = 0; i < rings; i++)
            for (int j = 0; j < segs; j++) {
                double[][] c = new double[4][];
                int[][] at = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int k = 0; k < 4; k++) {
                    // f runs from 0 at the centre to 1 at the rim, and also sets height and UV
                    // reach.
                    double f = (double) at[k][0] / rings;
                    double a = 2 * Math.PI * at[k][1] / segs;
                    // Rim wobble factor, roughly within 1 ± 0.31; only the seven-lobe term moves
                    // with time, and slowly.
                    double edge = 1 + 0.16 * Math.sin(3 * a + 0.7)
                            + 0.1 * Math.sin(7 * a + t * 0.02)
                            + 0.05 * Math.sin(11 * a);
                    double rr = r * f * edge;
                    // Height is y + 0.08 at the centre and falls to y at the rim; UV runs from
                    // (0.5, 0.5) out to a circle of radius 0.5.
                    c[k] = new double[] {
                            Math.cos(a) * rr, y + 0.08 * (1 - f * f), Math.sin(a) * rr,
                            0.5 + 0.5 * Math.cos(a) * f, 0.5 + 0.5 * Math.sin(a) * f};
                }
                // Corners are emitted in reverse of the at order, which flips the quad winding.
                for (int k = 3; k >= 0; k--)
                    out.v(c[k][0], c[k][1], c[k][2], c[k][3], c[k][4],
                            1, 1, 1, 1, 0, 1, 0);
            }
    }

    @Override
    public ResourceLocation getTextureLocation(AfterbirthEntity glob) {
        return GLOB;
    }
}
