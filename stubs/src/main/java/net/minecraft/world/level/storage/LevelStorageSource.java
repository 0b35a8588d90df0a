// Stand-in for Minecraft's LevelStorageSource: the saves folder, handing out access to one world folder at a time.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** Opens a world folder by name, making it if missing. */
    public LevelStorageAccess validateAndCreateAccess(String saveName) throws IOException {
        Path dir = baseDir.resolve(saveName);
        Files.createDirectories(dir);
        return new LevelStorageAccess(saveName, dir);
    }

    /** Access to one world folder. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;
        private boolean closed;

        LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
        }

        /** Zips the world folder next to it; returns the size of the backup in bytes. */
        public long makeWorldBackup() throws IOException {
            Path zip = levelDirectory.resolveSibling(levelId + "_" + System.currentTimeMillis() + ".zip");
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip));
                 java.util.stream.Stream<Path> files = Files.walk(levelDirectory)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (!Files.isRegularFile(file)) continue;
                    out.putNextEntry(new java.util.zip.ZipEntry(levelId + "/" + levelDirectory.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            return Files.size(zip);
        }

        public void safeClose() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }
    }
}
