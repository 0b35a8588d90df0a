/*
 * Draws a birth sac as a lumpy translucent pod, a tube-shaped young curled inside it, and an
 * emissive copy of the pod wall, all rebuilt every frame. Ripeness sets the pod's scale, its pulse
 * rate and the glow strength. Recent strikes add a decaying shudder and a hurt overlay. The pod is
 * oriented along the sac's out direction using a frame built from that direction and a helper
 * axis. The young is placed in the plane of that axis and a second, rotating one.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.mother.BirthSacEntity;
import com.pelnovex.binding.oldone.mother.MotherEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

// Pulsing lumpy pod with a curled young inside. Ripeness grows the pod and
// drives its inner glow; a struck sac shudders and flashes for a beat.
public class BirthSacRenderer extends EntityRenderer<BirthSacEntity> {

    static final ResourceLocation SKIN = MotherRenderer.tex("birth_sac");
    static final ResourceLocation LIGHT_TEX = MotherRenderer.tex("birth_sac_glow");
    // The curled young reuses the broodtree tentacle texture.
    static final ResourceLocation CURLED = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/broodtree_tentacle.png");
    // Colour of the inner glow.
    private static final float[] LIGHT = {1.0f, 0.52f, 0.22f};

    private final MotherMesh.Quads skin = new MotherMesh.Quads();
    private final MotherMesh.Quads young = new MotherMesh.Quads();
    private final MotherMesh.Quads light = new MotherMesh.Quads();

    public BirthSacRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    // Body scale for a given ripeness.
    static double size(float ripe) {
        return 0.3 + 0.7 * MotherEntity.ease(Math.min(1f, ripe * 1.4f));
    }

    @Override
    public void render(BirthSacEntity sac, float yaw, float partialTick,
                       PoseStack stack, MultiBufferSource buffers, int packedLight) {
        skin.clear();
        young.clear();
        light.clear();
        float ripe = sac.ripeness(partialTick);
        double t = sac.tickCount + partialTick;
        Direction out = sac.out();
        double ox = out.getStepX(), oy = out.getStepY(), oz = out.getStepZ();
        double my = sac.getBbHeight() * 0.5;

        float struck = sac.struckAge(partialTick);
        // A negative struck age or one of 8 or more gives no shudder; otherwise a 0.12-amplitude
        // wobble decays linearly to zero over 8 ticks.
        double shudder = struck >= 0 && struck < 8
                ? (1 - struck / 8.0) * Math.sin(struck * 2.4) * 0.12 : 0;
        // At ripeness 0 the pod breathes by ±3% at rate 0.12; at ripeness 1, by ±8% at rate 0.42.
        double pulse = 1 + (0.03 + 0.05 * ripe) * Math.sin(t * (0.12 + 0.3 * ripe)) + shudder;

        double size = size(ripe);
        double len = 1.25 * size * pulse;
        double rad = 0.62 * size * pulse;

        // Pod stretched along the facing direction, with a perpendicular
        // frame axis for the wall.
        double bx = -ox * 0.28, by = my - oy * 0.28, bz = -oz * 0.28;
        // The pod centre lies half its length out from a base point pulled 0.28 back against the
        // facing.
        double cx = bx + ox * len * 0.5, cy = by + oy * len * 0.5, cz = bz + oz * len * 0.5;
        // The helper axis is up unless the facing is nearly vertical, in which case it is x, so
        // the cross product below never collapses.
        double ax = Math.abs(oy) < 0.9 ? 0 : 1, ay = Math.abs(oy) < 0.9 ? 1 : 0;
        // f is the helper axis crossed with the facing; facing north (0,0,-1) gives f = (-1,0,0),
        // and facing up gives (0,0,1).
        double fx = ay * oz, fy = -ax * oz, fz = ax * oy - ay * ox;
        // The length floor guards the division against a zero-length frame axis.
        double fl = Math.max(Math.sqrt(fx * fx + fy * fy + fz * fz), 1e-6);
        fx /= fl; fy /= fl; fz /= fl;
        MotherMesh.lumpy(skin, cx, cy, cz, ox, oy, oz, fx, fy, fz,
                rad, len * 0.5, rad, 10, 14,
                // Egg-shaped wall with slow ripples.
                (th, ph) -> (1 + 0.12 * Math.cos(th))
                        * (1 + (0.04 * Math.sin(3 * ph + t * 0.05)
                        + 0.05 * Math.sin(5 * ph + 2 * th + 1)
                        + 0.03 * Math.sin(7 * ph - 3 * th)) * Math.sin(th)),
                1, 1, 1f, 1f, 1f, 0.78f, null);

        // Curled young inside, slowly turning about the pod axis.
        double turn = t * 0.03 + 0.8 * Math.sin(t * 0.05) * ripe;
        // s is the facing crossed with f, completing a right-handed frame around the pod axis.
        double sx = oy * fz - oz * fy, sy = oz * fx - ox * fz, sz = ox * fy - oy * fx;
        double ca = Math.cos(turn), sa = Math.sin(turn);
        // p is f turned by the angle turn about the pod axis; the curl lies in the plane of the
        // facing and p.
        double px = fx * ca + sx * sa, py = fy * ca + sy * sa, pz = fz * ca + sz * sa;

        int n = 9;
        double[] pts = new double[n * 3];
        double[] radii = new double[n];
        double arc = 0.24 * size;
        for (int i = 0; i < n; i++) {
            // Nine points sweep 4.3 radians, from -2.4 to 1.9, around a circle of radius 0.24 ×
            // size.
            double a = -2.4 + 4.3 * i / (n - 1);
            double u = Math.cos(a) * arc, v = Math.sin(a) * arc;
            pts[i * 3] = cx + ox * u + px * v;
            pts[i * 3 + 1] = cy + oy * u + py * v;
            pts[i * 3 + 2] = cz + oz * u + pz * v;
            // Thickens along the curl and ends in a larger head.
            radii[i] = size * (i == n - 1 ? 0.15 : 0.05 + 0.08 * i / (n - 1))
                    * (1 + 0.1 * Math.sin(t * 0.2 + i));
        }
        MotherMesh.roundTube(young, pts, radii, n, 6, 0.55f, 0.6f, 0.5f, 1f, 0, 1);

        PoseStack.Pose pose = stack.last();
        // The hurt overlay lasts only the first 5 ticks after a strike, shorter than the 8-tick
        // shudder.
        int overlay = struck >= 0 && struck < 5
                ? OverlayTexture.pack(0f, true) : OverlayTexture.NO_OVERLAY;
        // The young is drawn as cutout before the translucent wall so it shows through the skin.
        MotherRenderer.solid(young, buffers.getBuffer(RenderType.entityCutoutNoCull(CURLED)),
                pose, packedLight, overlay);
        MotherRenderer.solid(skin, buffers.getBuffer(RenderType.entityTranslucent(SKIN)),
                pose, packedLight, overlay);

        // Inner glow brightens and pulses faster as the sac ripens.
        float k = (float) (0.08 + 0.55 * ripe * (0.75 + 0.25 * Math.sin(t * (0.15 + 0.35 * ripe))));
        // Copies every skin vertex with its normal, tinting it by LIGHT times k.
        for (int i = 0; i < skin.n; i += 12)
            light.v(skin.d[i], skin.d[i + 1], skin.d[i + 2], skin.d[i + 3], skin.d[i + 4],
                    LIGHT[0] * k, LIGHT[1] * k, LIGHT[2] * k, 1f,
                    skin.d[i + 9], skin.d[i + 10], skin.d[i + 11]);
        MotherRenderer.glow(light, buffers.getBuffer(Glow.type(LIGHT_TEX)), pose, Glow.pack());

        super.render(sac, yaw, partialTick, stack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BirthSacEntity sac) {
        return SKIN;
    }

    @Override
    protected int getBlockLightLevel(BirthSacEntity sac, BlockPos pos) {
        // A burning sac reports full block light 15; otherwise the level comes from
        // MotherRenderer.litAt.
        return sac.isOnFire() ? 15 : MotherRenderer.litAt(sac, pos);
    }
}
