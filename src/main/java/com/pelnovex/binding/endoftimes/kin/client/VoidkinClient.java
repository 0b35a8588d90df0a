package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.VoidkiteEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** The client half of the kites, kept apart so that common classes do not load client-only code. */
public final class VoidkinClient {
    private VoidkinClient() {}

    /** Applies the kite's pull to the local player's motion, if the kite is pulling them. */
    public static void pullLocal(VoidkiteEntity kite) {
        LocalPlayer local = Minecraft.getInstance().player;

        // Nothing happens with no local player, a kite in another level, or a kite not pulling
        // this player.
        if (local == null || local.level() != kite.level() || !kite.pulls(local)) {
            return;
        }

        Vec3 velocity = local.getDeltaMovement();
        // The pull is aimed from the middle of the player's box, not their feet, to the kite's
        // mouth.
        Vec3 delta = kite.mouth().subtract(local.getBoundingBox().getCenter());

        local.setDeltaMovement(VoidkiteEntity.pull(velocity, delta));
    }
}
