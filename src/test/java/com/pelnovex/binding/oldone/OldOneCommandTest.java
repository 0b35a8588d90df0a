/*
 * Runs the /oldone dev commands that work without a fight under way, and checks each one against
 * the world, the player's inventory or the stored state it changes. standAt teleports to floor
 * level -60, faces due south and level, and ticks once so the move is in place before a command
 * reads where the player looks. carried sums one item over every inventory slot, so the give
 * commands are checked as a count rising by one, whatever slot the item lands in. The last test
 * drives the boss commands with no Gate or hall nearby, so each must answer with its refusal.
 */
package com.pelnovex.binding.oldone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.oldone.dreamer.Loudness;
import com.pelnovex.binding.oldone.dreamer.Lucid;
import com.pelnovex.binding.oldone.oldest.OldestTuning;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class OldOneCommandTest {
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
        TestServer.tick(1);
    }

    private static int carried(Item item) {
        int n = 0;
        // getContainerSize spans the main, armour and offhand slots, so an item anywhere is
        // counted.
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) {
            if (player().getInventory().getItem(i).is(item)) {
                n += player().getInventory().getItem(i).getCount();
            }
        }
        return n;
    }

    @Test
    void keyGivesThePlayerTheSilverKey() {
        int before = carried(OldOneItems.SILVER_KEY.get());
        assertTrue(TestServer.run("/oldone key").contains("Gave Dev the Silver Key"));
        assertEquals(before + 1, carried(OldOneItems.SILVER_KEY.get()));
    }

    @Test
    void forgeSetsAFormingKeyOverTheAltarLookedAt() {
        standAt(7000.5, 7100.5);
        // Pitch 90 looks straight down, at the block under the feet at y -61: the altar the key
        // forms over.
        player().setXRot(90);
        String said = TestServer.run("/oldone forge");
        assertTrue(said.contains("The Silver Key is forming over 7000, -61, 7100"), said);
        // The search box is the block at y -58 grown by two on every side, covering y -60 to -55
        // above the altar.
        List<ItemEntity> keys = level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(7000, -58, 7100)).inflate(2),
                e -> e.getItem().is(OldOneItems.SILVER_KEY.get()));
        assertEquals(1, keys.size());
        // Discarded so the floating key does not stay in the world for later tests.
        keys.get(0).discard();
        // Pitch -90 looks straight up, so the look finds no block within 16 and the command
        // refuses.
        player().setXRot(-90);
        assertTrue(TestServer.run("/oldone forge").contains("Look at a block (the altar) within 16 blocks"));
        player().setXRot(0);
    }

    @Test
    void recordListsWhichOldOnesThePlayerHasClosedOut() {
        OldOneRecord record = OldOneRecord.get(TestServer.get().server());
        // Marking a win first makes sure the Mother appears in the record.
        record.markWon(player().getUUID(), OldOne.MOTHER);
        String said = TestServer.run("/oldone record Dev");
        assertTrue(said.startsWith("Dev has closed out: "), said);
        // The count is read back from the record because markWon may have been called before, so
        // it is not fixed at 1.
        assertTrue(said.contains(OldOne.MOTHER.titleKey() + " x" + record.wins(player().getUUID(), OldOne.MOTHER)), said);
    }

    @Test
    void hallHeartGivesTheHeartOfTheMaw() {
        int before = carried(ModItems.HEART_OF_THE_MAW.get());
        TestServer.run("/oldone hall heart");
        assertEquals(before + 1, carried(ModItems.HEART_OF_THE_MAW.get()));
    }

    @Test
    void hallLoudSetsHowLoudAPlayerIs() {
        assertTrue(TestServer.run("/oldone hall loud Dev 40").contains("Dev's loudness: 40"));
        // Loudness is a float, so the comparison allows a small delta.
        assertEquals(40.0F, Loudness.of(player()), 0.01F);
    }

    @Test
    void hallLucidMakesThePlayerLucid() {
        TestServer.run("/oldone hall lucid");
        assertTrue(Lucid.is(player()));
    }

    @Test
    void hallBreakBreaksTheBlockThroughThePlayersGameMode() {
        standAt(7020.5, 7100.5);
        // Flag 3 places the block with neighbour updates and a send to clients. The block is two
        // blocks south of the player, in the direction they face.
        level().setBlock(new BlockPos(7020, -60, 7102), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // The reply names the player and then the block, so only that prefix is checked.
        assertTrue(TestServer.run("/oldone hall break 7020 -60 7102").contains("Dev broke the"));
        assertTrue(level().getBlockState(new BlockPos(7020, -60, 7102)).isAir());
    }

    @Test
    void oldestTuneSetsListsAndResetsItsNumbers() {
        try {
            assertTrue(TestServer.run("/oldone oldest tune health 500").contains("health = 500.0"));
            // Values are held as text, so 500 reads back as '500.0'.
            assertEquals("500.0", OldestTuning.get().value("health"));
            assertTrue(TestServer.run("/oldone oldest tune list").contains("health=500.0 "));
            assertTrue(TestServer.run("/oldone oldest tune nonsense 1").contains("No number called nonsense"));
            TestServer.run("/oldone oldest tune reset");
            // After reset, health matches DEFAULT again.
            assertEquals(OldestTuning.DEFAULT.value("health"), OldestTuning.get().value("health"));
        } finally {
            // Resetting in finally restores the tuning even if an assertion fails, so a changed
            // health never reaches other tests.
            OldestTuning.reset();
        }
    }

    @Test
    void bossCommandsRefuseWithNoOldOneToActOn() {
        // At x 8900 in the overworld there is no Gate, so the phase, attack and info commands find
        // none within 256 blocks.
        standAt(8900.5, 7100.5);
        assertTrue(TestServer.run("/oldone gate open").contains("Not in the End of Times"));
        assertTrue(TestServer.run("/oldone gate empty").contains("Not in the End of Times"));
        assertTrue(TestServer.run("/oldone phase 2").contains("No Gate open within 256 blocks"));
        assertTrue(TestServer.run("/oldone attack gaze").contains("No Gate open within 256 blocks"));
        assertTrue(TestServer.run("/oldone info").contains("No Gate open within 256 blocks"));
        // 4 exceeds the phase argument's bound of 3, so Brigadier rejects it before any Gate is
        // searched for.
        assertTrue(TestServer.run("/oldone phase 4").contains("Integer must not be more than 3"));
        assertTrue(TestServer.run("/oldone hall leave").contains("Not in a Sunken Hall"));
    }
}
