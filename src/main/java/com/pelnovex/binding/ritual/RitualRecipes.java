package com.pelnovex.binding.ritual;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.item.OrganItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The organ offerings each binding asks for to be lifted, and the sigil rings
 * of the rites.
 */
public final class RitualRecipes {
    private RitualRecipes() {}

    /** Whether a binding may be lifted at all. Flesh-bound and crowned ones can't. */
    public static boolean liftable(Binding binding) {
        return !binding.flesh() && !binding.crowned();
    }

    /** The organ asked for when this binding is lifted; null if it can't be. */
    @Nullable
    public static Organ.Kind organFor(Binding binding) {
        if (!liftable(binding)) return null;
        // Any liftable id not listed asks for a heart. Eldritch ids land here too, but
        // organsFor(Binding) gives them their own sets.
        return switch (binding.id()) {
            case "leaden", "uplift", "sluggish" -> Organ.Kind.LUNG;
            case "frailty", "glass_bones", "rust" -> Organ.Kind.KIDNEY;
            case "venom", "famine" -> Organ.Kind.LIVER;
            case "shroud", "butterfingers" -> Organ.Kind.EYE;
            default -> Organ.Kind.HEART;
        };
    }

    /** The base organs plus one extra organ per level above the first, as far as extras exist. */
    public static List<Organ.Kind> organsFor(Binding binding, int level) {
        // Copied because List.of results can't be added to. Example: "grasp" at level 3 gives
        // Liver, Kidney, Kidney, Lung, Heart. Level 1 adds nothing.
        List<Organ.Kind> organs = new ArrayList<>(organsFor(binding));
        List<Organ.Kind> extra = extraOrgansFor(binding);
        // The level is clamped by the binding first. Levels past the extras list add nothing more,
        // so "grasp" at level 5 still asks for five organs.
        for (int i = 0; i < Math.min(binding.clampLevel(level) - 1, extra.size()); i++) {
            organs.add(extra.get(i));
        }
        return organs;
    }

    /** The extra organs an eldritch binding asks for at higher levels, in order. */
    public static List<Organ.Kind> extraOrgansFor(Binding binding) {
        // Only eldritch bindings have extras; every other binding stays at its base offering
        // whatever the level.
        if (!binding.eldritch()) return List.of();
        return switch (binding.id()) {
            case "grasp" -> List.of(Organ.Kind.LUNG, Organ.Kind.HEART);
            case "marked" -> List.of(Organ.Kind.EYE, Organ.Kind.LUNG);
            case "lightbane" -> List.of(Organ.Kind.HEART, Organ.Kind.LIVER);
            case "deep_calls" -> List.of(Organ.Kind.HEART, Organ.Kind.EYE);
            // Any other eldritch id asks for two more hearts.
            default -> List.of(Organ.Kind.HEART, Organ.Kind.HEART);
        };
    }

    /** The base offering for lifting the binding; empty if it can't be lifted. */
    public static List<Organ.Kind> organsFor(Binding binding) {
        if (!liftable(binding)) return List.of();
        return switch (binding.id()) {
            case "grasp" -> List.of(Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY);
            case "marked" -> List.of(Organ.Kind.EYE, Organ.Kind.HEART, Organ.Kind.KIDNEY);
            case "lightbane" -> List.of(Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.LIVER);
            case "deep_calls" -> List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG);
            // A non-eldritch binding asks for one organ. organFor can't return null here because
            // liftability was checked above.
            default -> binding.eldritch() ? List.of(Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.KIDNEY)
                    : List.of(organFor(binding));
        };
    }

    /** True when the laid organs are exactly the required set, in any order. */
    public static boolean offeringsMatch(List<ItemStack> offerings, List<Organ.Kind> wanted) {
        // Counts the wanted organs per kind, indexed by ordinal. Each laid organ then takes one
        // off its kind's count.
        int[] need = new int[Organ.Kind.values().length];
        for (Organ.Kind kind : wanted) need[kind.ordinal()]++;
        for (ItemStack stack : offerings) {
            // A single stack that isn't an organ fails the whole match.
            if (!(stack.getItem() instanceof OrganItem item)) return false;
            need[item.kind().ordinal()]--;
        }
        // A surplus of a kind leaves a negative count and a shortfall leaves a positive one, so
        // both fail. No offerings match only an empty wanted list.
        for (int remaining : need) {
            if (remaining != 0) return false;
        }
        return true;
    }

    /** "Heart, 2x Lung, Liver" in order of first appearance. */
    public static MutableComponent describe(List<Organ.Kind> kinds) {
        int[] count = new int[Organ.Kind.values().length];
        List<Organ.Kind> order = new ArrayList<>();
        for (Organ.Kind kind : kinds) {
            // The post-increment is zero only on a kind's first sighting, which fixes the listing
            // order.
            if (count[kind.ordinal()]++ == 0) order.add(kind);
        }
        MutableComponent text = Component.empty();
        for (int i = 0; i < order.size(); i++) {
            Organ.Kind kind = order.get(i);
            if (i > 0) text.append(", ");
            int n = count[kind.ordinal()];
            // The count prefix appears only for a repeated kind; a single organ is named bare.
            if (n > 1) text.append(n + "x ");
            text.append(kind.item().getDescription());
        }
        return text;
    }

    /** The laid stacks by their hover names, comma separated. */
    public static MutableComponent describeStacks(List<ItemStack> stacks) {
        MutableComponent text = Component.empty();
        for (int i = 0; i < stacks.size(); i++) {
            if (i > 0) text.append(", ");
            text.append(stacks.get(i).getHoverName());
        }
        return text;
    }

    /**
     * The eight sigils a binding's ring asks for: a Fisher-Yates shuffle seeded
     * from the world seed and the key, so the result is the same for every
     * altar of one world.
     */
    public static Sigil[] sigilsFor(long worldSeed, Binding binding) {
        return sigilsFor(worldSeed, binding.id());
    }

    public static Sigil[] sigilsFor(long worldSeed, String key) {
        // The same world seed and key always give the same ring, because java.util.Random's
        // sequence is fixed by its specification. Keys with equal hashCode share a ring.
        Random rng = new Random(worldSeed * 25214903917L + key.hashCode() * -7046029254386353131L);
        Sigil[] pool = Sigil.values().clone();
        // Shuffles all twelve sigils and keeps the first SIZE. A ring therefore never repeats a
        // sigil, and Sigil must keep at least SIZE values.
        for (int i = pool.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Sigil swap = pool[i];
            pool[i] = pool[j];
            pool[j] = swap;
        }
        Sigil[] ring = new Sigil[RitualRing.SIZE];
        System.arraycopy(pool, 0, ring, 0, RitualRing.SIZE);
        return ring;
    }
}
