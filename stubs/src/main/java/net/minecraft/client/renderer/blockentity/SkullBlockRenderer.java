// Stand-in for the host's SkullBlockRenderer: the head models by skull type, their textures, and drawing one.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;

/**
 * Every skull type gets the plain skull model, baked from the player-head layer for players and
 * the skeleton layer for all others, whereas the host gives dragon and piglin heads their own
 * models.
 */
public final class SkullBlockRenderer {
    private SkullBlockRenderer() {
    }

    public static Map<SkullBlock.Type, SkullModelBase> createSkullRenderers(EntityModelSet modelSet) {
        Map<SkullBlock.Type, SkullModelBase> models = new HashMap<>();
        for (SkullBlock.Types type : SkullBlock.Types.values()) {
            models.put(type, new SkullModel(modelSet.bakeLayer(type == SkullBlock.Types.PLAYER ? ModelLayers.PLAYER_HEAD : ModelLayers.SKELETON_SKULL)));
        }
        return models;
    }

    public static RenderType getRenderType(SkullBlock.Type type, @Nullable ResolvableProfile profile) {
        if (type == SkullBlock.Types.PLAYER) {
            // Unlike the host, no downloaded skin is fetched; only a default skin picked by
            // profile id is used.
            ResourceLocation skin = profile != null && profile.id().isPresent()
                    ? DefaultPlayerSkin.get(profile.id().get()).texture() : DefaultPlayerSkin.getDefaultTexture();
            return RenderType.entityTranslucent(skin);
        }
        String name = type.getSerializedName().toLowerCase(Locale.ROOT);
        return RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/entity/skull/" + name + ".png"));
    }

    public static void renderSkull(@Nullable Direction direction, float yRot, float mouthAnimation, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight, SkullModelBase model, RenderType renderType) {
        poseStack.pushPose();
        if (direction == null) {
            poseStack.translate(0.5F, 0.0F, 0.5F);
        } else {
            poseStack.translate(0.5F - direction.getStepX() * 0.25F, 0.25F, 0.5F - direction.getStepZ() * 0.25F);
        }
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        VertexConsumer consumer = bufferSource.getBuffer(renderType);
        model.setupAnim(mouthAnimation, yRot, 0.0F);
        model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
