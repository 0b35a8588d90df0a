// Stand-in for Minecraft's NbtOps: lets codecs build and read NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> all = values.toList();
        if (!all.isEmpty()) {
            byte type = all.get(0).getId();
            boolean same = all.stream().allMatch(t -> t.getId() == type);
            if (same && type == Tag.TAG_BYTE) {
                byte[] a = new byte[all.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = ((NumericTag) all.get(i)).getAsByte();
                }
                return new ByteArrayTag(a);
            }
            if (same && type == Tag.TAG_INT) {
                return new IntArrayTag(all.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
            }
            if (same && type == Tag.TAG_LONG) {
                return new LongArrayTag(all.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
            }
            if (!same) {
                ListTag wrapped = new ListTag();
                for (Tag t : all) {
                    if (t instanceof CompoundTag c) {
                        wrapped.add(c);
                    } else {
                        CompoundTag box = new CompoundTag();
                        box.put("", t);
                        wrapped.add(box);
                    }
                }
                return wrapped;
            }
        }
        ListTag list = new ListTag();
        list.addAll(all);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            if (l.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(l.stream().map(t -> {
                    CompoundTag c = (CompoundTag) t;
                    return c.size() == 1 && c.contains("") ? c.get("") : c;
                }));
            }
            return DataResult.success(l.stream());
        }
        if (input instanceof CollectionTag<?> c) {
            return DataResult.success(c.stream().map(t -> (Tag) t));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((k, v) -> {
            if (v != EndTag.INSTANCE) {
                tag.put(k, v);
            }
        });
        return tag;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> out = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) {
                out.put(k, c.get(k));
            }
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    @Override
    public Tag emptyList() {
        return new ListTag();
    }

    /** Writes a tag in another format, through that format's ops. */
    public static <T> T convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops == INSTANCE || ops instanceof net.minecraft.resources.RegistryOps<T> r && r.delegate() == INSTANCE) {
            @SuppressWarnings("unchecked")
            T same = (T) tag;
            return same;
        }
        if (tag instanceof NumericTag n) {
            return ops.createNumeric(n.getAsNumber());
        }
        if (tag instanceof StringTag s) {
            return ops.createString(s.getAsString());
        }
        if (tag instanceof CompoundTag c) {
            Map<String, T> out = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) {
                out.put(k, convertTo(ops, c.get(k)));
            }
            return ops.createMap(out);
        }
        // Byte, int and long arrays land here and are rebuilt element by element with createList.
        // Minecraft hands them over whole through createByteList, createIntList or createLongList.
        if (tag instanceof CollectionTag<?> l) {
            return ops.createList(l.stream().map(t -> convertTo(ops, (Tag) t)));
        }
        return ops.empty();
    }

    /** Reads a value of another format into a tag, through that format's ops. */
    public static <T> Tag convertFrom(DynamicOps<T> ops, T input) {
        if (ops == INSTANCE || ops instanceof net.minecraft.resources.RegistryOps<T> r && r.delegate() == INSTANCE) {
            return (Tag) input;
        }
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag c = new CompoundTag();
            map.getOrThrow().forEach((k, v) -> c.put(k, convertFrom(ops, v)));
            return c;
        }
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            return INSTANCE.createList(list.getOrThrow().map(v -> convertFrom(ops, v)));
        }
        DataResult<String> s = ops.getStringValue(input);
        if (s.isSuccess()) {
            return StringTag.valueOf(s.getOrThrow());
        }
        DataResult<Number> n = ops.getNumberValue(input);
        if (n.isSuccess()) {
            return INSTANCE.createNumeric(n.getOrThrow());
        }
        return EndTag.INSTANCE;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
