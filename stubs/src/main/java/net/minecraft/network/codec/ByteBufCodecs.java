// Stand-in for Minecraft's ByteBufCodecs: stream codecs for the primitive kinds, strings, NBT, lists and registry entries.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (buf, bytes) -> {
                FriendlyByteBuf.writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            },
            buf -> {
                int n = FriendlyByteBuf.readVarInt(buf);
                // Decode failures in this stub throw IllegalArgumentException and encode failures
                // throw IllegalStateException, where Minecraft throws netty's DecoderException and
                // EncoderException.
                if (n > buf.readableBytes()) {
                    throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + buf.readableBytes());
                }
                byte[] out = new byte[n];
                buf.readBytes(out);
                return out;
            });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt,
            buf -> {
                Tag tag = FriendlyByteBuf.readNbt(buf, NbtAccounter.create(2097152L));
                if (tag == null) {
                    throw new IllegalArgumentException("Expected non-null tag");
                }
                return tag;
            });
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(
            tag -> {
                if (tag instanceof CompoundTag c) {
                    return c;
                }
                throw new IllegalArgumentException("Not a compound tag: " + tag);
            }, c -> c);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> FriendlyByteBuf.writeNbt(buf, tag.orElse(null)),
            buf -> Optional.ofNullable((CompoundTag) FriendlyByteBuf.readNbt(buf, NbtAccounter.create(2097152L))));
    StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of(
            (buf, v) -> {
                buf.writeFloat(v.x());
                buf.writeFloat(v.y());
                buf.writeFloat(v.z());
            },
            buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of(
            (buf, q) -> {
                buf.writeFloat(q.x());
                buf.writeFloat(q.y());
                buf.writeFloat(q.z());
                buf.writeFloat(q.w());
            },
            buf -> new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(
                (buf, bytes) -> {
                    if (bytes.length > maxSize) {
                        throw new IllegalStateException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
                    }
                    BYTE_ARRAY.encode(buf, bytes);
                },
                buf -> {
                    // The whole array is read before its length is checked against maxSize, unlike
                    // Minecraft, which rejects an oversized length prefix before reading the
                    // bytes.
                    byte[] out = BYTE_ARRAY.decode(buf);
                    if (out.length > maxSize) {
                        throw new IllegalArgumentException("ByteArray with size " + out.length + " is bigger than allowed " + maxSize);
                    }
                    return out;
                });
    }

    /** A codec that carries a value through its data codec as NBT. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return TAG.map(tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(msg -> new IllegalArgumentException("Failed to decode: " + msg)),
                value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(msg -> new IllegalStateException("Failed to encode: " + msg)));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of(
                (buf, value) -> TAG.encode(buf, codec.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), value)
                        .getOrThrow(msg -> new IllegalStateException("Failed to encode: " + msg))),
                buf -> codec.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), TAG.decode(buf))
                        .getOrThrow(msg -> new IllegalArgumentException("Failed to decode: " + msg)));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of(
                (buf, value) -> {
                    buf.writeBoolean(value.isPresent());
                    value.ifPresent(v -> codec.encode(buf, v));
                },
                buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
                                                                                       StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
                                                                                       StreamCodec<? super B, V> codec, int max) {
        return StreamCodec.of(
                (buf, values) -> {
                    if (values.size() > max) {
                        throw new IllegalStateException(values.size() + " elements exceeded max size of: " + max);
                    }
                    FriendlyByteBuf.writeVarInt(buf, values.size());
                    for (V v : values) {
                        codec.encode(buf, v);
                    }
                },
                buf -> {
                    int n = FriendlyByteBuf.readVarInt(buf);
                    if (n > max) {
                        throw new IllegalArgumentException(n + " elements exceeded max size of: " + max);
                    }
                    C out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                    for (int i = 0; i < n; i++) {
                        out.add(codec.decode(buf));
                    }
                    return out;
                });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> collection(ArrayList::new, codec, max);
    }

    /** The registry named by the key: from the buffer's registries, else the built-in one. */
    @SuppressWarnings("unchecked")
    private static <T> Registry<T> registryOf(RegistryFriendlyByteBuf buf, ResourceKey<? extends Registry<T>> key) {
        // Falls back to the built-in registries when the buffer has no registry access or lacks
        // this registry. Minecraft takes the registry only from the buffer's registry access.
        RegistryAccess access = buf.registryAccess();
        Optional<Registry<T>> found = access == null ? Optional.empty() : access.registry(key);
        if (found.isPresent()) {
            return found.get();
        }
        for (Registry<?> r : BuiltInRegistries.inOrder()) {
            if (r.key().equals(key)) {
                return (Registry<T>) r;
            }
        }
        throw new IllegalStateException("No registry " + key.location());
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of(
                (buf, value) -> {
                    // Entries travel as their ResourceLocation string here, unlike Minecraft,
                    // which writes a VarInt network id.
                    ResourceLocation id = registryOf(buf, key).getKey(value);
                    if (id == null) {
                        throw new IllegalStateException("Unregistered value in " + key.location() + ": " + value);
                    }
                    FriendlyByteBuf.writeUtf(buf, id.toString(), FriendlyByteBuf.MAX_STRING_LENGTH);
                },
                buf -> {
                    ResourceLocation id = ResourceLocation.parse(FriendlyByteBuf.readUtf(buf, FriendlyByteBuf.MAX_STRING_LENGTH));
                    T value = registryOf(buf, key).get(id);
                    if (value == null) {
                        throw new IllegalArgumentException("Unknown entry in " + key.location() + ": " + id);
                    }
                    return value;
                });
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        StreamCodec<RegistryFriendlyByteBuf, T> values = registry(key);
        // A holder is sent as its value's id and rebuilt with wrapAsHolder, unlike Minecraft,
        // which writes the holder's network id.
        return StreamCodec.of((buf, holder) -> values.encode(buf, holder.value()),
                buf -> registryOf(buf, key).wrapAsHolder(values.decode(buf)));
    }
}
