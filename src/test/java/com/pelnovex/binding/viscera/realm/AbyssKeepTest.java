/*
 * Checks what happens to a dead player's inventory in two places. Dying after /viscera enter and a
 * teleport to y 20 must return the diamond sword on respawn with some durability lost. Dying in
 * the overworld must leave the sword lying as a dropped item.
 */
package com.pelnovex.binding.viscera.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A dead player's inventory goes with the death's drops, where the Abyss can keep it. */
class AbyssKeepTest {
    @Test
    void aPlayerWhoDiesInTheAbyssGetsTheKeptItemsBackOnRespawn() {
        TestServer.run("tp 4600 -60 4600");
        TestServer.run("give minecraft:diamond_sword");
        TestServer.run("/viscera enter");
        TestServer.run("tp 4600 20 4600");
        ServerPlayer player = TestServer.get().player();
        // Waits up to 200 ticks for the player to die, then requires that it did.
        for (int i = 0; i < 200 && player.isAlive(); i++) TestServer.tick(1);
        assertTrue(player.isDeadOrDying());
        // The next command's output must carry the kept-items message key.
        assertTrue(TestServer.run("tp 4600 -60 4600").contains("message.binding.viscera_abyss_kept"));
        // Fetched again because in vanilla a respawn replaces the ServerPlayer object.
        ItemStack sword = TestServer.get().player().getInventory().getItem(0);
        assertTrue(sword.is(Items.DIAMOND_SWORD));
        assertTrue(sword.getDamageValue() > 0, "the Abyss's toll");
    }

    @Test
    void aDeathOutsideTheAbyssLeavesTheInventoryOnTheGround() {
        TestServer.run("tp 4700 -60 4700");
        TestServer.run("give minecraft:diamond_sword");
        ServerPlayer player = TestServer.get().player();
        player.kill();
        TestServer.run("tp 4700 -60 4700");
        var dropped = player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4));
        assertEquals(1, dropped.stream().filter(e -> e.getItem().is(Items.DIAMOND_SWORD)).count());
        // Drops are removed so they do not linger near later tests.
        dropped.forEach(ItemEntity::discard);
    }
}
