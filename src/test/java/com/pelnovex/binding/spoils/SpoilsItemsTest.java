/*
 * Drives the spoils items through the shared test server: each test gives an item by command, then
 * holds or swings it for a counted number of ticks before checking the world. fresh runs before
 * each test and puts the one test player back on a fixed spot. tidy runs after each test, stops
 * any use still running and discards every non-player entity within 48 blocks, so a zombie or
 * thrown entity from one test is never counted by the next. Most steps go through two helpers:
 * others finds non-player entities of a class around the player, and hold presses use, waits, then
 * releases.
 */
package com.pelnovex.binding.spoils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The spoils that are drawn and let go or swung: the Plummet, the Undertow, the Stopped Hour and the Second Hand. */
class SpoilsItemsTest {
    /**
     * A spot used by no other test in these files, so entities left near other tests' spots fall
     * outside the 48-block search.
     */
    private static final int X = 13900, Z = 13900;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // The ".5" centres the player on the block, so zombies summoned at X + 2 or Z + dz stand a
        // whole number of blocks away.
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // Ends a use the test may have left running, so the next test starts with an idle hand.
        player.stopUsingItem();
        // This sweeps up the zombies, UndertowEntity and GlyphRingEntity instances the tests leave
        // behind.
        others(Entity.class).forEach(Entity::discard);
        TestServer.tick(1);
    }

    private <T extends Entity> List<T> others(Class<T> type) {
        // The box is the player's block grown by 48 each way, and the filter drops every
        // ServerPlayer.
        return player.serverLevel().getEntitiesOfClass(type, new AABB(player.blockPosition()).inflate(48),
                e -> !(e instanceof ServerPlayer));
    }

    /**
     * The ticks between "use" and releaseUsingItem are the draw time the item sees, so hold(4)
     * gives a 4-tick draw ended by a release.
     */
    private void hold(int ticks) {
        TestServer.run("use");
        TestServer.tick(ticks);
        player.releaseUsingItem();
    }

    @Test
    void plummetSlamsOnlyOnceRaised() {
        TestServer.run("summon minecraft:zombie " + (X + 2) + ".5 -60 " + Z + ".5");
        Zombie zombie = others(Zombie.class).get(0);
        zombie.setNoAi(true);
        TestServer.run("give binding:plummet");
        // The assertions treat a 4-tick hold as shorter than PlummetItem.RAISE, so the zombie must
        // stay at full health and no cooldown may start.
        hold(4);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "released before the raise: no slam");
        assertFalse(player.getCooldowns().isOnCooldown(SpoilsItems.PLUMMET.get()));
        // RAISE + 2 passes the threshold with two ticks to spare, so this release must both hurt
        // the zombie and start the cooldown.
        hold(PlummetItem.RAISE + 2);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(player.getCooldowns().isOnCooldown(SpoilsItems.PLUMMET.get()));
    }

    @Test
    void undertowLeavesTheHandOnlyAfterAFullDraw() {
        TestServer.run("give binding:undertow");
        // A 3-tick hold falls short of a full draw, so the Undertow must stay in hand and no
        // UndertowEntity may appear.
        hold(3);
        assertTrue(player.getMainHandItem().is(SpoilsItems.UNDERTOW.get()));
        assertTrue(others(UndertowEntity.class).isEmpty());
        // After DRAW + 2 ticks the release must empty the hand and leave exactly one
        // UndertowEntity.
        hold(UndertowItem.DRAW + 2);
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(1, others(UndertowEntity.class).size());
    }

    /**
     * Summons a zombie with no AI dz blocks toward +Z, which is straight ahead of a player with
     * yaw 0.
     */
    private Zombie zombieAhead(int dz) {
        TestServer.run("summon minecraft:zombie " + X + ".5 -60 " + (Z + dz) + ".5");
        Zombie zombie = others(Zombie.class).get(0);
        zombie.setNoAi(true);
        return zombie;
    }

    @Test
    void stoppedHourHoldsWhatItsFullDrawStrikes() {
        Zombie zombie = zombieAhead(4);
        // Yaw 0 and pitch 0 aim the shot level along +Z, at the zombie four blocks ahead.
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("give binding:stopped_hour");
        TestServer.run("give minecraft:arrow 4");
        hold(25);
        // A 25-tick draw is taken here as a full one; the five ticks that follow let the arrow
        // cover the four blocks.
        TestServer.tick(5);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the arrow struck");
        // The zombie is pushed along +X; a held creature skips its ticks, so the push never
        // applies and X must match within 1e-6 after three ticks.
        double heldAt = zombie.getX();
        zombie.setDeltaMovement(0.5, 0, 0);
        TestServer.tick(3);
        assertEquals(heldAt, zombie.getX(), 1e-6, "a held creature skips its ticks");
        assertFalse(others(GlyphRingEntity.class).isEmpty());
    }

    @Test
    void secondHandEchoesAFullSwing() {
        zombieAhead(1);
        TestServer.run("give binding:second_hand");
        // Twenty ticks pass before the attack so the swing is a full one, which is what must leave
        // a GlyphRingEntity.
        TestServer.tick(20);
        TestServer.run("attack minecraft:zombie");
        assertFalse(others(GlyphRingEntity.class).isEmpty());
    }
}
