/*
 * Exercises the /cult command on the shared server. It spawns single cultists or a band of one
 * priest and three acolytes, sets nearby cultists chanting, removes them all with peace, and
 * refuses unknown cult and rank names. Cultists are found by a box search around each test's own
 * spot, and every test ends with /cult peace, so counts only see that test's cultists.
 */
package com.pelnovex.binding.cult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CultCommandTest {
    /**
     * The box reaches 12 blocks on each horizontal side and spans y -70 to -40 around the test's
     * standing spot at y -60.
     */
    private static List<CultistEntity> cultistsNear(double x, double z) {
        return TestServer.get().server().overworld().getEntitiesOfClass(CultistEntity.class,
                new AABB(x - 12, -70, z - 12, x + 12, -40, z + 12));
    }

    @AfterEach
    void clear() {
        TestServer.run("/cult peace");
    }

    @Test
    void spawnPutsACultistOfThatCultAndRankFourBlocksAhead() {
        TestServer.run("tp 7000.5 -60 7000.5");
        // Yaw 0 faces +z, so a spawn four blocks ahead lands at z 7000.5 + 4 = 7004.5, the value
        // checked.
        TestServer.get().player().setYRot(0);
        TestServer.run("/cult spawn watchful priest");
        List<CultistEntity> made = cultistsNear(7000, 7000);
        assertEquals(1, made.size());
        CultistEntity priest = made.get(0);
        assertTrue(priest instanceof PriestEntity);
        assertEquals(Cult.WATCHFUL, priest.cult());
        assertEquals(7004.5, priest.getZ(), 0.01);
    }

    @Test
    void bandGathersAPriestAndThreeAcolytes() {
        TestServer.run("tp 7020.5 -60 7000.5");
        TestServer.run("/cult band drowned");
        List<CultistEntity> made = cultistsNear(7020, 7000);
        // A band is one priest plus three acolytes, so four cultists all of the named cult.
        assertEquals(4, made.size());
        assertEquals(1, made.stream().filter(c -> c instanceof PriestEntity).count());
        assertTrue(made.stream().allMatch(c -> c.cult() == Cult.DROWNED));
    }

    @Test
    void peaceRemovesEveryCultist() {
        TestServer.run("tp 7040.5 -60 7000.5");
        TestServer.run("/cult band flesh_wed");
        // The band of four just gathered is the count peace reports.
        assertTrue(TestServer.run("/cult peace").startsWith("4 cultists are gone"));
        assertTrue(cultistsNear(7040, 7000).isEmpty());
    }

    @Test
    void chantSetsTheCultistsNearbyChanting() {
        TestServer.run("tp 7060.5 -60 7000.5");
        TestServer.run("/cult spawn drowned acolyte");
        TestServer.run("/cult chant 5");
        CultistEntity acolyte = cultistsNear(7060, 7000).get(0);
        assertTrue(acolyte.isChanting());
    }

    @Test
    void unknownCultsAndRanksAreRefusedAndMakeNobody() {
        TestServer.run("tp 7080.5 -60 7000.5");
        assertTrue(TestServer.run("/cult spawn nosuch priest").contains("There is no cult called nosuch"));
        // Rank names match case by case: "Priest" is refused where "priest" works in the first
        // test.
        assertTrue(TestServer.run("/cult spawn watchful Priest").contains("There is no rank called Priest"));
        assertTrue(TestServer.run("/cult band nosuch").contains("There is no cult called nosuch"));
        assertTrue(cultistsNear(7080, 7000).isEmpty());
    }

    @Test
    void aDrownedAcolytesBlowTakesThePlayersAir() {
        TestServer.run("tp 7100.5 -60 7000.5");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("/cult spawn drowned acolyte");
        // Ticks one at a time, at most 100, stopping on the first tick the player's health falls
        // below max; air is therefore read just after the first blow.
        for (int i = 0; i < 100 && player.getHealth() == player.getMaxHealth(); i++) {
            TestServer.tick(1);
        }
        // Air is read before it is refilled, and refilled before the asserts, so a failing assert
        // still leaves the shared player breathing normally.
        int air = player.getAirSupply();
        player.setAirSupply(player.getMaxAirSupply());
        assertTrue(player.getHealth() < player.getMaxHealth(), "never struck");
        assertTrue(air < player.getMaxAirSupply(), "air " + air);
    }
}
