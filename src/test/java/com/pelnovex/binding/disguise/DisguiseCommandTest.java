/*
 * Exercises the disguise command on the test player and reads the outcome back through
 * WornCorpses: putting on a creature's corpse, rotting it, taking it off, and the refusals. Each
 * test teleports to the same spot and ends with nothing worn, so the next one starts bare.
 */
package com.pelnovex.binding.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.corpse.CorpseItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class DisguiseCommandTest {
    /**
     * Counts skins as the total item count across main-inventory stacks whose corpse data is
     * non-null, so a stack of three counts as three.
     */
    private static int skins(ServerPlayer player) {
        int n = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (CorpseItems.data(stack) != null) n += stack.getCount();
        }
        return n;
    }

    @Test
    void wearPutsOnTheCreaturesCorpse() {
        TestServer.run("tp 1000 -60 1400");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/disguise wear minecraft:zombie");
        assertTrue(WornCorpses.isWearing(player));
        assertEquals(EntityType.ZOMBIE, WornCorpses.disguise(player).type());
        TestServer.run("/disguise off");
    }

    @Test
    void rotSpendsTheWornCorpse() {
        TestServer.run("tp 1000 -60 1400");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/disguise wear minecraft:zombie");
        // Rot is read from the worn stack before and after, so the check only needs it to grow,
        // not to reach a set value.
        float before = WornCorpses.rot(WornCorpses.worn(player));
        TestServer.run("/disguise rot 30");
        assertTrue(WornCorpses.rot(WornCorpses.worn(player)) > before);
        // Spent to its end, the skin rots away.
        TestServer.run("/disguise rot " + WornCorpses.worn(player).getMaxDamage());
        assertFalse(WornCorpses.isWearing(player));
    }

    @Test
    void offTakesTheCorpseOff() {
        TestServer.run("tp 1000 -60 1400");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/disguise wear minecraft:zombie");
        int carried = skins(player);
        TestServer.run("/disguise off");
        assertFalse(WornCorpses.isWearing(player));
        // Taking the disguise off puts the worn skin back into the inventory, so the count rises
        // by exactly one.
        assertEquals(carried + 1, skins(player));
    }

    @Test
    void refusesCreaturesWithoutACorpseAndOffOrRotWhenNothingIsWorn() {
        TestServer.run("tp 1000 -60 1400");
        ServerPlayer player = TestServer.get().player();
        // Starts from nothing worn, whatever an earlier test left.
        TestServer.run("/disguise off");
        // The output is matched on translation keys, not on translated text.
        assertTrue(TestServer.run("/disguise wear minecraft:item").contains("commands.binding.disguise.no_corpse"));
        assertFalse(WornCorpses.isWearing(player));
        assertTrue(TestServer.run("/disguise off").contains("commands.binding.disguise.not_wearing"));
        assertTrue(TestServer.run("/disguise rot 5").contains("commands.binding.disguise.not_wearing"));
        TestServer.run("/disguise wear minecraft:zombie");
        // A second wear while one is on is refused, and the first disguise stays a zombie.
        assertTrue(TestServer.run("/disguise wear minecraft:spider").contains("commands.binding.disguise.cant_wear"));
        assertEquals(EntityType.ZOMBIE, WornCorpses.disguise(player).type());
        TestServer.run("/disguise off");
    }
}
