package com.pelnovex.binding.enchant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Temporarily raises mobs' follow range with transient modifiers, removing each one once its time runs out.
 */
public class Roused {

    private static final int LOOK_EVERY = 20;

    /**
     * Mob to (modifier id to expiry game time). Weak keys, so mobs that are gone are not held.
     */
    private static final Map<Mob, Map<ResourceLocation, Long>> BOOSTED = new WeakHashMap<>();

    /**
     * until is a game time on the mob's level. Expiry is checked against
     * mob.level().getGameTime().
     */
    static void boost(Mob mob, ResourceLocation id, double range, long until) {
        AttributeInstance inst = mob.getAttribute(Attributes.FOLLOW_RANGE);
        // Mobs without a follow range attribute are neither boosted nor tracked.
        if (inst == null) return;
        // Each id keeps its own modifier; an existing one is only ever raised.
        var had = inst.getModifier(id);
        // A weaker boost leaves the stronger modifier in place, but its expiry still counts below.
        // For example, 16 until 200 followed by 8 until 400 keeps 16 until 400.
        if (had == null || had.amount() < range) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, range, AttributeModifier.Operation.ADD_VALUE));
        }
        BOOSTED.computeIfAbsent(mob, m -> new HashMap<>()).merge(id, until, Math::max);
    }

    /** Number of mobs currently boosted. */
    static int count() {
        return BOOSTED.size();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Expiry is checked only every 20 server ticks, so a boost can outlast its time by up to
        // 19 ticks.
        if (BOOSTED.isEmpty() || (event.getServer().getTickCount() % LOOK_EVERY) != 0) return;

        Iterator<Map.Entry<Mob, Map<ResourceLocation, Long>>> it = BOOSTED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Mob mob = entry.getKey();
            // Removed mobs are dropped without touching their attributes.
            if (mob == null || mob.isRemoved()) {
                it.remove();
                continue;
            }

            long now = mob.level().getGameTime();
            AttributeInstance inst = mob.getAttribute(Attributes.FOLLOW_RANGE);
            // Each modifier expires on its own clock, by its own id.
            entry.getValue().entrySet().removeIf(boost -> {
                // A boost expires once the game time reaches its until value.
                if (now < boost.getValue()) return false;
                if (inst != null) inst.removeModifier(boost.getKey());
                return true;
            });
            // A mob is untracked once its last boost has expired.
            if (entry.getValue().isEmpty()) it.remove();
        }
    }
}
