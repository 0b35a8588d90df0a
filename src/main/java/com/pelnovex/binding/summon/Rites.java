/*
 * Registry of rites in an insertion-ordered map keyed by id, filled by add() as the static fields
 * initialise. The field declaration order is therefore the registration order. Lookups by id,
 * offerings and spelling walk the map in that order and return the first hit, so an earlier rite
 * wins whenever two would match.
 */
package com.pelnovex.binding.summon;

import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.outer.OuterItems;
import com.pelnovex.binding.outer.OuterSummons;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.relic.RelicBond;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.servant.ServantSummons;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The rites, in registration order. That order decides which rite's spelling gives way
 *  when two would overlap. */
public final class Rites {

    private Rites() {}

    /**
     * The matched rite, its full spelling for the seed, and the index matchStart reported for it
     * in the placed sigils.
     */
    public record Match(Rite rite, Sigil[] needed, int start) {}

    /**
     * LinkedHashMap keeps insertion order, which every iteration here relies on.
     */
    private static final Map<String, Rite> BY_ID = new LinkedHashMap<>();

    public static Rite add(Rite rite) {
        // A duplicate id throws and leaves the first rite registered under that id in place.
        if (BY_ID.putIfAbsent(rite.id(), rite) != null) {
            throw new IllegalArgumentException("two rites called " + rite.id());
        }
        return rite;
    }

    /**
     * Ready only while the player has bound relics, and it reports success only when sever()
     * returns more than zero.
     */
    public static final Rite SEVERANCE =
        add(new Rite("severance", 1, List.of(ModItems.HEART),
            Rite.Kind.RITE, player -> !RelicBond.bound(player).isEmpty(),
            (level, altar, player) -> RelicBond.sever(player) > 0));

    public static final Rite EYELING =
        add(new Rite("eyeling", 1,
            List.of(ModItems.EYE, () -> Items.ENDER_PEARL, () -> Items.GLOWSTONE_DUST),
            Rite.Kind.CALLING, player -> true, ServantSummons::callEyeling));

    public static final Rite VOIDWING =
        add(new Rite("voidwing", 2,
            List.of(ModItems.LUNG, () -> Items.PHANTOM_MEMBRANE, () -> Items.SADDLE,
                ModItems.ELDRITCH_TENTACLE),
            Rite.Kind.CALLING, player -> true, ServantSummons::callVoidwing));

    public static final Rite HOUND =
        add(new Rite("hound", 2,
            List.of(ModItems.HEART, () -> Items.BONE, () -> Items.CLOCK, () -> Items.ENDER_PEARL),
            Rite.Kind.HOSTILE, player -> true, OuterSummons::callHound));

    /**
     * The registered id is "broodtree", not the field name; pages, translation keys and spelling
     * keys all use that id.
     */
    public static final Rite BLACK_GOAT =
        add(new Rite("broodtree", 3,
            List.of(ModItems.HEART, ModItems.LIVER, ModItems.KIDNEY,
                () -> Items.GOAT_HORN, () -> Items.MUTTON),
            Rite.Kind.HOSTILE, player -> true, OuterSummons::callDarkYoung));

    public static final Rite THE_KEY =
        add(new Rite("the_key", 3,
            List.of(ModItems.UNBLINKING_EYE, ModItems.ELDRITCH_EYE, () -> Items.CLOCK,
                OuterItems.TINDALOS_DUST, () -> Items.GOLD_BLOCK),
            Rite.Kind.RITE, player -> true, OldOnes::forgeKey));

    /** The only rite performed at the heart altar. */
    public static final Rite THE_WOMB =
        add(new Rite("the_womb", 3,
            List.of(OuterItems.BLACK_GOAT_HORN, GearItems.BEATING_HEART,
                GearItems.LYMPH, GearItems.SINEW, () -> Items.EGG),
            Rite.Kind.RITE, Rite.Site.HEART_ALTAR, player -> true, OldOnes::openWomb));

    /**
     * Read-only but live: rites added later appear in it.
     */
    public static Collection<Rite> all() { return Collections.unmodifiableCollection(BY_ID.values()); }

    @Nullable
    public static Rite byId(@Nullable String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** Whether this is an offering of any rite. */
    public static boolean isOffering(ItemStack stack) {
        for (Rite rite : BY_ID.values()) {
            if (rite.wants(stack)) return true;
        }
        return false;
    }

    /** Whether this is an offering of any rite performed at the heart altar. */
    public static boolean isHeartOffering(ItemStack stack) {
        for (Rite rite : BY_ID.values()) {
            if (rite.atHeart() && rite.wants(stack)) return true;
        }
        return false;
    }

    /** The rites performed at the heart altar, in registration order. */
    public static List<Rite> atHeart() {
        // Stream.toList gives an unmodifiable list.
        return BY_ID.values().stream().filter(Rite::atHeart).toList();
    }

    @Nullable
    public static Match spelledBy(Sigil[] placed, long worldSeed) {
        for (Rite rite : BY_ID.values()) {
            Sigil[] needed = rite.spelling(worldSeed);
            int start = RitualRing.matchStart(placed, needed);
            if (start >= 0) return new Match(rite, needed, start);
        }
        return null;
    }

    /** The rite these exact offerings summon, or null. */
    @Nullable
    public static Rite offeredFor(List<ItemStack> placed) {
        // Without this guard, a rite with no offerings would accept an empty list, since the sizes
        // would match and nothing would be left wanted.
        if (placed.isEmpty()) return null;
        for (Rite rite : BY_ID.values()) {
            // accepts needs the exact multiset of items, so if two rites shared one offering set
            // the earlier one would always be returned.
            if (rite.accepts(placed)) return rite;
        }
        return null;
    }
}
