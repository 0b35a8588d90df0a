/*
 * Summons a zombie two blocks from the player and picks it out with a small box. It then uses the
 * maw cleaver on the zombie twice through the useat verb and reads Tearing.torn before and after
 * each use.
 */
package com.pelnovex.binding.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pelnovex.binding.TestServer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class TearingTest {
    @Test
    void theMawCleaverUsedOnACreatureTearsALimbAndThenRests() {
        TestServer.run("tp 19000 -60 19000");
        TestServer.run("give binding:maw_cleaver");
        TestServer.run("summon minecraft:zombie 19002 -60 19000");
        LivingEntity zombie = TestServer.get().player().level()
                .getEntitiesOfClass(Zombie.class, new AABB(19001, -61, 18999, 19004, -57, 19002)).getFirst();
        // A fresh zombie has nothing torn, so any nonzero count after the first use comes from the
        // cleaver.
        assertEquals(0, Tearing.torn(zombie));
        TestServer.run("useat minecraft:zombie");
        int torn = Tearing.torn(zombie);
        assertNotEquals(0, torn);
        // On cooldown the cleaver is still taken by the tear, but nothing more comes off.
        TestServer.run("useat minecraft:zombie");
        // The second use falls inside the cooldown, so the count must match the first.
        assertEquals(torn, Tearing.torn(zombie));
        // Discarding keeps the zombie out of later tests on the shared server.
        zombie.discard();
    }
}
