/*
 * Registers the corpse data components and the four corpse-related items, and provides helpers
 * that build and read those stacks. The CORPSE component holds CorpseData on corpse and hollow
 * corpse stacks, and BRAIN_SOURCE holds the mob type on brains; both are saved and synced to
 * clients. corpse, hollow and brain build stacks with those components, while data and brainSource
 * read them back. The readers return null for empty stacks or for stacks without the component.
 */
package com.pelnovex.binding.corpse;

import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class CorpseItems {
    private CorpseItems() {
    }

    /**
     * Needs the persistent codec for saves and the stream codec for the network. A stack without
     * this component is treated as having no host.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CorpseData>> CORPSE =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("corpse", builder -> builder
                    .persistent(CorpseData.CODEC)
                    .networkSynchronized(CorpseData.STREAM_CODEC));

    /** Which mob a brain is of — durable item state for once the flesh is gone. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<EntityType<?>>> BRAIN_SOURCE =
            ModDataComponents.DATA_COMPONENTS.registerComponentType("brain_source", builder -> builder
                    .persistent(BuiltInRegistries.ENTITY_TYPE.byNameCodec())
                    .networkSynchronized(ByteBufCodecs.registry(Registries.ENTITY_TYPE)));

    public static final DeferredItem<Item> FLAYING_KNIFE = ModItems.ITEMS.register("flaying_knife",
            () -> new FlayingKnifeItem(new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<Item> CORPSE_ITEM = ModItems.ITEMS.register("corpse",
            () -> new CorpseItem(new Item.Properties().stacksTo(1)));

    /**
     * The 480 durability is the default rot clock; hollow() overrides max damage for each host.
     */
    public static final DeferredItem<Item> HOLLOW_CORPSE = ModItems.ITEMS.register("hollow_corpse",
            () -> new HollowCorpseItem(new Item.Properties().durability(480).setNoRepair().rarity(Rarity.UNCOMMON)));

    /**
     * Brains are food with 3 nutrition. They always give nausea for 200 ticks (10 seconds) and
     * have a 30% chance of hunger for 300 ticks (15 seconds).
     */
    public static final DeferredItem<Item> BRAIN = ModItems.ITEMS.register("brain",
            () -> new BrainItem(new Item.Properties()
                    .stacksTo(16)
                    .food(new FoodProperties.Builder()
                            .nutrition(3).saturationModifier(0.3f)
                            .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.HUNGER, 300, 0), 0.3f)
                            .build())));

    /** A Corpse item carrying a host. */
    public static ItemStack corpse(CorpseData data) {
        ItemStack stack = new ItemStack(CORPSE_ITEM.get());
        stack.set(CORPSE, data);
        return stack;
    }

    /** A Hollow Corpse, its rot clock at the host's freshness. */
    public static ItemStack hollow(CorpseData data) {
        ItemStack stack = new ItemStack(HOLLOW_CORPSE.get());
        stack.set(CORPSE, data);
        CorpseKinds.Kind kind = CorpseKinds.get(data.type());
        // Max damage is set to the host's freshness, so the damage bar and the rot property scale
        // to that host. A type with no kind falls back to 480, the item's registered durability.
        stack.set(DataComponents.MAX_DAMAGE, kind != null ? kind.freshness() : 480);
        // Damage starts at 0, so a new hollow corpse begins fully fresh.
        stack.set(DataComponents.DAMAGE, 0);
        // one hollow corpse per slot
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        return stack;
    }

    /** A Brain, remembering its source if known. */
    public static ItemStack brain(@Nullable EntityType<?> source) {
        ItemStack stack = new ItemStack(BRAIN.get());
        if (source != null) {
            // With no source the component stays unset, and brainSource later returns null.
            stack.set(BRAIN_SOURCE, source);
        }
        return stack;
    }

    @Nullable
    public static CorpseData data(ItemStack stack) {
        // Checking isEmpty first means an empty or used-up stack counts as having no host.
        return stack.isEmpty() ? null : stack.get(CORPSE);
    }

    @Nullable
    public static EntityType<?> brainSource(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(BRAIN_SOURCE);
    }

    /**
     * Empty. Calling it loads the class, which runs the static field initializers that register
     * the components and items.
     */
    static void init() {
    }
}
