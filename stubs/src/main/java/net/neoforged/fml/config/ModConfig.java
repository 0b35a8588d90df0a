// Stand-in for FML's ModConfig: one config file of a mod, read from the config folder into its spec.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the file from {@code configDir} (plain "key = value" lines under "[section]" headers), or writes it
     * with the defaults when it is missing, hands the values to the spec and posts Loading (or Reloading) on the
     * mod's bus.
     */
    public void load(Path configDir) {
        boolean reload = spec.isLoaded();
        Path file = configDir.resolve(fileName);
        Map<String, String> values = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                String section = "";
                for (String raw : Files.readAllLines(file)) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip();
                        continue;
                    }
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        String key = line.substring(0, eq).strip();
                        // The value is the raw text after '=', so quotes and any trailing #
                        // comment stay in it; the game parses the file as TOML.
                        values.put(section.isEmpty() ? key : section + "." + key, line.substring(eq + 1).strip());
                    }
                }
            }
            spec.acceptConfig(values);
            // Writes the file only when it was missing; the game also saves it again when the spec
            // corrects invalid values.
            if (!Files.exists(file)) {
                save(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (container.getEventBus() != null) {
            container.getEventBus().post(reload ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
        }
    }

    private void save(Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        String section = null;
        for (Map.Entry<String, String> e : spec.currentValues().entrySet()) {
            String key = e.getKey();
            int dot = key.lastIndexOf('.');
            String s = dot < 0 ? "" : key.substring(0, dot);
            if (!s.equals(section)) {
                if (!s.isEmpty()) {
                    out.append('[').append(s).append("]\n");
                }
                section = s;
            }
            out.append(key.substring(dot + 1)).append(" = ").append(e.getValue()).append('\n');
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString());
    }
}
