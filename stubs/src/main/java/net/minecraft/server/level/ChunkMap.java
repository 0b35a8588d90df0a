// Stand-in for Minecraft's ChunkMap: reads chunks saved on disk (nothing is saved here, so none are found) and tracks the level's entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    /** Each entity of the level, with the players who see (track) it. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The players who track the entity now. */
    public List<ServerPlayer> seenBy(Entity entity) {
        return List.copyOf(seenBy.getOrDefault(entity, Set.of()));
    }

    /** An entity joins the level: its game-event listener is added, the players within its range see it, and a joining player sees those within range. */
    void addEntity(Entity entity) {
        entity.updateDynamicGameEventListener(DynamicGameEventListener::add);
        seenBy.putIfAbsent(entity, new LinkedHashSet<>());
        if (entity instanceof ServerPlayer) {
            tick();
        } else {
            update(entity);
        }
    }

    /** Each tick: every entity is seen by the players within its range; one removed or gone is seen by none and stops listening. */
    void tick() {
        for (Entity entity : new ArrayList<>(seenBy.keySet())) {
            if (!update(entity)) {
                entity.updateDynamicGameEventListener((listener, at) -> listener.remove(level));
                seenBy.remove(entity);
            }
        }
    }

    /** Starts and stops the players seeing the entity, as they come within its client tracking range or leave it; whether it is still here. */
    private boolean update(Entity entity) {
        Set<ServerPlayer> seers = seenBy.get(entity);
        boolean here = !entity.isRemoved() && entity.level() == level;
        double range = entity.getType().clientTrackingRange() * 16.0;
        List<ServerPlayer> now = here ? level.getPlayers(player -> player != entity
                && Mth.square(player.getX() - entity.getX()) + Mth.square(player.getZ() - entity.getZ()) <= range * range) : List.of();
        for (ServerPlayer player : new ArrayList<>(seers)) {
            if (!now.contains(player) && seers.remove(player)) {
                entity.stopSeenByPlayer(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            }
        }
        for (ServerPlayer player : now) {
            if (seers.add(player)) {
                entity.startSeenByPlayer(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
        return here;
    }
}
