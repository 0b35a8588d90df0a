package com.pelnovex.binding.binding;

import com.pelnovex.binding.binding.crown.CrownCurses;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.voodoo.PuppetCurses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Everything that reads or changes the curses a player bears, so the storage
 * details (a list attachment of curse ids and a map attachment of levels)
 * never get repeated.
 *
 * <p>The level map only holds entries above level 1; a curse without an entry
 * is held at level 1.</p>
 */
public final class Curses {

    private Curses() {
    }

    /**
     * Returns the stored list as is. Every writer below copies it first and stores the copy with
     * setData rather than changing it in place.
     */
    public static List<String> get(Player player) {
        return player.getData(ModAttachments.CURSES.get());
    }

    public static boolean has(Player player, Binding curse) {
        return get(player).contains(curse.id());
    }

    /**
     * The level a curse is held at on this player: its stored level if it has
     * one, 1 otherwise, clamped by {@link Binding#clampLevel}.
     */
    public static int level(Player player, Binding curse) {
        return curse.clampLevel(player.getData(ModAttachments.CURSE_LEVELS.get())
                .getOrDefault(curse.id(), 1));
    }

    /** Binds the curse at level 1. */
    public static void add(Player player, Binding curse) {
        add(player, curse, 1);
    }

    /**
     * Binds the curse, raised to {@code level} unless it is already held at
     * that level or higher, so binding again never weakens a curse.
     */
    public static void add(Player player, Binding curse, int level) {
        List<String> curses = new ArrayList<>(get(player));
        // A crowned curse notifies CrownCurses the first time it is bound.
        if (curse.crowned() && !curses.contains(curse.id())) {
            // This runs before the id is stored, so the player does not yet bear the curse during
            // this call.
            CrownCurses.cursing(player);
        }
        if (!curses.contains(curse.id())) {
            curses.add(curse.id());
            player.setData(ModAttachments.CURSES.get(), curses);
        }
        // A level is only stored for levelled curses, and only when it raises the current one.
        int wanted = curse.clampLevel(level);
        // The comparison is against the level held before this call, so a curse held at 3 and
        // bound again at 2 stays at 3. Single-level curses never get an entry, which matches the
        // rule that no entry means level 1.
        if (curse.maxLevel() > 1 && wanted > level(player, curse)) {
            Map<String, Integer> levels = new HashMap<>(player.getData(ModAttachments.CURSE_LEVELS.get()));
            levels.put(curse.id(), wanted);
            player.setData(ModAttachments.CURSE_LEVELS.get(), levels);
        }
        maintain(player);
    }

    /**
     * Stores the level a curse is held at, dropping the entry when it falls
     * back to level 1. If the curse is bound, its live effects are cleared so
     * {@link #maintain} reapplies them at the new level.
     */
    public static void setLevel(Player player, Binding curse, int level) {
        Map<String, Integer> levels = new HashMap<>(player.getData(ModAttachments.CURSE_LEVELS.get()));
        if (curse.clampLevel(level) <= 1) {
            levels.remove(curse.id());
        } else {
            levels.put(curse.id(), curse.clampLevel(level));
        }
        player.setData(ModAttachments.CURSE_LEVELS.get(), levels);
        // Clearing first is what lets a level go down. maintain skips any infinite effect already
        // at or above the wanted amplifier, so the stronger one would otherwise stay.
        if (has(player, curse)) {
            for (Binding.Spec spec : curse.effects()) {
                player.removeEffect(spec.effect());
            }
        }
        maintain(player);
    }

    /** Removes the curse (and its level) along with its effects; false if they weren't bearing it. */
    public static boolean lift(Player player, Binding curse) {
        List<String> curses = new ArrayList<>(get(player));
        if (!curses.remove(curse.id())) {
            return false;
        }
        player.setData(ModAttachments.CURSES.get(), curses);
        Map<String, Integer> levels = new HashMap<>(player.getData(ModAttachments.CURSE_LEVELS.get()));
        if (levels.remove(curse.id()) != null) {
            player.setData(ModAttachments.CURSE_LEVELS.get(), levels);
        }
        // removeEffect drops the effect type outright, including any instance the player had from
        // elsewhere.
        for (Binding.Spec spec : curse.effects()) {
            player.removeEffect(spec.effect());
        }
        // Let the puppet bookkeeping drop its record of this curse as well.
        PuppetCurses.forget(player, curse);
        // Reapplies the effects of other bound curses that share an effect type with the one just
        // removed.
        maintain(player);
        return true;
    }

    /** Clears every curse the player was bearing, returning how many were lifted. */
    public static int liftAll(Player player) {
        int count = 0;
        // Iterates a copy because lift rewrites the list. Ids no longer in Bindings are not
        // counted, but the reset below still clears them.
        for (String id : new ArrayList<>(get(player))) {
            Binding curse = Bindings.byId(id);
            if (curse != null && lift(player, curse)) {
                count++;
            }
        }
        player.setData(ModAttachments.CURSES.get(), new ArrayList<>());
        player.setData(ModAttachments.CURSE_LEVELS.get(), new HashMap<>());
        // The puppet curse data is cleared too.
        player.setData(ModAttachments.PUPPET_CURSES.get(), new HashMap<>());
        return count;
    }

    /**
     * Keeps every bound curse's effects present as infinite, hidden effects at
     * the amplifier its level calls for. Server side only, and only for living
     * players.
     */
    public static void maintain(Player player) {
        if (player.level().isClientSide || !player.isAlive()) {
            return;
        }
        for (String id : get(player)) {
            Binding curse = Bindings.byId(id);
            if (curse == null) {
                continue;
            }
            int level = level(player, curse);
            for (int i = 0; i < curse.effects().size(); i++) {
                Binding.Spec spec = curse.effects().get(i);
                int amplifier = curse.amplifier(i, level);
                MobEffectInstance current = player.getEffect(spec.effect());
                // A finite instance of the same effect, such as one from a potion, fails this
                // check and is replaced by the infinite one.
                if (current != null && current.isInfiniteDuration()
                        && current.getAmplifier() >= amplifier) {
                    continue; // already present at this amplifier or higher
                }
                // Duration -1 is infinite. Ambient and particles are off, while the icon stays
                // shown.
                player.addEffect(new MobEffectInstance(spec.effect(), -1, amplifier, false, false, true));
            }
        }
    }
}
