/*
 * Checks two great-cult items used by the player. The grafter needle heals a hurt villager and
 * clears its bleeding at a cost in the user's health, but refuses when the user has too little.
 * The cantor throat spawns one ThroatTide, empties the user's air, applies Breathless and starts a
 * cooldown. Both tests stand the player facing +z inside AREA, and after each test every
 * non-player entity in AREA is discarded.
 */
package com.pelnovex.binding.cult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.cult.great.cantor.CantorEffects;
import com.pelnovex.binding.cult.great.cantor.CantorItems;
import com.pelnovex.binding.cult.great.cantor.ThroatTide;
import com.pelnovex.binding.cult.great.grafter.GrafterItems;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CultItemsTest {
    /**
     * Both standing spots fall inside this box, so the cleanup reaches every entity either test
     * creates.
     */
    private static final AABB AREA = new AABB(16800, -80, -40, 17200, 40, 40);

    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        player().setYRot(0);
        player().setXRot(0);
    }

    @AfterEach
    void clear() {
        for (Entity e : level().getEntitiesOfClass(Entity.class, AREA, e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    @Test
    void grafterNeedleStitchesAFriendAtTheCostOfTheUsersFleshButNotFromTooLittle() {
        standAt(16900.5, 0.5);
        TestServer.run("give binding:grafter_needle");
        // With nobody to stitch, the needle use passes without acting.
        assertTrue(TestServer.run("use").contains("PASS"));
        TestServer.run("summon minecraft:villager 16900.5 -60 4.5");
        LivingEntity villager = level().getEntitiesOfClass(LivingEntity.class, AREA, e -> !(e instanceof Player)).getFirst();
        // The villager is set to 5 health with bleeding and the player to 2, so the use below must
        // fail before anything is spent.
        villager.setHealth(5);
        villager.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 400));
        player().setHealth(2);
        // A failed use leaves the villager at 5 and starts no cooldown.
        assertTrue(TestServer.run("use").contains("FAIL"));
        assertEquals(5, villager.getHealth());
        assertFalse(player().getCooldowns().isOnCooldown(GrafterItems.GRAFTER_NEEDLE.get()));
        // At 20 health the same use heals the villager 5 to 11, clears bleeding, costs the player
        // 20 to 18 and starts the cooldown.
        player().setHealth(20);
        TestServer.run("use");
        assertEquals(11, villager.getHealth());
        assertFalse(villager.hasEffect(ModEffects.BLEEDING));
        assertEquals(18, player().getHealth());
        assertTrue(player().getCooldowns().isOnCooldown(GrafterItems.GRAFTER_NEEDLE.get()));
    }

    @Test
    void cantorThroatSingsATideAndLeavesTheSingerBreathlessAndChoking() {
        standAt(17000.5, 0.5);
        TestServer.run("give binding:cantor_throat");
        TestServer.run("use");
        assertEquals(1, level().getEntitiesOfClass(ThroatTide.class, AREA).size());
        assertEquals(0, player().getAirSupply());
        assertTrue(player().hasEffect(CantorEffects.BREATHLESS));
        assertTrue(player().getCooldowns().isOnCooldown(CantorItems.THROAT.get()));
        // Breathless chokes a heart a second while it lasts (two seconds).
        player().getFoodData().setFoodLevel(17); // no natural healing in between
        // Forty-five ticks cover the two seconds of Breathless; 16 is four points, two hearts,
        // below a full 20.
        TestServer.tick(45);
        assertEquals(16, player().getHealth(), 0.01);
        // The tide may have ended by now, so at most one remains.
        assertTrue(level().getEntitiesOfClass(ThroatTide.class, AREA).size() <= 1);
    }
}
