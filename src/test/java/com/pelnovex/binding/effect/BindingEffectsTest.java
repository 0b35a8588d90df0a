/*
 * Checks two status effects by what they do to the world over a few ticks: Uplift on one of two
 * zombies summoned 30 blocks above the player, measured against the other, and Magnetism on the
 * player, measured against a stick dropped about six blocks away. Each test discards what it
 * spawned before asserting, so a failed assertion leaves nothing behind.
 */
package com.pelnovex.binding.effect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BindingEffectsTest {
    @Test
    void upliftCarriesItsBearerUpward() {
        TestServer.run("tp 10100 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("summon minecraft:zombie 10104 -30 10010");
        TestServer.run("summon minecraft:zombie 10108 -30 10010");
        LivingEntity lifted = zombieAt(player, 10104);
        LivingEntity plain = zombieAt(player, 10108);
        lifted.addEffect(new MobEffectInstance(ModEffects.UPLIFT, 200, 0));
        TestServer.tick(20);
        double liftedY = lifted.getY();
        double plainY = plain.getY();
        lifted.discard();
        plain.discard();
        // Both zombies start at Y -30 and fall for 20 ticks; the lifted one must end above its
        // start and more than 5 blocks above the plain one.
        assertTrue(liftedY > -30 && liftedY > plainY + 5, liftedY + " vs " + plainY);
    }

    private static LivingEntity zombieAt(ServerPlayer player, int x) {
        // Searches a small box around the given x, from Y -31 to -28 near Z 10010, and takes the
        // first living entity; getFirst fails the test if none is there.
        return (LivingEntity) player.level().getEntities(player, new AABB(x - 1, -31, 10009, x + 2, -28, 10012),
                e -> e instanceof LivingEntity).getFirst();
    }

    @Test
    void magnetismPullsADroppedItemTowardTheBearer() {
        TestServer.run("tp 10110 -60 10010");
        ServerPlayer player = TestServer.get().player();
        ItemEntity item = new ItemEntity(player.level(), 10116.5, -60, 10010.5, new ItemStack(Items.STICK));
        // Zeroed velocity, so any motion toward the player comes from the effect and not from a
        // spawn toss.
        item.setDeltaMovement(0, 0, 0);
        item.setNoPickUpDelay();
        player.level().addFreshEntity(item);
        double before = item.distanceTo(player);
        player.addEffect(new MobEffectInstance(ModEffects.MAGNETISM, 200, 0));
        TestServer.tick(5);
        // Counts as pulled if the item was picked up and removed, or if it came more than a block
        // closer within 5 ticks.
        boolean pulled = item.isRemoved() || item.distanceTo(player) < before - 1;
        player.level().getEntities(player, new AABB(player.blockPosition()).inflate(10), e -> e instanceof ItemEntity)
                .forEach(Entity::discard);
        assertTrue(pulled);
    }
}
