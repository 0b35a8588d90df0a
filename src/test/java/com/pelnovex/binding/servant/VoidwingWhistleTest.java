/*
 * Summons a Voidwing, waits until it has arrived, and folds it into the whistle by calling the
 * item's entity interaction directly, as a right click would. One test then uses the full whistle
 * on a block and expects the wing to reappear there; the other drops it into lava and expects the
 * item to survive. wings() counts only live wings of this player, and tidy() clears all servants
 * after each test.
 */
package com.pelnovex.binding.servant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The voidwing whistle in the hand: a wing folded into it by a right click, then unfolded onto the ground. */
class VoidwingWhistleTest {
    /**
     * A spot of its own, apart from the coordinates the other test classes use.
     */
    private static final int X = 14500, Z = 14500;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        TestServer.run("/servant clear");
        TestServer.tick(20);
    }

    private List<VoidwingEntity> wings() {
        return player.serverLevel().getEntitiesOfClass(VoidwingEntity.class, new AABB(player.blockPosition()).inflate(16, 400, 16),
                w -> w.isOwnedBy(player) && !w.isRemoved());
    }

    /** Summons a wing and folds it into the whistle, which is left in the main hand. */
    private void foldAWing() {
        TestServer.run("/servant voidwing");
        VoidwingEntity wing = wings().get(0);
        // Waits up to 400 ticks for the wing to finish arriving; the cap ends the loop, and the
        // assertion after it fails the test if the wing is still arriving.
        for (int i = 0; i < 400 && wing.arriving(); i++) {
            TestServer.tick(1);
        }
        assertFalse(wing.arriving());
        int slot = player.getInventory().findSlotMatchingItem(new ItemStack(ServantItems.VOIDWING_WHISTLE.get()));
        // Selecting the whistle's slot makes it the main-hand item for the interaction below.
        player.getInventory().selected = slot;
        ItemStack whistle = player.getMainHandItem();

        // a right click on the wing with the whistle in hand
        whistle.interactLivingEntity(player, wing, InteractionHand.MAIN_HAND);
        TestServer.tick(1);
        // FOLDED on the stack marks a whistle holding a wing, and the wing itself is gone from the
        // world.
        assertTrue(player.getMainHandItem().has(ServantComponents.FOLDED.get()));
        assertTrue(wings().isEmpty());
    }

    @Test
    void aWingFoldsIntoTheWhistleAndUnfoldsWhereItIsUsed() {
        foldAWing();
        // Uses the whistle on the floor block three east; the wing should unfold on top of it.
        TestServer.run("useon " + (X + 3) + " -61 " + Z);
        TestServer.tick(1);
        // Unfolding empties the whistle again.
        assertFalse(player.getMainHandItem().has(ServantComponents.FOLDED.get()));
        assertEquals(1, wings().size());
        // A squared distance below 4 puts the wing within 2 blocks of the centre of the space over
        // the clicked block.
        assertTrue(wings().get(0).distanceToSqr(X + 3.5, -60, Z + 0.5) < 4);
    }

    @Test
    void aFullWhistleThrownIntoLavaStays() {
        foldAWing();
        // A 5 by 5 pool of lava in front of the player for the dropped whistle to land in.
        TestServer.run("fill " + (X - 2) + " -60 " + (Z + 1) + " " + (X + 2) + " -60 " + (Z + 5) + " minecraft:lava");
        TestServer.run("drop");
        TestServer.tick(40);
        // The lava is cleared before the search, leaving the spot as it was.
        TestServer.run("fill " + (X - 2) + " -60 " + (Z + 1) + " " + (X + 2) + " -60 " + (Z + 5) + " minecraft:air");
        List<ItemEntity> thrown = player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(8),
                i -> i.getItem().has(ServantComponents.FOLDED.get()));
        // Exactly one item still carries a folded wing after 40 ticks in the lava.
        assertEquals(1, thrown.size());
        // Discarded so the item is not left lying there for later tests.
        thrown.get(0).discard();
    }
}
