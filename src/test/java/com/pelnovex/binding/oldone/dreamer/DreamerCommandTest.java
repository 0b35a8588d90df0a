/*
 * Drives the /oldone hall dev commands against the Old One that fights in a Sunken Hall, and
 * checks its phase, cords, eye, lesser tentacles, water, mode and rewards. The tests share one
 * player and may share one hall. dreamer() reuses a live, fighting Old One whose hall is the arena
 * the player stands in. Only when there is none does it leave any hall and open a new one, ticking
 * up to 200 times until an Old One fights. So no test can assume a fresh Old One, and those that
 * count cords, health or pause state read the starting value first; after all tests the player
 * leaves any hall.
 */
package com.pelnovex.binding.oldone.dreamer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.spoils.SpoilsItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DreamerCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /** The Old One fighting in the player's hall, sinking the player into a fresh hall when there is none. */
    private static DreamerEntity dreamer() {
        // All the checks must hold: the Old One is fighting and alive, and the player is in a hall
        // whose arena, found from their position, is this Old One's own.
        for (DreamerEntity d : DreamerEntity.all()) {
            if (d.mode() == DreamerEntity.FIGHT && d.isAlive() && SunkenHall.isHall(player().level())
                    && SunkenHall.arenaAt(player().position()) == d.hall()) {
                return d;
            }
        }
        // Leaving first matters, because opening while in a hall is refused as 'Already in a
        // Sunken Hall'.
        if (SunkenHall.isHall(player().level())) {
            TestServer.run("/oldone hall leave");
            TestServer.tick(5);
        }
        TestServer.run("/oldone hall open");
        // The hall comes into being over ticks, so this polls for up to 200 of them. If nothing is
        // fighting by then, the null from fighting is returned and the test fails at its first
        // use.
        for (int i = 0; i < 200 && DreamerEntity.fighting(TestServer.get().server(), SunkenHall.arenaAt(player().position())) == null; i++) {
            TestServer.tick(1);
        }
        return DreamerEntity.fighting(TestServer.get().server(), SunkenHall.arenaAt(player().position()));
    }

    @AfterAll
    static void leave() {
        if (SunkenHall.isHall(player().level())) {
            TestServer.run("/oldone hall leave");
            TestServer.tick(5);
        }
    }

    @Test
    void openSinksThePlayerIntoAHallWhereAnOldOneFights() {
        if (SunkenHall.isHall(player().level())) {
            TestServer.run("/oldone hall leave");
            TestServer.tick(5);
        }
        assertTrue(TestServer.run("/oldone hall open").contains("A hall is being dreamt; you sink into it"));
        DreamerEntity dreamer = dreamer();
        assertTrue(SunkenHall.isHall(player().level()));
        assertEquals(DreamerEntity.FIGHT, dreamer.mode());
        // A second open from inside the hall is refused.
        assertTrue(TestServer.run("/oldone hall open").contains("Already in a Sunken Hall"));
    }

    @Test
    void phaseSetsItsPhase() {
        DreamerEntity dreamer = dreamer();
        assertTrue(TestServer.run("/oldone hall phase 2").contains("The Old One is in phase 2"));
        assertEquals(2, dreamer.phase());
    }

    @Test
    void attackMakesItAttackNowAndNamesUnknownAttacks() {
        dreamer();
        assertTrue(TestServer.run("/oldone hall attack slam").contains("The Old One: slam"));
        assertTrue(TestServer.run("/oldone hall info").contains(": act 2 age "));
        assertTrue(TestServer.run("/oldone hall attack dance").contains("The Old One can't dance now"));
    }

    @Test
    void cutCutsTheNextUncutCords() {
        DreamerEntity dreamer = dreamer();
        // Earlier tests may already have cut cords, so the expectation is capped at six. With 5
        // cut, cutting 2 gives 6, not 7.
        int before = dreamer.cutCount();
        TestServer.run("/oldone hall cut 2");
        assertEquals(Math.min(6, before + 2), dreamer.cutCount());
        TestServer.run("/oldone hall cut 6");
        assertEquals(6, dreamer.cutCount());
        // With all six cut, a cut with no count cuts nothing and reports 6/6.
        assertTrue(TestServer.run("/oldone hall cut").contains("Cut 0 cord(s): 6/6 cut"));
    }

    @Test
    void eyeOpensAndShutsItsGreatEye() {
        DreamerEntity dreamer = dreamer();
        // Pause toggles, so the first call may have unpaused it. The check brings it to paused
        // either way, so its own attacks cannot move the eye during the test.
        TestServer.run("/oldone hall pause");
        if (!dreamer.paused) {
            TestServer.run("/oldone hall pause");
        }
        TestServer.run("/oldone hall eye open");
        // The eye opens and shuts over ticks, so the test waits 10 ticks for it to open and 20 for
        // it to shut.
        TestServer.tick(10);
        assertTrue(dreamer.greatOpen());
        TestServer.run("/oldone hall eye shut");
        TestServer.tick(20);
        assertFalse(dreamer.greatOpen());
        // Unpauses again for the tests that follow.
        TestServer.run("/oldone hall pause");
    }

    @Test
    void sinkSinksARisenLesserTentacle() {
        DreamerEntity dreamer = dreamer();
        int up = 0;
        // Takes the lowest index whose lesser tentacle is risen.
        while (!dreamer.lesserRisen(up)) {
            up++;
        }
        assertTrue(TestServer.run("/oldone hall sink " + up).contains("Lesser tentacle " + up + " sinks away"));
        TestServer.tick(20);
        assertTrue(dreamer.lesserDown(up));
        // LESSERS is one past the last index, so the argument's bound is LESSERS - 1 and Brigadier
        // rejects it.
        assertTrue(TestServer.run("/oldone hall sink " + DreamerShape.LESSERS).contains("Integer must not be more than " + (DreamerShape.LESSERS - 1)));
    }

    @Test
    void strikeHitsANamedPartAsThePlayer() {
        DreamerEntity dreamer = dreamer();
        // The eye is opened first, so a strike on it lands and lowers health.
        TestServer.run("/oldone hall eye open");
        TestServer.tick(10);
        float before = dreamer.getHealth();
        assertTrue(TestServer.run("/oldone hall strike eye 10").contains("Dev struck its eye for 10.0: it felt it"));
        assertTrue(dreamer.getHealth() < before);
        // Both names are refused as parts the Old One does not have.
        assertTrue(TestServer.run("/oldone hall strike lesser9 10").contains("No such part"));
        assertTrue(TestServer.run("/oldone hall strike tail 10").contains("No such part"));
    }

    @Test
    void pauseTogglesItsOwnAttacks() {
        DreamerEntity dreamer = dreamer();
        // Read first, so the test holds for whichever state earlier tests left; two toggles must
        // return to it.
        boolean was = dreamer.paused;
        TestServer.run("/oldone hall pause");
        assertNotEquals(was, dreamer.paused);
        TestServer.run("/oldone hall pause");
        assertEquals(was, dreamer.paused);
    }

    @Test
    void drownWakesItAndFloodsTheHall() {
        DreamerEntity dreamer = dreamer();
        // The surface height is read before drowning, so the rise can be shown after 100 ticks.
        float surface = dreamer.waterSurface();
        assertTrue(TestServer.run("/oldone hall drown").contains("The water is filling the hall"));
        // Drowning also moves it straight to phase 3.
        assertEquals(3, dreamer.phase());
        TestServer.tick(100);
        assertTrue(dreamer.waterSurface() > surface);
    }

    @Test
    void infoReportsTheOldOneAndItsCords() {
        DreamerEntity dreamer = dreamer();
        String said = TestServer.run("/oldone hall info");
        assertTrue(said.contains("The Old One in hall " + dreamer.hall() + ": health "), said);
        // One line per cord, each indented as '  cord ', and six cords in all.
        assertEquals(6, said.lines().filter(l -> l.startsWith("  cord ")).count(), said);
    }

    @Test
    void winPutsItBackToSleep() {
        DreamerEntity dreamer = dreamer();
        assertTrue(TestServer.run("/oldone hall win").contains("The Old One is going back to sleep"));
        // Only leaving FIGHT mode is checked, not which mode sleep uses.
        assertNotEquals(DreamerEntity.FIGHT, dreamer.mode());
    }

    @Test
    void winGivesTheFathomLensOfItsSpoilsBesideItsOwnReward() {
        dreamer();
        // Struck, the player has taken part.
        TestServer.run("/oldone hall eye open");
        TestServer.tick(10);
        TestServer.run("/oldone hall strike eye 10");
        TestServer.run("/oldone hall win");
        // The rewards may come at any tick while it goes to sleep. The loop polls for up to
        // SLEEP_TICKS and stops as soon as the lens is in the inventory.
        for (int i = 0; i < DreamerEntity.SLEEP_TICKS && !player().getInventory().contains(new ItemStack(SpoilsItems.FATHOM_LENS.get())); i++) {
            TestServer.tick(1);
        }
        assertTrue(player().getInventory().contains(new ItemStack(SpoilsItems.FATHOM_LENS.get())));
        // The pearl is its own reward, given alongside the lens.
        assertTrue(player().getInventory().contains(new ItemStack(DreamerItems.SLEEPING_PEARL.get())));
    }

    @Test
    void withdrawMakesItWithdraw() {
        DreamerEntity dreamer = dreamer();
        assertTrue(TestServer.run("/oldone hall withdraw").contains("The Old One withdraws"));
        assertEquals(DreamerEntity.WITHDRAW, dreamer.mode());
    }

    @Test
    void anItemInAnArenaOutlivesItsLifespan() {
        dreamer();
        ItemEntity item = new ItemEntity(player().level(), player().getX(), player().getY(), player().getZ(), new ItemStack(Items.STICK));
        // Keeps the player standing on it from picking it up, which would also remove it.
        item.setNeverPickUp();
        // A lifespan of 20 ticks would have the item gone well within the 40 ticks waited, unless
        // the arena keeps it.
        item.lifespan = 20;
        player().level().addFreshEntity(item);
        TestServer.tick(40);
        assertFalse(item.isRemoved());
        // Discarded here so it does not stay in the hall.
        item.discard();
    }

    @Test
    void leaveTakesThePlayerBackTheWayTheyCame() {
        dreamer();
        TestServer.run("/oldone hall leave");
        TestServer.tick(5);
        // The player came from the overworld, so that is where leave must return them.
        assertEquals(Level.OVERWORLD, player().level().dimension());
        assertTrue(TestServer.run("/oldone hall leave").contains("Not in a Sunken Hall"));
    }
}
