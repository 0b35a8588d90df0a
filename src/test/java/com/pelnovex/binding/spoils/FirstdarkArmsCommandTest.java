/*
 * Tests the /darkarms command for the spoils weapons: splitting a held Slumber and flying
 * crescents from its halves, loosing the Starcaller, a Levity leap that slams nearby creatures,
 * and the ready and info reports. fresh() moves the player to a fixed overworld spot with an empty
 * inventory and full health. tidy() undoes a split, discards every non-player entity in a wide
 * box, strips armour, clears the inventory, resets the rests with ready and restores health, so
 * each test meets the same player.
 */
package com.pelnovex.binding.spoils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FirstdarkArmsCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        TestServer.run("tp 5300 -60 5300");
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        // Split can only be toggled with a Slumber in the main hand, so it is undone only while
        // that is still the case.
        if (SlumberSplit.isSplit(player) && player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) {
            TestServer.run("/darkarms split");
        }
        // Removes every zombie, crescent, arrow or dropped item the test left nearby.
        others(Entity.class).forEach(Entity::discard);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        player.getInventory().clearContent();
        TestServer.run("/darkarms ready");
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    private <T extends Entity> List<T> others(Class<T> type) {
        // Every entity of the type within 48 blocks across and 128 up or down, leaving out
        // players.
        return player.serverLevel().getEntitiesOfClass(type, new AABB(player.blockPosition()).inflate(48, 128, 48),
                e -> !(e instanceof ServerPlayer));
    }

    /**
     * Summons a zombie dx blocks east of the spot and returns the first zombie in the box, which
     * is that one because tidy() removed the rest.
     */
    private LivingEntity zombie(int dx) {
        TestServer.run("summon minecraft:zombie " + (5300 + dx) + " -60 5300");
        return others(Zombie.class).get(0);
    }

    private void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    @Test
    void readyClearsTheLevityAndSlumberRests() {
        player.getCooldowns().addCooldown(SpoilsItems.LEVITY.get(), 200);
        player.getCooldowns().addCooldown(SpoilsItems.SLUMBER.get(), 200);
        TestServer.run("/darkarms ready");
        assertFalse(player.getCooldowns().isOnCooldown(SpoilsItems.LEVITY.get()));
        assertFalse(player.getCooldowns().isOnCooldown(SpoilsItems.SLUMBER.get()));
    }

    @Test
    void infoReportsTheSplitAndTheRests() {
        player.getCooldowns().addCooldown(SpoilsItems.LEVITY.get(), 200);
        String said = TestServer.run("/darkarms info");
        // Not split, so the report reads "whole".
        assertTrue(said.contains("Dev: whole | blow "), said);
        // A Levity rest set this moment still has all of it left, 100%, while the Slumber has no
        // rest at all, 0%.
        assertTrue(said.contains("| levity rests 100%, slumber rests 0% | hp 20.0/20.0"), said);
    }

    @Test
    void splitTogglesTheHeldSlumber() {
        hold(new ItemStack(SpoilsItems.SLUMBER.get()));
        TestServer.run("/darkarms split");
        assertTrue(SlumberSplit.isSplit(player));
        TestServer.run("/darkarms split");
        assertFalse(SlumberSplit.isSplit(player));
    }

    @Test
    void swingOfAChargedHalfFliesACrescentAndStrikesTheTarget() {
        hold(new ItemStack(SpoilsItems.SLUMBER.get()));
        TestServer.run("/darkarms split");
        // Forty ticks give the split halves time to charge; the report below shows the right half
        // at 1.00 full.
        TestServer.tick(40);
        LivingEntity zombie = zombie(2);
        // The target is named by its UUID.
        String said = TestServer.run("/darkarms swing Dev right " + zombie.getStringUUID());
        assertTrue(said.contains("Dev swings the right half (1.00 full): a crescent flies, struck"), said);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "struck");
        assertFalse(others(SlumberSlashEntity.class).isEmpty(), "crescent");
        // straight after, the other half has no charge to fly with
        assertTrue(TestServer.run("/darkarms swing Dev left").contains("no crescent"), "second");
    }

    @Test
    void slashFlingsACrescent() {
        TestServer.run("/darkarms slash Dev left");
        // Slash flies a crescent even with nothing held.
        assertEquals(1, others(SlumberSlashEntity.class).size());
    }

    @Test
    void looseReleasesTheDrawnStarcaller() {
        hold(new ItemStack(SpoilsItems.STARCALLER.get()));
        player.getInventory().add(new ItemStack(Items.ARROW, 4));
        // Looses the held bow as if drawn for 30 ticks.
        String said = TestServer.run("/darkarms loose Dev 30");
        assertTrue(said.contains("Dev lets go after 30 ticks: phase "), said);
        assertEquals(1, others(AbstractArrow.class).size(), "an arrow was loosed");
        // Four arrows before, three after: one was spent.
        assertEquals(3, player.getInventory().countItem(Items.ARROW));
    }

    @Test
    void leapSlamsWhatIsNearAndRestsTheLevity() {
        LivingEntity zombie = zombie(2);
        float before = player.getHealth();
        String said = TestServer.run("/darkarms leap Dev 10");
        // A leap of 10 reports the slam's damage and radius.
        assertTrue(said.contains("slam 13.5 over 5.0 blocks"), said);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertEquals(before, player.getHealth(), "the leaper takes no fall damage");
        // The leap puts the Levity to rest.
        assertTrue(player.getCooldowns().isOnCooldown(SpoilsItems.LEVITY.get()));
    }

    @Test
    void refusalsWithoutTheRightArmInHand() {
        assertTrue(TestServer.run("/darkarms split").contains("Dev holds no Slumber in the main hand"));
        assertFalse(SlumberSplit.isSplit(player));
        assertTrue(TestServer.run("/darkarms loose Dev 30").contains("Dev holds no Starcaller in the main hand"));
        // The draw time argument is capped at 400 ticks, so 401 is turned away by the argument
        // parser before the command runs.
        assertTrue(TestServer.run("/darkarms loose Dev 401").contains("Integer must not be more than 400"));
        // With no Slumber held, a swing flies no crescent.
        assertTrue(TestServer.run("/darkarms swing Dev right").contains("no crescent"));
        assertTrue(others(SlumberSlashEntity.class).isEmpty());
    }
}
