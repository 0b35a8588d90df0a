/*
 * Builds the item for a single relic: stack size, rarity and fire resistance come from the Relic
 * it holds. The tooltip is assembled from that relic's translation keys plus the stack's READY and
 * BOND components. Four overrides refuse enchanting from table, book and other checks. A stack
 * carrying BOND reports Curse of Binding at level 1 through both getAllEnchantments and
 * getEnchantmentLevel, so callers using either query see the curse although it is never stored.
 */
package com.pelnovex.binding.relic;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/**
 * The item of one {@link Relic}: unstackable, with the relic's rarity, and fireproof when the relic says
 * so. The tooltip lists the relic's {@link Relic#kind() kind}, its worn place, its gifts and prices, any
 * remaining rest time, its lore, and the bond if one is set.
 */
public class RelicItem extends Item {
    private final Relic relic;

    public RelicItem(Relic relic) {
        super(properties(relic));
        this.relic = relic;
    }

    /**
     * Static because it runs inside the super(...) call, before the relic field has been assigned.
     */
    private static Properties properties(Relic relic) {
        Properties props = new Properties().stacksTo(1).rarity(relic.rarity());
        return relic.fireproof() ? props.fireResistant() : props;
    }

    public Relic relic() {
        return this.relic;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(this.relic.kind().key()).withStyle(this.relic.kind().colour()));
        tooltip.add(Component.translatable("relic.binding.worn", Component.translatable(this.relic.slot().key()))
                .withStyle(ChatFormatting.GRAY));
        // Gift and price lines are numbered from 1 up to the relic's counts; gifts() == 2 adds
        // keys <key>.gift1 and <key>.gift2, and a count of 0 adds none.
        for (int i = 1; i <= this.relic.gifts(); i++) {
            tooltip.add(Component.translatable(this.relic.key() + ".gift" + i).withStyle(ChatFormatting.BLUE));
        }
        for (int i = 1; i <= this.relic.prices(); i++) {
            tooltip.add(Component.translatable(this.relic.key() + ".price" + i).withStyle(ChatFormatting.RED));
        }
        Level level = context.level();
        Long ready = stack.get(RelicComponents.READY.get());
        // The rest line shows only while READY lies in the future, and a null level or missing
        // READY skips it. With ready = 1200 and game time 1000, the 200 remaining ticks are
        // formatted at the current tick rate, which is 10 seconds at 20 ticks per second.
        if (level != null && ready != null && ready > level.getGameTime()) {
            String left = StringUtil.formatTickDuration((int) (ready - level.getGameTime()), level.tickRateManager().tickrate());
            tooltip.add(Component.translatable("relic.binding.resting", left).withStyle(ChatFormatting.DARK_PURPLE));
        }
        tooltip.add(Component.translatable(this.relic.key() + ".lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        BondData bond = stack.get(RelicComponents.BOND.get());
        if (bond != null) {
            tooltip.add(Component.translatable("relic.binding.bound", bond.name())
                    .withStyle(ChatFormatting.DARK_RED));
            tooltip.add(Component.translatable("relic.binding.bound.hint")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    // Relics take no enchantments from any source.
    @Override public boolean isEnchantable(ItemStack stack) { return false; }
    @Override public boolean isBookEnchantable(ItemStack stack, ItemStack book) { return false; }
    @Override public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) { return false; }
    @Override public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) { return false; }

    // A bonded relic reports Curse of Binding at level 1 without the enchantment being stored on the stack.
    @Override
    public ItemEnchantments getAllEnchantments(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> registry) {
        // Starts from the stack's stored enchantments so the curse is added alongside them rather
        // than replacing them.
        ItemEnchantments own = super.getAllEnchantments(stack, registry);
        if (!stack.has(RelicComponents.BOND.get())) {
            return own;
        }
        // If the registry lookup has no Curse of Binding entry, the stored enchantments are
        // returned unchanged.
        Optional<Holder.Reference<Enchantment>> binding = registry.get(Enchantments.BINDING_CURSE);
        if (binding.isEmpty()) {
            return own;
        }
        // ItemEnchantments is immutable, so a mutable copy is made; set overwrites any existing
        // curse level with 1.
        ItemEnchantments.Mutable all = new ItemEnchantments.Mutable(own);
        all.set(binding.get(), 1);
        return all.toImmutable();
    }

    @Override
    public int getEnchantmentLevel(ItemStack stack, Holder<Enchantment> enchantment) {
        // Kept in step with getAllEnchantments: the curse reads as level 1 for a bonded stack, and
        // every other enchantment falls through to its stored level.
        if (enchantment.is(Enchantments.BINDING_CURSE) && stack.has(RelicComponents.BOND.get())) {
            return 1;
        }
        return super.getEnchantmentLevel(stack, enchantment);
    }
}
