/*
 * Checks the /visceraheart subcommands spawn, cocoon, rift, locate and grow, an unknown
 * subcommand, and an axe blow on a spawned heart. Every test moves to its own spot, 40 blocks
 * apart along X, facing +Z with yaw and pitch zero, so whatever is raised in front lands at a
 * fixed, larger Z and does not overlap other tests. tidy removes flesh rifts near the player.
 * solidAround counts blocks above the ground to tell whether a cocoon grew.
 */
package com.pelnovex.binding.viscera.heart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** {@code /visceraheart}: raising hearts, cocoons and rifts in front of the player, and finding hearts. */
class HeartCommandTest {
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // A test elsewhere may leave the player in the Viscera; the hearts here are checked in the
        // overworld level.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 4600, -60, 4600, 0f, 0f);
        }
        // Yaw 0 faces +Z, which is why every "in front" position below has a larger Z than the
        // player.
        player.setYRot(0f);
        player.setXRot(0f);
        level = player.serverLevel();
    }

    @AfterEach
    void tidy() {
        // Rifts are removed so riftOpensInFront can expect exactly one.
        level.getEntitiesOfClass(FleshRiftEntity.class, new AABB(player.blockPosition()).inflate(16)).forEach(Entity::discard);
        TestServer.tick(1);
    }

    /** Moves the player to a fresh spot of the area, facing +Z. */
    private void at(int x, int z) {
        TestServer.run("tp " + x + " -60 " + z);
        TestServer.tick(1);
    }

    /**
     * Counts non-air blocks in a cube of side 2*reach+1 around centre, skipping y -61 and below;
     * with reach 6 it scans 13 by 13 by 13 positions.
     */
    private int solidAround(BlockPos centre, int reach) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            if (p.getY() > -61 && !level.getBlockState(p).isAir()) n++;
        }
        return n;
    }

    @Test
    void spawnRaisesAGreatHeartInFront() {
        at(4600, 4600);
        TestServer.run("/visceraheart spawn");
        // The core is four blocks ahead and three above the player's y of -60.
        BlockPos core = new BlockPos(4600, -57, 4604);
        assertTrue(GreatHearts.isPart(level.getBlockState(core)));
        assertNotNull(GreatHearts.heartAt(level, core));
    }

    @Test
    void cocoonGrowsACocoonFurtherAhead() {
        at(4640, 4600);
        BlockPos core = new BlockPos(4640, -57, 4617);
        // The area starts empty, so a count above zero afterwards comes from the command.
        assertEquals(0, solidAround(core, 6));
        String said = TestServer.run("/visceraheart cocoon");
        assertTrue(said.contains("A heart's cocoon grows at 4640, -57, 4617"), said);
        assertTrue(solidAround(core, 6) > 0);
    }

    @Test
    void riftOpensInFront() {
        at(4680, 4600);
        TestServer.run("/visceraheart rift");
        List<FleshRiftEntity> rifts = level.getEntitiesOfClass(FleshRiftEntity.class, new AABB(player.blockPosition()).inflate(8));
        assertEquals(1, rifts.size());
        // The rift sits on the centre of the block four ahead, within half a block.
        assertEquals(4604.5, rifts.get(0).getZ(), 0.5);
    }

    @Test
    void locateFindsTheNearestBeatingHeart() {
        at(4720, 4600);
        TestServer.run("/visceraheart spawn");
        String said = TestServer.run("/visceraheart locate");
        // From the player at (4720, -60, 4600) to (4720, -57, 4604) is sqrt(3² + 4²) = 5 blocks.
        assertTrue(said.contains("Nearest heart: 4720, -57, 4604, 5 blocks - beating"), said);
    }

    @Test
    void growPromisesAHeart150To250BlocksOff() {
        at(4760, 4600);
        // The ledger may already hold promises, so only the growth by one is checked, and the
        // newest promise is read from the end of the list.
        int before = HeartLedger.get(level).promises().size();
        String said = TestServer.run("/visceraheart grow");
        List<BlockPos> promises = HeartLedger.get(level).promises();
        assertEquals(before + 1, promises.size());
        BlockPos at = promises.get(promises.size() - 1);
        assertTrue(said.contains("A heart is promised at " + at.toShortString()), said);
        // whole blocks, so up to a block and a half off the 150 to 250 asked for
        double d = Math.hypot(at.getX() + 0.5 - player.getX(), at.getZ() + 0.5 - player.getZ());
        assertTrue(d >= 148.5 && d <= 251.5, "distance " + d);
    }

    @Test
    void anAxeStrikesTheHeartTwoAndAHalfTimesAsHard() {
        at(4840, 4600);
        TestServer.run("/visceraheart spawn");
        TestServer.run("give binding:sigilite_axe");
        TestServer.tick(22);
        TestServer.run("hit 4840 -57 4604");
        // The expected blow is the attack damage attribute times 2.5, so an attribute of 8 gives
        // 20; the heart's fraction must drop by blow over MAX_HEALTH from full.
        float blow = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.5F;
        assertEquals(1F - blow / GreatHeartBlockEntity.MAX_HEALTH,
                GreatHearts.heartAt(level, new BlockPos(4840, -57, 4604)).healthFraction(), 1e-4);
    }

    @Test
    void refusals() {
        at(4800, 4600);
        // Stone fills the spot where the core would go, so spawn must refuse and leave the stone
        // in place.
        TestServer.run("setblock 4800 -57 4604 minecraft:stone");
        assertTrue(TestServer.run("/visceraheart spawn").contains("There's no room for a heart in front of you"));
        assertTrue(level.getBlockState(new BlockPos(4800, -57, 4604)).is(Blocks.STONE));
        TestServer.run("setblock 4800 -57 4604 minecraft:air");
        // An unknown subcommand lists the valid ones and raises no heart.
        assertTrue(TestServer.run("/visceraheart beat").contains("Use spawn, cocoon, rift, locate or grow"));
        assertFalse(GreatHearts.isPart(level.getBlockState(new BlockPos(4800, -57, 4604))));
    }
}
