package com.pelnovex.binding.item;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * <em>The Hex Ward</em> ({@code binding:hex_ward}). Turns aside curses that
 * would be laid on its holder; each deflection costs one point of durability
 * and the ward shatters on its last point. Found in a Curios slot or anywhere
 * in the inventory; repaired with Sigilite.
 */
public class HexWardItem extends Item {
  public HexWardItem(Properties properties) {
    super(properties);
  }

  /** Colour of the deflection dust. */
  private static final org.joml.Vector3f VIOLET = new org.joml.Vector3f(0.75F, 0.50F, 1.0F);

  /** The ward equipped via Curios, else anywhere in the inventory. EMPTY if none. */
  public static net.minecraft.world.item.ItemStack find(Player player) {
    // A Curios slot wins over the inventory. The stack returned is the live one, not a copy, so
    // turnAside damages the real ward.
    net.minecraft.world.item.ItemStack curio =
        com.pelnovex.binding.compat.CuriosCompat.findEquipped(
            player, ModItems.HEX_WARD.get());
    // Treats a null from the Curios lookup the same as an empty slot.
    if (curio != null && !curio.isEmpty()) {
      return curio;
    }
    var inv = player.getInventory();
    // Scans every container slot in index order and returns the first ward, even if more than one
    // is carried.
    for (int i = 0; i < inv.getContainerSize(); i++) {
      net.minecraft.world.item.ItemStack stack = inv.getItem(i);
      if (stack.is(ModItems.HEX_WARD.get())) {
        return stack;
      }
    }
    return net.minecraft.world.item.ItemStack.EMPTY;
  }

  public static boolean has(Player player) {
    return !find(player).isEmpty();
  }

  /**
   * Turns a curse aside when the player holds a ward. The ward takes one
   * point of durability and shatters when that was its last.
   *
   * @return true when the ward turned the curse aside
   */
  public static boolean turnAside(ServerPlayer player, Binding curse) {
    net.minecraft.world.item.ItemStack ward = find(player);
    // A binding that is not a curse is never turned aside and costs no durability.
    if (ward.isEmpty() || !curse.curse()) {
      return false;
    }
    ServerLevel level = player.serverLevel();
    // Copied before the damage, because hurtAndBreak empties a stack that breaks, and the shatter
    // particles still need its look.
    var shard = ward.copy();
    // Decided before the damage for the same reason. Example: max 8, damage 7 gives 7 + 1 >= 8, so
    // this use shatters it. A player with infinite materials takes no damage, so their ward never
    // shatters.
    boolean breaking =
        ward.getDamageValue() + 1 >= ward.getMaxDamage() && !player.hasInfiniteMaterials();
    // The break callback does nothing; the shatter effects below handle the breaking case.
    ward.hurtAndBreak(1, level, player, ignored -> {});
    double x = player.getX();
    // Effects start 1.1 blocks above the feet, at about chest height.
    double y = player.getY() + 1.1;
    double z = player.getZ();
    level.sendParticles(
        new net.minecraft.core.particles.DustParticleOptions(VIOLET, 1.2F),
        x,
        y,
        z,
        30,
        0.5,
        0.6,
        0.5,
        0.0);
    level.sendParticles(
        net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
        x,
        y,
        z,
        16,
        0.4,
        0.5,
        0.4,
        0.2);
    level.playSound(
        null,
        x,
        y,
        z,
        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
        net.minecraft.sounds.SoundSource.PLAYERS,
        1.2F,
        0.7F);
    level.playSound(
        null,
        x,
        y,
        z,
        net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
        net.minecraft.sounds.SoundSource.PLAYERS,
        0.8F,
        1.3F);
    // Last point spent: the ward shatters into item particles.
    if (breaking) {
      level.sendParticles(
          new net.minecraft.core.particles.ItemParticleOption(
              net.minecraft.core.particles.ParticleTypes.ITEM, shard),
          x,
          y,
          z,
          20,
          0.2,
          0.2,
          0.2,
          0.12);
      level.playSound(
          null,
          x,
          y,
          z,
          net.minecraft.sounds.SoundEvents.AMETHYST_CLUSTER_BREAK,
          net.minecraft.sounds.SoundSource.PLAYERS,
          1.2F,
          0.8F);
      player.displayClientMessage(
          net.minecraft.network.chat.Component.translatable(
                  "message.binding.ward_shattered", curse.name())
              .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE),
          true);
    } else {
      level.playSound(
          null,
          x,
          y,
          z,
          net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
          net.minecraft.sounds.SoundSource.PLAYERS,
          1.0F,
          1.4F);
      player.displayClientMessage(
          net.minecraft.network.chat.Component.translatable(
                  "message.binding.ward_cracked", curse.name())
              .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE),
          true);
    }
    // Fires for both a crack and a shatter.
    com.pelnovex.binding.advancement.ModTriggers.fire(player, "ward");
    return true;
  }

  @Override
  public boolean isValidRepairItem(
      net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemStack repairCandidate) {
    return repairCandidate.is(ModItems.SIGILITE.get());
  }

  @Override
  public void appendHoverText(
      net.minecraft.world.item.ItemStack stack,
      Item.TooltipContext context,
      java.util.List<net.minecraft.network.chat.Component> tooltip,
      net.minecraft.world.item.TooltipFlag flag) {
    // Uses left, e.g. max 8 with damage 3 shows 5.
    int left = stack.getMaxDamage() - stack.getDamageValue();
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.hex_ward.tooltip")
            .withStyle(net.minecraft.ChatFormatting.GRAY));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.hex_ward.left", left)
            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.hex_ward.how")
            .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
  }
}
