// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags, as a bit mask.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public static FeatureFlagSet of(FeatureFlag flag, FeatureFlag... more) {
        long m = flag.mask;
        for (FeatureFlag f : more) {
            m |= f.mask;
        }
        return new FeatureFlagSet(m);
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return (mask & ~other.mask) == 0L;
    }

    public boolean contains(FeatureFlag flag) {
        return (mask & flag.mask) != 0L;
    }

    /**
     * Minecraft throws when the two sets come from different universes; this stub ignores
     * universes and just ORs the masks.
     */
    public FeatureFlagSet join(FeatureFlagSet other) {
        return new FeatureFlagSet(mask | other.mask);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet f && f.mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}
