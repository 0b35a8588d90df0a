/*
 * Checks that a cursed relic worn in a curio slot is counted by /relic list and bound like one in
 * an armour slot, and that once bound it cannot be taken off while a non-cursed artifact can. Each
 * test gives every relic first, equips by registry id through the curio verb, and lets a tick pass
 * so binding runs before the list is read.
 */
package com.pelnovex.binding.relic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import org.junit.jupiter.api.Test;

/** Relics worn in a Curios slot, put on and taken off with the launcher's curio verb. */
class RelicCurioTest {
    @Test
    void aCursedRelicWornAsACurioCountsAndBinds() {
        TestServer.run("/relic give all");
        TestServer.tick(1);
        assertTrue(TestServer.run("curio binding:anglehound_fang").contains("Wore item.binding.anglehound_fang"));
        TestServer.tick(1);
        String said = TestServer.run("/relic list");
        assertTrue(said.contains("You wear 1 relic:") && said.contains("anglehound_fang - bound to Dev"), said);
    }

    @Test
    void aBoundCurioStaysOnWhileAnArtifactComesOff() {
        TestServer.run("/relic give all");
        TestServer.tick(1);
        TestServer.run("curio binding:anglehound_fang");
        TestServer.run("curio binding:starless_locket");
        TestServer.tick(1);
        // One tick after being worn the fang is bound, so removing it is refused.
        assertTrue(TestServer.run("curio off binding:anglehound_fang").contains("can't be taken off"));
        assertTrue(TestServer.run("curio off binding:starless_locket").contains("Took item.binding.starless_locket"));
        TestServer.tick(1);
        String said = TestServer.run("/relic list");
        // Only the fang remains, so the count drops back to one.
        assertTrue(said.contains("You wear 1 relic:") && said.contains("anglehound_fang"), said);
    }
}
