/*
 * Puts eldritch-enchanted gear on the test player and checks each mark by what it does: a sword's
 * hits on summoned zombies, a bow's shot and its health cost, and armour that changes effect
 * durations or reacts to a creature's wound. Setup stands the player at a fixed spot facing yaw 0
 * and pitch 0. Teardown stops any bow draw, clears the chest and leg slots, and discards every
 * non-player entity within 32 blocks.
 */
package com.pelnovex.binding.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The eldritch marks at work on the gear that carries them: a blade swung, a bow drawn, armour worn. */
class EldritchGearTest {
    private static final int X = 14300, Z = 14300;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        // Yaw 0 faces +Z, where the zombies are summoned, so the swings and the bow shot go their
        // way.
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        player.stopUsingItem();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        others().forEach(Entity::discard);
        TestServer.tick(1);
    }

    private List<Entity> others() {
        return player.serverLevel().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(32),
                e -> !(e instanceof ServerPlayer));
    }

    private ItemStack marked(ItemStack stack, Eldritch mark, int level) {
        // Enchants the stack in place through its registry holder; orElseThrow fails the test if
        // the mark is not registered.
        stack.enchant(mark.holder(player.registryAccess()).orElseThrow(), level);
        return stack;
    }

    private Zombie zombie(double x, double z) {
        TestServer.run("summon minecraft:zombie " + x + " -60 " + z);
        // A 0.2-wide box around the exact summon point picks the zombie just made, and with its AI
        // off it stays put.
        Zombie zombie = player.serverLevel().getEntitiesOfClass(Zombie.class, new AABB(x - 0.1, -61, z - 0.1, x + 0.1, -58, z + 0.1)).get(0);
        zombie.setNoAi(true);
        return zombie;
    }

    @Test
    void thirstDrinksOnAStrongSwingOnly() {
        zombie(X + 0.5, Z + 1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, marked(new ItemStack(Items.DIAMOND_SWORD), Eldritch.THIRST, 3));
        // A food level of 10 is below what vanilla needs for natural regeneration, so only Thirst
        // can raise health from 10.
        player.getFoodData().setFoodLevel(10);
        player.setHealth(10f);
        // 20 ticks let the attack strength recharge fully before the first swing.
        TestServer.tick(20);
        TestServer.run("attack minecraft:zombie");
        // A full-strength swing raises health from 10 to 11.
        assertEquals(11f, player.getHealth(), 1e-4);
        TestServer.tick(11);
        // Resets attack strength to zero, so the next swing is a weak one.
        player.resetAttackStrengthTicker();
        TestServer.run("attack minecraft:zombie");
        assertEquals(11f, player.getHealth(), 1e-4, "a weak swing drinks nothing");
    }

    @Test
    void knellSlowsTheStruckAndTheFoesAroundIt() {
        Zombie struck = zombie(X + 0.5, Z + 1.5);
        Zombie near = zombie(X + 2.5, Z + 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, marked(new ItemStack(Items.DIAMOND_SWORD), Eldritch.KNELL, 1));
        TestServer.tick(20);
        TestServer.run("attack minecraft:zombie");
        assertTrue(struck.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(near.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void bloodshotLoosesABloodArrowForHealthButNotBelowTheFloor() {
        Zombie mark = zombie(X + 0.5, Z + 4.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, marked(new ItemStack(Items.BOW), Eldritch.BLOODSHOT, 1));
        float before = player.getHealth();
        TestServer.run("use");
        TestServer.tick(25);
        player.releaseUsingItem();
        // Drawing for 25 ticks and releasing costs exactly BLOODSHOT_COST health.
        assertEquals(before - Bows.BLOODSHOT_COST, player.getHealth(), 1e-4);
        TestServer.tick(10);
        // Within 10 ticks the arrow crosses the four blocks to the zombie and leaves Bleeding on
        // it.
        assertTrue(mark.hasEffect(ModEffects.BLEEDING));

        mark.discard();
        player.getFoodData().setFoodLevel(10);
        // At the floor the shot is refused: health stays put and no arrow appears within 4 blocks.
        player.setHealth(Bows.BLOODSHOT_FLOOR);
        TestServer.run("use");
        TestServer.tick(25);
        player.releaseUsingItem();
        assertEquals(Bows.BLOODSHOT_FLOOR, player.getHealth(), 1e-4);
        assertTrue(player.serverLevel().getEntitiesOfClass(AbstractArrow.class, new AABB(player.blockPosition()).inflate(4)).isEmpty());
    }

    @Test
    void numbShortensAndSteepedLengthensEffectsOnTheWearer() {
        player.setItemSlot(EquipmentSlot.CHEST, marked(new ItemStack(Items.DIAMOND_CHESTPLATE), Eldritch.NUMB, 2));
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 600));
        // Numb at level 2 halves the 600 ticks to 300.
        assertEquals(300, player.getEffect(MobEffects.POISON).getDuration());
        player.removeAllEffects();
        player.setItemSlot(EquipmentSlot.CHEST, marked(new ItemStack(Items.DIAMOND_CHESTPLATE), Eldritch.STEEPED, 1));
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 600));
        // Steeped at level 1 stretches the 600 ticks to 780, 30 percent longer.
        assertEquals(780, player.getEffect(MobEffects.POISON).getDuration());
    }

    @Test
    void skittishBoltsWhenACreatureWounds() {
        Zombie biter = zombie(X + 0.5, Z + 1.5);
        player.setItemSlot(EquipmentSlot.LEGS, marked(new ItemStack(Items.DIAMOND_LEGGINGS), Eldritch.SKITTISH, 1));
        player.hurt(player.damageSources().generic(), 2f);
        // Generic damage has no attacker, so it must not trigger the bolt.
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED), "a wound from nothing is no reason to bolt");
        // Clears the hurt immunity left by the first hit, so the zombie's hit lands.
        player.invulnerableTime = 0;
        biter.doHurtTarget(player);
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
    }
}
