/*
 * Armor item for the Ichorite set, with static helpers that scan an entity's armor slots: worn
 * counts Ichorite pieces and wearing checks for a piece of a given type. Each instance builds its
 * attribute modifiers once, on first request, and adds a movement-speed bonus only for leggings.
 * The tooltip shows a power line for each piece and a ward line shared by the set.
 */
package com.pelnovex.binding.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

/**
 * The Ichorite armor set. The leggings add a movement-speed modifier; each
 * piece's tooltip lists its power and the set's ward line.
 */
public class IchoriteArmorItem extends ArmorItem {
  private static final ResourceLocation SPEED =
      ResourceLocation.fromNamespaceAndPath("binding", "ichorite_leggings_speed");

  /** Movement-speed bonus of the leggings. */
  public static final double LEGGINGS_SPEED = 0.05;

  public IchoriteArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
    super(material, type, properties);
  }

  /** How many Ichorite pieces the entity wears. */
  public static int worn(net.minecraft.world.entity.LivingEntity entity) {
    // Counts one for each armor slot that holds any Ichorite piece, so the result runs from 0 up
    // to the number of armor slots.
    int n = 0;
    for (net.minecraft.world.item.ItemStack stack : entity.getArmorSlots()) {
      if (stack.getItem() instanceof IchoriteArmorItem) {
        n++;
      }
    }
    return n;
  }

  /** True when the entity wears an Ichorite piece of the given type. */
  public static boolean wearing(
      net.minecraft.world.entity.LivingEntity entity, Type type) {
    for (net.minecraft.world.item.ItemStack stack : entity.getArmorSlots()) {
      // The type must match as well, so any Ichorite boots satisfy a BOOTS query whatever else is
      // worn.
      if (stack.getItem() instanceof IchoriteArmorItem a && a.getType() == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Cached for each item instance; it stays null until getDefaultAttributeModifiers first runs and
   * is then reused on every later call.
   */
  private net.minecraft.world.item.component.ItemAttributeModifiers modifiers;

  @Override
  public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers() {
    if (modifiers == null) {
      var base = super.getDefaultAttributeModifiers();
      // ADD_MULTIPLIED_BASE adds 5% of the base speed, so a base of 0.1 gains 0.005. The LEGS
      // group keeps the bonus active only in the leggings slot, and every other piece returns the
      // base modifiers unchanged.
      modifiers =
          getType() == Type.LEGGINGS
              ? base.withModifierAdded(
                  net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                  new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                      SPEED,
                      LEGGINGS_SPEED,
                      net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                  net.minecraft.world.entity.EquipmentSlotGroup.LEGS)
              : base;
    }
    return modifiers;
  }

  @Override
  public void appendHoverText(
      net.minecraft.world.item.ItemStack stack,
      Item.TooltipContext context,
      java.util.List<net.minecraft.network.chat.Component> tooltip,
      net.minecraft.world.item.TooltipFlag flag) {
    String piece =
        switch (getType()) {
          case HELMET -> "helmet";
          case CHESTPLATE -> "chestplate";
          case LEGGINGS -> "leggings";
          // BOOTS and any other type land here and use the boots key.
          default -> "boots";
        };
    // Arguments for the power line's translation, each formatted by SpoilsText.pct. The helmet's
    // line takes none.
    Object[] args =
        switch (getType()) {
          case CHESTPLATE -> new Object[] {com.pelnovex.binding.spoils.SpoilsText.pct(0.19999998807907104)};
          case LEGGINGS -> new Object[] {com.pelnovex.binding.spoils.SpoilsText.pct(LEGGINGS_SPEED)};
          case BOOTS -> new Object[] {com.pelnovex.binding.spoils.SpoilsText.pct(0.5)};
          default -> new Object[] {};
        };
    // The key is built from the piece name, for example item.binding.ichorite_leggings.power.
    tooltip.add(
        net.minecraft.network.chat.Component.translatable(
                "item.binding.ichorite_" + piece + ".power", args)
            .withStyle(net.minecraft.ChatFormatting.GOLD));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.ichorite_armor.ward")
            .withStyle(net.minecraft.ChatFormatting.DARK_RED));
  }
}
