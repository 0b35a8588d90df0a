package com.pelnovex.binding.deep.kin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Deep's hunters hunt by sound: a Keener hears a bow drawn and loosed near it, unless its archer sneaks or is Muffled. */
class DeepKinHearingTest {
    private static final int X = 15300, Z = 15300;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        player.serverLevel().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(32),
                e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        TestServer.tick(1);
    }

    /** Summons a Keener six blocks off, runs the lines, draws and looses a bow, and says what the Keener is after. */
    private String keenerAfterABowShot(String... first) {
        TestServer.run("summon binding:keener " + (X + 6) + " -60 " + Z);
        TestServer.run("give minecraft:bow");
        TestServer.run("give minecraft:arrow 8");
        for (String line : first) {
            TestServer.run(line);
        }
        TestServer.run("select 0");
        TestServer.run("use");
        TestServer.tick(25);
        TestServer.run("release");
        TestServer.tick(20);
        return TestServer.run("/deepkin info");
    }

    @Test
    void aKeenerHearsABowShotNearItAndHuntsTheArcher() {
        String said = keenerAfterABowShot();
        assertTrue(said.contains("target Dev"), said);
    }

    @Test
    void aKeenerDoesNotHearASneakingArcher() {
        String said = keenerAfterABowShot("sneak on");
        assertTrue(said.contains("target none"), said);
    }

    @Test
    void aKeenerDoesNotHearAMuffledArcher() {
        String said = keenerAfterABowShot("give binding:hush_bell", "select 2", "use");
        assertTrue(said.contains("target none"), said);
    }
}
