package com.pelnovex.binding.thrall.client;

import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.thrall.ThrallEntity;
import com.pelnovex.binding.thrall.ThrallGroupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client-only glue for thralls: the reveal check, and opening the group order screen.
 */
public final class ThrallClient {
    private ThrallClient() {
    }

    /** True for a living, selected thrall owned by the local player. */
    public static boolean revealed(Entity entity) {
        // Any entity that is not a thrall is never revealed; the owner check runs last, after the
        // selected and alive checks.
        return entity instanceof ThrallEntity thrall
                && thrall.isSelected() && thrall.isAlive() && ClientHooks.isLocalPlayer(thrall.getOwnerUUID());
    }

    /** The group summary: open the screen when asked to, otherwise refresh it if it is showing. */
    public static void group(ThrallGroupPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // A refresh never opens the screen: if the player has closed it or another screen is
        // showing, the payload is dropped.
        if (payload.open()) {
            minecraft.setScreen(new ThrallGroupScreen(payload));
        } else if (minecraft.screen instanceof ThrallGroupScreen screen) {
            screen.update(payload);
        }
    }
}
