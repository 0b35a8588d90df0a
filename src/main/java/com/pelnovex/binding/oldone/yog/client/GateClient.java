package com.pelnovex.binding.oldone.yog.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.Immediate;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.yog.GateSounds;
import com.pelnovex.binding.oldone.yog.KeyholeEntity;
import com.pelnovex.binding.oldone.yog.YogBody;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client side of The Gate.
 *
 * <p>Gate bodies and keyholes are queued during entity rendering and drawn
 * together after the weather stage, then the queues are emptied. Keyholes also
 * draw drifting particles while the player is in the End of Times, and the
 * nearest keyhole hums while a gate key is held.
 */
public final class GateClient {

  private GateClient() {}

  private static final ResourceLocation KEYHOLE = tex("keyhole");
  private static final ResourceLocation KEYHOLE_RING = tex("keyhole_ring");
  private static final ResourceLocation SHADOW = tex("shadow");

  private static final List<YogBody> GATES = new ArrayList<>();
  private static final List<Float> GATE_TICKS = new ArrayList<>();
  private static final List<KeyholeEntity> KEYHOLES = new ArrayList<>();

  private static ResourceLocation tex(String name) {
    return ResourceLocation.fromNamespaceAndPath("binding",
        "textures/entity/gatekeeper/" + name + ".png");
  }

  static void gateLater(YogBody yog, float partialTick) {
    GATES.add(yog);
    GATE_TICKS.add(partialTick);
  }

  static void keyholeLater(KeyholeEntity keyhole) {
    KEYHOLES.add(keyhole);
  }

  public static void onRenderStage(RenderLevelStageEvent event) {
    if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
      GATES.clear();
      GATE_TICKS.clear();
      KEYHOLES.clear();
      return;
    }
    // Everything queued this frame is drawn after the weather, then the queues
    // are emptied so nothing carries over to the next frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
        || (GATES.isEmpty() && KEYHOLES.isEmpty())) {
      return;
    }
    Minecraft.getInstance();
    Camera camera = event.getCamera();
    Vec3 cam = camera.getPosition();
    MultiBufferSource.BufferSource buffers = Immediate.buffers();
    boolean pack = Glow.pack();

    for (int k = 0; k < GATES.size(); k++) {
      YogBody yog = GATES.get(k);
      float pt = GATE_TICKS.get(k);
      Vec3 base = yog.getPosition(pt);
      PoseStack pose = new PoseStack();
      pose.translate(base.x - cam.x, base.y - cam.y, base.z - cam.z);
      YogRenderer.gate(yog, pose.last(), buffers, pt, base, pack);
    }

    float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    for (KeyholeEntity keyhole : KEYHOLES) {
      keyhole(keyhole, buffers, cam, pt, pack);
    }

    buffers.endBatch(GateRenderTypes.shade(SHADOW));
    buffers.endBatch(Glow.type(YogRenderer.ELSEWHERE));
    buffers.endBatch(Glow.type(YogRenderer.GATE));
    buffers.endBatch(Glow.type(KEYHOLE));
    buffers.endBatch(Glow.type(KEYHOLE_RING));
    GATES.clear();
    GATE_TICKS.clear();
    KEYHOLES.clear();
  }

  /**
   * Draws a keyhole on both sides of its stone: a dark shadow just behind, the
   * glowing keyhole, and two ring discs, the larger one turning slowly.
   */
  private static void keyhole(KeyholeEntity keyhole, MultiBufferSource buffers, Vec3 cam,
      float pt, boolean pack) {
    Vec3 mid = keyhole.middle();
    Vec3 f = keyhole.facing();
    Vec3 right = new Vec3(-f.z, 0.0, f.x);
    Vec3 up = new Vec3(0.0, 1.0, 0.0);
    float time = keyhole.tickCount + pt;
    // Pulses faster and shines brighter as a key holder comes near.
    float near = keyNear(keyhole);
    float pulse = 0.72f + 0.28f * Mth.sin(time * (0.08f + 0.12f * near));
    float bright = pulse * (0.75f + 0.6f * near);

    PoseStack pose = new PoseStack();
    pose.translate(mid.x - cam.x, mid.y - cam.y, mid.z - cam.z);
    PoseStack.Pose p = pose.last();
    for (int side = 0; side < 2; side++) {
      double out = side == 0 ? 1.90 : -1.72;
      Vec3 c = f.scale(out);
      // Dark shadow, set slightly behind the glow.
      quad(buffers.getBuffer(GateRenderTypes.shade(SHADOW)), p,
          c.subtract(f.scale(side == 0 ? 0.02 : -0.02)), right, up,
          6.6f, 0.0f, 0.0f, 0.0f, 0.9f, 0.0f, pack);
      // The keyhole itself, warm gold.
      quad(buffers.getBuffer(Glow.type(KEYHOLE)), p, c,
          right, up, 4.4f, 1.0f * bright, 0.78f * bright, 0.42f * bright, 1.0f, 0.0f, pack);
      // A gold ring disc, and a larger violet one in front of it that turns.
      VertexConsumer ring = buffers.getBuffer(Glow.type(KEYHOLE_RING));
      quad(ring, p, c, right, up, 4.4f, 1.0f * bright, 0.78f * bright, 0.42f * bright,
          1.0f, 0.0f, pack);
      quad(ring, p, c.add(f.scale(side == 0 ? 0.03 : -0.03)), right, up, 4.9f,
          0.55f * bright, 0.32f * bright, 1.0f * bright, 0.7f,
          time * 0.004f * (1.0f + 3.0f * near), pack);
    }
  }

  /** One square quad centred on {@code c}, turned by {@code turn} radians in the right/up plane. */
  private static void quad(VertexConsumer vc, PoseStack.Pose p, Vec3 c, Vec3 right,
      Vec3 up, float half, float r, float g, float b, float a, float turn, boolean pack) {
    double cs = Math.cos(turn) * half;
    double sn = Math.sin(turn) * half;
    Vec3 ax = right.scale(cs).add(up.scale(sn));
    Vec3 ay = up.scale(cs).subtract(right.scale(sn));
    Vec3[] corner = {c.subtract(ax).add(ay), c.add(ax).add(ay),
        c.add(ax).subtract(ay), c.subtract(ax).subtract(ay)};
    float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    for (int k = 0; k < 4; k++) {
      Glow.vertex(vc, p, (float) corner[k].x, (float) corner[k].y, (float) corner[k].z,
          r, g, b, a, uv[k][0], uv[k][1], pack);
    }
  }

  /**
   * How close a player holding a gate key is to the keyhole: 1 within three
   * blocks, falling to 0 at twenty-four, and 0 without a key.
   */
  private static float keyNear(KeyholeEntity keyhole) {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null || !holdsKey(player)) {
      return 0.0f;
    }
    double d = player.position().distanceTo(keyhole.middle());
    return (float) Mth.clamp(1.0 - (d - 3.0) / 21.0, 0.0, 1.0);
  }

  private static boolean holdsKey(LocalPlayer player) {
    return OldOnes.isGateKey(player.getMainHandItem())
        || OldOnes.isGateKey(player.getOffhandItem());
  }

  // ---- keyhole hum ----

  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player == null || mc.level == null || mc.isPaused()
        || mc.level.dimension() != ModDimensions.END_OF_TIMES) {
      stopHum();
      return;
    }
    KeyholeEntity scan = null;
    double scanBest = 40.0 * 40.0;
    for (KeyholeEntity k : mc.level.getEntitiesOfClass(KeyholeEntity.class,
        player.getBoundingBox().inflate(72.0))) {
      if (player.tickCount % 2 == 0) {
        // Every other tick, one dust mote starts 4 to 10 blocks out in front of
        // the keyhole and drifts towards its middle; one in six also brings a
        // reverse-portal particle.
        Vec3 mid = k.middle();
        double a = player.getRandom().nextDouble() * Math.PI * 2.0;
        double e = (player.getRandom().nextDouble() - 0.5) * 2.0;
        double d = 4.0 + player.getRandom().nextDouble() * 6.0;
        Vec3 f = k.facing();
        Vec3 side = new Vec3(-f.z, 0.0, f.x);
        Vec3 from = mid.add(side.scale(Math.cos(a) * d)).add(0.0, Math.sin(a) * d * 0.8, 0.0)
            .add(f.scale(1.5 + Math.abs(e) * 3.0));
        Vec3 v = mid.subtract(from).scale(0.028);
        // One in three motes is gold, the rest violet.
        boolean gold = player.getRandom().nextInt(3) == 0;
        mc.level.addParticle(new DustColorTransitionOptions(
            gold ? new Vector3f(1.0f, 0.80f, 0.35f)
                : new Vector3f(0.62f, 0.40f, 1.00f),
            new Vector3f(0.10f, 0.05f, 0.15f), 0.9f), from.x, from.y, from.z,
            v.x, v.y, v.z);
        if (player.getRandom().nextInt(6) == 0) {
          mc.level.addParticle(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z,
              v.x * 2.0, v.y * 2.0, v.z * 2.0);
        }
      }
      double d = k.middle().distanceToSqr(player.position());
      if (d < scanBest) {
        scanBest = d;
        scan = k;
      }
    }
    // Only the nearest keyhole within 32 blocks hums, and only while a gate key
    // is held.
    if (scan == null || !holdsKey(player) || scanBest >= 32.0 * 32.0) {
      stopHum();
    } else if (hum == null || hum.isStopped() || hum.keyhole != scan) {
      stopHum();
      hum = new Hum(scan);
      mc.getSoundManager().play(hum);
    }
  }

  private static void stopHum() {
    if (hum != null) {
      hum.fade = true;
      if (hum.isStopped()) { // already stopped by the sound engine
        hum = null;
      }
    }
  }

  private static @Nullable Hum hum;

  /**
   * A looping hum placed at a keyhole, louder and higher as a key holder comes
   * near; it fades out once told to.
   */
  private static final class Hum extends AbstractTickableSoundInstance {

    final KeyholeEntity keyhole;
    boolean fade;
    private float level;

    Hum(KeyholeEntity keyhole) {
      super(GateSounds.KEYHOLE_HUM.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
      this.keyhole = keyhole;
      this.looping = true;
      this.delay = 0;
      this.volume = 0.01f;
      Vec3 m = keyhole.middle();
      this.x = m.x;
      this.y = m.y;
      this.z = m.z;
    }

    @Override
    public boolean canStartSilent() {
      return true; // starts almost silent and fades in
    }

    @Override
    public void tick() {
      LocalPlayer player = Minecraft.getInstance().player;
      if (keyhole.isRemoved() || player == null) {
        stop();
        return;
      }
      float near = keyNear(keyhole);
      float want = fade ? 0.0f : 0.25f + 1.35f * near;
      level = Mth.approach(level, want, 0.05f);
      if (fade && level <= 0.0f) {
        stop();
        return;
      }
      volume = Math.max(0.01f, level);
      pitch = 0.9f + 0.2f * near;
    }
  }

}
