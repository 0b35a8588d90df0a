package com.pelnovex.binding.endoftimes.client;

import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.registry.ModDimensions;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of the End of Times currents: renders the current beams
 * after weather in that dimension, and while the player rides a current
 * plays the ride sound, widens the FOV and trails particles.
 */
public final class EotClient {
    private EotClient() {}

    private static boolean riding;
    private static float widen = 1f;
    private static CurrentRideSound sound;

    /** Seed used to place the currents; null until one is received,
     *  in which case nothing renders. */
    @Nullable
    private static Integer seed;

    public static void seed(int value) {
        seed = value;
    }

    public static void onRenderStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The beams draw only at the after-weather stage, and only in the End of Times with a
        // known seed.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER ||
                seed == null || mc.level == null ||
                mc.level.dimension() != ModDimensions.END_OF_TIMES) return;

        CurrentBeams.render(
                event.getCamera(),
                event.getFrustum(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false),
                seed);
    }

    public static void onFov(ComputeFovModifierEvent event) {
        // Widen multiplicatively on top of the existing modifier.
        if (widen > 1.001F) event.setNewFovModifier(event.getNewFovModifier() * widen);
    }

    /** Whether the player is riding a current; polled by the ride sound. */
    static boolean riding() {
        return riding;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Leaving the dimension or pausing resets riding and the FOV at once, with no easing.
        if (player == null || mc.level == null ||
                mc.level.dimension() != ModDimensions.END_OF_TIMES || mc.isPaused()) {
            riding = false;
            widen = 1f;
            return;
        }

        riding = inCurrent(player);
        // Ease the FOV toward its target instead of snapping.
        widen = Mth.lerp(riding ? 0.12f : 0.08f, widen, riding ? 1.14f : 1.0f);

        // A new loop starts only when there is none or the last one has stopped, so at most one
        // plays at a time.
        if (riding && (sound == null || sound.isStopped())) {
            sound = new CurrentRideSound(player);
            mc.getSoundManager().play(sound);
        }

        // Particles around the rider, drifting against the direction of travel.
        if (riding && player.tickCount % 2 == 0) {
            Vec3 v = player.getDeltaMovement();
            for (int i = 0; i < 2; i++) {
                double ox = (player.getRandom().nextDouble() - 0.5) * 1.6;
                double oy = player.getRandom().nextDouble() * 2.0;
                double oz = (player.getRandom().nextDouble() - 0.5) * 1.6;
                mc.level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        player.getX() + ox, player.getY() + oy, player.getZ() + oz,
                        -v.x * 0.3, -v.y * 0.3, -v.z * 0.3);
            }
        }
    }

    /** Checks the blocks the player's box overlaps; at the first current
     *  block found, asks it whether it carries the player. */
    private static boolean inCurrent(LocalPlayer player) {
        AABB box = player.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (player.level().getBlockState(pos).getBlock() instanceof VoidCurrentBlock) {
                // The first current block found decides the result. Other overlapped blocks are
                // not checked.
                return VoidCurrentBlock.carries(player.level(), player);
            }
        }
        return false;
    }
}
