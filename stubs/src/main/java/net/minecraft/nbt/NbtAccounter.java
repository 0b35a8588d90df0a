// Stand-in for Minecraft's NbtAccounter: a limit on the bytes and depth that reading NBT may use.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    /**
     * Usage grows before the check, so a failed call leaves it over quota; Minecraft checks first.
     */
    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public long getUsage() {
        return usage;
    }
}
