// Stand-in for Minecraft's ItemAttributeModifiers: the attribute changes an item gives in which slots.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    public static Builder builder() {
        return new Builder();
    }

    public ItemAttributeModifiers withTooltip(boolean show) {
        return new ItemAttributeModifiers(modifiers, show);
    }

    /** A copy with the modifier added, replacing any with the same attribute and id. */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> out = new ArrayList<>(modifiers.size() + 1);
        for (Entry e : modifiers) {
            if (!e.matches(attribute, modifier.id())) {
                out.add(e);
            }
        }
        out.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(out), showInTooltip);
    }

    public void forEach(EquipmentSlotGroup slot, BiConsumer<Holder<Attribute>, AttributeModifier> visit) {
        for (Entry e : modifiers) {
            if (e.slot == slot) {
                visit.accept(e.attribute, e.modifier);
            }
        }
    }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> visit) {
        for (Entry e : modifiers) {
            if (e.slot.test(slot)) {
                visit.accept(e.attribute, e.modifier);
            }
        }
    }

    /** The value these modifiers give from a base, in one slot, applying the three operations in order. */
    public double compute(double base, EquipmentSlot slot) {
        // Minecraft's compute makes one list-order pass, scaling ADD_MULTIPLIED_BASE by raw base
        // and ADD_MULTIPLIED_TOTAL by the running total; this stub groups by operation and scales
        // by base plus every ADD_VALUE: base 1 with +2 and a 0.5 base multiplier gives 3 + 3 × 0.5
        // = 4.5 here, 1 + 2 + 0.5 = 3.5 there.
        double value = base;
        for (Entry e : modifiers) {
            if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += e.modifier.amount();
            }
        }
        double result = value;
        for (Entry e : modifiers) {
            if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                result += value * e.modifier.amount();
            }
        }
        for (Entry e : modifiers) {
            if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                result *= 1.0 + e.modifier.amount();
            }
        }
        return result;
    }

    /** Builds a list of modifiers. */
    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries), true);
        }
    }

    /** One attribute change, in one slot group. */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        public boolean matches(Holder<Attribute> other, net.minecraft.resources.ResourceLocation id) {
            return other.equals(attribute) && modifier.is(id);
        }
    }
}
