/*
 * Runs /thrall summon and feeding through the test server. summon must raise exactly one
 * ThrallEntity near the player, owned by that player. The thrall carries the named trait, DILIGENT
 * when none is named and DULL for an unknown name. Its owner must be able to feed a hurt thrall
 * its food. Each test uses its own z and discards the thralls it made, so later searches start
 * empty.
 */
package com.pelnovex.binding.thrall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ThrallCommandTest {
    private static List<ThrallEntity> thrallsNear(ServerPlayer player) {
        // Searches only four blocks around the player's block, so thralls from the other tests'
        // spots are never seen.
        return player.level().getEntitiesOfClass(ThrallEntity.class, new AABB(player.blockPosition()).inflate(4));
    }

    @Test
    void summonRaisesAThrallOwnedByThePlayerWithTheNamedTrait() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("tp 1000 -60 1200");
        TestServer.run("/thrall summon mindless");
        List<ThrallEntity> made = thrallsNear(player);
        assertEquals(1, made.size());
        ThrallEntity thrall = made.get(0);
        assertEquals(player.getUUID(), thrall.getOwnerUUID());
        assertEquals(ThrallTrait.MINDLESS, thrall.trait());
        // The trait's stats are on it, and it rises whole.
        assertEquals(thrall.getAttributeBaseValue(Attributes.MAX_HEALTH) + 8, thrall.getMaxHealth(), 1e-6);
        assertEquals(thrall.getMaxHealth(), thrall.getHealth(), 1e-6);
        thrall.discard();
    }

    @Test
    void summonIsDiligentWithoutATraitAndDullForAnUnknownOne() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("tp 1000 -60 1220");
        TestServer.run("/thrall summon");
        assertEquals(ThrallTrait.DILIGENT, thrallsNear(player).get(0).trait());
        thrallsNear(player).forEach(ThrallEntity::discard);
        TestServer.run("/thrall summon nosuchtrait");
        assertEquals(ThrallTrait.DULL, thrallsNear(player).get(0).trait());
        thrallsNear(player).forEach(ThrallEntity::discard);
    }

    @Test
    void itsOwnerFeedsAHurtThrallItsFood() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("tp 1000 -60 1240");
        TestServer.run("/thrall summon brutish");
        ThrallEntity thrall = thrallsNear(player).get(0);
        // Six below maximum leaves room for the carrot to heal.
        float hurt = thrall.getMaxHealth() - 6;
        thrall.setHealth(hurt);
        TestServer.run("give minecraft:carrot 3");
        // The reply must report CONSUME, exactly one of the three carrots must be used, leaving 2,
        // and health must rise above the hurt value.
        String said = TestServer.run("useat binding:thrall");
        assertTrue(said.contains("CONSUME"), said);
        assertEquals(2, player.getMainHandItem().getCount());
        assertTrue(thrall.getHealth() > hurt);
        thrall.discard();
    }
}
