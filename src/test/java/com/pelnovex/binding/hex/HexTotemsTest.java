/*
 * Checks hex totems set at the four corners of a square six blocks on a side, with the player
 * standing at its middle. Each totem is bound through HexTotemItem.bind and placed by running
 * useon on the block below a corner, so every totem stands at y -60. After 40 ticks the test reads
 * the effects: a square of three totems lays nothing, and four totems close a circle. Each test
 * clears the corner blocks in a finally, so the square doesn't linger into other tests even when
 * an assertion fails.
 */
package com.pelnovex.binding.hex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.item.HexTotemItem;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class HexTotemsTest {
    @Test
    void fourBoundTotemsCloseACircleThatLaysTheBlessingOnThePlayerInsideThreeDoNot() {
        TestServer.run("tp 10503.5 -60 10013.5");
        ServerPlayer player = TestServer.get().player();
        int[][] corners = {{10500, 10010}, {10506, 10010}, {10506, 10016}, {10500, 10016}};
        // Bound to SWIFTNESS at 1; the closed circle is then expected to give Speed with amplifier
        // 1.
        ItemStack bound = HexTotemItem.bind(new ItemStack(ModItems.HEX_TOTEM.get()), Bindings.SWIFTNESS, 1);
        try {
            for (int i = 0; i < 3; i++) {
                // Each placement gets its own copy, so the bound template stack is never spent by
                // placing.
                player.setItemInHand(InteractionHand.MAIN_HAND, bound.copy());
                TestServer.run("useon " + corners[i][0] + " -61 " + corners[i][1]);
            }
            TestServer.tick(40);
            // With one corner open, 40 ticks pass and still no Speed has been laid.
            assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
            player.setItemInHand(InteractionHand.MAIN_HAND, bound.copy());
            TestServer.run("useon " + corners[3][0] + " -61 " + corners[3][1]);
            TestServer.tick(40);
            assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
            assertEquals(1, player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
            // Once the circle closes, the totem at the first corner reports GLOW 1.
            assertEquals(1, player.level().getBlockState(new BlockPos(10500, -60, 10010)).getValue(HexTotemBlock.GLOW));
        } finally {
            for (int[] c : corners) {
                player.level().setBlock(new BlockPos(c[0], -60, c[1]), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void aCurseCircleTakesTheCreatureInsideButACarriedWardTurnsItAsideForThePlayer() {
        TestServer.run("tp 10523.5 -60 10013.5");
        ServerPlayer player = TestServer.get().player();
        int[][] corners = {{10520, 10010}, {10526, 10010}, {10526, 10016}, {10520, 10016}};
        // The first zombie stands well outside the square, at 10530, 10030; it is made the owner
        // of every totem below.
        TestServer.run("summon minecraft:zombie 10530 -60 10030");
        // The second zombie stands inside the square, between the corners.
        TestServer.run("summon minecraft:zombie 10522.5 -60 10012.5");
        LivingEntity owner = zombieNear(player, 10530, 10030);
        LivingEntity inside = zombieNear(player, 10522, 10012);
        ItemStack bound = HexTotemItem.bind(new ItemStack(ModItems.HEX_TOTEM.get()), Bindings.SLUGGISH, 1);
        try {
            for (int[] c : corners) {
                player.setItemInHand(InteractionHand.MAIN_HAND, bound.copy());
                TestServer.run("useon " + c[0] + " -61 " + c[1]);
                ((HexTotemBlockEntity) player.level().getBlockEntity(new BlockPos(c[0], -60, c[1]))).setOwner(owner);
            }
            // The ward only has to be carried in the inventory, not held, for the player to be
            // spared.
            TestServer.run("give binding:hex_ward");
            TestServer.tick(40);
            // The creature inside takes Slowness from the SLUGGISH circle, while the player inside
            // does not.
            assertTrue(inside.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
            assertFalse(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
            // Turning the curse aside costs the ward one point of wear.
            assertEquals(1, HexWardItem.find(player).getDamageValue());
        } finally {
            owner.discard();
            inside.discard();
            for (int[] c : corners) {
                player.level().setBlock(new BlockPos(c[0], -60, c[1]), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Searches a box from one block before to two past the given x and z, and from y -61 to -58,
     * skipping players; getFirst throws if no creature is found there.
     */
    private static LivingEntity zombieNear(ServerPlayer player, int x, int z) {
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(x - 1, -61, z - 1, x + 2, -58, z + 2),
                e -> !(e instanceof ServerPlayer)).getFirst();
    }
}
