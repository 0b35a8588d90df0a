/*
 * Drives the shared player through launcher verbs (use, release, hit, break) and the fill command,
 * then reads the overworld directly. Each test works at its own x near 21000, so their blocks and
 * arrows don't meet.
 */
package com.pelnovex.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The player's controls where the job is the host's own: a bow drawn and let go, a block mined by hand, the fill command's limit. */
class PlayerControlsTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    @Test
    void aBowDrawnForASecondAndReleasedLoosesAnArrow() {
        TestServer.run("tp 21000.5 -60 0.5");
        TestServer.run("give minecraft:bow");
        TestServer.run("give minecraft:arrow 3");
        TestServer.run("use");
        // Twenty ticks is one second of draw, and release reports how long the bow was held.
        TestServer.tick(20);
        assertTrue(TestServer.run("release").contains("after 20 ticks"));
        // Searches a box 20 blocks wide around the firing spot, so exactly one arrow must have
        // left the bow.
        List<AbstractArrow> arrows = level().getEntitiesOfClass(AbstractArrow.class, new AABB(20990, -70, -10, 21010, -50, 10));
        assertEquals(1, arrows.size());
        // Three arrows were given and one was loosed, which leaves 2.
        assertEquals(2, TestServer.get().player().getInventory().countItem(Items.ARROW));
        // Discarding the arrow keeps it out of later counts on the shared server.
        arrows.forEach(AbstractArrow::discard);
    }

    @Test
    void aHitLetsGoAtOnceWhileBreakMinesTheBlockTickByTickUntilItBreaks() {
        BlockPos at = new BlockPos(21100, -60, 2);
        TestServer.run("tp 21100.5 -60 0.5");
        TestServer.run("setblock 21100 -60 2 minecraft:dirt");
        TestServer.run("hit 21100 -60 2");
        // A lone hit lets go at once, so the dirt is still whole after 100 ticks.
        TestServer.tick(100);
        assertTrue(level().getBlockState(at).is(Blocks.DIRT));
        String said = TestServer.run("break 21100 -60 2");
        // Pulls N out of a reply such as ": 15 more ticks"; with 15, ticking 14 leaves the dirt,
        // and two more ticks pass the 15th, so the block must then be air.
        int ticks = Integer.parseInt(said.replaceAll("(?s).*: (\\d+) more ticks.*", "$1"));
        TestServer.tick(ticks - 1);
        assertTrue(level().getBlockState(at).is(Blocks.DIRT));
        TestServer.tick(2);
        assertTrue(level().getBlockState(at).isAir());
    }

    @Test
    void fillRefusesABoxPastTheGamesLimit() {
        // The box is 33 × 32 × 33 = 34,848 blocks, over the game's default fill limit of 32,768,
        // so fill refuses and leaves the corner as air.
        assertTrue(TestServer.run("fill 21200 -60 0 21232 -29 32 minecraft:stone").contains("Too many blocks"));
        assertTrue(level().getBlockState(new BlockPos(21200, -60, 0)).isAir());
    }
}
