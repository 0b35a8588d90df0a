/*
 * Draws the Stonebearer each frame by copying interpolated entity state into a reused pose,
 * rebuilding the mesh from that pose, then drawing it under the body yaw and, while dying, a
 * sideways tip. The pose and mesh are held across frames, so clear must run before build.
 */
package com.pelnovex.binding.viscera.abyss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.abyss.StonebearerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class StonebearerRenderer extends EntityRenderer<StonebearerEntity>
{
    private static final ResourceLocation SKIN =
        ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/stonebearer.png");

    private final Mesh mesh = new Mesh(1);
    private final StonebearerMesh.Pose pose = new StonebearerMesh.Pose();

    public StonebearerRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        this.shadowRadius = 0.45f;
    }

    @Override
    public void render(StonebearerEntity e, float yaw, float pt, PoseStack ps,
        MultiBufferSource bs, int light)
    {
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        float headYaw = Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot);

        this.pose.time = e.tickCount + pt;
        this.pose.walk = e.walkAnimation.position(pt);
        this.pose.walking = Math.min(1f, e.walkAnimation.speed(pt) * 1.6f);
        // A negative coughAnim means no cough; otherwise progress fills over 24 ticks, e.g.
        // coughAnim 12 at pt 0 gives 0.5.
        this.pose.cough = e.coughAnim >= 0
            ? Math.min(1f, (e.coughAnim + pt) / 24f) : 0f;
        // Hurl fills in only 7 ticks, and is clamped to 1 from then on.
        this.pose.hurl = e.hurlAnim >= 0
            ? Math.min(1f, (e.hurlAnim + pt) / 7f) : 0f;
        // Head yaw relative to the body is wrapped to -180..180 degrees before being negated and
        // converted, so a turn past the seam stays small.
        this.pose.yaw = -Mth.wrapDegrees(headYaw - bodyYaw) * Mth.DEG_TO_RAD;
        this.pose.pitch = -e.getViewXRot(pt) * Mth.DEG_TO_RAD;

        this.mesh.clear();
        StonebearerMesh.build(this.mesh.layer(0), this.pose, light);

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        if (e.deathTime > 0) // fell onto its side
        {
            // The square root makes the fall fast at first: deathTime 1 at pt 0 gives 0, and the
            // full 90 degrees is reached 12.5 ticks later.
            float f = Math.min(1f,
                Mth.sqrt((e.deathTime + pt - 1f) / 20f * 1.6f));
            ps.mulPose(Axis.ZP.rotationDegrees(f * 90f));
        }
        MeshDrawer.draw(this.mesh.layer(0),
            bs.getBuffer(RenderType.entityCutout(SKIN)), ps.last(),
            LivingEntityRenderer.getOverlayCoords(e, 0f));
        ps.popPose();

        // Called after popPose so the body and death rotations don't carry into the base
        // rendering.
        super.render(e, yaw, pt, ps, bs, light);
    }

    @Override
    public ResourceLocation getTextureLocation(StonebearerEntity e)
    {
        return SKIN;
    }
}
