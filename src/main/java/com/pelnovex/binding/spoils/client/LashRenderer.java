package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.spoils.LashEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The lash: a curved ribbon drawn from the owner's hand to either the entity it caught
 *  or its free end. Fully procedural: the spine is rebuilt every frame from the hand to
 *  the end, since both can move. */
public class LashRenderer extends EntityRenderer<LashEntity> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/lash.png");

    private static final int STEPS = 28;

    public LashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(LashEntity lash, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        Entity owner = lash.owner();
        if (owner == null) return;

        float ticks = lash.tickCount + partialTicks;
        float progress = lash.progress(partialTicks);
        // The width holds at 0.055 until progress reaches 0.7, then falls linearly to 0 at
        // progress 1. For example, progress 0.85 gives 0.0275.
        float width = 0.055f * (1f - Mth.clamp((progress - 0.7f) / 0.3f, 0f, 1f));
        // Drawing stops once the ribbon is under 0.002 wide, which happens past progress of about
        // 0.989.
        if (width <= 0.002f) return;

        Camera camera = this.entityRenderDispatcher.camera;
        Vec3 camPos = camera.getPosition();
        Vec3 start = hand(owner, camera, partialTicks);

        Entity caught = lash.caught();
        Vec3 end = caught != null
                ? caught.getPosition(partialTicks).add(0, caught.getBbHeight() * 0.6, 0)
                : lash.end();

        // Extend the lash from the hand to its end over the first two ticks.
        Vec3 tip = start.lerp(end, Mth.clamp(ticks / 2f, 0f, 1f));
        Vec3 span = tip.subtract(start);
        double length = span.length();
        // A chord this short is not drawn, which also keeps span.normalize() below away from a
        // near-zero vector.
        if (length < 0.05) return;

        // Slight sag that tightens once something is caught; growing sag otherwise.
        float sag = caught != null ? 0.15f * (1f - progress) : 0.25f + 1.4f * progress;

        // A lateral axis across the chord for this frame.
        Vec3 side0 = span.cross(new Vec3(0, 1, 0));
        // A nearly vertical chord makes its cross product with world up vanish, so world X stands
        // in as the lateral axis.
        if (side0.lengthSqr() < 1.0e-6) side0 = new Vec3(1, 0, 0);
        else side0 = side0.normalize();

        // Points are emitted relative to the lash's own interpolated position, because the pose
        // stack is already placed at the entity.
        Vec3 entityPos = lash.getPosition(partialTicks);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose last = pose.last();

        Vec3 prev0 = null;
        Vec3 prev1 = null;
        float prevV = 0f;
        // STEPS + 1 spine points give STEPS quads; point 0 only seeds prev0/prev1.
        for (int i = 0; i <= STEPS; i++) {
            float u = i / (float) STEPS;

            // A sine ripple along the lash that dies down as progress grows.
            double weaveAmp = 0.18f * (1f - progress) * u * (1f - u) * 4f;
            double weave = Mth.sin(u * Mth.PI * 3f - ticks * 1.6f) * weaveAmp;

            Vec3 center = start.add(span.scale(u))
                    .add(0, -sag * Mth.sin(u * Mth.PI), 0)
                    .add(side0.scale(weave));

            // Billboard: the ribbon faces the camera, tapering toward the end.
            Vec3 along = span.normalize();
            // Perpendicular to both the lash and the view ray, so the ribbon faces the camera. It
            // narrows to half width at u = 1.
            Vec3 side = along.cross(center.subtract(camPos));
            if (side.lengthSqr() < 1.0e-6) side = new Vec3(0, 1, 0).scale(width * (1f - 0.5f * u));
            else side = side.normalize().scale(width * (1f - 0.5f * u));

            Vec3 p0 = center.add(side).subtract(entityPos);
            Vec3 p1 = center.subtract(side).subtract(entityPos);
            // Two texture repeats per block, so a 5-block lash tiles it 10 times.
            float v = (float) (length * u * 2.0); // tile the texture along the length

            // Each quad joins the previous pair of edge points to the current pair.
            if (prev0 != null) {
                vertex(vc, last, prev0, prevV, 0f, light);
                vertex(vc, last, p0, v, 0f, light);
                vertex(vc, last, p1, v, 1f, light);
                vertex(vc, last, prev1, prevV, 1f, light);
            }
            prev0 = p0;
            prev1 = p1;
            prevV = v;
        }

        super.render(lash, entityYaw, partialTicks, pose, buffers, light);
    }

    /** The world point of the lash's anchor: a spot on the body in third person, and
     *  in first person offset from the camera so the lash lines up with the arm. */
    private static Vec3 hand(Entity owner, Camera camera, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        // The camera-relative anchor applies only when the owner is the camera entity in first
        // person.
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vector3f look = camera.getLookVector();
            Vector3f up = camera.getUpVector();
            Vector3f left = camera.getLeftVector();
            return camera.getPosition()
                    .add(look.x * 0.6 - left.x * 0.32 - up.x * 0.3,
                         look.y * 0.6 - left.y * 0.32 - up.y * 0.3,
                         look.z * 0.6 - left.z * 0.32 - up.z * 0.3);
        }

        // Living owners use interpolated body yaw, so the anchor follows the torso rather than the
        // head.
        float yaw = owner instanceof LivingEntity living
                ? Mth.rotLerp(partialTicks, living.yBodyRotO, living.yBodyRot)
                : owner.getYRot();
        float rad = yaw * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        // At yaw 0 forward is +Z and right is -X. The anchor sits 0.38 to the right, 0.35 forward,
        // at 72% of body height.
        Vec3 right = new Vec3(-Mth.cos(rad), 0, -Mth.sin(rad));
        return owner.getPosition(partialTicks)
                .add(0, owner.getBbHeight() * 0.72, 0)
                .add(right.scale(0.38))
                .add(forward.scale(0.35));
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, int light) {
        // Fully opaque and lit; the texture carries the look.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(LashEntity lash) {
        return TEXTURE;
    }
}
