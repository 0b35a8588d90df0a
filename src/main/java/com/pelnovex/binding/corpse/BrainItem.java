/*
 * Gives the brain item its behaviour. Each method reads the mob type stored on the stack through
 * CorpseItems.brainSource, which is null for a brain with no recorded source. The name and the
 * tooltip depend on that type. Eating a brain on the server grants experience, plays a sound and
 * shows a message naming whose memories they were.
 */
package com.pelnovex.binding.corpse;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A brain taken from a corpse. It remembers which mob it came from, shows the thrall trait that
 * mob gives, and grants a little experience when eaten.
 */
public class BrainItem extends Item {
    public BrainItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        EntityType<?> source = CorpseItems.brainSource(stack);
        // A brain with no source keeps the item's plain name. Otherwise the name wraps the mob
        // type's translated description.
        return source == null
                ? super.getName(stack)
                : Component.translatable("item.binding.brain.of", source.getDescription());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The source is passed even when it is null, and whatever CorpseKinds returns becomes the
        // suffix of a thrall.binding.trait translation key.
        String trait = CorpseKinds.thrallTrait(CorpseItems.brainSource(stack));
        tooltip.add(Component.translatable("item.binding.brain.trait", Component.translatable("thrall.binding.trait." + trait))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("item.binding.brain.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Runs only on the logical server and only for players, so the reward happens once and
        // other eaters get nothing.
        if (!level.isClientSide && entity instanceof Player player) {
            EntityType<?> source = CorpseItems.brainSource(stack);
            // nextInt(4) yields 0 to 3, so each brain grants 2 to 5 experience points.
            player.giveExperiencePoints(2 + level.random.nextInt(4));
            // Passing null as the excluded player means the eater hears the sound too. The pitch
            // falls between 0.55 and 0.75.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    0.25F, 0.55F + level.random.nextFloat() * 0.2F);
            Component whose = source == null
                    ? Component.translatable("item.binding.brain.memories.nobody")
                    : Component.translatable("item.binding.brain.memories", source.getDescription());
            // The component is copied before styling so the one built above is not changed. The
            // final true shows the message above the hotbar instead of in chat.
            player.displayClientMessage(whose.copy().withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
        // The superclass call still runs on both sides and for every entity, so the normal eating
        // result applies whoever eats the brain.
        return super.finishUsingItem(stack, level, entity);
    }

    @Override
    public SoundEvent getEatingSound() {
        // The sound is fetched on each call because it is a deferred registry entry that only
        // resolves after registration.
        return CorpseSounds.BRAIN_EAT.get();
    }
}
