/*
 * Lets a player hold the shell for USE_TICKS, breathing motes as they blow, and on completion puts
 * nearby hostile mobs to sleep through Lulled.lull. Every finished use on the server sets the
 * cooldown, whether or not anything fell asleep. A quarter of uses then slow and darken the user
 * instead of reporting the result, and the stack is never consumed.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Lullaby Shell</b> — silence is a resource. Blow it for a beat and the
 * hostile mobs nearest you fall asleep.
 *
 * <p>One time in four the shell hums back: the user is slowed and darkened.
 */
public class LullabyShellItem extends Item {

    public static final int USE_TICKS = 20;
    /**
     * Radius in blocks around the player; Lulled keeps mobs whose squared distance is at most 16 ×
     * 16 = 256.
     */
    public static final int REACH = 16;
    /** Cooldown in ticks. */
    public static final int COOLDOWN = 900;

    public LullabyShellItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starting use makes the game tick onUseTick and, once the use duration runs out, call
        // finishUsingItem.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN; // breathed, not drunk
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Motes from the mouth every fourth tick while you blow.
        if (level instanceof ServerLevel server && (remaining % 4 == 0)) {
            // The mouth point sits 0.6 blocks along the look direction from the eyes, and the
            // motes appear slightly below it.
            Vec3 mouth = user.getEyePosition().add(user.getLookAngle().scale(0.6));
            server.sendParticles(ModParticles.DEEP_MOTE.get(), mouth.x, mouth.y - 0.1, mouth.z,
                    3, 0.25, 0.15, 0.25, 0);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Effects happen only on the server and only for players; other living users finish with
        // nothing.
        if (level instanceof ServerLevel server && user instanceof Player player) {
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    DreamerSounds.SHELL.get(), SoundSource.PLAYERS, 3F, 1F);
            int slept = Lulled.lull(server, player, REACH);
            // 900 ticks is forty-five seconds of cooldown.
            player.getCooldowns().addCooldown(this, COOLDOWN);
            // When the shell hums back, the "nothing" message is skipped even if no mob slept.
            if (player instanceof ServerPlayer sp && server.random.nextInt(4) == 0) {
                // One time in four the shell hums back.
                sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
                sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                sp.displayClientMessage(WayBack.say("message.binding.lullaby_shell.hums_back"), true);
            } else if (slept == 0 && player instanceof ServerPlayer sp) {
                sp.displayClientMessage(WayBack.say("message.binding.lullaby_shell.nothing"), true);
            }
        }
        // Returning the same stack leaves the shell in hand unconsumed.
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.lullaby_shell.gift1").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.lullaby_shell.price1").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.lullaby_shell.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
