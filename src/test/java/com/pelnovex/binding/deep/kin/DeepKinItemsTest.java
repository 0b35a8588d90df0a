/*
 * Drives the bell, sac and bulb items through server commands on one test player at a fixed spot,
 * then checks effects, cooldowns and entities in a 32-block box around the player. Setup teleports
 * the player there and turns them to look straight down. Teardown discards every non-player entity
 * in the box and restores the pitch, so no test sees another's leftovers. The zombie helper
 * summons mobs with AI off and no effects, so only a thrown item can change them.
 */
package com.pelnovex.binding.deep.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Deep Kin's trinkets as a player uses them: the bell rung, the sac and the bulb thrown. */
class DeepKinItemsTest {
    private static final int X = 13300, Z = 13300;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        // A pitch of 90 faces straight down; the bulb test relies on the throw coming to rest on
        // the player's own level, Y -60.
        player.setXRot(90f);
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // Every test summons into the same box, so anything left here would be counted by the next
        // test's others() lookup.
        others(Entity.class).forEach(Entity::discard);
        player.setXRot(0f);
        TestServer.tick(1);
    }

    /**
     * Lists entities of the given class within 32 blocks of the player's block and leaves out
     * server players, so the thrower is never counted.
     */
    private <T extends Entity> List<T> others(Class<T> type) {
        return player.serverLevel().getEntitiesOfClass(type, new AABB(player.blockPosition()).inflate(32),
                e -> !(e instanceof ServerPlayer));
    }

    private Zombie zombie(int dx) {
        TestServer.run("summon minecraft:zombie " + (X + dx) + ".5 -60 " + Z + ".5");
        // The box spans the one block at X+dx, Z from Y -61 to -58, so get(0) picks the zombie
        // just summoned there and fails if none stands in it.
        Zombie zombie = player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(X + dx, -61, Z, X + dx + 1, -58, Z + 1)).get(0);
        // With no AI the zombie stays put inside the splash and does not go after the player.
        zombie.setNoAi(true);
        // Clears any effects it spawned with, so the effect counts asserted later come only from
        // the sac.
        zombie.removeAllEffects();
        return zombie;
    }

    @Test
    void hushBellMufflesTheRingerAndRestsTheBell() {
        TestServer.run("give binding:hush_bell");
        TestServer.run("use");
        assertTrue(player.hasEffect(DeepKinEffects.MUFFLED));
        assertTrue(player.getCooldowns().isOnCooldown(DeepKinEntities.HUSH_BELL.get()));
    }

    @Test
    void ichorSacSplashesThoseNearButSparesTheThrowerAndTheIchorBlooded() {
        Zombie bare = zombie(1);
        Zombie blooded = zombie(-1);
        blooded.addEffect(new MobEffectInstance(ModEffects.ICHOR_BLOOD, 2000));
        TestServer.run("give binding:ichor_sac 2");
        TestServer.run("use");
        // Two sacs given and one thrown leaves a stack of 1 in the main hand.
        assertEquals(1, player.getMainHandItem().getCount());
        TestServer.tick(5);
        assertTrue(others(IchorSacEntity.class).isEmpty(), "the sac burst");
        assertFalse(bare.getActiveEffects().isEmpty());
        // The blooded zombie keeps exactly its one Ichor Blood effect, so the splash added nothing
        // to it.
        assertEquals(1, blooded.getActiveEffects().size());
        assertTrue(player.getActiveEffects().isEmpty());
    }

    @Test
    void lureBulbComesToRestThenPops() {
        TestServer.run("give binding:lure_bulb");
        TestServer.run("use");
        TestServer.tick(5);
        List<LureBulbEntity> bulbs = others(LureBulbEntity.class);
        assertEquals(1, bulbs.size());
        LureBulbEntity bulb = bulbs.get(0);
        assertTrue(bulb.resting());
        // Allows 0.1 either side of Y -60, the level the player stands on.
        assertEquals(-60, bulb.getY(), 0.1);
        // 200 ticks (ten seconds at 20 ticks a second) is the wait after which the bulb must be
        // gone.
        TestServer.tick(200);
        assertTrue(bulb.isRemoved());
    }
}
