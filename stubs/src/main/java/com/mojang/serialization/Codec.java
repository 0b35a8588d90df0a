// Stand-in for Mojang's Codec: turns a value into a format's data and back, through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        // The prefix is ignored here, unlike DataFixerUpper, where the encoded value is merged
        // into the prefix.
        return encodeStart(ops, input);
    }

    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return parse(ops, input).map(a -> Pair.of(a, ops.empty()));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                DataResult<? extends A> a = from.apply(input);
                return a.isSuccess() ? self.encodeStart(ops, a.getOrThrow()) : DataResult.error(a::message);
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                DataResult<A> a = self.parse(ops, input);
                if (a.isError()) {
                    return DataResult.error(a::message);
                }
                DataResult<? extends S> s = to.apply(a.getOrThrow());
                return s.isSuccess() ? DataResult.success(s.getOrThrow()) : DataResult.error(s::message);
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<A> stable() {
        // Returns this codec unchanged, since no lifecycle is tracked here, unlike DataFixerUpper,
        // which marks results stable.
        return this;
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) {
                        return r;
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                DataResult<java.util.stream.Stream<T>> stream = ops.getStream(input);
                if (stream.isError()) {
                    return DataResult.error(stream::message);
                }
                List<A> out = new ArrayList<>();
                for (T t : stream.getOrThrow().toList()) {
                    DataResult<A> r = element.parse(ops, t);
                    if (r.isError()) {
                        // Stops at the first bad element, unlike DataFixerUpper, which parses the
                        // rest and reports every error with a partial list.
                        return DataResult.error(r::message);
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(out);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError()) {
                        return DataResult.error(key::message);
                    }
                    if (value.isError()) {
                        return value;
                    }
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> map = ops.getMap(input);
                if (map.isError()) {
                    return DataResult.error(map::message);
                }
                Map<K, V> out = new LinkedHashMap<>();
                for (Map.Entry<String, T> e : map.getOrThrow().entrySet()) {
                    DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                    DataResult<V> value = valueCodec.parse(ops, e.getValue());
                    if (key.isError()) {
                        return DataResult.error(key::message);
                    }
                    if (value.isError()) {
                        return DataResult.error(value::message);
                    }
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(out);
            }
        };
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(ops.emptyMap());
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    private static <A> Codec<A> numeric(Function<Number, A> fromNumber, Function<A, Number> toNumber) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                Number n = toNumber.apply(input);
                T out = switch (n) {
                    case Byte b -> ops.createByte(b);
                    case Short s -> ops.createShort(s);
                    case Integer i -> ops.createInt(i);
                    case Long l -> ops.createLong(l);
                    case Float f -> ops.createFloat(f);
                    case Double d -> ops.createDouble(d);
                    default -> ops.createNumeric(n);
                };
                return DataResult.success(out);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(fromNumber);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(i -> i >= min && i <= max ? DataResult.success(i)
                        : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"),
                i -> i >= min && i <= max ? DataResult.success(i)
                        : DataResult.error(() -> "Value " + i + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.flatXmap(f -> f >= min && f <= max ? DataResult.success(f)
                        : DataResult.error(() -> "Value " + f + " outside of range [" + min + ":" + max + "]"),
                f -> f >= min && f <= max ? DataResult.success(f)
                        : DataResult.error(() -> "Value " + f + " outside of range [" + min + ":" + max + "]"));
    }

    Codec<Byte> BYTE = numeric(Number::byteValue, b -> b);
    Codec<Short> SHORT = numeric(Number::shortValue, s -> s);
    Codec<Integer> INT = numeric(Number::intValue, i -> i);
    Codec<Long> LONG = numeric(Number::longValue, l -> l);
    Codec<Float> FLOAT = numeric(Number::floatValue, f -> f);
    Codec<Double> DOUBLE = numeric(Number::doubleValue, d -> d);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };
}
