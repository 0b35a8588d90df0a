/*
 * Tests for the mod's blocks, each placed by commands at its own spot near x 10200 on the shared
 * test server. They check a tentacle sprout that needs ground, a cloud that softens falls, a rift
 * piece tied to its heart, and the fixed capacities of the tentacle idol and ritual altar. They
 * also check the binding table's menu and potion slot, and the altar rite that brings an eyeling.
 * Most tests set the blocks they changed back to air, or restore the original floor, so the spots
 * stay reusable.
 */
package com.pelnovex.binding.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.TierKnowledge;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.servant.EyelingEntity;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class BindingBlocksTest {
    @Test
    void tentacleSproutWithersWhenItsGroundGoes() {
        TestServer.run("tp 10200 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // The original floor is saved first so the end of the test can put it back exactly.
        BlockState floor = player.level().getBlockState(new BlockPos(10203, -61, 10010));
        TestServer.run("setblock 10203 -61 10010 minecraft:stone");
        TestServer.run("setblock 10203 -60 10010 binding:tentacle_sprout");
        BlockPos at = new BlockPos(10203, -60, 10010);
        assertTrue(player.level().getBlockState(at).is(ModBlocks.TENTACLE_SPROUT.get()));
        // No tick runs between removing the stone and the check, so the sprout must break as soon
        // as its neighbour changes.
        TestServer.run("setblock 10203 -61 10010 minecraft:air");
        assertTrue(player.level().getBlockState(at).isAir());
        // Flag 3 both notifies neighbours and sends the change to clients.
        player.level().setBlock(new BlockPos(10203, -61, 10010), floor, 3);
    }

    @Test
    void aCloudSwallowsMostOfAFall() {
        TestServer.run("tp 10210 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("setblock 10214 -60 10010 binding:cloud");
        // Both zombies start at y -40, 20 blocks above the floor; one falls onto the cloud at x
        // 10214 and the other onto bare floor four blocks away.
        TestServer.run("summon minecraft:zombie 10214.5 -40 10010.5");
        TestServer.run("summon minecraft:zombie 10218.5 -40 10010.5");
        // The zombies are gathered right after summoning, while both are still near y -40, and
        // told apart by their x on either side of 10216.
        List<LivingEntity> fell = player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(10213, -42, 10009, 10220, -38, 10012));
        LivingEntity onCloud = fell.stream().filter(e -> e.getX() < 10216).findFirst().orElseThrow();
        LivingEntity onFloor = fell.stream().filter(e -> e.getX() > 10216).findFirst().orElseThrow();
        TestServer.tick(60);
        float cloudLoss = onCloud.getMaxHealth() - onCloud.getHealth();
        // A zombie the fall has killed counts as having lost its whole max health.
        float floorLoss = onFloor.isAlive() ? onFloor.getMaxHealth() - onFloor.getHealth() : onFloor.getMaxHealth();
        fell.forEach(Entity::discard);
        player.level().setBlock(new BlockPos(10214, -60, 10010), Blocks.AIR.defaultBlockState(), 3);
        // The asserts come after clean-up, so a failure still leaves no zombies or cloud behind.
        assertTrue(floorLoss > 10, "floor " + floorLoss);
        // A 20-block fall onto floor must cost more than 10 health, while the cloud must hold the
        // loss under 4.
        assertTrue(cloudLoss < 4, "cloud " + cloudLoss);
    }

    @Test
    void aRiftPieceStaysBesideItsHeartAndClosesOnceTheHeartGoes() {
        TestServer.run("tp 10220 -60 10010");
        ServerPlayer player = TestServer.get().player();
        BlockPos piece = new BlockPos(10224, -60, 10010);
        TestServer.run("setblock 10225 -60 10010 binding:rift_heart");
        TestServer.run("setblock 10224 -60 10010 binding:deep_rift");
        // The piece sits between the heart at x 10225 and stone at z 10011; removing only the
        // heart must still close it.
        TestServer.run("setblock 10224 -60 10011 minecraft:stone");
        // Five ticks let the rift piece run its checks before each look.
        TestServer.tick(5);
        assertTrue(player.level().getBlockState(piece).is(ModBlocks.DEEP_RIFT.get()));
        TestServer.run("setblock 10225 -60 10010 minecraft:air");
        TestServer.tick(5);
        assertTrue(player.level().getBlockState(piece).isAir());
        player.level().setBlock(new BlockPos(10224, -60, 10011), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void aTentacleIdolTakesFourVialsOfIchorAndRefusesAFifth() {
        TestServer.run("tp 10230 -60 10010");
        ServerPlayer player = TestServer.get().player();
        BlockPos idol = new BlockPos(10232, -60, 10010);
        TestServer.run("setblock 10232 -60 10010 binding:tentacle_idol");
        TestServer.run("give binding:ichor_vial 5");
        for (int i = 0; i < 5; i++) {
            // Five uses with five vials: the charge must top out at MAX_CHARGE, and one vial left
            // in hand shows that four were taken and the fifth refused.
            TestServer.run("useon 10232 -60 10010");
        }
        assertEquals(TentacleIdolBlock.MAX_CHARGE, TentacleIdolBlock.charge(player.level().getBlockState(idol)));
        assertEquals(1, player.getMainHandItem().getCount());
        player.level().setBlock(idol, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theRitualAltarTakesOneOfferingAtATimeUpToItsLimit() {
        TestServer.run("tp 10240 -60 10010");
        ServerPlayer player = TestServer.get().player();
        BlockPos at = new BlockPos(10242, -60, 10010);
        TestServer.run("setblock 10242 -60 10010 binding:ritual_altar");
        TestServer.run("give minecraft:bone 7");
        // Seven uses with seven bones: the altar keeps MAX_OFFERINGS of them, one per use, and 7 -
        // MAX_OFFERINGS stay in hand.
        for (int i = 0; i < 7; i++) {
            TestServer.run("useon 10242 -60 10010");
        }
        RitualAltarBlockEntity altar = (RitualAltarBlockEntity) player.level().getBlockEntity(at);
        assertEquals(RitualAltarBlockEntity.MAX_OFFERINGS, altar.getOfferings().size());
        assertTrue(altar.getOfferings().getFirst().is(Items.BONE));
        assertEquals(7 - RitualAltarBlockEntity.MAX_OFFERINGS, player.getMainHandItem().getCount());
        altar.getOfferings().clear();
        player.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void usingABindingTableOpensItsMenuAndRevealsItsTier() {
        TestServer.run("tp 10250 -60 10010");
        ServerPlayer player = TestServer.get().player();
        BlockPos at = new BlockPos(10252, -60, 10010);
        // The table is set to tier 3 straight through its block state, so using it must raise the
        // player's known tier to 3.
        player.level().setBlock(at, ModBlocks.BINDING_TABLE.get().defaultBlockState().setValue(BindingTableBlock.TIER, 3), 3);
        TestServer.run("useon 10252 -60 10010");
        assertEquals(3, TierKnowledge.known(player));
        assertTrue(player.containerMenu instanceof BindingTableMenu);
        player.closeContainer();
        player.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void anEmptyHandAtTheRitualAltarBeginsTheRiteThatItsRingAndOfferingsSpell() {
        TestServer.run("tp 10200.5 -60 10300.5");
        // Builds a size-1 eyeling circle, then steps 8 blocks south so its altar at 10200 -60
        // 10309 is the block the player uses.
        TestServer.run("/rite circle 1 eyeling");
        TestServer.run("tp 10200.5 -60 10308.5");
        // Each offering is given and then laid on the altar, one after another.
        for (String offering : new String[] {"binding:eye", "minecraft:ender_pearl", "minecraft:glowstone_dust"}) {
            TestServer.run("give " + offering);
            TestServer.run("useon 10200 -60 10309");
        }
        // A last use with an empty hand begins the rite, and 320 ticks pass for the eyeling to
        // arrive.
        TestServer.run("useon 10200 -60 10309");
        TestServer.tick(320);
        boolean came = EyelingEntity.of(TestServer.get().player()) != null;
        // Servants are cleared before the assert so a failure leaves none behind.
        TestServer.run("/servant clear");
        assertTrue(came);
    }

    @Test
    void clicksCarryAPotionIntoTheTablesSlotWhichRefusesAnythingElse() {
        TestServer.run("tp 10260 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("setblock 10262 -60 10010 binding:binding_table");
        TestServer.run("give binding:binding_potion");
        TestServer.run("useon 10262 -60 10010");
        // Menu slots: 0 the potion, 1 the fuel, 29 to 37 the hotbar.
        assertTrue(TestServer.run("slot 29").contains("carried: 1 item.binding.binding_potion"));
        // Clicking slot 29 above picked the potion up onto the cursor; clicking the potion slot
        // now sets it down there.
        TestServer.run("slot " + BindingTableMenu.POTION_SLOT);
        assertTrue(player.containerMenu.getSlot(BindingTableMenu.POTION_SLOT).getItem().is(ModItems.BINDING_POTION.get()));
        assertTrue(player.containerMenu.getCarried().isEmpty());
        TestServer.run("give minecraft:bone");
        TestServer.run("slot 29");
        // A bone picked up from slot 29 and clicked onto the potion slot stays on the cursor while
        // the potion stays in place, so the slot refuses anything but the binding potion.
        TestServer.run("slot " + BindingTableMenu.POTION_SLOT);
        assertTrue(player.containerMenu.getCarried().is(Items.BONE));
        assertTrue(player.containerMenu.getSlot(BindingTableMenu.POTION_SLOT).getItem().is(ModItems.BINDING_POTION.get()));
        // Clicking slot 29 puts the bone back, so the cursor is empty before the quick move.
        TestServer.run("slot 29");
        // Shift-moving the potion out of the table puts it in slot 37, the last hotbar slot.
        TestServer.run("quick " + BindingTableMenu.POTION_SLOT);
        assertTrue(player.containerMenu.getSlot(37).getItem().is(ModItems.BINDING_POTION.get()));
        // A potion left in the table's slot comes back when the menu closes.
        TestServer.run("quick 37");
        // Shift-moving it back from slot 37 returns it to the potion slot.
        assertTrue(player.containerMenu.getSlot(BindingTableMenu.POTION_SLOT).getItem().is(ModItems.BINDING_POTION.get()));
        player.closeContainer();
        // Closing the menu hands the potion back, leaving exactly one in the inventory.
        assertEquals(1, player.getInventory().countItem(ModItems.BINDING_POTION.get()));
        TestServer.run("setblock 10262 -60 10010 minecraft:air");
    }
}
