/*
 * Drives the /ladder command over the Ladder rungs. The list subcommand prints each rung with its
 * summed armour figures, and text flags codex lines that show a raw key. Wear swaps armour sets,
 * and measure has the player take blows in each named set and prints a report. Measure turns
 * natural regeneration off while it runs and restores it afterwards, so the tests read that game
 * rule before and after. The report goes to standard output, which the test catches by swapping
 * System.out.
 */
package com.pelnovex.binding.ladder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;

import org.junit.jupiter.api.Test;

class LadderCommandTest {
    /**
     * Head, chest, legs, feet: this order must match the order of a rung's pieces() for the check
     * in the wear test.
     */
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static boolean regeneration() {
        return player().server.getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);
    }

    @Test
    void listPrintsEachRungWithItsSummedArmour() {
        String said = TestServer.run("/ladder list");
        // A diamond set sums to 20 armour and 8.0 toughness; a netherite set sums to 12.0
        // toughness and 0.40, four pieces at 0.1 knockback resistance each.
        assertTrue(said.contains("- diamond: 20 / 8.0 / 0.00 / +0 / "), said);
        assertTrue(said.contains("- netherite: 20 / 12.0 / 0.40 / +0 / "), said);
        for (Ladder rung : Ladder.values()) {
            // Each rung's line starts with its rank and then its id.
            assertTrue(said.contains(rung.rank() + " " + rung.id() + ": "), rung.id());
        }
    }

    @Test
    void textFlagsLinesThatShowARawKey() {
        // No language file is loaded here, so every codex line shows its key and is flagged.
        String said = TestServer.run("/ladder text");
        assertTrue(said.contains("Problem: codex.binding.ladder.title"), said);
        assertTrue(said.contains(" problem(s)"), said);
    }

    @Test
    void wearPutsTheSetOnAndReturnsTheOldPieces() {
        TestServer.run("tp 1700 -60 1000");
        // The inventory starts empty so that the pieces taken off by the next wear can be found in
        // it.
        player().getInventory().clearContent();
        TestServer.run("/ladder wear diamond");
        assertTrue(player().getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE));
        Ladder rung = Ladder.values()[0];
        TestServer.run("/ladder wear " + rung.id());
        for (int i = 0; i < 4; i++) {
            assertTrue(player().getItemBySlot(ARMOUR[i]).is(rung.pieces().get(i)), ARMOUR[i].getName());
        }
        // The diamond chestplate taken off by the second wear goes into the inventory.
        assertTrue(player().getInventory().contains(new ItemStack(Items.DIAMOND_CHESTPLATE)));
        TestServer.run("/ladder wear none");
        for (EquipmentSlot slot : ARMOUR) {
            assertTrue(player().getItemBySlot(slot).isEmpty());
        }
        player().getInventory().clearContent();
    }

    @Test
    void measureTakesTheSetsBlowsAndReports() {
        TestServer.run("tp 1700 -60 1100");
        player().getInventory().clearContent();
        boolean regenerating = regeneration();
        // Measure turns natural regeneration off as soon as it starts.
        assertTrue(TestServer.run("/ladder measure diamond").contains("Measuring 1 set(s) on Dev"));
        assertFalse(regeneration());
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, so every report line lands in seen as it is printed.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            // 1400 ticks give the measure time to finish; the finally puts System.out back even if
            // ticking throws.
            TestServer.tick(1400);
        } finally {
            System.setOut(out);
        }
        // By the game's armour rule, 20 − 4 × 30 / (8 + 8) = 12.5 effective armour, and 12.5 / 25
        // takes half of the 30, giving 15.000.
        String report = seen.toString(StandardCharsets.UTF_8);
        // A 30-point blow against 20 armour and 8 toughness leaves half of it.
        assertTrue(report.contains("diamond: zombie ") && report.contains("boss 15.000"), report);
        assertTrue(player().isAlive());
        // Once the measure ends, natural regeneration is back to what it was before.
        assertEquals(regenerating, regeneration());
        assertTrue(player().getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        // Health is refilled so that the blows taken don't reach later tests.
        player().setHealth(player().getMaxHealth());
    }

    @Test
    void refusesUnknownSetsAndPlayersWhoCantBeHurt() {
        assertTrue(TestServer.run("/ladder wear nosuch").contains("No such set: nosuch"));
        // In a set list joined by +, the unknown part is the one named in the refusal.
        assertTrue(TestServer.run("/ladder measure diamond+nosuch").contains("No such set: nosuch"));
        // The refused measure never turned regeneration off.
        assertTrue(regeneration());
        player().setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        try {
            // A creative player is refused, and the rule is left alone; the finally puts survival
            // back even if this check fails.
            assertTrue(TestServer.run("/ladder measure diamond").contains("can't be hurt (creative or spectator)"));
            assertTrue(regeneration());
        } finally {
            player().setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        }
    }
}
