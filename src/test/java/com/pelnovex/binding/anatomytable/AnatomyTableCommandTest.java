/*
 * Runs /anatomytable build and reads the block that lands four blocks ahead of the player,
 * checking its block type and TIER value, the default tier, and the refusal of an out-of-range
 * tier.
 */
package com.pelnovex.binding.anatomytable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class AnatomyTableCommandTest {
    /**
     * Takes the player's block and moves four blocks along its facing, so the player must not turn
     * between building and reading.
     */
    private static BlockPos tableAhead() {
        ServerPlayer player = TestServer.get().player();
        return player.blockPosition().relative(player.getDirection(), 4);
    }

    @Test
    void buildRaisesATableOfTheAskedTierFourBlocksAhead() {
        TestServer.run("tp 1000 -60 1000");
        TestServer.run("/anatomytable build 2");
        BlockState table = TestServer.get().player().level().getBlockState(tableAhead());
        assertTrue(table.is(AnatomyTableBlocks.ANATOMY_TABLE.get()));
        assertEquals(2, table.getValue(AnatomyTableBlock.TIER));
    }

    @Test
    void buildDefaultsToTierFourAndRefusesTierFive() {
        // Each build stands at its own z, so a table built by an earlier step never fills the spot
        // a later step reads.
        TestServer.run("tp 1000 -60 1040");
        TestServer.run("/anatomytable build");
        assertEquals(4, TestServer.get().player().level().getBlockState(tableAhead()).getValue(AnatomyTableBlock.TIER));

        TestServer.run("tp 1000 -60 1080");
        // The host's integer argument bound rejects 5 before the mod runs, which is why the spot
        // ahead stays air.
        assertTrue(TestServer.run("/anatomytable build 5").contains("must not be more than 4"));
        assertTrue(TestServer.get().player().level().getBlockState(tableAhead()).isAir());
    }
}
