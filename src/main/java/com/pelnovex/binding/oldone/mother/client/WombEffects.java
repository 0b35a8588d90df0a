package com.pelnovex.binding.oldone.mother.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.client.IrisCompat;
import com.pelnovex.binding.oldone.mother.MotherEntity;
import com.pelnovex.binding.oldone.mother.WombRealm;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The atmosphere of the womb dimension: no sky, clouds or weather, a red-tinted lightmap
 * and a close red fog. Lightmap and fog follow the mother's heartbeat, and both fade
 * toward a pale tint while she is in still mode.
 */
public class WombEffects extends DimensionSpecialEffects
{
	public WombEffects()
	{
		// A NaN cloud height means there is no cloud layer; the sky type is NONE and there is no
		// ground, bright lightmap or constant ambient light.
		super(Float.NaN, false, SkyType.NONE, false, false);
	}

	static final Vec3 FOG = new Vec3(0.3, 0.05, 0.05);
	static final Vec3 STILL_FOG = new Vec3(0.42, 0.4, 0.39);
	private static final float[] AMBIENT = {0.45f, 0.2f, 0.18f};
	private static final float[] STILL_AMBIENT = {0.58f, 0.56f, 0.55f};
	private static final float[] BLOCK = {1.0f, 0.62f, 0.46f};

	/** fog distances at rest; the beat pulls both in a little. */
	private static final float FOG_START = 12.0f;
	private static final float FOG_END = 64.0f;
	/** cloud height while shaders are in use, far below the room. */
	private static final float CLOUDS_BURIED = -2048.0f;

	/** 0..1: the mother's heartbeat, 0 when there is no mother on the client. */
	static float beat(float partialTick)
	{
		var mother = MotherClient.mother();
		// This only caps the beat at 1. A mother's beat above 1 still gives a full pulse.
		return mother == null ? 0.0f : Math.min(1.0f, mother.beat(partialTick));
	}

	/** 0..1: eased progress into still mode, 0 in any other mode. */
	static float still(float partialTick)
	{
		var mother = MotherClient.mother();
		// Mode 3 is still mode. The mode age is divided by 60, so the first 60 ticks of the mode
		// map onto 0..1.
		return mother != null && mother.mode() == 3
			? MotherEntity.ease(mother.modeAge(partialTick) / 60.0f) : 0.0f;
	}

	@Override
	public float getCloudHeight()
	{
		// With shaders in use, a real height far below the room is returned instead of NaN.
		return IrisCompat.shadersInUse() ? CLOUDS_BURIED : Float.NaN;
	}

	@Override
	public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness)
	{
		// This is the base fog colour and ignores brightness. onFogColor replaces it whenever
		// ours() holds.
		return FOG;
	}

	@Override
	public boolean isFoggyAt(int camX, int camY)
	{
		return false;
	}

	/** no sky is drawn. */
	@Override
	public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
		Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog)
	{
		return true;
	}

	/** no clouds are drawn. */
	@Override
	public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
		double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix)
	{
		return true;
	}

	/** no weather is drawn or ticked. */
	@Override
	public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
		double camX, double camY, double camZ)
	{
		return true;
	}

	@Override
	public boolean tickRain(ClientLevel level, int ticks, Camera camera)
	{
		// Returning true means vanilla never ticks rain here.
		return true;
	}

	@Override
	public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
		float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors)
	{
		float pulse = beat(partialTicks), still = still(partialTicks);
		// pixelX is the block light level from 0 to 15. At 15 the curve is 1/(4-3) = 1, at 5 it is
		// (1/3)/3 ≈ 0.11, and at 0 it is 0. It is then scaled by flicker + 1.5.
		float block = (pixelX / 15.0f) / (4.0f - 3.0f * (pixelX / 15.0f)) * (blockLightRedFlicker + 1.5f);
		// the beat swells the ambient light; the swell fades out as she stills.
		float flood = 1.0f + 0.12f * pulse * (1.0f - still);
		float r = Mth.lerp(still, AMBIENT[0], STILL_AMBIENT[0]) * flood + BLOCK[0] * block;
		float g = Mth.lerp(still, AMBIENT[1], STILL_AMBIENT[1]) * flood + BLOCK[1] * block;
		float b = Mth.lerp(still, AMBIENT[2], STILL_AMBIENT[2]) * flood + BLOCK[2] * block;
		// Each channel is clamped only at 1. At rest with a full beat, red is 0.45·1.12 = 0.504
		// before block light is added.
		colors.set(Math.min(r, 1.0f), Math.min(g, 1.0f), Math.min(b, 1.0f));
	}

	// === the mist ===

	/** whether the client level is the womb dimension. */
	private static boolean inWomb()
	{
		var mc = Minecraft.getInstance();
		// Compared by identity, since resource keys are interned.
		return mc.level != null && mc.level.dimension() == WombRealm.WOMB;
	}

	/**
	 * Any fluid in the camera's block also gives way, even when the fog type reports NONE.
	 */
	private static boolean ours(Camera camera)
	{
		// fluid fog and the blindness/darkness fog keep priority over ours.
		return camera.getFluidInCamera() == FogType.NONE
			&& camera.getBlockAtCamera().getFluidState().isEmpty()
			&& !(camera.getEntity() instanceof LivingEntity living
				&& (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS)));
	}

	/** The womb's fog distances: a close spherical fog that the beat pulls in a little,
	 * less so as she stills. The sky fog starts at the camera. */
	public static void onRenderFog(ViewportEvent.RenderFog event)
	{
		// Returning without cancelling leaves the fog to vanilla and other handlers.
		if (!inWomb() || !ours(event.getCamera()))
		{
			return;
		}
		float partialTick = (float) event.getPartialTick();
		// The pulse fades out as she stills. At rest a full beat gives near 9 and far 56.32.
		float pulse = beat(partialTick) * (1.0f - still(partialTick));
		float near = FOG_START * (1.0f - 0.25f * pulse);
		float far = FOG_END * (1.0f - 0.12f * pulse);
		// never reach past the far plane the event already has.
		far = Math.min(far, event.getFarPlaneDistance());
		event.setNearPlaneDistance(event.getMode() == FogRenderer.FogMode.FOG_SKY ? 0.0f : near);
		event.setFarPlaneDistance(far);
		event.setFogShape(FogShape.SPHERE);
		// Cancelling is what makes the changed distances and shape take effect.
		event.setCanceled(true);
	}

	public static void onFogColor(ViewportEvent.ComputeFogColor event)
	{
		if (!inWomb() || !ours(event.getCamera()))
		{
			return;
		}
		float partialTick = (float) event.getPartialTick();
		float still = still(partialTick);
		float pulse = beat(partialTick) * (1.0f - still);
		float r, g, b;
		// red at rest, pale when still; the beat brightens it.
		r = (float) Mth.lerp(still, FOG.x, STILL_FOG.x);
		g = (float) Mth.lerp(still, FOG.y, STILL_FOG.y);
		b = (float) Mth.lerp(still, FOG.z, STILL_FOG.z);
		// Not clamped. A full beat at rest gives red 0.3·1.35 = 0.405.
		r *= 1.0f + 0.35f * pulse;
		g *= 1.0f + 0.35f * pulse;
		b *= 1.0f + 0.35f * pulse;
		event.setRed(r);
		event.setGreen(g);
		event.setBlue(b);
	}
}
