/*
 * Fills a 5 by 4 by 5 box with water around a summoned Lanternjaw and uses the debug command to
 * check that it still has full health after 400 ticks. Teardown discards Lanternjaws in the area
 * and refills the same box with air.
 */
package com.pelnovex.binding.deep.kin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LanternjawBreathTest {
    @AfterEach
    void tidy() {
        TestServer.get().player().serverLevel().getEntitiesOfClass(LanternjawEntity.class,
                new AABB(24100, -64, 24100, 24110, -50, 24110)).forEach(Entity::discard);
        TestServer.run("fill 24103 -60 24098 24107 -57 24102 minecraft:air");
    }

    @Test
    void aLanternjawUnderWaterDoesNotDrown() {
        TestServer.run("tp 24100 -60 24100");
        TestServer.run("fill 24103 -60 24098 24107 -57 24102 minecraft:water");
        TestServer.run("summon binding:lanternjaw 24105 -60 24100");
        // Past the 300 ticks of air and the first drowning hurts.
        TestServer.tick(400);
        String said = TestServer.run("/deepkin info");
        // 90.0/90 is full health, so any drowning damage at all fails the check.
        assertTrue(said.contains("health 90.0/90"), said);
    }
}
