/*
 * Registers every Spoils item as a static field whose initializer calls item(), which hands a
 * supplier to ModItems.ITEMS and appends the returned holder to ALL, so ALL follows field
 * declaration order. The suppliers, and so armour(), blade() and template(), run only when the
 * register builds the items, not when this class loads. Class loading, forced by init(), is what
 * performs all the registrations, so it has to happen before the register builds its items.
 * weapon() is a package-level helper for main-hand attribute modifiers and is not used by the
 * fields here.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.item.LoreItem;
import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.flag.FeatureFlag;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SmithingTemplateItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredItem;

/** The Spoils' upgrade materials, smithing templates, armour and weapons. */
public final class SpoilsItems {

    /**
     * Static holder only; never instantiated.
     */
    private SpoilsItems() {
    }

    /** Every item registered here, in declaration order. */
    static final List<DeferredItem<? extends Item>> ALL = new ArrayList<>();

    // The upgrade materials.

    public static final DeferredItem<LoreItem> IRISGLASS_SHARD = item("irisglass_shard",
            () -> new LoreItem(new Item.Properties().rarity(Rarity.RARE).fireResistant(), 2, ChatFormatting.LIGHT_PURPLE, false));

    /**
     * Same properties as the shard; only the lore colour differs.
     */
    public static final DeferredItem<LoreItem> FATHOM_LENS = item("fathom_lens",
            () -> new LoreItem(new Item.Properties().rarity(Rarity.RARE).fireResistant(), 2, ChatFormatting.DARK_AQUA, false));

    public static final DeferredItem<LoreItem> HEARTSTRING = item("heartstring",
            () -> new LoreItem(new Item.Properties().rarity(Rarity.RARE).fireResistant(), 2, ChatFormatting.RED, false));

    /** Id of the First Dark item, which is not registered in this class. */
    public static final ResourceLocation FIRSTDARK_ID = ResourceLocation.fromNamespaceAndPath("binding", "firstdark");

    // The smithing templates, each with the slot icons shown for its base and addition slots.

    public static final DeferredItem<SmithingTemplateItem> IRISGLASS_TEMPLATE = item("irisglass_upgrade_smithing_template",
            () -> template("irisglass",
                    List.of(slot("item/empty_armor_slot_helmet"), slot("item/empty_slot_sword"),
                            slot("item/empty_armor_slot_chestplate"), mine("item/empty_slot_bow"),
                            slot("item/empty_armor_slot_leggings"), slot("item/empty_armor_slot_boots")),
                    mine("item/empty_slot_irisglass_shard")));

    /**
     * Base icons are listed in the order the smithing screen shows them, alternating armour slots
     * with weapon icons; the trident icon is this mod's own, the rest are vanilla.
     */
    public static final DeferredItem<SmithingTemplateItem> FATHOM_TEMPLATE = item("fathom_upgrade_smithing_template",
            () -> template("fathom",
                    List.of(slot("item/empty_armor_slot_helmet"), mine("item/empty_slot_trident"),
                            slot("item/empty_armor_slot_chestplate"), slot("item/empty_slot_axe"),
                            slot("item/empty_armor_slot_leggings"), slot("item/empty_armor_slot_boots")),
                    mine("item/empty_slot_fathom_lens")));

    public static final DeferredItem<SmithingTemplateItem> HEARTSTRING_TEMPLATE = item("heartstring_upgrade_smithing_template",
            () -> template("heartstring",
                    List.of(slot("item/empty_armor_slot_helmet"), slot("item/empty_slot_hoe"),
                            slot("item/empty_armor_slot_chestplate"), slot("item/empty_slot_sword"),
                            slot("item/empty_armor_slot_leggings"), slot("item/empty_armor_slot_boots")),
                    mine("item/empty_slot_heartstring")));

    /**
     * The First Dark template lists nine base icons, all four armour slots plus every weapon icon
     * the other three templates use, so its base slot hints at the widest set of pieces.
     */
    public static final DeferredItem<SmithingTemplateItem> FIRSTDARK_TEMPLATE = item("firstdark_upgrade_smithing_template",
            () -> template("firstdark",
                    List.of(slot("item/empty_armor_slot_helmet"), slot("item/empty_slot_sword"),
                            slot("item/empty_armor_slot_chestplate"), mine("item/empty_slot_bow"),
                            slot("item/empty_armor_slot_leggings"), slot("item/empty_slot_axe"),
                            slot("item/empty_armor_slot_boots"), slot("item/empty_slot_hoe"),
                            mine("item/empty_slot_trident")),
                    mine("item/empty_slot_firstdark")));

    /**
     * All sixteen armour pieces go through armour(), so durability and rarity for them are set in
     * one place.
     */
    public static final DeferredItem<SpoilArmorItem> IRISGLASS_HELMET = item("irisglass_helmet",
            () -> armour(Spoil.IRISGLASS, ArmorItem.Type.HELMET));

    public static final DeferredItem<SpoilArmorItem> IRISGLASS_CHESTPLATE = item("irisglass_chestplate",
            () -> armour(Spoil.IRISGLASS, ArmorItem.Type.CHESTPLATE));

    public static final DeferredItem<SpoilArmorItem> IRISGLASS_LEGGINGS = item("irisglass_leggings",
            () -> armour(Spoil.IRISGLASS, ArmorItem.Type.LEGGINGS));

    public static final DeferredItem<SpoilArmorItem> IRISGLASS_BOOTS = item("irisglass_boots",
            () -> armour(Spoil.IRISGLASS, ArmorItem.Type.BOOTS));

    /**
     * With SwordItem.createAttributes, 3 is added to the tier's damage bonus and the player's base
     * damage, and speed is 4.0 + -2.4 = 1.6 attacks per second.
     */
    public static final DeferredItem<SecondHandItem> SECOND_HAND = item("second_hand",
            () -> new SecondHandItem(SpoilsMaterials.IRISGLASS_TIER,
                    blade().attributes(SwordItem.createAttributes(SpoilsMaterials.IRISGLASS_TIER, 3, -2.4F))));

    /**
     * Built with its own properties rather than blade(), but the same Epic rarity and fire
     * resistance, plus a fixed durability since no tier is passed.
     */
    public static final DeferredItem<StoppedHourItem> STOPPED_HOUR = item("stopped_hour",
            () -> new StoppedHourItem(new Item.Properties().rarity(Rarity.EPIC).fireResistant().durability(1080)));

    public static final DeferredItem<SpoilArmorItem> FATHOM_HELMET = item("fathom_helmet",
            () -> armour(Spoil.FATHOM, ArmorItem.Type.HELMET));

    public static final DeferredItem<SpoilArmorItem> FATHOM_CHESTPLATE = item("fathom_chestplate",
            () -> armour(Spoil.FATHOM, ArmorItem.Type.CHESTPLATE));

    public static final DeferredItem<SpoilArmorItem> FATHOM_LEGGINGS = item("fathom_leggings",
            () -> armour(Spoil.FATHOM, ArmorItem.Type.LEGGINGS));

    public static final DeferredItem<SpoilArmorItem> FATHOM_BOOTS = item("fathom_boots",
            () -> armour(Spoil.FATHOM, ArmorItem.Type.BOOTS));

    /**
     * No tier is passed here, so durability is set directly on the blade properties.
     */
    public static final DeferredItem<UndertowItem> UNDERTOW = item("undertow",
            () -> new UndertowItem(blade().durability(1440).attributes(UndertowItem.createAttributes())));

    /**
     * Speed works out to 4.0 - 3.1 = 0.9, slower than the 1.6 of the swords.
     */
    public static final DeferredItem<PlummetItem> PLUMMET = item("plummet",
            () -> new PlummetItem(SpoilsMaterials.FATHOM_TIER,
                    blade().attributes(SwordItem.createAttributes(SpoilsMaterials.FATHOM_TIER, 6, -3.1F))));

    public static final DeferredItem<SpoilArmorItem> HEARTSTRING_HELMET = item("heartstring_helmet",
            () -> armour(Spoil.HEARTSTRING, ArmorItem.Type.HELMET));

    public static final DeferredItem<SpoilArmorItem> HEARTSTRING_CHESTPLATE = item("heartstring_chestplate",
            () -> armour(Spoil.HEARTSTRING, ArmorItem.Type.CHESTPLATE));

    public static final DeferredItem<SpoilArmorItem> HEARTSTRING_LEGGINGS = item("heartstring_leggings",
            () -> armour(Spoil.HEARTSTRING, ArmorItem.Type.LEGGINGS));

    public static final DeferredItem<SpoilArmorItem> HEARTSTRING_BOOTS = item("heartstring_boots",
            () -> armour(Spoil.HEARTSTRING, ArmorItem.Type.BOOTS));

    /**
     * Tithe and the lash take their attributes from their own createAttributes rather than
     * SwordItem's.
     */
    public static final DeferredItem<TitheItem> TITHE = item("tithe",
            () -> new TitheItem(SpoilsMaterials.HEARTSTRING_TIER, blade().attributes(TitheItem.createAttributes())));

    public static final DeferredItem<HeartstringLashItem> HEARTSTRING_LASH = item("heartstring_lash",
            () -> new HeartstringLashItem(SpoilsMaterials.HEARTSTRING_TIER,
                    blade().attributes(HeartstringLashItem.createAttributes())));

    public static final DeferredItem<SpoilArmorItem> FIRSTDARK_HELMET = item("firstdark_helmet",
            () -> armour(Spoil.FIRSTDARK, ArmorItem.Type.HELMET));

    public static final DeferredItem<SpoilArmorItem> FIRSTDARK_CHESTPLATE = item("firstdark_chestplate",
            () -> armour(Spoil.FIRSTDARK, ArmorItem.Type.CHESTPLATE));

    public static final DeferredItem<SpoilArmorItem> FIRSTDARK_LEGGINGS = item("firstdark_leggings",
            () -> armour(Spoil.FIRSTDARK, ArmorItem.Type.LEGGINGS));

    public static final DeferredItem<SpoilArmorItem> FIRSTDARK_BOOTS = item("firstdark_boots",
            () -> armour(Spoil.FIRSTDARK, ArmorItem.Type.BOOTS));

    /**
     * The First Dark blades reuse the Second Hand and Plummet speeds (-2.4 and -3.1) with higher
     * damage offsets, 9 and 11.
     */
    public static final DeferredItem<SlumberItem> SLUMBER = item("slumber",
            () -> new SlumberItem(SpoilsMaterials.FIRSTDARK_TIER,
                    blade().attributes(SwordItem.createAttributes(SpoilsMaterials.FIRSTDARK_TIER, 9, -2.4F))));

    /**
     * Like the Stopped Hour, durability is fixed because no tier is passed.
     */
    public static final DeferredItem<StarcallerItem> STARCALLER = item("starcaller",
            () -> new StarcallerItem(new Item.Properties().rarity(Rarity.EPIC).fireResistant().durability(1440)));

    public static final DeferredItem<LevityItem> LEVITY = item("levity",
            () -> new LevityItem(SpoilsMaterials.FIRSTDARK_TIER,
                    blade().attributes(SwordItem.createAttributes(SpoilsMaterials.FIRSTDARK_TIER, 11, -3.1F))));

    /** Loads the class so its registrations land in {@link ModItems#ITEMS}. */
    static void init() {
    }

    /** The First Dark as an item. */
    public static Item firstdark() {
        // The lookup runs on every call, so it only finds the item once the registry holding
        // FIRSTDARK_ID has been filled.
        return BuiltInRegistries.ITEM.get(FIRSTDARK_ID);
    }

    private static <I extends Item> DeferredItem<I> item(String id, Supplier<I> item) {
        // Returns a holder at once; the supplier is only invoked later, when the register builds
        // its items.
        DeferredItem<I> holder = ModItems.ITEMS.register(id, item);
        // ALL grows as each static field initializes, so its order matches the fields above.
        ALL.add(holder);
        return holder;
    }

    /** The shared shape of every armour piece: Epic, fireproof, with durability from its Spoil's multiplier. */
    private static SpoilArmorItem armour(Spoil spoil, ArmorItem.Type type) {
        // Durability multiplier per Spoil. The switch has no default, so a new Spoil constant must
        // get a case here or the class will not compile.
        int vessel = switch (spoil) {
            case IRISGLASS -> 58;
            case FATHOM -> 62;
            case HEARTSTRING -> 60;
            case FIRSTDARK -> 66;
        };
        // getDurability multiplies the slot's vanilla base by vessel, e.g. an Irisglass helmet
        // gets 11 * 58 = 638 and First Dark boots 13 * 66 = 858.
        return new SpoilArmorItem(spoil, type,
                new Item.Properties().rarity(Rarity.EPIC).fireResistant().durability(type.getDurability(vessel)));
    }

    /** The shared shape of every weapon. */
    private static Item.Properties blade() {
        // A fresh Properties on each call, so durability or attributes chained onto one weapon
        // never leak into another.
        return new Item.Properties().rarity(Rarity.EPIC).fireResistant();
    }

    /**
     * A smithing template for one Spoil: blue applies-to and ingredients lines, the grey upgrade
     * name, and the slot icons for base and addition.
     */
    private static SmithingTemplateItem template(String kind, List<ResourceLocation> bases, ResourceLocation addition) {
        // For kind "fathom" this yields item.binding.fathom_upgrade_smithing_template, and the
        // lines below append .applies_to, .ingredients, .base_slot and .additions_slot to it.
        String key = "item.binding." + kind + "_upgrade_smithing_template";
        // Argument order follows the vanilla constructor: applies-to line, ingredients line,
        // upgrade name, base slot hint, addition slot hint, base icons, addition icons, then
        // required feature flags, none here.
        return new SmithingTemplateItem(
                Component.translatable(key + ".applies_to").withStyle(ChatFormatting.BLUE),
                Component.translatable(key + ".ingredients").withStyle(ChatFormatting.BLUE),
                Component.translatable("upgrade.binding." + kind + "_upgrade").withStyle(ChatFormatting.GRAY),
                Component.translatable(key + ".base_slot"),
                Component.translatable(key + ".additions_slot"),
                bases,
                List.of(addition),
                new FeatureFlag[0]);
    }

    /** A vanilla slot icon. */
    private static ResourceLocation slot(String path) {
        // Resolves under the minecraft namespace, pointing at vanilla's empty-slot textures.
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** One of this mod's own slot icons. */
    private static ResourceLocation mine(String path) {
        // Same binding namespace as FIRSTDARK_ID, for this mod's own textures.
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    /**
     * Main-hand attributes from final attack damage and speed values (the player's base values are
     * subtracted), plus extra interaction reach when {@code reach} is non-zero.
     */
    static ItemAttributeModifiers weapon(double damage, double speed, double reach) {
        // The player's base attack damage is 1.0 and base speed 4.0, and these modifiers add to
        // them, so callers pass final values: weapon(8, 1.6, 0) gives +7 damage and -2.4 speed.
        // Reusing vanilla's base modifier ids keeps them in the same slot as a normal weapon's.
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        Item.BASE_ATTACK_DAMAGE_ID, damage - 1.0D, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        Item.BASE_ATTACK_SPEED_ID, speed - 4.0D, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);

        // A zero reach adds no modifier at all; any other value, including a negative one, is
        // added as is.
        if (reach != 0.0D) {
            // Every weapon uses the same id for its reach modifier.
            builder.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("binding", "spoils.reach"),
                    reach, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }

        // The result is a fixed set of main-hand modifiers; it is not tied to one item and can be
        // handed to several.
        return builder.build();
    }
}
