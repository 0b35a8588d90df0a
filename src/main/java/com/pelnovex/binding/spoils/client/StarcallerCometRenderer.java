package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.StarcallerCometEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class StarcallerCometRenderer extends EntityRenderer<StarcallerCometEntity> {
    static final float HR = 1.0f, HG = 0.93f, HB = 0.76f;      // warm hot head
    private static final float TAIL = 9.0f;                    // taper length, blocks

    public StarcallerCometRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(StarcallerCometEntity comet, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(Glow.type(CalledStarRenderer.TEXTURE));
        boolean pack = Glow.pack();
        float age = comet.tickCount + partialTick;

        // Once struck, the comet draws only the crater and never the flying head or tail;
        // glow(partialTick) drives every crater fade and size.
        if (comet.struck()) crater(vc, pose.last(), comet, partialTick, comet.glow(partialTick), age, pack);
        else flying(vc, pose.last(), comet, partialTick, age, pack);

        super.render(comet, yaw, partialTick, pose, buffers, light);
    }

    private void flying(VertexConsumer vc, PoseStack.Pose pose, StarcallerCometEntity comet,
                        float pt, float age, boolean pack) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 at = comet.getPosition(pt);
        Vec3 toCam = camera.getPosition().subtract(at);
        Vec3 way = comet.getDeltaMovement();
        // A near-zero velocity cannot be normalized, so travel is taken as straight down and the
        // tail then points up.
        if (way.lengthSqr() < 1.0e-6) way = new Vec3(0, -1, 0);
        Vec3 back = way.normalize().scale(-1);                 // opposite travel = tail direction
        // The tail grows with age: at 1.5 ticks, grow is 0.5. It never drops below 0.3 and is full
        // from 3 ticks on.
        float grow = Mth.clamp(age / 3.0f, 0.3f, 1.0f);        // tail blooms as flight extends it
        // Length also scales with speed and is full from 2 blocks/tick. At 1 block/tick and full
        // grow, len is 9 × 0.5 = 4.5 blocks.
        float len = TAIL * grow * (float) Math.min(1.0, way.length() / 2.0);
        // Side is perpendicular to both the tail and the view ray, so the ribbon faces the camera.
        // It degenerates when looking straight along the tail, so the X axis is used instead.
        Vec3 side = back.cross(toCam);
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();

        tail(vc, pose, back, side, len, 0.62f, 0.85f, 1.0f, HG, HB, pack); // warm inner sheath
        tail(vc, pose, back, side, len * 1.15f, 1.15f, 0.45f, 0.62f, 0.48f, 1.0f, pack); // violet fringe

        // Up is perpendicular to side and the view ray, so the sprites below are camera-facing
        // billboards.
        Vec3 up = side.cross(toCam.normalize()).normalize();
        float flicker = 0.9f + 0.1f * Mth.sin(age * 2.1f);
        sprite(vc, pose, side, up, 2.8f * flicker, 0.0f, 0.45f, 0.62f, 0.48f, 1.0f, 0.0f, 0.5f, pack); // fringe halo
        sprite(vc, pose, side, up, 1.5f * flicker, 0.0f, 1.0f, 1.0f, HG, HB, 0.0f, 0.5f, pack); // bright warm coma
        sprite(vc, pose, side, up, 0.8f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.5f, pack); // white-hot nucleus
        // Each sprite spans 0.5 in u and v, so u0/v0 pick a texture quadrant. The haze and cool
        // halo use the other column and counter-rotate by age.
        sprite(vc, pose, side, up, 3.2f, age * 0.09f, 0.8f, 1.0f, HG, HB, 0.5f, 0.5f, pack); // outer haze
        sprite(vc, pose, side, up, 2.2f, -age * 0.13f + 0.5f, 0.6f, 0.9f, 0.9f, 1.0f, 0.5f, 0.5f, pack); // cool halo
    }

    /** A flat ribbon of quads, wider and brighter toward the head, fading to the tip. The body
     * sits entirely behind the head in travel, so it tapers naturally and points where it has gone. */
    private static void tail(VertexConsumer vc, PoseStack.Pose pose, Vec3 back, Vec3 side, float len,
                             float width, float alpha, float r, float g, float b, boolean pack) {
        int n = 8;
        for (int i = 0; i < n; i++) {
            float t0 = (float) i / n, t1 = (float) (i + 1) / n;
            // Half-width tapers linearly to 15% at the tip: t=1 gives width × 0.15 × 0.5.
            float w0 = width * (1 - t0 * 0.85f) * 0.5f, w1 = width * (1 - t1 * 0.85f) * 0.5f;
            // The fade is quadratic, so alpha at the midpoint (t=0.5) is already down to a
            // quarter.
            float a0 = alpha * (1 - t0) * (1 - t0), a1 = alpha * (1 - t1) * (1 - t1); // fade toward tip
            Vec3 start = back.scale(len * t0), end = back.scale(len * t1);
            vertex(vc, pose, start.add(side.scale(w0)), r, g, b, a0, t0, 0.0f, pack);
            vertex(vc, pose, start.subtract(side.scale(w0)), r, g, b, a0, t0, 0.5f, pack);
            vertex(vc, pose, end.subtract(side.scale(w1)), r, g, b, a1, t1, 0.5f, pack);
            vertex(vc, pose, end.add(side.scale(w1)), r, g, b, a1, t1, 0.0f, pack);
        }
    }

    private static void sprite(VertexConsumer vc, PoseStack.Pose pose, Vec3 side, Vec3 up, float size, float turn,
                               float alpha, float r, float g, float b, float u0, float v0, boolean pack) {
        float h = size * 0.5f;
        Vec3 x = side.scale(Mth.cos(turn)).add(up.scale(Mth.sin(turn))).scale(h);
        Vec3 y = up.scale(Mth.cos(turn)).subtract(side.scale(Mth.sin(turn))).scale(h);
        // The four corners go around the quad in order; turn rotates x and y together so the quad
        // stays square.
        vertex(vc, pose, x.scale(-1).subtract(y), r, g, b, alpha, u0, v0 + 0.5f, pack);
        vertex(vc, pose, x.subtract(y), r, g, b, alpha, u0 + 0.5f, v0 + 0.5f, pack);
        vertex(vc, pose, x.add(y), r, g, b, alpha, u0 + 0.5f, v0, pack);
        vertex(vc, pose, y.subtract(x), r, g, b, alpha, u0, v0, pack);
    }

    private void crater(VertexConsumer vc, PoseStack.Pose pose, StarcallerCometEntity comet,
                        float pt, float glow, float age, boolean pack) {
        float fade = 1.0f - glow;
        float reach = 6.0f; // blocks, impact-relative

        // hot scorched disc, fading as it cools
        CalledStarRenderer.ring(vc, pose, 0.04f, 0.0f, reach * (0.55f + 0.3f * glow),
                fade * fade * 0.55f, HR, HG, HB, pack);
        // violet rim ring, fading as it cools
        CalledStarRenderer.ring(vc, pose, 0.03f, reach * 0.4f, reach * 1.05f,
                fade * fade * 0.4f, 0.62f, 0.48f, 1.0f, pack);
        // expanding white-hot shockwave, decelerating, fading
        float out = 0.5f + reach * 1.4f * (1.0f - (1.0f - glow) * (1.0f - glow));
        // The band is 0.6 wide, and its inner edge is clamped at 0 while out is still small.
        CalledStarRenderer.ring(vc, pose, 0.06f, Math.max(0.0f, out - 0.6f), out,
                fade * 0.9f, 1.0f, 1.0f, 1.0f, pack);

        // rising plume straight up the column: bright warm at the impact, fading to violet at the
        // top; it climbs and narrows over the first half of the glow, then disappears.
        if (glow < 0.5f) {
            // Alpha is 1 at glow 0 and reaches 0 at glow 0.5, where the plume stops drawing.
            float fadeAlpha = (0.5f - glow) * 2.0f;
            Vec3 side = CalledStarRenderer.side(comet, pt);
            float w = 0.9f * (1.0f - glow);                    // narrows as it tapers
            float top = 7.0f + 6.0f * glow;                    // climbs as it fades
            // main narrow ribbon (warm)
            vertex(vc, pose, side.scale(-w), HR, HG, HB, fadeAlpha, 0f, 0.5f, pack);
            vertex(vc, pose, side.scale(w), HR, HG, HB, fadeAlpha, 0f, 0f, pack);
            // The top edge is 30% of the base width and fully transparent, so the plume fades out
            // rather than ending in a hard edge.
            vertex(vc, pose, side.scale(w * 0.3).add(0, top, 0), 0.62f, 0.48f, 1.0f, 0f, 1f, 0f, pack);
            vertex(vc, pose, side.scale(-w * 0.3).add(0, top, 0), 0.62f, 0.48f, 1.0f, 0f, 1f, 0.5f, pack);
            // glowing base sprite so it meets the ground hot
            CalledStarRenderer.glowSprite(vc, pose, comet, pt, 0.8f, 3.2f + 3.0f * glow, fadeAlpha, pack);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p,
                               float r, float g, float b, float a, float u, float v, boolean pack) {
        Glow.vertex(vc, pose, (float) p.x, (float) p.y, (float) p.z, r, g, b, a, u, v, pack);
    }

    @Override
    public ResourceLocation getTextureLocation(StarcallerCometEntity comet) { return CalledStarRenderer.TEXTURE; }
}
