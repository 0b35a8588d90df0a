/*
 * Checks the /eldritchdeep subcommands enter, leave, maw and rift on the shared test player.
 * BeforeEach returns the player to the overworld if needed, faces them level toward +Z and puts
 * them at 5700, -60, 5700. AfterEach brings them back, forgets their Maw and restores full health,
 * so each test starts from the same place. riftHeartsNear counts rift-heart blocks to tell whether
 * rift opened a frame.
 */
package com.pelnovex.binding.deep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** {@code /eldritchdeep enter|leave|maw|rift}. */
class EldritchDeepCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // teleportTo is used only to cross back into the overworld. The tp command then sets the
        // exact spot whichever dimension the player started in.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5700, -60, 5700, 0f, 0f);
        }
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("tp 5700 -60 5700");
        TestServer.tick(1);
    }

    @AfterEach
    void back() {
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5700, -60, 5700, 0f, 0f);
        }
        Maw.forget(player);
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    private int riftHeartsNear(ServerLevel level, BlockPos at) {
        int n = 0;
        // The area spans 81 by 81 blocks around the point, from y 54 to 75, and each block in it
        // is checked.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-40, 0, -40).atY(54), at.offset(40, 0, 40).atY(75))) {
            if (level.getBlockState(p).is(ModBlocks.RIFT_HEART.get())) n++;
        }
        return n;
    }

    @Test
    void enterTakesThePlayerIntoTheDeepAndReadiesTheMaw() {
        TestServer.run("/eldritchdeep enter");
        assertSame(ModDimensions.ELDRITCH_DEEP, player.level().dimension());
        // Enter records the overworld x the player came from, 5700, in persistent data under
        // binding_eot_rx.
        assertEquals(5700, player.getPersistentData().getInt("binding_eot_rx"));
        assertNotNull(Maw.target(player));
    }

    @Test
    void leaveReturnsThePlayerHome() {
        // With stone at y -56 over the spot left from, leave must put the player at y -55, on that
        // stone. The stone is cleared before the checks.
        TestServer.run("setblock 5700 -56 5700 minecraft:stone");
        TestServer.run("/eldritchdeep enter");
        TestServer.run("/eldritchdeep leave");
        TestServer.run("setblock 5700 -56 5700 minecraft:air");
        assertSame(Level.OVERWORLD, player.level().dimension());
        assertEquals(new BlockPos(5700, -55, 5700), player.blockPosition());
        assertNull(Maw.target(player), "the Maw is forgotten");
    }

    @Test
    void mawTakesThePlayerBesideTheirMaw() {
        TestServer.run("/eldritchdeep enter");
        BlockPos maw = Maw.target(player);
        TestServer.run("/eldritchdeep maw");
        // Maw puts the player 9.5 blocks along x and 0.5 along z from the Maw's block, facing yaw
        // 90.
        assertEquals(maw.getX() + 9.5, player.getX(), 1e-6);
        assertEquals(maw.getZ() + 0.5, player.getZ(), 1e-6);
        assertEquals(90f, player.getYRot());
    }

    @Test
    void riftOpensAFrameInFront() {
        TestServer.run("/eldritchdeep enter");
        ServerLevel deep = player.serverLevel();
        TestServer.tick(1);
        // Nothing may be there before the command, so the single rift heart afterwards must come
        // from rift.
        assertEquals(0, riftHeartsNear(deep, player.blockPosition()));
        TestServer.run("/eldritchdeep rift");
        assertEquals(1, riftHeartsNear(deep, player.blockPosition()));
    }

    @Test
    void refusalsOutsideTheDeep() {
        assertTrue(TestServer.run("/eldritchdeep maw").contains("You're not in the Eldritch Deep"));
        assertTrue(TestServer.run("/eldritchdeep rift").contains("You're not in the Eldritch Deep"));
        assertEquals(new BlockPos(5700, -60, 5700), player.blockPosition());
        // An unknown subcommand gets a reply listing the four valid ones, and none of these
        // refusals may move the player or change their dimension.
        assertTrue(TestServer.run("/eldritchdeep dive").contains("Use enter, leave, maw or rift"));
        assertSame(Level.OVERWORLD, player.level().dimension());
    }
}
