/*
 * Checks that a heart idol block gains charge as blood vials and beating hearts are used on it by
 * hand. Before each test the player stands two blocks north of a freshly set idol, and after each
 * test the idol is turned back to air. charge() reads the CHARGE property straight from the block
 * state at IDOL. feed() runs useon against the same position, so every assertion reads the state
 * left by the feed before it.
 */
package com.pelnovex.binding.fleshtier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A heart idol fed by hand: blood vials and beating hearts used on it. */
class HeartIdolTest {
    private static final int X = 14700, Z = 14700;
    /**
     * Must name the same block as the setblock commands in fresh() and tidy(), or charge() reads
     * some other block.
     */
    private static final BlockPos IDOL = new BlockPos(X, -60, Z + 2);
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.run("setblock " + X + " -60 " + (Z + 2) + " binding:heart_idol");
    }

    @AfterEach
    void tidy() {
        TestServer.run("setblock " + X + " -60 " + (Z + 2) + " minecraft:air");
    }

    private int charge() {
        return player.serverLevel().getBlockState(IDOL).getValue(HeartIdolBlock.CHARGE);
    }

    private void feed() {
        TestServer.run("useon " + X + " -60 " + (Z + 2));
    }

    @Test
    void vialsAndHeartsChargeTheIdolUpToItsFill() {
        TestServer.run("give binding:blood_vial");
        feed();
        // One vial adds one charge and hands back an empty glass bottle in its place.
        assertEquals(1, charge());
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "the vial comes back empty");

        // Clears the returned bottle so that the hearts given next are what the main hand holds
        // when feed() runs.
        player.getInventory().clearContent();
        TestServer.run("give binding:beating_heart 2");
        feed();
        // One heart adds two, so the charge goes from 1 to 3.
        assertEquals(3, charge());
        feed();
        assertEquals(HeartIdolBlock.MAX_CHARGE, charge());
        assertTrue(player.getMainHandItem().isEmpty(), "both hearts went in, the second only in part");

        TestServer.run("give binding:blood_vial");
        feed();
        // At MAX_CHARGE the idol refuses the vial, so the vial stays in the hand unspent.
        assertTrue(player.getMainHandItem().is(ModItems.BLOOD_VIAL.get()), "a full idol takes nothing");
    }
}
