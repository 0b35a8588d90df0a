package com.pelnovex.binding.unwoken.great.dreamherd.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntity;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdHook;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The hook in flight: the hook itself at the entity's position, a sagging
    rope running back to the crook's tip on the owner, and little bells strung
    along the rope. */
public class DreamherdHookRenderer extends EntityRenderer<DreamherdHook> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/dreamherd/dreamherd_hook.png");

    /** Approximate world-space length of one rope `cube` at scale 1. */
    private static final float CORD_LENGTH = 1.0f;
    /** Rope distance between bells, in world units. */
    private static final float BELL_EVERY = 1.1f;

    private final ModelPart hook;
    private final ModelPart cord;
    private final ModelPart bell;

    public DreamherdHookRenderer(EntityRendererProvider.Context context) {
        super(context);
        ModelPart root = context.bakeLayer(DreamherdModel.HOOK_LAYER);
        this.hook = root.getChild("hook");
        this.cord = root.getChild("cord");
        this.bell = root.getChild("cordbell");
    }

    @Override
    public ResourceLocation getTextureLocation(DreamherdHook entity) {
        return SKIN;
    }

    @Override
    public boolean shouldRender(DreamherdHook entity, Frustum frustum, double x, double y, double z) {
        return true; // the rope reaches far outside the hook's own box
    }

    @Override
    public void render(
            DreamherdHook entity,
            float entityYaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        DreamherdEntity owner = entity.owner();
        // With no owner, way below is zero: the hook draws unrotated and the rope is skipped.
        Vec3 here = entity.getPosition(partialTick);
        // Rope base: the tip of the crook on the owner, or the hook itself
        // when there is no owner.
        Vec3 anchor = owner == null ? here : owner.crookTip(partialTick);
        // Hook, rope and bells all draw into one buffer over the hook skin.
        draw(
                pose,
                buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)),
                packedLight,
                hook,
                cord,
                bell,
                here.subtract(anchor),
                entity.tickCount + partialTick);
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Draws a hook at the pose origin, facing along {@code way} (the anchor's
     * offset to the hook), with its rope running back along {@code way} to the
     * anchor.
     */
    public static void draw(
            PoseStack pose,
            VertexConsumer vc,
            int packedLight,
            ModelPart hook,
            ModelPart cord,
            ModelPart bell,
            Vec3 way,
            float t) {
        double dist = way.length();

        pose.pushPose();
        // Below 1e-3 the direction is undefined, so the hook keeps its unrotated facing.
        float yaw = dist > 1.0e-3 ? (float) Mth.atan2(way.x, way.z) : 0.0f;
        // Pitch is the vertical share of way; the clamp keeps rounding past ±1 from making asin
        // return NaN.
        float pitch = dist > 1.0e-3 ? (float) Math.asin(Mth.clamp(way.y / dist, -1.0, 1.0)) : 0.0f;
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(-pitch));
        // Model parts are Y-down; negating X and Y is a half turn about Z, so it turns them
        // upright without mirroring.
        pose.scale(-1f, -1f, 1f);
        hook.render(pose, vc, packedLight, OverlayTexture.NO_OVERLAY);
        pose.popPose();

        if (dist <= 0.3) return; // too short for a rope

        // One link per CORD_LENGTH of straight distance, at least two: dist 4.3 gives 5 links,
        // dist 0.5 gives 2.
        int links = Math.max(2, (int) Math.ceil(dist / CORD_LENGTH));
        Vec3 prev = Vec3.ZERO;
        float bellDist = 0.0f;
        for (int i = 1; i <= links; i++) {
            double f = i / (double) links;
            // Points run from the hook (f = 0) back to the anchor (f = 1, at -way). The sag is a
            // sine arch, zero at both ends and deepest mid-rope, with depth dist * 0.06 capped at
            // 0.9: dist 10 sags 0.6, dist 15 and beyond sag 0.9.
            Vec3 end = way.scale(-f).add(0, -Math.sin(f * Math.PI) * Math.min(0.9, dist * 0.06), 0);
            stretch(pose, vc, packedLight, cord, prev, end);
            // Measured along the sagging segments, not the straight line.
            bellDist += (float) end.distanceTo(prev);
            // The last point sits on the anchor, so it never gets a bell. The counter resets
            // instead of carrying its remainder. With dist 4.3, links of about 0.86 put bells
            // after links 2 and 4.
            if (bellDist >= BELL_EVERY && i < links) {
                bellDist = 0.0f;
                pose.pushPose();
                pose.translate(end.x, end.y, end.z);
                pose.scale(-1f, -1f, 1f);
                // Sways up to 0.3 rad; adding i gives each bell its own phase.
                pose.mulPose(Axis.ZP.rotation(Mth.sin(t * 0.4f + i) * 0.3f));
                bell.render(pose, vc, packedLight, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            prev = end;
        }
    }

    /** Draws a small rope part from {@code a} to {@code b} (pose origin space),
        aiming its local +Y axis along b - a and stretching to match the gap. */
    private static void stretch(
            PoseStack pose,
            VertexConsumer vc,
            int packedLight,
            ModelPart cord,
            Vec3 a,
            Vec3 b) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // A near-zero gap has no direction to aim along.
        if (len < 1e-4) return;
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        float yaw = (float) Mth.atan2(d.x, d.z);
        // Pitch is measured from +Y, so straight up is 0 and straight down is π; with the yaw this
        // turns local +Y onto d.
        float pitch = (float) Math.acos(Mth.clamp(d.y / len, -1.0, 1.0));
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(pitch));
        // Only Y stretches, so a part of length CORD_LENGTH covers len exactly.
        pose.scale(1f, (float) (len / CORD_LENGTH), 1f);
        cord.render(pose, vc, packedLight, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
