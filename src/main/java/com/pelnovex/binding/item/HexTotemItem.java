/*
 * Block item for the hex totem that carries an optional binding in two data components, the
 * binding id and, above level 1, its level. bind writes these onto a copy, and getBinding and
 * getLevel read them back. isFoil, getName and appendHoverText all branch on whether getBinding
 * resolves: a bound stack gets the glint, a level-qualified name and the binding's details, and
 * any other stack gets plain unbound text.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * The hex totem's block item. A bound totem stores its binding id and level
 * in data components; bound totems show the glint and the binding's name.
 */
public class HexTotemItem extends BlockItem {
  public HexTotemItem(Block block, Item.Properties properties) {
    super(block, properties);
  }

  @Nullable
  public static Binding getBinding(ItemStack stack) {
    // A stack counts as bound only when this id resolves through Bindings.byId.
    return Bindings.byId(stack.get(ModDataComponents.BINDING.get()));
  }

  public static boolean isBound(ItemStack stack) {
    return getBinding(stack) != null;
  }

  public static int getLevel(ItemStack stack) {
    Binding b = getBinding(stack);
    if (b == null) {
      return 1;
    }
    // A missing level defaults to 1 and goes through the binding's clampLevel, so a stored value
    // outside its range is brought back into it. An unbound stack reports 1.
    return b.clampLevel(stack.getOrDefault(ModDataComponents.BINDING_LEVEL.get(), 1));
  }

  /**
   * Returns a new stack and leaves the input untouched. A level that clamps to 1 is not written,
   * because getLevel reads an absent level as 1. Level 3 on a binding that allows it stores 3;
   * level 1 stores only the id.
   */
  public static ItemStack bind(ItemStack stack, Binding binding, int level) {
    ItemStack out = stack.copy();
    out.set(ModDataComponents.BINDING.get(), binding.id());
    if (binding.clampLevel(level) > 1) {
      out.set(ModDataComponents.BINDING_LEVEL.get(), binding.clampLevel(level));
    }
    return out;
  }

  @Override
  public boolean isFoil(ItemStack stack) {
    return isBound(stack) || super.isFoil(stack);
  }

  @Override
  public net.minecraft.network.chat.Component getName(ItemStack stack) {
    Binding b = getBinding(stack);
    if (b == null) {
      return super.getName(stack);
    }
    return net.minecraft.network.chat.Component.translatable(
        "item.binding.hex_totem.bound", b.name(getLevel(stack)));
  }

  @Override
  public void appendHoverText(
      ItemStack stack,
      Item.TooltipContext context,
      java.util.List<net.minecraft.network.chat.Component> tooltip,
      TooltipFlag flag) {
    Binding b = getBinding(stack);
    if (b != null) {
      tooltip.add(
          b.typeName()
              .append(" · ")
              .append(TableTier.fullName(b.tier()))
              .withStyle(b.textColor()));
      tooltip.add(b.description().withStyle(ChatFormatting.GRAY));
      tooltip.add(
          net.minecraft.network.chat.Component.translatable(
                  b.curse() ? "item.binding.hex_totem.curse_hint" : "item.binding.hex_totem.blessing_hint")
              .withStyle(ChatFormatting.DARK_GRAY));
    } else {
      tooltip.add(
          net.minecraft.network.chat.Component.translatable("item.binding.hex_totem.unbound")
              .withStyle(ChatFormatting.GRAY));
      tooltip.add(
          net.minecraft.network.chat.Component.translatable("item.binding.hex_totem.how")
              .withStyle(ChatFormatting.DARK_GRAY));
    }
  }
}
