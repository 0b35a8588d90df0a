/*
 * Gives the player an ingredient, runs the launcher's brew verb on a named base potion, and reads
 * the outcome from the player's inventory. The held stack's count shows whether the ingredient was
 * spent, and a brewed potion turns up among the inventory items.
 */
package com.pelnovex.binding.backofsky.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.Test;

/** The brewing mixes the mod registers when the server starts, brewed as a brewing stand does. */
class FrothBrewingTest {
    private static ItemStack potion(ServerPlayer player) {
        // Returns the first POTION stack in the main inventory, or EMPTY, so a missing potion
        // reads as an empty stack rather than null.
        return player.getInventory().items.stream().filter(s -> s.is(Items.POTION)).findFirst().orElse(ItemStack.EMPTY);
    }

    @Test
    void frothBrewsAnAwkwardPotionIntoSlowFalling() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:froth 2");
        assertTrue(TestServer.run("brew minecraft:awkward").contains("Brewed"));
        assertTrue(potion(player).get(DataComponents.POTION_CONTENTS).is(Potions.SLOW_FALLING));
        // Two froth were given and one was spent by the brew, which leaves one in hand.
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void frothBrewsNothingFromWaterAndIsKept() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:froth");
        // Water has no froth mix, so the froth stays in hand and no potion is added.
        assertTrue(TestServer.run("brew minecraft:water").contains("Nothing brews"));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(potion(player).isEmpty());
    }

    @Test
    void anAmethystShardBrewsAnAwkwardPotionIntoTheBindingPotion() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give minecraft:amethyst_shard");
        TestServer.run("brew minecraft:awkward");
        // The amethyst mix yields the mod's own potion item rather than a POTION stack with
        // contents.
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.BINDING_POTION.get())));
    }
}
