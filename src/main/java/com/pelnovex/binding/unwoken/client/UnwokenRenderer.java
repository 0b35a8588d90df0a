/*
 * Renders every rank through one class. The rank picks the baked layer, the shadow size, the skin
 * and the glow texture, all fixed once in the constructor. The glow layer is the vanilla eyes
 * layer with its render type swapped for the rank's own glow texture.
 */
package com.pelnovex.binding.unwoken.client;

import com.pelnovex.binding.unwoken.UnwokenEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws an Unwoken of one rank with {@link UnwokenModel}: its skin, and a glow layer for the pale
 * light of its eyes and bells.
 */
public class UnwokenRenderer extends MobRenderer<UnwokenEntity, UnwokenModel> {
    private final ResourceLocation skin;

    public UnwokenRenderer(EntityRendererProvider.Context context, UnwokenModel.Rank rank) {
        super(context, new UnwokenModel(context.bakeLayer(layer(rank)), rank), rank == UnwokenModel.Rank.BELLWARDEN ? 0.9F : 0.5F);
        // Names come from the rank constant lowercased under Locale.ROOT, so BELLWARDEN gives
        // unwoken_bellwarden.png and unwoken_bellwarden_glow.png under any system locale.
        String name = "unwoken_" + rank.name().toLowerCase(java.util.Locale.ROOT);
        this.skin = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/unwoken/" + name + ".png");
        RenderType glow = RenderType.eyes(
                ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/unwoken/" + name + "_glow.png"));
        addLayer(new EyesLayer<UnwokenEntity, UnwokenModel>(this) {
            @Override
            public RenderType renderType() {
                return glow;
            }
        });
    }

    private static net.minecraft.client.model.geom.ModelLayerLocation layer(UnwokenModel.Rank rank) {
        // This switch expression has no default, so adding a rank without a case here fails to
        // compile rather than falling back to some other layer.
        return switch (rank) {
            case ACOLYTE -> UnwokenModel.ACOLYTE;
            case PRIEST -> UnwokenModel.PRIEST;
            case BELLWARDEN -> UnwokenModel.BELLWARDEN;
        };
    }

    @Override
    public ResourceLocation getTextureLocation(UnwokenEntity entity) {
        return skin;
    }
}
