/*
 * Checks the summon items in the world through the test server. Using a blank forbidden page must
 * settle a rite on it and store that rite's spelling. A placed void obelisk must fill two blocks
 * and fall whole when its top goes. A heart altar must start once its offerings are laid and it is
 * used with an empty hand. Each test works at its own coordinates near x 10400 so their blocks
 * never meet.
 */
package com.pelnovex.binding.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.summon.heart.HeartAltarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;

class SummonItemsTest {
    @Test
    void readingABlankForbiddenPageSettlesARiteAndWritesItsSpelling() {
        TestServer.run("tp 10400 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:forbidden_page");
        TestServer.run("use");
        ItemStack page = player.getMainHandItem();
        // ForbiddenPageItem.rite reads back the rite the use settled on the page.
        Rite rite = ForbiddenPageItem.rite(page);
        assertNotNull(rite);
        // The stored spelling must equal the rite's seed spelling turned into ordinals by
        // SigilText.toOrdinals.
        assertEquals(SigilText.toOrdinals(rite.spelling(player.serverLevel().getSeed())),
                page.get(SummonComponents.SPELLING.get()));
    }

    @Test
    void aPlacedVoidObeliskStandsTwoHighAndFallsWholeWhenItsTopGoes() {
        TestServer.run("tp 10410 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:void_obelisk");
        // Used on the top of the floor block at y -61, the obelisk goes in at -60 with its upper
        // half at -59.
        TestServer.run("useon 10412 -61 10010");
        BlockPos lower = new BlockPos(10412, -60, 10010);
        BlockState low = player.level().getBlockState(lower);
        BlockState high = player.level().getBlockState(lower.above());
        assertTrue(low.is(SummonBlocks.VOID_OBELISK.get()) && high.is(SummonBlocks.VOID_OBELISK.get()));
        assertEquals(DoubleBlockHalf.LOWER, low.getValue(VoidObeliskBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, high.getValue(VoidObeliskBlock.HALF));
        assertTrue(player.level().getBlockEntity(lower) instanceof VoidObeliskBlockEntity);
        // Removing only the upper half must take the lower half with it.
        TestServer.run("setblock 10412 -59 10010 minecraft:air");
        assertTrue(player.level().getBlockState(lower).isAir());
        player.level().setBlock(lower, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theHeartAltarBeginsTheWombFromItsOfferingsAndAnEmptyHand() {
        TestServer.run("tp 10400.5 -60 10300.5");
        ServerPlayer player = TestServer.get().player();
        // The heart altar is expected three blocks ahead, at z 10303, which is the block every
        // useon below targets.
        TestServer.run("/rite heartcage");
        TestServer.run("give binding:coiled_horn");
        // The page goes beside the held horn, so the hand is empty once the offerings are laid.
        TestServer.run("/rite page the_womb");
        // This first use is made with the coiled horn in hand, before any offering is given.
        TestServer.run("useon 10400 -60 10303");
        // Each offering is given into the hand and used on the altar in turn.
        for (String offering : new String[] {"binding:beating_heart", "binding:lymph", "binding:sinew", "minecraft:egg"}) {
            TestServer.run("give " + offering);
            TestServer.run("useon 10400 -60 10303");
        }
        // This last use comes with an empty hand, which is what must set the altar running.
        TestServer.run("useon 10400 -60 10303");
        assertTrue(((HeartAltarBlockEntity) player.level().getBlockEntity(new BlockPos(10400, -60, 10303))).isRunning());
        TestServer.run("tp 10400.5 -60 10340.5");
    }
}
