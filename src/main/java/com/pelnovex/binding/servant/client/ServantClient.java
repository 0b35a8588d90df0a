package com.pelnovex.binding.servant.client;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Client-only reads of the local player and its keys.
 */
public final class ServantClient {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private ServantClient() {
    }

    /** whether the jump key is held */
    public static boolean rising() {
        return Minecraft.getInstance().options.keyJump.isDown();
    }

    /**
     * False when uuid is null or there is no local player.
     */
    public static boolean isLocalPlayer(@Nullable UUID uuid) {
        Player local = Minecraft.getInstance().player;
        return uuid != null && local != null && uuid.equals(local.getUUID());
    }

    /** whether the local player is sneaking */
    public static boolean localSneaking() {
        Player local = Minecraft.getInstance().player;
        return local != null && local.isShiftKeyDown();
    }

    public static boolean sinking() {
        return Minecraft.getInstance().options.keyShift.isDown();
    }
}
