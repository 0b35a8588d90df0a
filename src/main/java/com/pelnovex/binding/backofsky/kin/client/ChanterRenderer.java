/*
 * Draws the Chanter with its baked model and a base skin, then adds a glow pass over its pipes.
 * The constructor bakes the model from ChanterModel.LAYER and attaches the Glow layer. On each
 * frame, Glow asks ChanterModel.glowOf to write per-pipe strengths into a six-slot array, using
 * the entity's state, its state ticks and the parent model's conducted value. It then hands that
 * array to renderPipes, and frames where no slot exceeds 0.01 skip the glow draw.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Chanter with a fullbright glow layer over its pipes; the glow
 * per pipe follows the chanter's state and tune.
 */
public class ChanterRenderer extends MobRenderer<ChanterEntity, ChanterModel> {

    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/skykin/chanter.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "binding", "textures/entity/skykin/chanter_glow.png");

    public ChanterRenderer(EntityRendererProvider.Context context){
        // The 0.4f argument is the shadow radius that MobRenderer uses under the mob.
        super(context, new ChanterModel(context.bakeLayer(ChanterModel.LAYER)), 0.4f);
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(ChanterEntity entity){
        return SKIN;
    }

    private static final class Glow extends RenderLayer<ChanterEntity, ChanterModel> {

        /**
         * One array is reused on every frame and for every chanter this renderer draws, so it only
         * holds the values from the latest render call.
         */
        private final float[] glow = new float[6];

        Glow(RenderLayerParent<ChanterEntity, ChanterModel> parent){
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, ChanterEntity entity,
                           float swing, float amount, float a, float age, float yaw, float pitch){
            // Nothing glows while the chanter is invisible.
            if(entity.isInvisible()) return;
            // Adding the entity id times 11 to the age offsets each chanter in time, so id 3 runs
            // 33 ticks ahead. SkyKinLoops.NoteLoop applies the same offset when it picks the tune.
            ChanterModel.glowOf(entity.state(), entity.stateTicks(a),
                    age + entity.getId() * 11f, getParentModel().conducted(), glow);
            // The value of any is the largest of the six slots. If all of them are at most 0.01,
            // the eyes buffer is never requested.
            float any = 0f;
            for(float g : glow) any = Math.max(any, g);
            if(any <= 0.01f) return;
            // eyes() renders fullbright, so the pipes glow over the dark body
            // instead of inheriting its brightness.
            VertexConsumer buffer = buffers.getBuffer(RenderType.eyes(GLOW));
            getParentModel().renderPipes(pose, buffer, glow);
        }
    }
}
