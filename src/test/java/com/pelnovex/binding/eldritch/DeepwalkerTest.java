/*
 * Checks the Deepwalker effect on the test player over a water column two blocks deep and a lava
 * block: sinking without it, standing on the water surface with it, crouching cancelling that, and
 * lava holding only at amplifier 2. Teardown removes the effect and the crouch so later tests move
 * normally.
 */
package com.pelnovex.binding.eldritch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeepwalkerTest {
    @AfterEach
    void clear() {
        ServerPlayer player = TestServer.get().player();
        player.removeEffect(ModEffects.DEEPWALKER);
        player.setShiftKeyDown(false);
    }

    @Test
    void deepwalkerStandsOnWaterUnlessCrouchingAndOnLavaOnlyFromAmplifierTwo() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("setblock 9100 -61 9100 minecraft:water");
        TestServer.run("setblock 9100 -62 9100 minecraft:water");
        TestServer.run("setblock 9102 -61 9100 minecraft:lava");
        // The fluid states read here are passed straight to canStandOnFluid below, without the
        // player having to stand on them.
        FluidState water = player.level().getFluidState(new BlockPos(9100, -61, 9100));
        FluidState lava = player.level().getFluidState(new BlockPos(9102, -61, 9100));

        // Without the effect the player sinks into the pool.
        TestServer.run("tp 9100.5 -59 9100.5");
        TestServer.tick(20);
        assertTrue(player.getY() < -60.5, "sank to " + player.getY());

        TestServer.run("tp 9100.5 -59 9100.5");
        player.addEffect(new MobEffectInstance(ModEffects.DEEPWALKER, 400, 0));
        TestServer.tick(20);
        // Y -60.0 is the top face of the water block at -61, so with the effect the player rests
        // on its surface to within 1e-6.
        assertEquals(-60.0, player.getY(), 1.0E-6);
        assertTrue(player.canStandOnFluid(water));
        assertFalse(player.canStandOnFluid(lava));

        player.setShiftKeyDown(true);
        assertFalse(player.canStandOnFluid(water));
        player.setShiftKeyDown(false);

        // The stronger amplifier replaces the level-0 effect in force, and lava now holds the
        // player.
        player.addEffect(new MobEffectInstance(ModEffects.DEEPWALKER, 400, 2));
        assertTrue(player.canStandOnFluid(lava));
    }
}
