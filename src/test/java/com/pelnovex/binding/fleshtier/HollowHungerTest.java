/*
 * Checks the Hollow Hunger curse on the test player. The curse is laid at level 1 and the food
 * level is set to 10. Eating raw offal must raise the food level and bring no nausea. Eating a
 * carrot afterwards must lower it below that raised level and bring nausea. Each use is followed
 * by 40 ticks, so the eating finishes before anything is read. The curse is lifted at the end so
 * that later tests on the shared server don't carry it.
 */
package com.pelnovex.binding.fleshtier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Curses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Under Hollow Hunger raw flesh feeds and any other food is retched. */
class HollowHungerTest {
    @Test
    void rawFleshIsEatenAndOtherFoodRetched() {
        ServerPlayer player = TestServer.get().player();
        TestServer.run("tp 1150.5 -60 1000.5");
        TestServer.run("/bindingcurses add Dev hollow_hunger 1");
        player.getFoodData().setFoodLevel(10);
        TestServer.run("give binding:raw_offal");
        TestServer.run("use");
        TestServer.tick(40);
        // Kept so that the carrot's effect is measured against the level the offal left, not
        // against the starting 10.
        int fed = player.getFoodData().getFoodLevel();
        assertTrue(fed > 10, "food " + fed);
        assertFalse(player.hasEffect(MobEffects.CONFUSION));
        TestServer.run("give minecraft:carrot");
        TestServer.run("use");
        TestServer.tick(40);
        assertTrue(player.getFoodData().getFoodLevel() < fed, "food " + player.getFoodData().getFoodLevel());
        assertTrue(player.hasEffect(MobEffects.CONFUSION));
        Curses.liftAll(player);
    }
}
