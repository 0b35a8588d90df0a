// Stand-in for NeoForge's VanillaGameEvent: posted when a vanilla game event (a step, a block change, ...) happens.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<GameEvent> vanillaEvent;
    private final Vec3 eventPosition;
    private final @Nullable Entity cause;

    /**
     * This stub takes the causing entity directly and keeps no GameEvent.Context, so it has no
     * getContext, unlike NeoForge.
     */
    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Vec3 eventPosition, @Nullable Entity cause) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.eventPosition = eventPosition;
        this.cause = cause;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<GameEvent> getVanillaEvent() {
        return vanillaEvent;
    }

    public Vec3 getEventPosition() {
        return eventPosition;
    }

    public @Nullable Entity getCause() {
        return cause;
    }
}
