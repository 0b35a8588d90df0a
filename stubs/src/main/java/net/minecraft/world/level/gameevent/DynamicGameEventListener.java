// Stand-in for Minecraft's DynamicGameEventListener: a listener that an entity adds to and removes from levels as it moves.
package net.minecraft.world.level.gameevent;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class DynamicGameEventListener<T extends GameEventListener> {
    /** The listeners added to each level, which a level's game events are sent to. */
    private static final Map<ServerLevel, List<GameEventListener>> BY_LEVEL = new WeakHashMap<>();

    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public T getListener() {
        return listener;
    }

    public void add(ServerLevel level) {
        synchronized (BY_LEVEL) {
            List<GameEventListener> list = BY_LEVEL.computeIfAbsent(level, l -> new CopyOnWriteArrayList<>());
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void remove(ServerLevel level) {
        synchronized (BY_LEVEL) {
            List<GameEventListener> list = BY_LEVEL.get(level);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void move(ServerLevel level) {
        add(level);
    }

    /** Sends a game event to every listener added to the level that is within its radius; how many handled it. */
    public static int post(ServerLevel level, Holder<GameEvent> event, Vec3 origin, GameEvent.Context context) {
        List<GameEventListener> list;
        synchronized (BY_LEVEL) {
            list = BY_LEVEL.get(level);
        }
        if (list == null) {
            return 0;
        }
        int handled = 0;
        for (GameEventListener l : list) {
            var at = l.getListenerSource().getPosition(level);
            if (at.isEmpty()) {
                continue;
            }
            double radius = l.getListenerRadius();
            if (at.get().distanceToSqr(origin) <= radius * radius && l.handleGameEvent(level, event, context, origin)) {
                handled++;
            }
        }
        return handled;
    }
}
