package com.pelnovex.binding.summon;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One rite of summoning.
 *
 *  Every rite has a spelling derived from the world seed ({@link #spelling}), a set of
 *  offerings, and an {@link Answer} that does its work when the rite is performed. */
public record Rite(String id, int tier,
                   List<Supplier<? extends Item>> offerings,
                   Kind kind, Site site, Predicate<ServerPlayer> ready, Answer answer) {

    /** A rite performed at the ritual altar. */
    public Rite(String id, int tier, List<Supplier<? extends Item>> offerings, Kind kind,
                Predicate<ServerPlayer> ready, Answer answer) {
        // Rites built with this constructor are always performed at the ritual altar.
        this(id, tier, offerings, kind, Site.RITUAL_ALTAR, ready, answer);
    }

    /** Where a rite is performed. */
    public enum Site { RITUAL_ALTAR, HEART_ALTAR }

    /** What a rite does.
     *
     *  RITE - a working that summons nothing
     *  CALLING - summons a creature
     *  HOSTILE - summons a hostile creature */
    public enum Kind { RITE, CALLING, HOSTILE }

    /** What happens when the rite is performed: {@code true} when the answering did
     *  something. Server side. */
    @FunctionalInterface
    public interface Answer {
        boolean answer(ServerLevel level, BlockPos altar, ServerPlayer caller);
    }

    /** Performs the rite at one altar. */
    public boolean work(ServerLevel level, BlockPos altar, ServerPlayer caller) {
        return answer.answer(level, altar, caller);
    }

    /**
     * True for both CALLING and HOSTILE.
     */
    public boolean calling() { return kind != Kind.RITE; }
    public boolean hostile() { return kind == Kind.HOSTILE; }

    /** Performed at the heart altar rather than drawn in a circle. */
    public boolean atHeart() { return site == Site.HEART_ALTAR; }

    /** Where this rite is performed, as a styled name: the heart altar, or the circle of its tier. */
    public MutableComponent where() {
        if (atHeart()) {
            return Component.translatable("block.binding.heart_altar")
                .withStyle(s -> s.withColor(HEART_COLOUR));
        }
        return RitualCircle.name(tier);
    }

    /** The colour the heart altar's name is shown in. */
    public static final int HEART_COLOUR = 0xE0405A;

    public MutableComponent name() { return Component.translatable("rite.binding." + id); }

    public MutableComponent lore() { return Component.translatable("rite.binding." + id + ".lore"); }

    public ChatFormatting colour() {
        return hostile() ? ChatFormatting.DARK_RED : ChatFormatting.DARK_PURPLE;
    }

    /** The sigils this rite is spelled with in a world with this seed. */
    public Sigil[] spelling(long worldSeed) {
        // Every call derives the spelling afresh, including those of all earlier rites through the
        // overlap check, so the cost grows with registration position.
        String key = "rite:" + id;
        Sigil[] recipe = RitualRecipes.sigilsFor(worldSeed, key);
        // no rite may spell a curse or a rite registered before it; re-derive with a primed key until it does not
        while (spellsACurse(recipe, worldSeed) || spellsAnEarlierRite(recipe, worldSeed)) {
            // Each retry appends one more prime: "rite:id'", then "rite:id''", and so on, until
            // neither check below finds an overlap.
            recipe = RitualRecipes.sigilsFor(worldSeed, key += "'");
        }
        return recipe;
    }

    /** Whether a rite registered before this one is found in this recipe. Iteration is in
     *  {@link Rites#all()} order and stops at this rite itself, so registration order matters. */
    private boolean spellsAnEarlierRite(Sigil[] recipe, long worldSeed) {
        // Stopping at this rite matters: without it, the check would call this rite's own spelling
        // and recurse without end. Later rites give way to this one instead.
        for (Rite earlier : Rites.all()) {
            if (earlier.id().equals(id)) return false;
            // A non-negative start means the earlier rite's whole spelling appears inside this
            // recipe.
            if (RitualRing.matchStart(recipe, earlier.spelling(worldSeed)) >= 0) return true;
        }
        return false;
    }

    /** Whether the recipe of any curse binding is found in this recipe. */
    private static boolean spellsACurse(Sigil[] recipe, long worldSeed) {
        for (Binding binding : Bindings.all()) {
            // Only curse bindings are avoided; other bindings may appear inside a rite's spelling.
            if (binding.curse() && RitualRing.matchStart(recipe, RitualRecipes.sigilsFor(worldSeed, binding)) >= 0) return true;
        }
        return false;
    }

    /** Whether these stacks are exactly this rite's offerings: one of each, no more. */
    public boolean accepts(List<ItemStack> placed) {
        // Stack counts are ignored: one stack of five bones is one bone offering. Example: wanted
        // heart, bone, clock, pearl; placed heart, heart, bone, clock fails on the second heart.
        if (placed.size() != offerings.size()) return false;
        List<Item> wanted = new ArrayList<>();
        for (Supplier<? extends Item> offering : offerings) wanted.add(offering.get());
        for (ItemStack stack : placed) {
            if (!wanted.remove(stack.getItem())) return false;
        }
        return wanted.isEmpty();
    }

    /** Whether this stack is one of the offerings at all. */
    public boolean wants(ItemStack stack) {
        for (Supplier<? extends Item> offering : offerings) {
            // Matches by item only; count and components are not looked at.
            if (stack.is(offering.get())) return true;
        }
        return false;
    }

    /** The offerings as a comma-separated list. */
    public MutableComponent describeOfferings() {
        MutableComponent text = Component.empty();
        for (int i = 0; i < offerings.size(); i++) {
            // The separator is a literal and is not translated.
            if (i > 0) text.append(", ");
            text.append(offerings.get(i).get().getDescription());
        }
        return text;
    }
}
