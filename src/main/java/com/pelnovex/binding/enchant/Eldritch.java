/*
 * Defines the mod's fixed set of eldritch enchantments as enum constants, each holding a short id,
 * a group and a registry key in the binding namespace that is built once at construction. Callers
 * map registry holders and ids to constants with of and byId, read an enchantment's level from
 * item stacks or equipped slots, and build tooltip text. Gift and price texts use translation keys
 * derived from the id. They are filled with numbers from level-indexed tables in other classes,
 * after the level is clamped into range, and formatted through hearts and percent.
 */
package com.pelnovex.binding.enchant;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * The {@code binding} eldritch enchantments, each with its group, maximum level and
 * tooltip texts.
 */
public enum Eldritch {
    THIRST("thirst", Group.BLADES),
    ILL_WILL("ill_will", Group.BLADES),
    KNELL("knell", Group.BLADES),
    BLOODSHOT("bloodshot", Group.BOWS),
    PURSUIT("pursuit", Group.BOWS),
    GNAWING("gnawing", Group.TOOLS),
    UNEARTHING("unearthing", Group.TOOLS),
    LIDLESS("lidless", Group.ARMOUR),
    NUMB("numb", Group.ARMOUR),
    STEEPED("steeped", Group.ARMOUR),
    SKITTISH("skittish", Group.ARMOUR),
    CLINGING("clinging", Group.ARMOUR),
    DEEPLINE("deepline", Group.FISHING);

    /** Name colour of every eldritch enchantment. */
    public static final int COLOUR = 0xB26EF0;

    /**
     * The tag binding:eldritch. EldritchBookFunction takes its candidates only from this tag, so a
     * constant missing from the tag is never rolled as loot.
     */
    public static final TagKey<Enchantment> TAG = TagKey.create(Registries.ENCHANTMENT, id("eldritch"));

    public enum Group {
        BLADES, BOWS, TOOLS, ARMOUR, FISHING;

        public MutableComponent title() {
            // Lower-cased with Locale.ROOT so the key stays the same under any default locale; for
            // example, ARMOUR gives enchant.binding.group.armour.
            return Component.translatable("enchant.binding.group." + name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    private final String id;
    private final Group group;
    private final ResourceKey<Enchantment> key;

    Eldritch(String id, Group group) {
        this.id = id;
        this.group = group;
        // Built once per constant so that of and level compare against a stored key instead of
        // creating one on each call.
        this.key = ResourceKey.create(Registries.ENCHANTMENT, id(id));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    public String id() {
        return id;
    }

    public Group group() {
        return group;
    }

    public ResourceKey<Enchantment> key() {
        return key;
    }

    public int maxLevel() {
        // The switch has no default, so the compiler rejects it until every new constant gets a
        // level here. giftArgs and priceArgs clamp levels to this value before they index their
        // tables.
        return switch (this) {
            case THIRST, ILL_WILL, GNAWING -> 3;
            case KNELL, PURSUIT, LIDLESS, NUMB, STEEPED, SKITTISH, DEEPLINE -> 2;
            case BLOODSHOT, UNEARTHING, CLINGING -> 1;
        };
    }

    @Nullable
    public static Eldritch of(Holder<Enchantment> enchantment) {
        var key = enchantment.unwrapKey();
        // A holder without a key, such as a direct holder, or a key from another namespace returns
        // null before any constant is scanned.
        if (key.isEmpty() || !key.get().location().getNamespace().equals("binding")) return null;
        for (Eldritch e : values()) if (e.key.equals(key.get())) return e;
        return null;
    }

    @Nullable
    public static Eldritch byId(String id) {
        // Matches the bare id, such as thirst, not the namespaced form; an unknown id gives null.
        for (Eldritch e : values()) if (e.id.equals(id)) return e;
        return null;
    }

    public Optional<Holder.Reference<Enchantment>> holder(HolderLookup.Provider registries) {
        // Throws if the enchantment registry itself is absent; an empty Optional means this key is
        // not registered in the given provider.
        return registries.lookupOrThrow(Registries.ENCHANTMENT).get(key);
    }

    /** Level on the stack's enchantments, falling back to its stored (book) enchantments. */
    public int level(ItemStack stack) {
        // Enchantments applied to the item take priority; stored enchantments are read only when
        // the applied level is 0, so a stack that carries both reports the applied level.
        if (stack.isEmpty()) return 0;
        int level = level(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        return level > 0 ? level : level(stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
    }

    private int level(ItemEnchantments enchantments) {
        // Returns the level of the first entry whose holder is bound to this constant's key, or 0
        // if no entry is.
        if (enchantments.isEmpty()) return 0;
        for (var entry : enchantments.entrySet()) {
            if (entry.getKey().is(key)) return entry.getIntValue();
        }
        return 0;
    }

    public int level(LivingEntity entity, EquipmentSlot slot) {
        return level(entity.getItemBySlot(slot));
    }

    /** The enchantment's own name, in {@link #COLOUR}. */
    public MutableComponent displayName() {
        return plainName().withStyle(s -> s.withColor(COLOUR));
    }

    public MutableComponent plainName() {
        return Component.translatable("enchantment." + "binding" + "." + id);
    }

    public MutableComponent displayName(int level) {
        var name = displayName();
        // The numeral is added only for enchantments that can go above level 1, so Bloodshot,
        // Unearthing and Clinging show just their name.
        return maxLevel() > 1
            ? name.append(CommonComponents.SPACE).append(Component.translatable("enchantment.level." + level))
            : name;
    }

    public MutableComponent gift(int level) { return giftText(level).withStyle(ChatFormatting.BLUE); }

    public MutableComponent price(int level) { return priceText(level).withStyle(ChatFormatting.RED); }

    public MutableComponent giftText(int level) {
        return Component.translatable("enchantment." + "binding" + "." + id + ".gift", giftArgs(level));
    }

    public MutableComponent priceText(int level) {
        return Component.translatable("enchantment." + "binding" + "." + id + ".price", priceArgs(level));
    }

    /** Where it can go, as readable text. */
    public MutableComponent goesOn() {
        return Component.translatable("enchantment." + "binding" + "." + id + ".on");
    }

    private Object[] giftArgs(int level) {
        // Clamps into 1..maxLevel before indexing, so level 0 reads index 0 and level 5 on Thirst
        // (max 3) reads index 2. Constants with no argument get an empty array.
        int l = Math.max(1, Math.min(maxLevel(), level));
        return switch (this) {
            case THIRST -> new Object[] { hearts(Blades.THIRST_HEAL[l - 1]) };
            case ILL_WILL -> new Object[] { percent(Blades.ILL_WILL_CHANCE[l - 1]) };
            case KNELL -> new Object[] { (int) Blades.KNELL_RADIUS[l - 1] };
            case PURSUIT -> new Object[] { (int) Bows.PURSUIT_RANGE[l - 1] };
            // Scales linearly with the level: level 2 gives 0.60, shown as 60%.
            case GNAWING -> new Object[] { percent(0.30F * l) };
            case LIDLESS -> new Object[] { (int) Armour.LIDLESS_SIGHT[l - 1] };
            case NUMB, STEEPED -> new Object[] { percent(Armour.EFFECT_SHIFT[l - 1]) };
            // Converts ticks to seconds at 20 ticks per second.
            case SKITTISH -> new Object[] { Armour.SKITTISH_TICKS[l - 1] / 20 };
            case DEEPLINE -> new Object[] { percent(Deepline.DEEP_CHANCE[l - 1]) };
            default -> new Object[0];
        };
    }

    private Object[] priceArgs(int level) {
        // Clamps the level the same way as giftArgs; Bloodshot and Deepline use fixed amounts at
        // every level.
        int l = Math.max(1, Math.min(maxLevel(), level));
        return switch (this) {
            case KNELL -> new Object[] { (int) Blades.KNELL_HEARD[l - 1] };
            case BLOODSHOT -> new Object[] { hearts(1.0F) };
            case GNAWING -> new Object[] { Tools.GNAW_ODDS[l - 1] };
            case LIDLESS -> new Object[] { (int) Armour.LIDLESS_FOUND[l - 1] };
            case DEEPLINE -> new Object[] { percent(0.1F) };
            default -> new Object[0];
        };
    }

    /** Health as hearts, rounded to the nearest eighth of a heart. */
    public static Component hearts(float health) {
        // Health counts two per heart, so an eighth of a heart is 0.25 health and health × 4 gives
        // eighths: 3.0 health gives 12 eighths, that is whole 1 with remainder 4, shown as 1½.
        int eighths = Math.round(health * 4.0F);
        int whole = eighths / 8;
        String part = switch (eighths % 8) {
            case 1 -> "⅛";
            case 2 -> "¼";
            case 3 -> "⅜";
            case 4 -> "½";
            case 5 -> "⅝";
            case 6 -> "¾";
            case 7 -> "⅞";
            default -> "";
        };
        // Singular up to and including one whole heart.
        return Component.translatable(eighths <= 8 ? "enchant.binding.heart" : "enchant.binding.hearts",
            whole == 0 ? part : whole + part);
    }

    /** Rounded to a whole percent. */
    private static String percent(float fraction) {
        // Math.round on the scaled float: 0.125 becomes 12.5, which rounds up to 13%.
        return Math.round(fraction * 100.0F) + "%";
    }
}
