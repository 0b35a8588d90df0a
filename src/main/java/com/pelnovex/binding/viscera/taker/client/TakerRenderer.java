package com.pelnovex.binding.viscera.taker.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.taker.ArmMotion;
import com.pelnovex.binding.viscera.taker.TakerEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Taker's arm, its wound and the lantern it holds.
 *
 * All animation is a function of {@code tickCount + partialTick} and of
 * {@link ArmMotion}, with no randomness. The arm is lit by the world's light
 * rather than fullbright.
 */
public class TakerRenderer extends EntityRenderer<TakerEntity> {

  private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath(
      "binding", "textures/entity/taker.png");
  private static final ResourceLocation WOUND = ResourceLocation.fromNamespaceAndPath(
      "binding", "textures/entity/taker_wound.png");
  private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
      "binding", "textures/entity/taker_glow.png");

  /** Lowest block light of the skin. */
  private static final int PALE = 6;

  private final ItemRenderer items;
  private final BlockRenderDispatcher blocks;

  /** Reused across frames. */
  private final ArmMotion motion = new ArmMotion();

  public TakerRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.shadowRadius = 0.0F;
    this.items = context.getItemRenderer();
    this.blocks = context.getBlockRenderDispatcher();
  }

  @Override
  public void render(TakerEntity taker, float yaw, float partialTick,
                     PoseStack pose, MultiBufferSource buffers, int light) {
    // Every call passes the one ArmMotion shared by all Takers this renderer draws.
    ArmMotion m = taker.motion(motion, partialTick);
    Level level = taker.level();
    // Ticks plus the partial tick, so animation runs smoothly between ticks.
    float time = taker.tickCount + partialTick;

    // World light, looked up per vertex around the taker's position.
    Light lighting = new Light(level, taker.position());

    PoseStack.Pose p = pose.last();

    // The wound's rim wears the texture of the block at the anchor.
    BlockState flesh = level.getBlockState(taker.anchor());
    // Skipped while closed, or when the anchor is air and has no texture to borrow.
    if (m.open > 0.0F && !flesh.isAir()) {
      // Its UV bounds within the block atlas, so the rim samples only this sprite.
      TextureAtlasSprite sprite = this.blocks.getBlockModelShaper().getParticleIcon(flesh);
      ArmMesh.woundOutside(m, sink(p, buffers.getBuffer(
          RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)), lighting, 0),
          new float[]{sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1()});
    }

    ArmMesh.woundInside(m, sink(p, buffers.getBuffer(RenderType.entityCutout(WOUND)), lighting, 0));

    // No culling, so the back faces of the arm show; PALE keeps the skin at block light 6 or above
    // in darkness.
    ArmMesh.skin(m, sink(p, buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN)), lighting, PALE));

    if (m.open > 0.0F) {
      // The pulse factor runs from 0.5 to 1.0 over about 30 ticks; fully open at its peak, red is
      // 0.8, channel 204.
      float glow = m.open * (0.75F + 0.25F * Mth.sin(time * 0.21F));
      // Fullbright, pulsing red glow inside the open wound.
      ArmMesh.woundGlow(m, sink(p, buffers.getBuffer(RenderType.eyes(WOUND)), null, 0),
          color(0.80F * glow, 0.13F * glow, 0.09F * glow));
    }

    ItemStack held = taker.held();
    if (!held.isEmpty() && m.lamp > 0.01F && m.visible) {
      lantern(taker, m, held, time, pose, buffers);
    }

    // With shadowRadius 0, this adds no shadow.
    super.render(taker, yaw, partialTick, pose, buffers, light);
  }

  /**
   * Draws the held lantern facing the camera, swaying, with a glow that fades
   * out as the camera comes close.
   */
  private void lantern(TakerEntity taker, ArmMotion m, ItemStack held, float time,
                       PoseStack pose, MultiBufferSource buffers) {
    pose.pushPose();
    pose.translate(m.lantern[0], m.lantern[1], m.lantern[2]);
    // Turns the lantern to face the camera.
    pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
    // A gentle sway.
    pose.mulPose(Axis.ZP.rotation(0.12F * Mth.sin(time * 0.13F)));
    pose.scale(1.15F, 1.15F, 1.15F);
    // Applied after scaling and turning, so the drop is about 0.144 blocks along the camera's
    // down.
    pose.translate(0.0F, -0.125F, 0.0F);
    // 15728880 is packed full block and sky light, so the lantern is fullbright.
    this.items.renderStatic(held, ItemDisplayContext.GROUND, 15728880,
        OverlayTexture.NO_OVERLAY, pose, buffers, taker.level(), taker.getId());
    pose.popPose();

    Vec3 at = taker.position().add(m.lantern[0], m.lantern[1], m.lantern[2]);
    double near = at.distanceTo(this.entityRenderDispatcher.camera.getPosition());
    float flicker = 0.88F + 0.08F * Mth.sin(time * 0.9F) + 0.04F * Mth.sin(time * 2.3F + 1.0F);
    // Full glow at 4 blocks or more, none at 1 block or less; at 2.5 blocks the factor is 0.5.
    // Flicker stays between 0.76 and 1.0.
    float g = m.lamp * Mth.clamp((float) (near - 1.0D) / 3.0F, 0.0F, 1.0F) * flicker;
    if (g <= 0.01F) return;

    // An inner and an outer halo.
    halo(pose, buffers, m.lantern, 1.8F, color(1.00F * g, 0.78F * g, 0.42F * g));
    halo(pose, buffers, m.lantern, 3.6F, color(0.45F * g, 0.30F * g, 0.14F * g));
  }

  private void halo(PoseStack pose, MultiBufferSource buffers, float[] at, float size, int argb) {
    pose.pushPose();
    pose.translate(at[0], at[1], at[2]);
    pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
    PoseStack.Pose p = pose.last();
    VertexConsumer vc = buffers.getBuffer(RenderType.eyes(GLOW));
    float h = size * 0.5F;
    // Corners go counter-clockwise seen from +z, matching the +z normal; v is flipped so the
    // texture stands upright.
    corner(vc, p, -h, -h, 0.0F, 1.0F, argb);
    corner(vc, p, h, -h, 1.0F, 1.0F, argb);
    corner(vc, p, h, h, 1.0F, 0.0F, argb);
    corner(vc, p, -h, h, 0.0F, 0.0F, argb);
    pose.popPose();
  }

  private static void corner(VertexConsumer vc, PoseStack.Pose p,
                             float x, float y, float u, float v, int argb) {
    vc.addVertex(p, x, y, 0.0F).setColor(argb).setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(p, 0.0F, 0.0F, 1.0F);
  }

  private static int color(float r, float g, float b) {
    // Always opaque; color(1.0, 0.78, 0.42) gives 0xFFFFC76B.
    return 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
  }

  private static int channel(float f) {
    // Clamped so values above 1 or below 0 cannot spill into a neighbouring channel.
    return Mth.clamp(Math.round(f * 255.0F), 0, 255);
  }

  /**
   * Feeds mesh vertices into a vertex consumer; a null light means fullbright.
   */
  private static ArmSink sink(PoseStack.Pose pose, VertexConsumer vc, Light light, int least) {
    return (x, y, z, u, v, argb, nx, ny, nz, lamp) ->
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light == null ? 15728880 : light.at(x, y, z, nx, ny, nz, lamp, least))
            .setNormal(pose, nx, ny, nz);
  }

  /**
   * Per-vertex world light. The block light is raised to at least {@code least}
   * and to the lantern's glow; sky light is kept. Lookups are cached per block.
   */
  private static final class Light {
    private final Level level;
    private final Vec3 origin;
    /**
     * A new Light is made per render call, so the cache lasts one frame.
     */
    private final Map<Long, Integer> cache = new HashMap<>();

    Light(Level level, Vec3 origin) {
      this.level = level;
      this.origin = origin;
    }

    /**
     * Coordinates are relative to origin.
     */
    int at(float x, float y, float z, float nx, float ny, float nz, float lamp, int least) {
      // Nudged along the normal, so a vertex on a face samples the block in front of it.
      BlockPos pos = BlockPos.containing(
          origin.x + x + nx * 0.3D, origin.y + y + ny * 0.3D, origin.z + z + nz * 0.3D);
      // Vertices in the same block share one lookup.
      int world = cache.computeIfAbsent(pos.asLong(), key -> LevelRenderer.getLightColor(level, pos));
      // World 3, least 6 and lamp 0.5 give max(3, 6, 8) = 8.
      int block = Math.max(Math.max(LightTexture.block(world), least), Math.round(lamp * 15.0F));
      // Sky light passes through unchanged.
      return LightTexture.pack(block, LightTexture.sky(world));
    }
  }

  @Override
  public ResourceLocation getTextureLocation(TakerEntity taker) {
    return SKIN;
  }
}
