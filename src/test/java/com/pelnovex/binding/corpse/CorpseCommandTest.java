/*
 * Exercises the /corpse command on the shared server. "give" with no flag, with "hollow" and with
 * "brain" each hands over a different item kind, and the test reads back the stored entity type
 * through CorpseItems.data or brainSource. "info" must report tier, brain, organs, freshness and
 * family, and refusals plus a full inventory are covered as well. Each give test first strips any
 * matching stack with take, so the stack read afterwards can only be the one the command just
 * gave.
 */
package com.pelnovex.binding.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import java.util.List;

import org.junit.jupiter.api.Test;

class CorpseCommandTest {
    /** Removes and returns the first stack of the item in the player's inventory, or EMPTY. */
    private static ItemStack take(ServerPlayer player, Item item) {
        // Scans only the main inventory list and empties the slot in place. The stack found is
        // returned as it was, so callers can still read its data; a miss returns EMPTY, which the
        // refusal test relies on.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (stack.is(item)) {
                player.getInventory().items.set(i, ItemStack.EMPTY);
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    @Test
    void giveHandsOverTheCreaturesCorpse() {
        TestServer.run("tp 1000 -60 1600");
        ServerPlayer player = TestServer.get().player();
        take(player, CorpseItems.CORPSE_ITEM.get());
        TestServer.run("/corpse give minecraft:spider");
        assertEquals(EntityType.SPIDER, CorpseItems.data(take(player, CorpseItems.CORPSE_ITEM.get())).type());
    }

    @Test
    void giveHollowHandsOverAHollowCorpse() {
        TestServer.run("tp 1000 -60 1600");
        ServerPlayer player = TestServer.get().player();
        take(player, CorpseItems.HOLLOW_CORPSE.get());
        TestServer.run("/corpse give minecraft:zombie hollow");
        assertEquals(EntityType.ZOMBIE, CorpseItems.data(take(player, CorpseItems.HOLLOW_CORPSE.get())).type());
    }

    @Test
    void giveBrainHandsOverTheCreaturesBrain() {
        TestServer.run("tp 1000 -60 1600");
        ServerPlayer player = TestServer.get().player();
        take(player, CorpseItems.BRAIN.get());
        TestServer.run("/corpse give minecraft:villager brain");
        assertEquals(EntityType.VILLAGER, CorpseItems.brainSource(take(player, CorpseItems.BRAIN.get())));
    }

    @Test
    void infoNamesTierBrainOrgansFreshnessAndFamily() {
        String zombie = TestServer.run("/corpse info minecraft:zombie");
        CorpseKinds.Kind kind = CorpseKinds.get(EntityType.ZOMBIE);
        assertTrue(zombie.contains("Anatomy Table II"), zombie);
        assertTrue(zombie.contains("a brain"), zombie);
        assertTrue(zombie.contains("item.binding.lung x2"), zombie);
        // Freshness is printed as its quotient and two-digit remainder by 60; for example, a value
        // of 125 must appear as "fresh for 2:05".
        assertTrue(zombie.contains("fresh for " + kind.freshness() / 60 + ":" + String.format("%02d", kind.freshness() % 60)), zombie);
        assertTrue(zombie.contains("family " + kind.family()), zombie);
        // minecraft:item names an entity type that leaves no corpse, so info reports the refusal
        // together with its family.
        assertTrue(TestServer.run("/corpse info minecraft:item").contains("leaves no corpse (family: "));
    }

    @Test
    void giveRefusesCreaturesWithoutCorpseAndBrainsOfTheBrainless() {
        TestServer.run("tp 1000 -60 1600");
        ServerPlayer player = TestServer.get().player();
        take(player, CorpseItems.BRAIN.get());
        take(player, CorpseItems.CORPSE_ITEM.get());
        // Brains and corpses were stripped just above, so the two takes after these refusals can
        // only find nothing if neither command gave anything.
        assertTrue(TestServer.run("/corpse give minecraft:item").contains("leaves no corpse"));
        assertTrue(TestServer.run("/corpse give minecraft:skeleton brain").contains("has no brain worth taking"));
        assertTrue(take(player, CorpseItems.BRAIN.get()).isEmpty());
        assertTrue(take(player, CorpseItems.CORPSE_ITEM.get()).isEmpty());
    }

    @Test
    void giveDropsTheCorpseAtThePlayerWhenThePackIsFull() {
        TestServer.run("tp 1000 -60 1640");
        ServerPlayer player = TestServer.get().player();
        // Every main slot gets a full stack of 64, leaving no room, so the given corpse has to
        // land on the ground near the player.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            player.getInventory().items.set(i, new ItemStack(Items.POLISHED_BLACKSTONE, 64));
        }
        TestServer.run("/corpse give minecraft:zombie");
        // The box reaches three blocks around the player's block, and exactly one item, the zombie
        // corpse, is expected in it.
        List<ItemEntity> dropped = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(3));
        assertEquals(1, dropped.size());
        assertEquals(EntityType.ZOMBIE, CorpseItems.data(dropped.get(0).getItem()).type());
        // The drop and the filler stacks are removed so later tests start with no stray item and
        // an empty pack.
        dropped.forEach(ItemEntity::discard);
        player.getInventory().clearContent();
    }
}
