package com.pelnovex.binding.enchant;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.relic.RelicSounds;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The rules behind the Binding Table's eldritch slot: whether a given spell can be worked into a given item, and what it costs.
 *
 * <p>The server runs {@link #bind(ServerPlayer, BindingTableMenu, Eldritch, int)} when the rite is sealed. Items opt in through the
 * {@code binding:eldritch_bindable} tag.</p>
 *
 * <p>A spell may be worked over itself, but must be compatible with every other enchantment the gear already holds.</p>
 */
public final class EldritchTable {

    private EldritchTable() {}

    /** Lowest table tier that can bind eldritch spells at all. */
    public static final int TIER = 5;

    /** Table tier from which a spell can be bound one level deeper. */
    public static final int DEEP_TIER = 6;

    /** Experience levels spent per level of the rite. */
    public static final int XP_PER_LEVEL = 5;

    /** What gear may take an eldritch spell. */
    public static final TagKey<Item> BINDABLE = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("binding", "eldritch_bindable"));

    /**
     * An empty stack is refused before the tag lookup, so an empty slot never counts as bindable
     * gear.
     */
    public static boolean accepts(ItemStack gear) {
        return !gear.isEmpty() && gear.is(BINDABLE);
    }

    /**
     * The deepest level a rite can reach at this tier: 2 from {@link #TIER}, 3 from {@link #DEEP_TIER}, none below.
     */
    public static int maxLevel(int tier) {
        // For example, tier 4 gives 0, tier 5 gives 2, and tier 6 or anything above gives 3.
        return tier >= DEEP_TIER ? 3 : tier >= TIER ? 2 : 0;
    }

    /** Levels of the rite, spent from the player when sealed. */
    public static int xpCost(int level) {
        // For example, a level 3 rite costs 15 experience levels.
        return XP_PER_LEVEL * level;
    }

    /**
     * Charges each idol yields to seal a rite at {@code level} — one per level.
     */
    public static int idolCost(int level) {
        // Every idol must hold this many charges, so a level 2 rite needs at least 2 in each one.
        return level;
    }

    /** Why a spell will not take, as a displayable line. */
    public enum Problem {
        /** The gear is not in the tag, or does not support the spell. */
        WONT_FIT,
        /** The player does not know the spell yet. */
        UNKNOWN,
        /** The table's tier is too low for any spell. */
        TIER,
        /** The table's tier is too low for this level. */
        LEVEL_TIER,
        /** Already worked at this level or beyond. */
        HAS_IT,
        /** Another enchantment on the gear is incompatible. */
        CLASHES,
        /** An idol does not hold enough charges. */
        IDOLS,
        /** The player lacks the experience levels. */
        EXPERIENCE;

        /** The translated line for this problem, naming the clashing enchantment or the experience cost where relevant. */
        public MutableComponent message(@Nullable Holder<Enchantment> clash, int level) {
            // The key comes from the constant's name, so LEVEL_TIER reads
            // "gui.binding.eldritch.problem.level_tier". Renaming a constant changes its key.
            // Locale.ROOT keeps the lowercasing the same in every locale.
            String key = "gui.binding.eldritch.problem." + name().toLowerCase(Locale.ROOT);
            return switch (this) {
                // With no clash to name, "?" fills the slot. The description's own style is
                // cleared so the line's style carries through.
                case CLASHES -> Component.translatable(key, clash == null
                        ? Component.literal("?")
                        : clash.value().description().copy().setStyle(Style.EMPTY));
                case EXPERIENCE -> Component.translatable(key, xpCost(level));
                default -> Component.translatable(key);
            };
        }
    }

    /** The table's answer: {@code null} problem means the rite may be sealed. */
    public record Check(@Nullable Problem problem, @Nullable Holder<Enchantment> clash) {
        /**
         * One shared instance serves every successful check.
         */
        static final Check OK = new Check(null, null);

        public boolean ok() {
            return problem == null;
        }
    }

    /**
     * Checks every gate of the rite, in the order the problems are reported. Whether the player knows the spell is passed in as
     * {@code named}.
     */
    public static Check check(Player player, int tier, int[] idols, ItemStack gear, Holder<Enchantment> spell,
                                      Eldritch eldritch, int level, boolean named) {
        // Only the first failing gate is reported, so the order of these checks is the order
        // players see problems in.
        if (!accepts(gear) || !gear.supportsEnchantment(spell)) {
            return new Check(Problem.WONT_FIT, null);
        }
        if (!named) {
            return new Check(Problem.UNKNOWN, null);
        }
        int cap = maxLevel(tier);
        // A table below TIER reports TIER rather than LEVEL_TIER, whatever level was asked for.
        if (cap == 0) return new Check(Problem.TIER, null);
        if (level > cap) return new Check(Problem.LEVEL_TIER, null);
        // The spell may be worked over itself only to a deeper level than the gear already holds.
        if (eldritch.level(gear) >= level) return new Check(Problem.HAS_IT, null);
        for (Holder<Enchantment> already : EnchantmentHelper.getEnchantmentsForCrafting(gear).keySet()) {
            // The spell is skipped here so that its own lower level on the gear is never a clash.
            if (!already.equals(spell) && !Enchantment.areCompatible(spell, already)) {
                return new Check(Problem.CLASHES, already);
            }
        }
        // With no idols at all, this gate always passes.
        for (int charges : idols) {
            if (charges < idolCost(level)) return new Check(Problem.IDOLS, null);
        }
        // Players in instabuild mode skip the experience gate, matching the spend in bind.
        if (!player.getAbilities().instabuild && player.experienceLevel < xpCost(level)) {
            return new Check(Problem.EXPERIENCE, null);
        }
        return Check.OK;
    }

    /**
     * Server-side seal. Re-checks every gate, then at the block: drains the idols, spends the player's levels,
     * writes the enchantment into the gear, and fires {@code eldritch_bound}.
     */
    public static void bind(ServerPlayer player, BindingTableMenu menu, Eldritch eldritch, int requestedLevel) {
        ItemStack gear = menu.getPotion();
        Holder<Enchantment> spell = eldritch.holder(player.registryAccess()).orElse(null);
        // Returns without any message when the spell is not in the registry or the gear is not
        // bindable.
        if (spell == null || !accepts(gear)) return;

        // The level is clamped to 1 through the spell's max. With a max of 3, a request of 0
        // becomes 1 and a request of 5 becomes 3. The tier cap is applied later, in check.
        int level = Math.max(1, Math.min(spell.value().getMaxLevel(), requestedLevel));
        // Whether the player knows the spell is read from the server's own record, not from the
        // request.
        Check verdict = check(player, menu.getTier(), menu.getIdolCharges(), gear, spell, eldritch, level,
                Knowing.knows(player, eldritch));
        if (!verdict.ok()) {
            // The problem is shown on the action bar, not in chat.
            player.displayClientMessage(verdict.problem().message(verdict.clash(), level).withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }

        // Paying the idols and the effects happen at the table's position, through the menu's
        // access, and only in a server level.
        menu.access().execute((level2, pos) -> {
            if (!(level2 instanceof ServerLevel sl)) return;
            TentacleIdolBlock.pay(sl, pos, idolCost(level));
            double cx = pos.getX() + 0.5, cy = pos.getY() + 1.1, cz = pos.getZ() + 0.5;
            sl.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, 0.6F + sl.random.nextFloat() * 0.1F);
            // Pitch drops as the rite deepens: level 1 gives 1.0, level 3 gives 0.8.
            sl.playSound(null, pos, RelicSounds.BIND.get(), SoundSource.BLOCKS, 0.9F, 1.1F - level * 0.1F);
            sl.sendParticles(ParticleTypes.SCULK_SOUL, cx, cy, cz, 10, 0.25, 0.2, 0.25, 0.03);
            sl.sendParticles(ParticleTypes.WITCH, cx, cy, cz, 30, 0.35, 0.25, 0.35, 0.05);
            sl.sendParticles(ParticleTypes.ENCHANT, cx, cy + 0.4, cz, 60, 0.5, 0.5, 0.5, 0.6);
        });

        // Players in instabuild mode keep their levels, just as they skipped the check.
        if (!player.getAbilities().instabuild) {
            player.giveExperienceLevels(-xpCost(level));
        }
        gear.enchant(spell, level);
        // Pushes the newly enchanted gear to the client's view of the menu.
        menu.broadcastChanges();
        ModTriggers.fire(player, "eldritch_bound");
        player.displayClientMessage(Component.translatable("message.binding.eldritch.bound",
                eldritch.displayName(level), gear.getHoverName()).withStyle(ChatFormatting.GRAY), true);
    }
}
