package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.pelnovex.binding.disguise.client.DisguiseRender;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Drives a Sleepless stand-in shown for a player: its sprint state, and the
 * throw pose for a short while after a throw.
 */
public final class SleeplessStandIn {

    private SleeplessStandIn() {
    }

    /** Client game-time at which each entity's throw started. */
    private static final Map<Integer, Long> THROWS = new HashMap<>();

    /** Ticks a throw pose lasts. */
    private static final int FALL = 28;

    /** Records a throw by this entity, already {@code into} ticks under way. */
    public static void thrown(int entity, int into) {
        ClientLevel level = Minecraft.getInstance().level;
        // Backdating by into keeps the pose in step with a throw that began before this client
        // learned of it.
        if (level != null) THROWS.put(entity, level.getGameTime() - into);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Without a level there is nothing to drive, and stale throws must not outlive a world
            // change.
            THROWS.clear();
            return;
        }
        long now = level.getGameTime();
        // Removes finished throws, and starts more than 40 ticks in the future, which a backward
        // jump in game time would leave behind.
        THROWS.values().removeIf(thrown -> now - thrown >= FALL || now < thrown - 40);
        for (Player player : level.players()) {
            LivingEntity standIn = DisguiseRender.standIn(player);
            if (!(standIn instanceof SleeplessEntity stand)) continue;
            Long thrown = THROWS.get(player.getId());
            // Ticks since the throw began, 0 with none; the last argument below is the player's
            // tick count set back by this much.
            int into = thrown == null ? 0 : (int) (now - thrown);
            stand.showAsStandIn(player.isSprinting(), thrown == null ? (byte) 0 : (byte) 3,
                    player.tickCount - into);
        }
    }
}
