/*
 * Drives a watchful altar through in-game commands on the shared test server and checks its single
 * offering slot. Using a stack on the empty altar leaves exactly one item in it, a second use
 * hands that item back, and breaking the altar drops what it holds. Every step runs in order
 * against the one test player at a fixed spot far from the other tests' coordinates, so each count
 * read afterwards reflects only this test's actions.
 */
package com.pelnovex.binding.camp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CampItemsTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    @Test
    void altarTakesOneOfferingGivesItBackByHandAndDropsItWhenBroken() {
        // This is the altar's block; the tp that follows stands the player 2.5 blocks along z from
        // it, and every later useon targets this same block.
        BlockPos pos = new BlockPos(17300, -60, 0);
        TestServer.run("tp 17300.5 -60 2.5");
        TestServer.run("setblock 17300 -60 0 binding:watchful_altar");
        CultAltarBlockEntity altar = (CultAltarBlockEntity) level().getBlockEntity(pos);
        TestServer.run("give binding:eye 3");
        // With three eyes in hand, the use moves exactly one onto the altar, so the altar's stack
        // counts 1 and the hand keeps 3 - 1 = 2.
        TestServer.run("useon 17300 -60 0");
        assertTrue(altar.getOffering().is(ModItems.EYE.get()));
        assertEquals(1, altar.getOffering().getCount());
        assertEquals(2, player().getMainHandItem().getCount());
        // A full altar falls through to the empty-hand use: the offering comes back.
        TestServer.run("useon 17300 -60 0");
        assertFalse(altar.hasOffering());
        assertEquals(3, player().getMainHandItem().getCount());
        // The third use puts one eye back, so replacing the block with air should leave one
        // ItemEntity of count 1 within two blocks of it.
        TestServer.run("useon 17300 -60 0");
        TestServer.run("setblock 17300 -60 0 minecraft:air");
        AABB around = new AABB(pos).inflate(2);
        var dropped = level().getEntitiesOfClass(ItemEntity.class, around);
        assertEquals(1, dropped.size());
        assertEquals(1, dropped.getFirst().getItem().getCount());
        // The drop is discarded so it isn't counted by a later test searching the same level.
        dropped.getFirst().discard();
    }
}
