/*
 * Registers one item per Relic through the shared ModItems register and records each DeferredItem
 * in an EnumMap keyed by relic, so item(relic) can resolve a relic to its registered item. The put
 * calls run during static initialisation in field order, and the empty init method exists so setup
 * code can force that loading. Registry ids match the lowercased relic names except the fang,
 * which is registered as anglehound_fang.
 */
package com.pelnovex.binding.relic;

import com.pelnovex.binding.registry.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registers one item per {@link Relic} and keeps each registration by its relic. The crown, soles and
 * masks use {@link WearableRelicItem}.
 */
public final class RelicItems {
    private RelicItems() {}

    /**
     * Must be declared above the item fields: static initialisers run in textual order, and
     * placing it after them would make put write into a null map.
     */
    private static final Map<Relic, DeferredItem<RelicItem>> BY_RELIC = new EnumMap<>(Relic.class);

    /**
     * Returns its argument so each field can be registered and recorded in a single expression.
     */
    private static DeferredItem<RelicItem> put(Relic relic, DeferredItem<RelicItem> item) {
        BY_RELIC.put(relic, item);
        return item;
    }

    /**
     * The supplier runs only when the register creates the item, so construction is deferred. The
     * field is typed RelicItem even where the supplier builds a WearableRelicItem.
     */
    public static final DeferredItem<RelicItem> EYELESS_CROWN =
            put(Relic.EYELESS_CROWN, ModItems.ITEMS.register("eyeless_crown", () -> new WearableRelicItem(Relic.EYELESS_CROWN)));
    public static final DeferredItem<RelicItem> GATEWALKER_SOLES =
            put(Relic.GATEWALKER_SOLES, ModItems.ITEMS.register("gatewalker_soles", () -> new WearableRelicItem(Relic.GATEWALKER_SOLES)));
    public static final DeferredItem<RelicItem> STARLESS_LOCKET =
            put(Relic.STARLESS_LOCKET, ModItems.ITEMS.register("starless_locket", () -> new RelicItem(Relic.STARLESS_LOCKET)));
    public static final DeferredItem<RelicItem> EYE_OF_THE_COLOSSUS =
            put(Relic.EYE_OF_THE_COLOSSUS, ModItems.ITEMS.register("eye_of_the_colossus", () -> new RelicItem(Relic.EYE_OF_THE_COLOSSUS)));
    public static final DeferredItem<RelicItem> DROWNED_CHOKER =
            put(Relic.DROWNED_CHOKER, ModItems.ITEMS.register("drowned_choker", () -> new RelicItem(Relic.DROWNED_CHOKER)));
    public static final DeferredItem<RelicItem> COIL_OF_THE_DEEP =
            put(Relic.COIL_OF_THE_DEEP, ModItems.ITEMS.register("coil_of_the_deep", () -> new RelicItem(Relic.COIL_OF_THE_DEEP)));
    public static final DeferredItem<RelicItem> RING_OF_THE_MIRE =
            put(Relic.RING_OF_THE_MIRE, ModItems.ITEMS.register("ring_of_the_mire", () -> new RelicItem(Relic.RING_OF_THE_MIRE)));
    public static final DeferredItem<RelicItem> HEART_IN_A_JAR =
            put(Relic.HEART_IN_A_JAR, ModItems.ITEMS.register("heart_in_a_jar", () -> new RelicItem(Relic.HEART_IN_A_JAR)));
    public static final DeferredItem<RelicItem> RIBCAGE_HARNESS =
            put(Relic.RIBCAGE_HARNESS, ModItems.ITEMS.register("ribcage_harness", () -> new RelicItem(Relic.RIBCAGE_HARNESS)));
    public static final DeferredItem<RelicItem> NECKLACE_OF_TEETH =
            put(Relic.NECKLACE_OF_TEETH, ModItems.ITEMS.register("necklace_of_teeth", () -> new RelicItem(Relic.NECKLACE_OF_TEETH)));
    public static final DeferredItem<RelicItem> FLAYED_GLOVES =
            put(Relic.FLAYED_GLOVES, ModItems.ITEMS.register("flayed_gloves", () -> new RelicItem(Relic.FLAYED_GLOVES)));
    public static final DeferredItem<RelicItem> WATCHFUL_MASK =
            put(Relic.WATCHFUL_MASK, ModItems.ITEMS.register("watchful_mask", () -> new WearableRelicItem(Relic.WATCHFUL_MASK)));
    public static final DeferredItem<RelicItem> DROWNED_MASK =
            put(Relic.DROWNED_MASK, ModItems.ITEMS.register("drowned_mask", () -> new WearableRelicItem(Relic.DROWNED_MASK)));
    public static final DeferredItem<RelicItem> FLESH_WED_MASK =
            put(Relic.FLESH_WED_MASK, ModItems.ITEMS.register("flesh_wed_mask", () -> new WearableRelicItem(Relic.FLESH_WED_MASK)));
    public static final DeferredItem<RelicItem> HANGMANS_RING =
            put(Relic.HANGMANS_RING, ModItems.ITEMS.register("hangmans_ring", () -> new RelicItem(Relic.HANGMANS_RING)));
    /**
     * Only the registry id differs from the enum name; lookups by relic go through the map and are
     * unaffected.
     */
    public static final DeferredItem<RelicItem> FANG_OF_TINDALOS =
            put(Relic.FANG_OF_TINDALOS, ModItems.ITEMS.register("anglehound_fang", () -> new RelicItem(Relic.FANG_OF_TINDALOS)));

    /**
     * A relic with no entry here makes this throw a NullPointerException, and the DeferredItem
     * must already be bound by registration before get() is called.
     */
    static Item item(Relic relic) {
        return BY_RELIC.get(relic).get();
    }

    /**
     * Deliberately empty: calling it loads the class, which runs every registration above.
     */
    static void init() {}
}
