package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Maps the kind named by a Whorl spot to the spawner that fills it. Kinds are plain
 * strings so other code can register its own; a kind with no spawner is simply skipped.
 */
public final class WhorlSpawns {
    private WhorlSpawns() {
    }

    /** The built-in spot kinds. */
    public static final String UNWOKEN_PROCESSION = "unwoken_procession";
    public static final String UNWOKEN_NAVE = "unwoken_nave";
    public static final String UNWOKEN_NAVE_PRIEST = "unwoken_nave_priest";
    public static final String UNWOKEN_WARDEN = "unwoken_warden";
    public static final String UNWOKEN_KNEELER = "unwoken_kneeler";
    public static final String UNWOKEN_LOFT = "unwoken_loft";
    public static final String CHANTER_BALCONY = "chanter_balcony";
    public static final String WELTER_AIR = "welter_air";
    public static final String GUARDIAN_DREAMHERD = "guardian_dreamherd";
    public static final String GUARDIAN_CARILLON = "guardian_carillon";
    public static final String GUARDIAN_SLEEPLESS = "guardian_sleepless";

    /**
     * The index of the guardian a kind names, or -1 for any kind that is not a guardian.
     */
    public static int guardianOf(String kind) {
        // Switching on a null String throws NullPointerException, so kind must not be null. Only
        // the three guardian kinds map to 0..2.
        return switch (kind) {
            case GUARDIAN_DREAMHERD -> 0;
            case GUARDIAN_CARILLON -> 1;
            case GUARDIAN_SLEEPLESS -> 2;
            default -> -1;
        };
    }

    /** Spawns whatever fills one spot of a copy. */
    @FunctionalInterface
    public interface Spawner {
        /**
         * copy is the copy index the spot belongs to. at is the spot's absolute block position in
         * the realm.
         */
        void spawn(ServerLevel level, int copy, BlockPos at, float facing, RandomSource random);
    }

    /** One spawner per kind. */
    private static final Map<String, Spawner> SPAWNERS = new HashMap<>();

    /** Wire a kind to its spawner. Replacing an existing registration is allowed and logged. */
    public static synchronized void register(String kind, Spawner spawner) {
        // put returns the previous spawner, so the last registration for a kind wins.
        if (SPAWNERS.put(kind, spawner) != null) {
            BindingMod.LOGGER.warn("A second spawner for the Whorl's '{}' spots replaces the first", kind);
        }
    }

    /**
     * Both methods lock the class, so a spawner registered from another thread is seen here. A
     * null result means callers skip the spot.
     */
    @Nullable
    public static synchronized Spawner get(String kind) {
        return SPAWNERS.get(kind);
    }
}
