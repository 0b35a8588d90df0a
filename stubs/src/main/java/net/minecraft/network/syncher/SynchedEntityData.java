// Stand-in for Minecraft's SynchedEntityData: an entity's synched values by accessor id, really stored.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** Hands out the next id for a class, after the ids of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                                  EntityDataSerializer<T> serializer) {
        // No upper bound is checked here; Minecraft's defineId throws once an id passes 254.
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            int next = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    next = ID_REGISTRY.get(c) + 1;
                    break;
                }
            }
            id = next;
        }
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = itemsById.get(key.id());
        if (item == null) throw new IllegalArgumentException("Data value id not found: " + key.id());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return itemsById.containsKey(key.id()); }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).getValue(); }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            entity.onSyncedDataUpdated(key);
            item.setDirty(true);
            this.isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> list = new ArrayList<>();
        for (DataItem<?> item : itemsById.values()) {
            if (item.isDirty()) {
                item.setDirty(false);
                list.add(item.value());
            }
        }
        this.isDirty = false;
        return list;
    }

    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> list = null;
        for (DataItem<?> item : itemsById.values()) {
            if (!item.isSetToDefault()) {
                if (list == null) list = new ArrayList<>();
                list.add(item.value());
            }
        }
        return list;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = itemsById.get(value.id());
            // An id with no item is skipped here. A value whose serializer differs from the item's
            // is stored anyway, while Minecraft rejects such a mismatch with an exception.
            if (item != null) assignValue(item, value);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assignValue(DataItem<T> item, DataValue<?> value) {
        item.setValue((T) value.value());
        entity.onSyncedDataUpdated(item.getAccessor());
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }

        public void setValue(T value) { this.value = value; }

        public T getValue() { return value; }

        public boolean isDirty() { return dirty; }

        public void setDirty(boolean dirty) { this.dirty = dirty; }

        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> itemsById = new TreeMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (itemsById.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById.put(id, new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Gaps in the defined ids are accepted here, while Minecraft's build throws for any id of
         * the holder's class that was never defined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
