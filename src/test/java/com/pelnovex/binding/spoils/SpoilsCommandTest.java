/*
 * Tests the /spoils command: give dresses the player in a named set and hands over its items, and
 * ink, hold and the dark subcommands start, ready, info, step, land, fall, star, drowse and song
 * each act on the player or on nearby creatures. fresh() moves the player to a fixed overworld
 * spot with an empty inventory and full health. tidy() discards nearby non-player entities, strips
 * armour, clears the inventory, waits for any ink to wear off, resets both sets of timers and
 * restores health.
 */
package com.pelnovex.binding.spoils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.kin.Drowsy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpoilsCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        TestServer.run("tp 5200 -60 5200");
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        player.serverLevel().getEntities(player, new AABB(player.blockPosition()).inflate(32, 128, 32),
                e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        player.getInventory().clearContent();
        // Checks every 20 ticks whether the player is still inked, giving up after 100 checks,
        // that is 2000 ticks.
        for (int i = 0; i < 100 && FathomPowers.inked(player); i++) {
            TestServer.tick(20);
        }
        // Both ready commands run, since the spoils timers and the dark timers are reset
        // separately.
        TestServer.run("/spoils ready");
        TestServer.run("/spoils dark ready");
        player.setHealth(player.getMaxHealth());
        TestServer.tick(1);
    }

    private LivingEntity zombie(int dx) {
        TestServer.run("summon minecraft:zombie " + (5200 + dx) + " -60 5200");
        // Returns the first zombie within 16 blocks, which is the one just summoned because tidy()
        // removed any others.
        return player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(player.blockPosition()).inflate(16)).get(0);
    }

    @Test
    void giveDressesThePlayerInTheSetAndHandsOverItsArms() {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(SpoilsItems.IRISGLASS_HELMET.get()));
        TestServer.run("/spoils give viscera");
        // The set named viscera puts four Heartstring pieces on the player.
        assertEquals(4, SpoilArmorItem.worn(player, Spoil.HEARTSTRING));
        assertEquals(1, player.getInventory().countItem(SpoilsItems.TITHE.get()));
        assertEquals(1, player.getInventory().countItem(SpoilsItems.HEARTSTRING_LASH.get()));
        // Alongside the armour: one tithe, one lash, six Heartstring items and two templates.
        assertEquals(6, player.getInventory().countItem(Spoil.HEARTSTRING.item()));
        assertEquals(2, player.getInventory().countItem(SpoilsItems.HEARTSTRING_TEMPLATE.get()));
        // The helmet worn before give goes into the inventory rather than being lost.
        assertEquals(1, player.getInventory().countItem(SpoilsItems.IRISGLASS_HELMET.get()), "the old helmet is kept");
    }

    @Test
    void inkHidesThePlayerAndReadyMakesItReadyAgain() {
        TestServer.run("/spoils give mire");
        TestServer.run("/spoils ink");
        assertTrue(FathomPowers.inked(player));
        long now = player.level().getGameTime();
        // Readiness.at gives the game time at which the named power may be used again, so a later
        // time means it is resting.
        assertTrue(Readiness.at(player, "binding_spoils_ink") > now);
        TestServer.run("/spoils ready");
        // Ready brings that time back to now or earlier.
        assertTrue(Readiness.at(player, "binding_spoils_ink") <= now);
    }

    @Test
    void infoReportsTheSetsWornAndTheTimers() {
        TestServer.run("/spoils give mire");
        TestServer.run("/spoils ink");
        String said = TestServer.run("/spoils info");
        // Each set is shown as pieces worn out of four; the mire set counts as fathom here.
        assertTrue(said.contains("Dev: irisglass 0/4 fathom 4/4 heartstring 0/4 firstdark 0/4"), said);
        // The ink is ready again in 30 seconds, and the player is hidden now.
        assertTrue(said.contains("| ink in 30 s (hidden now)"), said);
    }

    @Test
    void holdStopsTheHourForACreatureOnceThenRefuses() {
        LivingEntity zombie = zombie(3);
        assertTrue(TestServer.run("/spoils hold " + zombie.getStringUUID()).contains("The hour stops for"));
        zombie.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100));
        TestServer.tick(5);
        // Five ticks have passed but the 100-tick effect has not counted down, so the held
        // zombie's time is stopped.
        assertEquals(100, zombie.getEffect(MobEffects.GLOWING).getDuration(), "a held creature's time stands still");
        // The same creature cannot be held a second time.
        assertTrue(TestServer.run("/spoils hold " + zombie.getStringUUID()).contains("can't be held"));
        TestServer.run("summon minecraft:arrow 5205 -58 5200");
        Entity arrow = player.serverLevel().getEntities(player, new AABB(player.blockPosition()).inflate(16),
                e -> !(e instanceof LivingEntity)).get(0);
        assertTrue(TestServer.run("/spoils hold " + arrow.getStringUUID()).contains("Only something living can be held"));
        // An unknown set name gets a reply listing the four accepted names and dresses the player
        // in nothing.
        assertTrue(TestServer.run("/spoils give moon").contains("Which spoils? gate, mire, viscera or dark"));
        assertEquals(0, SpoilArmorItem.worn(player, Spoil.IRISGLASS));
    }

    @Test
    void darkStartBlastsWhatIsNearAndSpendsTheStart() {
        LivingEntity zombie = zombie(3);
        TestServer.run("/spoils dark start");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        // After start, its next ready time lies in the future.
        assertTrue(FirstdarkPowers.startAt(player) > player.level().getGameTime());
    }

    @Test
    void darkReadyMakesTheStartReady() {
        TestServer.run("/spoils dark start");
        TestServer.run("/spoils dark ready");
        assertTrue(FirstdarkPowers.startAt(player) <= player.level().getGameTime());
    }

    @Test
    void darkInfoReportsThePiecesWorn() {
        TestServer.run("/spoils give dark");
        // Taking off the chest piece leaves three of four worn, as the report shows.
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        String said = TestServer.run("/spoils dark info");
        assertTrue(said.contains("Dev: firstdark 3/4 (h-lb) | start ready | star ready | hp 20.0/20.0"), said);
    }

    @Test
    void darkStepLiftsOffAStarInTheAirOnce() {
        TestServer.run("/spoils give dark");
        // Twenty blocks over the standing height, so the player is in the air for the step.
        TestServer.run("tp 5200 -40 5200");
        TestServer.tick(1);
        assertTrue(TestServer.run("/spoils dark step").contains("Dev steps off a star"));
        // The step sets upward speed to exactly STEP_LIFT.
        assertEquals(FirstdarkPowers.STEP_LIFT, player.getDeltaMovement().y, 1e-9);
        // The step works only once while in the air; a second is refused.
        assertTrue(TestServer.run("/spoils dark step").contains("can't step now"));
    }

    @Test
    void darkLandHurtsWhatIsNear() {
        LivingEntity zombie = zombie(1);
        // A landing of 8 damages the zombie one block away.
        TestServer.run("/spoils dark land 8");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void darkFallCostsTheFallersHealth() {
        TestServer.run("/spoils dark fall 10");
        assertTrue(player.getHealth() < player.getMaxHealth());
        // The fall is paid in health, and the player's fall distance is reset to zero.
        assertEquals(0f, player.fallDistance);
    }

    @Test
    void darkStarCallsAStarDown() {
        TestServer.run("/spoils dark star 5210 -60 5200");
        // A box 256 blocks tall, enough to catch the called star while it is still high up.
        assertFalse(player.serverLevel().getEntitiesOfClass(CalledStarEntity.class,
                new AABB(player.blockPosition()).inflate(32, 256, 32)).isEmpty());
    }

    @Test
    void darkDrowseMakesACreatureDrowsierEachTime() {
        LivingEntity zombie = zombie(3);
        TestServer.run("/spoils dark drowse " + zombie.getStringUUID());
        assertNotNull(zombie.getEffect(Drowsy.EFFECT));
        // The first drowse gives amplifier 0; the next raises it to 1, one level each time.
        assertEquals(0, zombie.getEffect(Drowsy.EFFECT).getAmplifier());
        TestServer.run("/spoils dark drowse " + zombie.getStringUUID());
        assertEquals(1, zombie.getEffect(Drowsy.EFFECT).getAmplifier());
    }

    @Test
    void darkSongLullsHostilesNear() {
        LivingEntity zombie = zombie(2);
        TestServer.run("/spoils dark song");
        // A single song reaches the zombie two blocks off and makes it drowsy.
        assertNotNull(zombie.getEffect(Drowsy.EFFECT));
    }
}
