/*
 * Tests for the /camp command on the shared test server. They build cult camps and check their
 * chests, altars and captives, start a rite and open a tear. They also run the locate and sites
 * searches, whose answers arrive on later ticks through standard output rather than in the
 * command's reply. campAt finds the built camp's altar through CampData, and ticksUntil captures
 * what is printed while the server ticks. Each test uses its own spot so camps don't overlap, and
 * the tests that switch to creative mode switch back to survival in finally.
 */
package com.pelnovex.binding.camp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.relic.RelicItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CampCommandTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    /** Builds a camp of the cult 22 blocks ahead of x z and lets its altar tick in; returns the altar. */
    private static CultAltarBlockEntity campAt(double x, double z, Cult cult) {
        // Yaw 0 faces south along +z, so the camp is built ahead along z; the build test looks for
        // its altar at z + 22.
        TestServer.run("tp " + x + " -60 " + z);
        TestServer.get().player().setYRot(0);
        TestServer.run("/camp build " + cult.id());
        TestServer.tick(25);
        // nearest searches CampData from the standing spot for a camp of this cult, and a null
        // result fails the assert before any cast.
        BlockPos altar = CampData.get(level()).nearest(BlockPos.containing(x, -60, z), cult);
        assertNotNull(altar);
        return (CultAltarBlockEntity) level().getBlockEntity(altar);
    }

    /** Ticks until the async answer has printed what the test waits for, or a time limit passes; returns what printed. */
    private static String ticksUntil(Predicate<String> done) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing UTF-8 buffer because the async answer is
        // printed there rather than returned by TestServer.run.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            // At most 400 rounds of one tick and a 10 ms sleep, about four seconds, give the
            // background search time to print.
            for (int i = 0; i < 400 && !done.test(seen.toString(StandardCharsets.UTF_8)); i++) {
                TestServer.tick(1);
                Thread.sleep(10);
            }
        } finally {
            // Restored in finally so a failing predicate or an interrupt still leaves standard
            // output working for later tests.
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    @Test
    void buildRaisesACampWhoseAltarOfThatCultBecomesKnown() {
        // The output of both commands is joined so the build's position message can be checked in
        // one string.
        String said = TestServer.run("tp 7200.5 -60 7200.5") + TestServer.run("/camp build drowned");
        assertTrue(said.contains("stands at 7200, "), said);
        TestServer.tick(25);
        // A null cult asks for the nearest camp of any cult.
        BlockPos altar = CampData.get(level()).nearest(new BlockPos(7200, -60, 7222), null);
        assertNotNull(altar);
        // The altar must lie within 16 blocks of 7200, -62, 7222.
        assertTrue(altar.distSqr(new BlockPos(7200, -62, 7222)) < 16 * 16);
        assertEquals(Cult.DROWNED, ((CultAltarBlockEntity) level().getBlockEntity(altar)).cult());
    }

    @Test
    void aWatchfulCampsChestsHoldTheWatchfulMask() {
        campAt(9200.5, 7200.5, Cult.WATCHFUL);
        int chests = 0;
        // Scans a box about 80 by 70 blocks around the camp; every chest found must hold a
        // Watchful Mask once its loot is rolled.
        for (BlockPos at : BlockPos.betweenClosed(9160, -64, 7190, 9240, -50, 7260)) {
            if (level().getBlockEntity(at) instanceof ChestBlockEntity chest) {
                chests++;
                // Unpacking with a null player fills the chest from its loot table so
                // hasAnyMatching sees the rolled items.
                chest.unpackLootTable(null);
                assertTrue(chest.hasAnyMatching(s -> s.is(RelicItems.WATCHFUL_MASK.get())), "chest at " + at);
            }
        }
        // The first tent always has one.
        assertTrue(chests > 0);
    }

    @Test
    void aDrownedShrineKeepsItsHallChest() {
        campAt(6600.5, 7200.5, Cult.DROWNED);
        boolean found = false;
        for (BlockPos at : BlockPos.betweenClosed(6560, -64, 7190, 6640, -50, 7260)) {
            // The hall chest is matched by its loot table path, which is still set because its
            // loot hasn't been rolled.
            if (level().getBlockEntity(at) instanceof ChestBlockEntity chest && chest.getLootTable() != null
                    && chest.getLootTable().location().getPath().equals("chests/camp_drowned")) {
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    void riteBeginsAtTheNearestCampAndIsRefusedWhileRunning() {
        TestServer.get().player().setGameMode(GameType.CREATIVE);
        try {
            CultAltarBlockEntity altar = campAt(7400.5, 7200.5, Cult.WATCHFUL);
            // riteTicks stays negative while no rite runs and becomes zero or more once one
            // begins.
            assertTrue(altar.riteTicks() < 0);
            assertTrue(TestServer.run("/camp rite").contains("The rite begins at"));
            assertTrue(altar.riteTicks() >= 0);
            // A second /camp rite while one runs is refused with the running message.
            assertTrue(TestServer.run("/camp rite").contains("message.binding.camp.force.running"));
        } finally {
            TestServer.get().player().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void tearOpensARiteTearAtTheCamp() {
        CultAltarBlockEntity altar = campAt(7600.5, 7200.5, Cult.FLESH_WED);
        assertTrue(TestServer.run("/camp tear").contains("A tear opens at the camp"));
        assertFalse(level().getEntitiesOfClass(RiteTearEntity.class,
                new AABB(altar.getBlockPos()).inflate(16)).isEmpty());
    }

    @Test
    void aHitOnAnAltarHoldingAnOfferingKnocksItOff() {
        CultAltarBlockEntity altar = campAt(7000.5, 7200.5, Cult.FLESH_WED);
        BlockPos at = altar.getBlockPos();
        assertTrue(altar.hasOffering());
        // Stands 3 blocks south of the altar so the hit can reach it.
        TestServer.run("tp " + (at.getX() + 0.5) + " -60 " + (at.getZ() + 3.5));
        TestServer.run("hit " + at.getX() + " " + at.getY() + " " + at.getZ());
        // The hit takes the offering but leaves the altar block, and exactly one item entity drops
        // within 3 blocks.
        assertFalse(altar.hasOffering());
        assertTrue(level().getBlockState(at).is(altar.getBlockState().getBlock()));
        assertEquals(1, level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3)).size());
    }

    @Test
    void breakingTheCagesBarsFreesItsCaptive() {
        TestServer.get().player().setGameMode(GameType.CREATIVE);
        try {
            // The cage bars sit 5 blocks south of the flesh-wed altar, and the captive villager
            // within 2 blocks of them carries binding_captive in its persistent data.
            BlockPos bars = campAt(6800.5, 7200.5, Cult.FLESH_WED).getBlockPos().offset(0, 0, 5);
            Villager captive = level().getEntitiesOfClass(Villager.class, new AABB(bars).inflate(2)).getFirst();
            assertTrue(captive.getPersistentData().contains("binding_captive"));
            TestServer.run("tp " + (bars.getX() + 0.5) + " -60 " + (bars.getZ() - 1.5));
            // Breaking the bars must free the captive: the reply has the freed message, the bars
            // turn to air and the mark leaves the villager.
            assertTrue(TestServer.run("break " + bars.getX() + " " + bars.getY() + " " + bars.getZ()).contains("message.binding.camp.freed"));
            assertTrue(level().getBlockState(bars).isAir());
            assertFalse(captive.getPersistentData().contains("binding_captive"));
        } finally {
            TestServer.get().player().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void riteAndTearAreRefusedWithNoCampNear() {
        TestServer.run("tp 8900.5 -60 8900.5");
        // No camp stands within the 64-block search radius around 8900, 8900, and an unknown cult
        // name is refused by name.
        assertTrue(TestServer.run("/camp rite").contains("No camp within 64 blocks"));
        assertTrue(TestServer.run("/camp tear").contains("No camp within 64 blocks"));
        assertTrue(TestServer.run("/camp build nosuch").contains("There is no cult called nosuch"));
    }

    @Test
    void sitesListsTheAskedNumberOfNearestSites() throws InterruptedException {
        TestServer.run("tp 7800.5 -60 7200.5");
        TestServer.run("/camp sites flesh_wed 3");
        // After three site lines print, 5 more ticks pass so that any extra line would show up and
        // break the count of exactly 3.
        String said = ticksUntil(s -> siteLines(s) >= 3);
        TestServer.tick(5);
        assertEquals(3, siteLines(said), said);
    }

    private static long siteLines(String said) {
        // A site line is a bracketed x, y, z, then a distance, "blocks:" and a description, for
        // example "[7812, -60, 7300] 100 blocks: ...".
        return said.lines().filter(l -> l.matches("\\[-?\\d+, -?\\d+, -?\\d+\\] \\d+ blocks: .*")).count();
    }

    @Test
    void aWatchfulCampStandsAtTheSiteLocateNamesOnceTheLandIsMade() throws InterruptedException {
        TestServer.run("tp -6000.5 -60 -6000.5");
        // Far out at -6000, locate names a site where a camp will stand once the land there is
        // made.
        TestServer.run("/camp locate watchful");
        String said = ticksUntil(s -> s.contains("The nearest camp of"));
        assertTrue(said.contains("a camp will stand there (the land isn't made yet)"), said);
        Matcher site = Pattern.compile("\\[(-?\\d+), (-?\\d+), (-?\\d+)\\]").matcher(said);
        assertTrue(site.find(), said);
        // Teleporting to the named site makes the land there, so the sites query then reports a
        // camp standing.
        TestServer.run("tp " + site.group(1) + " " + site.group(2) + " " + site.group(3));
        TestServer.run("/camp sites watchful 1");
        said = ticksUntil(s -> siteLines(s) >= 1);
        assertTrue(said.contains("made: a camp stands there"), said);
        AABB camp = new AABB(TestServer.get().player().blockPosition()).inflate(48);
        // Discards every non-player entity within 48 blocks of the camp so it leaves nothing
        // behind.
        level().getEntities((Entity) null, camp, e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
    }

    @Test
    void locateSaysSoWhenNoCampStandsInTheCultsCountry() throws InterruptedException {
        TestServer.run("tp 7800.5 -60 7400.5");
        assertTrue(TestServer.run("/camp locate drowned").contains("Looking for the nearest camp"));
        // No drowned camp lies within 4000 blocks of this spot, so locate says so.
        assertTrue(ticksUntil(s -> s.contains("No camp of")).contains("within 4000 blocks"));
    }
}
