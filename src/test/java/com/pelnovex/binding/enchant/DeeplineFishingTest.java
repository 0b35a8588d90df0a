package com.pelnovex.binding.enchant;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.deep.kin.SinkerEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A Deepline rod cast into water and reeled in after a bite: the catch it lands is swapped for the deep's. */
class DeeplineFishingTest {
    /** The reels take most of a day: the clock is put back after, as the later tests expect it. */
    private final long dayTime = TestServer.get().server().overworld().getDayTime();

    @AfterEach
    void tidy() {
        ServerPlayer player = TestServer.get().player();
        player.server.overworld().setDayTime(dayTime);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestServer.run("fill 6397 -61 6402 6403 -61 6410 minecraft:grass_block");
        TestServer.run("setblock 6400 -60 6400 minecraft:air");
        player.level().getEntities(player, new AABB(player.blockPosition()).inflate(24), e -> !(e instanceof Player)).forEach(e -> e.discard());
    }

    @Test
    void aDeeplineRodsReelPostsTheCatchThatDeeplineSwaps() {
        ServerPlayer player = TestServer.get().player();
        // Dev on a block at the edge of a pond dug into the ground, so the catch flies up to Dev.
        TestServer.run("setblock 6400 -60 6400 minecraft:stone");
        TestServer.run("tp 6400.5 -59 6400.5");
        player.setYRot(0f);
        player.setXRot(0f);
        TestServer.run("fill 6397 -61 6402 6403 -61 6410 minecraft:water");
        ItemStack rod = new ItemStack(Items.FISHING_ROD);
        rod.enchant(Eldritch.DEEPLINE.holder(player.registryAccess()).orElseThrow(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        // Each reel lands a cod, unless Deepline swaps the catch for the deep's loot (a book) or a Sinker's bite.
        int reels = 0;
        boolean cod = false;
        boolean swapped = false;
        while (reels++ < 20 && !(cod && swapped)) {
            int before = player.getInventory().countItem(Items.COD);
            TestServer.run("use");
            TestServer.tick(640);
            String said = TestServer.run("use");
            TestServer.tick(40);
            // A Sinker that bit hunts the angler by sound: it is sent off before the next cast.
            player.level().getEntitiesOfClass(SinkerEntity.class, new AABB(player.blockPosition()).inflate(24)).forEach(e -> e.discard());
            if (player.getInventory().countItem(Items.COD) > before) {
                cod = true;
            } else {
                swapped |= said.contains("message.binding.deepline.bite") || player.getInventory().countItem(Items.ENCHANTED_BOOK) > 0
                        || player.getInventory().countItem(Items.BOOK) > 0;
            }
        }
        assertTrue(cod && swapped, "a cod: " + cod + ", swapped: " + swapped + " in " + reels + " reels");
    }
}
