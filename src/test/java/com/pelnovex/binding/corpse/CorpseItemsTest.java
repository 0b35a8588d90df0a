package com.pelnovex.binding.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

class CorpseItemsTest {
    @Test
    void eatingABrainGrantsExperienceAndItsConfusion() {
        TestServer.run("tp 10300 -60 10010");
        ServerPlayer player = TestServer.get().player();
        player.getFoodData().setFoodLevel(10);
        TestServer.run("/corpse give minecraft:villager brain");
        TestServer.run("use");
        TestServer.tick(40);
        assertFalse(player.getInventory().hasAnyOf(Set.of(CorpseItems.BRAIN.get())));
        assertTrue(player.experienceProgress > 0 || player.experienceLevel > 0);
        assertTrue(player.hasEffect(MobEffects.CONFUSION));
        assertEquals(13, player.getFoodData().getFoodLevel());
    }

    @Test
    void usingAHollowCorpseWearsItAndAnEmptyOneIsRefused() {
        TestServer.run("tp 10310 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:hollow_corpse");
        TestServer.run("use");
        assertTrue(WornCorpses.worn(player).isEmpty());
        assertEquals(1, player.getMainHandItem().getCount());
        player.getInventory().clearContent();
        TestServer.run("/corpse give minecraft:zombie hollow");
        TestServer.run("use");
        assertFalse(WornCorpses.worn(player).isEmpty());
        assertEquals(EntityType.ZOMBIE, CorpseItems.data(WornCorpses.worn(player)).type());
        assertFalse(player.getInventory().hasAnyOf(Set.of(CorpseItems.HOLLOW_CORPSE.get())));
        WornCorpses.takeOff(player);
        player.getInventory().clearContent();
    }
}
