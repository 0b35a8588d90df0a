package com.pelnovex.binding.lantern.client;

import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.lantern.LanternGuidePayload;
import com.pelnovex.binding.lantern.LanternParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client side of the Lantern of Hope: the latest guide from the server, the hand's lean and the motes. */
public final class LanternClient {
  private LanternClient() {}

  private static final int WISP_EVERY = 36;
  private static final double WISP_SPEED = 0.6;
  private static final double WISP_RUN = 22;
  /** How many nodes ahead of the nearest one the hand points at. */
  private static final int LEAN_AHEAD = 5;
  private static final double MARK = 32;
  /** Height above a way block at which its point sits. */
  private static final double WAY_HEIGHT = 0.4;

  /** How hard a turn presses against the arm. */
  private static final float LEAN = 0.55F;
  /** Per-tick easing toward the current target. */
  private static final float FOLLOW = 0.18F;

  // 0 idle, 1 guiding along the way; 2 and 3 are the server's other answers.
  private static byte state = 0;
  private static Vec3 goal = Vec3.ZERO;
  private static List<Vec3> way = List.of();

  private static int wispIn;
  /** Progress along {@link #wispPath}; negative between wisps. */
  private static double wispAt = -1;

  private static final List<Vec3> wispPath = new ArrayList<>();
  private static int flare;

  /** Current lean to the holder's right and forward, with last tick's values for interpolation. */
  private static float right;

  private static float rightO;
  private static float forward;
  private static float forwardO;

  /** How brightly the lamp reads; 1.0 while lit without a lead. */
  private static float glow = 1f;

  private static float glowO = 1f;

  public static void guide(LanternGuidePayload p) {
    byte was = state;
    state = p.state();
    goal = new Vec3(p.goal().x(), p.goal().y(), p.goal().z());
    List<Vec3> path = new ArrayList<>(p.path().size());
    // Path entries are packed block positions; each becomes the block's centre, raised WAY_HEIGHT
    // above its floor, so (3, 70, -2) gives (3.5, 70.4, -1.5).
    for (long k : p.path()) {
      BlockPos b = BlockPos.of(k);
      path.add(new Vec3(b.getX() + 0.5, b.getY() + WAY_HEIGHT, b.getZ() + 0.5));
    }
    way = path;
    // The flare restarts only on entering state 2, so repeated state-2 guides do not keep renewing
    // it.
    if (state == 2 && was != 2) {
      flare = 60;
    }
    // Any state but guiding drops a wisp already in flight.
    if (state != 1) wispAt = -1;
  }

  public static void clear() {
    state = 0;
    way = List.of();
    wispAt = -1;
    flare = 0;
  }

  public static boolean guiding() {
    return state == 1;
  }

  /** How far to the holder's right the lamp-hand leans this frame. */
  public static float leanRight(float partial) {
    return Mth.lerp(partial, rightO, right);
  }

  /** How brightly the lamp reads this frame. */
  public static float glow(float partial) {
    return Mth.lerp(partial, glowO, glow);
  }

  /** How far forward the lamp-hand leans this frame: positive ahead, negative back. */
  public static float leanForward(float partial) {
    return Mth.lerp(partial, forwardO, forward);
  }

  /** Client tick: the lean, the glow, the wisps and the goal marker. */
  static void tick() {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    // The previous values are saved before the early return, so while paused or out of a world
    // both lerp ends match and the hand holds still.
    rightO = right;
    forwardO = forward;
    glowO = glow;
    if (player == null || mc.level == null || mc.isPaused()) return;

    boolean lit = LanternOfHopeItem.heldLit(player) != null;
    // Putting the lamp out drops the guide locally; the way and goal stay until the next guide or
    // clear.
    if (!lit) state = 0;

    // Where the lamp wants the hand; the current sway eases toward it.
    float wantRight = 0;
    float wantForward = 0;
    float wantGlow = lit ? 1f : 0f;
    if (lit && state == 1 && !way.isEmpty()) {
      Vec3 eye = player.getEyePosition();
      Vec3 toward = aheadOnWay(player.position()).subtract(eye);
      double flat = toward.horizontalDistance();
      // Below 0.3 blocks of horizontal distance the direction is too unsteady to divide by, so the
      // lean eases back to zero.
      if (flat > 0.3) {
        // Project the direction onto the body's horizontal forward and right axes.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // At yaw 0 forward is +z and right is -x; the right axis is forward turned a quarter turn.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;
        double alongF = toward.x * fx + toward.z * fz;
        double alongR = toward.x * rx + toward.z * rz;
        // Both ratios lie in [-1, 1], so the right lean stays within ±0.55 and the forward lean
        // within ±0.275.
        wantRight = (float) ((alongR / flat) * LEAN);
        wantForward = (float) ((alongF / flat) * LEAN * 0.5);
        // Brighter when the way runs ahead, dimmer when it runs behind.
        wantGlow = (float) (0.72 + 0.4 * Math.max(0, alongF / flat));
      }
    } else if (lit && state == 2) {
      wantGlow = 1.2f;
    } else if (lit && state == 3) {
      wantGlow = 0.85f;
    }
    // Each tick closes 18% of the remaining gap; after 10 ticks about 86% of a step change has
    // been made up.
    right += (wantRight - right) * FOLLOW;
    forward += (wantForward - forward) * FOLLOW;
    glow += (wantGlow - glow) * FOLLOW;

    if (!lit) return;
    RandomSource r = player.getRandom();
    if (state == 1) wisp(player, r);
    mark(player, r);
  }

  /** The way point a few nodes past the one nearest to the player. */
  private static Vec3 aheadOnWay(Vec3 eye) {
    int at = nearestStep(eye);
    // Clamped to the last node, so near the end the hand points at the goal itself; only called
    // while the way is non-empty.
    int end = Math.min(way.size() - 1, at + LEAN_AHEAD);
    return way.get(end);
  }

  private static int nearestStep(Vec3 eye) {
    int best = 0;
    double bestD = Double.MAX_VALUE;
    for (int i = 0; i < way.size(); i++) {
      // Nodes sit WAY_HEIGHT above their blocks, so the position is raised by the same amount
      // before comparing.
      double d = way.get(i).distanceToSqr(eye.x, eye.y + WAY_HEIGHT, eye.z);
      if (d < bestD) {
        bestD = d;
        best = i;
      }
    }
    return best;
  }

  /** Sends a mote running along the way ahead, a new one every {@link #WISP_EVERY} ticks. */
  private static void wisp(LocalPlayer player, RandomSource r) {
    if (wispAt < 0) {
      // The countdown only runs between wisps, so the WISP_EVERY gap counts from the end of the
      // last run; starting from zero, the first wisp leaves at once.
      if (--wispIn > 0 || way.size() < 2) return;
      wispIn = WISP_EVERY;
      // Snapshot the run: from just in front of the player to the end of the way.
      wispPath.clear();
      Vec3 eye = player.getEyePosition();
      Vec3 look = player.getLookAngle();
      wispPath.add(eye.add(look.x * 0.6, -0.45, look.z * 0.6));
      for (int i = nearestStep(player.position()) + 1; i < way.size(); i++) {
        wispPath.add(way.get(i));
      }
      // Past the last node only the start point is left, so no wisp runs and the next try waits a
      // full WISP_EVERY ticks.
      if (wispPath.size() < 2) return;
      wispAt = 0;
    }

    double from = wispAt;
    wispAt += WISP_SPEED;
    double len = 0;
    for (int i = 1; i < wispPath.size(); i++) len += wispPath.get(i).distanceTo(wispPath.get(i - 1));
    // A run is capped at WISP_RUN blocks; at 0.6 a tick a full run lasts 37 ticks.
    double end = Math.min(len, WISP_RUN);
    for (int k = 0; k < 3; k++) {
      // Spread this tick's motes across the stretch just travelled.
      double s = Math.min(end, from + (wispAt - from) * (k + r.nextDouble()) / 3.0);
      Vec3 at = along(s);
      player.level()
          .addParticle(
              LanternParticles.LANTERN_MOTE.get(),
              at.x + (r.nextDouble() - 0.5) * 0.12,
              at.y + (r.nextDouble() - 0.5) * 0.12,
              at.z + (r.nextDouble() - 0.5) * 0.12,
              (r.nextDouble() - 0.5) * 0.01,
              0.004,
              (r.nextDouble() - 0.5) * 0.01);
    }
    if (wispAt >= end) {
      // A small burst where the run ends.
      Vec3 at = along(end);
      for (int k = 0; k < 5; k++) {
        player.level()
            .addParticle(
                LanternParticles.LANTERN_MOTE.get(),
                at.x,
                at.y,
                at.z,
                (r.nextDouble() - 0.5) * 0.06,
                0.01 + r.nextDouble() * 0.03,
                (r.nextDouble() - 0.5) * 0.06);
      }
      wispAt = -1;
    }
  }

  /** The point a distance along the snapshotted run, clamped to its last segment. */
  private static Vec3 along(double d) {
    for (int i = 1; i < wispPath.size(); i++) {
      Vec3 a = wispPath.get(i - 1), b = wispPath.get(i);
      double seg = b.distanceTo(a);
      if (d <= seg || i == wispPath.size() - 1) {
        // The ratio is capped at 1, so a distance past the end stops at the last point, and a
        // zero-length segment yields its start.
        return a.add(b.subtract(a).scale(seg < 1.0E-4 ? 0 : Math.min(1, d / seg)));
      }
      d -= seg;
    }
    return wispPath.get(wispPath.size() - 1);
  }

  private static void mark(LocalPlayer player, RandomSource r) {
    if (state != 1 && state != 2) return;
    // The goal marker is only drawn within MARK (32) blocks of the goal.
    if (goal.distanceToSqr(player.position()) > MARK * MARK) return;
    int every = flare > 0 ? 2 : 6;
    // The flare only counts down while the marker is drawn, so it lasts 60 drawn ticks: motes
    // every 2 ticks, three at a time for the first 20.
    if (flare > 0) flare--;
    if (player.tickCount % every != 0) return;
    int n = flare > 40 ? 3 : 1;
    for (int k = 0; k < n; k++) {
      double a = r.nextDouble() * Math.PI * 2;
      double distance = 0.2 + r.nextDouble() * 0.5;
      player.level()
          .addParticle(
              LanternParticles.LANTERN_MOTE.get(),
              goal.x + Math.cos(a) * distance,
              goal.y + 0.2 + r.nextDouble() * 0.4,
              goal.z + Math.sin(a) * distance,
              0,
              0.02 + r.nextDouble() * 0.02,
              0);
    }
  }
}
