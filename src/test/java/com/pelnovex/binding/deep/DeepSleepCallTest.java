/*
 * Sets the overworld to night, gives the test player the deep_calls curse at rank 2, and has the
 * player place and use a red bed. It then ticks through the night and checks that the player woke
 * in daylight inside the Eldritch Deep. Afterwards it brings the player back, forgets the Maw,
 * lifts all curses, removes the bed and restores the original day time.
 */
package com.pelnovex.binding.deep;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Waking from a full night's sleep in a bed, at call rank 2, answers the Deep's call. */
class DeepSleepCallTest {
    @Test
    void aNightSleptThroughAtRankTwoAnswersTheDeepsCall() {
        ServerPlayer player = TestServer.get().player();
        ServerLevel overworld = player.server.overworld();
        long dayTime = overworld.getDayTime();
        // This moves the clock to tick 14000 of the next day, which is night. For example, 5000
        // becomes 5000 - 5000 + 24000 + 14000 = 38000.
        overworld.setDayTime(dayTime - dayTime % 24000L + 24000L + 14000L);
        TestServer.run("tp 6200.5 -60 6200.5");
        TestServer.run("/bindingcurses add Dev deep_calls 2");
        TestServer.run("give minecraft:red_bed");
        // The first use places the bed on the ground block below, and the second uses the placed
        // bed to lie down.
        TestServer.run("useon 6201 -61 6200");
        TestServer.run("useon 6201 -60 6200");
        assertTrue(player.isSleeping());
        // The 102 ticks cover the sleep, the wake and the following tick on which the call is
        // answered.
        TestServer.tick(102);
        // The night passed, and the next tick after waking took Dev to the Deep.
        assertTrue(overworld.isDay());
        assertSame(ModDimensions.ELDRITCH_DEEP, player.level().dimension());

        player.teleportTo(overworld, 6200.5, -60, 6200.5, 0f, 0f);
        Maw.forget(player);
        Curses.liftAll(player);
        // Flag 3 sends the removal to clients and updates neighbours; clearing this block removes
        // the bed.
        overworld.setBlock(new BlockPos(6201, -60, 6200), Blocks.AIR.defaultBlockState(), 3);
        overworld.setDayTime(dayTime);
    }
}
