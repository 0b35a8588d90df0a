package com.pelnovex.binding.spoils;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * One piece of a spoils set. Every piece adds max health; some pieces add an extra
 * attribute modifier depending on their set and slot.
 */
public class SpoilArmorItem extends ArmorItem {

    /**
     * Max health each piece adds, as ADD_VALUE. Four pieces add 4 × 3 = 12 health, which is six
     * hearts.
     */
    public static final double VIGOUR = 3;

    public static final float WARD = 0.12f;

    /** Irisglass leggings: attack speed, as ADD_MULTIPLIED_TOTAL. Irisglass boots: fall damage multiplier. */
    public static final double IRISGLASS_HASTE = 0.10;
    /**
     * With ADD_MULTIPLIED_TOTAL the total is multiplied by (1 + -1.0) = 0, so the wearer takes no
     * fall damage.
     */
    public static final double IRISGLASS_SOFT_FALL = -1.0;

    /** Fathom helmet: submerged mining speed, as ADD_MULTIPLIED_BASE. */
    public static final double FATHOM_DEEP_HANDS = 4.0;

    /** Fathom leggings: sneaking speed. Fathom boots: water movement efficiency. */
    public static final double FATHOM_CREEP = 0.55;
    public static final double FATHOM_TREAD = 1.0;

    /** Firstdark boots: fall damage multiplier, as ADD_MULTIPLIED_TOTAL. */
    public static final double FIRSTDARK_SOFT_FALL = -1.0;

    /** Heartstring chestplate: max health. Leggings: movement speed. Boots: step height. */
    public static final double HEARTSTRING_SECOND_HEART = 6;
    /**
     * With ADD_MULTIPLIED_BASE this adds 10% of the base speed. A player's base of 0.1 gains 0.01.
     */
    public static final double HEARTSTRING_STRUNG = 0.10;
    /**
     * Added to the base step height. A player's base of 0.6 becomes 1.1, enough to step up a full
     * block.
     */
    public static final double HEARTSTRING_SPRUNG = 0.5;

    private final Spoil spoil;
    /**
     * Built on the first call to getDefaultAttributeModifiers and reused after that.
     */
    private ItemAttributeModifiers modifiers;

    public SpoilArmorItem(Spoil spoil, Type type, Properties properties) {
        super(spoil.material(), type, properties);
        this.spoil = spoil;
    }

    public Spoil spoil() {
        return spoil;
    }

    /** How many pieces of this set the entity wears. */
    public static int worn(LivingEntity entity, Spoil spoil) {
        int n = 0;
        for (ItemStack armour : entity.getArmorSlots()) {
            // Only armour slots are counted. A piece of another set adds nothing to this one's
            // count.
            if (armour.getItem() instanceof SpoilArmorItem piece && piece.spoil == spoil) {
                n++;
            }
        }
        return n;
    }

    /** True when all four pieces of the set are worn. */
    public static boolean fullSet(LivingEntity entity, Spoil spoil) {
        // There are four armour slots, so 4 is the most this can reach.
        return worn(entity, spoil) >= 4;
    }

    /** True when the entity wears any one spoils piece, of whatever set. */
    public static boolean wearsAny(LivingEntity entity) {
        for (ItemStack armour : entity.getArmorSlots()) {
            if (armour.getItem() instanceof SpoilArmorItem) {
                return true;
            }
        }
        return false;
    }

    /** True when the entity wears a full set of any kind. */
    public static boolean anyFullSet(LivingEntity entity) {
        for (Spoil spoil : Spoil.values()) {
            if (fullSet(entity, spoil)) {
                return true;
            }
        }
        return false;
    }

    /** True when the entity wears the given set's piece of the given type in its slot. */
    public static boolean wearing(LivingEntity entity, Spoil spoil, ArmorItem.Type type) {
        // The type is checked too, so a piece of the set sitting in another piece's slot does not
        // count.
        return entity.getItemBySlot(type.getSlot()).getItem() instanceof SpoilArmorItem piece
                && piece.spoil == spoil && piece.getType() == type;
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        // The health id holds only the slot type, so it is the same for every set. Only one piece
        // can sit in a slot at a time, so these ids never meet on one wearer.
        if (modifiers == null) {
            var base = super.getDefaultAttributeModifiers().withModifierAdded(
                    Attributes.MAX_HEALTH,
                    new AttributeModifier(
                            ResourceLocation.fromNamespaceAndPath("binding", "spoils.health." + getType().getName()),
                            VIGOUR, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.bySlot(getType().getSlot()));
            // This switch expression has no default. A new Spoil constant will not compile until
            // it has a case here.
            modifiers = switch (spoil) {
                case IRISGLASS -> switch (getType()) {
                    case LEGGINGS -> with(base, Attributes.ATTACK_SPEED, "haste",
                            IRISGLASS_HASTE, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                    case BOOTS -> with(base, Attributes.FALL_DAMAGE_MULTIPLIER, "soft_fall",
                            IRISGLASS_SOFT_FALL, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                    default -> base;
                };
                case FATHOM -> switch (getType()) {
                    case LEGGINGS -> with(base, Attributes.SNEAKING_SPEED, "creep",
                            FATHOM_CREEP, AttributeModifier.Operation.ADD_VALUE);
                    case BOOTS -> with(base, Attributes.WATER_MOVEMENT_EFFICIENCY, "tread",
                            FATHOM_TREAD, AttributeModifier.Operation.ADD_VALUE);
                    case HELMET -> with(base, Attributes.SUBMERGED_MINING_SPEED, "deep_hands",
                            FATHOM_DEEP_HANDS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                    default -> base;
                };
                case HEARTSTRING -> switch (getType()) {
                    case LEGGINGS -> with(base, Attributes.MOVEMENT_SPEED, "strung",
                            HEARTSTRING_STRUNG, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                    case BOOTS -> with(base, Attributes.STEP_HEIGHT, "sprung",
                            HEARTSTRING_SPRUNG, AttributeModifier.Operation.ADD_VALUE);
                    // The id differs from the base health id, so both apply. This chestplate gives
                    // 3 + 6 = 9 max health.
                    case CHESTPLATE -> with(base, Attributes.MAX_HEALTH, "second_heart",
                            HEARTSTRING_SECOND_HEART, AttributeModifier.Operation.ADD_VALUE);
                    default -> base;
                };
                case FIRSTDARK -> switch (getType()) {
                    case BOOTS -> with(base, Attributes.FALL_DAMAGE_MULTIPLIER, "soft_fall",
                            FIRSTDARK_SOFT_FALL, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                    default -> base;
                };
            };
        }
        return modifiers;
    }

    private ItemAttributeModifiers with(ItemAttributeModifiers base, Holder<Attribute> attribute, String what,
            double amount, AttributeModifier.Operation operation) {
        // The set id is part of the id. Irisglass and Firstdark boots both use "soft_fall", but
        // they still get different ids.
        var id = ResourceLocation.fromNamespaceAndPath("binding", "spoils." + spoil.id() + "." + what);
        // The modifier counts only while the piece is in its own slot.
        return base.withModifierAdded(attribute, new AttributeModifier(id, amount, operation),
                EquipmentSlotGroup.bySlot(getType().getSlot()));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Spoils armour can't carry a trim; strip any that was applied.
        if (!level.isClientSide && stack.has(DataComponents.TRIM)) {
            stack.remove(DataComponents.TRIM);
        }
        super.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The last argument is true when shift is held or the flag asks for all information.
        SpoilsText.armour(this, tooltip, flag.hasShiftDown() || flag.shouldDisplayAllInformation());
    }

    /** The translation key of this spoil's full-set line. */
    public static String setKey(Spoil spoil) {
        // An id of x gives "item.binding.x_armor.set".
        return "item.binding." + spoil.id() + "_armor.set";
    }

}
