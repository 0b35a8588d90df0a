/*
 * Runs /deepkin commands at 5000, -60, 5000 in the overworld and checks their replies and their
 * effect on Deep creatures. These creatures are the keener, the sinker and the lanternjaw, plus
 * the shared wild-spawn count kept in DeepKinEvents. BeforeEach returns the player to the
 * overworld and puts them at the spot. AfterEach discards every DeepKinEntity within 64 blocks, so
 * each test summons into an empty area. Tests that drive one creature summon it, look it up by
 * class within 8 blocks, run the command and read its state.
 */
package com.pelnovex.binding.deep.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeepKinCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        TestServer.run("tp 5000 -60 5000");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // Only mobs that are DeepKinEntity are discarded, and the tick lets the removals take
        // effect.
        player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(64),
                m -> m instanceof DeepKinEntity).forEach(Entity::discard);
        TestServer.tick(1);
    }

    @Test
    void infoDescribesEachCreatureNearby() {
        TestServer.run("summon binding:keener 5000 -60 5004");
        String said = TestServer.run("/deepkin info");
        // The keener is summoned 4 blocks along +Z, so info shows that distance, its hunt state
        // and its full 180 health with no target.
        assertTrue(said.contains("[deepkin] keener at 5000.0 -60.0 5004.0 (4.0 away): hunt ("), said);
        assertTrue(said.contains("health 180.0/180, target none"), said);
    }

    @Test
    void censusCountsByKindWithinTheRadius() {
        TestServer.run("summon binding:keener 5000 -60 5010");
        TestServer.run("summon binding:sinker 5010 -60 5000");
        TestServer.run("summon binding:sinker 5000 -60 4990");
        // The default radius is 128, which counts one keener and two sinkers, each 10 blocks away.
        // With radius 5, none of them is counted.
        assertTrue(TestServer.run("/deepkin census").contains("[deepkin] within 128: {keener=1, sinker=2}"));
        assertTrue(TestServer.run("/deepkin census 5").contains("[deepkin] within 5: none"));
    }

    @Test
    void spawnsReportsTheWildSpawnsCounted() {
        // The map is shared with the game's event code, so it is written while holding its lock.
        synchronized (DeepKinEvents.WILD_SPAWNS) {
            DeepKinEvents.WILD_SPAWNS.put("keener", 3);
        }
        assertTrue(TestServer.run("/deepkin spawns").contains("{keener=3}"));
    }

    @Test
    void spawnsResetClearsTheCountAndRestartsTheClock() {
        synchronized (DeepKinEvents.WILD_SPAWNS) {
            DeepKinEvents.WILD_SPAWNS.put("sinker", 2);
        }
        TestServer.run("/deepkin spawns reset");
        assertTrue(DeepKinEvents.WILD_SPAWNS.isEmpty());
        // Reset clears the map and sets countingSince to the overworld game time. The report then
        // shows 0.0 minutes and no spawns.
        assertEquals(player.server.overworld().getGameTime(), DeepKinEvents.countingSince);
        assertTrue(TestServer.run("/deepkin spawns").contains("over 0.0 min: none"));
    }

    @Test
    void lanternjawSnapTensesIt() {
        TestServer.run("summon binding:lanternjaw 5003 -60 5000");
        LanternjawEntity jaw = player.serverLevel().getEntitiesOfClass(LanternjawEntity.class,
                new AABB(player.blockPosition()).inflate(8)).get(0);
        TestServer.run("/deepkin lanternjaw snap");
        assertEquals(LanternjawEntity.TENSE, jaw.state());
    }

    @Test
    void lanternjawBuriesItselfInMudOrTheDeepsMire() {
        // Each ground block is set under the summoned jaw before bury. tidy discards the jaw so
        // the next round finds only its own, and grass is put back at the end.
        for (String ground : new String[] {"minecraft:mud", "binding:mire"}) {
            TestServer.run("setblock 5003 -61 5000 " + ground);
            TestServer.run("summon binding:lanternjaw 5003 -60 5000");
            assertTrue(TestServer.run("/deepkin lanternjaw bury").contains("[deepkin] the Lanternjaw sinks"), ground);
            tidy();
        }
        TestServer.run("setblock 5003 -61 5000 minecraft:grass_block");
    }

    @Test
    void keenerActsAsToldKeenSlamOrToll() {
        // Each command word is checked against the state byte in the second entry of its row.
        byte[][] cases = {{3, KeenerEntity.KEEN_RISE}, {1, KeenerEntity.SLAM_RISE}, {6, KeenerEntity.TOLL}};
        String[] words = {"keen", "slam", "toll"};
        for (int i = 0; i < words.length; i++) {
            TestServer.run("summon binding:keener 5000 -60 5004");
            KeenerEntity keener = player.serverLevel().getEntitiesOfClass(KeenerEntity.class,
                    new AABB(player.blockPosition()).inflate(8)).get(0);
            TestServer.run("/deepkin keener " + words[i]);
            assertEquals(cases[i][1], keener.state(), words[i]);
            // Discarding the keener and ticking once means the next summon is the only keener in
            // range.
            keener.discard();
            TestServer.tick(1);
        }
    }

    @Test
    void refusalsWithNothingNear() {
        assertTrue(TestServer.run("/deepkin info").contains("nothing of the Deep within 48"));
        assertTrue(TestServer.run("/deepkin lanternjaw snap").contains("no Lanternjaw within 32"));
        assertTrue(TestServer.run("/deepkin keener toll").contains("no Keener within 32"));
        // The census radius has a minimum of 1, so the parser rejects 0.
        assertTrue(TestServer.run("/deepkin census 0").contains("Integer must not be less than 1"));
        // a Lanternjaw 40 blocks off is out of reach of the triggers
        TestServer.run("summon binding:lanternjaw 5040 -60 5000");
        assertTrue(TestServer.run("/deepkin lanternjaw snap").contains("no Lanternjaw within 32"));
        // on plain grass it has nothing to bury itself in
        TestServer.run("summon binding:lanternjaw 5003 -60 5000");
        assertTrue(TestServer.run("/deepkin lanternjaw bury").contains("it has nowhere to bury itself here"));
    }
}
