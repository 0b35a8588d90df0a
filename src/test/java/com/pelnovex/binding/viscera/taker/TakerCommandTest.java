/*
 * Checks /visceratake, which sends a TakerEntity after a player holding a lit Lantern of Hope,
 * plus its held and return subcommands over items kept through Taken. Each test starts in the
 * overworld at (4900, -60, 4900) facing +Z with an empty inventory. tidy discards takers and
 * items, calls TakerEntity.clear, and has Taken give back whatever it holds, then discards those
 * drops, so no pursuit or kept items carry into the next test.
 */
package com.pelnovex.binding.viscera.taker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TakerCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 4900, -60, 4900, 0f, 0f);
        }
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("tp 4900 -60 4900");
        // An empty inventory means the lantern placed by a test is the only item held.
        player.getInventory().clearContent();
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // The player is passed as the entity to leave out, so only takers and items are discarded.
        player.serverLevel().getEntities(player, new AABB(player.blockPosition()).inflate(32),
                e -> e instanceof TakerEntity || e instanceof ItemEntity).forEach(Entity::discard);
        // Run after the discards so refusals can start with isAfter false.
        TakerEntity.clear();
        player.getInventory().clearContent();
        // Kept items are dropped by giveBack and then discarded on the next line.
        Taken.giveBack(player, player.serverLevel(), player.position());
        player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(8)).forEach(Entity::discard);
        TestServer.tick(1);
    }

    private void holdLitLantern() {
        ItemStack lantern = new ItemStack(ModItems.LANTERN_OF_HOPE.get());
        // A lantern from a fresh stack is unlit until setLit marks it.
        LanternOfHopeItem.setLit(lantern, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, lantern);
    }

    @Test
    void takeSendsTheTakerAfterALitLantern() {
        holdLitLantern();
        assertTrue(TestServer.run("/visceratake").contains("Something stirs in the flesh at "));
        assertTrue(TakerEntity.isAfter(player));
        assertEquals(1, player.serverLevel().getEntitiesOfClass(TakerEntity.class, new AABB(player.blockPosition()).inflate(32)).size());
    }

    @Test
    void heldCountsWhatItHolds() {
        // Two separate keeps count as two things.
        Taken.keep(player, new ItemStack(Items.BEEF));
        Taken.keep(player, new ItemStack(Items.BONE));
        assertTrue(TestServer.run("/visceratake held").contains("It holds 2 things of yours"));
    }

    @Test
    void returnDropsWhatItHoldsBeforeThePlayer() {
        // One stack of three is kept, so return must leave one item entity.
        Taken.keep(player, new ItemStack(Items.BEEF, 3));
        TestServer.run("/visceratake return");
        assertEquals(0, Taken.count(player));
        List<ItemEntity> items = player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4));
        assertEquals(1, items.size());
        assertTrue(items.get(0).getItem().is(Items.BEEF));
        // The drop lands two blocks in front of the player, at z 4902.
        assertEquals(4902, items.get(0).getZ(), 0.5);
    }

    @Test
    void refusals() {
        // Refused with an empty hand and again with an unlit lantern, and no pursuit starts.
        assertTrue(TestServer.run("/visceratake").contains("It only comes for a lit Lantern of Hope"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LANTERN_OF_HOPE.get()));
        assertTrue(TestServer.run("/visceratake").contains("It only comes for a lit Lantern of Hope"));
        assertFalse(TakerEntity.isAfter(player));
        holdLitLantern();
        // The first call sends the taker; a second call must report it is already coming and add
        // no second taker.
        TestServer.run("/visceratake");
        assertTrue(TestServer.run("/visceratake").contains("It's already coming for you"));
        assertEquals(1, player.serverLevel().getEntitiesOfClass(TakerEntity.class, new AABB(player.blockPosition()).inflate(32)).size());
        // With nothing kept, return says so and held reports 0.
        assertTrue(TestServer.run("/visceratake return").contains("It holds nothing of yours"));
        assertTrue(TestServer.run("/visceratake held").contains("It holds 0 things of yours"));
    }
}
