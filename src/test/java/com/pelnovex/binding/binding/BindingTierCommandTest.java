/*
 * Tests for the /bindingtier command on the shared test server and its player Dev. They cover
 * building a tiered table structure, raising and lowering the player's known tier, status reports
 * of known tier and Crowned curses, and reckoning the tier from advancements. They also cover
 * breaking Crowned curses and bringing the next hourslip forward. Every test shares one player, so
 * most reset the known tier to 1 or lift all curses at the end, and the curse tests also lift
 * curses first so state left by another test can't change the outcome.
 */
package com.pelnovex.binding.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class BindingTierCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    @Test
    void buildRaisesAFuelledTableSixBlocksAheadWithTheTiersParts() {
        TestServer.run("tp 1300 -60 1000");
        TestServer.run("/bindingtier build 5");
        Level level = player().level();
        // The command places the table six blocks ahead along the player's facing, so the test
        // finds it from the player's block position and direction.
        BlockPos table = player().blockPosition().relative(player().getDirection(), 6);
        assertTrue(level.getBlockState(table).is(ModBlocks.BINDING_TABLE.get()));
        ItemStack fuel = ((BindingTableBlockEntity) level.getBlockEntity(table)).fuel().getItem(0);
        // The built table starts with 16 sigilite in fuel slot 0.
        assertTrue(fuel.is(ModItems.SIGILITE.get()) && fuel.getCount() == 16);
        // It wakes to the tier it was built for.
        TestServer.tick(40);
        assertEquals(5, ((BindingTableBlockEntity) level.getBlockEntity(table)).getTier());
        // Each structure part must be present exactly when its tier is at most 5, so parts of
        // higher tiers must be absent and the build must not overshoot.
        for (BindingStructure.Part part : BindingStructure.PARTS) {
            assertEquals(part.tier() <= 5, level.getBlockState(table.offset(part.offset())).is(part.block().get()),
                    "part at " + part.offset() + " of tier " + part.tier());
        }
    }

    @Test
    void unlockOnlyRaisesTheKnownTier() {
        TierKnowledge.set(player(), 3);
        // Unlock keeps the higher of the current and requested tier: from 3, unlock 5 gives 5, and
        // unlock 2 afterwards leaves 5.
        TestServer.run("/bindingtier unlock Dev 5");
        assertEquals(5, TierKnowledge.known(player()));
        TestServer.run("/bindingtier unlock Dev 2");
        assertEquals(5, TierKnowledge.known(player()));
        // Resets the shared player's known tier so later tests start from 1.
        TierKnowledge.set(player(), 1);
    }

    @Test
    void lockOnlyLowersTheKnownTierAndDefaultsToOne() {
        TierKnowledge.set(player(), 5);
        // Lock keeps the lower value: from 5, lock 6 leaves 5, lock 3 gives 3, and lock with no
        // tier drops to 1.
        TestServer.run("/bindingtier lock Dev 6");
        assertEquals(5, TierKnowledge.known(player()));
        TestServer.run("/bindingtier lock Dev 3");
        assertEquals(3, TierKnowledge.known(player()));
        TestServer.run("/bindingtier lock Dev");
        assertEquals(1, TierKnowledge.known(player()));
    }

    @Test
    void statusReportsKnownTierAndCrownedCurses() {
        Curses.liftAll(player());
        TierKnowledge.set(player(), 4);
        Curses.add(player(), Bindings.OUT_OF_TIME, 1);
        String said = TestServer.run("/bindingtier status");
        assertTrue(said.contains("Dev: knows Tier I to IV; Crowned curses: " + Bindings.OUT_OF_TIME.name(1).getString()), said);
        Curses.liftAll(player());
        // Once every curse is lifted, status for the named player reports "none".
        assertTrue(TestServer.run("/bindingtier status Dev").contains("Crowned curses: none"));
        TierKnowledge.set(player(), 1);
    }

    @Test
    void reckonWorksTheTierOutFromTheAdvancementsATableWakeAndAnEldritchBindingGrant() {
        TestServer.run("tp 1300 -60 1300");
        TestServer.run("/bindingtier build 3");
        // Setting tier 6 first shows that reckon works the tier out afresh instead of keeping a
        // higher stored value: before the table wakes, the result is 1.
        TierKnowledge.set(player(), 6);
        TestServer.run("/bindingtier reckon Dev");
        assertEquals(1, TierKnowledge.known(player()));
        // The table wakes to Tier III with the player beside it: tier_2 and tier_3 are theirs.
        TestServer.tick(40);
        assertTrue(TestServer.run("/bindingtier reckon Dev").contains("knows Tier I to III"));
        assertEquals(3, TierKnowledge.known(player()));
        // An eldritch binding lifts a lower tier to V.
        ModTriggers.fire(player(), "bind_eldritch");
        // After the bind_eldritch trigger fires, reckon gives 5 where it gave 3 before.
        TestServer.run("/bindingtier reckon Dev");
        assertEquals(5, TierKnowledge.known(player()));
        TierKnowledge.set(player(), 1);
    }

    @Test
    void oldOneFellBreaksCrownedCursesAndPassesOverTheUncrowned() {
        Curses.liftAll(player());
        assertTrue(TestServer.run("/bindingtier oldonefell Dev").contains("no Crowned curse on them"));
        Curses.add(player(), Bindings.OUT_OF_TIME, 1);
        // The curse lasts through 100 plain ticks, so its later removal comes from oldonefell.
        TestServer.tick(100);
        assertTrue(Curses.has(player(), Bindings.OUT_OF_TIME));
        assertTrue(TestServer.run("/bindingtier oldonefell Dev").contains("an Old One has fallen with them there"));
        // The curse is checked only after another 100 ticks, leaving time for the break to take
        // effect.
        TestServer.tick(100);
        assertFalse(Curses.has(player(), Bindings.OUT_OF_TIME));
    }

    @Test
    void slipBringsTheNextHourslipToTheNextTickOnlyForTheCursed() {
        Curses.liftAll(player());
        // One tick after lifting curses lets the server's per-tick handling run before slip counts
        // the cursed players, which must be zero.
        TestServer.tick(1);
        assertTrue(TestServer.run("/bindingtier slip Dev").startsWith("0 player(s)"));
        Curses.add(player(), Bindings.OUT_OF_TIME, 1);
        // One tick after Out of Time is added, the next hourslip is stored in persistent data
        // under binding_out_of_time_next as a game time more than 40 ticks ahead.
        TestServer.tick(1);
        long far = player().getPersistentData().getLong("binding_out_of_time_next");
        assertTrue(far > player().level().getGameTime() + 40);
        assertTrue(TestServer.run("/bindingtier slip Dev").startsWith("1 player(s)"));
        // Slip rewrites that stored time to the current game time plus 1, so the hourslip falls on
        // the next tick.
        assertEquals(player().level().getGameTime() + 1, player().getPersistentData().getLong("binding_out_of_time_next"));
        // Lifting curses and ticking once leaves the shared player uncursed for later tests.
        Curses.liftAll(player());
        TestServer.tick(1);
    }
}
