package com.pelnovex.binding.cult.great.grafter.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.cult.great.grafter.GraftPiece;
import com.pelnovex.binding.cult.great.grafter.GrafterTints;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * <p>One thrown piece of the Grafter: a single arm or the shoulder plate, taken from the
 * Grafter's own model and skin, scaled by how whole the piece is and drawn with its glow.</p>
 */
public class GraftPieceRenderer extends EntityRenderer<GraftPiece> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/grafter.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/grafter_glow.png"));

    /**
     * Indexed by piece kind: 0 to 3 are the arms in the order cleaver, saw, needle, raw0, and 4 is
     * the shoulder plate. The constructor fills all five slots of both arrays.
     */
    private final ModelPart[] parts = new ModelPart[5];
    private final ModelPart[] seams = new ModelPart[5];

    public GraftPieceRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.35F;
        ModelPart root = context.bakeLayer(GrafterModel.LAYER);
        ModelPart body = root.getChild("body");
        String[] arms = {"cleaver", "saw", "needle", "raw0"};
        for (int k = 0; k < arms.length; k++) {
            ModelPart arm = body.getChild("arm_" + arms[k]);
            parts[k] = arm;
            seams[k] = arm.getChild("seam_" + arms[k]);
            // The forearm is bent by 0.35 rad once, here. render never resets it, so every loose
            // arm keeps this bend.
            arm.getChild("fore_" + arms[k]).setRotation(0.35F, 0.0F, 0.0F);
        }
        // The shoulder plate is the last kind.
        ModelPart plate = body.getChild("plate_shoulder");
        parts[4] = plate;
        seams[4] = plate.getChild("seam_plate_shoulder");
        // Only one seam stripe shows on a loose piece.
        for (int k = 0; k < 5; k++) {
            String name = k == 4 ? "plate_shoulder" : arms[k];
            for (int i = 0; i < 4; i++) {
                // Each seam holds the children "<name>_s0" to "<name>_s3". Only "_s1" stays
                // visible.
                seams[k].getChild(name + "_s" + i).visible = i == 1;
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(GraftPiece piece) {
        return SKIN;
    }

    @Override
    public void render(GraftPiece piece, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Out-of-range kinds are clamped onto the arrays: -2 draws the cleaver and 9 draws the
        // plate.
        int kind = Mth.clamp(piece.kind(), 0, 4);
        ModelPart part = parts[kind];
        float whole = piece.whole(partialTick);
        pose.pushPose();
        // Lift it slightly as it grows.
        pose.translate(0.0F, 0.12F * whole, 0.0F);
        // Face the piece along its yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - piece.getYRot()));
        pose.scale(whole, whole, whole);
        // Model parts are built upside down, so flip them back.
        pose.scale(-1.0F, -1.0F, 1.0F);
        // The part's own offset on the body is cleared so the piece draws at this entity's pivot.
        // Its rotation is set every frame, because arms and the plate need different ones.
        part.setPos(0.0F, 0.0F, 0.0F);
        if (kind == 4) {
            // The shoulder plate lies face up.
            part.setRotation(Mth.HALF_PI, 0.0F, 0.0F);
        } else {
            // An arm is laid forward and tilted a little.
            part.setRotation(-Mth.HALF_PI, 0.0F, 0.23561947F);
            // Move the arm's middle onto the pivot.
            pose.translate(0.0F, 0.0F, -0.35F);
        }
        // Only the raw limb and the shoulder plate take the piece's tint.
        int colour = kind != 3 && kind != 4 ? -1 : GrafterTints.COLOURS[piece.tint() & 7];
        part.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)), light,
                OverlayTexture.NO_OVERLAY, colour);
        // The glow grows with wholeness: whole 1 gives 0.35, so c = 89.
        float s = 0.35F * whole;
        int c = (int) (Mth.clamp(s, 0.0F, 1.0F) * 255.0F);
        part.render(pose, buffers.getBuffer(GLOW), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(255, c, c, c));
        pose.popPose();
        // Called after popPose, so the base render works in the unscaled, unrotated pose.
        super.render(piece, yaw, partialTick, pose, buffers, light);
    }
}
