/*
 * Runs the mod's recipes through TestServer's text commands as the player TestServer.get()
 * returns, then checks that player's inventory. Each "craft" line passes nine cell tokens. The
 * helper picks a result stack out of the inventory so a test does not depend on which slot an item
 * lands in. One test checks that a recipe's shape matters. One checks that a puppet crafted with a
 * hair strand copies the strand's owner name and id. One checks that smelting turns ore into a
 * shard.
 */
package com.pelnovex.binding.voodoo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.item.HairStrandItem;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The codex's recipes at the crafting table and the furnace: a shape, the voodoo puppet, a smelting. */
class CraftingAndSmeltingTest {
    /**
     * Scans the main inventory in slot order and returns the first stack of the item, or
     * ItemStack.EMPTY when there is none, so callers can call isEmpty() or getCount() without a
     * null check; if an item is split across stacks, only the first stack's count is seen.
     */
    private static ItemStack first(ServerPlayer player, Item item) {
        return player.getInventory().items.stream().filter(s -> s.is(item)).findFirst().orElse(ItemStack.EMPTY);
    }

    @Test
    void theBindingTableCraftsOnlyInTheShapeTheCodexDraws() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give minecraft:book");
        TestServer.run("give minecraft:amethyst_shard 2");
        TestServer.run("give minecraft:diamond");
        TestServer.run("give minecraft:crying_obsidian 3");
        String obsidian = " minecraft:crying_obsidian minecraft:crying_obsidian minecraft:crying_obsidian";
        // The book is the first of the nine tokens here, which is the wrong shape, so the command
        // output must contain "Nothing crafts" and no binding table may appear.
        assertTrue(TestServer.run("craft minecraft:book - - minecraft:amethyst_shard minecraft:diamond minecraft:amethyst_shard"
                + obsidian).contains("Nothing crafts"));
        assertTrue(first(player, ModItems.BINDING_TABLE.get()).isEmpty());
        // The same nine tokens with the book moved to the second cell and an empty cell moved to
        // the first; this layout must craft.
        TestServer.run("craft - minecraft:book - minecraft:amethyst_shard minecraft:diamond minecraft:amethyst_shard" + obsidian);
        assertEquals(1, first(player, ModItems.BINDING_TABLE.get()).getCount());
        // Three crying obsidian were given and none remain, so the successful craft used all
        // three.
        assertEquals(0, player.getInventory().countItem(Items.CRYING_OBSIDIAN));
    }

    @Test
    void aPuppetCraftedWithAHairIsBoundToTheHairsOwner() {
        ServerPlayer player = TestServer.get().player();
        // A fresh random id, so a matching id on the puppet can only have come from the hair
        // strand.
        UUID owner = UUID.randomUUID();
        // HairStrandItem.of stamps the owner name and id onto the strand, which a plain give
        // command line does not carry.
        player.getInventory().add(HairStrandItem.of("Alex", owner));
        TestServer.run("give binding:straw_doll");
        TestServer.run("give binding:eldritch_tentacle");
        // The strand's name and id must pass through this craft onto the puppet, as the next
        // asserts check.
        TestServer.run("craft - binding:straw_doll - binding:hair_strand binding:eldritch_tentacle - - - -");
        ItemStack puppet = first(player, ModItems.VOODOO_PUPPET.get());
        assertEquals("Alex", VoodooPuppetItem.ownerName(puppet));
        assertEquals(owner, VoodooPuppetItem.ownerId(puppet));
        // Crafting alone leaves the puppet uncharged; a charge is added through
        // VoodooPuppetItem.charge, as in VoodooPuppetTest.
        assertFalse(VoodooPuppetItem.isCharged(puppet));
        // The recipe consumes the strand.
        assertTrue(first(player, ModItems.HAIR_STRAND.get()).isEmpty());
    }

    @Test
    void ichoriteOreSmeltsIntoAShard() {
        ServerPlayer player = TestServer.get().player();
        // Two ore are given so that the stack is not emptied by one smelt.
        TestServer.run("give binding:ichorite_ore 2");
        assertTrue(TestServer.run("smelt").contains("Smelted"));
        // Of the two ore, one is expected to remain in the main hand, so one smelt uses exactly
        // one item.
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(1, first(player, ModItems.ICHORITE_SHARD.get()).getCount());
    }
}
