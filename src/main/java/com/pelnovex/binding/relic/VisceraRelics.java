package com.pelnovex.binding.relic;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * The Necklace of Teeth's effects: melee hits heal the wearer by part of the damage dealt, and
 * ordinary food only fills half as much while it is worn.
 */
public class VisceraRelics {

    /** Food in this tag is exempt from the Teeth's hunger tax. */
    static final TagKey<Item> RAW_FLESH = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("binding", "raw_flesh"));

    /** Heals the wearer after a direct hit they dealt to another entity. */
    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post e) {
        LivingEntity target = e.getEntity();
        DamageSource source = e.getSource();
        // Only a hit where the wearer is both the attacker and the direct entity counts, so
        // projectiles and hits on themselves heal nothing.
        if (!(source.getEntity() instanceof ServerPlayer p) || source.getDirectEntity() != p || target == p) return;
        // A hit that ended at zero damage heals nothing, and a dead wearer is skipped.
        if (e.getNewDamage() <= 0f || !p.isAlive() || !RelicWear.wears(p, Relic.NECKLACE_OF_TEETH)) return;
        /* A quarter of the damage dealt comes back as health. */
        p.heal(e.getNewDamage() * 0.25F);
        // Four blood particles at 60% of the target's height, spread 0.2 on each axis.
        p.serverLevel().sendParticles(ModParticles.BLOOD.get(), target.getX(),
                target.getY() + target.getBbHeight() * 0.6, target.getZ(), 4, 0.2, 0.2, 0.2, 0.05);
    }

    /**
     * Capture the player's hunger on the last tick of eating; Finish only applies the tax when the
     * snapshot was taken on the same game tick.
     */
    @SubscribeEvent
    public void onUseTick(LivingEntityUseItemEvent.Tick e) {
        // Duration counts down, so this passes only on the last tick of use, just before Finish.
        if (e.getDuration() > 1 || !(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack food = e.getItem();
        RelicState state;
        // Raw flesh, non-food items and players without the Teeth leave no snapshot, so Finish
        // does nothing.
        if (food.has(DataComponents.FOOD) && !food.is(RAW_FLESH)
                && RelicWear.wears(p, Relic.NECKLACE_OF_TEETH)) {
            state = RelicState.of(p);
            state.mealFood       = p.getFoodData().getFoodLevel();
            state.mealSaturation = p.getFoodData().getSaturationLevel();
            state.mealAt = p.level().getGameTime();
        }
    }

    /** ...And the finish tick takes back half of what the meal gave. */
    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        RelicState state = RelicState.of(p);

        // A negative mealFood means no snapshot is pending.
        if (state.mealFood < 0) return;
        int before    = state.mealFood;
        float saturationBefore = state.mealSaturation;
        // The snapshot is cleared before the tick check, so a stale one is used at most once.
        state.mealFood = -1;
        if (state.mealAt != p.level().getGameTime()) return;

        FoodData f = p.getFoodData();
        int hungerGain = f.getFoodLevel() - before;
        float  satGain = f.getSaturationLevel() - saturationBefore;

        // Integer division rounds the kept half down: a gain of 7 keeps 3.
        if (hungerGain > 0) f.setFoodLevel(before + hungerGain / 2);
        // Saturation never ends above the hunger level just set. For example, from 2 with a gain
        // of 6 it becomes 5, unless hunger is lower.
        if (satGain > 0f) f.setSaturation(Math.min(saturationBefore + satGain * 0.5f, f.getFoodLevel()));

        // The message goes to the action bar, not chat. It is shown whenever the tick matched,
        // even if nothing was taken.
        p.displayClientMessage(Component.translatable("message.binding.relic.teeth_hunger")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }
}
