/*
 * Uses each Old One item through the test server's use command and checks what it leaves in the
 * world: gateways, broodlings, harm and drowsiness on a zombie, sleep, and a dropped key that
 * never ages. Each test stands in its own x column inside AREA, a box from x 17400 to 18000 and z
 * -40 to 60. The after-each step discards every non-player entity in that box, so summoned zombies
 * and spawned creatures never carry into the next test. standAt faces the player due south, which
 * is the direction the key steps along and where the zombies are summoned.
 */
package com.pelnovex.binding.oldone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.oldone.dreamer.DreamerItems;
import com.pelnovex.binding.oldone.mother.BroodlingEntity;
import com.pelnovex.binding.oldone.mother.MotherItems;
import com.pelnovex.binding.oldone.oldest.OldestItems;
import com.pelnovex.binding.oldone.yog.YogSnareEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OldOneItemsTest {
    /**
     * Wide enough in x for every test's column, from 17450 to 17850.
     */
    private static final AABB AREA = new AABB(17400, -80, -40, 18000, 40, 60);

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

    private static Zombie zombieAt(double x, double z) {
        TestServer.run("summon minecraft:zombie " + x + " -60 " + z);
        // getFirst returns the first zombie anywhere in AREA. That is the new one only because the
        // after-each step leaves no other zombie behind.
        return level().getEntitiesOfClass(Zombie.class, AREA).getFirst();
    }

    @AfterEach
    void clear() {
        // Players are kept, so the test player is never discarded.
        for (Entity e : level().getEntitiesOfClass(Entity.class, AREA, e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    @Test
    void keyOfTheGateStepsThePlayerWhereTheyLookThroughTwoGateways() {
        standAt(17450.5, 0.5);
        TestServer.run("give binding:key_of_the_gate");
        TestServer.run("use");
        // From z 0.5 the player ends at 24.5, 24 blocks further south along the look direction,
        // with x unchanged.
        assertEquals(24.5, player().getZ(), 0.1);
        assertEquals(17450.5, player().getX(), 0.1);
        // One snare entity is counted for each of the two gateways passed.
        assertEquals(2, level().getEntitiesOfClass(YogSnareEntity.class, AREA).size());
        assertTrue(player().getCooldowns().isOnCooldown(OldOneItems.KEY_OF_THE_GATE.get()));
    }

    @Test
    void broodSacLetsGoFourBroodlingsOwnedByTheUser() {
        standAt(17550.5, 0.5);
        TestServer.run("give binding:brood_sac");
        TestServer.run("use");
        var young = level().getEntitiesOfClass(BroodlingEntity.class, AREA);
        assertEquals(4, young.size());
        assertTrue(young.stream().allMatch(b -> player().getUUID().equals(b.getOwnerUUID())));
        assertTrue(player().getCooldowns().isOnCooldown(MotherItems.BROOD_SAC.get()));
    }

    @Test
    void heldBreathLetGoBlowsOutHurtingAndDrowsingTheEnemyAhead() {
        standAt(17650.5, 0.5);
        Zombie zombie = zombieAt(17650.5, 4.5);
        // With its AI off, the zombie stays put 4 blocks in front of the player.
        zombie.setNoAi(true);
        TestServer.run("give binding:held_breath");
        TestServer.run("use");
        // Using the breath only starts holding it, so there is no cooldown yet.
        assertFalse(player().getCooldowns().isOnCooldown(OldestItems.HELD_BREATH.get()));
        TestServer.tick(3);
        // Let go of the button early: the breath still blows out.
        player().releaseUsingItem();
        // The blow must take more than 5 health; the message shows how much health is left.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 5, "hurt: " + zombie.getHealth());
        assertTrue(zombie.hasEffect(Drowsy.EFFECT));
        assertTrue(player().getCooldowns().isOnCooldown(OldestItems.HELD_BREATH.get()));
    }

    @Test
    void lullabyShellBlownWholePutsTheEnemiesNearToSleep() {
        standAt(17750.5, 0.5);
        Mob zombie = zombieAt(17750.5, 6.5);
        TestServer.run("give binding:lullaby_shell");
        TestServer.run("use");
        // At 5 ticks the zombie is still awake. By 21 ticks the shell has been blown whole, and
        // sleep shows as the zombie's AI being turned off.
        TestServer.tick(5);
        assertFalse(zombie.isNoAi());
        TestServer.tick(16);
        assertTrue(zombie.isNoAi());
        assertTrue(player().getCooldowns().isOnCooldown(DreamerItems.LULLABY_SHELL.get()));
    }

    @Test
    void aDroppedSilverKeyNeverAgesAway() {
        standAt(17850.5, 0.5);
        TestServer.run("give binding:silver_key");
        // What the drop key does: the held stack leaves the inventory as an item in the world.
        ItemEntity key = player().drop(player().getInventory().removeItem(player().getInventory().selected, 1), true);
        TestServer.tick(3);
        assertTrue(key.isAlive());
        // -32768 is the age Minecraft gives an item that never despawns. After three ticks it is
        // still that value, so the age is not counting up.
        assertEquals(-32768, key.getAge());
    }
}
