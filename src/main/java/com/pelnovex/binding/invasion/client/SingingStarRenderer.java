/*
 * Renders the Singing Star and, in the nested Falling class, the falling star entity, handing
 * geometry to SingingStarDrawing with values read from each entity at the partial tick. The star
 * renderer turns time since the last hit into a hurt fade and passes state, state age, crack count
 * and entity id. Falling samples the fall position now and three ticks earlier to aim the comet's
 * trail. Neither casts a shadow, and both leave visibility to the entity's own shouldRender, not
 * the frustum.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.FallingStarEntity;
import com.pelnovex.binding.invasion.SingingStarEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class SingingStarRenderer extends EntityRenderer<SingingStarEntity> {

    public SingingStarRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    protected int getBlockLightLevel(SingingStarEntity star, BlockPos pos) {
        // Block light is raised to at least 13, so the crystal stays lit in darkness.
        return Math.max(13, super.getBlockLightLevel(star, pos));
    }

    @Override
    public void render(SingingStarEntity star, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // hurt drops from 1 right after a hit to 0 five units later, so 2 gives 0.6; the drawing
        // only checks whether it is above 0.
        float hurt = Math.max(0, 1 - star.sinceHurt(partialTick) / 5f);
        SingingStarDrawing.star(pose, GameLayers.of(buffers), star.tickCount + partialTick,
                star.state(), star.stateAge(partialTick), star.cracks(), hurt,
                star.getId(), light);
        super.render(star, yRot, partialTick, pose, buffers, light);
    }

    @Override
    public boolean shouldRender(SingingStarEntity star, Frustum frustum, double camX, double camY, double camZ) {
        // The frustum is not consulted; whether to draw rests on the entity's own test against the
        // camera position.
        return star.shouldRender(camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(SingingStarEntity star) {
        return SingingStarDrawing.CRYSTAL;
    }

    /** Renders the falling phase of the star's arrival. */
    public static class Falling extends EntityRenderer<FallingStarEntity> {

        public Falling(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0;
        }

        @Override
        public void render(FallingStarEntity star, float yRot, float partialTick, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            // The sample three ticks back supplies the direction the comet came from, which the
            // drawing uses to lay its trail.
            Vec3 at = star.fallen(partialTick), before = star.fallen(partialTick - 3);
            SingingStarDrawing.falling(pose, GameLayers.of(buffers), star.age(partialTick),
                    new Vector3f((float) at.x, (float) at.y, (float) at.z),
                    new Vector3f((float) before.x, (float) before.y, (float) before.z));
            super.render(star, yRot, partialTick, pose, buffers, light);
        }

        @Override
        public boolean shouldRender(FallingStarEntity star, Frustum frustum, double camX, double camY, double camZ) {
            return star.shouldRender(camX, camY, camZ);
        }

        @Override
        public ResourceLocation getTextureLocation(FallingStarEntity star) {
            return SingingStarDrawing.CORE;
        }
    }
}
