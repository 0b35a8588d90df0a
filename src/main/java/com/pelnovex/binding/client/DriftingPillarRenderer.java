package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.entity.DriftingPillarEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The mass drifts in pieces. A fixed seed sets each fragment's orbit — distance from the
 * heart, bearing, depth, size — and time turns them around that heart while the whole mass
 * slowly tumbles. The eyes layer draws the rune faces at full brightness.
 */
public class DriftingPillarRenderer extends EntityRenderer<DriftingPillarEntity> {

    private static final ResourceLocation STONE = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/drifting_pillar.png");
    private static final ResourceLocation RUNES = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/drifting_pillar_glow.png");
    private static final float W = 0.6F;

    public DriftingPillarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(DriftingPillarEntity pillar, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The generator is rebuilt from the seed every frame, so the same draws in the same order
        // give the same shape each frame. Adding, removing or reordering any shape.next* call
        // reshapes every pillar.
        RandomSource shape = RandomSource.create(pillar.seed());
        float t = pillar.age(partialTick);
        float length = pillar.length();

        // the mass's lean and its slow tumble through depth
        float tiltAxis = shape.nextFloat() * 360F;
        float tilt = 12F + shape.nextFloat() * 50F;
        float roll = shape.nextFloat() * 360F + t * (0.15F + shape.nextFloat() * 0.25F)
                * (shape.nextBoolean() ? 1 : -1);
        // and a slow breathing rock, so it never lies still
        float wobble = Mth.sin(t * 0.01F + shape.nextFloat() * 6F) * 8F;

        // The brightness runs 125–255. The low ten bits of the seed offset the phase so that
        // pillars do not pulse together.
        int glow = (int) (190 + 65 * Mth.sin(t * 0.05F + (pillar.seed() & 1023)));
        // An opaque grey in ARGB, with the same value in all three channels.
        int white = 0xFF000000 | (glow << 16) | (glow << 8) | glow;

        pose.pushPose();
        pose.translate(0, W * 1.0F, 0);
        pose.mulPose(Axis.YP.rotationDegrees(tiltAxis));
        pose.mulPose(Axis.ZP.rotationDegrees(tilt + wobble));
        pose.mulPose(Axis.YP.rotationDegrees(roll));

        // the shaft
        VertexConsumer stone = buffers.getBuffer(RenderType.entityCutout(STONE));
        box(pose.last(), stone, W, length * 0.5F, -1, packedLight, length);

        // fragments: each in its own bearing, depth and spin, around the heart
        int chunks = 2 + shape.nextInt(3);
        for (int i = 0; i < chunks; i++) {
            float along = (shape.nextFloat() - 0.5F) * length * 1.1F;
            float out = 1.2F + shape.nextFloat() * 1.3F;
            float angle = shape.nextFloat() * Mth.TWO_PI + t * (0.01F + shape.nextFloat() * 0.02F);
            float size = 0.16F + shape.nextFloat() * 0.2F;
            float spin = t * (1F + shape.nextFloat() * 2.5F);
            pose.pushPose();
            pose.translate(Mth.cos(angle) * out, along, Mth.sin(angle) * out);
            pose.mulPose(Axis.XP.rotationDegrees(spin));
            pose.mulPose(Axis.ZP.rotationDegrees(spin * 0.7F));
            // A length of 0 makes box() map every face to the cap region. A colour of -1 is opaque
            // white.
            box(pose.last(), stone, size, size, -1, packedLight, 0F);
            pose.popPose();
        }

        // the sight-runes, full bright: eyes-layer pass plus fullbright light
        VertexConsumer runes = buffers.getBuffer(RenderType.eyes(RUNES));
        // The rune shell is slightly larger than the stone box (0.606 against 0.6, and the height
        // ×1.002), so the two surfaces do not z-fight.
        box(pose.last(), runes, 0.606F, length * 0.5F * 1.002F, white,
                LightTexture.FULL_BRIGHT, length);
        pose.popPose();

        super.render(pillar, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** A closed box: side faces use the shaft region of the texture, top and bottom the cap region. */
    private static void box(PoseStack.Pose p, VertexConsumer vc, float hw, float hh,
                            int color, int light, float length) {
        // sides: left half of the texture, stretched down with the length
        float su0 = 0F, su1 = 0.5F, sv0 = 0F, sv1 = Math.min(1F, length / 11F);
        // caps: a strip at the top of the right half
        float eu0 = 0.5F, eu1 = 1F, ev0 = 0F, ev1 = 0.1F;
        if (length <= 0F) { // fragments: every face uses the cap region
            su0 = eu0; su1 = eu1; sv0 = ev0; sv1 = ev1;
        }
        quad(p, vc, -hw, -hh, -hw,  hw, -hh, -hw,  hw,  hh, -hw, -hw,  hh, -hw, su0, sv1, su1, sv0, color, light, 0, 0, -1);
        quad(p, vc,  hw, -hh,  hw, -hw, -hh,  hw, -hw,  hh,  hw,  hw,  hh,  hw, su0, sv1, su1, sv0, color, light, 0, 0,  1);
        quad(p, vc, -hw, -hh,  hw, -hw, -hh, -hw, -hw,  hh, -hw, -hw,  hh,  hw, su0, sv1, su1, sv0, color, light, -1, 0, 0);
        quad(p, vc,  hw, -hh, -hw,  hw, -hh,  hw,  hw,  hh,  hw,  hw,  hh, -hw, su0, sv1, su1, sv0, color, light,  1, 0, 0);
        quad(p, vc, -hw,  hh, -hw,  hw,  hh, -hw,  hw,  hh,  hw, -hw,  hh,  hw, eu0, ev0, eu1, ev1, color, light, 0, 1, 0);
        quad(p, vc, -hw, -hh,  hw,  hw, -hh,  hw,  hw, -hh, -hw, -hw, -hh, -hw, eu0, ev0, eu1, ev1, color, light, 0, -1, 0);
    }

    private static void quad(PoseStack.Pose p, VertexConsumer vc,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float v0, float u1, float v1, int color, int light,
                             float nx, float ny, float nz) {
        // The corners go out in the order 0, 3, 2, 1. Changing the order flips the winding, and
        // the culled cutout pass would then hide the face.
        vertex(p, vc, x0, y0, z0, u0, v0, color, light, nx, ny, nz);
        vertex(p, vc, x3, y3, z3, u0, v1, color, light, nx, ny, nz);
        vertex(p, vc, x2, y2, z2, u1, v1, color, light, nx, ny, nz);
        vertex(p, vc, x1, y1, z1, u1, v0, color, light, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer vc, float x, float y, float z,
                               float u, float v, int color, int light,
                               float nx, float ny, float nz) {
        vc.addVertex(p, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(DriftingPillarEntity pillar) {
        return STONE;
    }
}
