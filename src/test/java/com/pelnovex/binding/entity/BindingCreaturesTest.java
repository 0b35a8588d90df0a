package com.pelnovex.binding.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BindingCreaturesTest {
    private static MireStalkerEntity stalker(ServerPlayer player) {
        return player.level().getEntitiesOfClass(MireStalkerEntity.class, new AABB(player.blockPosition()).inflate(8)).getFirst();
    }

    @Test
    void aMireStalkerStruckTurnsOnItsAttackerButNotOnTheDeepborn() {
        TestServer.run("tp 10800 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("summon binding:mire_stalker 10802 -60 10010");
        MireStalkerEntity stalker = stalker(player);
        stalker.setTarget(null);
        try {
            player.addEffect(new MobEffectInstance(ModEffects.DEEPBORN, 200, 0));
            TestServer.run("attack binding:mire_stalker");
            assertNotEquals(player, stalker.getTarget());
            player.removeAllEffects();
            TestServer.tick(20);
            stalker.setTarget(null);
            float health = stalker.getHealth();
            TestServer.run("attack binding:mire_stalker");
            assertTrue(stalker.getHealth() < health);
            assertEquals(player, stalker.getTarget());
        } finally {
            stalker.discard();
        }
    }
}
