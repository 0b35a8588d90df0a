/*
 * Renders a cord knot: four rotating loops are built as closed tubes of points around the entity's
 * mid-height and drawn as glowing strips, then a camera-facing sprite is drawn at the same centre.
 * The knot's pulse and remaining health drive loop radius, width, flicker and warp. A single sink
 * is reused, and it is re-pointed at the right buffer before each batch.
 */
package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.dreamer.DreamCordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a cord knot as four glowing, slowly turning loops around a camera-facing knot sprite.
 * The loops flicker and warp more as the knot loses health.
 */
public class DreamCordRenderer extends EntityRenderer<DreamCordEntity> {

    private static final ResourceLocation KNOT = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/dreamer/knot.png");

    /**
     * Shared across frames and knots, so it must be set again before every draw.
     */
    private final DreamerMesh.Sink sink = new DreamerMesh.Sink();

    public DreamCordRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(DreamCordEntity knot) { return KNOT; }

    @Override
    public void render(DreamCordEntity knot, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 o = knot.getPosition(pt);
        Vec3 core = o.add(0.0, knot.getBbHeight() * 0.5, 0.0);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        double time = knot.level().getGameTime() + pt;
        int k = knot.index();
        float pull = knot.pulse(pt);
        // Frailty is 0 at health 40 and rises as health drops; health 10 gives 0.75.
        float frail = 1.0F - knot.health() / 40.0F;
        boolean pack = Glow.pack();
        PoseStack.Pose last = pose.last();

        // Loops: each around its own tilted, rotating axis, with a wavy radius.
        sink.set(last, buffers.getBuffer(Glow.type(DreamerRenderer.CORD)), o, 15728880);
        // The base radius is 0.552 at pull 0 and 0.624 at pull 1.
        double r = 0.6 * (0.92 + 0.12 * pull);
        final int sides = 24;
        for (int loop = 0; loop < 4; loop++) {
            // Offsetting the tilt by the knot index keeps different knots from looking identical;
            // the spin rate grows per loop, from 0.02 to 0.041 per tick.
            double tilt = loop * 0.9 + k;
            double spin = time * (0.02 + 0.007 * loop) + loop * 1.3;
            // This axis is always unit length, because the squared sine and cosine terms sum to 1.
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt), Math.sin(tilt) * Math.sin(spin));
            Vec3[] f = DreamerMesh.frame(axis, new Vec3(1, 0, 0));
            // At full health shimmer stays 1; the lower it drops, the stronger the flicker,
            // bottoming at 1 − 0.6 × frailty.
            float shimmer = 1.0F - frail * 0.6F * (0.5F + 0.5F * (float) Math.sin(time * (0.9 + 0.37 * loop) + loop * 2.0));
            List<Vec3> tube = new ArrayList<>(sides + 1);
            // Using sides + 1 points repeats the first point at the end, closing the loop.
            for (int i = 0; i <= sides; i++) {
                double t = 2.0 * Math.PI * i / sides;
                // The first factor gives three lobes between 0.5 and 1 times r; the second adds a
                // drifting five-lobe warp of up to 35% scaled by frailty.
                double rr = r * (0.75 + 0.25 * Math.sin(3.0 * t + loop)) * (1.0 + frail * 0.35 * Math.sin(5.0 * t + time * 0.2 + loop));
                tube.add(core.add(f[0].scale(Math.cos(t) * rr)).add(f[1].scale(Math.sin(t) * rr)));
            }
            float wx = (0.7F + 0.5F * pull) * shimmer;
            DreamerMesh.strip(sink, tube, 0.09, 0.6F * wx, 1.0F * wx, 0.75F * wx, 1.0F, cam, pack);
        }

        // Knot: a camera-facing sprite at the centre, pulsing in size and brightness.
        sink.set(last, buffers.getBuffer(Glow.type(KNOT)), o, 15728880);
        float kb = 0.5F + 0.4F * pull;
        double sz = 0.85 * (0.9 + 0.2 * pull);
        DreamerMesh.facing(sink, core, sz, 0.5F * kb, 1.0F * kb, 0.65F * kb, 1.0F, cam, pack);

        // Called last, so the base renderer's own drawing, such as a name tag, comes after the
        // glow.
        super.render(knot, yaw, pt, pose, buffers, light);
    }
}
