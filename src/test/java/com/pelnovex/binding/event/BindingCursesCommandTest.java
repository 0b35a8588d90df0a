/*
 * Checks /bindingcurses add, list and clear against the Curses store, read directly from the
 * shared test player. Each test starts by lifting every curse, since curses stay on that player
 * from one test to the next.
 */
package com.pelnovex.binding.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BindingCursesCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    @Test
    void addPutsTheCurseOnAtTheAskedLevel() {
        Curses.liftAll(player());
        TestServer.run("/bindingcurses add Dev rot 2");
        assertEquals(List.of("rot"), Curses.get(player()));
        // The expected level goes through clampLevel, so the check holds whatever cap rot has.
        assertEquals(Bindings.byId("rot").clampLevel(2), Curses.level(player(), Bindings.byId("rot")));
        // Cursing again sets the asked level, lower or higher, on the one curse.
        TestServer.run("/bindingcurses add Dev rot 1");
        assertEquals(1, Curses.level(player(), Bindings.byId("rot")));
        TestServer.run("/bindingcurses add Dev rot 3");
        assertEquals(Bindings.byId("rot").clampLevel(3), Curses.level(player(), Bindings.byId("rot")));
        assertEquals(List.of("rot"), Curses.get(player()));
        Curses.liftAll(player());
    }

    @Test
    void listNamesEachCurseWithItsLevel() {
        Curses.liftAll(player());
        // With no player named, list reports on the sender.
        assertTrue(TestServer.run("/bindingcurses list").contains("Dev curses: none"));
        Curses.add(player(), Bindings.byId("rot"), 2);
        // Frailty is given level 1, and the listing below shows it without a numeral.
        Curses.add(player(), Bindings.byId("frailty"), 1);
        // Only a curse with levels shows its level.
        assertTrue(TestServer.run("/bindingcurses list Dev").contains("Dev curses: rot II, frailty\n"));
        Curses.liftAll(player());
    }

    @Test
    void clearLiftsEveryCurse() {
        Curses.liftAll(player());
        Curses.add(player(), Bindings.byId("rot"), 1);
        Curses.add(player(), Bindings.OUT_OF_TIME, 1);
        // The count covers both curses, including OUT_OF_TIME.
        assertTrue(TestServer.run("/bindingcurses clear").contains("Lifted 2 curse(s) from Dev"));
        assertTrue(Curses.get(player()).isEmpty());
    }

    @Test
    void addRefusesUnknownIdsAndBindingsThatAreNoCurse() {
        Curses.liftAll(player());
        assertTrue(TestServer.run("/bindingcurses add Dev nosuch").contains("Unknown curse id"));
        // The first binding not flagged as a curse is refused like an unknown id.
        String blessing = Bindings.all().stream().filter(b -> !b.curse()).findFirst().orElseThrow().id();
        assertTrue(TestServer.run("/bindingcurses add Dev " + blessing).contains("Unknown curse id"));
        assertTrue(Curses.get(player()).isEmpty());
        // Level 4 is rejected before any lookup: the level argument allows at most 3.
        assertTrue(TestServer.run("/bindingcurses add Dev rot 4").contains("must not be more than 3"));
    }
}
