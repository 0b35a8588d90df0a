/*
 * Runs /voidkin subcommands from the test player at 4400, -60, 4400 in the overworld and checks
 * the mobs, spawner state and replies they produce. kin() gathers this mod's mobs, filtered by
 * Voidkin::ours, in a box 64 blocks out horizontally and 256 vertically around the player; the
 * tests read it and tidy empties it. tidy also restores survival mode and full health, so a
 * creative or hurt player does not carry into the next test.
 */
package com.pelnovex.binding.endoftimes.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VoidkinCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            // The tp below stays within the current level, so a player left elsewhere is brought
            // back to the overworld first.
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        TestServer.run("tp 4400 -60 4400");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        kin().forEach(Entity::discard);
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
    }

    private List<Mob> kin() {
        // Box reaches 64 blocks out on X and Z and 256 up and down around the player's block.
        return player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(64, 256, 64), Voidkin::ours);
    }

    @Test
    void spawnPutsThemBeforeTheSenderAimedAtThem() {
        TestServer.run("/voidkin spawn hourmantis 2");
        List<Mob> made = kin();
        assertEquals(2, made.size());
        // Each spawned mantis already has the sender as its target.
        assertTrue(made.stream().allMatch(m -> m instanceof HourmantisEntity && m.getTarget() == player));
    }

    @Test
    void attackForcesTheNearestOneToBegin() {
        TestServer.run("/voidkin spawn hourmantis");
        HourmantisEntity mantis = (HourmantisEntity) kin().get(0);
        assertTrue(TestServer.run("/voidkin attack hourmantis pounce").contains("It begins: pounce"));
        // describe() reports the action the mantis is now running.
        assertTrue(mantis.describe().startsWith("action 4 "), mantis.describe());
    }

    @Test
    void infoDescribesTheNearestOne() {
        TestServer.run("/voidkin spawn pendulum");
        Mob pendulum = kin().get(0);
        String said = TestServer.run("/voidkin info");
        assertTrue(said.contains("entity.binding.pendulum at " + pendulum.blockPosition().toShortString()), said);
    }

    @Test
    void censusCountsTheOnesNearEachPlayer() {
        TestServer.run("/voidkin spawn voidkite 3");
        String said = TestServer.run("/voidkin census");
        // The census lists each kind, then the total: three voidkites and zero of the others.
        assertTrue(said.contains("Dev (overworld): hourmantis 0, voidkite 3, pendulum 0, all voidkin 3"), said);
    }

    @Test
    void censusResetClearsTheTallies() {
        // A bring gives both the census and the spawner's how record an entry, so the reset has
        // something to clear.
        TestServer.run("/voidkin bring Dev pendulum air");
        TestServer.run("/voidkin census reset");
        assertTrue(VoidkinSpawns.census().values().stream().allMatch(n -> n == 0));
        assertTrue(VoidkinSpawner.how().isEmpty());
    }

    @Test
    void bringByAirBringsOne() {
        String said = TestServer.run("/voidkin bring Dev pendulum air");
        assertTrue(said.startsWith("one came air"), said);
        assertEquals(1, kin().stream().filter(m -> m instanceof PendulumEntity).count());
    }

    @Test
    void hurryMakesTheNextTurnDueNow() {
        TestServer.run("/voidkin hurry Dev");
        // nextIn returning 0 means the next spawning turn is due now.
        assertEquals(0, VoidkinSpawner.nextIn(player));
    }

    @Test
    void settleMarksTheDimensionChangeFinished() {
        // A cross-level teleportTo leaves the player flagged as changing dimension until something
        // clears it.
        player.teleportTo(player.server.getLevel(ModDimensions.END_OF_TIMES), 4400.5, 100, 4400.5, 0f, 0f);
        assertTrue(player.isChangingDimension());
        TestServer.run("/voidkin settle Dev");
        assertFalse(player.isChangingDimension());
        player.teleportTo(player.server.overworld(), 4400.5, -60, 4400.5, 0f, 0f);
        // Clears the flag the return teleport set, so the next test does not start mid-change.
        player.hasChangedDimension();
    }

    @Test
    void refusals() {
        // The refusal names the known kinds.
        assertTrue(TestServer.run("/voidkin spawn wyrm").contains("There is no voidkin called wyrm (hourmantis, voidkite, pendulum)"));
        assertTrue(kin().isEmpty());
        // With nothing spawned, attack and info find no voidkin within their 32-block search.
        assertTrue(TestServer.run("/voidkin attack hourmantis pounce").contains("None within 32 blocks"));
        assertTrue(TestServer.run("/voidkin info").contains("None within 32 blocks"));
        // a mantis spawned before a creative player has no prey, so it cannot be forced
        player.setGameMode(GameType.CREATIVE);
        TestServer.run("/voidkin spawn hourmantis");
        assertTrue(TestServer.run("/voidkin attack hourmantis pounce").contains("It can't now"));
        player.setGameMode(GameType.SURVIVAL);
        // one already acting is not interrupted
        TestServer.run("/voidkin spawn pendulum");
        assertTrue(TestServer.run("/voidkin attack pendulum toll").contains("It begins: toll"));
        // A second toll straight after the first is refused while the pendulum is still acting.
        assertTrue(TestServer.run("/voidkin attack pendulum toll").contains("It can't now"));
        // no place on a spire to stand in the overworld
        assertTrue(TestServer.run("/voidkin bring Dev pendulum summit").startsWith("none came summit"));
    }
}
