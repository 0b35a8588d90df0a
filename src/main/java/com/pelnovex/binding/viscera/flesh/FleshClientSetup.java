/*
 * Client-side look of the Viscera fluids. During client setup both bile fluids and both plasma
 * fluids go into the translucent render layer. When client extensions are registered, bile and
 * plasma each get a LiquidLook built from a texture name, a tint, a fog colour and a fog end
 * distance. That object then supplies the still and flowing textures, the tint and the fog
 * whenever the camera is inside that fluid.
 */
package com.pelnovex.binding.viscera.flesh;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Client-side registrations.
 */
public final class FleshClientSetup {

    private FleshClientSetup() {
    }

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    }

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    }

    public static void clientSetup(FMLClientSetupEvent event) {
        // Fluid blocks are invisible without an explicit render layer; everything is translucent.
        ItemBlockRenderTypes.setRenderLayer(VisceraFluids.BILE.get(), RenderType.translucent());
        ItemBlockRenderTypes.setRenderLayer(VisceraFluids.FLOWING_BILE.get(), RenderType.translucent());
        ItemBlockRenderTypes.setRenderLayer(VisceraFluids.PLASMA.get(), RenderType.translucent());
        ItemBlockRenderTypes.setRenderLayer(VisceraFluids.FLOWING_PLASMA.get(), RenderType.translucent());
    }

    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
    }

    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
    }

    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    }

    public static void registerParticles(RegisterParticleProvidersEvent event) {
    }

    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The tint is ARGB; its alpha of 0xDC leaves bile a little less opaque than fully solid,
        // while plasma's 0xB4 makes it clearer. The fog ends at 2.5 blocks in bile and at 7 in
        // plasma.
        event.registerFluidType(
                new LiquidLook("bile", 0xDCFFFFFF, new Vector3f(0.34f, 0.38f, 0.06f), 2.5f),
                VisceraFluids.BILE_TYPE.get());
        event.registerFluidType(
                new LiquidLook("plasma", 0xB4FFFFFF, new Vector3f(0.78f, 0.58f, 0.26f), 7f),
                VisceraFluids.PLASMA_TYPE.get());
    }

    public static void registerClientEvents() {
    }

    /**
     * One fixed fluid appearance; every getter returns values set in the constructor, and the
     * current camera, level and partial tick do not change them.
     */
    private static final class LiquidLook implements IClientFluidTypeExtensions {
        private final ResourceLocation still;
        private final ResourceLocation flow;
        private final int tint;
        private final Vector3f fog;
        private final float fogEnd;

        LiquidLook(String name, int tint, Vector3f fog, float fogEnd) {
            // With name "bile" these become binding:block/bile_still and binding:block/bile_flow,
            // sprite ids in the block atlas.
            this.still = ResourceLocation.fromNamespaceAndPath("binding", "block/" + name + "_still");
            this.flow = ResourceLocation.fromNamespaceAndPath("binding", "block/" + name + "_flow");
            this.tint = tint;
            this.fog = fog;
            this.fogEnd = fogEnd;
        }

        @Override
        public ResourceLocation getStillTexture() {
            return still;
        }

        @Override
        public ResourceLocation getFlowingTexture() {
            return flow;
        }

        @Override
        public int getTintColor() {
            return tint;
        }

        @Override
        public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                       float darkenWorldAmount, Vector3f fluidFogColor) {
            // A new vector is returned each call, so whatever the fog code does to it leaves the
            // stored colour unchanged.
            return new Vector3f(fog);
        }

        @Override
        public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick,
                                    float nearDistance, float farDistance, FogShape shape) {
            // Short, dense fog: submerged, the view ends at fogEnd whatever the render distance.
            RenderSystem.setShaderFogStart(0f);
            // Mode, shape and the incoming near and far distances are ignored; both fog bounds are
            // simply overwritten.
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }
}
