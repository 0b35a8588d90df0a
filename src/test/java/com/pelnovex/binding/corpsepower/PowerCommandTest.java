/*
 * Tests the /corpsepower command against Cooldowns. A try on a zombie, with a zombie summoned
 * three blocks off, succeeds and starts a rest, and "ready" clears a rest set directly. A try with
 * no zombie near fails without starting one, while an unknown id is refused when the argument is
 * parsed.
 */
package com.pelnovex.binding.corpsepower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class PowerCommandTest {
    @Test
    void tryFiresTheCreaturesPowerAndStartsItsRest() {
        TestServer.run("tp 1000 -60 1300");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("summon minecraft:zombie 1003 -60 1300");
        assertTrue(TestServer.run("/corpsepower try minecraft:zombie").contains("commands.binding.corpsepower.tried"));
        assertTrue(Cooldowns.left(player) > 0);
        // Zombies within eight blocks are discarded and the rest cleared, so neither reaches later
        // tests.
        player.level().getEntitiesOfClass(Zombie.class, new AABB(player.blockPosition()).inflate(8)).forEach(Zombie::discard);
        Cooldowns.rest(player);
    }

    @Test
    void readyClearsTheRest() {
        TestServer.run("tp 1000 -60 1320");
        ServerPlayer player = TestServer.get().player();
        // A rest started directly, without any power firing, is enough for ready to clear.
        Cooldowns.start(player, 600, 0, "stomp");
        assertTrue(Cooldowns.left(player) > 0);
        TestServer.run("/corpsepower ready");
        assertEquals(0, Cooldowns.left(player));
    }

    @Test
    void tryFailsWithoutKinAndRefusesUnknownCreatures() {
        TestServer.run("tp 1000 -60 1340");
        ServerPlayer player = TestServer.get().player();
        // No zombie was summoned near this spot, so the try reports failure and leaves no rest.
        assertTrue(TestServer.run("/corpsepower try minecraft:zombie").contains("commands.binding.corpsepower.failed"));
        assertEquals(0, Cooldowns.left(player));
        // "Can't find element" is the game's registry-argument error, so the unknown id never
        // reaches the power code.
        assertTrue(TestServer.run("/corpsepower try minecraft:nosuch").contains("Can't find element"));
    }
}
