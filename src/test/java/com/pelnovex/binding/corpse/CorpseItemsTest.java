/*
 * Checks corpse items in use. Eating a brain, wearing a hollow corpse, and flaying with the knife
 * are each covered. The flaying kill should swap a zombie's loot for its corpse, while a Vigil
 * keeps its trophy beside its own corpse. The flay helper kills through a real attack command
 * while capturing standard error, so the test can tell whether a fallback path logged a warning
 * naming the flayed marker.
 */
package com.pelnovex.binding.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.cult.great.vigil.VigilEntity;
import com.pelnovex.binding.cult.great.vigil.VigilItems;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CorpseItemsTest {
    @Test
    void eatingABrainGrantsExperienceAndItsConfusion() {
        TestServer.run("tp 10300 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // Food is set to 10, below full, so the brain can be eaten; the later check for 13 means
        // the brain restores three points.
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
        // The plain hollow_corpse from give holds no creature, so using it must wear nothing and
        // leave the one item in hand.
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
        // The disguise is taken off so later tests don't start wearing a corpse.
        WornCorpses.takeOff(player);
        player.getInventory().clearContent();
    }

    /** Kills the creature with one knife blow of the player's beside it, gathers what then lies around it, and returns what went to standard error. */
    private static String flay(Mob victim, List<ItemStack> ground) {
        ServerPlayer player = TestServer.get().player();
        // With its AI off, the victim stays where it is while the player is placed two blocks
        // toward -z of it.
        victim.setNoAi(true);
        player.teleportTo(victim.getX(), victim.getY(), victim.getZ() - 2);
        TestServer.run("give binding:flaying_knife");
        TestServer.tick(20);
        // Half a point of health lets the single knife blow kill, which the isAlive check after
        // the attack confirms.
        victim.setHealth(0.5F);
        // The original stream is restored in finally, so an exception from the attack can't leave
        // System.err pointed at the buffer for the rest of the run.
        PrintStream err = System.err;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setErr(new PrintStream(said, true, StandardCharsets.UTF_8));
        try {
            TestServer.run("attack " + EntityType.getKey(victim.getType()));
        } finally {
            System.setErr(err);
        }
        assertFalse(victim.isAlive());
        // Every item within three blocks of the victim's box is recorded and then discarded, so
        // the next flay gathers only its own drops.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(3))) {
            ground.add(item.getItem());
            item.discard();
        }
        return said.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aFlayedCreatureDropsItsCorpseInsteadOfItsLootThroughTheLootModifierAndAGreatOneKeepsItsTrophy() {
        TestServer.run("summon minecraft:zombie 10330 -60 10010");
        // The box is about three blocks around the summon point and picks out the zombie just
        // summoned there.
        Zombie zombie = TestServer.get().player().level().getEntitiesOfClass(Zombie.class, new AABB(10329, -61, 10009, 10332, -55, 10012)).get(0);
        List<ItemStack> ground = new java.util.ArrayList<>();
        // The fallback, which warns, never has to drop it.
        String warned = flay(zombie, ground);
        assertFalse(warned.contains("binding:flayed"), warned);
        assertEquals(1, ground.size());
        assertEquals(EntityType.ZOMBIE, CorpseItems.data(ground.get(0)).type());

        TestServer.run("tp 10340.5 -60 10000.5");
        // Yaw 0 faces +z before the spawn, and the search box below then covers the ground around
        // and ahead of the player.
        TestServer.get().player().setYRot(0);
        TestServer.run("/vigil spawn");
        VigilEntity vigil = TestServer.get().player().level().getEntitiesOfClass(VigilEntity.class, new AABB(10330, -61, 10000, 10350, -50, 10020)).get(0);
        ground.clear();
        flay(vigil, ground);
        // A great creature must leave both its trophy and a corpse whose stored type is the
        // Vigil's own.
        assertTrue(ground.stream().anyMatch(s -> s.is(VigilItems.VIGIL_WATCH.get())), ground.toString());
        assertTrue(ground.stream().anyMatch(s -> s.is(CorpseItems.CORPSE_ITEM.get()) && CorpseItems.data(s).type() == vigil.getType()), ground.toString());
        TestServer.run("/vigil clear");
    }
}
