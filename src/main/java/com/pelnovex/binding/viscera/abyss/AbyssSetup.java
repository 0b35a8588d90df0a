package com.pelnovex.binding.viscera.abyss;

import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Dimension-wide common-setup glue for the Abyss.
 */
public final class AbyssSetup {
    /**
     * Holds only static hooks; never instantiated.
     */
    private AbyssSetup() {}

    /** Called cross-class from the mod's common-setup path. */
    public static void init(IEventBus modEventBus) {
        // Loads the registry classes so their static fields queue registrations before the
        // registries are built.
        AbyssEntities.init();
        AbyssSounds.init();
        modEventBus.addListener(AbyssSetup::commonSetup);
    }

    /**
     * Items are registered by common setup, so KIDNEY_STONE_ITEM.get() resolves here.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        // The dispenser registry is not thread-safe, so this runs queued on the main thread.
        event.enqueueWork(() -> DispenserBlock.registerProjectileBehavior(AbyssEntities.KIDNEY_STONE_ITEM.get()));
    }

    /** Called cross-class from the mod's event-registration path. */
    public static void registerEvents() {
    }

    /** Called cross-class from an {@code EntityAttributeCreationEvent} handler. */
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs its attributes put here, or spawning it fails.
        event.put(AbyssEntities.GUTWYRM.get(), GutwyrmEntity.createAttributes().build());
        event.put(AbyssEntities.STONEBEARER.get(), StonebearerEntity.createAttributes().build());
        // KIDNEY_STONE registers no attributes — it's a projectile, not a Living entity.
    }

    /** Called cross-class from a {@code RegisterSpawnPlacementsEvent} handler. */
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Replaces any placement rule already registered for these types, rather than merging with it.
        event.register(AbyssEntities.GUTWYRM.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, GutwyrmEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The Stonebearer needs solid ground; the Gutwyrm, under NO_RESTRICTIONS, does not.
        event.register(AbyssEntities.STONEBEARER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, StonebearerEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // KIDNEY_STONE is a projectile — never naturally spawned, so no spawn-placement rule.
    }

    /** Called cross-class from a {@code RegisterPayloadHandlersEvent} handler. */
    public static void registerPayloads(PayloadRegistrar registrar) {
    }

    /** Called cross-class from a {@code BuildCreativeModeTabContentsEvent} handler. */
    public static void creativeTab(CreativeModeTab.Output output) {
        // Items appear in the tab in this order.
        output.accept(AbyssEntities.GUTWYRM_SPAWN_EGG.get());
        output.accept(AbyssEntities.STONEBEARER_SPAWN_EGG.get());
        output.accept(AbyssEntities.KIDNEY_STONE_ITEM.get());
    }

    /**
     * The Abyss's spawn gate: {@link MobSpawnType#NATURAL} and {@link MobSpawnType#CHUNK_GENERATION} spawns are
     * allowed only in the Viscera dimension; everything else (spawn eggs, spawners, commands) passes anywhere.
     */
    static boolean allowedHere(ServerLevelAccessor level, MobSpawnType spawnType) {
        // Example: a spawn egg in the Overworld passes, while a natural spawn there is refused.
        boolean wild = spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
        return !wild || level.getLevel().dimension() == ModDimensions.VISCERA;
    }
}
