/*
 * Draws the crawler with its model, a 0.45 shadow and a glowing overlay from a second texture.
 * setupRotations adds three transforms around the standard mob rotations: a death lift applied
 * before super, then a wall-climb pitch eased between climbO and climb, and a leap tilt taken from
 * the last tick's movement.
 */
package com.pelnovex.binding.viscera.crawlers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.crawlers.MouthcrawlerEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class MouthcrawlerRenderer extends MobRenderer<MouthcrawlerEntity, MouthcrawlerModel> {
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/mouthcrawler.png");
    private static final RenderType GLOW = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/mouthcrawler_glow.png"));
    private static final float WALL_PIVOT_Y = 0.425F;
    private static final float WALL_PIVOT_Z = 0.025F;

    public MouthcrawlerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MouthcrawlerModel(ctx.bakeLayer(MouthcrawlerModel.LAYER)), 0.45F);
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return GLOW;
            }
        });
    }

    @Override
    protected void setupRotations(MouthcrawlerEntity c, PoseStack pose, float ageInTicks, float rotY, float partialTick, float scale) {
        if (c.deathTime > 0) { // lift the body as it flips over while dying
            // Reaches 1 once deathTime plus partial tick minus 1 hits 12.5; lifting by the full
            // height keeps the body above ground once it has flipped onto its back.
            float sink = Math.min(1, Mth.sqrt((c.deathTime + partialTick - 1) / 20F * 1.6F));
            pose.translate(0, sink * c.getBbHeight(), 0);
        }
        super.setupRotations(c, pose, ageInTicks, rotY, partialTick, scale);

        // Wall climbing: pitch the body up to 90 degrees about a fixed pivot.
        float climb = Mth.lerp(partialTick, c.climbO, c.climb);
        if (climb > 0) {
            // Smoothstep eases both ends: climb 0.25 gives 0.156, about 14 degrees, and 0.5 gives
            // 45.
            float t = climb * climb * (3 - 2 * climb); // smoothstep
            // Translating out and back makes the pitch turn about the pivot rather than about the
            // feet.
            pose.translate(0, WALL_PIVOT_Y, WALL_PIVOT_Z);
            pose.mulPose(Axis.XP.rotationDegrees(90F * t));
            pose.translate(0, -WALL_PIVOT_Y, -WALL_PIVOT_Z);
        }

        // Leaping: tilt along the flight path.
        if (c.isLeaping()) {
            double dy = c.getY() - c.yo;
            double dxz = Math.sqrt(Mth.square(c.getX() - c.xo) + Mth.square(c.getZ() - c.zo));
            // The 0.05 floor stops near-vertical angles when horizontal motion is tiny; dy 0.3
            // with dxz 0.3 gives 45 degrees, clamped to 40.
            float arc = Mth.clamp((float) (Mth.atan2(dy, Math.max(0.05, dxz)) * Mth.RAD_TO_DEG), -40F, 40F);
            pose.translate(0, 0.55F, 0);
            pose.mulPose(Axis.XP.rotationDegrees(arc));
            pose.translate(0, -0.55F, 0);
        }
    }

    @Override
    protected float getFlipDegrees(MouthcrawlerEntity entity) {
        return 180.0F;
    } // flips fully onto its back when dying

    @Override
    public ResourceLocation getTextureLocation(MouthcrawlerEntity entity) {
        return SKIN;
    }
}
