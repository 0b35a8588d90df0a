// Stand-in for Minecraft's ComponentSerialization: codecs that write a component tree (text, key and arguments, style, siblings) and read it back.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(write(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException becomes an error result; getOrThrow on a malformed
                // field throws IllegalStateException, which escapes parse, where Minecraft's codec
                // returns an error result instead.
                return DataResult.error(e::getMessage);
            }
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {
    }

    /**
     * Always writes a map, even for unstyled plain text that Minecraft collapses to a bare string;
     * click and hover events and insertion are never written, and other contents become empty
     * text.
     */
    private static <T> T write(DynamicOps<T> ops, Component c) {
        Map<String, T> map = new LinkedHashMap<>();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            map.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) {
                map.put("fallback", ops.createString(t.getFallback()));
            }
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    // Non-component arguments are written as strings, so numbers and booleans read
                    // back as strings, unlike Minecraft, which keeps them as primitives.
                    args.add(a instanceof Component ac ? write(ops, ac) : ops.createString(String.valueOf(a)));
                }
                map.put("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof KeybindContents k) {
            map.put("keybind", ops.createString(k.getName()));
        } else if (contents instanceof PlainTextContents p) {
            map.put("text", ops.createString(p.text()));
        } else {
            map.put("text", ops.createString(""));
        }
        Style s = c.getStyle();
        if (s.getColor() != null) {
            map.put("color", ops.createString(s.getColor().serialize()));
        }
        if (s.isBold()) {
            map.put("bold", ops.createBoolean(true));
        }
        if (s.isItalic()) {
            map.put("italic", ops.createBoolean(true));
        }
        if (s.isUnderlined()) {
            map.put("underlined", ops.createBoolean(true));
        }
        if (s.isStrikethrough()) {
            map.put("strikethrough", ops.createBoolean(true));
        }
        if (s.isObfuscated()) {
            map.put("obfuscated", ops.createBoolean(true));
        }
        if (!s.getFont().equals(Style.DEFAULT_FONT)) {
            map.put("font", ops.createString(s.getFont().toString()));
        }
        if (!c.getSiblings().isEmpty()) {
            map.put("extra", ops.createList(c.getSiblings().stream().map(x -> write(ops, x))));
        }
        return ops.createMap(map);
    }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) {
            return Component.literal(plain.getOrThrow());
        }
        DataResult<Map<String, T>> mapResult = ops.getMap(input);
        // A list is rejected here, while Minecraft reads a list as its first element with the rest
        // appended as siblings.
        if (mapResult.isError()) {
            throw new IllegalArgumentException("Not a component: " + input);
        }
        Map<String, T> map = mapResult.getOrThrow();
        MutableComponent c;
        if (map.containsKey("translate")) {
            String key = string(ops, map.get("translate"));
            String fallback = map.containsKey("fallback") ? string(ops, map.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                Stream<T> with = ops.getStream(map.get("with")).getOrThrow();
                with.forEach(a -> {
                    DataResult<String> s = ops.getStringValue(a);
                    args.add(s.isSuccess() ? s.getOrThrow() : read(ops, a));
                });
            }
            c = MutableComponent.create(new TranslatableContents(key, fallback, args.toArray()));
        } else if (map.containsKey("keybind")) {
            c = Component.keybind(string(ops, map.get("keybind")));
        } else {
            c = Component.literal(map.containsKey("text") ? string(ops, map.get("text")) : "");
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            TextColor color = TextColor.parseColor(string(ops, map.get("color")));
            style = style.withColor(color);
        }
        style = flag(ops, map, "bold") ? style.withBold(true) : style;
        style = flag(ops, map, "italic") ? style.withItalic(true) : style;
        style = flag(ops, map, "underlined") ? style.withUnderlined(true) : style;
        style = flag(ops, map, "strikethrough") ? style.withStrikethrough(true) : style;
        style = flag(ops, map, "obfuscated") ? style.withObfuscated(true) : style;
        if (map.containsKey("font")) {
            style = style.withFont(ResourceLocation.parse(string(ops, map.get("font"))));
        }
        c.setStyle(style);
        if (map.containsKey("extra")) {
            ops.getStream(map.get("extra")).getOrThrow().forEach(x -> c.append(read(ops, x)));
        }
        return c;
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).getOrThrow();
    }

    private static <T> boolean flag(DynamicOps<T> ops, Map<String, T> map, String key) {
        return map.containsKey(key) && ops.getBooleanValue(map.get(key)).result().orElse(false);
    }
}
