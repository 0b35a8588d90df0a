package com.pelnovex.binding.cult.great.grafter.client;

import com.pelnovex.binding.cult.great.grafter.GrafterEntity;
import com.pelnovex.binding.disguise.client.DisguiseRender;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * <p>Keeps the Grafter stand-in of a disguised player in step with that player: its
 * sprinting, and the fling animation while one is running.</p>
 */
public final class GrafterStandIn {
    private GrafterStandIn() {
    }

    /** For how long a fling still counts as running, in ticks. */
    private static final int WINDOW = 30;

    /** entityId -> game time the fling started */
    private static final Map<Integer, Long> FLINGS = new HashMap<>();

    /**
     * <p>Records that an entity started a fling {@code into} ticks ago.</p>
     */
    public static void flung(int entity, int into) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Storing the start time rather than now keeps a fling that is reported partway
            // through on schedule. For example, into 10 at game time 1000 stores 990, and the
            // entry is dropped at 1020.
            FLINGS.put(entity, level.getGameTime() - into);
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            FLINGS.clear();
            return;
        }
        long now = level.getGameTime();
        // An entry is dropped once WINDOW ticks have passed. It is also dropped when its start
        // lies more than 40 ticks ahead of now, such as after game time moves backwards.
        FLINGS.values().removeIf(start -> now - start >= WINDOW || now < start - 40L);
        for (Player player : level.players()) {
            LivingEntity standIn = DisguiseRender.standIn(player);
            if (standIn instanceof GrafterEntity grafter) {
                // Ticks since the fling began, or 0 without one.
                Long start = FLINGS.get(player.getId());
                // After the pruning above, a stored start gives into below WINDOW.
                int into = start == null ? 0 : (int) (now - start);
                // Subtracting into gives the player tick at which the fling began. Byte 4 is
                // passed while a fling runs, and 0 otherwise.
                grafter.showAsStandIn(player.isSprinting(),
                        start == null ? (byte) 0 : (byte) 4,
                        player.tickCount - into);
            }
        }
    }
}
