/*
 * Puts relics on the way a player would, with a use action while the relic is in hand, then checks
 * what the worn relic does: soles cancel fall damage and the mask raises maximum health. Each test
 * starts at a fixed spot, and tidy() empties the head and feet slots and restores health so the
 * next test meets a bare player.
 */
package com.pelnovex.binding.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Wearable relics as a player puts them on: a right click with the relic in hand. */
class RelicItemsTest {
    /**
     * A spot of its own, apart from the coordinates the other test classes use.
     */
    private static final int X = 13700, Z = 13700;
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // The ".5" puts the player in the middle of the block rather than on its corner.
        TestServer.run("tp " + X + ".5 -60 " + Z + ".5");
        TestServer.tick(1);
    }

    @AfterEach
    void tidy() {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        TestServer.tick(1);
        player.setHealth(player.getMaxHealth());
    }

    /**
     * Teleports ten blocks above the standing height used by fresh() and gives 40 ticks to land.
     */
    private void fall() {
        TestServer.run("tp " + X + ".5 -50 " + Z + ".5");
        TestServer.tick(40);
    }

    @Test
    void solesPutOnByHandCancelTheFall() {
        fall();
        // Proves the drop alone does damage, so full health after the second fall can only come
        // from the soles.
        assertTrue(player.getHealth() < player.getMaxHealth(), "a bare fall hurts");
        player.setHealth(player.getMaxHealth());

        TestServer.run("give binding:gatewalker_soles");
        TestServer.run("use");
        assertTrue(player.getItemBySlot(EquipmentSlot.FEET).is(RelicItems.GATEWALKER_SOLES.get()));
        // The use moved the whole stack out of the hand and into the feet slot.
        assertTrue(player.getMainHandItem().isEmpty());
        fall();
        assertEquals(player.getMaxHealth(), player.getHealth());
    }

    @Test
    void fleshWedMaskWornByHandAddsHealth() {
        float bare = player.getMaxHealth();
        TestServer.run("give binding:flesh_wed_mask");
        TestServer.run("use");
        TestServer.tick(2);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(RelicItems.FLESH_WED_MASK.get()));
        // The mask adds 2 to maximum health, one heart.
        assertEquals(bare + 2, player.getMaxHealth());
    }
}
