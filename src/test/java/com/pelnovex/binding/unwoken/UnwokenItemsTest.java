/*
 * Checks the mod's mask, crook, clapper, great bell and pinned eye by driving a shared test server
 * with console-style commands, then reading the live player's slots, cooldowns and effects. Each
 * test stands at its own x inside AREA, so summoned mobs from different tests stay apart. After
 * each test, clear() discards every non-player entity in AREA.
 */
package com.pelnovex.binding.unwoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.unwoken.great.carillon.CarillonItems;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdCrookItem;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdItems;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UnwokenItemsTest {
    /**
     * Spans x 16400 to 16800 and y -80 to 40, so it holds every spot a test stands at (x 16420 to
     * 16760) and every mob summoned there.
     */
    private static final AABB AREA = new AABB(16400, -80, -40, 16800, 40, 40);

    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * Teleports to floor height -60 and sets yaw and pitch to zero, so the player looks level
     * toward +Z. The tests then summon their targets at a larger z on the same x, straight ahead.
     */
    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        player().setYRot(0);
        player().setXRot(0);
    }

    /**
     * Returns the first non-player living entity in AREA whose type string contains the given
     * text. getFirst throws on an empty list, so a summon that did not appear fails the test right
     * there.
     */
    private static LivingEntity only(String type) {
        return level().getEntitiesOfClass(LivingEntity.class, AREA,
                e -> !(e instanceof Player) && e.getType().toString().contains(type)).getFirst();
    }

    /**
     * Without this, a villager left by one test could be the one only() finds in the next.
     */
    @AfterEach
    void clear() {
        for (Entity e : level().getEntitiesOfClass(Entity.class, AREA, e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    @Test
    void maskIsPutOnTheHeadByUseAndMakesAStillWearerDrowsy() {
        standAt(16420.5, 0.5);
        TestServer.run("give binding:unwoken_mask");
        TestServer.run("use");
        assertTrue(player().getItemBySlot(EquipmentSlot.HEAD).is(UnwokenItems.MASK.get()));
        assertTrue(player().getMainHandItem().isEmpty());
        // Its price: a wearer who stands still for some five seconds grows drowsy.
        TestServer.tick(60);
        // At 20 ticks a second, 60 ticks (3 s) is too soon and 130 ticks in all (6.5 s) is enough,
        // which brackets the roughly five-second threshold.
        assertFalse(player().hasEffect(Drowsy.EFFECT));
        TestServer.tick(70);
        assertTrue(player().hasEffect(Drowsy.EFFECT));
    }

    @Test
    void crookReelsTheLookedAtCreatureInButNotAHeavyOneAndItsBlowDrowses() {
        standAt(16500.5, 0.5);
        TestServer.run("give binding:dreamherd_crook");
        // With nothing in sight, use gives PASS. With the ghast six blocks ahead it gives FAIL,
        // and the next check shows the refusal set no cooldown.
        assertTrue(TestServer.run("use").contains("PASS"));
        TestServer.run("summon minecraft:ghast 16500.5 -60 6.5");
        assertTrue(TestServer.run("use").contains("FAIL"));
        assertFalse(player().getCooldowns().isOnCooldown(DreamherdItems.CROOK.get()));
        only("ghast").discard();
        TestServer.run("summon minecraft:villager 16500.5 -60 8.5");
        LivingEntity villager = only("villager");
        TestServer.run("use");
        // The villager starts 8 blocks ahead on +Z, so a z velocity below -0.5 means it was pulled
        // back toward the player.
        assertTrue(villager.getDeltaMovement().z < -0.5, "pulled toward the player: " + villager.getDeltaMovement());
        assertTrue(player().getCooldowns().isOnCooldown(DreamherdItems.CROOK.get()));
        // A reel that lands also lays one level of drowsiness on the one who used the crook.
        assertEquals(1, Drowsy.depth(player()));
        // Puts the villager 2 blocks ahead and stills it so the attack command reaches it; that
        // blow is what drowses it.
        villager.moveTo(16500.5, -60, 2.5, 0f, 0f);
        villager.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        TestServer.run("attack minecraft:villager");
        assertEquals(1, Drowsy.depth(villager));
    }

    @Test
    void aSecondCrookUseWithinItsCooldownIsRefusedAndReelsNothing() {
        standAt(16550.5, 0.5);
        TestServer.run("give binding:dreamherd_crook");
        TestServer.run("summon minecraft:villager 16550.5 -60 8.5");
        // The first use reels and answers CONSUME, which starts the cooldown. The fresh villager
        // summoned next means only the cooldown can explain a refusal.
        assertTrue(TestServer.run("use").contains("CONSUME"));
        only("villager").discard();
        TestServer.run("summon minecraft:villager 16550.5 -60 8.5");
        LivingEntity villager = only("villager");
        assertTrue(TestServer.run("use").contains("PASS"));
        // PASS together with zero z velocity shows the refused use pulled nothing.
        assertEquals(0, villager.getDeltaMovement().z);
        // After waiting out COOLDOWN ticks and putting the villager back in place, the same use is
        // accepted again.
        TestServer.tick(DreamherdCrookItem.COOLDOWN);
        villager.moveTo(16550.5, -60, 8.5, 0f, 0f);
        assertTrue(TestServer.run("use").contains("CONSUME"));
    }

    @Test
    void clapperTollsOnlyOnAFullyChargedBlowAndDrowsesTheWielder() {
        standAt(16600.5, 0.5);
        TestServer.run("give binding:carillon_clapper");
        TestServer.run("summon minecraft:iron_golem 16600.5 -60 2.5");
        // Waiting 30 ticks lets the attack strength recharge fully before the first blow. The
        // second blow follows at once, uncharged, and must leave no drowsiness.
        TestServer.tick(30);
        TestServer.run("attack minecraft:iron_golem");
        assertEquals(1, Drowsy.depth(player()));
        // Clears the effect so a zero depth after the second blow cannot be left over from the
        // first.
        player().removeEffect(Drowsy.EFFECT);
        TestServer.run("attack minecraft:iron_golem");
        assertEquals(0, Drowsy.depth(player()));
        assertTrue(CarillonItems.CLAPPER.get() == player().getMainHandItem().getItem());
    }

    @Test
    void greatBellRungByHandRefusesOneWhoseFloorCarriesNotTheTokens() {
        standAt(16700.5, 20.5);
        TestServer.run("setblock 16700 -60 22 binding:great_bell");
        TestServer.run("/unwoken faced Dev");
        // Using the bell on a floor without the tokens is refused with the "refused.empty" message
        // key.
        assertTrue(TestServer.run("useon 16700 -60 22").contains("message.binding.unwoken.rite.refused.empty"));
        // The rope swings once: a ring mashed straight after is not heard.
        assertFalse(TestServer.run("useon 16700 -60 22").contains("message.binding.unwoken.rite"));
        // Removes the bell so the block does not stay in the world for later tests.
        TestServer.run("setblock 16700 -60 22 minecraft:air");
    }

    @Test
    void pinnedEyeWornRefusesDrowsinessAndRegeneration() {
        standAt(16760.5, 0.5);
        // With the eye in the head slot, both effects are turned away as they are added. With the
        // slot emptied, drowsiness takes hold again, which ties the refusal to wearing the eye.
        player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(SleeplessItems.PINNED_EYE.get()));
        player().addEffect(new MobEffectInstance(Drowsy.EFFECT, 200, 0));
        player().addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
        assertFalse(player().hasEffect(Drowsy.EFFECT));
        assertFalse(player().hasEffect(MobEffects.REGENERATION));
        player().setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        player().addEffect(new MobEffectInstance(Drowsy.EFFECT, 200, 0));
        assertTrue(player().hasEffect(Drowsy.EFFECT));
    }
}
