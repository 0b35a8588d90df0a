/*
 * Summons a mire stalker beside the test player at a distant column and drives fights with the
 * attack command and server ticks, checking whom it targets and what it drops. Each test discards
 * the stalker in finally, and the drop test discards its dropped items too, so a failed assertion
 * leaves no entities behind.
 */
package com.pelnovex.binding.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BindingCreaturesTest {
    private static MireStalkerEntity stalker(ServerPlayer player) {
        // Takes the first stalker within eight blocks; getFirst throws on an empty list, failing
        // the test if the summon did not happen.
        return player.level().getEntitiesOfClass(MireStalkerEntity.class, new AABB(player.blockPosition()).inflate(8)).getFirst();
    }

    @Test
    void aMireStalkerStruckTurnsOnItsAttackerButNotOnTheDeepborn() {
        TestServer.run("tp 10800 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("summon binding:mire_stalker 10802 -60 10010");
        MireStalkerEntity stalker = stalker(player);
        // Clears any target picked on spawning, so the checks below only see what a hit sets.
        stalker.setTarget(null);
        try {
            player.addEffect(new MobEffectInstance(ModEffects.DEEPBORN, 200, 0));
            TestServer.run("attack binding:mire_stalker");
            // While the player is Deepborn, the hit does not turn the stalker on them.
            assertNotEquals(player, stalker.getTarget());
            player.removeAllEffects();
            // Twenty ticks let the stalker's hurt cooldown pass, so the second attack deals
            // damage, which the health check confirms.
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

    @Test
    void aMireStalkerKilledDropsItsFeelerAndItsMeat() {
        TestServer.run("tp 10900 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give minecraft:netherite_sword");
        TestServer.run("summon binding:mire_stalker 10901 -60 10010");
        MireStalkerEntity stalker = stalker(player);
        // Looked at right after the killing blow, before the player can pick anything up.
        for (int i = 0; i < 40 && stalker.isAlive(); i++) {
            TestServer.tick(12);
            TestServer.run("attack binding:mire_stalker");
        }
        // Drops are gathered within four blocks of the body, right after death.
        List<ItemEntity> dropped = player.level().getEntitiesOfClass(ItemEntity.class, stalker.getBoundingBox().inflate(4));
        try {
            assertTrue(stalker.isDeadOrDying());
            assertEquals(Set.of(ModItems.STALKER_FEELER.get(), ModItems.TENTACLE_MEAT.get()),
                    dropped.stream().map(item -> item.getItem().getItem()).collect(Collectors.toSet()));
            // Exactly two item entities, one of each kind, so nothing else dropped.
            assertEquals(2, dropped.size());
        } finally {
            stalker.discard();
            dropped.forEach(ItemEntity::discard);
        }
    }
}
