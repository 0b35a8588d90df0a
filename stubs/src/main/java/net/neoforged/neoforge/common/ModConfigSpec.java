// Stand-in for NeoForge's ModConfigSpec: a config layout built from named values with defaults and ranges.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values.values()) {
            value.spec = this;
        }
    }

    public Map<String, ConfigValue<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void acceptConfig(Map<String, String> raw) {
        for (ConfigValue<?> value : values.values()) {
            String text = raw.get(value.path);
            value.reset();
            if (text != null) {
                value.setFromText(text);
            }
        }
        loaded = true;
    }

    @Override
    public Map<String, String> currentValues() {
        Map<String, String> out = new LinkedHashMap<>();
        for (ConfigValue<?> value : values.values()) {
            out.put(value.path, String.valueOf(value.value));
        }
        return out;
    }

    /** Builds a spec: push/pop nest the keys of the values defined between them. */
    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private String translation;

        public Builder comment(String... lines) {
            comment.addAll(List.of(lines));
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            // Comment and translation given before push are thrown away here, unlike NeoForge,
            // which keeps them as the comment of the new section.
            clearContext();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                // Popping more levels than were pushed throws NoSuchElementException partway,
                // after some levels are already gone, unlike NeoForge, which checks the count
                // first and throws IllegalArgumentException.
                path.removeLast();
            }
            return this;
        }

        private void clearContext() {
            comment.clear();
            translation = null;
        }

        private <V, C extends ConfigValue<V>> C add(C added) {
            ConfigValue<V> value = added;
            if (values.containsKey(value.path)) {
                throw new IllegalArgumentException("Config value " + value.path + " is defined twice");
            }
            value.comment = String.join("\n", comment);
            value.translation = translation;
            clearContext();
            values.put(value.path, value);
            return added;
        }

        private String key(String name) {
            List<String> parts = new ArrayList<>(path);
            parts.add(name);
            return String.join(".", parts);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(key(name), defaultValue, min, max));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public ConfigValue<String> define(String name, String defaultValue) {
            return add(new ConfigValue<>(key(name), defaultValue, Function.identity(), s -> true));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }
    }

    /** One value of the config: its dotted path, default and current value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        private T value;
        private ModConfigSpec spec;
        private String comment = "";
        private String translation;

        ConfigValue(String path, T defaultValue, Function<String, T> parser, Predicate<T> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.valid = valid;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public T getDefault() {
            return defaultValue;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslation() {
            return translation;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public T getRaw() {
            return value;
        }

        public void set(T newValue) {
            // A value that fails the range check is dropped without notice in this stub;
            // NeoForge's set writes the value without checking it.
            if (valid.test(newValue)) {
                value = newValue;
            }
        }

        void reset() {
            value = defaultValue;
        }

        void setFromText(String text) {
            try {
                T parsed = parser.apply(text.strip().replaceAll("^\"|\"$", ""));
                // An out-of-range number falls back to the default here, unlike NeoForge, which
                // clamps it to the nearest bound (with range 1 to 10, text "15" gives the default
                // here but 10 there).
                value = valid.test(parsed) ? parsed : defaultValue;
            } catch (RuntimeException e) {
                value = defaultValue;
            }
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, Double::parseDouble, v -> v >= min && v <= max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer::parseInt, v -> v >= min && v <= max);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, long min, long max) {
            super(path, defaultValue, Long::parseLong, v -> v >= min && v <= max);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, s -> {
                if (!s.equals("true") && !s.equals("false")) {
                    throw new IllegalArgumentException(s);
                }
                return Boolean.parseBoolean(s);
            }, v -> true);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }
}
