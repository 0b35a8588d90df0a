package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.advancement.ModTriggers;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A permanent max-health penalty that deepens by a step each time it is added, down to a
 * floor. It is an ordinary attribute modifier on the player.
 */
public final class TwiceLived {

    private TwiceLived() {}

    /**
     * One modifier per player under this id, replaced on each add.
     */
    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("binding", "gatekeeper_twice_lived");

    /** Max health taken per step — one heart. */
    private static final double STEP = 2.0;
    /** The most max health ever taken — five hearts. */
    private static final double MOST = 10.0;

    /** Lowers max health by another step, capped, and fires the advancement trigger. */
    static void add(final ServerPlayer player) {
        final AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        // Without the attribute, nothing changes and no trigger fires.
        if (health == null) {
            return;
        }
        final AttributeModifier old = health.getModifier(ID);
        // The amount goes -2, -4, and so on, to -10 after five adds, then stays there. Later adds
        // still fire the trigger.
        final double amount = Math.max(-MOST, (old == null ? 0.0 : old.amount()) - STEP);
        health.addOrReplacePermanentModifier(
            new AttributeModifier(ID, amount, AttributeModifier.Operation.ADD_VALUE));
        // Keeps current health within the lowered maximum at once.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        ModTriggers.fire(player, "gatekeeper_twice_lived");
    }

    /** Removes the penalty. */
    public static void clear(final ServerPlayer player) {
        final AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null && health.hasModifier(ID)) {
            health.removeModifier(ID);
        }
    }

    public static boolean on(final ServerPlayer player) {
        final AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        return health != null && health.hasModifier(ID);
    }
}
