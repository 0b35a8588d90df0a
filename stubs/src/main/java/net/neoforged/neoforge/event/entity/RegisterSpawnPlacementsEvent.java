// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: sets where and when each entity type may spawn.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation {
        /** Adds the predicate to the existing one (both must pass); here it replaces it, as the mod only replaces. */
        AND,
        /** Either the existing or the new predicate may pass; here it replaces it, as the mod only replaces. */
        OR,
        /** Replaces any existing placement of the type. */
        REPLACE
    }

    /** One registration, as a listener made it. */
    public record Placement<T extends Entity>(EntityType<T> entityType, SpawnPlacementType placementType,
                                              Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                              Operation operation) {
    }

    private final List<Placement<?>> placements = new ArrayList<>();

    public RegisterSpawnPlacementsEvent() {
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        placements.add(new Placement<>(entityType, placementType, heightmap, predicate, operation));
        SpawnPlacements.register(entityType, placementType, heightmap, predicate);
    }

    /** Changes only the predicate; the type keeps its placement and heightmap. */
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        SpawnPlacementType placementType = SpawnPlacements.getPlacementType(entityType);
        Heightmap.Types heightmap = SpawnPlacements.getHeightmapType(entityType);
        placements.add(new Placement<>(entityType, placementType, heightmap, predicate, operation));
        SpawnPlacements.register(entityType, placementType, heightmap, predicate);
    }

    public List<Placement<?>> getPlacements() {
        return Collections.unmodifiableList(placements);
    }
}
