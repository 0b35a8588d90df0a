/*
 * Records each player's blows on the fight and sends the nearest free chanter after the player
 * whose blows are least answered, then runs each sent chanter through a small per-tick state
 * machine. `tick` first ends reels that are due, then steps every live order in `out`, then may
 * dispatch one new defender, and every 200 ticks prunes the bookkeeping maps. A chasing defender
 * walks around the ring via `route`, and when its cooldown has run out it starts a grab, shriek or
 * sour note, each of which returns it to GO. A quiet, gone or stalled target sends it home, and
 * `homeward` frees the slot once it arrives or stops getting closer. Shrieks put transient speed
 * and jump modifiers on players, which are taken off by the first loop of `tick` and by
 * `unreelAll`.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.backofsky.kin.SkyKinSounds;
import com.pelnovex.binding.oldone.Participants;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sends chanters away from their posts to chase the players who keep striking the fight.
 */
public final class ChanterDefense {

  // What a defender is doing.
  private static final byte GO = 0;
  /**
   * These values are also indexes into the `acts` array in `describe`, so their order must match
   * that array.
   */
  private static final byte SOUR = 1;
  private static final byte SHRIEK = 2;
  private static final byte GRAB = 3;
  private static final byte HOLD = 4;
  private static final byte STAGGER = 5;
  private static final byte HOME = 6;
  /** Kept, waiting at its foot position. */
  private static final byte WAIT = 7;

  /** Radius of the ring the chanters walk around the centre. See {@link #route}. */
  private static final double RING_ROUTE = 31.0;

  /**
   * Identifier of the speed modifier that `lope` puts on a chanter while it is out; removing by
   * this id before adding keeps at most one on it.
   */
  private static final ResourceLocation LOPE =
      ResourceLocation.fromNamespaceAndPath("binding", "chanter_lope");

  /**
   * Identifier of the reel modifier on a player's movement speed; `reeling(Player)` tests for this
   * one.
   */
  private static final ResourceLocation REEL =
      ResourceLocation.fromNamespaceAndPath("binding", "chanter_reel");

  /**
   * Companion of REEL on jump strength, added and removed with it.
   */
  private static final ResourceLocation REEL_JUMP =
      ResourceLocation.fromNamespaceAndPath("binding", "chanter_reel_jump");

  /**
   * Dust colour and size for the sour-note wind-up and cone; the two below serve the shriek and
   * the grab.
   */
  private static final DustParticleOptions SOUR_MOTE =
      new DustParticleOptions(new Vector3f(0.78F, 0.9F, 1.0F), 1.5F);
  private static final DustParticleOptions SHRIEK_MOTE =
      new DustParticleOptions(new Vector3f(0.92F, 0.94F, 1.0F), 1.8F);
  private static final DustParticleOptions GRAB_MOTE =
      new DustParticleOptions(new Vector3f(0.86F, 0.8F, 0.7F), 1.1F);

  /**
   * The owning fight, which supplies the clock, chanters by index, posts, the arena geometry and
   * the playing and messaging checks.
   */
  private final OldestEntity fight;

  /** When each player struck the fight, newest last. */
  private final Map<UUID, ArrayDeque<Long>> blows = new HashMap<>();
  /** Players not to be chased again before this time. */
  private final Map<UUID, Long> spared = new HashMap<>();
  /** A player reeling right now, and until when. */
  private final Map<UUID, Long> reeling = new HashMap<>();
  /** The player may not be reeled again before this. */
  private final Map<UUID, Long> steady = new HashMap<>();

  /** per chanter index: null = at home, or a live order. */
  private final Defender[] out = new Defender[6];

  /**
   * Earliest time `draw` may send another chanter; set to now plus `defendStagger` after each
   * send, and reset to 0 by `stopAll`.
   */
  private long nextLeave;

  ChanterDefense(OldestEntity fight) {
    this.fight = fight;
  }

  /** Records a blow by a player; creative and spectator players are ignored. */
  void struck(ServerPlayer player) {
    if (player.isCreative() || player.isSpectator()) {
      return;
    }

    ArrayDeque<Long> q =
        blows.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());

    long now = fight.now();

    // At most one blow per tick.
    if (!q.isEmpty() && q.peekLast() == now) {
      return;
    }

    q.addLast(now);
    // Keeps only the 64 newest times, so heat can never read above 64, however long the heat
    // window is.
    while (q.size() > 64) {
      q.removeFirst();
    }
  }

  /**
   * Counts the player's blows inside the last `defendHeat` time units and drops older ones from
   * the queue for good. Times are appended in order, so trimming from the head is enough; e.g. a
   * window of 100 at now 1000 keeps only blows at 900 or later.
   */
  private int heat(UUID id, long now) {
    ArrayDeque<Long> q = blows.get(id);
    if (q == null) {
      return 0;
    }

    long since = now - OldestTuning.get().defendHeat();
    while (!q.isEmpty() && q.peekFirst() < since) {
      q.removeFirst();
    }

    return q.size();
  }

  private long lastBlow(UUID id) {
    ArrayDeque<Long> q = blows.get(id);
    // Long.MIN_VALUE means no recorded blow, which `step` treats as quiet.
    return q == null || q.isEmpty() ? Long.MIN_VALUE : q.peekLast();
  }

  void tick(ServerLevel level) {
    long now = fight.now();

    // Reels end, and their modifiers are taken off.
    if (!reeling.isEmpty()) {
      // An explicit iterator lets entries be removed while walking the map. A player no longer
      // found on the server is dropped without unreeling, because there is no player to take the
      // modifiers off.
      for (Iterator<Map.Entry<UUID, Long>> it = reeling.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<UUID, Long> e = it.next();
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
        if (p == null || now >= e.getValue() || !p.isAlive()) {
          if (p != null) {
            unreel(p);
          }
          it.remove();
        }
      }
    }

    // Pass 1: the orders.
    for (int i = 0; i < 6; i++) {
      if (out[i] != null) {
        step(level, i, out[i], now);
      }
    }

    // Pass 2: a new one, at most every fifth tick.
    if (now >= nextLeave && fight.tickCount % 5 == 0 && fight.reflex() != 9) {
      draw(level, now);
    }

    // Pass 3: the books.
    if (fight.tickCount % 200 == 0) {
      // Drops blow queues that are empty or whose newest blow is more than 600 older than now,
      // along with expired spare and steady times. `reeling` is not pruned here; the first loop
      // already clears it.
      blows.values().removeIf(q -> q.isEmpty() || now - q.peekLast() > 600L);
      spared.values().removeIf(until -> until < now);
      steady.values().removeIf(until -> until < now);
    }
  }

  /**
   * Sends at most one chanter per call. It counts chanters already out and those at home still
   * playing, caps how many may be out, picks the player with the largest unmet need, and then
   * sends the playing home chanter nearest that player.
   */
  private void draw(ServerLevel level, long now) {
    OldestTuning t = OldestTuning.get();
    int m = fight.movement();

    int away = 0;
    int home = 0;
    for (int i = 0; i < 6; i++) {
      if (out[i] != null) {
        away++;
      } else if (fight.chanterPlaying(level, i)) {
        home++;
      }
    }

    // Always leave at least defendKeep chanters behind.
    int cap = Math.min(t.defendCap(m, fight.fighting()), away + home - t.defendKeep());
    // The cap is the smaller of `defendCap` and the total less `defendKeep`. E.g. with 1 away, 4
    // playing at home and defendKeep 2, the cap is at most 3, so two more may leave over later
    // calls.
    if (away >= cap) {
      return;
    }

    // The player whose blows are least answered so far.
    ServerPlayer best = null;
    int bestNeed = 0;
    for (Map.Entry<UUID, ArrayDeque<Long>> e : blows.entrySet()) {
      ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
      // Skips players who cannot be hunted, are still spared after a stalled chase, or are
      // playing.
      if (!huntable(level, p) || spared.getOrDefault(e.getKey(), Long.MIN_VALUE) > now
          || fight.playing(p)) {
        continue;
      }
      int h = heat(e.getKey(), now);
      if (h <= 0) {
        continue;
      }
      // Need is ceil(heat / defendBlows), with the divisor floored at 0.5 and the result capped at
      // defendPer. E.g. heat 7 with defendBlows 3 wants 3 chasers. Defenders heading home or
      // waiting do not count as answering.
      int wanted = Math.min(t.defendPer(m), (int) Math.ceil(h / Math.max(0.5F, t.defendBlows(m))));
      int have = 0;
      for (Defender d : out) {
        if (d != null && d.act != HOME && d.act != WAIT && d.target.equals(p.getUUID())) {
          have++;
        }
      }
      // The strict comparison, with bestNeed starting at 0, means a fully answered player is never
      // chosen; ties go to whichever comes first in HashMap order.
      if (wanted - have > bestNeed) {
        bestNeed = wanted - have;
        best = p;
      }
    }
    if (best == null) {
      return;
    }

    // Whoever is standing nearest the player comes.
    int pick = -1;
    double near = Double.MAX_VALUE;
    for (int i = 0; i < 6; i++) {
      // Only chanters at home that are still playing are candidates. Squared distance gives the
      // same ordering as real distance.
      if (out[i] == null && fight.chanterPlaying(level, i)) {
        Mob c = fight.chanterAt(level, i);
        double d = c.distanceToSqr(best);
        if (d < near) {
          near = d;
          pick = i;
        }
      }
    }
    if (pick < 0) {
      return;
    }

    send(level, pick, (ChanterEntity) fight.chanterAt(level, pick), best, now);
    // Set only after a successful send, so a call that finds no player or chanter lets the next
    // fifth tick try again.
    nextLeave = now + t.defendStagger();
  }

  private boolean huntable(ServerLevel level, @Nullable ServerPlayer p) {
    // Null-safe: a player missing from the server list fails the first test, which is what makes
    // `gone` true in `step`.
    return p != null && p.level() == level && p.isAlive() && !p.isCreative() && !p.isSpectator()
        && fight.inRound(p);
  }

  private void send(ServerLevel level, int i, ChanterEntity c, ServerPlayer target, long now) {
    // Fills slot i, which is what `away(i)` and `draw` count as out. The first attack waits 14 to
    // 23 ticks, since nextInt(10) gives 0 to 9.
    Defender d = new Defender(c.getUUID(), target.getUUID(), now);
    d.from = c.position();
    d.cool = 14 + level.random.nextInt(10);
    out[i] = d;

    // Take the chanter under command and speed it up.
    c.command(true);
    // While in GO the chanter shows HOME, the same pairing used by every `setAct(c, d, GO, HOME)`
    // call.
    c.act(HOME);
    lope(c, true);
    fight.voiceBreaks(level, i, false);

    level.playSound(null, c.getX(), c.getY() + 1.2, c.getZ(), SkyKinSounds.CHANTER_SOUR.get(),
        SoundSource.HOSTILE, 1.2F, 1.35F);

    // Each message goes out only when `fight.tell` allows it for that key.
    if (fight.tell(target, "defended", 0)) {
      target.displayClientMessage(
          OldestEntity.warn("message.binding.oldest.defended", ChatFormatting.GOLD), true);
    }
    for (ServerPlayer p : fight.participants().near()) {
      if (p != target && fight.tell(p, "defending", 0)) {
        p.displayClientMessage(OldestEntity.say("message.binding.oldest.defending"), true);
      }
    }
  }

  /**
   * Removes LOPE before adding it, so repeated sends never stack it. With `on`, it adds
   * `defendSpeed` as ADD_MULTIPLIED_BASE; e.g. 0.5 raises speed by half of the base value.
   */
  private static void lope(Mob c, boolean on) {
    AttributeInstance speed = c.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed == null) {
      return;
    }

    speed.removeModifier(LOPE);
    if (on) {
      speed.addTransientModifier(
          new AttributeModifier(
              LOPE,
              OldestTuning.get().defendSpeed(),
              AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
  }

  /**
   * Advances one order by a tick. It checks that the slot still holds the same living chanter,
   * counts down both cooldowns, and ages the act. HOME and WAIT go to `homeward`; any other act
   * first decides whether to abandon the target and otherwise runs the current act.
   */
  private void step(ServerLevel level, int i, Defender d, long now) {
    Mob mob = fight.chanterAt(level, i);
    if (!(mob instanceof ChanterEntity c) || !c.getUUID().equals(d.chanter) || !c.isAlive()) {
      // The chanter died or was replaced.
      release(d);
      out[i] = null;
      return;
    }

    OldestTuning t = OldestTuning.get();
    if (d.cool > 0) {
      d.cool--;
    }
    if (d.grabCool > 0) {
      d.grabCool--;
    }
    d.actAge++;

    if (d.act == HOME || d.act == WAIT) {
      homeward(level, i, c, d);
      return;
    }

    ServerPlayer target = level.getServer().getPlayerList().getPlayer(d.target);
    long last = lastBlow(d.target);
    // Quiet once the target has gone more than defendQuiet without a blow; e.g. with the last blow
    // at 500 and defendQuiet 100, it is quiet from 601.
    boolean quiet = last == Long.MIN_VALUE || now - last > t.defendQuiet();
    boolean gone = !huntable(level, target) || SkyKin.engulfed(target);
    // Counts only in GO. It measures time since `nearerAt`, which `chase` refreshes whenever it
    // sees progress.
    boolean stuck = d.act == GO && now - d.nearerAt > t.defendStuck();

    // The target is well above the chanter, in the air and not falling, at about the same radius.
    boolean aloft = target != null && d.act == GO
        && target.getY() - c.getY() > 4.0 && !target.onGround() && target.fallDistance < 0.5F
        && Math.abs(fight.flat(target.position()) - fight.flat(c.position())) < 6.0;

    // A held player stays held even when quiet or gone.
    if ((quiet || gone || stuck) && d.act != HOLD || aloft && stuck) {
      // A chase that stalled spares its target for a while.
      if (stuck && target != null) {
        // This branch runs in two cases, because `&&` binds tighter than `||`: a quiet, gone or
        // stalled target for any act except HOLD, or a GO defender that is both stalled and whose
        // target is aloft.
        spared.put(d.target, now + t.defendAgain());
      }
      goHome(level, i, c, d);
      return;
    }

    // Unknown act values fall to the default, which puts the defender back into GO.
    switch (d.act) {
      case GO -> chase(level, c, d, target, t);
      case SOUR -> sourNote(level, c, d, target, t);
      case SHRIEK -> shriek(level, c, d, target, t);
      case GRAB -> grab(level, c, d, target, t);
      case HOLD -> hold(level, c, d, t);
      case STAGGER -> {
        c.getNavigation().stop();
        // Stays still for `grabStagger` ticks after a missed or broken grab before resuming the
        // chase.
        if (d.actAge >= t.grabStagger()) {
          setAct(c, d, GO, HOME);
        }
      }
      default -> {
        setAct(c, d, GO, HOME);
      }
    }
  }

  /**
   * Sets the logical act, restarts its age, and shows `shown`, which may differ from `act` (GO
   * shows HOME). Entering GO restarts progress tracking, so each new chase gets a full
   * `defendStuck` window before it counts as stuck.
   */
  private void setAct(ChanterEntity c, Defender d, byte act, byte shown) {
    d.act = act;
    d.actAge = 0;
    c.act(shown);
    if (act == GO) {
      d.nearerAt = fight.now();
      d.best = Double.MAX_VALUE;
      d.from = c.position();
    }
  }

  private void chase(
      ServerLevel level, ChanterEntity c, Defender d, ServerPlayer target, OldestTuning t) {
    long now = fight.now();
    // `target` is non-null here, since `step` leaves for a gone target before reaching GO.
    double dist = c.distanceTo(target);

    boolean even = Math.abs(target.getY() - c.getY()) < 2.5;

    // Progress: the range falls, the target is level and in sour range, or the chanter has moved
    // three blocks since last time while the target is on a floor or the path reaches it.
    boolean ranOn = c.position().distanceToSqr(d.from) >= 9.0 && (onFloor(target) || pathReaches(c));
    // Distance must beat the best by more than a block to count, so small jitter is not progress.
    // Recording progress keeps `stuck` false in `step`.
    if (dist < d.best - 1.0 || dist <= t.sourRange() && even || ranOn) {
      d.best = Math.min(d.best, dist);
      d.nearerAt = now;
      d.from = c.position();
    }

    // A target who is playing is not attacked.
    boolean keeping = fight.playing(target);

    boolean sees = c.hasLineOfSight(target);

    // Attacks are tried in order (grab, then shriek, then sour note), and only when the cooldown
    // is spent, the target is in sight and the target is not playing.
    if (d.cool <= 0 && sees && !keeping) {
      // On the ring means more than 27 blocks from the centre on the flat and within 1.5 of the
      // centre's height.
      boolean onRing = fight.flat(target.position()) > 27.0 && Math.abs(target.getY() - fight.centre().y) < 1.5;

      if (onRing && dist <= t.grabReach() + 1.2 && d.grabCool <= 0 && Math.abs(target.getY() - c.getY()) < 1.2) {
        begin(level, c, d, GRAB, (byte) 9, target);
        return;
      }
      // When the target can be reeled, a shriek is chosen with a 55% chance per tick; otherwise
      // the sour note below may still fire.
      if (dist <= t.shriekRange() - 0.8 && canReel(target, now) && level.random.nextFloat() < 0.55F) {
        begin(level, c, d, SHRIEK, (byte) 7, target);
        return;
      }
      if (dist <= t.sourRange() - 0.5) {
        begin(level, c, d, SOUR, (byte) 2, target);
        return;
      }
    }

    // Close enough: stop and face the target.
    if (dist < (keeping ? 3.0 : 2.0)) {
      // A playing target is approached only to 3 blocks instead of 2.
      c.getNavigation().stop();
      turnToward(c, target.position(), 20.0F);
      return;
    }

    // Walk around the ring rather than across it.
    if (--d.repath <= 0 || c.getNavigation().isDone()) {
      // Paths are recomputed every 10 ticks, or sooner when the navigation has finished.
      d.repath = 10;
      Vec3 to = route(c.position(), target.position());
      c.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
    }
  }

  /** On the ground at floor level, or one level lower beyond the inner radius. */
  private boolean onFloor(ServerPlayer p) {
    if (!p.onGround()) {
      return false;
    }
    double dy = p.getY() - fight.centre().y;
    // dy must be within 1.2 of 0, or within 1.2 of -3 beyond a flat radius of 16.5; e.g. dy -2.5
    // counts at radius 20 but not at radius 10.
    return Math.abs(dy - 0.0) < 1.2
        || (Math.abs(dy - -3.0) < 1.2 && fight.flat(p.position()) > 16.5);
  }

  private static boolean pathReaches(Mob c) {
    Path path = c.getNavigation().getPath();
    // True while the current path still leads to its target and has nodes left.
    return path != null && path.canReach() && !path.isDone();
  }

  /**
   * The next point to walk to: the goal itself when it lies within 40 degrees around the centre, or
   * when both ends are close together on the outer ring; otherwise a point on the ring at most 30
   * degrees further round toward it.
   */
  private Vec3 route(Vec3 from, Vec3 goal) {
    Vec3 c = fight.centre();

    // Bearings around the centre are measured from the -z direction toward +x; the point below is
    // rebuilt with sin and -cos in the same convention.
    double af = Math.toDegrees(Math.atan2(from.x - c.x, -(from.z - c.z)));
    double ag = Math.toDegrees(Math.atan2(goal.x - c.x, -(goal.z - c.z)));
    // Wrapping to -180..180 picks the shorter way round; e.g. a bearing of 170 toward -170 gives
    // +20, not -340.
    double dA = Mth.wrapDegrees(ag - af);

    if (Math.abs(dA) < 40.0 || from.distanceToSqr(goal) < 18 * 18 && fight.flat(from) > 28.5 && fight.flat(goal) > 28.5) {
      return goal;
    }

    // Steps at most 30 degrees; e.g. with dA of 100 the next point is 30 degrees round, and at 35
    // the goal itself was already returned above.
    double a = Math.toRadians(af + Math.signum(dA) * Math.min(Math.abs(dA), 30.0));
    // The waypoint is always at radius RING_ROUTE and centre height, whatever radius the chanter
    // is at now.
    return new Vec3(c.x + Math.sin(a) * RING_ROUTE, c.y, c.z - Math.cos(a) * RING_ROUTE);
  }

  private void begin(
      ServerLevel level, ChanterEntity c, Defender d, byte act, byte shown, ServerPlayer target) {
    // Stops the chanter and turns it toward the target by up to 30 degrees to face its attack.
    setAct(c, d, act, shown);
    c.getNavigation().stop();
    turnToward(c, target.position(), 30.0F);

    switch (act) {
      case SOUR -> level.playSound(
          null, c.getX(), c.getY() + 1.5, c.getZ(), SkyKinSounds.CHANTER_SOUR.get(),
          SoundSource.HOSTILE, 1.8F, 0.92F);
      case SHRIEK -> level.playSound(
          null, c.getX(), c.getY() + 1.5, c.getZ(), OldestSounds.CHANTER_SHRIEK_TELL.get(),
          SoundSource.HOSTILE, 2.0F, 1.0F);
      default -> level.playSound(
          null, c.getX(), c.getY() + 1.2, c.getZ(), OldestSounds.CHANTER_GRAB_TELL.get(),
          SoundSource.HOSTILE, 1.6F, 1.0F);
    }

    // The act's number is appended to the key, giving one message allowance per attack kind, such
    // as "tell_1".
    if (fight.tell(target, "tell_" + act, 0)) {
      String key =
          switch (act) {
            case SOUR -> "message.binding.oldest.defender_sour";
            case SHRIEK -> "message.binding.oldest.defender_shriek";
            default -> "message.binding.oldest.defender_grab";
          };

      target.displayClientMessage(OldestEntity.warn(key, ChatFormatting.GOLD), true);
    }
  }

  // ---- sour note ---------------------------------------------------------------------------

  private void sourNote(
      ServerLevel level, ChanterEntity c, Defender d, @Nullable ServerPlayer target, OldestTuning t) {
    // Sour note timeline by actAge: ticks 0 to 19 wind up, turning and puffing motes every 4
    // ticks; tick 20 fires the blast; ticks 21 to 33 pause; from tick 34 it returns to GO with a
    // new cooldown.
    c.getNavigation().stop();

    if (d.actAge < 20) {
      if (target != null) {
        turnToward(c, target.position(), 9.0F);
      }

      if (d.actAge % 4 == 0) {
        Vec3 m = c.pipeMouths();
        level.sendParticles(SOUR_MOTE, m.x, m.y, m.z, 3, 0.2, 0.15, 0.2, 0.01);
      }
      return;
    }

    if (d.actAge == 20) {
      c.act((byte) 3);

      Vec3 facing = Vec3.directionFromRotation(0.0F, c.getYRot());
      Vec3 from = c.position().add(0.0, c.getBbHeight() * 0.7, 0.0);
      // A player is inside the cone when the dot product of its flat direction with the facing is
      // at least this cosine.
      double cos = Math.cos(Math.toRadians(t.sourHalfAngle()));

      level.playSound(null, from.x, from.y, from.z, OldestSounds.CHANTER_BLAST.get(),
          SoundSource.HOSTILE, 2.4F, 0.95F + level.random.nextFloat() * 0.1F);

      for (ServerPlayer p : fight.participants().near()) {
        if (!Participants.eligible(p) || fight.playing(p)) {
          continue;
        }
        Vec3 to = p.position().add(0.0, p.getBbHeight() * 0.5, 0.0).subtract(from);
        Vec3 flat = new Vec3(to.x, 0.0, to.z);

        // Range is measured to the near edge of the player, half its width closer, and the target
        // must be within 3 blocks vertically.
        if (flat.length() - p.getBbWidth() * 0.5 > t.sourRange() || Math.abs(to.y) > 3.0) {
          continue;
        }
        // 0.36 is 0.6 squared, so a player within 0.6 blocks on the flat skips the angle test,
        // where its direction would be unreliable.
        if (flat.lengthSqr() > 0.36 && flat.normalize().dot(facing) < cos) {
          continue;
        }
        if (!c.hasLineOfSight(p)) {
          continue;
        }

        OldestDamage.deal(level, p, OldestDamage.CHANTER, c, t.sourDamage());

        // Push outward.
        Vec3 away = fight.outward(p.position());
        OldestEntity.throwPlayer(p,
            new Vec3(away.x * t.sourThrow(), t.sourLift(), away.z * t.sourThrow()));
      }

      // The cone, painted.
      for (int ring = 1; ring <= 6; ring++) {
        // Six rings at sixths of the range, ring k having 3 + 2k + 1 points across the cone: 6 on
        // the first ring and 16 on the sixth.
        double r = ring * t.sourRange() / 6.0;
        int n = 3 + ring * 2;
        for (int k = 0; k <= n; k++) {
          double a =
              Math.toRadians(-t.sourHalfAngle() + 2.0 * t.sourHalfAngle() * k / n);
          Vec3 dir = facing.yRot((float) a);
          level.sendParticles(
              SOUR_MOTE, from.x + dir.x * r, from.y - 0.2 + ring * 0.03, from.z + dir.z * r, 1, 0.05, 0.12, 0.05, 0.0);
        }
      }
      return;
    }

    if (d.actAge >= 34) {
      // E.g. defendCool 40 with jitter 20 gives a cooldown of 40 to 60 ticks.
      d.cool = t.defendCool() + level.random.nextInt(t.defendCoolJitter() + 1);
      setAct(c, d, GO, HOME);
    }
  }

  // ---- shriek ------------------------------------------------------------------------------

  private void shriek(
      ServerLevel level, ChanterEntity c, Defender d, @Nullable ServerPlayer target, OldestTuning t) {
    // Shriek timeline: ticks 0 to 17 wind up, tick 18 is the blast, and from tick 30 it returns to
    // GO with a cooldown 10 longer than the sour note's.
    c.getNavigation().stop();

    if (d.actAge < 18) {
      if (target != null) {
        turnToward(c, target.position(), 9.0F);
      }

      if (d.actAge % 3 == 0) {
        Vec3 m = c.pipeMouths();
        double a = level.random.nextDouble() * Math.PI * 2.0;
        // With a count of 0 the offsets act as a velocity, so each mote starts 1.4 out at a random
        // angle and flies back toward the mouth.
        level.sendParticles(
            SHRIEK_MOTE, m.x + Math.sin(a) * 1.4, m.y + 0.3, m.z + Math.cos(a) * 1.4, 0, -Math.sin(a), -0.1, -Math.cos(a), 0.12);
      }
      return;
    }

    if (d.actAge == 18) {
      c.act((byte) 8);

      Vec3 m = c.pipeMouths();
      level.playSound(null, m.x, m.y, m.z, OldestSounds.CHANTER_SHRIEK.get(),
          SoundSource.HOSTILE, 3.0F, 0.95F + level.random.nextFloat() * 0.1F);

      // Rings spreading from the chanter's feet.
      for (int k = 0; k < 3; k++) {
        level.sendParticles(
                OldestParticles.RING.get(), c.getX(), c.getY() + 0.15, c.getZ(), 0, 0.3 + k * 0.08, 0.4, 12 + k * 3, 1.0);
      }

      // And the mouth it came out of.
      level.sendParticles(SHRIEK_MOTE, m.x, m.y, m.z, 24, 1.2, 0.6, 1.2, 0.2);

      for (ServerPlayer p : fight.participants().near()) {
        if (!Participants.eligible(p) || fight.playing(p)) {
          continue;
        }
        if (p.distanceTo(c) > t.shriekRange() || !c.hasLineOfSight(p)) {
          continue;
        }

        OldestDamage.deal(level, p, OldestDamage.CHANTER, c, t.shriekDamage());
        // Does nothing for a player still inside the steady window from an earlier reel, though
        // the damage above still applies.
        reel(level, p, t.reelTicks());
      }
      return;
    }

    if (d.actAge >= 30) {
      d.cool = t.defendCool() + 10 + level.random.nextInt(t.defendCoolJitter() + 1);
      setAct(c, d, GO, HOME);
    }
  }

  /**
   * Steady outlasts the reel by reelGrace. E.g. reelTicks 40 and grace 60 at time 1000 reel the
   * player until 1040 and block another reel until 1100.
   */
  private void reel(ServerLevel level, ServerPlayer p, int ticks) {
    long now = fight.now();
    if (!canReel(p, now)) {
      return;
    }

    long until = now + ticks;
    reeling.put(p.getUUID(), until);
    steady.put(p.getUUID(), until + OldestTuning.get().reelGrace());

    // Stop both walking and jumping.
    hold(p, Attributes.MOVEMENT_SPEED, REEL, -1.0);
    hold(p, Attributes.JUMP_STRENGTH, REEL_JUMP, -1.0);

    // Cancels horizontal motion and any upward speed, keeping only a fall. `hurtMarked` makes the
    // server send the new velocity to the client.
    p.setDeltaMovement(0.0, Math.min(0.0, p.getDeltaMovement().y), 0.0);
    p.hurtMarked = true;
    p.playNotifySound(OldestSounds.CHANTER_REEL.get(), SoundSource.HOSTILE, 1.0F, 1.0F);

    if (fight.tell(p, "reel", 200)) {
      p.displayClientMessage(OldestEntity.warn("message.binding.oldest.reeling", ChatFormatting.GRAY), true);
    }
  }

  private boolean canReel(ServerPlayer p, long now) {
    // A player with no steady entry can always be reeled.
    return steady.getOrDefault(p.getUUID(), Long.MIN_VALUE) <= now;
  }

  private static void unreel(ServerPlayer p) {
    // Calling `hold` with 0 only removes the modifier.
    hold(p, Attributes.MOVEMENT_SPEED, REEL, 0.0);
    hold(p, Attributes.JUMP_STRENGTH, REEL_JUMP, 0.0);
  }

  private static void hold(
      ServerPlayer p, Holder<Attribute> attribute, ResourceLocation id, double amount) {
    // Replaces the modifier with this id on the attribute; a missing attribute is skipped.
    AttributeInstance a = p.getAttribute(attribute);
    if (a == null) {
      return;
    }

    a.removeModifier(id);
    if (amount != 0.0) {
      // `ADD_MULTIPLIED_TOTAL`, so -1.0 cancels the value whatever other modifiers there are.
      a.addTransientModifier(
          new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
  }

  /** Whether the player is reeling from a shriek right now. */
  public static boolean reeling(Player p) {
    AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
    // Reads the modifier on the player instead of the `reeling` map, so it needs no instance of
    // this class.
    return a != null && a.getModifier(REEL) != null;
  }

  // ---- grab --------------------------------------------------------------------------------

  private void grab(
      ServerLevel level, ChanterEntity c, Defender d, @Nullable ServerPlayer target, OldestTuning t) {
    // Grab timeline: for ticks 0 to 19 the chanter turns and closes to within grabReach - 0.8; at
    // tick 20 the grab resolves. Both outcomes change the act, so the code below runs once per
    // grab.
    if (d.actAge < 20) {
      if (target != null) {
        turnToward(c, target.position(), 8.0F);

        // Close the distance.
        if (c.distanceTo(target) > t.grabReach() - 0.8) {
          c.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 0.35);
        } else {
          c.getNavigation().stop();
        }
      }

      if (d.actAge % 5 == 0) {
        Vec3 m = c.pipeMouths();
        level.sendParticles(GRAB_MOTE, m.x, m.y - 0.2, m.z, 2, 0.6, 0.3, 0.6, 0.0);
      }
      return;
    }

    c.getNavigation().stop();

    Vec3 facing = Vec3.directionFromRotation(0.0F, c.getYRot());
    boolean caught = false;

    if (target != null && Participants.eligible(target) && !fight.playing(target)) {
      Vec3 to = target.position().subtract(c.position());
      Vec3 flat = new Vec3(to.x, 0.0, to.z);

      // Short on the flat, not far above or below, in front of the chanter and in sight.
      caught =
          flat.length() <= t.grabReach() && Math.abs(to.y) < 1.6 && (flat.lengthSqr() < 0.25 || flat.normalize().dot(facing) > 0.2) && c.hasLineOfSight(target) && !SkyKin.engulfed(target);
    }

    // The grab cooldown starts whether or not the grab catches.
    d.grabCool = t.grabCool();

    if (!caught) {
      level.playSound(null, c.getX(), c.getY() + 1.0, c.getZ(), OldestSounds.CHANTER_STAGGER.get(),
          SoundSource.HOSTILE, 1.4F, 1.0F);

      setAct(c, d, STAGGER, (byte) 4);
      d.cool = t.defendCool();
      return;
    }

    OldestDamage.deal(level, target, OldestDamage.CHANTER, c, t.grabDamage());
    level.playSound(null, target.getX(), target.getY() + 1.0, target.getZ(),
        OldestSounds.CHANTER_GRAB.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
    level.playSound(null, c.getX(), c.getY(), c.getZ(), OldestSounds.CHANTER_DRAG.get(),
        SoundSource.HOSTILE, 1.4F, 1.0F);

    d.held = target.getUUID();
    // Saved so that `hold` can tell when the chanter has lost health since the grab.
    d.healthAtGrab = c.getHealth();

    // The point on the rim straight outward from the chanter.
    Vec3 out = fight.outward(c.position());
    Vec3 cen = fight.centre();
    // The rim point lies 27.2 along `outward` from the centre, at centre height; the drag ends
    // near it.
    d.rim = new Vec3(cen.x + out.x * 27.2, cen.y, cen.z + out.z * 27.2);

    setAct(c, d, HOLD, (byte) 10);

    if (fight.tell(target, "held", 0)) {
      target.displayClientMessage(
          OldestEntity.warn("message.binding.oldest.held", ChatFormatting.GOLD), true);
    }
  }

  /**
   * Runs each tick of HOLD. It lets go when the victim is no longer valid or the chanter has been
   * hurt, flings the victim inward at the rim or after `grabHold`, and otherwise walks to the rim
   * while dragging the victim.
   */
  private void hold(ServerLevel level, ChanterEntity c, Defender d, OldestTuning t) {
    ServerPlayer victim = d.held == null ? null : level.getServer().getPlayerList().getPlayer(d.held);
    // The 0.01 margin keeps tiny health differences from counting as a hit.
    boolean hit = c.getHealth() < d.healthAtGrab - 0.01F;

    if (victim == null || !victim.isAlive() || victim.level() != level || !Participants.eligible(victim) || SkyKin.engulfed(victim) || hit) {
      // Hurting the chanter makes it let go.
      if (hit && victim != null) {
        victim.displayClientMessage(OldestEntity.say("message.binding.oldest.let_go"), true);
        level.playSound(null, c.getX(), c.getY() + 1.0, c.getZ(),
            OldestSounds.CHANTER_STAGGER.get(), SoundSource.HOSTILE, 1.2F, 1.15F);
      }

      d.held = null;
      setAct(c, d, STAGGER, (byte) 4);
      d.cool = t.defendCool();
      return;
    }

    // Distance to the rim is measured on the flat only.
    double toRim = Math.hypot(c.getX() - d.rim.x, c.getZ() - d.rim.z);

    if (toRim < 1.8 || d.actAge >= t.grabHold()) {
      // At the rim, or held long enough: fling inward.
      Vec3 in = fight.outward(victim.position()).scale(-1.0);
      OldestEntity.throwPlayer(victim,
          new Vec3(in.x * t.grabFling(), 0.42, in.z * t.grabFling()));

      level.playSound(null, victim.getX(), victim.getY() + 1.0, victim.getZ(),
          OldestSounds.CHANTER_FLING.get(), SoundSource.HOSTILE, 1.8F, 1.0F);

      d.held = null;
      d.cool = t.defendCool() + 10;
      setAct(c, d, GO, HOME);
      return;
    }

    // `setAct` reset actAge to 0 and `step` adds one before this runs, so the first move order
    // goes out on the first HOLD tick and then every 10 ticks.
    if (d.actAge % 10 == 1) {
      c.getNavigation().moveTo(d.rim.x, d.rim.y, d.rim.z, 0.8);
    }

    // Pull the victim toward a point just ahead of the chanter, on the way to the rim.
    Vec3 toward =
        new Vec3(d.rim.x - c.getX(), 0.0, d.rim.z - c.getZ());
    Vec3 dir =
        toward.lengthSqr() < 1.0E-4 ? fight.outward(c.position()).scale(-1.0) : toward.normalize();
    Vec3 want = c.position().add(dir.scale(1.1)).add(0.0, 0.1, 0.0);
    Vec3 pull = want.subtract(victim.position());

    // Each tick closes 45% of the gap, clamped to ±0.6 per axis; e.g. a 2-block gap gives 0.9,
    // which is clamped to 0.6. Vertically it keeps only a fall.
    Vec3 v =
        new Vec3(Mth.clamp(pull.x * 0.45, -0.6, 0.6), Math.min(0.0, victim.getDeltaMovement().y), Mth.clamp(pull.z * 0.45, -0.6, 0.6));

    OldestEntity.throwPlayer(victim, v);

    // No fall damage from being dragged.
    victim.fallDistance = 0.0F;

    turnToward(c, want, 20.0F);

    if (d.actAge % 12 == 0) {
      level.sendParticles(
          GRAB_MOTE, victim.getX(), victim.getY() + 0.1, victim.getZ(), 4, 0.3, 0.05, 0.3, 0.01);
    }
  }

  // ---- getting back to work ----------------------------------------------------------------

  private void goHome(ServerLevel level, int i, ChanterEntity c, Defender d) {
    // Switches to HOME without freeing the slot; lope and command stay on until `homeward` frees
    // it.
    release(d);
    d.act = HOME;
    d.actAge = 0;
    d.best = Double.MAX_VALUE;
    d.nearerAt = fight.now();
    c.act(HOME);
  }

  private void homeward(ServerLevel level, int i, ChanterEntity c, Defender d) {
    // Walks the chanter home. An unkept chanter is released once it is back or stalled, while a
    // kept one waits at its foot position and never times out.
    BlockPos post = fight.postPos(i);
    boolean kept = fight.keptBy(i);

    // A kept chanter goes to its foot position instead of its post.
    Vec3 goal = kept ? Vec3.atBottomCenterOf(fight.footPos(i)) : Vec3.atBottomCenterOf(post);
    double dist = c.position().distanceTo(goal);

    if (dist < d.best - 1.0) {
      d.best = dist;
      d.nearerAt = fight.now();
    }

    // Release comes at 2.2 blocks, or after 200 time units without getting more than a block
    // closer.
    if (!kept && (dist < 2.2 || fight.now() - d.nearerAt > 200)) {
      // Back, or no longer getting closer.
      lope(c, false);
      c.command(false);
      out[i] = null;
      return;
    }

    if (kept && dist < 1.5) {
      // Wait here, facing the post.
      c.getNavigation().stop();
      if (d.act != WAIT) {
        d.act = WAIT;
        // While waiting, the chanter shows the GO value.
        c.act(GO);
      }
      turnToward(c, Vec3.atBottomCenterOf(post), 10.0F);
      return;
    } else if (d.act == WAIT) {
      // Moved off, or no longer kept: walking home again.
      d.act = HOME;
      c.act(HOME);
    }

    if (--d.repath <= 0 || c.getNavigation().isDone()) {
      d.repath = 10;

      // Around the ring, like the chase.
      Vec3 to = route(c.position(), goal);
      c.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
    }
  }

  // ---- the reckoning -----------------------------------------------------------------------

  private static void release(Defender d) {
    // Clears the held player so that the drag in `hold` stops.
    d.held = null;
  }

  // ---- queries -----------------------------------------------------------------------------

  /** This chanter is NOT at its post. */
  boolean away(int i) {
    // Also true for chanters walking home or waiting, until `homeward` frees the slot.
    return out[i] != null;
  }

  /**
   * Builds a one-line status, e.g. "2 away 0[after Name] 3[holding Name]; heat Name:5; 1 reeling".
   * Calling `heat` here also trims old blows.
   */
  String describe(ServerLevel level) {
    StringBuilder sb = new StringBuilder();
    int n = 0;

    for (int i = 0; i < 6; i++) {
      Defender d = out[i];
      if (d == null) {
        continue;
      }
      n++;

      ServerPlayer p = level.getServer().getPlayerList().getPlayer(d.target);
      // Players not on the server are shown by the first 8 characters of their UUID.
      String who = p == null ? d.target.toString().substring(0, 8) : p.getGameProfile().getName();

      String[] acts = {"after", "sour note on", "shriek at", "grab at", "holding", "staggering near", "home from", "waiting (Key held) from"};
      sb.append(String.format(" %d[%s %s]", i, acts[d.act], who));
    }

    StringBuilder heat = new StringBuilder();
    long now = fight.now();
    for (UUID id : blows.keySet()) {
      int h = heat(id, now);
      if (h <= 0) {
        continue;
      }

      ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
      heat.append(' ')
          .append(p == null ? id.toString().substring(0, 8) : p.getGameProfile().getName())
          .append(':')
          .append(h);
    }

    return n
        + " away"
        + sb
        + "; heat"
        + (heat.length() == 0 ? " -" : heat.toString())
        + (reeling.isEmpty() ? "" : "; " + reeling.size() + " reeling");
  }

  /** Sends chanter {@code i} after the target. Returns whether it was free to send. */
  boolean forceSend(ServerLevel level, int i, ServerPlayer target) {
    // Refuses a slot that is already out or a chanter that is not playing.
    if (out[i] != null || !fight.chanterPlaying(level, i)) {
      return false;
    }
    // Records a blow so the target is not quiet on the next step; a creative or spectator target
    // records nothing, so the chanter turns home at once.
    struck(target);
    send(level, i, (ChanterEntity) fight.chanterAt(level, i), target, fight.now());
    return true;
  }

  void recallAll(ServerLevel level) {
    for (int i = 0; i < 6; i++) {
      Mob m = fight.chanterAt(level, i);
      // Only chanters still chasing or attacking are turned home, a holding chanter among them,
      // which `goHome` makes let go.
      if (out[i] != null && m instanceof ChanterEntity c && out[i].act != HOME && out[i].act != WAIT) {
        goHome(level, i, c, out[i]);
      }
    }
  }

  /**
   * Ends every order at once, without walking home, and clears all bookkeeping, including taking
   * reels off players.
   */
  void stopAll(ServerLevel level) {
    for (int i = 0; i < 6; i++) {
      Mob m = fight.chanterAt(level, i);
      if (out[i] != null && m instanceof ChanterEntity c) {
        lope(c, false);
        c.command(false);
      }
      out[i] = null;
    }

    unreelAll(level);
    steady.clear();
    blows.clear();
    spared.clear();
    nextLeave = 0;
  }

  void unreelAll(ServerLevel level) {
    // Players not on the server keep their modifiers, but their entries are still cleared.
    for (UUID id : reeling.keySet()) {
      ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
      if (p != null) {
        unreel(p);
      }
    }
    reeling.clear();
  }

  /** Turn body and head toward a point by at most {@code step} degrees. */
  private static void turnToward(Mob c, Vec3 at, float step) {
    // Minecraft yaw is the atan2 angle less 90 degrees; `approachDegrees` limits the turn to
    // `step` per call.
    float yaw = (float) (Mth.atan2(at.z - c.getZ(), at.x - c.getX()) * Mth.RAD_TO_DEG) - 90.0F;
    float turned = Mth.approachDegrees(c.getYRot(), yaw, step);
    c.setYRot(turned);
    c.yBodyRot = turned;
    c.setYHeadRot(turned);
  }

  // ---- defenders ---------------------------------------------------------------------------

  /** One chanter out on business. */
  private static final class Defender {
    /**
     * Identity checked by `step` to detect that the chanter at this index died or was replaced.
     */
    final UUID chanter;
    UUID target;

    byte act = GO;
    /**
     * Ticks spent in the current act, reset by `setAct`; the attack timelines key off it.
     */
    int actAge;
    /**
     * Ticks until the next attack may start.
     */
    int cool;
    int grabCool;
    /**
     * Ticks until the next path is recomputed.
     */
    int repath;

    /**
     * Closest distance reached so far, with `nearerAt` the time of the last progress; `stuck` and
     * the home timeout use both.
     */
    double best = Double.MAX_VALUE;
    long nearerAt;
    /**
     * Position at the last progress, used by `chase` to notice three blocks of movement.
     */
    Vec3 from = Vec3.ZERO;

    /** The player held during {@code HOLD}. */
    @Nullable
    UUID held;

    /**
     * Drag destination on the rim, set when a grab catches.
     */
    Vec3 rim = Vec3.ZERO;
    float healthAtGrab;

    Defender(UUID chanter, UUID target, long now) {
      this.chanter = chanter;
      this.target = target;
      // Starting `nearerAt` at the send time makes the stuck timer run from the moment the chanter
      // leaves.
      this.nearerAt = now;
    }
  }
}
