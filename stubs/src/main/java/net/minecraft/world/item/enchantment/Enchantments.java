// Stand-in for Minecraft's Enchantments: the keys of the game's own enchantments the mod names, and how to register them.
package net.minecraft.world.item.enchantment;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> PIERCING = key("piercing");
    public static final ResourceKey<Enchantment> MENDING = key("mending");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Registers the game enchantments above into the registry, with the curse tag. */
    public static void bootstrap(WritableRegistry<Enchantment> registry) {
        HolderSet<Item> armor = items(i -> i instanceof ArmorItem);
        HolderSet<Item> swords = items(i -> i instanceof SwordItem);
        HolderSet<Item> weapons = items(i -> i instanceof SwordItem || i instanceof DiggerItem);
        HolderSet<Item> bows = items(i -> i instanceof BowItem);
        HolderSet<Item> crossbows = items(i -> i instanceof CrossbowItem);
        HolderSet<Item> durable = items(i -> i.defaultComponent(net.minecraft.core.component.DataComponents.MAX_DAMAGE) != null);
        register(registry, PROTECTION, armor, 10, 4, 1, 11, EquipmentSlotGroup.ARMOR,
                Map.of(EnchantmentEffectComponents.DAMAGE_PROTECTION, LevelBasedValue.perLevel(1.0F)));
        register(registry, BINDING_CURSE, armor, 1, 1, 25, 0, EquipmentSlotGroup.ARMOR,
                Map.of(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, Unit.INSTANCE));
        register(registry, SHARPNESS, weapons, 10, 5, 1, 11, EquipmentSlotGroup.MAINHAND,
                Map.of(EnchantmentEffectComponents.DAMAGE, LevelBasedValue.perLevel(1.0F, 0.5F)));
        register(registry, LOOTING, swords, 2, 3, 15, 9, EquipmentSlotGroup.MAINHAND, Map.of());
        register(registry, UNBREAKING, durable, 5, 3, 5, 8, EquipmentSlotGroup.ANY,
                Map.of(EnchantmentEffectComponents.ITEM_DAMAGE, (LevelBasedValue) level -> level / (level + 1.0F)));
        register(registry, POWER, bows, 10, 5, 1, 10, EquipmentSlotGroup.MAINHAND, Map.of());
        register(registry, QUICK_CHARGE, crossbows, 5, 3, 12, 20, EquipmentSlotGroup.MAINHAND,
                Map.of(EnchantmentEffectComponents.CROSSBOW_CHARGE_TIME, LevelBasedValue.perLevel(-0.25F)));
        // Piercing and mending get no effect components here, while the game gives piercing a
        // projectile-piercing effect and mending a repair-with-experience one.
        register(registry, PIERCING, crossbows, 10, 4, 1, 10, EquipmentSlotGroup.MAINHAND, Map.of());
        register(registry, MENDING, durable, 2, 1, 25, 25, EquipmentSlotGroup.ANY, Map.of());
        if (registry instanceof MappedRegistry<Enchantment> mapped) {
            mapped.getHolder(BINDING_CURSE).ifPresent(h -> mapped.bindTag(EnchantmentTags.CURSE, h));
        }
    }

    private static void register(WritableRegistry<Enchantment> registry, ResourceKey<Enchantment> key, HolderSet<Item> items,
                                 int weight, int maxLevel, int minCost, int perLevel, EquipmentSlotGroup slots,
                                 Map<DataComponentType<?>, Object> effects) {
        // The max cost here is always the min cost plus 50, with the same step per level, and the
        // anvil cost is 8 / weight with a floor of 1. The game sets both for each enchantment: for
        // example, sharpness has a max cost of 21 + 11 per level, and unbreaking has an anvil cost
        // of 2, where 8 / 5 gives 1 here.
        Enchantment.EnchantmentDefinition definition = new Enchantment.EnchantmentDefinition(items, Optional.empty(), weight,
                maxLevel, Enchantment.dynamicCost(minCost, perLevel), Enchantment.dynamicCost(minCost + 50, perLevel),
                Math.max(1, 8 / weight), List.of(slots));
        Map<DataComponentType<?>, Object> own = new IdentityHashMap<>(effects);
        registry.register(key, new Enchantment(Component.translatable("enchantment." + key.location().getNamespace() + "."
                + key.location().getPath()), definition, HolderSet.empty(), own));
    }

    /** The built-in items that pass the test, looked at each time it is asked. */
    private static HolderSet<Item> items(Predicate<Item> test) {
        return new HolderSet<>() {
            private List<Holder<Item>> all() {
                return BuiltInRegistries.ITEM.stream().filter(test).map(BuiltInRegistries.ITEM::wrapAsHolder).toList();
            }

            @Override
            public int size() {
                return all().size();
            }

            @Override
            public Holder<Item> get(int index) {
                return all().get(index);
            }

            @Override
            public Stream<Holder<Item>> stream() {
                return all().stream();
            }

            @Override
            public boolean contains(Holder<Item> holder) {
                return test.test(holder.value());
            }

            @Override
            public java.util.Iterator<Holder<Item>> iterator() {
                return all().iterator();
            }
        };
    }
}
