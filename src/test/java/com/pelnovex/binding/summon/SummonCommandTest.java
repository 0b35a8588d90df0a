/*
 * Exercises the /rite command through the test server. circle builds a Ritual Altar nine blocks
 * ahead of the player with a ring of eight sigil blocks around it, and heartcage builds a heart
 * altar three blocks ahead. page and offer fill the inventory, while spell, list and tier answer
 * in text. Each building test teleports to its own z so the circles do not overlap. Expected
 * spellings come from Rites, Bindings and RitualRecipes with the level seed, so the checks hold
 * for any seed.
 */
package com.pelnovex.binding.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.summon.heart.HeartAltarBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Instruments;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SummonCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * The block this many blocks from the player along the horizontal direction it faces; the
     * tests look at 9 for circles and 3 for heart altars.
     */
    private static BlockPos ahead(int blocks) {
        return player().blockPosition().relative(player().getDirection(), blocks);
    }

    /**
     * Compares each ring spot RitualRing.OFFSETS[i] from the centre with the sigil block for
     * spelling[i], so both the sigils and their order around the ring must match; a spelling
     * shorter than eight throws.
     */
    private static void assertRingSpells(BlockPos centre, Sigil[] spelling) {
        for (int i = 0; i < 8; i++) {
            assertEquals(SigilBlock.of(spelling[i]), player().level().getBlockState(centre.offset(RitualRing.OFFSETS[i])));
        }
    }

    private static int count(Item item) {
        // Adds the counts of all main-inventory stacks of the item, so an offering split across
        // stacks still counts.
        return player().getInventory().items.stream().filter(s -> s.is(item)).mapToInt(s -> s.getCount()).sum();
    }

    @Test
    void circleBuildsTheAltarAndARingSpellingTheRiteToTheAskedTier() {
        TestServer.run("tp 1200 -60 1000");
        BlockPos centre = ahead(9);
        ServerLevel level = player().serverLevel();
        // A hole in the floor is mended; sound floor is kept as it is.
        BlockPos hole = centre.offset(2, -1, 2);
        // A floor block at the opposite corner is sampled before the command to prove sound floor
        // is left as it was.
        BlockState ground = level.getBlockState(centre.offset(-2, -1, -2));
        // Emptying the block under the circle at (2, 2) from the centre makes the hole the command
        // must fill with polished blackstone bricks.
        level.setBlock(hole, Blocks.AIR.defaultBlockState(), 3);
        TestServer.run("/rite circle 3 hound");
        assertTrue(level.getBlockState(hole).is(Blocks.POLISHED_BLACKSTONE_BRICKS));
        assertEquals(ground, level.getBlockState(centre.offset(-2, -1, -2)));
        assertTrue(level.getBlockState(centre).is(ModBlocks.RITUAL_ALTAR.get()));
        // The ring must spell hound for this world's seed, and computeTier must read back the
        // asked tier 3.
        assertRingSpells(centre, Rites.byId("hound").spelling(level.getSeed()));
        assertEquals(3, RitualCircle.computeTier(level, centre));
    }

    @Test
    void circleWithoutARiteSpellsACallingAndWithACurseItsLifting() {
        ServerLevel level = player().serverLevel();
        TestServer.run("tp 1200 -60 1040");
        TestServer.run("/rite circle 1");
        // With no rite named, the expected ring is the first tier-1 calling rite in Rites.all(),
        // or SEVERANCE if there is none.
        Rite calling = Rites.all().stream().filter(r -> r.tier() == 1 && r.calling()).findFirst().orElse(Rites.SEVERANCE);
        assertRingSpells(ahead(9), calling.spelling(level.getSeed()));
        assertEquals(1, RitualCircle.computeTier(level, ahead(9)));

        TestServer.run("tp 1200 -60 1080");
        Binding curse = Bindings.byId("rot");
        TestServer.run("/rite circle 2 rot");
        // A curse's lifting is spelled by RitualRecipes.sigilsFor on the binding, not by a Rite.
        assertRingSpells(ahead(9), RitualRecipes.sigilsFor(level.getSeed(), curse));
    }

    @Test
    void pageGivesAReadPageOfTheRite() {
        TestServer.run("tp 1200 -60 1120");
        player().getInventory().clearContent();
        Rite rite = Rites.byId("eyeling");
        // With the inventory cleared just before, a read page found afterwards can only have come
        // from the command.
        assertFalse(ForbiddenPageItem.carriesRead(player(), rite));
        TestServer.run("/rite page eyeling");
        assertTrue(ForbiddenPageItem.carriesRead(player(), rite));
        player().getInventory().clearContent();
    }

    @Test
    void spellNamesTheRingsSigilsInOrder() {
        Rite rite = Rites.byId("voidwing");
        String said = TestServer.run("/rite spell voidwing");
        int from = 0;
        for (Sigil sigil : rite.spelling(player().serverLevel().getSeed())) {
            // indexOf from the last match plus one gives a later position or -1, so the check
            // fails exactly when a name key does not occur after the previous one; a sigil spelled
            // twice needs a second mention.
            int at = said.indexOf(sigil.nameKey(), from);
            assertTrue(at >= from, sigil + " out of order in " + said);
            from = at + 1;
        }
    }

    @Test
    void offerGivesEachOffering() {
        TestServer.run("tp 1200 -60 1120");
        player().getInventory().clearContent();
        Rite rite = Rites.byId("broodtree");
        TestServer.run("/rite offer broodtree");
        // Every offering supplier of broodtree must have given at least one item.
        for (Supplier<? extends Item> offering : rite.offerings()) {
            assertTrue(count(offering.get()) >= 1, "no " + offering.get());
        }
        // The horn is given set to Ponder.
        ItemStack horn = player().getInventory().items.stream().filter(s -> s.is(Items.GOAT_HORN)).findFirst().orElseThrow();
        assertTrue(horn.get(DataComponents.INSTRUMENT).is(Instruments.PONDER_GOAT_HORN));
        player().getInventory().clearContent();
    }

    @Test
    void listNamesEveryRite() {
        String said = TestServer.run("/rite list");
        for (Rite rite : Rites.all()) {
            assertTrue(said.contains(rite.id() + ": "), rite.id());
        }
    }

    @Test
    void tierReportsTheNearestAltarsCircle() {
        TestServer.run("tp 1200 -60 1160");
        TestServer.run("/rite circle 2 severance");
        TestServer.run("tp 1200 -60 1168");
        // Asked from eight blocks further on, tier must still find the altar just built and name
        // tier 2.
        assertTrue(TestServer.run("/rite tier").contains(RitualCircle.name(2).getString()));
    }

    @Test
    void heartcageBuildsTheHeartAltarAndStartBeginsTheWomb() {
        TestServer.run("tp 1200.5 -60 1200.5");
        TestServer.run("/rite heartcage");
        // A freshly built heart altar must stand three blocks ahead and not be running.
        assertTrue(player().level().getBlockEntity(ahead(3)) instanceof HeartAltarBlockEntity altar && !altar.isRunning());

        TestServer.run("tp 1200.5 -60 1240.5");
        player().getInventory().clearContent();
        // From an emptied inventory, start must both hand over a read page of THE_WOMB and leave
        // the altar running.
        TestServer.run("/rite heartcage start");
        assertTrue(ForbiddenPageItem.carriesRead(player(), Rites.THE_WOMB));
        assertTrue(player().level().getBlockEntity(ahead(3)) instanceof HeartAltarBlockEntity altar && altar.isRunning());
        player().getInventory().clearContent();
        TestServer.run("tp 1200.5 -60 1280.5");
    }

    @Test
    void refusesUnknownRitesNonCurseBindingsAndTierWithoutAnAltar() {
        TestServer.run("tp 1200 -60 1320");
        // An unknown name is refused with a list of rites to try, beginning with severance.
        assertTrue(TestServer.run("/rite page nosuch").contains("No rite called nosuch (try: severance"));
        assertTrue(TestServer.run("/rite circle 1 nosuch").contains("No rite called nosuch"));
        // The first binding that is not a curse; circle takes only curses, so this one is reported
        // as an unknown rite.
        String blessing = Bindings.all().stream().filter(b -> !b.curse()).findFirst().orElseThrow().id();
        assertTrue(TestServer.run("/rite circle 1 " + blessing).contains("No rite called " + blessing));
        // Nothing stands ahead, so none of the refused circles built anything.
        assertTrue(player().level().getBlockState(ahead(9)).isAir());
        // Tier 4 is refused because 3 is the highest.
        assertTrue(TestServer.run("/rite circle 4").contains("must not be more than 3"));
        // No altar was built near z 1320, so tier finds none within 16 blocks.
        assertTrue(TestServer.run("/rite tier").contains("No Ritual Altar within 16 blocks"));
    }
}
