// Stand-in for Minecraft's TranslatableContents: a language key with arguments, filled in on reading.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The pattern as split into literal runs and filled-in arguments, against the current language. */
    private List<FormattedText> parts() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> out = new ArrayList<>();
        try {
            int next = 0;
            int i = 0;
            StringBuilder run = new StringBuilder();
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                if (c != '%' || i + 1 >= pattern.length()) {
                    run.append(c);
                    i++;
                    continue;
                }
                char d = pattern.charAt(i + 1);
                if (d == '%') {
                    run.append('%');
                    i += 2;
                    continue;
                }
                int index;
                int end;
                if (d == 's') {
                    index = next++;
                    end = i + 2;
                } else {
                    int dollar = pattern.indexOf("$s", i);
                    if (dollar < 0) {
                        throw new IllegalArgumentException("bad format in " + pattern);
                    }
                    index = Integer.parseInt(pattern.substring(i + 1, dollar)) - 1;
                    end = dollar + 2;
                }
                if (run.length() > 0) {
                    out.add(FormattedText.of(run.toString()));
                    run.setLength(0);
                }
                out.add(arg(index));
                i = end;
            }
            if (run.length() > 0) {
                out.add(FormattedText.of(run.toString()));
            }
        } catch (RuntimeException e) {
            out.clear();
            out.add(FormattedText.of(pattern));
        }
        return out;
    }

    private FormattedText arg(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("no argument " + index + " for " + key);
        }
        Object a = args[index];
        return a instanceof Component c ? c : FormattedText.of(String.valueOf(a));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        // The parts are rebuilt from the current language on every visit here, unlike Minecraft,
        // which caches them until the language changes.
        for (FormattedText part : parts()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : parts()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
