/*
 * Drives the /lantern dev commands through TestServer.run and checks what they change: the test
 * player's inventory, the lantern item's lit flag, charge and seek target, and the light that
 * LanternLight places. Every test starts with a teleport near x 1600. Several then move to a z of
 * their own so that lights left behind don't show up in another test's status, scan or cost. The
 * after-each step empties the inventory, ticks, and clears the player's light, so each test begins
 * with no lantern and no light. Tests that read the light, the path or the cost tick 40 first so
 * the lit lantern has had ticks to act.
 */
package com.pelnovex.binding.lantern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LanternCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * The main-hand stack, where 'light held' puts the lantern and which status reports as
     * MAIN_HAND.
     */
    private static ItemStack held() {
        return player().getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Keeps what a test leaves about (lights, tears, bands) in this module's part of the world. */
    @BeforeEach
    void standInOurPart() {
        // Tests that teleport again replace this z with their own; only the x and the height of
        // -60 stay shared.
        TestServer.run("tp 1600 -60 1500");
    }

    @AfterEach
    void putTheLanternAway() {
        player().getInventory().clearContent();
        TestServer.tick(25); // the carried lantern is looked for again every few ticks
        // Removes the light kept for this player's UUID on this server, so the next test's status
        // and scan start from 'light none'.
        LanternLight.clear(player().server, player().getUUID());
    }

    @Test
    void lightHeldPutsALitLanternInTheHand() {
        TestServer.run("tp 1600 -60 1000");
        // Starts from an empty inventory, so the only Lantern of Hope the player can hold is the
        // one the command gives.
        player().getInventory().clearContent();
        TestServer.run("/lantern light held");
        assertTrue(held().is(ModItems.LANTERN_OF_HOPE.get()));
        assertTrue(LanternOfHopeItem.isLit(held()));
    }

    @Test
    void lightCarriedPutsALitLanternInThePack() {
        TestServer.run("tp 1600 -60 1000");
        player().getInventory().clearContent();
        TestServer.run("/lantern light carried");
        // Slot 9 is the first pack slot after the nine hotbar slots (0 to 8). That is where
        // 'carried' is expected to put the lantern, leaving the hand empty.
        ItemStack packed = player().getInventory().getItem(9);
        assertTrue(packed.is(ModItems.LANTERN_OF_HOPE.get()) && LanternOfHopeItem.isLit(packed));
        assertTrue(held().isEmpty());
    }

    @Test
    void chargeSetsTheLanternsSecondsOfLight() {
        TestServer.run("/lantern light carried");
        // Charge is counted in seconds, as the ' s' in the status line shows. 45 lies inside the 0
        // to 600 range the command accepts.
        TestServer.run("/lantern charge 45");
        assertEquals(45, LanternOfHopeItem.getCharge(player().getInventory().getItem(9)));
    }

    @Test
    void aLanternChargedToZeroGoesOutAtItsNextBurn() {
        TestServer.run("/lantern light held");
        TestServer.run("/lantern charge 0");
        // 21 ticks is just over one second at 20 ticks a second, enough for one burn to find zero
        // charge and put the lantern out.
        TestServer.tick(21);
        assertTrue(held().is(ModItems.LANTERN_OF_HOPE.get()));
        // The item stays in the hand; only its lit flag changes.
        assertTrue(!LanternOfHopeItem.isLit(held()));
    }

    @Test
    void seekTellsTheLanternWhatToSeek() {
        TestServer.run("/lantern light held");
        TestServer.run("/lantern seek home");
        assertEquals(Seek.HOME, LanternOfHopeItem.getSeek(held()));
    }

    @Test
    void aKindNotFoundHereFallsBackToHome() {
        TestServer.run("/lantern light held");
        // Guards the premise: EYE must be absent from the kinds that can be sought here, or the
        // fallback would not come into play.
        assertFalse(Seekers.kinds(player()).contains(Seek.EYE));
        // The command still stores EYE on the item and only reports that here it falls back to
        // home, which is why the stored seek is checked as EYE.
        assertTrue(TestServer.run("/lantern seek eye").contains("told to seek eye (here it seeks home)"));
        assertEquals(Seek.EYE, LanternOfHopeItem.getSeek(held()));
    }

    @Test
    void statusReportsTheLanternItsChargeAndLight() {
        TestServer.run("tp 1600 -60 1100");
        player().getInventory().clearContent();
        // After clearing, the ticks let the carried-lantern check find nothing, so status reports
        // none for both lantern and light.
        TestServer.tick(25);
        assertTrue(TestServer.run("/lantern status").contains("Dev: lantern none; light none"));
        TestServer.run("/lantern light held");
        TestServer.run("/lantern charge 30");
        // The 40 ticks burn some charge, so the expected text reads the charge back from the item
        // instead of assuming 30.
        TestServer.tick(40);
        String said = TestServer.run("/lantern status");
        assertTrue(said.contains("lantern lit held (MAIN_HAND), charge " + LanternOfHopeItem.getCharge(held()) + " s"), said);
        // The light's place is read from LanternLight, so the test only checks that status names
        // the same position and a level.
        BlockPos light = LanternLight.where(player());
        assertTrue(said.contains("; light " + light.toShortString() + " level "), said);
    }

    @Test
    void kindsNamesWhatCanBeSoughtHere() {
        // The expected list is built from Seekers.kinds mapped to ids, so it follows whatever
        // kinds the overworld offers. List.toString gives the bracketed, comma-separated form the
        // reply uses.
        assertTrue(TestServer.run("/lantern kinds").contains("(minecraft:overworld) it can seek "
                + Seekers.kinds(player()).stream().map(Seek::id).toList()));
        // HOME must be among them; the fallback test relies on it too.
        assertTrue(Seekers.kinds(player()).contains(Seek.HOME));
    }

    @Test
    void pathShowsTheWayAHeldLitLanternLeads() {
        TestServer.run("tp 1600 -60 1200");
        player().getInventory().clearContent();
        // With no lantern the way is empty and is reported as 0 steps.
        assertTrue(TestServer.run("/lantern path").contains("Dev's way: 0 steps:"));
        TestServer.run("/lantern light held");
        TestServer.tick(40);
        // Guide.path gives the steps the command prints. The count must be above zero for the
        // second check to show a real path.
        int steps = Guide.path(player()).size();
        assertTrue(steps > 0);
        assertTrue(TestServer.run("/lantern path").contains("Dev's way: " + steps + " steps: "));
    }

    @Test
    void costCountsTheLitLights() {
        TestServer.run("tp 1600 -60 1300");
        TestServer.run("/lantern light held");
        TestServer.tick(40);
        // lit() takes no player, so the report is compared with its live value rather than with a
        // fixed 1.
        assertTrue(LanternLight.lit() > 0);
        assertTrue(TestServer.run("/lantern cost").contains("lanterns: " + LanternLight.lit() + " lights lit"));
    }

    @Test
    void scanFindsThePlacedLightsAround() {
        TestServer.run("tp 1600 -60 1300");
        TestServer.run("/lantern light held");
        TestServer.tick(40);
        BlockPos light = LanternLight.where(player());
        // Radius 8 around the player. Each light found is printed as its short position followed
        // by ' ('.
        String scan = TestServer.run("/lantern scan 8");
        assertTrue(scan.contains(light.toShortString() + " ("), scan);
        // z 1400 is 100 blocks away from the light, far outside radius 8, so the scan must find
        // none and end its count with ': 0'.
        TestServer.run("tp 1600 -60 1400");
        assertTrue(TestServer.run("/lantern scan 8").contains(": 0"));
    }

    @Test
    void chargeAndSeekNeedALanternAndAKnownKind() {
        player().getInventory().clearContent();
        assertTrue(TestServer.run("/lantern charge 10").contains("They have no Lantern of Hope"));
        assertTrue(TestServer.run("/lantern seek home").contains("They have no Lantern of Hope"));
        TestServer.run("/lantern light held");
        // An unknown kind is refused and leaves the lantern's seek unset, which reads back as
        // null.
        assertTrue(TestServer.run("/lantern seek nowhere").contains("No such thing to seek"));
        assertEquals(null, LanternOfHopeItem.getSeek(held()));
        // 601 is one past the 0 to 600 range of the charge argument, so Brigadier's bound check
        // refuses it before the command runs.
        assertTrue(TestServer.run("/lantern charge 601").contains("must not be more than 600"));
        // Filling every main-inventory slot, hotbar included, with full stacks leaves no slot for
        // a carried lantern.
        for (int i = 0; i < player().getInventory().items.size(); i++) {
            player().getInventory().items.set(i, new ItemStack(net.minecraft.world.item.Items.POLISHED_BLACKSTONE, 64));
        }
        assertTrue(TestServer.run("/lantern light carried").contains("No room in their pack"));
    }
}
