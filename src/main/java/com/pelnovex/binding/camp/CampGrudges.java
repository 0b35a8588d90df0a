package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A hook for reacting to a player clearing a cult camp.
 *
 * This class holds a listener list and notifies it; it does nothing else.
 * The list stays empty until something listens.
 */
public final class CampGrudges {

    /**
     * Copy-on-write lets listen() run while fire() iterates; each fire sees the list as it stood
     * when it began.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private CampGrudges() {}

    /** Register a listener for cleared camps. */
    public static void listen(Listener l) {
        // There is no duplicate check; a listener registered twice is told twice.
        LISTENERS.add(l);
    }

    /** Tell every listener that a player has cleared a camp. */
    public static void fire(ServerLevel level, Cult cult, BlockPos camp, ServerPlayer by) {
        for (Listener l : LISTENERS) {
            // A listener that throws keeps the rest from being told.
            l.cleared(level, cult, camp, by);
        }
    }

    public interface Listener {
        void cleared(ServerLevel level, Cult cult, BlockPos camp, ServerPlayer by);
    }
}
