/*
 * Sets the overworld to night, places a bed, wears the Eye of the Colossus as a curio and tries to
 * sleep, expecting an action-bar refusal and no sleep; afterwards the bed is removed and the day
 * time restored.
 */
package com.pelnovex.binding.relic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The Eye of the Colossus keeps its wearer out of bed. */
class RelicSleepTest {
    @Test
    void theColossusEyeRefusesTheBed() {
        ServerPlayer player = TestServer.get().player();
        ServerLevel overworld = player.server.overworld();
        long dayTime = overworld.getDayTime();
        // Jumps to 14000 ticks into the next day, a night time whatever the clock read: with
        // dayTime 30500 this gives 30500 - 6500 + 24000 + 14000 = 62000, which is 14000 into a day
        // of 24000.
        overworld.setDayTime(dayTime - dayTime % 24000L + 24000L + 14000L);
        TestServer.run("tp 6300.5 -60 6300.5");
        TestServer.run("give minecraft:red_bed");
        TestServer.run("/relic give all");
        TestServer.tick(1);
        TestServer.run("curio binding:eye_of_the_colossus");
        TestServer.tick(1);
        // The first use places the bed on the floor block; the second uses the bed now standing on
        // it.
        TestServer.run("useon 6301 -61 6300");
        String said = TestServer.run("useon 6301 -60 6300");
        assertTrue(said.contains("[Dev action bar] message.binding.relic.no_sleep"), said);
        assertFalse(player.isSleeping());

        // Clears the bed block at the use spot; flag 3 both notifies neighbours and sends the
        // change to clients.
        overworld.setBlock(new BlockPos(6301, -60, 6300), Blocks.AIR.defaultBlockState(), 3);
        overworld.setDayTime(dayTime);
    }
}
