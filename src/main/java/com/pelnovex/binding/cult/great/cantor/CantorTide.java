package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * The dominion: where a tide Source stands, anything under its surface can't breathe and loses air at the
 * source's drain rate, halved for those with water breathing of their own.
 *
 * Cantors and members of the Drowned Choir are spared, as are players in creative or spectator mode and
 * anything that breathes underwater anyway.
 */
public final class CantorTide {
    private CantorTide() {}

    /** how far below the tide's centre it still reaches */
    public static final double BELOW = 4;

    /** held weakly, so a source that is dropped falls out of its set */
    private static final Set<Source> CLIENT = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Separate sets keep a single-player client and its own server from seeing each other's
     * sources.
     */
    private static final Set<Source> SERVER = Collections.newSetFromMap(new WeakHashMap<>());

    /** set while the tide asks the other breathe handlers, so its own handler stays out of it */
    private static final ThreadLocal<Boolean> ASKING = ThreadLocal.withInitial(() -> false);

    /** the shape of a dominion: where it stands, how deep and how far it reaches */
    public interface Source {
        /** the level it stands in, which also picks the client or server set */
        Level tideLevel();

        Vec3 tideCentre();

        /** the surface it has made, above {@link #tideCentre} -- 0 means there is no tide to look at */
        float tideSurface();

        /** how far out from the centre the tide still holds */
        float tideReach();

        /** true for an entity this source leaves alone */
        boolean tideSpares(LivingEntity entity);

        /** multiplier on the air drained while under this tide */
        int tideDrain();

        /** true once the source is gone; a gone source is skipped */
        boolean tideGone();
    }

    /** a source registers ({@code up}) or unregisters itself, on its own side */
    public static void stands(Source source, boolean up) {
        Set<Source> set = source.tideLevel().isClientSide ? CLIENT : SERVER;
        // Because this is a Set, standing up twice adds the source only once.
        if (up) set.add(source); else set.remove(source);
    }

    /** Whether any source stands on this level's side -- the gate before the per-entity question. */
    public static boolean any(Level level) {
        return !(level.isClientSide ? CLIENT : SERVER).isEmpty();
    }

    /** The source this entity is deepest under, or null if there is none. */
    @Nullable
    public static Source over(LivingEntity entity) {
        Set<Source> set = entity.level().isClientSide ? CLIENT : SERVER;
        if (set.isEmpty()) return null;
        Source best = null;
        // Starting at 0 means only an entity actually under some surface picks a source.
        double deepest = 0;
        // iterate a copy, since the set is weak
        for (Source s : List.copyOf(set)) {
            // Sources standing in another level on the same side are skipped.
            if (s.tideGone() || s.tideLevel() != entity.level() || s.tideSpares(entity)) continue;
            double under = under(s, entity);
            if (under > deepest) { deepest = under; best = s; }
        }
        return best;
    }

    /** how far this one's eyes are under the surface, or zero: HORIZONTAL reach, for walking in and out */
    public static double under(Source s, Entity entity) {
        float surface = s.tideSurface();
        if (surface <= 0) return 0;
        Vec3 c = s.tideCentre();
        double dx = entity.getX() - c.x, dz = entity.getZ() - c.z;
        double reach = s.tideReach();
        // Reach is a horizontal circle, compared squared.
        if (dx * dx + dz * dz > reach * reach) return 0;
        // eyes above the surface, or more than BELOW under the centre, are out of it
        double eye = entity.getEyeY(), top = c.y + surface;
        // Example: centre y 60 and surface 3 give a top of 63. Eyes at 61 are 2 under; eyes at 63,
        // or at 55 (below 56), are out.
        return eye >= top || eye < c.y - BELOW ? 0 : top - eye;
    }

    /** whether the tide costs this entity air at all */
    static boolean drowns(LivingEntity entity) {
        // Cantors and the Drowned Choir are spared
        if (entity instanceof CantorEntity) return false;
        if (entity instanceof CultistEntity cultist && cultist.cult() == Cult.DROWNED) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return !entity.canBreatheUnderwater();
    }

    /** the drowning itself: under a tide, no breath and a faster drain */
    static void onBreathe(LivingBreatheEvent event) {
        // The tide's own nested post comes back through here, and this stops it from recursing.
        if (ASKING.get()) return;
        LivingEntity entity = event.getEntity();
        if (!any(entity.level()) || !drowns(entity)) return;
        Source tide = over(entity);
        if (tide == null) return;
        // ask the other handlers whether something lets this entity breathe underwater, and what it would drain
        int base = event.getConsumeAirAmount();
        boolean gifted = MobEffectUtil.hasWaterBreathing(entity);
        // A fresh event with no breath and no refill, posted so the other handlers can grant
        // breath or change the drain.
        LivingBreatheEvent asked = new LivingBreatheEvent(entity, false, base, 0);
        ASKING.set(true);
        try {
            NeoForge.EVENT_BUS.post(asked);
        } finally {
            ASKING.set(false);
        }
        // Counted as gifted if the effect says so or any handler let it breathe.
        gifted |= asked.canBreathe();
        base = asked.getConsumeAirAmount();
        // the drain scaled by the tide, halved for the gifted, never below one while anything drains at all
        int take = base <= 0 ? 0 : Math.max(1, Math.round(base * tide.tideDrain() * (gifted ? 0.5F : 1F)));
        event.setCanBreathe(false);
        // Air may fall below zero, so the entity reaches the drowning threshold as it would in water.
        event.setConsumeAirAmount(take);
    }
}
