/*
 * Wires the Deep Kin into mod loading. init loads the entity, sound and effect holders, subscribes
 * four handlers to the mod bus and two to the game bus, and adds Drowned tear-kin entries. The mod
 * bus then calls back to register attributes, spawn placements and creative tab entries, and,
 * during common setup, the dispenser throwing for the two projectile items. Client wiring is added
 * last, and only on a client.
 */
package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.camp.TearKin;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.deep.kin.client.DeepKinClientSetup;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Event wiring for the Deep Kin — attributes, spawn placements, dispenser behaviour and
 * creative tab contents.
 */
public final class DeepKinSetup {
    private DeepKinSetup() {}

    /**
     * Call once with the mod's own event bus, before the events it listens for are posted. The
     * three init calls come first so that the holders which later handlers read through get()
     * already exist.
     */
    public static void init(IEventBus modEventBus) {
        DeepKinEntities.init();
        DeepKinSounds.init();
        DeepKinEffects.init();

        modEventBus.addListener(DeepKinSetup::onAttributes);
        modEventBus.addListener(DeepKinSetup::onSpawnPlacements);
        modEventBus.addListener(DeepKinSetup::onTabContents);
        modEventBus.addListener(DeepKinSetup::commonSetup);

        // Game-bus wiring: the DeepKinEvents instance is scanned for its own annotated handlers,
        // and DeepKinCommand::register is added as a single method listener.
        NeoForge.EVENT_BUS.register(new DeepKinEvents());
        NeoForge.EVENT_BUS.addListener(DeepKinCommand::register);

        // Drowned tear-kin, weighted toward the Sinker
        TearKin.add(Cult.DROWNED, "binding:sinker", 6, false);
        TearKin.add(Cult.DROWNED, "binding:lanternjaw", 4, false);
        TearKin.add(Cult.DROWNED, "binding:keener", 2, false);

        // Client-only setup
        if (FMLEnvironment.dist.isClient())
            DeepKinClientSetup.init(modEventBus);
    }

    /**
     * A living entity type needs its attribute map registered here before it can be spawned, so
     * each of the three types gets its built map.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(DeepKinEntities.LANTERNJAW.get(), LanternjawEntity.createAttributes().build());
        event.put(DeepKinEntities.SINKER.get(), SinkerEntity.createAttributes().build());
        event.put(DeepKinEntities.KEENER.get(), KeenerEntity.createAttributes().build());
    }

    /**
     * REPLACE drops any placement rules already registered for these types. Lanternjaw and Keener
     * use ground placement, and Sinker uses IN_ICHOR. IN_ICHOR is declared further down but is
     * already set here, because static fields are initialized when the class loads, before any
     * handler runs.
     */
    private static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Replace any existing placement predicates with the Deep Kin's own spawn rules.
        event.register(DeepKinEntities.LANTERNJAW.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, LanternjawEntity::checkSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(DeepKinEntities.SINKER.get(), IN_ICHOR,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinkerEntity::checkSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(DeepKinEntities.KEENER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, KeenerEntity::checkSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** Placement inside the world border at a position the Sinker accepts. */
    private static final SpawnPlacementType IN_ICHOR = (level, pos, type) -> type != null
            && level.getWorldBorder().isWithinBounds(pos)
            && SinkerEntity.spawnPositionOk(level, pos);

    /**
     * Mod setup handlers can run in parallel, so enqueueWork defers the dispenser registration to
     * the main thread. After this, a dispenser fires Lure Bulbs and Ichor Sacs as thrown
     * projectiles.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            DispenserBlock.registerProjectileBehavior(DeepKinEntities.LURE_BULB_ITEM.get());
            DispenserBlock.registerProjectileBehavior(DeepKinEntities.ICHOR_SAC_ITEM.get());
        });
    }

    /**
     * Only the DEEP tab is changed. Throwables and the bell go after the Stalker Feeler, and spawn
     * eggs go after the Mire Stalker egg.
     */
    private static void onTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != ModCreativeTabs.DEEP.getKey())
            return;
        after(event, ModItems.STALKER_FEELER.get(),
                DeepKinEntities.LURE_BULB_ITEM.get(), DeepKinEntities.ICHOR_SAC_ITEM.get(), DeepKinEntities.HUSH_BELL.get());
        after(event, ModItems.MIRE_STALKER_SPAWN_EGG.get(),
                DeepKinEntities.LANTERNJAW_SPAWN_EGG.get(), DeepKinEntities.SINKER_SPAWN_EGG.get(),
                DeepKinEntities.KEENER_SPAWN_EGG.get());
    }

    /**
     * Each item goes after the one before it: with anchor F and items A, B, C, the tab reads F, A,
     * B, C, because at moves to each inserted stack. found is computed once and needs the anchor
     * in both the parent and the search lists. If the anchor is missing from either, every item is
     * appended at the end instead.
     */
    private static void after(BuildCreativeModeTabContentsEvent event, ItemLike anchor, ItemLike... items) {
        ItemStack at = new ItemStack(anchor);
        boolean found = event.getParentEntries().contains(at) && event.getSearchEntries().contains(at);
        for (ItemLike item : items) {
            ItemStack stack = new ItemStack(item);
            if (found) {
                event.insertAfter(at, stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                at = stack;
            } else {
                event.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }
}
