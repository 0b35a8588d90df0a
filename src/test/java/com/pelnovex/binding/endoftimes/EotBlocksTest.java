/*
 * Drives the End of Times blocks through server commands and ticks on the shared test player,
 * standing it on one fixed column and checking block states, inventory and position afterwards.
 * fresh records the floor block under that column and centres the player on it. tidy puts that
 * floor back, clears every cell the tests place blocks in, and stops the player's motion. The
 * tests rely on TestServer.run returning the command's reply as text and on TestServer.tick
 * advancing the server.
 */
package com.pelnovex.binding.endoftimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The End of Times' blocks as a player meets them: a socket pulled by hand, a key turned, a current stood in. */
class EotBlocksTest {
    private static final int X = 13500, Z = 13500;
    /**
     * The block the player stands on, one below the feet at y -60; the current test swaps it for
     * threshold_stone.
     */
    private static final BlockPos FLOOR = new BlockPos(X, -61, Z);
    private ServerPlayer player;
    private BlockState floor;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // Captured before any test touches it, so tidy can restore whatever the world had there.
        floor = player.serverLevel().getBlockState(FLOOR);
        // The ".5" centres the player in the block, which is the X + 0.5 the current test later
        // compares against.
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // Flag 3 both updates neighbours and sends the change to clients.
        player.serverLevel().setBlock(FLOOR, floor, 3);
        TestServer.run("setblock " + X + " -60 " + Z + " minecraft:air");
        TestServer.run("setblock " + X + " -60 " + (Z + 2) + " minecraft:air");
        TestServer.run("setblock " + X + " -60 " + (Z + 3) + " minecraft:air");
        // Speed left over from the current would otherwise carry into the next test.
        player.setDeltaMovement(Vec3.ZERO);
        TestServer.tick(1);
    }

    @Test
    void aHeldPullTearsTheEyeOutOfItsSocket() {
        BlockPos socket = new BlockPos(X, -60, Z + 2);
        TestServer.run("setblock " + X + " -60 " + (Z + 2) + " binding:eye_socket");
        // clicks further apart than a hold restart from the seated stage each time
        for (int i = 0; i < 8; i++) {
            TestServer.run("useon " + X + " -60 " + (Z + 2));
            // Twelve ticks between clicks is the spacing the comment above calls too far apart to
            // count as a hold.
            TestServer.tick(12);
        }
        // After eight spaced clicks the eye must still be seated, so single clicks never pull it.
        assertTrue(player.serverLevel().getBlockState(socket).getValue(EyeSocketBlock.EYE));
        // One click per tick counts as a hold, capped at 60 ticks, and the loop stops as soon as
        // EYE turns false.
        for (int i = 0; i < 60 && player.serverLevel().getBlockState(socket).getValue(EyeSocketBlock.EYE); i++) {
            TestServer.run("useon " + X + " -60 " + (Z + 2));
            TestServer.tick(1);
        }
        assertFalse(player.serverLevel().getBlockState(socket).getValue(EyeSocketBlock.EYE));
        // The torn-out eye ends up in the player's inventory as an eldritch eye item.
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.ELDRITCH_EYE.get())));
    }

    @Test
    void theSilverKeyTurnsNothingOutsideTheEndOfTimes() {
        TestServer.run("setblock " + X + " -60 " + (Z + 2) + " binding:eye_socket");
        TestServer.run("setblock " + X + " -60 " + (Z + 3) + " binding:pupil_membrane");
        TestServer.run("give binding:silver_key");
        // The reply reports the use as consumed, yet the next asserts show nothing changed: the
        // key is still held and the eye still seated.
        assertTrue(TestServer.run("useon " + X + " -60 " + (Z + 2)).contains("CONSUME"));
        assertTrue(TestServer.run("useon " + X + " -60 " + (Z + 3)).contains("CONSUME"));
        assertTrue(player.getMainHandItem().is(OldOneItems.SILVER_KEY.get()));
        assertTrue(player.serverLevel().getBlockState(new BlockPos(X, -60, Z + 2)).getValue(EyeSocketBlock.EYE));
    }

    @Test
    void theCurrentCarriesAlongItsFlowButNotAboveAThreshold() {
        TestServer.run("setblock " + X + " -60 " + Z + " binding:void_current");
        TestServer.tick(5);
        // Five ticks on the current must push the player at least 0.4 of a block east of the
        // centre.
        assertTrue(player.getX() > X + 0.9, "carried east to " + player.getX());

        // Position and speed are reset so the second half starts from the same still centre.
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        player.setDeltaMovement(Vec3.ZERO);
        // Threshold stone under the current's cell stops the push, so X stays at X + 0.5 within
        // 0.01.
        TestServer.run("setblock " + X + " -61 " + Z + " binding:threshold_stone");
        TestServer.tick(5);
        assertEquals(X + 0.5, player.getX(), 0.01);
    }
}
