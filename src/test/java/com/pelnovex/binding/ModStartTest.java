/*
 * Starts the shared server through TestServer and checks two things: that each listed name is a
 * top-level command of the host's Brigadier dispatcher, and that typed lines reach the mod's
 * handlers while an unregistered name gets the host's own error text.
 */
package com.pelnovex.binding;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void everyModuleRegistersItsCommandRoot() {
        // Collects the names of the dispatcher's root children; any name in the list below that is
        // missing fails the loop with the message no /name.
        Set<String> roots = TestServer.get().server().getCommands().getDispatcher().getRoot().getChildren()
                .stream().map(n -> n.getName()).collect(Collectors.toSet());
        for (String root : List.of("anatomytable", "rite", "whorl", "skykin", "oldone", "viscera", "visceraheart",
                "visceratake", "unwoken", "carillon", "dreamherd", "sleepless", "cult", "cantor", "vigil", "grafter",
                "camp", "invasion", "eot", "eldritchdeep", "relic", "spoils", "ladder", "voidkin", "darkarms",
                "deepkin", "eldritch", "openeye", "bindingtier", "lantern", "bindingcurses", "body", "corpse",
                "disguise", "corpsepower", "fleshtier", "thrall", "outer", "servant", "fightkeep")) {
            assertTrue(roots.contains(root), "no /" + root);
        }
    }

    @Test
    void typedCommandsReachTheModAndUnknownOnesGetTheHostsError() {
        assertTrue(TestServer.run("/anatomytable build 2").startsWith("Built "));
        assertTrue(TestServer.run("/rite list").contains("severance"));
        // No module registers this name, so the reply comes from the host's parser and not from
        // the mod.
        assertTrue(TestServer.run("/nosuchcommand").contains("Unknown or incomplete command"));
    }
}
