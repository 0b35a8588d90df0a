package com.pelnovex.binding.openeye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Open Eye: an overworld night event. Call {@link #begin} to start it, {@link #end} to close
 * it, and {@link #addKin} to add to what its tears let through.
 */
public final class OpenEye {

    private OpenEye() {
    }

    /** Why an Open Eye night was begun. */
    public enum Cause {
        NIGHT,
        RITE,
        COMMAND
    }

    /** Whether an Open Eye night is open over this level; always {@code false} outside the overworld. */
    public static boolean isOpen(ServerLevel level) {
        // The dimension is checked first, so no EyeNight is fetched for other dimensions.
        return level.dimension() == Level.OVERWORLD && EyeNight.get(level).isOpen();
    }

    /**
     * Begins an Open Eye night in {@code level}. Returns {@code false} outside the overworld,
     * otherwise whether the night began.
     */
    public static boolean begin(ServerLevel level, Cause cause) {
        if (level.dimension() != Level.OVERWORLD) {
            return false;
        }
        return EyeNight.get(level).begin(level, cause);
    }

    /**
     * Focuses the night on {@code where} for {@code ticks} ticks. Does nothing outside the
     * overworld or when {@code ticks} is not positive.
     */
    public static void focus(ServerLevel level, Vec3 where, int ticks) {
        if (level.dimension() != Level.OVERWORLD || ticks <= 0) {
            return;
        }
        EyeNight.get(level).focus(level, where, ticks);
    }

    /** Ends the Open Eye night over this level; does nothing outside the overworld. */
    public static void end(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        EyeNight.get(level).end(level);
    }

    // OPEN EYE KIN

    /**
     * One of the Open Eye's own — what an Open Eye tear may let through besides the cult's regular
     * host (never as the first of a tear's host).
     *
     * @param id    the kin's entity id, e.g. {@code "minecraft:cave_spider"}
     * @param weight at least 1 — its share of the whole table
     * @param flies it comes out of the middle of the slit; false and it steps out at the foot
     */
    public record Kin(String id, int weight, boolean flies) {
    }

    /**
     * Read and written only through the synchronized addKin and kin().
     */
    private static final List<Kin> KIN = new ArrayList<>();

    /**
     * Adds a kin to the Open Eye's table, weighted against the rest. Rejects a weight below 1.
     */
    public static synchronized void addKin(String id, int weight, boolean flies) {
        // The id isn't checked here; an id with no entity type makes a tear spawn nothing when it
        // is picked.
        if (weight <= 0) {
            throw new IllegalArgumentException("the Eye's kin needs a weight above 0: " + id);
        }
        KIN.add(new Kin(id, weight, flies));
    }

    /** An unmodifiable copy of the kin registered so far. */
    public static synchronized List<Kin> kin() {
        // A snapshot copy, so a later addKin can't change a list a tear is iterating.
        return Collections.unmodifiableList(new ArrayList<>(KIN));
    }
}
