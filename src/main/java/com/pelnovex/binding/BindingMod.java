/*
 * Serves as the mod's entry point: FML builds this class once at load time and hands it the mod
 * event bus. The constructor does everything in a set order. It migrates old config names, lets
 * feature modules register their own content, and attaches the shared deferred registries. It then
 * subscribes the private setup methods on the mod bus and the gameplay handlers on the game bus.
 * Later, when the loader posts attribute, spawn-placement, payload, common-setup, block-entity and
 * brewing events, those private methods run: most first add this mod's own entries, then pass the
 * same event on to one fixed group of feature modules.
 */
package com.pelnovex.binding;

import com.mojang.logging.LogUtils;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.armorlook.ArmorLookSetup;
import com.pelnovex.binding.backofsky.BackOfSkySetup;
import com.pelnovex.binding.backofsky.kin.SkyKinSetup;
import com.pelnovex.binding.binding.BindingTierSetup;
import com.pelnovex.binding.blood.BloodBottling;
import com.pelnovex.binding.blood.BodyCommand;
import com.pelnovex.binding.blood.BodyEffects;
import com.pelnovex.binding.blood.EldritchOrgans;
import com.pelnovex.binding.blood.IchoriteGear;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.cult.great.cantor.CantorSetup;
import com.pelnovex.binding.cult.great.grafter.GrafterSetup;
import com.pelnovex.binding.cult.great.vigil.VigilSetup;
import com.pelnovex.binding.deep.EldritchDeepHandler;
import com.pelnovex.binding.deep.MawGear;
import com.pelnovex.binding.deep.kin.DeepKinSetup;
import com.pelnovex.binding.eldritch.EldritchBindings;
import com.pelnovex.binding.enchant.EnchantSetup;
import com.pelnovex.binding.endoftimes.EndOfTimesHandler;
import com.pelnovex.binding.endoftimes.EyeWrath;
import com.pelnovex.binding.entity.GazerEntity;
import com.pelnovex.binding.entity.MawEntity;
import com.pelnovex.binding.entity.MireStalkerEntity;
import com.pelnovex.binding.entity.UnblinkingEntity;
import com.pelnovex.binding.event.BindingEventHandler;
import com.pelnovex.binding.event.SkyEventHandler;
import com.pelnovex.binding.invasion.InvasionSetup;
import com.pelnovex.binding.ladder.LadderSetup;
import com.pelnovex.binding.lantern.LanternSetup;
import com.pelnovex.binding.network.BindPotionPayload;
import com.pelnovex.binding.network.ChalkPayload;
import com.pelnovex.binding.network.GlitchPayload;
import com.pelnovex.binding.network.HarvestPayload;
import com.pelnovex.binding.network.OrganSyncPayload;
import com.pelnovex.binding.network.TornLimbsPayload;
import com.pelnovex.binding.oldone.oldest.OldestSetup;
import com.pelnovex.binding.openeye.OpenEyeSetup;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModCreativeTabs;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModFeatures;
import com.pelnovex.binding.registry.ModFluids;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModMaterials;
import com.pelnovex.binding.registry.ModMenus;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModRecipes;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.rename.RenameMigration;
import com.pelnovex.binding.ritual.RitualEvents;
import com.pelnovex.binding.strength.StrengthSetup;
import com.pelnovex.binding.unwoken.UnwokenSetup;
import com.pelnovex.binding.unwoken.great.carillon.CarillonSetup;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdSetup;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessSetup;
import com.pelnovex.binding.viscera.realm.RealmSetup;
import com.pelnovex.binding.voodoo.PuppetCurses;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * The annotation value must match the mod id declared in the mod's metadata, or the loader will
 * not pick this class as the entry point for that mod.
 */
@Mod(BindingMod.MODID)
public class BindingMod {
    /**
     * Namespace shared by every registry entry, resource and payload id of the mod, so changing it
     * renames all of them.
     */
    public static final String MODID = "binding";
    /**
     * Static so any class can log through it without holding a reference to the mod instance.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only the mod event bus is taken from the loader; the game bus is reached through the static
     * NeoForge.EVENT_BUS, so both buses are wired from this one constructor.
     */
    public BindingMod(IEventBus modEventBus) {
        // Runs before anything else here, so no module init below starts while config files still
        // carry old names; it works only on the game's config directory as resolved by FML paths.
        RenameMigration.renameConfigs(FMLPaths.CONFIGDIR.get());

        // Feature modules register their own content.
        RealmSetup.init(modEventBus);
        // The modules named by full package path from here to OldOneSetup, plus SpoilsSetup, form
        // one group. The same group, in the same order, is called again from registerEvents,
        // onAttributes, onSpawnPlacements and registerPayloads. A module added to this group needs
        // a line in all five lists, or part of its wiring is silently skipped.
        com.pelnovex.binding.viscera.flesh.FleshSetup.init(modEventBus);
        com.pelnovex.binding.viscera.gear.GearSetup.init(modEventBus);
        com.pelnovex.binding.viscera.heart.HeartSetup.init(modEventBus);
        com.pelnovex.binding.viscera.crawlers.CrawlersSetup.init(modEventBus);
        com.pelnovex.binding.viscera.drifters.DriftersSetup.init(modEventBus);
        com.pelnovex.binding.viscera.organs.OrgansSetup.init(modEventBus);
        com.pelnovex.binding.viscera.abyss.AbyssSetup.init(modEventBus);
        com.pelnovex.binding.viscera.horrors.HorrorsSetup.init(modEventBus);
        com.pelnovex.binding.viscera.taker.TakerSetup.init(modEventBus);
        com.pelnovex.binding.corpse.CorpseSetup.init(modEventBus);
        com.pelnovex.binding.anatomytable.AnatomyTableSetup.init(modEventBus);
        com.pelnovex.binding.disguise.DisguiseSetup.init(modEventBus);
        com.pelnovex.binding.corpsepower.PowersSetup.init(modEventBus);
        com.pelnovex.binding.fleshtier.FleshTierSetup.init(modEventBus);
        com.pelnovex.binding.thrall.ThrallSetup.init(modEventBus);
        com.pelnovex.binding.endoftimes.EndOfTimesSetup.init(modEventBus);
        com.pelnovex.binding.relic.RelicSetup.init(modEventBus);
        com.pelnovex.binding.summon.SummonSetup.init(modEventBus);
        com.pelnovex.binding.outer.OuterSetup.init(modEventBus);
        com.pelnovex.binding.servant.ServantSetup.init(modEventBus);
        com.pelnovex.binding.cult.CultSetup.init(modEventBus);
        com.pelnovex.binding.camp.CampSetup.init(modEventBus);
        com.pelnovex.binding.oldone.OldOneSetup.init(modEventBus);
        // Apart from SpoilsSetup, the modules from here to GrafterSetup are only handed the bus.
        // None of them appears in the later fan-out lists, so any attributes, spawn rules,
        // payloads or game-bus handlers they need must be hooked up inside their own init.
        BackOfSkySetup.init(modEventBus);
        UnwokenSetup.init(modEventBus);
        SkyKinSetup.init(modEventBus);
        OldestSetup.init(modEventBus);
        com.pelnovex.binding.spoils.SpoilsSetup.init(modEventBus);
        DeepKinSetup.init(modEventBus);
        LadderSetup.init(modEventBus);
        EnchantSetup.init(modEventBus);
        OpenEyeSetup.init(modEventBus);
        ArmorLookSetup.init(modEventBus);
        BindingTierSetup.init(modEventBus);
        LanternSetup.init(modEventBus);
        InvasionSetup.init(modEventBus);
        DreamherdSetup.init(modEventBus);
        CarillonSetup.init(modEventBus);
        SleeplessSetup.init(modEventBus);
        StrengthSetup.init(modEventBus);
        CantorSetup.init(modEventBus);
        VigilSetup.init(modEventBus);
        GrafterSetup.init(modEventBus);

        // Register deferred registries with the mod event bus
        ModDataComponents.DATA_COMPONENTS.register(modEventBus);
        // Attaching a deferred register only subscribes it to the registry event; entries are
        // created when that event fires. Calling get() on an entry before then fails, which is why
        // the setup methods below only resolve entries inside later event callbacks.
        ModAttachments.ATTACHMENTS.register(modEventBus);
        ModMaterials.ARMOR_MATERIALS.register(modEventBus);
        ModEffects.EFFECTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        // The listener's event type comes from the parameter of addToVanillaTabs, so this line
        // needs no explicit event class.
        modEventBus.addListener(ModCreativeTabs::addToVanillaTabs);
        ModFeatures.FEATURES.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
        // Fluid types and fluids live in two separate registers, so both are attached.
        ModFluids.FLUID_TYPES.register(modEventBus);
        ModFluids.FLUIDS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModRecipes.RECIPE_SERIALIZERS.register(modEventBus);
        ModTriggers.TRIGGERS.register(modEventBus);

        // Mod-bus event listeners
        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::addBlocksToBlockEntities);
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(this::registerSpawnPlacements);

        // Game-bus event listeners
        NeoForge.EVENT_BUS.addListener(this::registerBrewing);
        // Registering an instance subscribes its annotated non-static handler methods. Each
        // handler object is created once here and lives as long as the game bus keeps it, so any
        // fields it holds persist across worlds.
        NeoForge.EVENT_BUS.register(new BindingEventHandler());
        NeoForge.EVENT_BUS.register(new SkyEventHandler());
        NeoForge.EVENT_BUS.register(new EndOfTimesHandler());
        NeoForge.EVENT_BUS.register(new BodyEffects());
        NeoForge.EVENT_BUS.register(new IchoriteGear());
        NeoForge.EVENT_BUS.register(new Severing());
        NeoForge.EVENT_BUS.register(new EldritchOrgans());
        NeoForge.EVENT_BUS.register(new BodyCommand());
        NeoForge.EVENT_BUS.register(new BloodBottling());
        NeoForge.EVENT_BUS.register(new RitualEvents());
        NeoForge.EVENT_BUS.register(new EldritchDeepHandler());
        NeoForge.EVENT_BUS.register(new EldritchBindings());
        NeoForge.EVENT_BUS.register(new PuppetCurses());
        NeoForge.EVENT_BUS.register(new Tearing());
        NeoForge.EVENT_BUS.register(new MawGear());
        NeoForge.EVENT_BUS.register(new EyeWrath());
        // Feature modules register their own game-bus event handlers.
        com.pelnovex.binding.viscera.realm.RealmSetup.registerEvents();
        com.pelnovex.binding.viscera.flesh.FleshSetup.registerEvents();
        com.pelnovex.binding.viscera.gear.GearSetup.registerEvents();
        com.pelnovex.binding.viscera.heart.HeartSetup.registerEvents();
        com.pelnovex.binding.viscera.crawlers.CrawlersSetup.registerEvents();
        com.pelnovex.binding.viscera.drifters.DriftersSetup.registerEvents();
        com.pelnovex.binding.viscera.organs.OrgansSetup.registerEvents();
        com.pelnovex.binding.viscera.abyss.AbyssSetup.registerEvents();
        com.pelnovex.binding.viscera.horrors.HorrorsSetup.registerEvents();
        com.pelnovex.binding.viscera.taker.TakerSetup.registerEvents();
        com.pelnovex.binding.corpse.CorpseSetup.registerEvents();
        com.pelnovex.binding.anatomytable.AnatomyTableSetup.registerEvents();
        com.pelnovex.binding.disguise.DisguiseSetup.registerEvents();
        com.pelnovex.binding.corpsepower.PowersSetup.registerEvents();
        com.pelnovex.binding.fleshtier.FleshTierSetup.registerEvents();
        com.pelnovex.binding.thrall.ThrallSetup.registerEvents();
        com.pelnovex.binding.endoftimes.EndOfTimesSetup.registerEvents();
        com.pelnovex.binding.relic.RelicSetup.registerEvents();
        com.pelnovex.binding.summon.SummonSetup.registerEvents();
        com.pelnovex.binding.outer.OuterSetup.registerEvents();
        com.pelnovex.binding.servant.ServantSetup.registerEvents();
        com.pelnovex.binding.cult.CultSetup.registerEvents();
        com.pelnovex.binding.camp.CampSetup.registerEvents();
        com.pelnovex.binding.oldone.OldOneSetup.registerEvents();
        com.pelnovex.binding.spoils.SpoilsSetup.registerEvents();
    }

    /**
     * Every living entity type needs an attribute set put here before it can be spawned. Each
     * createAttributes() returns a builder, and build() freezes it into the attribute supplier the
     * event stores.
     */
    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.MIRE_STALKER.get(), MireStalkerEntity.createAttributes().build());
        event.put(ModEntities.MAW.get(), MawEntity.createAttributes().build());
        event.put(ModEntities.UNBLINKING.get(), UnblinkingEntity.createAttributes().build());
        event.put(ModEntities.GAZER.get(), GazerEntity.createAttributes().build());
        // After the four entity types set up directly above, each feature module in the shared
        // group adds attributes for its own entities to the same event.
        com.pelnovex.binding.viscera.realm.RealmSetup.onAttributes(event);
        com.pelnovex.binding.viscera.flesh.FleshSetup.onAttributes(event);
        com.pelnovex.binding.viscera.gear.GearSetup.onAttributes(event);
        com.pelnovex.binding.viscera.heart.HeartSetup.onAttributes(event);
        com.pelnovex.binding.viscera.crawlers.CrawlersSetup.onAttributes(event);
        com.pelnovex.binding.viscera.drifters.DriftersSetup.onAttributes(event);
        com.pelnovex.binding.viscera.organs.OrgansSetup.onAttributes(event);
        com.pelnovex.binding.viscera.abyss.AbyssSetup.onAttributes(event);
        com.pelnovex.binding.viscera.horrors.HorrorsSetup.onAttributes(event);
        com.pelnovex.binding.viscera.taker.TakerSetup.onAttributes(event);
        com.pelnovex.binding.corpse.CorpseSetup.onAttributes(event);
        com.pelnovex.binding.anatomytable.AnatomyTableSetup.onAttributes(event);
        com.pelnovex.binding.disguise.DisguiseSetup.onAttributes(event);
        com.pelnovex.binding.corpsepower.PowersSetup.onAttributes(event);
        com.pelnovex.binding.fleshtier.FleshTierSetup.onAttributes(event);
        com.pelnovex.binding.thrall.ThrallSetup.onAttributes(event);
        com.pelnovex.binding.endoftimes.EndOfTimesSetup.onAttributes(event);
        com.pelnovex.binding.relic.RelicSetup.onAttributes(event);
        com.pelnovex.binding.summon.SummonSetup.onAttributes(event);
        com.pelnovex.binding.outer.OuterSetup.onAttributes(event);
        com.pelnovex.binding.servant.ServantSetup.onAttributes(event);
        com.pelnovex.binding.cult.CultSetup.onAttributes(event);
        com.pelnovex.binding.camp.CampSetup.onAttributes(event);
        com.pelnovex.binding.oldone.OldOneSetup.onAttributes(event);
        com.pelnovex.binding.spoils.SpoilsSetup.onAttributes(event);
    }

    /**
     * Runs once while spawn placements are being collected, after the entity types exist, so the
     * get() calls here resolve.
     */
    private void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Mire stalkers spawn on the ground, replacing any existing placement rule.
        event.register(
                ModEntities.MIRE_STALKER.get(),
                net.minecraft.world.entity.SpawnPlacementTypes.ON_GROUND,
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.pelnovex.binding.entity.MireStalkerEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // ON_GROUND with MOTION_BLOCKING_NO_LEAVES means natural spawns are tried on top of the
        // highest motion-blocking block, with leaves ignored. checkSpawnRules then decides each
        // candidate position. The feature modules add their own rules to the same event
        // afterwards.
        com.pelnovex.binding.viscera.realm.RealmSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.flesh.FleshSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.gear.GearSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.heart.HeartSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.crawlers.CrawlersSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.drifters.DriftersSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.organs.OrgansSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.abyss.AbyssSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.horrors.HorrorsSetup.onSpawnPlacements(event);
        com.pelnovex.binding.viscera.taker.TakerSetup.onSpawnPlacements(event);
        com.pelnovex.binding.corpse.CorpseSetup.onSpawnPlacements(event);
        com.pelnovex.binding.anatomytable.AnatomyTableSetup.onSpawnPlacements(event);
        com.pelnovex.binding.disguise.DisguiseSetup.onSpawnPlacements(event);
        com.pelnovex.binding.corpsepower.PowersSetup.onSpawnPlacements(event);
        com.pelnovex.binding.fleshtier.FleshTierSetup.onSpawnPlacements(event);
        com.pelnovex.binding.thrall.ThrallSetup.onSpawnPlacements(event);
        com.pelnovex.binding.endoftimes.EndOfTimesSetup.onSpawnPlacements(event);
        com.pelnovex.binding.relic.RelicSetup.onSpawnPlacements(event);
        com.pelnovex.binding.summon.SummonSetup.onSpawnPlacements(event);
        com.pelnovex.binding.outer.OuterSetup.onSpawnPlacements(event);
        com.pelnovex.binding.servant.ServantSetup.onSpawnPlacements(event);
        com.pelnovex.binding.cult.CultSetup.onSpawnPlacements(event);
        com.pelnovex.binding.camp.CampSetup.onSpawnPlacements(event);
        com.pelnovex.binding.oldone.OldOneSetup.onSpawnPlacements(event);
        com.pelnovex.binding.spoils.SpoilsSetup.onSpawnPlacements(event);
    }

    /**
     * Common setup can run in parallel with other mods, while FireBlock's flammability tables and
     * the flower pot's plant map are shared game state. enqueueWork defers the body to the main
     * thread, where these writes do not race.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // Register flammability for all Cloudwood blocks
            FireBlock fire = (FireBlock) Blocks.FIRE;

            // Logs and wood
            for (Block block : new Block[]{
                    ModBlocks.CLOUD_LOG.get(), ModBlocks.CLOUD_WOOD.get(),
                    ModBlocks.STRIPPED_CLOUD_LOG.get(), ModBlocks.STRIPPED_CLOUD_WOOD.get()}) {
                // The first number is how readily fire catches on the block, the second how
                // quickly it burns away. Logs and wood use 5 and 5, the same pair vanilla gives
                // its own logs.
                fire.setFlammable(block, 5, 5);
            }

            // Planks, stairs, slabs, fences and gates
            for (Block block : new Block[]{
                    ModBlocks.CLOUD_PLANKS.get(), ModBlocks.CLOUD_STAIRS.get(), ModBlocks.CLOUD_SLAB.get(),
                    ModBlocks.CLOUD_FENCE.get(), ModBlocks.CLOUD_FENCE_GATE.get()}) {
                // Same ignite odds as the logs, but a burn value of 20 against 5 makes these
                // processed blocks burn away about four times as readily, matching vanilla planks.
                fire.setFlammable(block, 5, 20);
            }

            // Leaves
            fire.setFlammable(ModBlocks.CLOUD_LEAVES.get(), 30, 60);

            // Register the potted sapling
            ((FlowerPotBlock) Blocks.FLOWER_POT).addPlant(ModBlocks.CLOUD_SAPLING.getId(), ModBlocks.POTTED_CLOUD_SAPLING);
        });
    }

    /**
     * A block-entity type only attaches to blocks in its valid set. Adding the standing and wall
     * variants lets the cloudwood sign blocks reuse the vanilla sign and hanging-sign block
     * entities instead of needing their own types.
     */
    private void addBlocksToBlockEntities(BlockEntityTypeAddBlocksEvent event) {
        // Wire cloudwood signs into vanilla's SIGN and HANGING_SIGN block-entity types.
        event.modify(BlockEntityType.SIGN, ModBlocks.CLOUD_SIGN.get(), ModBlocks.CLOUD_WALL_SIGN.get());
        event.modify(BlockEntityType.HANGING_SIGN, ModBlocks.CLOUD_HANGING_SIGN.get(), ModBlocks.CLOUD_WALL_HANGING_SIGN.get());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is shared by every payload on this registrar, including those the
        // feature modules add below. Client and server must offer the same version for these
        // channels to match, so it needs changing whenever any payload's wire format changes.
        PayloadRegistrar registrar = event.registrar("9");
        // The feature modules register their payloads first, in the shared group's order. The six
        // mod-level payloads are then chained on at the end.
        com.pelnovex.binding.viscera.realm.RealmSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.flesh.FleshSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.gear.GearSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.heart.HeartSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.crawlers.CrawlersSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.drifters.DriftersSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.organs.OrgansSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.abyss.AbyssSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.horrors.HorrorsSetup.registerPayloads(registrar);
        com.pelnovex.binding.viscera.taker.TakerSetup.registerPayloads(registrar);
        com.pelnovex.binding.corpse.CorpseSetup.registerPayloads(registrar);
        com.pelnovex.binding.anatomytable.AnatomyTableSetup.registerPayloads(registrar);
        com.pelnovex.binding.disguise.DisguiseSetup.registerPayloads(registrar);
        com.pelnovex.binding.corpsepower.PowersSetup.registerPayloads(registrar);
        com.pelnovex.binding.fleshtier.FleshTierSetup.registerPayloads(registrar);
        com.pelnovex.binding.thrall.ThrallSetup.registerPayloads(registrar);
        com.pelnovex.binding.endoftimes.EndOfTimesSetup.registerPayloads(registrar);
        com.pelnovex.binding.relic.RelicSetup.registerPayloads(registrar);
        com.pelnovex.binding.summon.SummonSetup.registerPayloads(registrar);
        com.pelnovex.binding.outer.OuterSetup.registerPayloads(registrar);
        com.pelnovex.binding.servant.ServantSetup.registerPayloads(registrar);
        com.pelnovex.binding.cult.CultSetup.registerPayloads(registrar);
        com.pelnovex.binding.camp.CampSetup.registerPayloads(registrar);
        com.pelnovex.binding.oldone.OldOneSetup.registerPayloads(registrar);
        com.pelnovex.binding.spoils.SpoilsSetup.registerPayloads(registrar);
        // playToServer payloads are sent by the client and handled on the server. playToClient
        // payloads go the other way. Each call returns the same registrar, which lets the calls be
        // chained, and each payload TYPE may be registered only once across the whole registrar.
        registrar
            .playToServer(
                BindPotionPayload.TYPE,
                BindPotionPayload.STREAM_CODEC,
                (payload, context) -> BindPotionPayload.handle(payload, context)
            )
            .playToServer(
                HarvestPayload.TYPE,
                HarvestPayload.STREAM_CODEC,
                (payload, context) -> HarvestPayload.handle(payload, context)
            )
            .playToServer(
                ChalkPayload.TYPE,
                ChalkPayload.STREAM_CODEC,
                (payload, context) -> ChalkPayload.handle(payload, context)
            )
            .playToClient(
                GlitchPayload.TYPE,
                GlitchPayload.STREAM_CODEC,
                (payload, context) -> GlitchPayload.handle(payload, context)
            )
            .playToClient(
                OrganSyncPayload.TYPE,
                OrganSyncPayload.STREAM_CODEC,
                (payload, context) -> OrganSyncPayload.handle(payload, context)
            )
            .playToClient(
                TornLimbsPayload.TYPE,
                TornLimbsPayload.STREAM_CODEC,
                (payload, context) -> TornLimbsPayload.handle(payload, context)
            );
    }

    /**
     * The ingredient matches only the plain drinkable potion item whose potion contents equal
     * awkward; strict set to false still lets stacks with extra components match. For example, an
     * awkward splash potion fails because only Items.POTION is listed, and a water bottle fails
     * because its contents are water. A match plus one amethyst shard brews a single default
     * binding potion stack.
     */
    private void registerBrewing(RegisterBrewingRecipesEvent event) {
        // Awkward Potion + Amethyst Shard -> Binding Potion
        event.getBuilder().addRecipe(
            DataComponentIngredient.of(false, DataComponents.POTION_CONTENTS, new PotionContents(Potions.AWKWARD), Items.POTION),
            Ingredient.of(Items.AMETHYST_SHARD),
            new ItemStack(ModItems.BINDING_POTION.get())
        );
    }
}
