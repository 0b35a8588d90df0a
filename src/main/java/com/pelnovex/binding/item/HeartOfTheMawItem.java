/*
 * Runs a held-use item that, once the use finishes, either removes the player's highest-level
 * Eldritch curse or, when none is found, grants an endless Deepborn effect and 4 health.
 * finishUsingItem asks worstEldritchCurse for the target and picks the matching title, subtitle
 * and chat line. It adds a warning through hasFleshCurse, then sends the title packets, two sounds
 * and two particle bursts. Both helpers read curse ids from Curses.get and resolve them through
 * Bindings.byId, skipping ids that resolve to null. The effects run only for a ServerPlayer; every
 * other user goes straight to the base-class result.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * <em>The Heart of the Maw</em> ({@code binding:heart_of_the_maw}). When the
 * use completes it lifts the player's worst Eldritch curse; with no Eldritch
 * curse to lift, it grants <em>Deepborn</em> and heals instead.
 */
public class HeartOfTheMawItem extends Item {

  public HeartOfTheMawItem(Properties properties) {
    super(properties);
  }

  /**
   * Dust colour as RGB floats in the 0 to 1 range, used for the green burst around the player.
   */
  private static final org.joml.Vector3f GREEN = new org.joml.Vector3f(0.30F, 0.85F, 0.40F);

  /**
   * Runs once the hold completes: lifts a curse or grants Deepborn, then
   * shows the title, sounds and particles.
   */
  @Override
  public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
    // The pattern match limits every effect to a server-side player, so the client and non-player
    // users reach only the base-class call at the end.
    if (user instanceof ServerPlayer player) {
      ServerLevel server = player.serverLevel();
      Binding worst = worstEldritchCurse(player);
      net.minecraft.network.chat.Component title;
      net.minecraft.network.chat.Component sub;
      if (worst != null) {
        // The level is read before the lift so the messages name the curse as it was; a level 3
        // curse is still shown as level 3 after it is removed.
        int curseLevel = Curses.level(player, worst);
        Curses.lift(player, worst);
        title =
            net.minecraft.network.chat.Component.translatable("message.binding.heart_lifted.title")
                .withStyle(ChatFormatting.DARK_GREEN);
        sub =
            net.minecraft.network.chat.Component.translatable(
                    "message.binding.heart_lifted.subtitle", worst.name(curseLevel))
                .withStyle(ChatFormatting.GRAY);
        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable(
                    "message.binding.heart_lifted", worst.name(curseLevel))
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC),
            false);
        com.pelnovex.binding.advancement.ModTriggers.fire(player, "heart_lift");
      } else {
        // A duration of -1 makes the effect infinite and amplifier 0 is its first level; the flags
        // mark it non-ambient, with visible particles and an icon.
        player.addEffect(
            new net.minecraft.world.effect.MobEffectInstance(
                com.pelnovex.binding.registry.ModEffects.DEEPBORN, -1, 0, false, true, true));
        player.heal(4.0F);
        title =
            net.minecraft.network.chat.Component.translatable("message.binding.deepborn.title")
                .withStyle(ChatFormatting.DARK_GREEN);
        sub =
            net.minecraft.network.chat.Component.translatable("message.binding.deepborn.subtitle")
                .withStyle(ChatFormatting.GRAY);
        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable("message.binding.deepborn")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC),
            false);
        com.pelnovex.binding.advancement.ModTriggers.fire(player, "deepborn");
      }
      // This check follows both branches, so the warning can come after a lift or after a Deepborn
      // grant.
      if (hasFleshCurse(player)) {
        player.displayClientMessage(
            net.minecraft.network.chat.Component.translatable("message.binding.heart_flesh_curse")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
            false);
      }
      // Fade-in, stay and fade-out are in ticks: 0.5 s, 3 s and 1.5 s. The subtitle is sent before
      // the title so it is already set when the title packet brings both on screen.
      player.connection.send(
          new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 60, 30));
      player.connection.send(
          new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(sub));
      player.connection.send(
          new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(title));
      server.playSound(
          null,
          player.getX(),
          player.getY(),
          player.getZ(),
          com.pelnovex.binding.registry.ModSounds.HEARTBEAT.get(),
          net.minecraft.sounds.SoundSource.PLAYERS,
          1.2F,
          0.7F);
      server.playSound(
          null,
          player.getX(),
          player.getY(),
          player.getZ(),
          com.pelnovex.binding.registry.ModSounds.ELDRITCH_GROW.get(),
          net.minecraft.sounds.SoundSource.PLAYERS,
          1.0F,
          0.8F);
      // 40 dust particles at chest height, spread 0.4, 0.6 and 0.4 blocks per axis, with zero
      // speed so they hang in place. The sculk souls below use 14 particles with a slight drift.
      server.sendParticles(
          new net.minecraft.core.particles.DustParticleOptions(GREEN, 1.5F),
          player.getX(),
          player.getY() + 1.0,
          player.getZ(),
          40,
          0.4,
          0.6,
          0.4,
          0.0);
      server.sendParticles(
          net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
          player.getX(),
          player.getY() + 1.0,
          player.getZ(),
          14,
          0.4,
          0.6,
          0.4,
          0.03);
    }
    // The returned stack comes from the base Item, so any change to the stack on completion is
    // left to it.
    return super.finishUsingItem(stack, level, user);
  }

  /** True when any of the player's curses belongs to the Flesh path. */
  private static boolean hasFleshCurse(ServerPlayer player) {
    // Returns at the first binding whose flesh() is true.
    for (String id : Curses.get(player)) {
      Binding b = Bindings.byId(id);
      if (b != null && b.flesh()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The worst (highest-level) active Eldritch curse the Heart can lift — or
   * {@code null} when there is none, in which case the Heart grants Deepborn.
   */
  @Nullable
  public static Binding worstEldritchCurse(ServerPlayer player) {
    // Starting at 0 with a strict greater-than means a curse needs level 1 or more to be chosen,
    // and on a tie the first one in Curses.get order wins. For example, levels 2, 3, 3 pick the
    // first level-3 curse.
    Binding worst = null;
    int worstLevel = 0;
    for (String id : Curses.get(player)) {
      Binding b = Bindings.byId(id);
      if (b == null || !b.eldritch()) {
        continue;
      }
      int level = Curses.level(player, b);
      if (level > worstLevel) {
        worst = b;
        worstLevel = level;
      }
    }
    return worst;
  }

  /** ~2.4s held before the use completes. */
  @Override
  public int getUseDuration(ItemStack stack, LivingEntity user) {
    // finishUsingItem fires only after this many ticks of holding, so letting go earlier gives no
    // effect.
    return 48;
  }

  // Always shows the enchantment glint.
  @Override
  public boolean isFoil(ItemStack stack) {
    return true;
  }

  /**
   * Four fixed lines, the last in dark red. None of them depends on the stack or on the player's
   * curses.
   */
  @Override
  public void appendHoverText(
      ItemStack stack,
      Item.TooltipContext context,
      java.util.List<net.minecraft.network.chat.Component> tooltip,
      TooltipFlag flag) {
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.heart_of_the_maw.tooltip")
            .withStyle(ChatFormatting.GRAY));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.heart_of_the_maw.tooltip2")
            .withStyle(ChatFormatting.DARK_GREEN));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable("item.binding.heart_of_the_maw.tooltip3")
            .withStyle(ChatFormatting.DARK_GREEN));
    tooltip.add(
        net.minecraft.network.chat.Component.translatable(
                "item.binding.heart_of_the_maw.tooltip_flesh")
            .withStyle(ChatFormatting.DARK_RED));
  }
}
