/*
 * Draws the Pool Arm each frame by passing the entity's state, state age, aim, facing and time
 * since it was hurt to PoolArmDrawing. It uses game-buffer layers and a per-entity phase.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.invasion.PoolArmEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the Pool Arm: a living-water tentacle drawn by {@link PoolArmDrawing}, shaped by
 * the entity's state, aim and recent hurt.
 */
public class PoolArmRenderer extends EntityRenderer<PoolArmEntity> {
	/**
	 * No shadow is drawn under the arm.
	 */
	public PoolArmRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0f; }

	@Override
	protected int getBlockLightLevel(PoolArmEntity arm, BlockPos pos) { return Math.max(7, super.getBlockLightLevel(arm, pos)); }

	@Override
	public void render(PoolArmEntity arm, float yaw, float partialTick, PoseStack pose,
			MultiBufferSource buffers, int light) {
		Vec3 aim = arm.aim();
		// Flinch is 1 at the moment of a hit and fades to 0 over 6 ticks, e.g. 0.5 after 3 ticks.
		float flinch = Math.max(0f, 1f - arm.sinceHurt(partialTick) / 6f);
		// The entity id sets the wobble phase, so neighbouring arms move out of step.
		PoolArmDrawing.arm(pose, GameLayers.of(buffers), arm.tickCount + partialTick, arm.state(), arm.stateAge(partialTick),
				arm.getId() * 1.37f, arm.getYRot(), (float) aim.x, (float) aim.z, flinch, light);
		super.render(arm, yaw, partialTick, pose, buffers, light);
	}

	@Override
	public boolean shouldRender(PoolArmEntity arm, Frustum frustum, double x, double y, double z) {
		// Visibility depends only on the entity's own check against the camera position; the
		// frustum is not used.
		return arm.shouldRender(x, y, z);
	}

	@Override
	public ResourceLocation getTextureLocation(PoolArmEntity arm) { return PoolArmDrawing.SKIN; }
}
