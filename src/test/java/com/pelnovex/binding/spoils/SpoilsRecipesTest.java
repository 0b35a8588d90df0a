/*
 * Runs the mod's own /spoils recipes and /spoils dark recipes commands and checks their text
 * reports for the expected counts and for no failure lines. Each assertion passes the whole output
 * as its message, so a failure shows the full report.
 */
package com.pelnovex.binding.spoils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import org.junit.jupiter.api.Test;

class SpoilsRecipesTest {
    @Test
    void everySpoilUpgradeSmithsAndTheWrongInputsAreRefused() {
        String out = TestServer.run("/spoils recipes");
        assertFalse(out.contains("FAIL smith"), out);
        assertTrue(out.contains("recipes: 18/18 upgrades, 3/3 patterns, 26/26 wrong bases refused"), out);
        assertTrue(out.contains("3/3 kept their enchantments"), out);
        assertTrue(out.contains("PASS trims refused on spoils armour 12/12"), out);
        assertTrue(out.contains("chestplate: trimmed"), out);
    }

    @Test
    void everyFirstdarkUpgradeSmithsAndTheTemplateCrafts() {
        String out = TestServer.run("/spoils dark recipes");
        assertFalse(out.contains("FAIL"), out);
        assertTrue(out.contains("firstdark recipes: 18/18 upgrades, pattern ok, copy ok, 13/13 refused, 3/3 kept -> ALL PASS"), out);
    }
}
