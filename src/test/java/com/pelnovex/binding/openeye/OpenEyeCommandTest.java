/*
 * Tests the /openeye commands in the overworld by reading and setting EyeNight's fields (cause,
 * lastRollDay, forceTonight, gazeOn, gazeHeld, marches, focus) and by checking the replies. Before
 * each test the player is moved to 1500 −60 2100. After each test the Eye is ended and 80 ticks
 * run so the next test finds it shut. Tests that need ground of their own move to other Z rows,
 * and the ones that spawn things clear them with clearAround.
 */
package com.pelnovex.binding.openeye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OpenEyeCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel overworld() {
        return player().server.overworld();
    }

    /**
     * Looked up again on every call, so writes made through it go to the overworld's EyeNight
     * directly.
     */
    private static EyeNight night() {
        return EyeNight.get(overworld());
    }

    /** The Eye is the whole world's: shut it again for the other tests. */
    /** Keeps what a test leaves about (lights, tears, bands) in this module's part of the world. */
    @BeforeEach
    void standInOurPart() {
        TestServer.run("tp 1500 -60 2100");
    }

    @AfterEach
    void shutTheEye() {
        OpenEye.end(overworld());
        // The same end-then-80-ticks pair is used inside beginOpensTheEyeForTheGivenCause before
        // it opens the Eye again.
        TestServer.tick(80);
    }

    private static void clearAround(int radius) {
        // The player's one-block box inflated by radius on every side; a radius of 60 clears a box
        // 121 blocks wide.
        overworld().getEntities(player(), new AABB(player().blockPosition()).inflate(radius), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
    }

    @Test
    void statusReportsWhetherTheEyeIsOpen() {
        assertTrue(TestServer.run("/openeye status").contains("The Eye is shut."));
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        assertTrue(TestServer.run("/openeye status").contains("The Eye is OPEN (command"));
    }

    @Test
    void beginOpensTheEyeForTheGivenCause() {
        TestServer.run("/openeye begin rite");
        assertTrue(OpenEye.isOpen(overworld()));
        assertEquals(OpenEye.Cause.RITE, night().cause);
        OpenEye.end(overworld());
        TestServer.tick(80);
        // begin with no cause records COMMAND.
        TestServer.run("/openeye begin");
        assertEquals(OpenEye.Cause.COMMAND, night().cause);
    }

    @Test
    void endClosesTheEye() {
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        assertTrue(TestServer.run("/openeye end").contains("The Eye closes."));
        assertFalse(night().isOpen());
    }

    @Test
    void chanceSetsTheDuskRule() {
        int was = overworld().getGameRules().getInt(OpenEyeSetup.CHANCE);
        TestServer.run("/openeye chance 7");
        assertEquals(7, overworld().getGameRules().getInt(OpenEyeSetup.CHANCE));
        assertTrue(TestServer.run("/openeye chance").contains("One dusk in 7"));
        TestServer.run("/openeye chance 0");
        assertTrue(TestServer.run("/openeye chance").contains("No dusk brings an Open Eye"));
        // Puts the game rule back to its earlier value so other tests keep their dusk chance.
        TestServer.run("/openeye chance " + was);
    }

    @Test
    void tonightForcesTheNextDusk() {
        // A roll day of 3 is set first so the test can see tonight reset it to −1.
        night().lastRollDay = 3;
        TestServer.run("/openeye tonight");
        assertTrue(night().forceTonight);
        assertEquals(-1, night().lastRollDay);
        // Reset so no later dusk is forced by this test.
        night().forceTonight = false;
    }

    @Test
    void dawnSetsTheClockJustBeforeDawnKeepingTheDay() {
        long was = overworld().getDayTime();
        overworld().setDayTime(2 * 24000 + 5000);
        TestServer.run("/openeye dawn");
        // 2×24000+5000 = 53000 becomes 2×24000+22990 = 70990: the day count of 2 is kept and the
        // time of day becomes 22990.
        assertEquals(2 * 24000 + 22990, overworld().getDayTime());
        overworld().setDayTime(was);
    }

    @Test
    void gazeTurnsTheOpenEyeOnThePlayer() {
        TestServer.run("tp 1500 -60 1000");
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        TestServer.run("/openeye gaze Dev");
        assertEquals(player().getUUID(), night().gazeOn);
        assertTrue(player().hasEffect(ModEffects.MARKED));
        // Under a roof it looks at them but cannot mark them.
        player().removeAllEffects();
        TestServer.run("tp 1500 -60 1040");
        // The block sits three blocks above the player's feet at −60, a roof over the player.
        TestServer.run("setblock 1500 -57 1040 minecraft:polished_blackstone");
        TestServer.run("/openeye gaze Dev");
        assertEquals(player().getUUID(), night().gazeOn);
        assertFalse(player().hasEffect(ModEffects.MARKED));
        // The gaze is set on the player even under the roof, but gazeHeld stays false and no mark
        // is given.
        assertFalse(night().gazeHeld);
        player().removeAllEffects();
    }

    @Test
    void tearOpensATearNearThePlayer() {
        TestServer.run("tp 1500 -60 1100");
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        int before = EyeTears.open(overworld()).size();
        TestServer.run("/openeye tear Dev drowned");
        assertEquals(before + 1, EyeTears.open(overworld()).size());
        // The first tear within 40 blocks is taken as the new one; clearAround removes it
        // afterwards.
        EyeTearEntity tear = overworld().getEntitiesOfClass(EyeTearEntity.class, new AABB(player().blockPosition()).inflate(40)).get(0);
        assertEquals("drowned", tear.cult().id());
        clearAround(60);
    }

    @Test
    void marchSendsABandOut() {
        TestServer.run("tp 1500 -60 1300");
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        int marches = night().marches;
        assertTrue(TestServer.run("/openeye march Dev").contains("A band sets out."));
        assertEquals(marches + 1, night().marches);
        assertTrue(EyeMarch.count()[1] >= 1);
        clearAround(80);
    }

    @Test
    void focusLetsTheLightFallAtAPlace() {
        OpenEye.begin(overworld(), OpenEye.Cause.COMMAND);
        TestServer.run("/openeye focus 1500 -60 1500 100");
        assertTrue(night().focusing(overworld().getGameTime()));
        // The focus stored is the block centre, with 0.5 added to X and Z and Y as given.
        assertEquals(new Vec3(1500.5, -60, 1500.5), night().focus);
    }

    @Test
    void teachAddsACreatureToTheEyesKin() {
        // One of its own kin again, at the least weight, so the tears of other tests change little.
        TestServer.run("/openeye teach binding:starwretch 0 TRUE");
        // teach adds its kin at the end of the list; the weight of 0 given is read back as 1.
        OpenEye.Kin kin = OpenEye.kin().getLast();
        assertEquals("binding:starwretch", kin.id());
        assertEquals(1, kin.weight());
        assertTrue(kin.flies());
    }

    @Test
    void struckCountsTheEyestruckNearby() {
        TestServer.run("tp 1500 -60 1700");
        TestServer.run("summon minecraft:zombie 1503 -60 1700");
        Zombie zombie = overworld().getEntitiesOfClass(Zombie.class, new AABB(player().blockPosition()).inflate(8)).get(0);
        assertTrue(TestServer.run("/openeye struck").contains("No Eyestruck within 64 blocks."));
        Eyestruck.mark(zombie);
        String said = TestServer.run("/openeye struck");
        // Locale.ROOT keeps the decimal point a dot, as it is in the reply.
        assertTrue(said.contains("1 Eyestruck within 64 blocks. entity.minecraft.zombie: health "
                + String.format(java.util.Locale.ROOT, "%.1f/%.1f", zombie.getHealth(), zombie.getMaxHealth())), said);
        // A zombie's max health is normally 20, so marking it raises its maximum.
        assertTrue(zombie.getMaxHealth() > 20);
        zombie.discard();
    }

    @Test
    void refusesWhatNeedsTheEyeOpenUnknownCultsAndCreatures() {
        TestServer.run("tp 1500 -60 1900");
        assertTrue(TestServer.run("/openeye end").contains("It isn't open."));
        assertTrue(TestServer.run("/openeye gaze Dev").contains("It can only look at someone in the overworld while it's open."));
        assertTrue(TestServer.run("/openeye march Dev").contains("It's shut: no band marches without it."));
        assertTrue(TestServer.run("/openeye focus 1500 -60 1900 20").contains("It's shut: nothing falls."));
        // A refused gaze leaves gazeOn null.
        assertEquals(null, night().gazeOn);
        TestServer.run("/openeye begin");
        assertTrue(TestServer.run("/openeye begin").contains("It is already open."));
        assertTrue(TestServer.run("/openeye march Dev nosuch").contains("No such cult"));
        assertTrue(TestServer.run("/openeye teach nosuch:thing 5").contains("No such creature: nosuch:thing"));
        assertTrue(OpenEye.kin().stream().noneMatch(k -> k.id().equals("nosuch:thing")));
        // 1000 is the highest chance the command takes, so 1001 is refused.
        assertTrue(TestServer.run("/openeye chance 1001").contains("must not be more than 1000"));
    }
}
