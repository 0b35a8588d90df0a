package com.pelnovex.binding.client;

import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side ambience: while the local player is in the End of Times, or
 * under eldritch confusion anywhere, eye apparition particles now and then
 * appear in open air around the player, away from where they are looking.
 */
public final class EndOfTimesAmbience {
    private static final RandomSource RANDOM = RandomSource.create();

    private EndOfTimesAmbience() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Nothing spawns while paused.
        if (player == null || minecraft.level == null || minecraft.isPaused()) {
            return;
        }
        boolean inEndOfTimes = minecraft.level.dimension() == ModDimensions.END_OF_TIMES;
        // Eldritch confusion brings the eyes along outside the dimension too.
        boolean ravaged = player.hasEffect(ModEffects.ELDRITCH_CONFUSION);
        if (!inEndOfTimes && !ravaged) {
            return;
        }
        // Per-tick spawn chance; higher while confused.
        float chance = ravaged ? 0.06f : 0.035f;
        // Per-tick attempts: about 0.7 per second normally and 1.2 while confused at 20 ticks/s. A
        // rejected spot is not retried.
        if (RANDOM.nextFloat() > chance) {
            return;
        }
        // At least 60 degrees off the view direction, 8-22 blocks away.
        Vec3 view = player.getViewVector(1f);
        // The offset of 60° to 299° keeps spawns at least 60° from the view direction, measured
        // horizontally only.
        float away = (float) Math.toRadians(60 + RANDOM.nextInt(240));
        float yaw = (float) Mth.atan2(view.z, view.x) + away;
        double dist = 8 + RANDOM.nextDouble() * 14;
        double x = player.getX() + Mth.cos(yaw) * dist;
        double z = player.getZ() + Mth.sin(yaw) * dist;
        // Height ranges from 2.1 below to 3.9 above eye level.
        double y = player.getEyeY() + (RANDOM.nextDouble() - 0.35) * 6;
        // Only the block at the spawn point is checked.
        if (!minecraft.level.getBlockState(BlockPos.containing(x, y, z)).isAir()) {
            return; // never open an eye inside a wall
        }
        minecraft.level.addParticle(ModParticles.EYE_APPARITION.get(), x, y, z, 0, 0, 0);
    }
}
