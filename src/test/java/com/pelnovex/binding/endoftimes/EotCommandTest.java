/*
 * Exercises the /eot commands from the test player at overworld column 5500, 5500: entering and
 * leaving the End of Times, jumping to spires and eyeballs, counting, ripping and mending Eyes,
 * and opening rifts. Expected positions and messages are computed from VoidTerrain with the
 * dimension's seed, so the assertions follow the terrain code rather than fixed numbers. fresh
 * returns the player to the overworld facing yaw 0, pitch 0. back discards nearby rifts, mends
 * every eyeball within two regions, returns the player and restores health, because EyeballData
 * lives in the level and would otherwise carry rips into later tests.
 */
package com.pelnovex.binding.endoftimes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EotCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // The tp command below moves the player within its current level, so a player left in
        // another dimension is first brought to the overworld.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5500, -60, 5500, 0f, 0f);
        }
        // A fixed facing keeps "in front" the same for the rift test.
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("tp 5500 -60 5500");
        TestServer.tick(1);
    }

    @AfterEach
    void back() {
        ServerLevel eot = eot();
        eot.getEntitiesOfClass(FleshRiftEntity.class, new AABB(player.blockPosition()).inflate(16)).forEach(Entity::discard);
        // Radius 2 matches the search nearestEyeball uses, which covers the eyeballs the
        // single-eyeball tests rip.
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(5500, 5500, seed(), 2)) {
            EyeballData.get(eot).mend(e.key());
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 5500, -60, 5500, 0f, 0f);
        }
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    private ServerLevel eot() {
        return player.server.getLevel(ModDimensions.END_OF_TIMES);
    }

    private int seed() {
        // VoidTerrain.seed turns the level's long seed into the int seed the terrain functions
        // take.
        return VoidTerrain.seed(eot().getSeed());
    }

    /**
     * Picks, among the eyeballs within two regions of the point, the one whose centre is nearest
     * by squared distance; orElseThrow fails the test if there are none.
     */
    private VoidTerrain.Eyeball nearestEyeball(Vec3 from) {
        return VoidTerrain.eyeballsNear((int) Math.floor(from.x), (int) Math.floor(from.z), seed(), 2).stream()
                .min(Comparator.comparingDouble(e -> e.center().distToCenterSqr(from))).orElseThrow();
    }

    @Test
    void enterTakesThePlayerInAndRecordsTheWayHome() {
        TestServer.run("/eot enter");
        assertSame(ModDimensions.END_OF_TIMES, player.level().dimension());
        // The return column is stored in the player's persistent data under the handler's keys.
        assertEquals(5500, player.getPersistentData().getInt(EndOfTimesHandler.RETURN_X));
        assertEquals(5500, player.getPersistentData().getInt(EndOfTimesHandler.RETURN_Z));
    }

    @Test
    void enterLandsOnTheRealmsGroundWhereTheLanternPullsTowardAnEye() {
        TestServer.run("/eot enter");
        TestServer.tick(40);
        assertSame(ModDimensions.END_OF_TIMES, player.level().dimension());
        // After 40 ticks the block under the player is not air, so the player landed on ground.
        assertFalse(eot().getBlockState(player.blockPosition().below()).isAir());
        String said = TestServer.run("/eot guide");
        // The reply carries the translation key, not rendered text.
        assertTrue(said.contains(": message.binding.eot_guide"), said);
    }

    @Test
    void leaveReturnsThePlayerToTheRecordedColumn() {
        // With stone at y -56 in the recorded column, leaving lands the player on top of it at y
        // -55.
        TestServer.run("setblock 5500 -56 5500 minecraft:stone");
        TestServer.run("/eot enter");
        TestServer.run("/eot leave");
        // Removed after leaving; the player has already landed, so the position check is
        // unaffected.
        TestServer.run("setblock 5500 -56 5500 minecraft:air");
        assertSame(Level.OVERWORLD, player.level().dimension());
        assertEquals(new BlockPos(5500, -55, 5500), player.blockPosition());
    }

    @Test
    void spireStandsThePlayerOnTheNearestSummitEnteringFirst() {
        // Computed from the overworld column before entering; the command enters the realm itself.
        VoidTerrain.Spire spire = VoidTerrain.nearestSpire(5500, 5500, seed());
        String said = TestServer.run("/eot spire");
        assertSame(ModDimensions.END_OF_TIMES, player.level().dimension());
        assertTrue(said.contains("summit at " + spire.summit().toShortString()), said);
        BlockPos summit = spire.summit();
        assertEquals(summit.getX() + 0.5, player.getX(), 1e-6);
        // The player stands at the summit block's centre in X and Z, 0.1 above its Y.
        assertEquals(summit.getY() + 0.1, player.getY(), 1e-6);
        assertEquals(summit.getZ() + 0.5, player.getZ(), 1e-6);
    }

    @Test
    void eyeballTakesThePlayerIntoTheNearestSeeingEyeball() {
        TestServer.run("/eot enter");
        VoidTerrain.Eyeball e = nearestEyeball(player.position());
        String said = TestServer.run("/eot eyeball");
        assertTrue(said.contains("Inside the eyeball of region (" + e.ri() + ", " + e.rj() + ")"), said);
        // Only X and Z are compared with the eyeball's rift spot.
        assertEquals(e.riftSpot().x, player.getX(), 1e-6);
        assertEquals(e.riftSpot().z, player.getZ(), 1e-6);
    }

    @Test
    void locateCountsTheEyesLeftInEachEyeballNear() {
        TestServer.run("/eot enter");
        VoidTerrain.Eyeball e = nearestEyeball(player.position());
        // Ripping socket 1 of the three leaves 2 Eyes, which locate must report.
        EyeballData.get(eot()).rip(e.key(), 1);
        String said = TestServer.run("/eot locate");
        assertTrue(said.contains("Eyeball (" + e.ri() + ", " + e.rj() + ") at " + e.center().toShortString() + ": 2 Eyes left"), said);
    }

    @Test
    void guidePointsTheLanternSomewhere() {
        TestServer.run("/eot enter");
        assertTrue(TestServer.run("/eot guide").contains("The lantern pulls towards "));
    }

    @Test
    void mendGivesTheNearestEyeballItsEyesBack() {
        TestServer.run("/eot enter");
        ServerLevel eot = eot();
        VoidTerrain.Eyeball e = nearestEyeball(player.position());
        BlockPos socket = e.sockets().get(0);
        // the socket as the terrain leaves it once its Eye is ripped out (this flat stand-in realm grows no eyeballs)
        BlockState ripped = EotBlocks.EYE_SOCKET.get().defaultBlockState().setValue(EyeSocketBlock.EYE, false);
        // Sets the socket to its ripped look.
        eot.setBlock(socket, ripped, 3);
        // Records the rip as well, so mend has both the data and the block to restore.
        EyeballData.get(eot).rip(e.key(), 0);
        TestServer.run("/eot mend");
        assertFalse(EyeballData.get(eot).isRipped(e.key(), 0));
        assertTrue(eot.getBlockState(socket).getValue(EyeSocketBlock.EYE));
        // Clears the socket so the block does not stay for later tests.
        eot.setBlock(socket, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void riftOpensInFront() {
        TestServer.run("/eot enter");
        TestServer.run("/eot rift");
        // Exactly one rift within eight blocks of the player.
        assertEquals(1, eot().getEntitiesOfClass(FleshRiftEntity.class, new AABB(player.blockPosition()).inflate(8)).size());
    }

    @Test
    void rulesOfTheEyesAndTheWayOut() {
        TestServer.run("/eot enter");
        ServerLevel eot = eot();
        // an eyeball with no Eyes left is passed over for the next seeing one
        VoidTerrain.Eyeball blind = nearestEyeball(player.position());
        // Sockets 0 to 2 cover all three Eyes, leaving this eyeball blind.
        for (int s = 0; s < 3; s++) {
            EyeballData.get(eot).rip(blind.key(), s);
        }
        String said = TestServer.run("/eot eyeball");
        assertFalse(said.contains("region (" + blind.ri() + ", " + blind.rj() + ")"), said);
        // Exact comparison: the player must not have been put on the blind eyeball's rift spot.
        assertNotEquals(blind.riftSpot().x, player.getX());
        // with no Eye left anywhere near (the sockets of the eyeball round the player emptied), the lantern pulls nowhere
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(player.getBlockX(), player.getBlockZ(), seed(), 3)) {
            for (int s = 0; s < 3; s++) {
                EyeballData.get(eot).rip(e.key(), s);
            }
        }
        // The eyeball whose body holds the player; its socket blocks are emptied as well as its
        // record.
        VoidTerrain.Eyeball around = VoidTerrain.eyeballHolding(player.position(), seed());
        for (BlockPos socket : around.sockets()) {
            eot.setBlockAndUpdate(socket, eot.getBlockState(socket).setValue(EyeSocketBlock.EYE, false));
        }
        assertTrue(TestServer.run("/eot guide").contains("The lantern pulls nowhere"));
        // Both the records and the socket blocks are restored here, since back only mends within
        // two regions.
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(player.getBlockX(), player.getBlockZ(), seed(), 3)) {
            EyeballData.get(eot).mend(e.key());
        }
        for (BlockPos socket : around.sockets()) {
            eot.setBlockAndUpdate(socket, eot.getBlockState(socket).setValue(EyeSocketBlock.EYE, true));
        }
        // a home on a floor too near the build floor gives way to the world spawn
        TestServer.run("/eot leave");
        // Only X and Z are checked against the world spawn; the landing height is not.
        BlockPos spawn = player.server.overworld().getSharedSpawnPos();
        assertEquals(spawn.getX(), player.getBlockX());
        assertEquals(spawn.getZ(), player.getBlockZ());
        // locate needs no entering and moves no one
        TestServer.run("tp 5500 -60 5500");
        // With every eyeball mended, locate from the overworld reports all 3 Eyes.
        assertTrue(TestServer.run("/eot locate").contains("3 Eyes left"));
        assertSame(Level.OVERWORLD, player.level().dimension());
    }
}
