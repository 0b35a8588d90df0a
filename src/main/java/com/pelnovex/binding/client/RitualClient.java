package com.pelnovex.binding.client;

import com.pelnovex.binding.block.RitualAltarBlockEntity;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side ritual state: the set of running altars, the ritual strength
 * curve, and the red fog tint.
 */
public final class RitualClient {

    /** Altars with a running ritual; weak keys so unloaded block entities drop out. */
    private static final Set<RitualAltarBlockEntity> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Static holder; not instantiated.
     */
    private RitualClient() {}

    public static void track(RitualAltarBlockEntity altar) {
        ACTIVE.add(altar);
    }

    public static void untrack(RitualAltarBlockEntity altar) {
        ACTIVE.remove(altar);
    }

    /**
     * Strength of the nearest-felt ritual for the local player: the strongest
     * running altar's phase, faded by distance. Stale altars are dropped.
     */
    public static float intensity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || ACTIVE.isEmpty()) {
            return 0;
        }

        float strongest = 0;
        Iterator<RitualAltarBlockEntity> it = ACTIVE.iterator();
        while (it.hasNext()) {
            RitualAltarBlockEntity altar = it.next();
            // Stale altars are removed through the iterator so the set can shrink during the loop.
            if (altar.isRemoved() || altar.getLevel() != mc.level || !altar.isRunning()) {
                it.remove();
                continue;
            }
            double distance = Math.sqrt(mc.player.distanceToSqr(Vec3.atCenterOf(altar.getBlockPos())));
            // Full strength within 6 blocks, none beyond 28. At 17 blocks the falloff is 0.5.
            float falloff = (float) Mth.clamp(1 - (distance - 6) / 22, 0, 1);
            // Altars don't add up; only the strongest felt one counts.
            strongest = Math.max(strongest, phase(altar.getRitualTicks()) * falloff);
        }
        return strongest;
    }

    /** Ritual strength over time: a gentle build up to tick 90, then a climb to full over the next 210 ticks. */
    public static float phase(float ticks) {
        if (ticks < 90) {
            // Tick 45 gives 0.2, and just before tick 90 it nears 0.3. From tick 90 it starts at
            // 0.4.
            return 0.1f + 0.2f * ticks / 90;
        }
        float p = (ticks - 90) / 210f;
        // Tick 195 gives 0.7, and from tick 300 it stays at 1.
        return Mth.clamp(0.4f + 0.6f * p, 0, 1);
    }

    /** Tints the fog towards dark red while a ritual is felt. */
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float k = GlitchOverlay.ritual((float) event.getPartialTick()) * 0.75f;
        // A near-zero ritual leaves the fog colour untouched.
        if (k <= 0.01f) {
            return;
        }
        // Target colour is (0.26, 0.01, 0.03). With k = 0.5 a red channel of 0.8 becomes 0.53.
        event.setRed(Mth.lerp(k, event.getRed(), 0.26f));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.01f));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.03f));
    }
}
