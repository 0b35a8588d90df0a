// Stand-in for Minecraft's Language: the current table of translations, key to pattern.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static volatile Language instance;
    private final Map<String, String> table;

    protected Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(loadDefault());
                }
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /**
     * The game's own phrases that the stand-in itself writes into tooltips, then every mod's
     * assets/(modid)/lang/en_us.json found on the class path, as a server with English loads them.
     */
    private static Map<String, String> loadDefault() {
        Map<String, String> table = new ConcurrentHashMap<>();
        // Minecraft's default language reads the game's whole en_us.json, while this stub knows
        // only the handful of vanilla keys written out here, so any other vanilla key falls back
        // to the key itself in getOrDefault.
        String[][] slots = {{"any", "When equipped:"}, {"mainhand", "When in Main Hand:"}, {"offhand", "When in Off Hand:"},
                {"hand", "When in Hand:"}, {"feet", "When on Feet:"}, {"legs", "When on Legs:"}, {"chest", "When on Body:"},
                {"head", "When on Head:"}, {"armor", "When worn:"}, {"body", "When worn:"}};
        for (String[] s : slots) {
            table.put("item.modifiers." + s[0], s[1]);
        }
        table.put("attribute.modifier.plus.0", "+%s %s");
        table.put("attribute.modifier.plus.1", "+%s%% %s");
        table.put("attribute.modifier.plus.2", "+%s%% %s");
        table.put("attribute.modifier.take.0", "-%s %s");
        table.put("attribute.modifier.take.1", "-%s%% %s");
        table.put("attribute.modifier.take.2", "-%s%% %s");
        table.put("attribute.modifier.equals.0", "%s %s");
        table.put("attribute.modifier.equals.1", "%s%% %s");
        table.put("attribute.modifier.equals.2", "%s%% %s");
        String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        for (int i = 0; i < roman.length; i++) {
            table.put("enchantment.level." + (i + 1), roman[i]);
        }
        table.put("item.durability", "Durability: %s / %s");
        table.put("item.minecraft.smithing_template.applies_to", "Applies to:");
        table.put("item.minecraft.smithing_template.ingredients", "Ingredients:");
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                String toml;
                try (InputStream in = tomls.nextElement().openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = MOD_ID.matcher(toml);
                while (m.find()) {
                    loadFile(loader, "assets/" + m.group(1) + "/lang/en_us.json", table);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read the language files", e);
        }
        return table;
    }

    private static void loadFile(ClassLoader loader, String path, Map<String, String> into) throws IOException {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                // Patterns are stored exactly as read, whereas Minecraft rewrites %d and %f
                // placeholders in loaded language files to %s, so a mod pattern using %d keeps it
                // here.
                into.putAll(parseFlatJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), path));
            }
        }
    }

    /** Reads a JSON object whose values are all strings, as language files are. */
    static Map<String, String> parseFlatJson(String text, String where) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] at = {skip(text, 0)};
        expect(text, at, '{', where);
        at[0] = skip(text, at[0]);
        if (at[0] < text.length() && text.charAt(at[0]) == '}') {
            return out;
        }
        while (true) {
            String key = string(text, at, where);
            at[0] = skip(text, at[0]);
            expect(text, at, ':', where);
            at[0] = skip(text, at[0]);
            out.put(key, string(text, at, where));
            at[0] = skip(text, at[0]);
            if (at[0] < text.length() && text.charAt(at[0]) == ',') {
                at[0] = skip(text, at[0] + 1);
                continue;
            }
            expect(text, at, '}', where);
            return out;
        }
    }

    private static int skip(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static void expect(String text, int[] at, char c, String where) {
        if (at[0] >= text.length() || text.charAt(at[0]) != c) {
            throw new IllegalArgumentException(where + ": expected '" + c + "' at " + at[0]);
        }
        at[0]++;
    }

    private static String string(String text, int[] at, String where) {
        expect(text, at, '"', where);
        StringBuilder sb = new StringBuilder();
        while (at[0] < text.length()) {
            char c = text.charAt(at[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = text.charAt(at[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16));
                    at[0] += 4;
                }
                default -> sb.append(e);
            }
        }
        throw new IllegalArgumentException(where + ": unterminated string");
    }

    /** Adds or replaces one translation in this table. */
    public void put(String key, String pattern) {
        // Minecraft's Language has no such method; its table is fixed once loaded, while this stub
        // lets callers change the shared table.
        table.put(key, pattern);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.of(text);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }
}
