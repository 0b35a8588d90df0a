package com.pelnovex.binding.rename;

import com.pelnovex.binding.BindingMod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Carries configs, key binds and worlds over from the mod's old name ({@code firstmod}) to its
 * new one. A world is converted once: every occurrence of the old name and of the old ids inside
 * its files is rewritten, and files and folders carrying them are renamed. A marker file,
 * {@code binding_renamed.txt}, keeps the conversion from running again.
 */
public final class RenameMigration {
    static final String OLD = "firstmod";
    static final String NEW = "binding";

    private RenameMigration() {
    }

    /** Old ids (and parts of them) with their new replacements, applied in this order. */
    static final String[][] IDS = {
        {"young_of_the_black_goat", "broodtree"},
        {"black_goat_horn", "coiled_horn"},
        {"black_goat", "broodtree"},
        {"hound_of_tindalos", "anglehound"},
        {"fang_of_tindalos", "anglehound_fang"},
        {"tindalos_dust", "between_dust"},
        {"yog_sothoth", "gatekeeper"},
        {"yog_", "gatekeeper_"},
        {"yog.", "gatekeeper."},
        {"/yog/", "/gatekeeper/"},
    };

    /** Marker file of a world that was already checked or converted. */
    public static final String MARKER = "binding_renamed.txt";

    /** Renames the mod's old name in CONFIG FILE NAMES ({@code firstmod-common.toml} → {@code binding-common.toml}). */
    public static void renameConfigs(Path configDir) {
        try (Stream<Path> files = Files.list(configDir)) {
            for (Path p : files.toList()) {
                String name = p.getFileName().toString();
                if (!Files.isRegularFile(p) || !name.startsWith(RenameMigration.OLD + "-")) {
                    continue;
                }
                // For example, "firstmod-client.toml" becomes "binding-client.toml". If the target
                // already exists, the old file stays where it is.
                Path to = p.resolveSibling(RenameMigration.NEW + name.substring(RenameMigration.OLD.length()));
                if (Files.exists(to)) {
                    continue;
                }
                Files.move(p, to);
                BindingMod.LOGGER.info("Renamed the config {} to {} (the mod's new name)", name, to.getFileName());
            }
        } catch (IOException e) {
            // Errors are only logged, so startup goes on with whatever was renamed.
            BindingMod.LOGGER.warn("Couldn't rename the old configs in {}", configDir, e);
        }
    }

    /**
     * Carries the mod's key binds in {@code options.txt} over to the new name by rewriting
     * {@code key_key.firstmod.*} entries to {@code key_key.binding.*}.
     *
     * @param options the game's {@code options.txt}
     */
    public static void renameKeyBinds(Path options) {
        try {
            if (!Files.isRegularFile(options)) {
                return;
            }
            String text = Files.readString(options, StandardCharsets.UTF_8);
            // Only entries with exactly this prefix change; other mentions of the old name in
            // options.txt stay.
            String from = "key_key." + RenameMigration.OLD + ".";
            if (!text.contains(from)) {
                return;
            }
            Files.writeString(options, text.replace(from, "key_key." + RenameMigration.NEW + "."), StandardCharsets.UTF_8);
            BindingMod.LOGGER.info("Kept the mod's key binds in options.txt (the mod's new name)");
        } catch (IOException e) {
            BindingMod.LOGGER.warn("Couldn't carry over the mod's key binds in {}", options, e);
        }
    }

    /**
     * Totals for the marker and the log. files counts only files whose contents changed; renamed
     * counts moves.
     */
    private static final class Counts {
        int files;
        int chunks;
        int renamed;
    }

    /**
     * Converts the world to the new name if it mentions the old one and has no marker yet. The
     * world is backed up first; a world without the old name only gets the marker.
     *
     * @param access an open world
     */
    public static void convertWorld(LevelStorageSource.LevelStorageAccess access) throws IOException {
        Path root = access.getLevelPath(LevelResource.ROOT);
        Path levelDat = root.resolve("level.dat");
        if (!Files.isRegularFile(levelDat) || Files.exists(root.resolve(RenameMigration.MARKER))) {
            return;
        }
        // Only level.dat is checked. A world whose level.dat lacks the old name is marked, and its
        // other files are never converted later.
        if (!mentionsOld(levelDat)) {  // world never made with the mod's old name
            writeMarker(root, "nothing to convert");
            return;
        }
        long t0 = System.nanoTime();
        BindingMod.LOGGER.warn("This world was made with the mod's old name ({}) - converting it to Binding, once. Backing it up first...",
            RenameMigration.OLD);
        // Back up first with the game's own backup; if that fails, zip the world next to its folder.
        try {
            long size = access.makeWorldBackup();
            // Integer division rounds down: 5,767,168 bytes logs as 5 MB.
            BindingMod.LOGGER.info("Backed up the world ({} MB) in the game's backups folder", size / (1024 * 1024));
        } catch (IOException | RuntimeException e) {
            // The zip sits beside the world folder, so the zip is outside the tree it copies.
            Path zip = root.resolveSibling(root.getFileName() + "-before-binding.zip");
            try {
                zipWorld(root, zip);
                BindingMod.LOGGER.info("Backed up the world in {}", zip);
            } catch (IOException e2) {
                BindingMod.LOGGER.error("Couldn't back up the world before converting it - converting anyway", e2);
            }
        }
        Counts counts = new Counts();
        try {
            convertTree(root, counts);
        } catch (IOException | RuntimeException e) {
            // Half converted: no marker is written, and loading stops with the error.
            BindingMod.LOGGER.error("Converting the world from the mod's old name failed part way - its backup is in the backups folder", e);
            throw new IOException("Binding couldn't convert this world from the mod's old name (First Mod): " + e
                + ". A backup of the world was made first, in the backups folder.", e);
        }
        // The marker is written only after the whole tree is converted. A failed run throws
        // without it, so the marker check does not stop the next load.
        writeMarker(root, counts.files + " files, " + counts.chunks + " chunks, " + counts.renamed + " folders and files renamed");
        BindingMod.LOGGER.info("Converted the world to Binding: {} files, {} chunks rewritten, {} folders and files renamed, in {} s",
            counts.files, counts.chunks, counts.renamed,
            String.format("%.1f", (System.nanoTime() - t0) / 1_000_000_000.0));
    }

    /** Zips the world next to its folder, leaving out session.lock. */
    private static void zipWorld(final Path root, final Path zip) throws IOException {
        final java.util.List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // session.lock is left out because the open world holds its lock.
            files = walk.filter(Files::isRegularFile)
                .filter(p -> !p.getFileName().toString().equals("session.lock")).toList();
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path p : files) {
                // Entries start with the world folder name and use forward slashes, as zip entry
                // names require, even where the platform separator is a backslash.
                out.putNextEntry(new ZipEntry(root.getFileName() + "/"
                    + root.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        }
    }

    private static boolean mentionsOld(final Path levelDat) throws IOException {
        byte[] raw;
        try (InputStream file = Files.newInputStream(levelDat);
             GZIPInputStream in = new GZIPInputStream(file)) {
            raw = in.readAllBytes();
        } catch (IOException e) {
            // A level.dat that is not gzip is searched as plain bytes.
            raw = Files.readAllBytes(levelDat);
        }
        // Latin-1 maps each byte to one char, so the old name is found in the raw bytes
        return new String(raw, StandardCharsets.ISO_8859_1).contains(OLD);
    }

    private static void writeMarker(Path root, String what) throws IOException {
        Files.writeString(root.resolve(MARKER), "Converted from the mod's old name to Binding on "
            + Instant.now() + ": " + what + "\n", StandardCharsets.UTF_8);
    }

    /** Converts the whole tree: file contents first, then names DEEPEST FIRST. */
    private static void convertTree(Path root, Counts counts) throws IOException {
        List<Path> all;
        // All paths are collected before anything moves. The content pass uses them as found, and
        // names change only afterwards.
        try (Stream<Path> walk = Files.walk(root)) {
            all = walk.toList();
        }
        for (Path p : all) {
            if (!Files.isRegularFile(p)) {
                continue;
            }
            Path rel = root.relativize(p);
            String top = rel.getNameCount() > 1 ? rel.getName(0).toString() : "";
            String name = p.getFileName().toString();
            // Data packs and the lock file are never touched, neither their contents nor their
            // names. level.dat is converted last, after everything else.
            if (top.equals("datapacks") || name.equals("session.lock") || p.equals(root.resolve("level.dat"))) {
                continue;
            }
            if (name.endsWith(".mca")) {
                int n = convertRegion(p);
                if (n > 0) {
                    counts.chunks += n;
                    counts.files++;
                }
            } else if (name.endsWith(".dat") || name.endsWith(".dat_old")) {
                if (convertDat(p)) {
                    counts.files++;
                }
            } else if (name.endsWith(".json") && (top.equals("advancements") || top.equals("stats"))) {
                String text = Files.readString(p, StandardCharsets.UTF_8);
                if (needs(text)) {
                    Files.writeString(p, renamed(text), StandardCharsets.UTF_8);
                    counts.files++;
                }
            }
        }
        // names DEEPEST FIRST, otherwise the path of a moved parent does not match any more
        List<Path> named = new java.util.ArrayList<>();
        for (Path p : all) {
            // The world folder itself keeps its name, even when that name holds the old one.
            if (!p.equals(root) && !root.relativize(p).startsWith("datapacks") && needs(p.getFileName().toString())) {
                named.add(p);
            }
        }
        // Deepest paths come first, so a file is moved while the recorded path of its folder still
        // exists. List.sort is stable, so paths of equal depth keep their walk order.
        named.sort(java.util.Comparator.comparingInt(Path::getNameCount).reversed());
        for (Path p : named) {
            if (!Files.exists(p)) {
                continue;  // already moved away
            }
            Path to = p.resolveSibling(renamed(p.getFileName().toString()));
            move(p, to);
            counts.renamed++;
        }
        // level.dat keeps the old name until all else is done, so a failed run is retried.
        if (convertDat(root.resolve("level.dat"))) {
            counts.files++;
        }
    }

    /** Moves a file or folder; folders are merged into an existing target, files replace it. */
    private static void move(Path from, Path to) throws IOException {
        if (!Files.exists(to)) {
            Files.move(from, to);
            return;
        }
        // Two folders are merged child by child. The source is empty by the time it is deleted.
        if (Files.isDirectory(from) && Files.isDirectory(to)) {
            try (Stream<Path> inside = Files.list(from)) {
                for (Path child : inside.toList()) {
                    move(child, to.resolve(child.getFileName().toString()));
                }
            }
            Files.delete(from);
            return;
        }
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Region file names, with the region's x and z. */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /** Converts a region file chunk by chunk; returns the number of chunks rewritten. */
    private static int convertRegion(Path file) throws IOException {
        Matcher m = REGION.matcher(file.getFileName().toString());
        // A file not named like a region, or an empty one, is left as it is and counts no chunks.
        if (!m.matches() || Files.size(file) == 0) {
            return 0;
        }
        int rx = Integer.parseInt(m.group(1));
        int rz = Integer.parseInt(m.group(2));
        int n = 0;
        RegionStorageInfo info = new RegionStorageInfo("rename", Level.OVERWORLD, file.getParent().getFileName().toString());
        try (RegionFile region = new RegionFile(info, file, file.getParent(), false)) {
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    // For example, in r.-1.2.mca the slot x=3, z=5 is chunk (-29, 69).
                    ChunkPos pos = new ChunkPos(rx * 32 + x, rz * 32 + z);
                    if (!region.hasChunk(pos)) {
                        continue;
                    }
                    CompoundTag tag;
                    try (DataInputStream in = region.getChunkDataInputStream(pos)) {
                        if (in == null) {
                            continue;
                        }
                        tag = NbtIo.read(in, NbtAccounter.unlimitedHeap());
                    }
                    if (!rename(tag)) {
                        continue;
                    }
                    // The rewritten chunk goes back into the region file when this stream closes.
                    // Unchanged chunks are never written.
                    try (DataOutputStream out = region.getChunkDataOutputStream(pos)) {
                        NbtIo.write(tag, out);
                    }
                    n++;
                }
            }
        }
        return n;
    }

    /** Converts an NBT file, compressed or plain, and writes it back the same way. */
    private static boolean convertDat(Path file) throws IOException {
        if (Files.size(file) == 0) {
            return false;
        }
        CompoundTag tag;
        boolean compressed = true;
        // Gzip is tried first and plain NBT second. compressed records which format to write back.
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            try {
                tag = NbtIo.read(file);
                compressed = false;
            } catch (IOException e2) {
                BindingMod.LOGGER.warn("Couldn't read {} to convert it - left as it was", file);
                return false;
            }
        }
        if (tag == null || !rename(tag)) {
            return false;
        }
        // The result is written to a sibling temp file and then moved over the original, so a
        // failed write leaves the original unchanged.
        Path tmp = file.resolveSibling(file.getFileName() + ".binding_tmp");
        if (compressed) {
            NbtIo.writeCompressed(tag, tmp);
        } else {
            NbtIo.write(tag, tmp);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Whether the string holds the old name or one of the old ids. */
    static boolean needs(String s) {
        if (s.contains(OLD)) {
            return true;
        }
        for (String[] id : IDS) {
            if (s.contains(id[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the old name with the new one, then each old id in {@link #IDS} with its
     * replacement.
     */
    static String renamed(String s) {
        // The old name is replaced before the ids, so "firstmod:black_goat_horn" becomes
        // "binding:coiled_horn".
        if (s.contains(OLD)) {
            s = s.replace(OLD, NEW);
        }
        // The order of IDS matters: every longer id comes before any shorter id it contains. This
        // way "young_of_the_black_goat" becomes "broodtree", not "young_of_the_broodtree",
        // "black_goat_horn" becomes "coiled_horn", not "broodtree_horn", and "yog_sothoth" becomes
        // "gatekeeper", not "gatekeeper_sothoth".
        for (String[] id : IDS) {
            if (s.contains(id[0])) {
                s = s.replace(id[0], id[1]);
            }
        }
        return s;
    }

    /** Renames in a whole tree recursively. Returns whether something was changed. */
    static boolean rename(CompoundTag tag) {
        boolean changed = false;
        // The keys are copied first because keys are removed and put inside this loop.
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            Tag value = tag.get(key);
            Tag now = value;
            if (value instanceof StringTag s && needs(s.getAsString())) {
                now = StringTag.valueOf(renamed(s.getAsString()));
            } else if (value instanceof CompoundTag c) {
                // Nested compounds and lists are changed in place, so only the flag changes here;
                // now stays the same object as value.
                changed |= rename(c);
            } else if (value instanceof ListTag list) {
                changed |= rename(list);
            }
            // A key may need renaming even when its value does not. A renamed key gets the new
            // value in the same put.
            String newKey = needs(key) ? renamed(key) : key;
            if (!newKey.equals(key)) {
                tag.remove(key);
                tag.put(newKey, now);  // position within the CompoundTag is irrelevant NBT-wise
                changed = true;
            } else if (now != value) {
                tag.put(key, now);
                changed = true;
            }
        }
        return changed;
    }

    static boolean rename(ListTag list) {
        boolean changed = false;
        // The list size never changes here, so walking by index is fine.
        for (int i = 0; i < list.size(); i++) {
            Tag item = list.get(i);
            if (item instanceof StringTag s && needs(s.getAsString())) {
                list.set(i, StringTag.valueOf(renamed(s.getAsString())));
                changed = true;
            } else if (item instanceof CompoundTag c) {
                changed |= rename(c);
            } else if (item instanceof ListTag inner) {
                changed |= rename(inner);
            }
        }
        return changed;
    }
}
