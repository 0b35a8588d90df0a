/*
 * Checks the /viscera subcommands enter, leave, pit, top and cocoon, and their refusals outside
 * the realm. Each test starts in the overworld at (4500, -60, 4500) facing +Z. back() returns the
 * player to the overworld and refills health. enter records the entry column in persistent data,
 * and leave relies on it to bring the player back to that column.
 */
package com.pelnovex.binding.viscera.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.heart.HeartBlocks;
import com.pelnovex.binding.viscera.heart.HeartCocoons;
import com.pelnovex.binding.viscera.realm.worldgen.VisceraChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VisceraCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // A previous test may have left the player in the Viscera.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 4500, -60, 4500, 0f, 0f);
        }
        player.setYRot(0f);
        player.setXRot(0f);
        // Teleports even in the overworld, so every test starts on the same block.
        TestServer.run("tp 4500 -60 4500");
        TestServer.tick(1);
    }

    @AfterEach
    void back() {
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 4500, -60, 4500, 0f, 0f);
        }
        // Refills health so damage taken in one test does not carry into the next.
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    @Test
    void enterSwallowsThePlayerAndRecordsTheWayHome() {
        TestServer.run("/viscera enter");
        assertSame(ModDimensions.VISCERA, player.level().dimension());
        // enter stores the entry column's x and z under these keys.
        assertEquals(4500, player.getPersistentData().getInt("binding_eot_rx"));
        assertEquals(4500, player.getPersistentData().getInt("binding_eot_rz"));
    }

    @Test
    void enterLandsThePlayerUnhurtOnTheRealmsFlesh() {
        TestServer.run("/viscera enter");
        BlockPos at = player.blockPosition();
        // on the realm's own ground by one of its landing spots, not on a pad conjured over the entry column
        assertTrue(VisceraChunkGenerator.terrain(player.serverLevel()).landingSpots(4500, 4500, 240).stream()
                .anyMatch(spot -> Math.abs(spot.getX() - at.getX()) <= 12 && Math.abs(spot.getZ() - at.getZ()) <= 12), at.toString());
        // After 40 ticks any fall has ended, so full health shows the landing did no harm.
        TestServer.tick(40);
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(player.serverLevel().getBlockState(player.blockPosition().below()).is(VisceraBlocks.VISCERA_FLESH));
    }

    @Test
    void leaveSpitsThePlayerOutOnTheRecordedColumn() {
        // a column that stands clear of the build floor, as the world's surface does
        TestServer.run("setblock 4500 -56 4500 minecraft:stone");
        TestServer.run("/viscera enter");
        TestServer.run("/viscera leave");
        // The stone goes once the player has left; the position checked is one above it, at y -55.
        TestServer.run("setblock 4500 -56 4500 minecraft:air");
        assertSame(Level.OVERWORLD, player.level().dimension());
        assertEquals(new BlockPos(4500, -55, 4500), player.blockPosition());
    }

    @Test
    void pitOpensAGreatPit22BlocksAhead() {
        ServerLevel level = player.serverLevel();
        // The ground 22 blocks ahead (4500 + 22 = 4522) is solid before the command and open two
        // layers deep after it.
        assertTrue(!level.getBlockState(new BlockPos(4500, -61, 4522)).isAir());
        assertTrue(TestServer.run("/viscera pit").contains("A Great Pit opens at 4500, 4522"));
        assertTrue(level.getBlockState(new BlockPos(4500, -61, 4522)).isAir());
        assertTrue(level.getBlockState(new BlockPos(4500, -62, 4522)).isAir());
    }

    @Test
    void topLandsThePlayerOnTheNearestLandingSpot() {
        TestServer.run("/viscera enter");
        ServerLevel viscera = player.serverLevel();
        // Puts the player high above the realm without changing dimension.
        player.teleportTo(4520.5, 150, 4520.5);
        TestServer.run("/viscera top");
        BlockPos at = player.blockPosition();
        // top must pick the same spot landingNear gives for the player's column, on a block whose
        // top face is sturdy.
        assertEquals(VisceraHandler.landingNear(viscera, 4520, 4520), at);
        assertTrue(viscera.getBlockState(at.below()).isFaceSturdy(viscera, at.below(), net.minecraft.core.Direction.UP));
    }

    @Test
    void cocoonMovesThePlayerBesideTheNearestHeartsCocoon() {
        TestServer.run("/viscera enter");
        ServerLevel viscera = player.serverLevel();
        // The expected cocoon is worked out from the realm's seed and the player's column.
        BlockPos site = HeartCocoons.nearest(VisceraChunkGenerator.terrain(viscera).seed(), player.getBlockX(), player.getBlockZ());
        String said = TestServer.run("/viscera cocoon");
        assertTrue(said.contains("A heart's cocoon hangs at " + site.getX() + ", " + site.getY() + ", " + site.getZ()), said);
        // The player must end within 12 blocks of the spot beside the site on both x and z.
        BlockPos beside = VisceraChunkGenerator.terrain(viscera).besideSite(site);
        assertTrue(Math.abs(player.getX() - beside.getX()) <= 12 && Math.abs(player.getZ() - beside.getZ()) <= 12,
                "on the cocoon's anchor island: " + player.position());
        // the cocoon grown as the realm generated holds its beating heart
        assertTrue(viscera.getBlockState(site).is(HeartBlocks.GREAT_HEART.get()));
        said = TestServer.run("/visceraheart locate");
        assertTrue(said.contains("Nearest heart: " + site.getX() + ", " + site.getY() + ", " + site.getZ()), said);
        assertTrue(said.contains("beating"), said);
    }

    @Test
    void topAndCocoonOnlyWorkInsideTheVisceraAndLeaveFallsBackToSpawn() {
        // Outside the Viscera both subcommands refuse and leave the player where they stood.
        assertTrue(TestServer.run("/viscera top").contains("You're not in the Viscera"));
        assertTrue(TestServer.run("/viscera cocoon").contains("You're not in the Viscera"));
        assertEquals(new BlockPos(4500, -60, 4500), player.blockPosition());
        // a floor within 8 blocks of the build floor is no place to land: the world spawn is used
        TestServer.run("tp 4050 -60 4050");
        TestServer.run("/viscera enter");
        TestServer.run("/viscera leave");
        // leave from this low column must put the player on the overworld's shared spawn x and z.
        BlockPos spawn = player.server.overworld().getSharedSpawnPos();
        assertEquals(spawn.getX(), player.getBlockX());
        assertEquals(spawn.getZ(), player.getBlockZ());
    }
}
