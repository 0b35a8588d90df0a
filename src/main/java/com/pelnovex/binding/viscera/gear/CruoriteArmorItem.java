package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.spoils.SpoilsText;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Piece of cruorite armor. Each piece adds max health, and the item tracks when a
 * piece on an entity is about to break.
 */
public class CruoriteArmorItem extends ArmorItem {

    public static final String SET_EFFECT_KEY = "item.binding.cruorite_armor.set.effect";

    /**
     * Built once per item instance by getDefaultAttributeModifiers and reused. Null until the
     * first call.
     */
    private ItemAttributeModifiers modifiers;

    // Per-entity game tick at which a cruorite piece last wore through. Weak-keyed so an
    // entry can't keep an entity alive.
    private static final Map<LivingEntity, Long> WORN_THROUGH = new WeakHashMap<>();

    public CruoriteArmorItem(Holder<ArmorMaterial> material, Type slot, Properties properties) {
        super(material, slot, properties);
    }

    /**
     * Damage is noted before super runs, while the stack still holds its damage from before this
     * hit. Example: damage 540 of max 555 plus amount 15 reaches 555, so the tick is recorded.
     */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
        // About to break? Note the tick before super applies the damage.
        if (entity != null && !entity.level().isClientSide() && amount > 0
                && stack.getDamageValue() + amount >= stack.getMaxDamage()) {
            // Only server-side hits that reach max damage are recorded. A later break on the same
            // entity overwrites the earlier tick.
            WORN_THROUGH.put(entity, entity.level().getGameTime());
        }
        return super.damageItem(stack, amount, entity, onBroken);
    }

    /**
     * Did a cruorite piece on this entity wear through within the last two ticks?
     */
    public static boolean justWornThrough(LivingEntity entity) {
        Long at = WORN_THROUGH.get(entity);
        // The recording tick and the two after it count. Recorded at 1000, this is true through
        // 1002 and false from 1003. An entity never recorded gives false.
        return at != null && entity.level().getGameTime() - at <= 2L;
    }

    /** How many of the wearer's armor slots hold a piece of this set. */
    public static int worn(LivingEntity entity) {
        int n = 0;
        // getArmorSlots yields the four armor slots, so the count runs from 0 to 4.
        for (ItemStack piece : entity.getArmorSlots()) {
            if (piece.getItem() instanceof CruoriteArmorItem) n++;
        }
        return n;
    }

    /** Is this entity wearing every piece of the set? */
    public static boolean fullSet(LivingEntity entity) {
        // Four means every armor slot holds a cruorite piece.
        return worn(entity) >= 4;
    }

    /**
     * Built lazily on first use: the default modifiers plus a max-health bonus for this piece's slot.
     */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // The id includes the slot name, e.g. binding:cruorite_health.helmet. Pieces then don't
        // share a modifier id, so each one adds its own +2 max health: +8 for a full set.
        if (modifiers == null) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("binding",
                    "cruorite_health." + getType().getName());
            modifiers = super.getDefaultAttributeModifiers().withModifierAdded(
                    Attributes.MAX_HEALTH,
                    new AttributeModifier(
                            id,
                            2.0,
                            AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.bySlot(getType().getSlot()));
        }
        return modifiers;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same for every stack, whatever is worn or however damaged the piece
        // is.
        tooltip.add(Component.translatable("item.binding.cruorite_armor.set")
                .withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.translatable("item.binding.cruorite_armor.set.detail",
                        SpoilsText.pct(0.3F))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(SET_EFFECT_KEY,
                        SpoilsText.secs(1800))
                .withStyle(ChatFormatting.GRAY));
    }
}
