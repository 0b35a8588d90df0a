package com.pelnovex.binding.cult.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.cult.PriestEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renders a cultist with its skin texture plus a {@code _glow} overlay drawn
 * full-bright by the {@link Glow} layer. Each instance is fed its
 * {@link CultistModel} layer, cult, rank and texture name.
 */
public class CultistRenderer extends MobRenderer<CultistEntity, CultistModel> {
    /**
     * One texture per renderer instance; every entity drawn by it shares this skin.
     */
    private final ResourceLocation skin;
    /** Eyes-style overlay that renders fully bright (no world-light drop-off), so the glow shows up at night and underground. */
    private final RenderType glow;

    public CultistRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer, Cult cult, boolean priest, String name) {
        super(context, new CultistModel(context.bakeLayer(layer), cult, priest),
                // Drowned cultists cast a wider shadow.
                cult == Cult.DROWNED ? 0.6f : 0.5f);
        this.skin = cultTexture(name);
        // Each skin needs a matching texture with the "_glow" suffix.
        this.glow = RenderType.eyes(cultTexture(name + "_glow"));
        this.addLayer(new Glow(this));
    }

    private static ResourceLocation cultTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/cult/" + name + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(CultistEntity entity) {
        return this.skin;
    }

    /** Paints the full-bright glow overlay over the skin. */
    private final class Glow extends RenderLayer<CultistEntity, CultistModel> {
        Glow(RenderLayerParent<CultistEntity, CultistModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, CultistEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Skipped when invisible, so the glow never draws on its own.
            if (entity.isInvisible()) {
                return;
            }
            // The overlay's brightness gently breathes over time, and priests
            // brighten it as they wind up a cast.
            float cast = entity instanceof PriestEntity priest ? priest.castPose(partialTick) : 0f;
            // At rest this breathes between 0.62 and 0.74. Full cast pose reaches up to 1.04,
            // which the clamp caps at 1.
            float breathe = 0.68f + 0.06f * Mth.sin(ageInTicks * 0.08f) + 0.30f * cast;
            float alpha = Mth.clamp(breathe, 0f, 1f);
            int a = (int) (alpha * 255f);
            CultistModel cultistModel = this.getParentModel();
            // The incoming light is not used; a fixed packed light is passed instead. Brightness
            // is carried in RGB with alpha fixed at 255.
            cultistModel.renderToBuffer(pose, buffers.getBuffer(glow), 15728880, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color(255, a, a, a));
        }
    }
}
