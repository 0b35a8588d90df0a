package com.pelnovex.binding.unwoken.great.carillon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.unwoken.great.carillon.CarillonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class CarillonRenderer extends MobRenderer<CarillonEntity, CarillonModel> {

    private static final ResourceLocation SKIN = tex("carillon");
    private static final RenderType CANDLES = RenderType.eyes(tex("carillon_glow"));

    /**
     * The crack sheets on the hull, faintest first; each has a matching glow sheet in {@link #CRACK_LIGHT}.
     */
    private static final ResourceLocation[] CRACKS = {
            tex("carillon_cracks1"), tex("carillon_cracks2"), tex("carillon_cracks3"), tex("carillon_cracks4")
    };
    /**
     * This is indexed by stage - 1 like CRACKS. Both arrays must keep four entries in the same
     * order as stage()'s thresholds.
     */
    private static final RenderType[] CRACK_LIGHT = {
            RenderType.eyes(tex("carillon_cracks1_glow")), RenderType.eyes(tex("carillon_cracks2_glow")),
            RenderType.eyes(tex("carillon_cracks3_glow")), RenderType.eyes(tex("carillon_cracks4_glow"))
    };

    public CarillonRenderer(EntityRendererProvider.Context context) {
        // 1.4F is the shadow radius.
        super(context, new CarillonModel(context.bakeLayer(CarillonModel.LAYER)), 1.4F);

        EyesLayer<CarillonEntity, CarillonModel> glow = new EyesLayer<CarillonEntity, CarillonModel>(this) {
            @Override
            public RenderType renderType() {
                return CANDLES;
            }
        };
        addLayer(glow);
        // Drawn after the glow.
        addLayer(new CracksLayer(this));
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/carillon/" + name + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(CarillonEntity entity) {
        return SKIN;
    }

    /** While dying the bell only turns to its body yaw - no death flop. */
    @Override
    protected void setupRotations(CarillonEntity entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick, float scale) {
        // Skipping super also skips the base death tilt and leaves only the body turn. 180 -
        // bodyYaw matches the usual base turn.
        if (entity.deathTime > 0) {
            pose.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
            return;
        }
        super.setupRotations(entity, pose, ageInTicks, bodyYaw, partialTick, scale);
    }

    // =========================================================================
    //  Cracks
    // =========================================================================

    /**
     * Which crack sheet is printed, 0 for clean hull.
     */
    public static int stage(float crack) {
        // For example, crack 0.45 gives stage 2, and anything under 0.06 stays clean.
        return crack >= 0.90F ? 4 : crack >= 0.60F ? 3 : crack >= 0.30F ? 2 : crack >= 0.06F ? 1 : 0;
    }

    /**
     * How bright the cracks glow: stronger as the crack grows, and a slow pulse as the bell breaks.
     */
    public static float crackLight(float crack, float broken, float ageInTicks) {
        // Crack 0.5 gives 0.65. Fully broken, the glow pulses between 0.70 and 1.00 with a period
        // of about 70 ticks (2π / 0.09).
        float light = 0.45F + 0.4F * crack;
        if (broken > 0) {
            // Blend toward the pulsing glow as the broken pose takes over.
            light = Mth.lerp(broken, light, 0.70F + 0.30F * (Mth.sin(ageInTicks * 0.09F) * 0.5F + 0.5F));
        }
        // The clamp keeps g within 0 to 255 for the colour packing in the layer.
        return Mth.clamp(light, 0, 1);
    }

    /** Draws the crack sheet, then its glow at full brightness. */
    private static final class CracksLayer extends RenderLayer<CarillonEntity, CarillonModel> {

        CracksLayer(RenderLayerParent<CarillonEntity, CarillonModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, CarillonEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // The broken pose counts as cracked as far as it has gone.
            float broken = entity.brokenPose(partialTick);
            // Taking the max keeps the cracks from fading while the broken pose takes over.
            float crack = Math.max(entity.crackGlow(partialTick), broken);
            final int stage = CarillonRenderer.stage(crack);
            // Stage 0 has no sheet, and the indexing below by stage - 1 needs stage >= 1.
            if (stage == 0 || entity.isInvisible()) {
                return;
            }
            CarillonModel model = getParentModel();
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0F);
            model.renderBell(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(CRACKS[stage - 1])), packedLight, overlay, 0xFFFFFFFF);
            // The glow at full brightness, without the hurt overlay.
            int g = (int) (255 * crackLight(crack, broken, ageInTicks));
            // 0xF000F0 is full packed light. g fills red, green and blue under opaque alpha as a
            // grey tint, so light 0.65 gives g 165 and colour 0xFFA5A5A5.
            model.renderBell(pose, buffer.getBuffer(CarillonRenderer.CRACK_LIGHT[stage - 1]), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFF000000 | g << 16 | g << 8 | g);
        }
    }
}
