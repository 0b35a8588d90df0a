// Stand-in for Minecraft's RegionFile: a region file of 32x32 chunks in 4 KiB sectors, each chunk compressed.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private final RegionStorageInfo info;
    private final RandomAccessFile file;
    private final int[] offsets = new int[1024];
    private final int[] timestamps = new int[1024];

    public RegionFile(RegionStorageInfo info, Path path, Path directory, boolean sync) throws IOException {
        this.info = info;
        this.file = new RandomAccessFile(path.toFile(), sync ? "rwd" : "rw");
        if (file.length() < 2L * SECTOR) {
            file.setLength(2L * SECTOR);
        }
        file.seek(0);
        for (int i = 0; i < 1024; i++) offsets[i] = file.readInt();
        for (int i = 0; i < 1024; i++) timestamps[i] = file.readInt();
    }

    public RegionStorageInfo info() {
        return info;
    }

    private static int index(ChunkPos pos) {
        return (pos.x & 31) + (pos.z & 31) * 32;
    }

    public boolean hasChunk(ChunkPos pos) {
        return offsets[index(pos)] != 0;
    }

    /** The chunk's data, decompressed, or null when it has none. */
    @Nullable
    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int entry = offsets[index(pos)];
        if (entry == 0) return null;
        long start = (long) (entry >>> 8) * SECTOR;
        file.seek(start);
        int length = file.readInt();
        if (length <= 0) return null;
        int type = file.readByte();
        byte[] data = new byte[length - 1];
        file.readFully(data);
        InputStream raw = new ByteArrayInputStream(data);
        // Masking off the top bit reads the data inline even when that bit marks it as external;
        // Minecraft then reads a separate chunk file.
        return switch (type & 0x7F) {
            case 1 -> new DataInputStream(new GZIPInputStream(raw));
            case 2 -> new DataInputStream(new InflaterInputStream(raw));
            case 3 -> new DataInputStream(raw);
            default -> throw new IOException("Unknown chunk compression " + type + " in " + info);
        };
    }

    /** A stream that writes the chunk (zlib) when closed, at the end of the file, and points the header at it. */
    public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new DataOutputStream(new DeflaterOutputStream(buffer)) {
            @Override
            public void close() throws IOException {
                super.close();
                writeChunk(pos, buffer.toByteArray());
            }
        };
    }

    private synchronized void writeChunk(ChunkPos pos, byte[] compressed) throws IOException {
        int sectors = (compressed.length + 5 + SECTOR - 1) / SECTOR;
        // Always appends past the file's end and never reuses freed sectors, unlike Minecraft,
        // which finds free space inside the file.
        long end = Math.max(2L * SECTOR, (file.length() + SECTOR - 1) / SECTOR * SECTOR);
        int firstSector = (int) (end / SECTOR);
        file.seek(end);
        file.writeInt(compressed.length + 1);
        file.writeByte(2);
        file.write(compressed);
        file.setLength(end + (long) sectors * SECTOR);
        int i = index(pos);
        // Over 255 sectors the count is capped, but the data is still written inline; Minecraft
        // stores such chunks in an external file.
        offsets[i] = firstSector << 8 | Math.min(sectors, 255);
        timestamps[i] = (int) (System.currentTimeMillis() / 1000L);
        file.seek(i * 4L);
        file.writeInt(offsets[i]);
        file.seek(SECTOR + i * 4L);
        file.writeInt(timestamps[i]);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
