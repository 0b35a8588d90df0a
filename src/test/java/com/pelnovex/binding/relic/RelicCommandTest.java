/*
 * Exercises the /relic command and the automatic binding of worn cursed relics, using the one
 * player of the running test server. fresh() puts that player back in the overworld at a fixed
 * spot, in survival, with an empty inventory, so a test does not inherit items or game mode from
 * an earlier one. Tests that fill the head slot or switch to creative undo that themselves before
 * they return. Assertions read the inventory, the bond and ready components on item stacks, and
 * the text each command reports.
 */
package com.pelnovex.binding.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelicCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // The tp command below moves the player only within the dimension they are in, so a player
        // left elsewhere by an earlier test is first moved to the overworld.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        // A spot of its own, apart from the coordinates the other test classes use, so blocks and
        // entities left by them don't interfere.
        TestServer.run("tp 4100 -60 4100");
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        TestServer.tick(1);
    }

    @Test
    void giveOneById() {
        TestServer.run("/relic give drowned_choker");
        assertEquals(1, player.getInventory().countItem(Relic.DROWNED_CHOKER.item()));
    }

    @Test
    void giveAllGivesEveryRelic() {
        TestServer.run("/relic give all");
        for (Relic relic : Relic.values()) {
            // The relic's id is the failure message, so a failed run names the relic that was
            // missing.
            assertEquals(1, player.getInventory().countItem(relic.item()), relic.id());
        }
    }

    @Test
    void bindTheHeldCursedRelicThenUnbindIt() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Relic.HANGMANS_RING.item()));
        // With a cursed relic in the main hand, bind acts on that stack.
        TestServer.run("/relic bind");
        assertTrue(RelicBond.isBoundTo(player.getMainHandItem(), player));
        TestServer.run("/relic unbind");
        // Unbinding removes the bond component altogether rather than leaving an empty one.
        assertFalse(player.getMainHandItem().has(RelicComponents.BOND.get()));
    }

    @Test
    void wearingACursedRelicBindsItOutsideCreative() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Relic.EYELESS_CROWN.item()));
        // Binding of worn relics happens on a server tick, so a tick must pass before the bond is
        // checked.
        TestServer.tick(1);
        assertTrue(RelicBond.isBoundTo(player.getItemBySlot(EquipmentSlot.HEAD), player));
        // Overwriting the slot drops the bound crown outright, so it never has to be taken off.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        TestServer.tick(1);
        player.setGameMode(GameType.CREATIVE);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Relic.EYELESS_CROWN.item()));
        TestServer.tick(1);
        // In creative the same crown, worn for a tick, gains no bond at all.
        assertFalse(player.getItemBySlot(EquipmentSlot.HEAD).has(RelicComponents.BOND.get()));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void bindAndSeverWhatIsWorn() {
        player.setGameMode(GameType.CREATIVE);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Relic.EYELESS_CROWN.item()));
        // Creative keeps the crown unbound, so the command below finds an unbound worn relic with
        // nothing in hand and reports how many pieces it bound.
        TestServer.tick(1);
        assertTrue(TestServer.run("/relic bind").contains("1 relic binds"));
        assertTrue(RelicBond.isBoundTo(player.getItemBySlot(EquipmentSlot.HEAD), player));
        TestServer.tick(1);
        TestServer.run("/relic unbind");
        assertFalse(player.getItemBySlot(EquipmentSlot.HEAD).has(RelicComponents.BOND.get()));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void listNamesWhatIsWornAndItsBond() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Relic.EYELESS_CROWN.item()));
        TestServer.tick(1);
        String said = TestServer.run("/relic list");
        assertTrue(said.contains("You wear 1 relic:"), said);
        // Each worn relic is listed by its id together with the name of the player it is bound to.
        assertTrue(said.contains("eyeless_crown - bound to Dev"), said);
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void readyClearsWornCooldownsAndTheRingDebt() {
        ItemStack crown = new ItemStack(Relic.EYELESS_CROWN.item());
        // READY holds the game time at which the relic may act again; 1200 ticks ahead is one
        // minute at 20 ticks a second.
        crown.set(RelicComponents.READY.get(), player.level().getGameTime() + 1200);
        player.setItemSlot(EquipmentSlot.HEAD, crown);
        // The debt is kept on the player rather than on any item, so ready has to clear it
        // separately.
        CultRelics.setDebt(player, 3);
        TestServer.tick(1);
        TestServer.run("/relic ready");
        // Ready removes the component instead of setting it to the current time.
        assertNull(player.getItemBySlot(EquipmentSlot.HEAD).get(RelicComponents.READY.get()));
        assertEquals(0, CultRelics.debt(player));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void refusals() {
        assertTrue(TestServer.run("/relic give nothing_at_all").contains("No relic called nothing_at_all"));
        // An unknown id hands over nothing at all.
        assertEquals(0, player.getInventory().countItem(Relic.EYELESS_CROWN.item()));
        // an artifact in hand is refused, even with an unbound cursed relic worn
        player.setGameMode(GameType.CREATIVE);
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Relic.EYELESS_CROWN.item()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Relic.DROWNED_CHOKER.item()));
        TestServer.tick(1);
        assertTrue(TestServer.run("/relic bind").contains("An artifact doesn't bind"));
        // The refusal stops the whole command, so the worn crown is not bound either.
        assertFalse(player.getItemBySlot(EquipmentSlot.HEAD).has(RelicComponents.BOND.get()));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        TestServer.tick(1);
        // With nothing held or worn, both commands refuse.
        assertTrue(TestServer.run("/relic bind").contains("Nothing to bind"));
        assertTrue(TestServer.run("/relic unbind").contains("Nothing binds you"));
        // the Hound only comes for one wearing the Fang
        assertTrue(TestServer.run("/relic hound").contains("Wear the Anglehound Fang first"));
        // The refusal also schedules no hound: houndDue stays at or below zero.
        assertTrue(TindalosFang.houndDue(player) <= 0);
    }
}
