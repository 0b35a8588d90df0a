/*
 * Drives the scrying bowl with item uses at one fixed block. A blood vial fills the bowl, setting
 * its FILLED state and leaving a glass bottle, and a strand tied to the player's name and id then
 * scries, spending both strand and blood. A strand on an empty bowl, a strand with no owner, and a
 * vial on a full bowl are each refused and keep the item, while a glass bottle draws the blood
 * back out as a vial. Each test places the bowl with setblock and sets the block back to air at
 * the end.
 */
package com.pelnovex.binding.scrying;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.item.HairStrandItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ScryingBowlTest {
    /**
     * Two blocks from where each test teleports the player, within reach of the use actions.
     */
    private static final BlockPos BOWL = new BlockPos(10600, -60, 10012);

    private static boolean filled(ServerPlayer player) {
        // getValue needs the bowl still in place at BOWL, so this is read only before the test
        // sets it back to air.
        return player.level().getBlockState(BOWL).getValue(ScryingBowlBlock.FILLED);
    }

    @Test
    void aVialFillsTheBowlAndAnOwnedStrandScriesSpendingStrandAndBlood() {
        TestServer.run("tp 10600 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("setblock 10600 -60 10012 binding:scrying_bowl");
        TestServer.run("give binding:blood_vial");
        TestServer.run("useon 10600 -60 10012");
        assertTrue(filled(player));
        // The one vial was spent and a glass bottle left in its place.
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
        // A strand carrying this player's name and id.
        player.setItemInHand(InteractionHand.MAIN_HAND, HairStrandItem.of(player.getGameProfile().getName(), player.getUUID()));
        TestServer.run("useon 10600 -60 10012");
        assertFalse(filled(player));
        // Scrying spends the strand and empties the bowl.
        assertTrue(player.getMainHandItem().isEmpty());
        player.level().setBlock(BOWL, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void aFullBowlRefusesMoreBloodABottleTakesItBackAndAStrandWithoutBloodOrOwnerIsKept() {
        TestServer.run("tp 10600 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("setblock 10600 -60 10012 binding:scrying_bowl");
        player.setItemInHand(InteractionHand.MAIN_HAND, HairStrandItem.of(player.getGameProfile().getName(), player.getUUID()));
        TestServer.run("useon 10600 -60 10012");
        // On an empty bowl the strand is refused and kept.
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOOD_VIAL.get(), 2));
        TestServer.run("useon 10600 -60 10012");
        TestServer.run("useon 10600 -60 10012");
        assertTrue(filled(player));
        // Of two vials only the first is poured; the second is refused on the full bowl.
        assertEquals(1, player.getMainHandItem().getCount());
        // A plain stack, so this strand has no owner set.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAIR_STRAND.get()));
        TestServer.run("useon 10600 -60 10012");
        assertTrue(filled(player));
        // The ownerless strand is refused even with blood in the bowl.
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        TestServer.run("useon 10600 -60 10012");
        assertFalse(filled(player));
        // The bottle took the blood back and became a vial again.
        assertTrue(player.getMainHandItem().is(ModItems.BLOOD_VIAL.get()));
        player.level().setBlock(BOWL, Blocks.AIR.defaultBlockState(), 3);
    }
}
