/*
 * Wires every client-only part of the mod into NeoForge during loading. The constructor rewrites
 * key-bind names in the options file, then attaches each registration method below to the mod
 * event bus and the per-frame and per-tick handlers to the game bus. When each registration event
 * fires, its method first registers the core content (screens, renderers, particles, fluids, item
 * properties) and then hands the same event to each feature package's client setup class in a
 * fixed order. No state is kept between calls except the sky shader field that the shader step
 * fills in.
 */
package com.pelnovex.binding;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.pelnovex.binding.anatomytable.AnatomyTableClientSetup;
import com.pelnovex.binding.camp.CampClientSetup;
import com.pelnovex.binding.client.BindingTableRenderer;
import com.pelnovex.binding.client.BindingTableScreen;
import com.pelnovex.binding.client.BleedingClient;
import com.pelnovex.binding.client.BloodParticle;
import com.pelnovex.binding.client.BloodTearRenderer;
import com.pelnovex.binding.client.BodyOverlay;
import com.pelnovex.binding.client.BodyRender;
import com.pelnovex.binding.client.ConfusionClient;
import com.pelnovex.binding.client.DeepMoteParticle;
import com.pelnovex.binding.client.DriftingPillarRenderer;
import com.pelnovex.binding.client.EldritchDeepClient;
import com.pelnovex.binding.client.EldritchDeepEffects;
import com.pelnovex.binding.client.EldritchTentacleRenderer;
import com.pelnovex.binding.client.EndOfTimesAmbience;
import com.pelnovex.binding.client.EndOfTimesEffects;
import com.pelnovex.binding.client.EndOfTimesSky;
import com.pelnovex.binding.client.EyeApparitionParticle;
import com.pelnovex.binding.client.GazerRenderer;
import com.pelnovex.binding.client.GlitchOverlay;
import com.pelnovex.binding.client.GraspingTentacleRenderer;
import com.pelnovex.binding.client.IchorGlobRenderer;
import com.pelnovex.binding.client.IchoriteTooltips;
import com.pelnovex.binding.client.MawRenderer;
import com.pelnovex.binding.client.MawTooltips;
import com.pelnovex.binding.client.MireStalkerModel;
import com.pelnovex.binding.client.MireStalkerRenderer;
import com.pelnovex.binding.client.RitualAltarRenderer;
import com.pelnovex.binding.client.RitualClient;
import com.pelnovex.binding.client.RitualMoteParticle;
import com.pelnovex.binding.client.SeveredHeadRenderer;
import com.pelnovex.binding.client.SeveredLimbRenderer;
import com.pelnovex.binding.client.TentacleHookRenderer;
import com.pelnovex.binding.client.TornLimbsClient;
import com.pelnovex.binding.client.UnblinkingRenderer;
import com.pelnovex.binding.client.WatchingEyeRenderer;
import com.pelnovex.binding.corpse.CorpseClientSetup;
import com.pelnovex.binding.corpsepower.PowersClientSetup;
import com.pelnovex.binding.cult.CultClientSetup;
import com.pelnovex.binding.disguise.DisguiseClientSetup;
import com.pelnovex.binding.enchant.client.EnchantClientSetup;
import com.pelnovex.binding.endoftimes.EndOfTimesClientSetup;
import com.pelnovex.binding.entity.TentacleHookEntity;
import com.pelnovex.binding.fleshtier.FleshTierClientSetup;
import com.pelnovex.binding.item.BindingPotionItem;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.item.SyringeDaggerItem;
import com.pelnovex.binding.item.TentacleGrappleItem;
import com.pelnovex.binding.oldone.OldOneClientSetup;
import com.pelnovex.binding.openeye.client.OpenEyeClientSetup;
import com.pelnovex.binding.outer.OuterClientSetup;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModFluids;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModMenus;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModWoodTypes;
import com.pelnovex.binding.relic.RelicClientSetup;
import com.pelnovex.binding.rename.RenameMigration;
import com.pelnovex.binding.servant.ServantClientSetup;
import com.pelnovex.binding.spoils.client.SpoilsClientSetup;
import com.pelnovex.binding.summon.SummonClientSetup;
import com.pelnovex.binding.thrall.ThrallClientSetup;
import com.pelnovex.binding.viscera.abyss.AbyssClientSetup;
import com.pelnovex.binding.viscera.crawlers.CrawlersClientSetup;
import com.pelnovex.binding.viscera.drifters.DriftersClientSetup;
import com.pelnovex.binding.viscera.flesh.FleshClientSetup;
import com.pelnovex.binding.viscera.gear.GearClientSetup;
import com.pelnovex.binding.viscera.heart.HeartClientSetup;
import com.pelnovex.binding.viscera.horrors.HorrorsClientSetup;
import com.pelnovex.binding.viscera.organs.OrgansClientSetup;
import com.pelnovex.binding.viscera.realm.RealmClientSetup;
import com.pelnovex.binding.viscera.taker.TakerClientSetup;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Loaded only on the physical client because of the dist value, so none of these renderer, screen
 * and shader classes are touched on a dedicated server. The common side of the same mod id lives
 * in a separate entry class.
 */
@Mod(value = "binding", dist = Dist.CLIENT)
public class BindingModClient {
    /**
     * NeoForge builds this once at mod construction and passes in the mod's own event bus.
     * Everything here only registers listeners; no registration event has fired yet, so registries
     * and items must not be read directly at this point.
     */
    public BindingModClient(IEventBus modEventBus) {
        // Runs before any listener is added, so it sees the options file in the game directory as
        // it stands at startup, ahead of the key mappings this class registers later.
        RenameMigration.renameKeyBinds(FMLPaths.GAMEDIR.get().resolve("options.txt"));
        // These listeners are on the mod bus because the registration and setup events are
        // lifecycle events that fire there. Each method below is called once per event, and the
        // shader one again on every resource reload.
        modEventBus.addListener(this::registerScreens);
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::registerLayers);
        modEventBus.addListener(this::registerItemColors);
        modEventBus.addListener(this::registerBlockColors);
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::registerDimensionEffects);
        modEventBus.addListener(this::registerGuiLayers);
        modEventBus.addListener(this::registerShaders);
        modEventBus.addListener(this::registerParticles);
        modEventBus.addListener(this::registerClientExtensions);
        modEventBus.addListener(this::registerKeyMappings);
        // Gives the mod list a config button that opens NeoForge's generic configuration screen
        // built from the mod's registered configs.
        ModLoadingContext.get()
                .getActiveContainer()
                .registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // Tick, input, tooltip and render-hook handlers go on the game bus, since those events
        // fire there during play rather than during loading.
        NeoForge.EVENT_BUS.addListener(GlitchOverlay::onClientTick);
        NeoForge.EVENT_BUS.addListener(GlitchOverlay::shakeCamera);
        NeoForge.EVENT_BUS.addListener(EndOfTimesAmbience::onClientTick);
        NeoForge.EVENT_BUS.addListener(BodyOverlay::onClientTick);
        NeoForge.EVENT_BUS.addListener(BleedingClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(IchoriteTooltips::onTooltip);
        NeoForge.EVENT_BUS.addListener(MawTooltips::onTooltip);
        // AddLayers is a mod-bus event, unlike the other player-render hooks of the same class,
        // which is why this one listener uses the mod bus.
        modEventBus.addListener(BodyRender::onAddLayers);
        NeoForge.EVENT_BUS.addListener(BodyRender::onRenderPlayerPre);
        NeoForge.EVENT_BUS.addListener(BodyRender::onRenderPlayerPost);
        NeoForge.EVENT_BUS.addListener(BodyRender::onRenderArm);
        NeoForge.EVENT_BUS.addListener(BodyRender::onRenderHand);
        NeoForge.EVENT_BUS.addListener(BodyOverlay::onScreenRender);
        NeoForge.EVENT_BUS.addListener(RitualClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(ConfusionClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ConfusionClient::onMovementInput);
        NeoForge.EVENT_BUS.addListener(ConfusionClient::onFov);
        NeoForge.EVENT_BUS.addListener(EldritchDeepClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(EldritchDeepClient::onFogColor);
        NeoForge.EVENT_BUS.addListener(EldritchDeepClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(TornLimbsClient::onRenderPost);
        NeoForge.EVENT_BUS.addListener(TornLimbsClient::onClientTick);
        // Each feature setup is given the chance to add its own game-bus listeners here. Only the
        // enchant and open-eye setups receive the mod bus, so they alone can add registration
        // listeners of their own from this point.
        RealmClientSetup.registerClientEvents();
        FleshClientSetup.registerClientEvents();
        GearClientSetup.registerClientEvents();
        HeartClientSetup.registerClientEvents();
        CrawlersClientSetup.registerClientEvents();
        DriftersClientSetup.registerClientEvents();
        OrgansClientSetup.registerClientEvents();
        AbyssClientSetup.registerClientEvents();
        HorrorsClientSetup.registerClientEvents();
        TakerClientSetup.registerClientEvents();
        CorpseClientSetup.registerClientEvents();
        AnatomyTableClientSetup.registerClientEvents();
        DisguiseClientSetup.registerClientEvents();
        PowersClientSetup.registerClientEvents();
        FleshTierClientSetup.registerClientEvents();
        ThrallClientSetup.registerClientEvents();
        EndOfTimesClientSetup.registerClientEvents();
        RelicClientSetup.registerClientEvents();
        SummonClientSetup.registerClientEvents();
        OuterClientSetup.registerClientEvents();
        ServantClientSetup.registerClientEvents();
        CultClientSetup.registerClientEvents();
        CampClientSetup.registerClientEvents();
        OldOneClientSetup.registerClientEvents();
        SpoilsClientSetup.registerClientEvents();
        EnchantClientSetup.init(modEventBus);
        OpenEyeClientSetup.init(modEventBus);
    }

    /**
     * Binds each menu type to the screen that opens for it. A menu type without a registered
     * screen cannot be shown on the client, so each feature adds its own after the core binding
     * table.
     */
    private void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.BINDING_TABLE.get(),
                (menu, inventory, title) -> new BindingTableScreen(menu, inventory, title));
        // The feature packages from Realm through Taker are not asked for screens, key mappings or
        // GUI layers in this class; only the setups from Corpse onward are.
        CorpseClientSetup.registerScreens(event);
        AnatomyTableClientSetup.registerScreens(event);
        DisguiseClientSetup.registerScreens(event);
        PowersClientSetup.registerScreens(event);
        FleshTierClientSetup.registerScreens(event);
        ThrallClientSetup.registerScreens(event);
        EndOfTimesClientSetup.registerScreens(event);
        RelicClientSetup.registerScreens(event);
        SummonClientSetup.registerScreens(event);
        OuterClientSetup.registerScreens(event);
        ServantClientSetup.registerScreens(event);
        CultClientSetup.registerScreens(event);
        CampClientSetup.registerScreens(event);
        OldOneClientSetup.registerScreens(event);
        SpoilsClientSetup.registerScreens(event);
    }

    /**
     * Renderers are keyed by the registered entity or block entity type, so the types must already
     * exist when this event fires, which is why they are read through get() here and not in the
     * constructor.
     */
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.BINDING_TABLE.get(), BindingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WATCHING_EYE.get(), WatchingEyeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RITUAL_ALTAR.get(), RitualAltarRenderer::new);
        // Each renderer is given as a constructor reference; the game builds the instance itself
        // with its renderer context when the renderers are created.
        event.registerEntityRenderer(ModEntities.SEVERED_HEAD.get(), SeveredHeadRenderer::new);
        event.registerEntityRenderer(ModEntities.SEVERED_LIMB.get(), SeveredLimbRenderer::new);
        event.registerEntityRenderer(ModEntities.ELDRITCH_TENTACLE.get(), EldritchTentacleRenderer::new);
        event.registerEntityRenderer(ModEntities.GRASPING_TENTACLE.get(), GraspingTentacleRenderer::new);
        event.registerEntityRenderer(ModEntities.DRIFTING_PILLAR.get(), DriftingPillarRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRE_STALKER.get(), MireStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.MAW.get(), MawRenderer::new);
        event.registerEntityRenderer(ModEntities.ICHOR_GLOB.get(), IchorGlobRenderer::new);
        event.registerEntityRenderer(ModEntities.TENTACLE_HOOK.get(), TentacleHookRenderer::new);
        event.registerEntityRenderer(ModEntities.UNBLINKING.get(), UnblinkingRenderer::new);
        event.registerEntityRenderer(ModEntities.GAZER.get(), GazerRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_TEAR.get(), BloodTearRenderer::new);
        // Every feature setup, in the same order as everywhere else in this class, adds its
        // renderers to the same event after the core ones.
        RealmClientSetup.registerRenderers(event);
        FleshClientSetup.registerRenderers(event);
        GearClientSetup.registerRenderers(event);
        HeartClientSetup.registerRenderers(event);
        CrawlersClientSetup.registerRenderers(event);
        DriftersClientSetup.registerRenderers(event);
        OrgansClientSetup.registerRenderers(event);
        AbyssClientSetup.registerRenderers(event);
        HorrorsClientSetup.registerRenderers(event);
        TakerClientSetup.registerRenderers(event);
        CorpseClientSetup.registerRenderers(event);
        AnatomyTableClientSetup.registerRenderers(event);
        DisguiseClientSetup.registerRenderers(event);
        PowersClientSetup.registerRenderers(event);
        FleshTierClientSetup.registerRenderers(event);
        ThrallClientSetup.registerRenderers(event);
        EndOfTimesClientSetup.registerRenderers(event);
        RelicClientSetup.registerRenderers(event);
        SummonClientSetup.registerRenderers(event);
        OuterClientSetup.registerRenderers(event);
        ServantClientSetup.registerRenderers(event);
        CultClientSetup.registerRenderers(event);
        CampClientSetup.registerRenderers(event);
        OldOneClientSetup.registerRenderers(event);
        SpoilsClientSetup.registerRenderers(event);
    }

    /**
     * Supplies the model layer definitions that renderers bake when they are created; a layer
     * location baked without a definition registered here fails at that point.
     */
    private void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds the layer location to the factory that builds the model's mesh, which is called
        // when layers are baked.
        event.registerLayerDefinition(MireStalkerModel.LAYER, MireStalkerModel::createBodyLayer);
        // Feature setups add their own layer definitions afterward in the usual order.
        RealmClientSetup.registerLayers(event);
        FleshClientSetup.registerLayers(event);
        GearClientSetup.registerLayers(event);
        HeartClientSetup.registerLayers(event);
        CrawlersClientSetup.registerLayers(event);
        DriftersClientSetup.registerLayers(event);
        OrgansClientSetup.registerLayers(event);
        AbyssClientSetup.registerLayers(event);
        HorrorsClientSetup.registerLayers(event);
        TakerClientSetup.registerLayers(event);
        CorpseClientSetup.registerLayers(event);
        AnatomyTableClientSetup.registerLayers(event);
        DisguiseClientSetup.registerLayers(event);
        PowersClientSetup.registerLayers(event);
        FleshTierClientSetup.registerLayers(event);
        ThrallClientSetup.registerLayers(event);
        EndOfTimesClientSetup.registerLayers(event);
        RelicClientSetup.registerLayers(event);
        SummonClientSetup.registerLayers(event);
        OuterClientSetup.registerLayers(event);
        ServantClientSetup.registerLayers(event);
        CultClientSetup.registerLayers(event);
        CampClientSetup.registerLayers(event);
        OldOneClientSetup.registerLayers(event);
        SpoilsClientSetup.registerLayers(event);
    }

    /**
     * Attaches sky, fog and cloud behaviour to dimension effect keys that dimension types refer
     * to. Corpse, AnatomyTable, Disguise, Powers, FleshTier and Thrall are not called for this
     * event.
     */
    private void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // The key constants come from the dimensions registry, so they must match the effects ids
        // named in the dimension type data for these effects to be used.
        event.register(ModDimensions.END_OF_TIMES_EFFECTS, new EndOfTimesEffects());
        event.register(ModDimensions.ELDRITCH_DEEP_EFFECTS, new EldritchDeepEffects());
        RealmClientSetup.registerDimensionEffects(event);
        FleshClientSetup.registerDimensionEffects(event);
        GearClientSetup.registerDimensionEffects(event);
        HeartClientSetup.registerDimensionEffects(event);
        CrawlersClientSetup.registerDimensionEffects(event);
        DriftersClientSetup.registerDimensionEffects(event);
        OrgansClientSetup.registerDimensionEffects(event);
        AbyssClientSetup.registerDimensionEffects(event);
        HorrorsClientSetup.registerDimensionEffects(event);
        TakerClientSetup.registerDimensionEffects(event);
        EndOfTimesClientSetup.registerDimensionEffects(event);
        RelicClientSetup.registerDimensionEffects(event);
        SummonClientSetup.registerDimensionEffects(event);
        OuterClientSetup.registerDimensionEffects(event);
        ServantClientSetup.registerDimensionEffects(event);
        CultClientSetup.registerDimensionEffects(event);
        CampClientSetup.registerDimensionEffects(event);
        OldOneClientSetup.registerDimensionEffects(event);
        SpoilsClientSetup.registerDimensionEffects(event);
    }

    /**
     * RegisterShadersEvent fires on every resource reload, so the sky shader field is set again
     * each time shaders load.
     */
    private void registerShaders(RegisterShadersEvent event) {
        try {
            // The shader is compiled from the resources under the "binding" namespace with a
            // position-only vertex format; the callback stores the finished instance in the sky
            // class's static field for its renderer to use.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("binding", "eot_sky"),
                            DefaultVertexFormat.POSITION),
                    shader -> EndOfTimesSky.skyShader = shader);
        } catch (IOException e) {
            // ShaderInstance throws IOException when its definition or programs cannot be read;
            // loading carries on without it rather than stopping the resource reload.
            BindingMod.LOGGER.error("Couldn't load the End of Times sky shader - falling back to the textured sky", e);
            // Clearing the field means a shader left from an earlier successful load is not kept
            // after a failed reload, so the sky code sees null and takes its other path.
            EndOfTimesSky.skyShader = null;
        }
    }

    /**
     * Links each particle type to a provider; registerSpriteSet hands the provider the sprites
     * listed in that particle's definition file.
     */
    private void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.EYE_APPARITION.get(), EyeApparitionParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLOOD.get(), BloodParticle.Provider::new);
        // The drip type shares the blood particle class but uses its separate provider.
        event.registerSpriteSet(ModParticles.BLOOD_DRIP.get(), BloodParticle.DripProvider::new);
        event.registerSpriteSet(ModParticles.RITUAL_MOTE.get(), RitualMoteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DEEP_MOTE.get(), DeepMoteParticle.Provider::new);
        // Feature setups register their particle providers after the core ones.
        RealmClientSetup.registerParticles(event);
        FleshClientSetup.registerParticles(event);
        GearClientSetup.registerParticles(event);
        HeartClientSetup.registerParticles(event);
        CrawlersClientSetup.registerParticles(event);
        DriftersClientSetup.registerParticles(event);
        OrgansClientSetup.registerParticles(event);
        AbyssClientSetup.registerParticles(event);
        HorrorsClientSetup.registerParticles(event);
        TakerClientSetup.registerParticles(event);
        CorpseClientSetup.registerParticles(event);
        AnatomyTableClientSetup.registerParticles(event);
        DisguiseClientSetup.registerParticles(event);
        PowersClientSetup.registerParticles(event);
        FleshTierClientSetup.registerParticles(event);
        ThrallClientSetup.registerParticles(event);
        EndOfTimesClientSetup.registerParticles(event);
        RelicClientSetup.registerParticles(event);
        SummonClientSetup.registerParticles(event);
        OuterClientSetup.registerParticles(event);
        ServantClientSetup.registerParticles(event);
        CultClientSetup.registerParticles(event);
        CampClientSetup.registerParticles(event);
        OldOneClientSetup.registerParticles(event);
        SpoilsClientSetup.registerParticles(event);
    }

    /**
     * Gives the two core fluid types their client look: textures, tint, fog colour and fog
     * distance. Feature setups then register their own fluids and other client extensions.
     */
    private void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One anonymous extension per fluid type; the second argument ties it to the registered
        // blood fluid type.
        event.registerFluidType(
                new IClientFluidTypeExtensions() {
                    // The vanilla water textures are reused and coloured by the tint, so no fluid
                    // textures of this mod are needed.
                    private static final ResourceLocation STILL = ResourceLocation.withDefaultNamespace("block/water_still");
                    private static final ResourceLocation FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");
                    private static final ResourceLocation OVERLAY = ResourceLocation.withDefaultNamespace("block/water_overlay");

                    @Override
                    public ResourceLocation getStillTexture() {
                        return STILL;
                    }

                    @Override
                    public ResourceLocation getFlowingTexture() {
                        return FLOW;
                    }

                    @Override
                    public ResourceLocation getOverlayTexture() {
                        return OVERLAY;
                    }

                    @Override
                    public int getTintColor() {
                        // ARGB: the top byte is alpha, so FF gives a fully opaque tint multiplied
                        // over the grey water textures.
                        return 0xFF8A0C14;
                    }

                    @Override
                    public Vector3f modifyFogColor(
                            Camera camera,
                            float partialTick,
                            ClientLevel level,
                            int renderDistance,
                            float darkenWorldAmount,
                            Vector3f fluidFogColor) {
                        // Replaces the incoming fluid fog colour entirely; the components are red,
                        // green and blue between 0 and 1.
                        return new Vector3f(0.30f, 0.02f, 0.04f);
                    }

                    @Override
                    public void modifyFogRender(
                            Camera camera,
                            FogRenderer.FogMode mode,
                            float renderDistance,
                            float partialTick,
                            float nearDistance,
                            float farDistance,
                            FogShape shape) {
                        // Ignores the near and far distances passed in and fixes the fog to start
                        // at the camera and end three blocks away, so sight inside the fluid is
                        // cut very short.
                        RenderSystem.setShaderFogStart(0);
                        RenderSystem.setShaderFogEnd(3);
                    }
                },
                ModFluids.BLOOD_TYPE.get());
        // Same pattern for the ichor fluid type, with its own colour and a slightly longer fog
        // range.
        event.registerFluidType(
                new IClientFluidTypeExtensions() {
                    private static final ResourceLocation STILL = ResourceLocation.withDefaultNamespace("block/water_still");
                    private static final ResourceLocation FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");
                    private static final ResourceLocation OVERLAY =
                            ResourceLocation.withDefaultNamespace("block/water_overlay");

                    @Override
                    public ResourceLocation getStillTexture() {
                        return STILL;
                    }

                    @Override
                    public ResourceLocation getFlowingTexture() {
                        return FLOW;
                    }

                    @Override
                    public ResourceLocation getOverlayTexture() {
                        return OVERLAY;
                    }

                    @Override
                    public int getTintColor() {
                        // Alpha byte E0 is 224 of 255, so this tint is a little translucent where
                        // the blood one is opaque.
                        return 0xE01E4A24;
                    }

                    @Override
                    public Vector3f modifyFogColor(
                            Camera camera,
                            float partialTick,
                            ClientLevel level,
                            int renderDistance,
                            float darkenWorldAmount,
                            Vector3f fluidFogColor) {
                        // A dark green fog colour; the value passed in is ignored as with blood.
                        return new Vector3f(0.06f, 0.17f, 0.07f);
                    }

                    @Override
                    public void modifyFogRender(
                            Camera camera,
                            FogRenderer.FogMode mode,
                            float renderDistance,
                            float partialTick,
                            float nearDistance,
                            float farDistance,
                            FogShape shape) {
                        // Ichor fog ends four blocks out against three for blood.
                        RenderSystem.setShaderFogStart(0);
                        RenderSystem.setShaderFogEnd(4);
                    }
                },
                ModFluids.ICHOR_TYPE.get());
        // Feature setups register their own client extensions with the same event.
        RealmClientSetup.registerClientExtensions(event);
        FleshClientSetup.registerClientExtensions(event);
        GearClientSetup.registerClientExtensions(event);
        HeartClientSetup.registerClientExtensions(event);
        CrawlersClientSetup.registerClientExtensions(event);
        DriftersClientSetup.registerClientExtensions(event);
        OrgansClientSetup.registerClientExtensions(event);
        AbyssClientSetup.registerClientExtensions(event);
        HorrorsClientSetup.registerClientExtensions(event);
        TakerClientSetup.registerClientExtensions(event);
        CorpseClientSetup.registerClientExtensions(event);
        AnatomyTableClientSetup.registerClientExtensions(event);
        DisguiseClientSetup.registerClientExtensions(event);
        PowersClientSetup.registerClientExtensions(event);
        FleshTierClientSetup.registerClientExtensions(event);
        ThrallClientSetup.registerClientExtensions(event);
        EndOfTimesClientSetup.registerClientExtensions(event);
        RelicClientSetup.registerClientExtensions(event);
        SummonClientSetup.registerClientExtensions(event);
        OuterClientSetup.registerClientExtensions(event);
        ServantClientSetup.registerClientExtensions(event);
        CultClientSetup.registerClientExtensions(event);
        CampClientSetup.registerClientExtensions(event);
        OldOneClientSetup.registerClientExtensions(event);
        SpoilsClientSetup.registerClientExtensions(event);
    }

    /**
     * Key mappings must be registered in this event to appear in the controls menu and be saved to
     * the options file; only the setups from Corpse onward add any.
     */
    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        CorpseClientSetup.registerKeyMappings(event);
        AnatomyTableClientSetup.registerKeyMappings(event);
        DisguiseClientSetup.registerKeyMappings(event);
        PowersClientSetup.registerKeyMappings(event);
        FleshTierClientSetup.registerKeyMappings(event);
        ThrallClientSetup.registerKeyMappings(event);
        EndOfTimesClientSetup.registerKeyMappings(event);
        RelicClientSetup.registerKeyMappings(event);
        SummonClientSetup.registerKeyMappings(event);
        OuterClientSetup.registerKeyMappings(event);
        ServantClientSetup.registerKeyMappings(event);
        CultClientSetup.registerKeyMappings(event);
        CampClientSetup.registerKeyMappings(event);
        OldOneClientSetup.registerKeyMappings(event);
        SpoilsClientSetup.registerKeyMappings(event);
    }

    /**
     * HUD layers drawn each frame; the ids must be unique among registered layers.
     */
    private void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Above all draws the glitch layer after every vanilla HUD element, so it covers the whole
        // HUD.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("binding", "glitch"),
                GlitchOverlay::render);
        // Below all draws the body layer before every vanilla HUD element, so the hotbar and other
        // HUD parts appear on top of it.
        event.registerBelowAll(
                ResourceLocation.fromNamespaceAndPath("binding", "body"),
                BodyOverlay::render);
        // Feature setups add their own layers after these two, so their order relative to each
        // other follows these calls.
        CorpseClientSetup.registerGuiLayers(event);
        AnatomyTableClientSetup.registerGuiLayers(event);
        DisguiseClientSetup.registerGuiLayers(event);
        PowersClientSetup.registerGuiLayers(event);
        FleshTierClientSetup.registerGuiLayers(event);
        ThrallClientSetup.registerGuiLayers(event);
        EndOfTimesClientSetup.registerGuiLayers(event);
        RelicClientSetup.registerGuiLayers(event);
        SummonClientSetup.registerGuiLayers(event);
        OuterClientSetup.registerGuiLayers(event);
        ServantClientSetup.registerGuiLayers(event);
        CultClientSetup.registerGuiLayers(event);
        CampClientSetup.registerGuiLayers(event);
        OldOneClientSetup.registerGuiLayers(event);
        SpoilsClientSetup.registerGuiLayers(event);
    }

    /**
     * Block colour handlers come only from the feature setups; the core registers none of its own.
     */
    private void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        RealmClientSetup.registerBlockColors(event);
        FleshClientSetup.registerBlockColors(event);
        GearClientSetup.registerBlockColors(event);
        HeartClientSetup.registerBlockColors(event);
        CrawlersClientSetup.registerBlockColors(event);
        DriftersClientSetup.registerBlockColors(event);
        OrgansClientSetup.registerBlockColors(event);
        AbyssClientSetup.registerBlockColors(event);
        HorrorsClientSetup.registerBlockColors(event);
        TakerClientSetup.registerBlockColors(event);
        CorpseClientSetup.registerBlockColors(event);
        AnatomyTableClientSetup.registerBlockColors(event);
        DisguiseClientSetup.registerBlockColors(event);
        PowersClientSetup.registerBlockColors(event);
        FleshTierClientSetup.registerBlockColors(event);
        ThrallClientSetup.registerBlockColors(event);
        EndOfTimesClientSetup.registerBlockColors(event);
        RelicClientSetup.registerBlockColors(event);
        SummonClientSetup.registerBlockColors(event);
        OuterClientSetup.registerBlockColors(event);
        ServantClientSetup.registerBlockColors(event);
        CultClientSetup.registerBlockColors(event);
        CampClientSetup.registerBlockColors(event);
        OldOneClientSetup.registerBlockColors(event);
        SpoilsClientSetup.registerBlockColors(event);
    }

    /**
     * Item colour handlers are called per tint index of the item model's layers.
     */
    private void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint index 1 gets the stack's liquid colour with alpha forced opaque by the OR, so a
        // stored colour of 0x3F76E4 becomes 0xFF3F76E4; every other layer gets white, which leaves
        // it untinted.
        event.register(
                (stack, tintIndex) -> tintIndex == 1 ? 0xFF000000 | BindingPotionItem.getLiquidColor(stack) : 0xFFFFFFFF,
                ModItems.BINDING_POTION.get());
        // Feature setups register their item colour handlers next.
        RealmClientSetup.registerItemColors(event);
        FleshClientSetup.registerItemColors(event);
        GearClientSetup.registerItemColors(event);
        HeartClientSetup.registerItemColors(event);
        CrawlersClientSetup.registerItemColors(event);
        DriftersClientSetup.registerItemColors(event);
        OrgansClientSetup.registerItemColors(event);
        AbyssClientSetup.registerItemColors(event);
        HorrorsClientSetup.registerItemColors(event);
        TakerClientSetup.registerItemColors(event);
        CorpseClientSetup.registerItemColors(event);
        AnatomyTableClientSetup.registerItemColors(event);
        DisguiseClientSetup.registerItemColors(event);
        PowersClientSetup.registerItemColors(event);
        FleshTierClientSetup.registerItemColors(event);
        ThrallClientSetup.registerItemColors(event);
        EndOfTimesClientSetup.registerItemColors(event);
        RelicClientSetup.registerItemColors(event);
        SummonClientSetup.registerItemColors(event);
        OuterClientSetup.registerItemColors(event);
        ServantClientSetup.registerItemColors(event);
        CultClientSetup.registerItemColors(event);
        CampClientSetup.registerItemColors(event);
        OldOneClientSetup.registerItemColors(event);
        SpoilsClientSetup.registerItemColors(event);
    }

    /**
     * Runs once client setup begins, after registries are filled, so items can be looked up here.
     */
    private void clientSetup(FMLClientSetupEvent event) {
        // Client setup handlers run in parallel across mods; ItemProperties and Sheets are not
        // safe for that, so the work is queued to run on the main thread.
        event.enqueueWork(() -> {
            // Bow pull animation.
            registerBowProperties(ModItems.SIGILITE_BOW.get());
            registerBowProperties(ModItems.CLOUD_RESIN_BOW.get());
            // `lit` swaps the lantern model to its glowing variant.
            ItemProperties.register(
                    ModItems.LANTERN_OF_HOPE.get(),
                    ResourceLocation.fromNamespaceAndPath("binding", "lit"),
                    (stack, level, entity, seed) -> LanternOfHopeItem.isLit(stack) ? 1.0F : 0.0F);
            // `blood` is the fill fraction of a 1000-unit tank.
            ItemProperties.register(
                    ModItems.SYRINGE_DAGGER.get(),
                    ResourceLocation.fromNamespaceAndPath("binding", "blood"),
                    (stack, level, entity, seed) -> SyringeDaggerItem.getBlood(stack) / 1000f);
            // The heart beats on an 18-tick cycle: the beat model shows on ticks 0, 1 and 4.
            ItemProperties.register(
                    ModItems.HEART.get(),
                    ResourceLocation.fromNamespaceAndPath("binding", "beat"),
                    (stack, level, entity, seed) -> {
                        // The level argument can be null, for example when an item is drawn in a
                        // GUI, so it falls back to the client's current level; with no world
                        // loaded there is no clock and the property stays 0.
                        ClientLevel lvl = level != null ? level : Minecraft.getInstance().level;
                        if (lvl == null) return 0.0F;
                        // Game time 40 gives phase 4 and the beat model, while 41 gives phase 5
                        // and the rest model.
                        long phase = lvl.getGameTime() % 18L;
                        boolean down = phase > 1L && phase != 4L;
                        return down ? 0.0F : 1.0F;
                    });
            // `cast` is set while the grapple is in hand and its player has a hook out;
            // the offhand only counts when the main hand holds no grapple.
            ItemProperties.register(
                    ModItems.TENTACLE_GRAPPLE.get(),
                    ResourceLocation.fromNamespaceAndPath("binding", "cast"),
                    (stack, level, entity, seed) -> {
                        // Only players can have a hook out, so a grapple held by any other entity,
                        // or shown with no entity, reads 0.
                        if (!(entity instanceof Player player)) return 0.0F;
                        // Compares the stack object itself, not just its item, so another grapple
                        // stack in the inventory does not count as held.
                        boolean held = player.getMainHandItem() == stack
                                || (player.getOffhandItem() == stack
                                        && !(player.getMainHandItem().getItem() instanceof TentacleGrappleItem));
                        // Both the held check and a live hook for that player are needed; a hook
                        // out while the grapple sits in a slot that does not count leaves the
                        // model uncast.
                        return held && TentacleHookEntity.of(player) != null ? 1.0F : 0.0F;
                    });
            // Adds the cloud wood type's materials to the sheets used for signs, so its signs have
            // textures to render with.
            Sheets.addWoodType(ModWoodTypes.CLOUD);
            // Feature client setups run inside the same queued task, so they also run on the main
            // thread and after the core item properties.
            RealmClientSetup.clientSetup(event);
            FleshClientSetup.clientSetup(event);
            GearClientSetup.clientSetup(event);
            HeartClientSetup.clientSetup(event);
            CrawlersClientSetup.clientSetup(event);
            DriftersClientSetup.clientSetup(event);
            OrgansClientSetup.clientSetup(event);
            AbyssClientSetup.clientSetup(event);
            HorrorsClientSetup.clientSetup(event);
            TakerClientSetup.clientSetup(event);
            CorpseClientSetup.clientSetup(event);
            AnatomyTableClientSetup.clientSetup(event);
            DisguiseClientSetup.clientSetup(event);
            PowersClientSetup.clientSetup(event);
            FleshTierClientSetup.clientSetup(event);
            ThrallClientSetup.clientSetup(event);
            EndOfTimesClientSetup.clientSetup(event);
            RelicClientSetup.clientSetup(event);
            SummonClientSetup.clientSetup(event);
            OuterClientSetup.clientSetup(event);
            ServantClientSetup.clientSetup(event);
            CultClientSetup.clientSetup(event);
            CampClientSetup.clientSetup(event);
            OldOneClientSetup.clientSetup(event);
            SpoilsClientSetup.clientSetup(event);
        });
    }

    /**
     * Gives a bow item the same two properties vanilla bows use, so bow models with pulling
     * overrides can be reused for it.
     */
    private static void registerBowProperties(Item bow) {
        // The property names are in the default namespace to match the names that vanilla bow
        // model overrides check.
        ItemProperties.register(
                bow,
                ResourceLocation.withDefaultNamespace("pull"),
                (stack, level, entity, seed) -> {
                    // Reads 0 unless this exact stack is the one being used, so a second bow
                    // elsewhere does not animate.
                    if (entity == null || entity.getUseItem() != stack) return 0.0F;
                    // Ticks since the draw began, over 20: a use duration of 72000 with 71990
                    // ticks left gives 10 ticks and 0.5; it reaches 1.0 after 20 ticks and keeps
                    // rising while held.
                    return (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0F;
                });
        // Separate on/off flag for whether this stack is being drawn, which bow models use to
        // switch to the pulling models at all.
        ItemProperties.register(
                bow,
                ResourceLocation.withDefaultNamespace("pulling"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1.0F : 0.0F);
    }
}
