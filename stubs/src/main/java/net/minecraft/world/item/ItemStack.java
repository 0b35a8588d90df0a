// Stand-in for Minecraft's ItemStack: an item, a count and the components changed from the item's defaults.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            if (input.isEmpty()) {
                return DataResult.error(() -> "Empty ItemStack not allowed");
            }
            return DataResult.success(NbtOps.convertTo(ops, input.saveWith(registriesOf(ops))));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag tag = NbtOps.convertFrom(ops, input);
            if (!(tag instanceof CompoundTag c)) {
                return DataResult.error(() -> "Not an item stack: " + tag);
            }
            return readFrom(registriesOf(ops), c);
        }
    };

    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            return input.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag tag = NbtOps.convertFrom(ops, input);
            if (tag instanceof CompoundTag c && c.isEmpty()) {
                return DataResult.success(EMPTY);
            }
            return CODEC.parse(ops, input);
        }
    };

    /**
     * The stub sends the whole stack as one NBT compound, with an empty compound for an empty
     * stack, unlike the game, which writes a varint count (0 when empty), then the item's registry
     * id and the component patch in binary.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.isEmpty() ? new CompoundTag() : stack.saveWith(buf.registryAccess())),
            buf -> {
                CompoundTag tag = buf.readNbt();
                return tag == null || tag.isEmpty() ? EMPTY : readFrom(buf.registryAccess(), tag).result().orElse(EMPTY);
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    throw new IllegalStateException("Empty ItemStack not allowed");
                }
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                return stack;
            });

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();
    @Nullable
    private Entity entityRepresentation;
    private int popTime;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    @Nullable
    private static HolderLookup.Provider registriesOf(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> r ? r.registries() : null;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Shrinks by n unless the entity is a player with infinite materials. */
    public void consume(int n, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.hasInfiniteMaterials()) {
            shrink(n);
        }
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        copy.popTime = popTime;
        return copy;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(n);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /** A copy as another item, keeping this stack's changed components. */
    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    @Nullable
    public net.minecraft.world.food.FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        return get(DataComponents.FOOD);
    }

    /** The attribute changes this stack gives in the slot: its own component, else the item's defaults. */
    public void forEachModifier(EquipmentSlot slot,
                                java.util.function.BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
                                        net.minecraft.world.entity.ai.attributes.AttributeModifier> visit) {
        // No attribute effects from the stack's enchantments are added here, unlike the game,
        // which also passes those to the visitor after the own or default modifiers.
        net.minecraft.world.item.component.ItemAttributeModifiers own = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (own == null || own.modifiers().isEmpty()) {
            own = getItem().getDefaultAttributeModifiers();
        }
        own.forEach(slot, visit);
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(ItemLike other) {
        return getItem() == other.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItemHolder());
    }

    // ---- components ----

    @Nullable
    private Object raw(DataComponentType<?> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<Object> changed = patch.get(type);
        if (changed != null) {
            return changed.orElse(null);
        }
        return item.defaultComponent(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) raw(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        T old = (T) raw(type);
        if (this == EMPTY) {
            return old;
        }
        Object prototype = item == null ? null : item.defaultComponent(type);
        if (Objects.equals(prototype, value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.ofNullable(value));
        }
        return old;
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    @Nullable
    public <T, U> T update(DataComponentType<T> type, T fallback, U arg, java.util.function.BiFunction<T, U, T> change) {
        return set(type, change.apply(getOrDefault(type, fallback), arg));
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this != EMPTY) {
            if (item.defaultComponent(type) != null) {
                patch.put(type, Optional.empty());
            } else {
                patch.remove(type);
            }
        }
        return old;
    }

    // ---- the same, through a supplier of the type (a deferred holder) ----

    @Nullable
    public <T> T get(java.util.function.Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(java.util.function.Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(java.util.function.Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @Nullable
    public <T> T set(java.util.function.Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @Nullable
    public <T> T update(java.util.function.Supplier<? extends DataComponentType<T>> type, T fallback, UnaryOperator<T> change) {
        return update(type.get(), fallback, change);
    }

    @Nullable
    public <T> T remove(java.util.function.Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    /** The changes from the item's defaults, type to value (empty for a removed default). */
    public Map<DataComponentType<?>, Optional<Object>> getComponentsPatch() {
        return java.util.Collections.unmodifiableMap(patch);
    }

    // ---- size, damage ----

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds damage from an entity's use and, when it breaks, shrinks the stack and tells the callback. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        if (!isDamageableItem()) {
            return;
        }
        if (entity instanceof Player p && p.hasInfiniteMaterials()) {
            return;
        }
        amount = getItem().damageItem(this, amount, entity, onBreak);
        amount = EnchantmentHelper.processDurabilityChange(level, this, amount);
        if (amount <= 0) {
            return;
        }
        // No durability-change advancement trigger fires for a server player here, unlike the
        // game, which fires it before applying the damage.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) {
            hurtAndBreak(amount, level, entity, broken -> entity.onEquippedItemBroken(broken, slot));
        }
    }

    // ---- hooks passed to the item ----

    public InteractionResult useOn(UseOnContext context) {
        // Forwards straight to the item, unlike the game, which first refuses a player who may not
        // build unless the stack's can_place_on component allows the block, and awards a use
        // statistic when the item was used.
        return getItem().useOn(context);
    }

    public InteractionResult onItemUseFirst(UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (popTime > 0) {
            popTime--;
        }
        getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, Player attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean canPerformAction(ItemAbility ability) {
        return getItem().canPerformAction(this, ability);
    }

    public boolean supportsEnchantment(Holder<Enchantment> enchantment) {
        return getItem().supportsEnchantment(this, enchantment);
    }

    public boolean isPrimaryItemFor(Holder<Enchantment> enchantment) {
        return getItem().isPrimaryItemFor(this, enchantment);
    }

    @Nullable
    public EquipmentSlot getEquipmentSlot() {
        Equipable equipable = Equipable.get(this);
        return equipable == null ? null : equipable.getEquipmentSlot();
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        EquipmentSlot own = getEquipmentSlot();
        return own != null ? own == slot : slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
    }

    // ---- enchantments ----

    public boolean isEnchantable() {
        return getItem().isEnchantable(this) && !isEnchanted();
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public ItemEnchantments getAllEnchantments(HolderLookup.RegistryLookup<Enchantment> lookup) {
        return getItem().getAllEnchantments(this, lookup);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getItem().getEnchantmentLevel(this, enchantment);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        EnchantmentHelper.updateEnchantments(this, m -> m.upgrade(enchantment, level));
    }

    public boolean hasFoil() {
        Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return override != null ? override : getItem().isFoil(this);
    }

    public Rarity getRarity() {
        Rarity rarity = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (!isEnchanted()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    // ---- names, tooltips ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Component getDisplayName() {
        MutableComponent name = Component.empty().append(getHoverName());
        if (has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        MutableComponent shown = Component.literal("[").append(name).append("]");
        if (!isEmpty()) {
            // No hover event is added, unlike the game, which also makes the bracketed name show
            // the stack when hovered.
            shown.withStyle(getRarity().getStyleModifier());
        }
        return shown;
    }

    /** The tooltip: the styled name, the item's own lines, enchantments, and in advanced mode durability and id. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Outside creative the game returns no lines for a stack with the hide_tooltip component
        // and also adds lore, dye colour, trim, unbreakable and can_break or can_place lines and,
        // in advanced mode, a component count; this stub does none of that.
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().getStyleModifier());
        if (has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        lines.add(name);
        getItem().appendHoverText(this, context, lines, flag);
        ItemEnchantments stored = get(DataComponents.STORED_ENCHANTMENTS);
        if (stored != null) {
            stored.addToTooltip(context, lines::add, flag);
        }
        getTagEnchantments().addToTooltip(context, lines::add, flag);
        addAttributeTooltips(lines, player);
        if (flag.isAdvanced()) {
            if (isDamaged()) {
                lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            }
            lines.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(getItem()))).withStyle(ChatFormatting.DARK_GRAY));
        }
        net.neoforged.neoforge.event.EventHooks.onItemTooltip(this, player, lines, flag, context);
        return lines;
    }

    /** Per slot group: a heading and one line per attribute change, as the game lists them. */
    private void addAttributeTooltips(List<Component> lines, @Nullable Player player) {
        net.minecraft.world.item.component.ItemAttributeModifiers modifiers = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null || modifiers.modifiers().isEmpty()) {
            modifiers = getItem().getDefaultAttributeModifiers();
        }
        if (!modifiers.showInTooltip()) {
            return;
        }
        java.text.DecimalFormat format = new java.text.DecimalFormat("#.##",
                java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        for (net.minecraft.world.entity.EquipmentSlotGroup group : net.minecraft.world.entity.EquipmentSlotGroup.values()) {
            List<Component> section = new ArrayList<>();
            modifiers.forEach(group, (attribute, modifier) -> {
                double amount = modifier.amount();
                boolean base = false;
                if (modifier.is(Item.BASE_ATTACK_DAMAGE_ID) || modifier.is(Item.BASE_ATTACK_SPEED_ID)) {
                    amount += player != null ? player.getAttributeBaseValue(attribute) : attribute.value().getDefaultValue();
                    base = true;
                }
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op = modifier.operation();
                double shown = op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE ? amount : amount * 100.0;
                Component name = Component.translatable(attribute.value().getDescriptionId());
                if (base) {
                    section.add(Component.literal(" ").append(Component.translatable("attribute.modifier.equals." + op.id(),
                            format.format(shown), name)).withStyle(ChatFormatting.DARK_GREEN));
                } else if (amount > 0.0) {
                    section.add(Component.translatable("attribute.modifier.plus." + op.id(), format.format(shown), name)
                            .withStyle(ChatFormatting.BLUE));
                } else if (amount < 0.0) {
                    section.add(Component.translatable("attribute.modifier.take." + op.id(), format.format(-shown), name)
                            .withStyle(ChatFormatting.RED));
                }
            });
            if (!section.isEmpty()) {
                lines.add(Component.empty());
                lines.add(Component.translatable("item.modifiers." + group.getSerializedName()).withStyle(ChatFormatting.GRAY));
                lines.addAll(section);
            }
        }
    }

    // ---- entity frame, pop ----

    @Nullable
    public Entity getEntityRepresentation() {
        return isEmpty() ? null : entityRepresentation;
    }

    public void setEntityRepresentation(@Nullable Entity entity) {
        if (!isEmpty()) {
            entityRepresentation = entity;
        }
    }

    public int getPopTime() {
        return popTime;
    }

    public void setPopTime(int popTime) {
        this.popTime = popTime;
    }

    // ---- comparing ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    // ---- saving ----

    private CompoundTag saveWith(@Nullable HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        if (!patch.isEmpty()) {
            DynamicOps<Tag> ops = registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
            Map<String, Tag> saved = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<Object>> e : patch.entrySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (id == null) {
                    continue;
                }
                if (e.getValue().isEmpty()) {
                    saved.put("!" + id, new CompoundTag());
                } else {
                    encodeComponent(e.getKey(), e.getValue().get(), ops).ifPresent(t -> saved.put(id.toString(), t));
                }
            }
            if (!saved.isEmpty()) {
                CompoundTag components = new CompoundTag();
                saved.forEach(components::put);
                tag.put("components", components);
            }
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<Tag> encodeComponent(DataComponentType<T> type, Object value, DynamicOps<Tag> ops) {
        Codec<T> codec = type.codec();
        return codec == null ? Optional.empty() : codec.encodeStart(ops, (T) value).result();
    }

    private static DataResult<ItemStack> readFrom(@Nullable HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return DataResult.error(() -> "Unknown item: " + tag.getString("id"));
        }
        // Any count is accepted, and component keys with no known type or values that fail to
        // decode are skipped, unlike the game's codec, which requires a count from 1 to 99 and
        // reports an error for either case.
        int count = tag.contains("count", Tag.TAG_ANY_NUMERIC) ? tag.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = tag.getCompound("components");
        DynamicOps<Tag> ops = registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) {
                continue;
            }
            if (removed) {
                stack.patch.put(type, Optional.empty());
            } else {
                decodeInto(stack, type, components.get(key), ops);
            }
        }
        return DataResult.success(stack);
    }

    private static <T> void decodeInto(ItemStack stack, DataComponentType<T> type, Tag value, DynamicOps<Tag> ops) {
        Codec<T> codec = type.codec();
        if (codec != null) {
            codec.parse(ops, value).result().ifPresent(v -> stack.set(type, v));
        }
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return saveWith(registries);
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag saved = saveWith(registries);
        return into instanceof CompoundTag c ? c.merge(saved) : saved;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : saveWith(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return tag instanceof CompoundTag c ? readFrom(registries, c).result() : Optional.empty();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
