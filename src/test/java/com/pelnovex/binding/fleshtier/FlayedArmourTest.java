/*
 * Equips a diamond chestplate, puts the flayed curse on the test player, then lets a summoned
 * zombie hit them and checks how much the chestplate wore. tidy removes zombies within 16 blocks,
 * empties the chest slot and lifts every curse, so neither the armour nor the curse reaches other
 * tests.
 */
package com.pelnovex.binding.fleshtier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Curses;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FlayedArmourTest {
    private final ServerPlayer player = TestServer.get().player();

    @AfterEach
    void tidy() {
        player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(player.blockPosition()).inflate(16))
                .forEach(Zombie::discard);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        Curses.liftAll(player);
        TestServer.tick(1);
    }

    @Test
    void whileFlayedAHitWearsTheArmourDouble() {
        TestServer.run("tp 24300 -60 24300");
        TestServer.run("give minecraft:diamond_chestplate");
        // Using the held chestplate puts it in the chest slot.
        TestServer.run("use");
        TestServer.run("/bindingcurses add Dev flayed 1");
        // A few ticks pass between cursing and summoning the zombie.
        TestServer.tick(5);
        TestServer.run("summon minecraft:zombie 24301 -60 24300");
        // Waits up to 100 ticks, stopping at the first drop in health, which marks the zombie's
        // hit.
        for (int i = 0; i < 100 && player.getHealth() == player.getMaxHealth(); i++) {
            TestServer.tick(1);
        }
        assertTrue(player.getHealth() < player.getMaxHealth(), "the zombie hit");
        // A zombie's hit, at most 4, wears a piece by 1; Flayed doubles it.
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        assertTrue(worn.is(Items.DIAMOND_CHESTPLATE));
        // Damage 2 is the single point of wear, doubled.
        assertEquals(2, worn.getDamageValue());
    }
}
