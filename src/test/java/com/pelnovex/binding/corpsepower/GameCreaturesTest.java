/*
 * Checks creatures named by the mod's tables through its commands. A cow's corpse can be given and
 * worn as a disguise, and a squid's power makes a pillager drop the player as its target. A
 * voidwing's power raises NeoForge's creative-flight attribute from 0 to 1, and ending every power
 * puts it back. Each test undoes what it caused (disguise off, discard, Cooldowns.rest), so the
 * shared player is left as the next test expects.
 */
package com.pelnovex.binding.corpsepower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.junit.jupiter.api.Test;

/** The game's own creatures that the mod's tables name, and the flight NeoForge gives every player. */
class GameCreaturesTest {
    @Test
    void aCowsCorpseIsGivenAndWorn() {
        TestServer.run("tp 1000 -60 1700");
        ServerPlayer player = TestServer.get().player();
        // The cow type is fetched from the registry by id, so assertSame checks the very
        // registered instance against both the item data and the worn disguise.
        var cow = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace("cow"));
        TestServer.run("/corpse give minecraft:cow");
        ItemStack corpse = player.getInventory().items.stream().filter(s -> s.is(CorpseItems.CORPSE_ITEM.get()))
                .findFirst().orElse(ItemStack.EMPTY);
        assertSame(cow, CorpseItems.data(corpse).type());
        TestServer.run("/disguise wear minecraft:cow");
        assertTrue(WornCorpses.isWearing(player));
        assertSame(cow, WornCorpses.disguise(player).type());
        TestServer.run("/disguise off");
    }

    @Test
    void aSquidsInkLosesASummonedPillagerThatHadThePlayer() {
        TestServer.run("tp 1000 -60 1720");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("summon minecraft:pillager 1003 -60 1720");
        Mob pillager = player.serverLevel().getEntitiesOfClass(AbstractIllager.class, new AABB(player.blockPosition()).inflate(8))
                .getFirst();
        // The target is set by hand, so the squid's ink has a target to clear; the null check
        // after the try shows it did.
        pillager.setTarget(player);
        assertTrue(TestServer.run("/corpsepower try minecraft:squid").contains("commands.binding.corpsepower.tried"));
        assertNull(pillager.getTarget());
        pillager.discard();
        // Clearing the rest the try started means later power tests begin with none pending.
        Cooldowns.rest(player);
    }

    @Test
    void aVoidwingsCorpseTakesWingOnTheCreativeFlightAttribute() {
        TestServer.run("tp 1000 -60 1740");
        ServerPlayer player = TestServer.get().player();
        assertEquals(0.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        assertTrue(TestServer.run("/corpsepower try binding:voidwing").contains("commands.binding.corpsepower.tried"));
        assertEquals(1.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        // Ending the powers must bring the attribute back to 0.0, the value checked before the
        // try.
        PowerState.endAll(player, false);
        assertEquals(0.0, player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT));
        // the launch's flight comes down, so no later fall is measured from it
        TestServer.tick(40);
        assertTrue(player.onGround());
        Cooldowns.rest(player);
    }
}
