package com.pelnovex.binding.oldone.yog.client;

import com.pelnovex.binding.oldone.yog.GateEntities;
import com.pelnovex.binding.oldone.yog.ThresholdBlocks;
import com.pelnovex.binding.oldone.yog.ThresholdGlowBlock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring for the Gate: entity renderers, threshold block colours, the rim overlay and client events. */
public final class GateClientSetup {

  private GateClientSetup() {}

  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(GateEntities.THRESHOLD_PIECE.get(), ThresholdPieceRenderer::new);
    event.registerEntityRenderer(GateEntities.KEYHOLE.get(), KeyholeRenderer::new);
  }

  // Tint tables for the threshold blocks, indexed by the block's phase.
  private static final int[] GLYPH = {0x221A29, 0xB880FF, 0xFFC24C, 0xEBF5FF, 0x9A4A26};
  private static final int[] VEIN = {0x290D0F, 0x290D0F, 0xFF7A2B, 0xFFE6A8, 0x6A2012};

  /**
   * Tint index 0 of both threshold blocks follows the block state's
   * {@code phase}, clamped to the table; every other tint index stays white.
   */
  public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
    event.register((state, level, pos, tint) -> tint == 0 ? colour(state, GLYPH) : 0xFFFFFF,
        ThresholdBlocks.GLYPH.get());
    event.register((state, level, pos, tint) -> tint == 0 ? colour(state, VEIN) : 0xFFFFFF,
        ThresholdBlocks.VEIN.get());
  }

  private static int colour(BlockState state, int[] table) {
    return table[Math.max(0, Math.min(table.length - 1, state.getValue(ThresholdGlowBlock.PHASE)))];
  }

  public static void registerGuiLayers(RegisterGuiLayersEvent event) {
    event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
        ResourceLocation.fromNamespaceAndPath("binding", "gate_rim"), GateRim::render);
  }

  public static void registerClientEvents() {
    NeoForge.EVENT_BUS.addListener(GateClient::onRenderStage);
    NeoForge.EVENT_BUS.addListener(GateClient::onClientTick);
  }

}
