// Stand-in for Minecraft's GameEventListener: something that hears game events within a radius of its position.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public interface GameEventListener {
    PositionSource getListenerSource();

    int getListenerRadius();

    boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin);

    /** Something that owns one listener. */
    interface Provider<T extends GameEventListener> {
        T getListener();
    }
}
