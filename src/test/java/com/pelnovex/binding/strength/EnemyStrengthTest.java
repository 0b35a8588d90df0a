/*
 * Checks that the enemy scaling from StrengthConfig leaves a creature that EnemyStrength counts as
 * a boss untouched, while an ordinary enemy is scaled. The carillon must keep
 * CarillonEntity.BASE_HEALTH at full health and land its hits as given. A mire stalker's maximum
 * health and damage taken by the player must carry the configured factors. The creatures are
 * summoned far apart at y -60 and found again by their type id.
 */
package com.pelnovex.binding.strength;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.unwoken.great.carillon.CarillonEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class EnemyStrengthTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /** Summons the creature at x -60 z and returns it. */
    private static LivingEntity summon(String type, int x, int z) {
        TestServer.run("summon " + type + " " + x + " -60 " + z);
        // The box runs from one block around the summon point up to y -50, and the filter compares
        // the registry id, so the first living entity of exactly that type is returned; get(0)
        // throws if none spawned.
        return player().level().getEntitiesOfClass(LivingEntity.class, new AABB(x - 1, -61, z - 1, x + 2, -50, z + 2),
                e -> EntityType.getKey(e.getType()).toString().equals(type)).get(0);
    }

    @Test
    void theGreatOnesKeepTheirDesignedHealthWhileTheEnemiesGetTheirShare() {
        LivingEntity carillon = summon("binding:carillon", 21000, 21000);
        LivingEntity stalker = summon("binding:mire_stalker", 21000, 21040);
        assertTrue(EnemyStrength.isBoss(carillon));
        assertEquals(CarillonEntity.BASE_HEALTH, carillon.getMaxHealth(), 1e-6);
        assertEquals(carillon.getMaxHealth(), carillon.getHealth(), 1e-6);
        // Expected maximum health is the attribute base times enemyHealth(); for example, a base
        // of 20 with a factor of 1.5 must read 30.
        assertEquals(stalker.getAttributeBaseValue(Attributes.MAX_HEALTH) * StrengthConfig.enemyHealth(), stalker.getMaxHealth(), 1e-4);
        carillon.discard();
        stalker.discard();
    }

    @Test
    void aGreatOnesBlowsLandAsDesignedWhileAnEnemysAreScaled() {
        TestServer.run("tp 21000 -60 21080");
        LivingEntity carillon = summon("binding:carillon", 21000, 21090);
        LivingEntity stalker = summon("binding:mire_stalker", 21000, 21120);
        player().hurt(player().damageSources().mobAttack(carillon), 4);
        // A 4-point mob attack credited to the carillon must cost exactly 4 health.
        assertEquals(player().getMaxHealth() - 4, player().getHealth(), 1e-4);
        player().setHealth(player().getMaxHealth());
        // Zeroing invulnerableTime lets the second hit land at once rather than being swallowed by
        // the hurt cooldown the first hit set.
        player().invulnerableTime = 0;
        player().hurt(player().damageSources().mobAttack(stalker), 4);
        // The same 4-point hit from the stalker must cost 4 × enemyDamage().
        assertEquals(player().getMaxHealth() - 4 * StrengthConfig.enemyDamage(), player().getHealth(), 1e-4);
        carillon.discard();
        stalker.discard();
    }
}
