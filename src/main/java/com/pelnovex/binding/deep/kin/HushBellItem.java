/*
 * A usable item that muffles nearby players. Each use plays a ring, and on the server gives
 * Muffled to every non-spectator player within an 8-block sphere. It then starts a cooldown on the
 * item for the user.
 */
package com.pelnovex.binding.deep.kin;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Hush Bell — ring it and every non-spectator player within 8 blocks, the ringer included,
 * takes {@link DeepKinEffects#MUFFLED Muffled} for 15 seconds. 90-second cooldown.
 */
public class HushBellItem extends Item {
    /**
     * At 20 ticks a second, 300 ticks is 15 seconds and 1800 ticks is 90 seconds.
     */
    public static final int MUFFLED_TICKS = 300;
    public static final int COOLDOWN = 1800;
    public static final double REACH = 8.0;

    public HushBellItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DeepKinSounds.HUSH_BELL_RING.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        if (level instanceof ServerLevel server) {
            // The box inflated by REACH gathers candidates, and the squared check then keeps only
            // those within a sphere of radius 8. A player 7 blocks east and 7 north is about 9.9
            // away and is skipped. The ringer, at distance zero, passes unless a spectator.
            for (Player near : server.getEntitiesOfClass(Player.class, player.getBoundingBox().inflate(REACH))) {
                if (near.isSpectator() || near.distanceToSqr(player) > REACH * REACH)
                    continue;
                // The effect has amplifier 0, is not ambient, shows particles and an icon, and
                // names the ringer as its source.
                near.addEffect(new MobEffectInstance(DeepKinEffects.MUFFLED, MUFFLED_TICKS, 0, false, true, true), player);
                server.sendParticles(ParticleTypes.WHITE_SMOKE, near.getX(), near.getY(0.6), near.getZ(), 14, 0.35, 0.5, 0.35, 0.01);
            }
        }
        // Cooldown and stat sit outside the server branch, so they are applied on both sides and
        // the client shows the cooldown at once.
        player.getCooldowns().addCooldown(this, COOLDOWN);
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.hush_bell.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.binding.hush_bell.desc2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
