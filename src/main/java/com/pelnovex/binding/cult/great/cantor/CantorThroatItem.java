package com.pelnovex.binding.cult.great.cantor;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * The Throat, as an instrument. Sung, it raises a tide round the singer, the way the Cantor's own throat does.
 *
 * The price: singing empties the singer's air and leaves them Breathless for a moment, during which no air
 * comes back. And the note can't be sung again until the cooldown has passed.
 */
public class CantorThroatItem extends Item {
    /** ticks before the Throat can be sung again */
    public static final int COOLDOWN = 500;

    /** ticks of Breathless after singing */
    public static final int BREATHLESS = 40;

    public CantorThroatItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server raises the tide, plays the sound and takes the air; the client just
        // answers success.
        if (level instanceof ServerLevel server) {
            server.addFreshEntity(ThroatTide.sung(server, player));
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    CantorSounds.THROAT.get(), SoundSource.PLAYERS, 1.6F, 0.95F + server.random.nextFloat() * 0.1F);
            // Air drops to 0 at once. The 40 ticks (2 seconds) of Breathless that follow keep it
            // from coming back, through onBreathe.
            player.setAirSupply(0);
            // Amplifier 0, not ambient, with particles and icon shown.
            player.addEffect(new MobEffectInstance(CantorEffects.BREATHLESS, BREATHLESS, 0, false, true, true));
            // 500 ticks, which is 25 seconds at 20 ticks a second.
            player.getCooldowns().addCooldown(this, COOLDOWN);
            player.awardStat(Stats.ITEM_USED.get(this));
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /** while Breathless, the entity can't breathe and no air comes back */
    static void onBreathe(LivingBreatheEvent event) {
        // Without the effect, the event is left untouched.
        if (!event.getEntity().hasEffect(CantorEffects.BREATHLESS)) return;
        // Example: with air 5 and a drain of 0 it still takes 1; with air 0 it takes 0, so the
        // supply is never pushed below zero here.
        event.setCanBreathe(false);
        // drain at least one, but never past what air is left
        event.setConsumeAirAmount(Math.min(
                Math.max(1, event.getConsumeAirAmount()),
                Math.max(0, event.getEntity().getAirSupply())));
    }

    @Override
    public boolean isEnchantable(ItemStack stack) { return false; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("relic.binding.kind.artifact").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.binding.cantor_throat.held").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.binding.cantor_throat.gift1").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.cantor_throat.gift2").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.cantor_throat.price1").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.cantor_throat.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
