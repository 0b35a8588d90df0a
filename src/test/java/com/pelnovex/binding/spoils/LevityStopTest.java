/*
 * Starts a Levity leap by using the item, checks that the info report shows the leap as rising
 * five ticks later, then changes the selected hotbar slot and expects the leap to be reported safe
 * straight away.
 */
package com.pelnovex.binding.spoils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import org.junit.jupiter.api.Test;

class LevityStopTest {
    @Test
    void aLeapStillRisingIsGivenUpWhenTheHoldStopsBySelect() {
        TestServer.run("tp 24200 -60 24200");
        TestServer.tick(2);
        TestServer.run("give binding:levity");
        TestServer.run("use");
        TestServer.tick(5);
        assertTrue(TestServer.run("/darkarms info").contains("| leap RISING"));
        TestServer.run("select 1");
        String said = TestServer.run("/darkarms info");
        assertTrue(said.contains("| leap SAFE"), said);
    }
}
