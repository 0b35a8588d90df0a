// Stand-in helper for the server's data packs: reads data/<namespace>/... files on the class path (damage types, tags).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DeathMessageType;

/**
 * Indexes each file under a data/ folder of the class path, from directories or jars, by its path
 * below data/, then reads damage types and tag contents from that index; the game instead reads
 * data packs through its resource manager.
 */
final class ClassPathData {
    /** Every file under data/ on the class path, by its path below data/ (e.g. "binding/damage_type/rot.json"), in class path order. */
    private final Map<String, List<URL>> files = new LinkedHashMap<>();

    ClassPathData() {
        try {
            Enumeration<URL> roots = ClassPathData.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                index(roots.nextElement());
            }
        } catch (IOException e) {
            System.err.println("Could not list the data on the class path: " + e);
        }
    }

    private void index(URL root) throws IOException {
        if ("file".equals(root.getProtocol())) {
            try {
                Path dir = Paths.get(root.toURI());
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) walk::iterator) {
                        if (Files.isRegularFile(file)) {
                            files.computeIfAbsent(dir.relativize(file).toString().replace('\\', '/'), k -> new ArrayList<>()).add(file.toUri().toURL());
                        }
                    }
                }
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            try (JarFile jar = new JarFile(connection.getJarFileURL().getPath())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith("data/")) {
                        files.computeIfAbsent(entry.getName().substring(5), k -> new ArrayList<>()).add(new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                    }
                }
            }
        }
    }

    /** The files of one kind ("damage_type", "tags/block"...), by the id they define; the first on the class path wins. */
    Map<ResourceLocation, URL> ofKind(String kind) {
        Map<ResourceLocation, URL> out = new LinkedHashMap<>();
        allOfKind(kind).forEach((id, urls) -> out.put(id, urls.get(0)));
        return out;
    }

    /** Every file of one kind, by the id they define: all the files of the same path, in class path order. */
    Map<ResourceLocation, List<URL>> allOfKind(String kind) {
        Map<ResourceLocation, List<URL>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<URL>> entry : files.entrySet()) {
            String path = entry.getKey();
            int slash = path.indexOf('/');
            if (slash < 0 || !path.endsWith(".json")) continue;
            String rest = path.substring(slash + 1);
            if (!rest.startsWith(kind + "/")) continue;
            String name = rest.substring(kind.length() + 1, rest.length() - 5);
            out.put(ResourceLocation.fromNamespaceAndPath(path.substring(0, slash), name), entry.getValue());
        }
        return out;
    }

    static JsonElement read(URL url) throws IOException {
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    /** Registers each data/<ns>/damage_type/<name>.json not registered yet. */
    void loadDamageTypes(WritableRegistry<DamageType> registry) {
        for (Map.Entry<ResourceLocation, URL> entry : ofKind("damage_type").entrySet()) {
            if (registry.containsKey(entry.getKey())) continue;
            try {
                JsonObject json = read(entry.getValue()).getAsJsonObject();
                DamageType type = new DamageType(json.get("message_id").getAsString(),
                        json.has("scaling") ? DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(java.util.Locale.ROOT)) : DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER,
                        json.get("exhaustion").getAsFloat(),
                        json.has("effects") ? DamageEffects.valueOf(json.get("effects").getAsString().toUpperCase(java.util.Locale.ROOT)) : DamageEffects.HURT,
                        json.has("death_message_type") ? DeathMessageType.valueOf(json.get("death_message_type").getAsString().toUpperCase(java.util.Locale.ROOT)) : DeathMessageType.DEFAULT);
                registry.register(ResourceKey.create(registry.key(), entry.getKey()), type);
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not load damage type " + entry.getKey() + ": " + e);
            }
        }
    }

    /** Binds the tags of data/<ns>/tags/<registry path>/<name>.json to the holders they name (and the tags they include). */
    <T> void bindTags(Registry<T> registry) {
        if (!(registry instanceof MappedRegistry<T> mapped)) return;
        Map<ResourceLocation, List<URL>> tagFiles = allOfKind("tags/" + registry.key().location().getPath());
        Map<ResourceLocation, Set<ResourceLocation>> resolved = new LinkedHashMap<>();
        for (ResourceLocation tag : tagFiles.keySet()) {
            resolve(tag, tagFiles, resolved, new HashSet<>());
        }
        for (Map.Entry<ResourceLocation, Set<ResourceLocation>> entry : resolved.entrySet()) {
            TagKey<T> key = TagKey.create(registry.key(), entry.getKey());
            for (ResourceLocation id : entry.getValue()) {
                // Ids with no holder are passed over and the rest of the tag still binds, whereas
                // the game logs a tag that names a missing required entry and drops that tag.
                mapped.getHolder(ResourceKey.create(registry.key(), id)).ifPresent(holder -> mapped.bindTag(key, holder));
            }
        }
    }

    private Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, List<URL>> tagFiles,
                                          Map<ResourceLocation, Set<ResourceLocation>> resolved, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> done = resolved.get(tag);
        if (done != null) return done;
        Set<ResourceLocation> ids = new java.util.LinkedHashSet<>();
        List<URL> urls = tagFiles.get(tag);
        if (urls == null || !visiting.add(tag)) return ids;
        // The values of every file of the tag's path are merged, as the host merges data packs.
        try {
            // A tag file's replace flag is not read, so every file adds to the tag; in the game a
            // file with replace set to true drops the values of the packs before it.
            for (URL url : urls) for (JsonElement value : read(url).getAsJsonObject().getAsJsonArray("values")) {
                String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (text.startsWith("#")) {
                    ids.addAll(resolve(ResourceLocation.parse(text.substring(1)), tagFiles, resolved, visiting));
                } else {
                    ids.add(ResourceLocation.parse(text));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not load tag " + tag + ": " + e);
        }
        resolved.put(tag, ids);
        return ids;
    }

    List<String> paths() {
        return new ArrayList<>(files.keySet());
    }
}
