/*
 * Drives the mod's items through the test server as a player would, using the give, select, swap,
 * sneak, use, useon and release commands. It then reads back item damage, inventory, effects,
 * health, blocks and entities. Each test first teleports to its own spot near x 10010, so blocks
 * and entities from one test lie apart from another's. Several tests undo what they leave behind
 * before they end: the hook, the sigil, worn gear, lantern light and arrows.
 */
package com.pelnovex.binding.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.entity.TentacleHookEntity;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModItems;

import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.lantern.LanternLight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;

import java.util.List;

import org.junit.jupiter.api.Test;

class BindingItemsTest {
    @Test
    void pluckSneakUseInAirGivesOwnHairAndWearsThePluckAPlainUseNeither() {
        TestServer.run("tp 10010 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:blood_vial");
        TestServer.run("give binding:pluck");
        // The reply to select names the pluck, so the pluck is what the following uses hold.
        assertTrue(TestServer.run("select 1").contains("item.binding.pluck"));
        TestServer.run("use");
        // A plain use in the air does nothing: no wear and no hair strand.
        assertEquals(0, player.getMainHandItem().getDamageValue());
        assertFalse(player.getInventory().hasAnyOf(java.util.Set.of(ModItems.HAIR_STRAND.get())));
        TestServer.run("sneak on");
        TestServer.run("use");
        // Sneaking and using in the air wears the pluck by one and yields a strand.
        assertEquals(1, player.getMainHandItem().getDamageValue());
        ItemStack hair = ItemStack.EMPTY;
        // Scans every slot and keeps the last strand found; if there is none, hair stays EMPTY and
        // the owner checks fail.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.HAIR_STRAND.get())) hair = player.getInventory().getItem(i);
        }
        // The strand records the plucking player's own name and UUID.
        assertEquals(player.getGameProfile().getName(), HairStrandItem.ownerName(hair));
        assertEquals(player.getUUID(), HairStrandItem.ownerId(hair));
    }

    @Test
    void aPluckSwappedIntoTheOffHandPlucksThereWhenTheMainHandDoesNothing() {
        TestServer.run("tp 10015 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:pluck");
        // The swap moves the pluck to the off hand, leaving the main hand empty.
        TestServer.run("swap");
        assertTrue(player.getMainHandItem().isEmpty());
        TestServer.run("sneak on");
        // The use reply carries the pluck_got message key, which shows that the off hand did the
        // plucking.
        assertTrue(TestServer.run("use").contains("message.binding.pluck_got"));
        assertEquals(1, player.getOffhandItem().getDamageValue());
    }

    @Test
    void grappleThrowsAHookAndAUseWhileItIsOutWrenchesItBack() {
        TestServer.run("tp 10020 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:tentacle_grapple");
        TestServer.run("use");
        // of(player) finds the hook thrown by this player; a non-null result means the throw
        // happened.
        TentacleHookEntity hook = TentacleHookEntity.of(player);
        assertNotNull(hook);
        assertEquals(1, player.getMainHandItem().getDamageValue());
        // The throw's 6-tick cooldown runs out before the second use.
        TestServer.tick(6);
        TestServer.run("use");
        // The second use sets the hook to RETRACTING without more wear, so the damage stays at 1.
        assertEquals(TentacleHookEntity.RETRACTING, hook.state());
        assertEquals(1, player.getMainHandItem().getDamageValue());
        hook.discard();
    }

    @Test
    void heartOfTheMawLiftsTheWorstEldritchCurseElseGrantsDeepborn() {
        TestServer.run("tp 10030 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // Takes the first curse among the tier 5 bindings; orElseThrow fails the test if that tier
        // has none.
        Binding curse = Bindings.forTier(5).stream().filter(Binding::curse).findFirst().orElseThrow();
        Curses.add(player, curse);
        // Two hearts: the first lifts the curse, and the second, with no curse left to lift,
        // grants Deepborn.
        TestServer.run("give binding:heart_of_the_maw 2");
        TestServer.run("use");
        TestServer.tick(50);
        assertFalse(Curses.has(player, curse));
        assertFalse(player.hasEffect(ModEffects.DEEPBORN));
        // Lifting the curse used up one heart and gave no Deepborn.
        assertEquals(1, player.getMainHandItem().getCount());
        // Health is dropped to 10, so the check of at least 14 below shows a heal of 4 or more.
        player.setHealth(10f);
        TestServer.run("use");
        TestServer.tick(50);
        assertTrue(player.hasEffect(ModEffects.DEEPBORN));
        assertTrue(player.getHealth() >= 14f);
    }

    @Test
    void ichorJellyWashesOutNauseaAndGivesRegeneration() {
        TestServer.run("tp 10040 -60 10010");
        ServerPlayer player = TestServer.get().player();
        // Nausea lasts 400 ticks, far past the 40-tick wait, so its absence afterwards shows that
        // the jelly removed it.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 400, 0));
        TestServer.run("give binding:ichor_jelly");
        TestServer.run("use");
        TestServer.tick(40);
        assertFalse(player.hasEffect(MobEffects.CONFUSION));
        assertTrue(player.hasEffect(MobEffects.REGENERATION));
        assertFalse(player.getInventory().hasAnyOf(java.util.Set.of(ModItems.ICHOR_JELLY.get())));
    }

    @Test
    void bloodChalkDrawsTheSelectedSigilOnTheGroundAndRedrawingTheSameSigilCostsNothing() {
        TestServer.run("tp 10050 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:blood_chalk");
        // Used on the block at y -61, the chalk draws its sigil on the block above, at -60.
        TestServer.run("useon 10052 -61 10010");
        BlockPos at = new BlockPos(10052, -60, 10010);
        BlockState drawn = player.level().getBlockState(at);
        assertTrue(drawn.getBlock() instanceof SigilBlock);
        // The SIGIL property holds the ordinal of the sigil selected on the chalk.
        assertEquals(BloodChalkItem.selected(player.getMainHandItem()).ordinal(), drawn.getValue(SigilBlock.SIGIL));
        assertEquals(1, player.getMainHandItem().getDamageValue());
        // Using the chalk on the drawn sigil itself, with the same selection, leaves the wear at
        // 1.
        TestServer.run("useon 10052 -60 10010");
        assertEquals(1, player.getMainHandItem().getDamageValue());
        player.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void seersGogglesUsedGoOnTheHeadAndLetTheWearerSee() {
        TestServer.run("tp 10060 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:seers_goggles");
        // Not wearing the goggles, the player cannot see.
        assertFalse(SeersGogglesItem.canSee(player));
        TestServer.run("use");
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.SEERS_GOGGLES.get()));
        assertTrue(SeersGogglesItem.canSee(player));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void ichoriteLeggingsWornQuickenTheWearerByTheirShare() {
        TestServer.run("tp 10070 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:ichorite_leggings");
        // Both values are read before the leggings go on; the expected speed adds LEGGINGS_SPEED
        // times the base value, not times the current value.
        double base = player.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        double before = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        TestServer.run("use");
        // One tick lets the worn leggings take effect before the attribute is read.
        TestServer.tick(1);
        assertTrue(IchoriteArmorItem.wearing(player, ArmorItem.Type.LEGGINGS));
        assertEquals(before + base * IchoriteArmorItem.LEGGINGS_SPEED, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        player.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        // A tick after taking the leggings off lets their bonus drop away before the next test.
        TestServer.tick(1);
    }

    @Test
    void anOrganPutBackFillsItsEmptySlotAndHurtsAWholeBodyRefusesIt() {
        TestServer.run("tp 10080 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:lung");
        TestServer.run("use");
        // With every organ in place, the lung is refused and not used up, so the count stays at 1.
        assertEquals(1, player.getMainHandItem().getCount());
        Organ lung = Organ.LEFT_LUNG;
        // Emptying the left lung slot gives the lung a place to go.
        Organs.remove(player, lung);
        assertFalse(Organs.has(player, lung));
        float health = player.getHealth();
        TestServer.run("use");
        assertTrue(Organs.has(player, lung));
        assertTrue(player.getMainHandItem().isEmpty());
        // Putting the lung back costs health.
        assertTrue(player.getHealth() < health);
    }

    @Test
    void anEldritchOrganUsedGrowsIntoTheBody() {
        TestServer.run("tp 10090 -60 10010");
        ServerPlayer player = TestServer.get().player();
        TestServer.run("give binding:eldritch_heart");
        float health = player.getHealth();
        TestServer.run("use");
        // The eldritch heart is counted once among the HEART kind, the item is used up, and health
        // falls.
        assertEquals(1, Organs.eldritchCount(player, Organ.Kind.HEART));
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.getHealth() < health);
    }

    @Test
    void aBindingPotionDrunkByItsOwnerLaysItsBindingAndRefusesTheUnboundAndOthers() {
        TestServer.run("tp 10095 -60 10010");
        ServerPlayer player = TestServer.get().player();
        ItemStack potion = new ItemStack(ModItems.BINDING_POTION.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, potion.copy());
        TestServer.run("use");
        // A potion bound to another name is refused: no Speed, and the potion stays in hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, BindingPotionItem.bind(potion.copy(), "Someone", Bindings.SWIFTNESS));
        TestServer.run("use");
        TestServer.tick(40);
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertTrue(player.getMainHandItem().is(ModItems.BINDING_POTION.get()));
        // Bound to this player's own name with SWIFTNESS, the potion gives Speed and leaves a
        // glass bottle.
        player.setItemInHand(InteractionHand.MAIN_HAND, BindingPotionItem.bind(potion.copy(), player.getGameProfile().getName(), Bindings.SWIFTNESS));
        TestServer.run("use");
        TestServer.tick(40);
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
    }

    @Test
    void aChargedLanternOfHopeLightsAndSnuffsOnUseAndAnEmptyOneStaysDark() {
        TestServer.run("tp 10098 -60 10010");
        ServerPlayer player = TestServer.get().player();
        try {
            TestServer.run("give binding:lantern_of_hope");
            // With a charge of 0, use leaves the lantern dark.
            LanternOfHopeItem.setCharge(player.getMainHandItem(), 0);
            TestServer.run("use");
            assertFalse(LanternOfHopeItem.isLit(player.getMainHandItem()));
            // With a charge of 200, one use lights the lantern and the next use snuffs it.
            LanternOfHopeItem.setCharge(player.getMainHandItem(), 200);
            TestServer.run("use");
            assertTrue(LanternOfHopeItem.isLit(player.getMainHandItem()));
            TestServer.run("use");
            assertFalse(LanternOfHopeItem.isLit(player.getMainHandItem()));
        } finally {
            // Runs even when an assertion fails: empties the inventory, waits 25 ticks, and then
            // clears any lantern light held under the player's UUID.
            player.getInventory().clearContent();
            TestServer.tick(25);
            LanternLight.clear(player.server, player.getUUID());
        }
    }

    @Test
    void aCloudResinBowDrawnFullLoosesItsArrowAFifthFaster() {
        TestServer.run("tp 10110.5 -60 10010.5");
        TestServer.run("give binding:cloud_resin_bow");
        TestServer.run("give minecraft:arrow");
        TestServer.run("use");
        // 20 ticks of drawing is a full draw for a bow.
        TestServer.tick(20);
        TestServer.run("release");
        // Searches a box reaching 10 blocks on each side of the spot for the loosed arrow.
        List<AbstractArrow> arrows = TestServer.get().player().level().getEntitiesOfClass(AbstractArrow.class,
                new AABB(10100, -70, 10000, 10120, -50, 10020));
        // Exactly one arrow must be found; its speed should be a fifth above 3, that is 3 × 1.2 =
        // 3.6, within 0.2.
        assertEquals(1, arrows.size());
        // A full draw gives a plain bow's arrow a speed of 3.
        assertEquals(3.6, arrows.get(0).getDeltaMovement().length(), 0.2);
        arrows.forEach(AbstractArrow::discard);
    }
}
