/*
 * Checks that loosing a bow adds to the player's noise. The player draws for 20 ticks, and the
 * noise is set to 0 by command just before the release. The 6 read afterwards, within 0.01,
 * therefore comes from the shot alone. Arrows in a box around the spot are discarded at the end so
 * that they don't stay in the world for other tests.
 */
package com.pelnovex.binding.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovex.binding.TestServer;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The noise that the player's own deeds make, caught from the host's events. */
class InvasionNoiseTest {
    @Test
    void aBowLoosedMakesNoise() {
        TestServer.run("tp 21200.5 -60 0.5");
        TestServer.run("give minecraft:bow");
        TestServer.run("give minecraft:arrow");
        TestServer.run("use");
        TestServer.tick(20);
        TestServer.run("/invasion noise Dev 0");
        TestServer.run("release");
        assertEquals(6f, Noise.of(TestServer.get().player()), 0.01f);
        TestServer.get().server().overworld().getEntitiesOfClass(AbstractArrow.class, new AABB(21190, -70, -10, 21210, -50, 10))
                .forEach(AbstractArrow::discard);
    }
}
