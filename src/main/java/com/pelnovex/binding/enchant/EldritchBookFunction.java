/*
 * A loot function that picks one enchantment from the binding:eldritch tag and applies it to the
 * generated stack. run looks up the tag and keeps the enchantments the item supports, or all of
 * them for a book. It then draws one by enchantment weight in pick, and draws a level from
 * level_weights in pickLevel, capped at that enchantment's maximum. Plain and enchanted books are
 * replaced by a new enchanted book of the same count; other items are changed in place. If the tag
 * is missing or empty, or nothing fits, the stack is returned unchanged.
 */
package com.pelnovex.binding.enchant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Rolls a random {@code binding:eldritch} enchantment onto the stack we are given.
 * Books become enchanted books; other items get the enchantment itself, chosen among
 * those they support.
 */
public class EldritchBookFunction extends LootItemConditionalFunction {
    /**
     * level_weights defaults to 80, 18, 2, which gives levels 1, 2 and 3 odds of 80%, 18% and 2%.
     */
    public static final MapCodec<EldritchBookFunction> CODEC = RecordCodecBuilder.mapCodec(instance ->
        commonFields(instance)
            .and(Codec.INT.listOf()
                .optionalFieldOf("level_weights", List.of(80, 18, 2)).forGetter(f -> f.levelWeights))
            .apply(instance, EldritchBookFunction::new));

    /** Weight for level 1, 2, 3… */
    private final List<Integer> levelWeights;

    EldritchBookFunction(List<LootItemCondition> conditions, List<Integer> levelWeights) {
        super(conditions);
        this.levelWeights = levelWeights;
    }

    @Override
    public LootItemFunctionType<EldritchBookFunction> getType() { return EnchantSetup.ELDRITCH_BOOK.get(); }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        HolderSet<Enchantment> all = context.getLevel().registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT).get(Eldritch.TAG).map(p -> (HolderSet<Enchantment>) p).orElse(null);
        if (all == null || all.size() == 0) return stack;

        boolean book = stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK);

        List<Holder<Enchantment>> fitting = new ArrayList<>();
        for (Holder<Enchantment> holder : all) {
            // Books take any of them; other items only what they support.
            if (book || stack.supportsEnchantment(holder)) fitting.add(holder);
        }
        if (fitting.isEmpty()) return stack;

        RandomSource random = context.getRandom();
        var picked = pick(fitting, random);

        // Caps the rolled level at the enchantment's own maximum, so a level 3 roll on a
        // single-level enchantment applies level 1.
        int level = Math.min(picked.value().getMaxLevel(), pickLevel(random));
        ItemStack result = book ? new ItemStack(Items.ENCHANTED_BOOK, stack.getCount()) : stack;
        // upgrade keeps the higher of any existing level and the new one, so an item that already
        // has the enchantment at a higher level keeps that level.
        EnchantmentHelper.updateEnchantments(result, m -> m.upgrade(picked, level));
        return result;
    }

    private static Holder<Enchantment> pick(List<Holder<Enchantment>> fitting, RandomSource random) {
        // Every enchantment weighs at least 1, so none is unreachable.
        int total = 0;
        for (Holder<Enchantment> holder : fitting) total += Math.max(1, holder.value().getWeight());

        // A cumulative walk over the weights: for weights 10, 5 and 0 the total is 16, and a roll
        // of 12 passes the first (12−10=2) and lands on the second (2−5<0).
        int roll = random.nextInt(total);
        for (Holder<Enchantment> holder : fitting) {
            roll -= Math.max(1, holder.value().getWeight());
            if (roll < 0) return holder;
        }
        return fitting.get(0);
    }

    /** Weighted level roll; level 1 when the weights are empty or all zero. */
    private int pickLevel(RandomSource random) {
        int total = 0;
        for (int w : levelWeights) total += Math.max(0, w);
        if (total <= 0) return 1;
        // For weights 80, 18, 2 and a roll of 85: 85−80=5, then 5−18<0 gives level 2. Negative
        // weights count as zero.
        int roll = random.nextInt(total);
        for (int i = 0; i < levelWeights.size(); i++) {
            roll -= Math.max(0, levelWeights.get(i));
            if (roll < 0) return i + 1;
        }
        return 1;
    }
}
