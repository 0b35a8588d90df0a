package com.pelnovex.binding.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side atmosphere of the Eldritch Deep: close fog in open air that reaches further
 * while a lit {@link LanternOfHopeItem lantern} is carried, a slowly breathing fog colour,
 * and drifting motes around the player.
 */
public final class EldritchDeepClient {
    private static final RandomSource RANDOM = RandomSource.create();

    private EldritchDeepClient() {
    }

    private static boolean inDeep() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == ModDimensions.ELDRITCH_DEEP;
    }

    /** True when the camera stands in open air, with no fluid or other fog medium around it. */
    private static boolean inAir(Camera camera) {
        return camera.getFluidInCamera() == FogType.NONE
                && camera.getBlockAtCamera().getFluidState().isEmpty();
    }

    /** Pulls the fog in close: 32 blocks, or 56 with a lit lantern. */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!inDeep() || !inAir(event.getCamera())) {
            return;
        }
        // Blindness and Darkness keep their own fog
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        Player player = Minecraft.getInstance().player;
        boolean lantern = player != null && LanternOfHopeItem.findLitLantern(player) != null;
        // Capped by the incoming far plane, so the fog never reaches further than it already
        // would.
        float far = Math.min(event.getFarPlaneDistance(), lantern ? 56f : 32f);
        boolean sky = event.getMode() == FogRenderer.FogMode.FOG_SKY;
        // Sky fog starts at 0 so the sky is hidden entirely. Terrain fog starts at 4% of the far
        // plane: 1.28 blocks at 32 and 2.24 at 56.
        event.setNearPlaneDistance(sky ? 0f : far * 0.04f);
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // NeoForge applies the changed fog values only when this event is cancelled.
        event.setCanceled(true);
    }

    /** The fog colour: the Deep's haze, slowly breathing with the game time. */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!inDeep() || !inAir(event.getCamera())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float daytime = mc.level == null ? 0f
                : (float) (((mc.level.getGameTime() + event.getPartialTick()) / 20.0 * 0.3)
                        % (Math.PI * 2.0));
        // The haze brightness swings between 80% and 100%.
        float pulse = 0.9f + 0.1f * Mth.sin(daytime);
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            return;
        }
        event.setRed((float) EldritchDeepEffects.HAZE.x * pulse);
        event.setGreen((float) EldritchDeepEffects.HAZE.y * pulse);
        event.setBlue((float) EldritchDeepEffects.HAZE.z * pulse);
    }

    /** Spores in the deep: sparse motes around the player, thicker above than below. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null || mc.isPaused() || !inDeep()) {
            return;
        }
        // Two attempts per tick. An attempt whose block is not air spawns nothing, so enclosed
        // spaces see fewer motes.
        for (int i = 0; i < 2; i++) {
            double x = player.getX() + (RANDOM.nextDouble() - 0.5) * 24.0;
            // Heights run from 4 below to 6 above eye level, which puts more motes overhead.
            double y = player.getEyeY() + (RANDOM.nextDouble() - 0.4) * 10.0;
            double z = player.getZ() + (RANDOM.nextDouble() - 0.5) * 24.0;
            if (mc.level.getBlockState(BlockPos.containing(x, y, z)).isAir()) {
                mc.level.addParticle(ModParticles.DEEP_MOTE.get(), x, y, z, 0, 0, 0);
            }
        }
    }
}
