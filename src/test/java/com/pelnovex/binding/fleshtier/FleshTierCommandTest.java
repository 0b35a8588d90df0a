/*
 * Exercises /fleshtier. build raises a fuelled binding table five blocks ahead of the player with
 * its structure parts, fill charges idols, shed hurries a flesh curse into a worn skin, and
 * cursedskin gives a hollow skin holding one. Tests stand at separate columns 40 blocks apart, so
 * no test's structures stand in another's. tableAhead works out the table's spot from the player's
 * facing, the same spot build is expected to use.
 */
package com.pelnovex.binding.fleshtier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.disguise.WornCorpses;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class FleshTierCommandTest {
    private static BlockPos tableAhead() {
        ServerPlayer player = TestServer.get().player();
        // Five blocks out in the direction the player faces, from the player's block.
        return player.blockPosition().relative(player.getDirection(), 5);
    }

    @Test
    void buildRaisesAFuelledTableWithOnlyTheTiersParts() {
        TestServer.run("tp 1100 -60 1000");
        TestServer.run("/fleshtier build 3");
        Level level = TestServer.get().player().level();
        BlockPos table = tableAhead();
        assertTrue(level.getBlockState(table).is(ModBlocks.BINDING_TABLE.get()));
        ItemStack fuel = ((BindingTableBlockEntity) level.getBlockEntity(table)).fuel().getItem(0);
        assertTrue(fuel.is(ModItems.SIGILITE.get()));
        // Slot 0 of the table's fuel holds 16 sigilite.
        assertEquals(16, fuel.getCount());
        // It wakes to the tier it was built for.
        TestServer.tick(40);
        // After 40 ticks the table reports tier 3, the tier it was built for.
        assertEquals(3, ((BindingTableBlockEntity) level.getBlockEntity(table)).getTier());
        // The equality check proves both sides: parts of tier 3 or less are present, higher-tier
        // parts are absent.
        for (BindingStructure.Part part : BindingStructure.PARTS) {
            assertEquals(part.tier() <= 3, level.getBlockState(table.offset(part.offset())).is(part.block().get()),
                    "part at " + part.offset() + " of tier " + part.tier());
        }
    }

    @Test
    void fillChargesEveryIdolNearby() {
        TestServer.run("tp 1100 -60 1040");
        TestServer.run("/fleshtier build");
        Level level = TestServer.get().player().level();
        BlockPos heart = tableAhead().offset(BindingStructure.HEART_IDOLS.get(0));
        // One heart idol is drained to 0 first, so fill has something to charge.
        level.setBlock(heart, level.getBlockState(heart).setValue(HeartIdolBlock.CHARGE, 0), 3);
        // The reported count is the plain idols plus the heart idols.
        assertTrue(TestServer.run("/fleshtier fill").contains("Filled "
                + (BindingStructure.IDOLS.size() + BindingStructure.HEART_IDOLS.size()) + " idol(s)"));
        // The drained heart idol reads 4 after the fill.
        assertEquals(4, level.getBlockState(heart).getValue(HeartIdolBlock.CHARGE));
    }

    @Test
    void shedHurriesTheCurseIntoTheWornSkin() {
        TestServer.run("tp 1100.5 -60 1080.5");
        ServerPlayer player = TestServer.get().player();
        Curses.liftAll(player);
        TestServer.run("/bindingcurses add Dev rot 1");
        // Wearing a zombie corpse gives the curse a skin to move into.
        TestServer.run("/disguise wear minecraft:zombie");
        TestServer.tick(2);
        // The reply confirms a shed is under way.
        assertTrue(TestServer.run("/fleshtier shed").contains("It's nearly out"));
        TestServer.tick(45);
        // After 45 more ticks rot is gone from the player and held on the worn skin.
        assertFalse(Curses.has(player, Bindings.byId("rot")));
        assertEquals("rot", ShedCurse.of(WornCorpses.worn(player)).curse());
        // Takes the skin off so it does not stay worn into the next test.
        WornCorpses.setWorn(player, ItemStack.EMPTY);
    }

    @Test
    void cursedskinGivesAHollowSkinHoldingTheFleshCurse() {
        TestServer.run("tp 1100 -60 1120");
        ServerPlayer player = TestServer.get().player();
        player.getInventory().clearContent();
        TestServer.run("/fleshtier cursedskin rot 2");
        ItemStack skin = player.getInventory().items.stream()
                .filter(s -> s.is(CorpseItems.HOLLOW_CORPSE.get())).findFirst().orElse(ItemStack.EMPTY);
        ShedCurse curse = ShedCurse.of(skin);
        assertEquals("rot", curse.curse());
        assertEquals(Bindings.byId("rot").clampLevel(2), curse.level());
        player.getInventory().clearContent();
    }

    @Test
    void shedNeedsAShedUnderWayAndCursedskinOnlyTakesFleshCurses() {
        TestServer.run("tp 1100 -60 1120");
        ServerPlayer player = TestServer.get().player();
        WornCorpses.setWorn(player, ItemStack.EMPTY);
        TestServer.tick(1);
        assertTrue(TestServer.run("/fleshtier shed").contains("Nothing is crawling out of you"));
        player.getInventory().clearContent();
        // The first binding that is not both flesh and a curse.
        String notFlesh = Bindings.all().stream().filter(b -> !b.flesh() || !b.curse()).findFirst().orElseThrow().id();
        assertTrue(TestServer.run("/fleshtier cursedskin " + notFlesh).contains("Not a flesh curse: " + notFlesh));
        assertTrue(TestServer.run("/fleshtier cursedskin nosuch").contains("Not a flesh curse: nosuch"));
        // Neither refusal put any item in the emptied inventory.
        assertNull(player.getInventory().items.stream().filter(s -> !s.isEmpty()).findFirst().orElse(null));
    }
}
