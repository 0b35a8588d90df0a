// Stand-in for Minecraft's AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> dirtyAttributes = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        dirtyAttributes.add(instance);
    }

    public Set<AttributeInstance> getDirtyAttributes() { return dirtyAttributes; }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(this::onAttributeModified, a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getModifier(id) != null : supplier.hasModifier(attribute, id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    /** The base values and permanent modifiers of the instances in use, keyed by attribute name. */
    public net.minecraft.nbt.ListTag save() {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (AttributeInstance instance : attributes.values()) {
            java.util.Optional<net.minecraft.resources.ResourceKey<Attribute>> key = instance.getAttribute().unwrapKey();
            if (key.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putString("id", key.get().location().toString());
            tag.putDouble("base", instance.getBaseValue());
            net.minecraft.nbt.ListTag modifiers = new net.minecraft.nbt.ListTag();
            for (AttributeModifier modifier : instance.getPermanentModifiers()) {
                net.minecraft.nbt.CompoundTag m = new net.minecraft.nbt.CompoundTag();
                m.putString("id", modifier.id().toString());
                m.putDouble("amount", modifier.amount());
                // The operation is saved as its numeric id in this stub. Minecraft saves it by its
                // serialized name, such as "add_value". The load below reads a number and clamps
                // it to a valid operation.
                m.putInt("operation", modifier.operation().id());
                modifiers.add(m);
            }
            if (!modifiers.isEmpty()) tag.put("modifiers", modifiers);
            list.add(tag);
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            java.util.Optional<net.minecraft.core.Holder.Reference<Attribute>> holder =
                    net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(
                            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ATTRIBUTE, id));
            if (holder.isEmpty()) continue;
            AttributeInstance instance = getInstance(holder.get());
            if (instance == null) continue;
            instance.setBaseValue(tag.getDouble("base"));
            net.minecraft.nbt.ListTag modifiers = tag.getList("modifiers", 10);
            for (int j = 0; j < modifiers.size(); j++) {
                net.minecraft.nbt.CompoundTag m = modifiers.getCompound(j);
                ResourceLocation modifierId = ResourceLocation.tryParse(m.getString("id"));
                if (modifierId == null) continue;
                AttributeModifier.Operation operation = AttributeModifier.Operation.values()[
                        Math.clamp(m.getInt("operation"), 0, AttributeModifier.Operation.values().length - 1)];
                instance.addOrReplacePermanentModifier(new AttributeModifier(modifierId, m.getDouble("amount"), operation));
            }
        }
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance from : other.attributes.values()) {
            AttributeInstance to = getInstance(from.getAttribute());
            if (to != null) to.replaceFrom(from);
        }
    }
}
