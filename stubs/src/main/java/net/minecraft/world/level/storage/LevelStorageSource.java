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

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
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
