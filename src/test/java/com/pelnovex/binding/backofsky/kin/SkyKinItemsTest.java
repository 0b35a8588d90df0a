/*
 * Game tests drive a shared test server through text commands to check two items. The wakebone
 * clears drowsiness and keeps the player awake, at the cost of durability and a cooldown, but does
 * nothing while the player sleeps. The star ember is thrown and leaves a light block where it
 * lands. Each test teleports the player to its own spot near x 16100 or 16200, facing level along
 * yaw zero, and the after-each hook discards leftover embers and sky kin there so tests don't see
 * one another's entities.
 */
package com.pelnovex.binding.backofsky.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SkyKinItemsTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * Yaw and pitch are reset after teleporting so a later "use" aims the same way each run; a
     * test that wants a throw angle sets pitch after calling this.
     */
    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        player().setYRot(0);
        player().setXRot(0);
    }

    @AfterEach
    void clear() {
        // The box spans x 16000 to 16400 and z -100 to 100, which holds both test spots, and the
        // filter removes only embers and sky kin, never the player.
        for (Entity e : level().getEntitiesOfClass(Entity.class, new AABB(16000, -80, -100, 16400, 40, 100),
                e -> e instanceof ThrownStarEmber || SkyKinEntity.isSkyKin(e))) {
            e.discard();
        }
    }

    @Test
    void wakeboneClearsDrowsinessKeepsAwakeAndWearsDownButNotInSleep() {
        standAt(16100.5, 0.5);
        TestServer.run("give binding:wakebone");
        // An asleep player can't blow it.
        Drowsy.sleep(player(), 200);
        // While asleep, "use" reports FAIL, and the sleep must survive the attempt.
        assertTrue(TestServer.run("use").contains("FAIL"));
        assertTrue(Drowsy.asleep(player()));
        Drowsy.wake(player());
        player().addEffect(new MobEffectInstance(Drowsy.EFFECT, 200, 1));
        TestServer.run("use");
        assertFalse(player().hasEffect(Drowsy.EFFECT));
        assertTrue(Drowsy.keptAwake(player()));
        // One use costs one point of durability, so damage goes from 0 to 1.
        assertEquals(1, player().getMainHandItem().getDamageValue());
        assertTrue(player().getCooldowns().isOnCooldown(SkyKinItems.WAKEBONE.get()));
        // Kept awake, a new sleep doesn't take.
        Drowsy.sleep(player(), 200);
        assertFalse(Drowsy.asleep(player()));
    }

    @Test
    void starEmberIsThrownAndLightsWhereItLands() {
        standAt(16200.5, 0.5);
        // Pitch 60 aims the throw steeply down so the ember lands inside the search box below.
        player().setXRot(60);
        TestServer.run("give binding:star_ember 2");
        TestServer.run("use");
        assertEquals(1, player().getMainHandItem().getCount());
        AABB around = new AABB(16180, -80, -20, 16220, 0, 40);
        assertEquals(1, level().getEntitiesOfClass(ThrownStarEmber.class, around).size());
        // Waits up to 60 ticks for the ember entity to vanish on landing, stopping early once the
        // box is empty.
        for (int i = 0; i < 60 && !level().getEntitiesOfClass(ThrownStarEmber.class, around).isEmpty(); i++) {
            TestServer.tick(1);
        }
        assertTrue(level().getEntitiesOfClass(ThrownStarEmber.class, around).isEmpty());
        boolean lit = false;
        // Scans a region from y -62 to -55 around the throw, since the exact block that lights
        // depends on where the ember lands.
        for (BlockPos p : BlockPos.betweenClosed(16190, -62, -10, 16210, -55, 20)) {
            lit |= level().getBlockState(p).is(SkyKinBlocks.EMBER_LIGHT.get());
        }
        assertTrue(lit);
    }
}
