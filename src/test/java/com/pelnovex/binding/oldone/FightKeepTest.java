/*
 * Checks the /fightkeep report: whether a death where the player stands would keep their things,
 * under which keep, and at what toll. The before and after steps return the player to the
 * overworld at 5800, -60, 5800 with an empty inventory, because the tests teleport into the womb
 * and hall realms. teleportTo handles the change of dimension, and the tp command only sets the
 * position within the overworld.
 */
package com.pelnovex.binding.oldone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombRealm;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** {@code /fightkeep}: whether a death where the player stands keeps their things, and at what toll. */
class FightKeepTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5800, -60, 5800, 0f, 0f);
        }
        TestServer.run("tp 5800 -60 5800");
        player.getInventory().clearContent();
        // One tick lets the teleport and the clearing take effect before a command reads the
        // player's place.
        TestServer.tick(1);
    }

    @AfterEach
    void back() {
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5800, -60, 5800, 0f, 0f);
        }
        player.getInventory().clearContent();
    }

    @Test
    void inTheWombTheKeepTakesAQuarterOfEachToolsDurabilityOnlyInTheReport() {
        ItemStack bow = new ItemStack(Items.BOW);
        // Slot 3 is a hotbar slot; the report lists each item by its slot index.
        player.getInventory().setItem(3, bow);
        player.teleportTo(player.server.getLevel(WombRealm.WOMB), 5800.5, 80, 5800.5, 0f, 0f);
        String said = TestServer.run("/fightkeep");
        assertTrue(said.contains("Dev would keep their things if they died here: the womb keep, a 1/4 toll"), said);
        // A bow has 384 durability. A quarter toll takes 96 and leaves 288, shown as 'before ->
        // after'.
        assertTrue(said.contains("  slot 3 item.minecraft.bow: 384/384 left -> 288/384"), said);
        assertEquals(0, player.getInventory().getItem(3).getDamageValue(), "the report wears nothing");
    }

    @Test
    void whereNoKeepTakesTheDeathTheThingsWouldDrop() {
        // Names the player explicitly; the other checks use the no-argument form, which reports on
        // the player running the command.
        String said = TestServer.run("/fightkeep Dev");
        assertTrue(said.contains("Dev would drop their things if they died here (no keep takes minecraft:overworld at 5800, -60, 5800)"), said);
        // No death has happened, so nothing is stored and zero things are waiting.
        assertTrue(said.contains("waiting for them now: 0 thing(s) (nothing stored)"), said);
        // the sunken hall has its own keep
        player.teleportTo(player.server.getLevel(SunkenHall.REALM), 5800.5, 80, 5800.5, 0f, 0f);
        assertTrue(TestServer.run("/fightkeep").contains("the hall keep, a 1/4 toll"));
    }
}
