/*
 * Keeps a static registry of Yog-Sothoth entities, grouped by dimension, and answers lookups over
 * it. add and remove use the entity's current level dimension, so remove only finds an entity in
 * the dimension it was added under. Each query re-filters the stored set by level instance and
 * state, and nearest picks by horizontal distance to each entity's home.
 */
package com.pelnovex.binding.oldone.yog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The registered Yog-Sothoth gates, by dimension. */
public final class YogGates {

    private YogGates() {}

    private static final Map<ResourceKey<Level>, Set<YogSothothEntity>> OPEN = new HashMap<>();

    static void add(YogSothothEntity yog) {
        // The set is created on a dimension's first add; adding the same entity again leaves a
        // single entry.
        OPEN.computeIfAbsent(yog.level().dimension(), k -> new LinkedHashSet<>()).add(yog);
    }

    static void remove(YogSothothEntity yog) {
        Set<YogSothothEntity> set = OPEN.get(yog.level().dimension());
        // An unknown dimension is ignored, and an emptied set stays in the map until clear.
        if (set != null) set.remove(yog);
    }

    /** Forgets every registered gate. */
    public static void clear() { OPEN.clear(); }

    public static List<YogSothothEntity> open(Level level) {
        List<YogSothothEntity> list = new ArrayList<>();
        Set<YogSothothEntity> set = OPEN.get(level.dimension());
        if (set == null) return list;
        for (YogSothothEntity yog : set) {
            // Only this query also requires isAlive; holding and at check just isRemoved and the
            // level.
            if (yog.isAlive() && !yog.isRemoved() && yog.level() == level && yog.isOpen()) list.add(yog);
        }
        return list;
    }

    /** Every one in this level that is still here and holding the summit. */
    public static List<YogSothothEntity> holding(Level level) {
        List<YogSothothEntity> list = new ArrayList<>();
        Set<YogSothothEntity> set = OPEN.get(level.dimension());
        if (set == null) return list;
        for (YogSothothEntity yog : set) {
            if (!yog.isRemoved() && yog.level() == level && yog.holdsTheSummit()) list.add(yog);
        }
        return list;
    }

    /** The nearest one holding the summit whose participants know the player. */
    @Nullable
    public static YogSothothEntity nearKnowing(Level level, Vec3 pos, double reach, UUID player) {
        List<YogSothothEntity> theirs = new ArrayList<>();
        // Filters by participant knowledge first, so a nearer gate that does not know the player
        // is never returned.
        for (YogSothothEntity yog : holding(level)) if (yog.participants().knows(player)) theirs.add(yog);
        return nearest(theirs, pos, reach);
    }

    /** The nearest one holding the summit. */
    @Nullable
    public static YogSothothEntity nearHolding(Level level, Vec3 pos, double reach) {
        return nearest(holding(level), pos, reach);
    }

    /** The one for the given eyeball key. */
    @Nullable
    public static YogSothothEntity at(Level level, long eyeball) {
        Set<YogSothothEntity> set = OPEN.get(level.dimension());
        if (set == null) return null;
        for (YogSothothEntity yog : set) {
            // Returns the first match in insertion order if several share a key.
            if (!yog.isRemoved() && yog.level() == level && yog.eyeballKey() == eyeball) return yog;
        }
        return null;
    }

    @Nullable
    public static YogSothothEntity near(Level level, Vec3 pos, double reach) {
        return nearest(open(level), pos, reach);
    }

    /** The gate whose home is horizontally nearest, within reach. */
    @Nullable
    private static YogSothothEntity nearest(List<YogSothothEntity> gates, Vec3 pos, double reach) {
        YogSothothEntity best = null;
        // Distances are compared squared: with reach 10, a home 6 and 8 blocks away gives 36 + 64
        // = 100, which is accepted.
        double bestD = reach * reach;
        for (YogSothothEntity yog : gates) {
            Vec3 home = yog.home();
            double dx = home.x - pos.x, dz = home.z - pos.z;
            double d = dx * dx + dz * dz;
            // With the inclusive test, a later gate at an equal distance replaces the earlier one.
            if (d <= bestD) { bestD = d; best = yog; }
        }
        return best;
    }
}
