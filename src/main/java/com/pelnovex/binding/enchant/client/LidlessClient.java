package com.pelnovex.binding.enchant.client;

import com.pelnovex.binding.enchant.Armour;
import com.pelnovex.binding.enchant.Eldritch;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Client half of the Lidless hex: while the wearer sneaks, living monsters within the
 *  sight radius from {@link Armour#LIDLESS_SIGHT} count as seen. */
public final class LidlessClient {
    private LidlessClient() {}

    /** Outline colour for seen monsters. */
    public static final int OUTLINE = 0xF2E8D2;

    /** The sight radius this client last computed, stamped with the tick it was computed
     *  on, so the hex level is read once per tick rather than once per entity. */
    private static int checkedAt = -1;
    private static double sight;

    /** Whether {@code entity} is a living monster within the wearer's sight while they
     *  sneak. */
    public static boolean sees(Entity entity) {
        var player = Minecraft.getInstance().player;
        if (player == null || entity == player || !(entity instanceof Enemy) || !(entity instanceof LivingEntity)
                || !entity.isAlive()) return false;
        // Recomputed at most once per player tick. Every later call in the same tick reuses the
        // cached radius instead of re-reading the hex level.
        if (player.tickCount != checkedAt) {
            checkedAt = player.tickCount;
            int level = Eldritch.LIDLESS.level(player, EquipmentSlot.HEAD);
            // A level beyond the table's length uses the last entry. For example, level 5 with a
            // 3-entry table reads index 2. When not sneaking, or without the hex, the radius is 0
            // and nothing is seen.
            sight = level > 0 && player.isShiftKeyDown()
                    ? Armour.LIDLESS_SIGHT[Math.min(level, Armour.LIDLESS_SIGHT.length) - 1] : 0.0;
        }
        // Compares squared distances, so no square root is taken. A radius of 16 accepts squared
        // distances below 256. The boundary itself is excluded.
        return sight > 0.0 && player.distanceToSqr(entity) < sight * sight;
    }
}
