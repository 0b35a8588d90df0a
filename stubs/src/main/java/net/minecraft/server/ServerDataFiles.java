// Stand-in helper for the server's data packs: dimensions, enchantments, loot tables and recipes from data/<namespace>/... on the class path.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Reads dimensions, enchantments, recipes, advancements, global loot modifiers and loot tables
 * from the class path index, each file on its own, so one that fails is logged to stderr and
 * skipped; codec-backed parts are decoded from NBT with registry lookups, while the game decodes
 * these files as JSON during its resource reload.
 */
final class ServerDataFiles {
    private ServerDataFiles() {
    }

    /** Adds a level for each data/<ns>/dimension/<name>.json, typed by its data/<ns>/dimension_type file, made by its generator. */
    static void addDimensions(MinecraftServer server, ClassPathData data) {
        Map<ResourceLocation, URL> types = data.ofKind("dimension_type");
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind("dimension").entrySet()) {
            try {
                JsonObject json = ClassPathData.read(entry.getValue()).getAsJsonObject();
                String typeId = json.get("type").getAsString();
                URL typeUrl = types.get(ResourceLocation.parse(typeId));
                if (typeUrl == null) throw new IllegalStateException("no dimension type " + typeId);
                DimensionType type = dimensionType(ClassPathData.read(typeUrl).getAsJsonObject());
                ChunkGenerator generator = generator(json.getAsJsonObject("generator"), type, server.registryAccess());
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, entry.getKey());
                server.addLevel(new ServerLevel(server, key, type, generator));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load dimension " + entry.getKey() + ": " + e);
            }
        }
    }

    /** The fields the stand-in reads: height, min_y, logical_height, has_skylight, fixed_time (and the flags it holds). */
    private static DimensionType dimensionType(JsonObject json) {
        // Fields such as infiniburn, effects and the monster spawn settings are not read here,
        // although the game's dimension type also holds them.
        int height = json.get("height").getAsInt();
        return new DimensionType(json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                json.get("has_skylight").getAsBoolean(), flag(json, "has_ceiling"), flag(json, "ultrawarm"), flag(json, "natural"),
                json.has("coordinate_scale") ? json.get("coordinate_scale").getAsDouble() : 1.0, flag(json, "bed_works"),
                flag(json, "respawn_anchor_works"), json.get("min_y").getAsInt(), height,
                json.has("logical_height") ? json.get("logical_height").getAsInt() : height,
                json.has("ambient_light") ? json.get("ambient_light").getAsFloat() : 0.0F);
    }

    private static boolean flag(JsonObject json, String name) {
        return json.has(name) && json.get(name).getAsBoolean();
    }

    /** minecraft:flat from its layers (bottom up, from the type's min_y), biome and features flag; any other type through its registered codec. */
    private static ChunkGenerator generator(JsonObject json, DimensionType type, RegistryAccess registries) {
        String kind = json.get("type").getAsString();
        if (kind.equals("minecraft:flat")) {
            JsonObject settings = json.getAsJsonObject("settings");
            List<BlockState> layers = new ArrayList<>();
            for (JsonElement layer : settings.getAsJsonArray("layers")) {
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.getAsJsonObject().get("block").getAsString()));
                if (block == null) throw new IllegalStateException("unknown block " + layer);
                for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) layers.add(block.defaultBlockState());
            }
            String biome = settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:plains";
            Holder<Biome> holder = registries.registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biome)));
            return new FlatLevelSource(holder, type.minY(), settings.has("features") && settings.get("features").getAsBoolean(),
                    layers.toArray(new BlockState[0]));
        }
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.parse(kind));
        if (codec == null) throw new IllegalStateException("unknown chunk generator " + kind);
        return decode(codec, json, registries).getOrThrow(IllegalStateException::new);
    }

    /** Registers each data/<ns>/enchantment/<name>.json not registered yet: description, supported_items, weight, levels, costs, slots. */
    static void loadEnchantments(ClassPathData data, WritableRegistry<Enchantment> registry) {
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind("enchantment").entrySet()) {
            if (registry.containsKey(entry.getKey())) continue;
            try {
                JsonObject json = ClassPathData.read(entry.getValue()).getAsJsonObject();
                JsonObject description = json.getAsJsonObject("description");
                List<EquipmentSlotGroup> slots = new ArrayList<>();
                for (JsonElement slot : json.getAsJsonArray("slots")) {
                    slots.add(EquipmentSlotGroup.valueOf(slot.getAsString().toUpperCase(java.util.Locale.ROOT)));
                }
                // primary_items, exclusive_set and effects are not read: the enchantment gets no
                // primary items, an empty exclusive set and no effects, whereas the game decodes
                // all three from the file.
                Enchantment.EnchantmentDefinition definition = new Enchantment.EnchantmentDefinition(items(json.get("supported_items")),
                        Optional.empty(), json.get("weight").getAsInt(), json.get("max_level").getAsInt(), cost(json.getAsJsonObject("min_cost")),
                        cost(json.getAsJsonObject("max_cost")), json.get("anvil_cost").getAsInt(), slots);
                registry.register(ResourceKey.create(registry.key(), entry.getKey()), new Enchantment(
                        Component.translatable(description.get("translate").getAsString()), definition, HolderSet.empty(), Map.of()));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load enchantment " + entry.getKey() + ": " + e);
            }
        }
    }

    private static Enchantment.Cost cost(JsonObject json) {
        return new Enchantment.Cost(json.get("base").getAsInt(), json.get("per_level_above_first").getAsInt());
    }

    /** One item id or a list of them (ids this host has no item for are passed over). */
    private static HolderSet<Item> items(JsonElement json) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (JsonElement id : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            BuiltInRegistries.ITEM.getHolder(ResourceKey.create(Registries.ITEM, ResourceLocation.parse(id.getAsString())))
                    .ifPresent(holders::add);
        }
        return HolderSet.direct(holders);
    }

    /** Adds each data/<ns>/recipe/<name>.json to the manager, read by the codec of the recipe serializer its "type" names. */
    static void loadRecipes(ClassPathData data, RecipeManager manager, RegistryAccess registries) {
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind("recipe").entrySet()) {
            try {
                JsonObject json = ClassPathData.read(entry.getValue()).getAsJsonObject();
                String type = json.get("type").getAsString();
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type));
                if (serializer == null) throw new IllegalStateException("unknown recipe type " + type);
                Recipe<?> recipe = decode(serializer.codec(), json, registries).getOrThrow(IllegalStateException::new);
                manager.add(new RecipeHolder<>(entry.getKey(), recipe));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load recipe " + entry.getKey() + ": " + e);
            }
        }
    }

    /** Adds each data/<ns>/advancement/<path>.json to the manager: its parent and its criteria, each read by its trigger's codec. */
    static void loadAdvancements(ClassPathData data, ServerAdvancementManager manager, RegistryAccess registries) {
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind("advancement").entrySet()) {
            try {
                JsonObject json = ClassPathData.read(entry.getValue()).getAsJsonObject();
                Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
                    JsonObject criterion = c.getValue().getAsJsonObject();
                    String id = criterion.get("trigger").getAsString();
                    CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.get(ResourceLocation.parse(id));
                    if (trigger == null) throw new IllegalStateException("unknown trigger " + id);
                    criteria.put(c.getKey(), criterion(trigger, criterion.has("conditions") ? criterion.get("conditions") : new JsonObject(), registries));
                }
                Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
                // Display, rewards and requirements are not read; the game's advancement also has
                // them, with requirements defaulting to every criterion being needed.
                manager.add(new AdvancementHolder(entry.getKey(), new Advancement(parent, criteria)));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load advancement " + entry.getKey() + ": " + e);
            }
        }
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> criterion(CriterionTrigger<T> trigger, JsonElement conditions,
                                                                                RegistryAccess registries) {
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        return new Criterion<>(trigger, trigger.codec().parse(ops, toTag(conditions)).getOrThrow(IllegalStateException::new));
    }

    /**
     * The global loot modifiers that data/neoforge/loot_modifiers/global_loot_modifiers.json names (the lists of every pack
     * merged, a list with "replace" dropping those before it), each read from data/<ns>/loot_modifiers/<path>.json by the
     * codec of its "type".
     */
    static List<IGlobalLootModifier> loadLootModifiers(ClassPathData data, RegistryAccess registries) {
        Map<ResourceLocation, List<URL>> files = data.allOfKind("loot_modifiers");
        java.util.Set<ResourceLocation> names = new java.util.LinkedHashSet<>();
        for (URL list : files.getOrDefault(ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers"), List.of())) {
            try {
                JsonObject json = ClassPathData.read(list).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) names.clear();
                json.getAsJsonArray("entries").forEach(e -> names.add(ResourceLocation.parse(e.getAsString())));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load the global loot modifier list " + list + ": " + e);
            }
        }
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation name : names) {
            try {
                if (!files.containsKey(name)) throw new IllegalStateException("no file");
                JsonObject json = ClassPathData.read(files.get(name).get(0)).getAsJsonObject();
                String type = json.get("type").getAsString();
                MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(ResourceLocation.parse(type));
                if (codec == null) throw new IllegalStateException("unknown loot modifier type " + type);
                out.add(decode(codec, json, registries).getOrThrow(IllegalStateException::new));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load loot modifier " + name + ": " + e);
            }
        }
        return out;
    }

    /** Registers each data/<ns>/loot_table/<path>.json: pools of weighted item entries with their conditions and functions. */
    static void loadLootTables(ClassPathData data, WritableRegistry<LootTable> registry, RegistryAccess registries) {
        for (Map.Entry<ResourceLocation, URL> entry : data.ofKind("loot_table").entrySet()) {
            try {
                JsonObject json = ClassPathData.read(entry.getValue()).getAsJsonObject();
                List<Pool> pools = new ArrayList<>();
                if (json.has("pools")) {
                    for (JsonElement pool : json.getAsJsonArray("pools")) {
                        JsonObject p = pool.getAsJsonObject();
                        JsonElement rolls = p.get("rolls");
                        // Rolls are either a whole number or a min/max pair taken as uniform; the
                        // game accepts any number provider and also adds bonus_rolls scaled by
                        // luck, which is not read here.
                        int min = rolls.isJsonObject() ? rolls.getAsJsonObject().get("min").getAsInt() : rolls.getAsInt();
                        int max = rolls.isJsonObject() ? rolls.getAsJsonObject().get("max").getAsInt() : rolls.getAsInt();
                        List<PoolEntry> entries = new ArrayList<>();
                        for (JsonElement e : p.getAsJsonArray("entries")) {
                            JsonObject o = e.getAsJsonObject();
                            String kind = o.get("type").getAsString();
                            // An entry of any other type keeps its weight but yields nothing when
                            // picked; the game expands tag, nested table and group entries into
                            // items.
                            Item item = kind.equals("minecraft:item") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("name").getAsString())) : null;
                            if (kind.equals("minecraft:item") && item == null) throw new IllegalStateException("unknown item " + o.get("name"));
                            // The entry's quality, which the game adds to the weight once per
                            // point of luck, is not read.
                            entries.add(new PoolEntry(item, o.has("weight") ? o.get("weight").getAsInt() : 1,
                                    conditions(o, registries), functions(o, registries)));
                        }
                        pools.add(new Pool(min, max, entries, conditions(p, registries), functions(p, registries)));
                    }
                }
                registry.register(ResourceKey.create(registry.key(), entry.getKey()), new PooledLootTable(pools, functions(json, registries)));
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not load loot table " + entry.getKey() + ": " + e);
            }
        }
    }

    private static List<LootItemCondition> conditions(JsonObject json, RegistryAccess registries) {
        List<LootItemCondition> out = new ArrayList<>();
        if (json.has("conditions")) {
            for (JsonElement c : json.getAsJsonArray("conditions")) {
                RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
                out.add(LootItemCondition.DIRECT_CODEC.parse(ops, toTag(c)).getOrThrow(IllegalStateException::new));
            }
        }
        return out;
    }

    private static List<LootItemFunction> functions(JsonObject json, RegistryAccess registries) {
        List<LootItemFunction> out = new ArrayList<>();
        if (json.has("functions")) {
            for (JsonElement f : json.getAsJsonArray("functions")) {
                String id = f.getAsJsonObject().get("function").getAsString();
                LootItemFunctionType<?> type = BuiltInRegistries.LOOT_FUNCTION_TYPE.get(ResourceLocation.parse(id));
                if (type == null) throw new IllegalStateException("unknown loot function " + id);
                out.add(decode(type.codec(), f.getAsJsonObject(), registries).getOrThrow(IllegalStateException::new));
            }
        }
        return out;
    }

    /** Reads a JSON object through a map codec, as NBT with the registries at hand. */
    private static <A> DataResult<A> decode(MapCodec<A> codec, JsonObject json, RegistryAccess registries) {
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        return ops.getMap(toTag(json)).flatMap(map -> codec.decode(ops, map));
    }

    static Tag toTag(JsonElement json) {
        DynamicOps<Tag> ops = NbtOps.INSTANCE;
        if (json.isJsonObject()) {
            Map<String, Tag> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toTag(e.getValue())));
            return ops.createMap(map);
        }
        if (json.isJsonArray()) {
            List<Tag> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toTag(e)));
            return ops.createList(list.stream());
        }
        var primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return ops.createBoolean(primitive.getAsBoolean());
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            // Unlike the JSON the game decodes, the number's type is lost: 3 and 3.0 both become
            // int 3, while 2.5 and 3000000000 (beyond int range) become doubles.
            return value == Math.rint(value) && Math.abs(value) <= Integer.MAX_VALUE ? ops.createInt((int) value) : ops.createDouble(value);
        }
        return ops.createString(primitive.getAsString());
    }

    private record PoolEntry(Item item, int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
    }

    private record Pool(int minRolls, int maxRolls, List<PoolEntry> entries, List<LootItemCondition> conditions,
                        List<LootItemFunction> functions) {
    }

    /** A loot table read from data: each pool whose conditions hold rolls its count of times, each roll one entry by weight. */
    private static final class PooledLootTable extends LootTable {
        private final List<Pool> pools;
        private final List<LootItemFunction> tableFunctions;

        PooledLootTable(List<Pool> pools, List<LootItemFunction> functions) {
            super(List.of(), List.of());
            this.pools = pools;
            this.tableFunctions = functions;
        }

        @Override
        protected ObjectArrayList<ItemStack> roll(LootContext context) {
            ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
            for (Pool pool : pools) {
                if (!pool.conditions().stream().allMatch(c -> c.test(context))) continue;
                int rolls = pool.minRolls() + (pool.maxRolls() > pool.minRolls()
                        ? context.getRandom().nextInt(pool.maxRolls() - pool.minRolls() + 1) : 0);
                for (int r = 0; r < rolls; r++) {
                    List<PoolEntry> open = pool.entries().stream().filter(e -> e.conditions().stream().allMatch(c -> c.test(context))).toList();
                    int total = open.stream().mapToInt(PoolEntry::weight).sum();
                    if (total <= 0) continue;
                    int pick = context.getRandom().nextInt(total);
                    for (PoolEntry entry : open) {
                        pick -= entry.weight();
                        if (pick >= 0) continue;
                        if (entry.item() != null) {
                            ItemStack stack = new ItemStack(entry.item());
                            for (LootItemFunction f : entry.functions()) stack = f.apply(stack, context);
                            for (LootItemFunction f : pool.functions()) stack = f.apply(stack, context);
                            for (LootItemFunction f : tableFunctions) stack = f.apply(stack, context);
                            // Stacks larger than the item's max size are not split here, whereas
                            // the game splits them.
                            if (!stack.isEmpty()) out.add(stack);
                        }
                        break;
                    }
                }
            }
            return out;
        }
    }
}
