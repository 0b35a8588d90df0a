/*
 * Builds the lantern's per-dimension menu and turns a chosen entry into a Lead. `kinds` lists the
 * offered seeks for the holder's dimension. `resolve` keeps the last seek while it is still
 * offered and otherwise falls back to the first entry. `find` sends the seek to one private
 * helper, which locates a target and returns either a positioned lead or `Lead.none` with a
 * message key. Most helpers call `near` to choose between a near and a far message key. The class
 * keeps no state apart from its radius constants.
 */
package com.pelnovex.binding.lantern;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.deep.Rifts;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.oldone.dreamer.HallLayout;
import com.pelnovex.binding.oldone.dreamer.SunkenHall;
import com.pelnovex.binding.oldone.mother.WombArenas;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.oldone.yog.KeyholeEntity;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;
import com.pelnovex.binding.viscera.heart.HeartCocoons;
import com.pelnovex.binding.viscera.heart.HeartLedger;
import com.pelnovex.binding.viscera.realm.worldgen.GreatPitFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The lantern's menu. Each dimension offers the things that can be sought there; {@link
 * Seekers#find} turns a choice into a lead. No menu calls in here.
 */
final class Seekers {
  // Radii are in blocks.
  private static final double NEAR = 16;
  /**
   * Passed as the search radius to `Rifts.nearest` for the Deep's way out.
   */
  private static final double RIFTS = 200;
  /**
   * Bounds both the search box and the squared-distance cap in `fleshRift`.
   */
  private static final double FLESH_RIFTS = 96;
  /**
   * Passed as the radius to `HeartLedger.nearestAlive`, both for HEART and for the Viscera's way
   * out.
   */
  private static final double HEARTS = 480;
  private static final double PITS = 400;

  private Seekers() {}

  /** What the holder can seek here, in menu order. Cheap: an inventory scan at most. */
  static List<Seek> kinds(ServerPlayer player) {
    ResourceKey<Level> dim = player.level().dimension();
    // Every branch below adds at least one entry, so `resolve` can always fall back to index 0.
    List<Seek> kinds = new ArrayList<>(4);
    if (dim == ModDimensions.END_OF_TIMES) {
      kinds.add(Seek.EYE);
      kinds.add(Seek.WAY_OUT);
      // LOCK is offered only while some inventory stack passes `OldOnes.isGateKey`, so the menu
      // changes when the key is dropped or picked up.
      if (player.getInventory().hasAnyMatching(OldOnes::isGateKey)) kinds.add(Seek.LOCK);
    } else if (dim == ModDimensions.ELDRITCH_DEEP) {
      kinds.add(Seek.WAY_OUT);
      kinds.add(Seek.MAW);
      kinds.add(Seek.PIT);
    } else if (dim == ModDimensions.VISCERA) {
      kinds.add(Seek.WAY_OUT);
      kinds.add(Seek.HEART);
    } else if (dim == SunkenHall.REALM || dim == WombRealm.WOMB) {
      // Only the way out is offered here, and no death spot.
      kinds.add(Seek.WAY_OUT);
      // Returning early skips the DIED check below, so these two realms offer exactly one entry.
      return kinds;
    } else if (dim == BackOfSky.LEVEL) {
      kinds.add(Seek.DOOR);
    } else {
      kinds.add(Seek.HOME);
    }
    // DIED always comes last, and only when the last death was in this same dimension.
    if (diedHere(player) != null) kinds.add(Seek.DIED);
    return kinds;
  }

  /** The seek to show, given the last one known (may be stale) and the current menu. */
  static Seek resolve(ServerPlayer player, @Nullable Seek told) {
    List<Seek> kinds = kinds(player);
    // For example, if `told` is LOCK but the holder has since dropped the gate key, LOCK is no
    // longer in the list and EYE, the first End of Times entry, is shown instead.
    return told != null && kinds.contains(told) ? told : kinds.get(0);
  }

  /** Point at the chosen seek, in the dimension the holder stands in. */
  static Lead find(ServerPlayer player, ServerLevel level, Seek seek) {
    ResourceKey<Level> dim = level.dimension();
    // In the End of Times, a lamp that lights the dark gives no lead at all.
    if (dim == ModDimensions.END_OF_TIMES && OldOnes.lightsTheDark(player)) {
      // This check runs before the switch, so in the End of Times it overrides every seek,
      // including DIED and WAY_OUT.
      return Lead.none("message.binding.lantern.gate_light");
    }
    // This is a switch expression over the enum, so adding a Seek constant without a case here
    // fails to compile.
    return switch (seek) {
      case EYE -> eye(player, level);
      case LOCK -> lock(player, level);
      case MAW -> maw(player, level);
      case PIT -> pit(player, level);
      // HEART passes the plain far key; the Viscera's way out reuses the same search with its own
      // far key.
      case HEART ->
          heart(
              player,
              level,
              "message.binding.lantern.heart",
              "message.binding.lantern.heart_near");
      case DOOR -> door(player);
      case HOME -> home(player, level);
      case DIED -> died(player, level);
      case WAY_OUT -> wayOut(player, level);
    };
  }

  // ---------------------------------------------------------------------------

  private static Lead eye(ServerPlayer player, ServerLevel level) {
    Lead lead = EotRoute.eye(player, level);
    // A null from `EotRoute.eye` becomes the "riding" message rather than a positioned lead.
    return lead != null ? lead : Lead.none("message.binding.lantern.riding");
  }

  private static Lead lock(ServerPlayer player, ServerLevel level) {
    // The lock is found through the nearest eyeball that `EotRoute.nearestBlind` returns, and the
    // lead aims at that rider's keyhole spot.
    VoidTerrain.Eyeball rider = EotRoute.nearestBlind(level, player.position());
    if (rider == null) return Lead.none("message.binding.lantern.eot_no_lock");
    Vec3 arrived = KeyholeEntity.spot(rider);
    Lead lead =
        EotRoute.to(
            player,
            level,
            rider,
            arrived,
            "message.binding.lantern.eot_lock_here",
            4,
            "message.binding.lantern.eot_lock");
    // `EotRoute.to` may return null; this maps that case to the same "riding" message `eye` uses.
    return lead != null ? lead : Lead.none("message.binding.lantern.riding");
  }

  private static Lead maw(ServerPlayer player, ServerLevel level) {
    BlockPos pos = Maw.target(player);
    // If `Maw.target` has nothing for the player, `Maw.ensureFor` is asked for a position instead.
    if (pos == null) pos = Maw.ensureFor(player, level);
    // One block above the Maw's bottom centre.
    Vec3 at = Vec3.atBottomCenterOf(pos).add(0, 1, 0);
    return Lead.at(
        at,
        near(player, at, 8.0) ? "message.binding.deep_near" : "message.binding.deep_guide",
        10,
        true);
  }

  private static Lead pit(ServerPlayer player, ServerLevel level) {
    // The search uses the level seed and the player's block column, within PITS blocks.
    BlockPos pit =
        GreatPitFeature.nearest(level.getSeed(), player.getBlockX(), player.getBlockZ(), PITS);
    if (pit == null) return Lead.none("message.binding.lantern.no_pit");
    // The target sits at a fixed height of 64 in the centre of the pit's column, whatever Y the
    // returned position has.
    Vec3 rim = new Vec3(pit.getX() + 0.5, 64.0, pit.getZ() + 0.5);
    // The near test is a 3D distance, so the height gap counts: a player straight above the rim
    // column at y 40 is 24 blocks away and gets the far line.
    return Lead.at(
        rim,
        near(player, rim, 14) ? "message.binding.lantern.pit_near" : "message.binding.lantern.pit",
        16,
        true);
  }

  /**
   * The caller supplies both message keys, so one search serves HEART and the Viscera's way out.
   */
  private static Lead heart(ServerPlayer player, ServerLevel level, String far, String near) {
    HeartLedger.Target heart =
        HeartLedger.get(level).nearestAlive(level, HeartCocoons.seed(level), player.position(), HEARTS);
    if (heart == null) return Lead.none("message.binding.lantern.no_heart");
    Vec3 at = Vec3.atCenterOf(heart.pos());
    // The near line applies within 6 blocks of the heart's block centre.
    return Lead.at(at, near(player, at, 6.0) ? near : far, 6, true);
  }

  /** The nearest rift of flesh that is neither void nor sealing. */
  @Nullable
  private static FleshRiftEntity fleshRift(ServerPlayer player, ServerLevel level) {
    FleshRiftEntity best = null;
    // Starting at FLESH_RIFTS squared (96 × 96 = 9216) drops rifts that sit in the box's corners
    // but lie farther than 96 blocks away.
    double bestD = FLESH_RIFTS * FLESH_RIFTS;
    // The box reaches 96 blocks sideways but only 64 up and down.
    AABB box = player.getBoundingBox().inflate(FLESH_RIFTS, 64, FLESH_RIFTS);
    for (FleshRiftEntity rift : level.getEntitiesOfClass(FleshRiftEntity.class, box)) {
      if (rift.isVoid() || rift.isSealing(0)) continue;
      double d = rift.center().distanceToSqr(player.position());
      // The comparison is strict, so between equally distant rifts the first one returned by the
      // entity query wins.
      if (d < bestD) {
        bestD = d;
        best = rift;
      }
    }
    return best;
  }

  /** The way out of the current dimension; falls back to home outside the special realms. */
  private static Lead wayOut(ServerPlayer player, ServerLevel level) {
    ResourceKey<Level> dim = level.dimension();
    if (dim == ModDimensions.ELDRITCH_DEEP) {
      // `Rifts.nearest` is given the current game time together with the position and radius.
      BlockPos rift = Rifts.get(level).nearest(player.blockPosition(), level.getGameTime(), RIFTS);
      if (rift == null) return Lead.none("message.binding.lantern.no_rift");
      Vec3 at = Vec3.atCenterOf(rift);
      return Lead.at(
          at,
          near(player, at, 16.0)
              ? "message.binding.deep_near_rift"
              : "message.binding.deep_guide_rift",
          2.5,
          true);
    }
    if (dim == ModDimensions.END_OF_TIMES) {
      EotRoute.Wound wound = EotRoute.nearestWound(level, player.position());
      // A found wound takes priority; the eye route below is used only when none is found.
      if (wound != null) {
        Lead lead =
            EotRoute.to(
                player,
                level,
                wound.eyeball(),
                wound.at(),
                "message.binding.eot_guide_rift",
                2.5,
                "message.binding.lantern.eot_wound");
        return lead != null ? lead : Lead.none("message.binding.lantern.riding");
      }
      // No wound found: follow the eye's lead instead, saying there is no wound.
      Lead eye = eye(player, level);
      // Only a found eye lead carrying the normal guide line gets its message swapped; its target,
      // goal, reach and walk flag are kept. Any other eye lead is returned as it is.
      if (eye.found() && eye.line().equals("message.binding.eot_guide")) {
        return new Lead(
            eye.to(),
            eye.goal(),
            "message.binding.lantern.eot_no_wound",
            eye.reach(),
            eye.walk());
      }
      return eye;
    }
    if (dim == ModDimensions.VISCERA) {
      // A rift of flesh nearby is preferred over the heart.
      FleshRiftEntity rift = fleshRift(player, level);
      if (rift != null) {
        Vec3 at = rift.center();
        return Lead.at(
            at,
            near(player, at, 6.0)
                ? "message.binding.lantern.flesh_rift_near"
                : "message.binding.lantern.flesh_rift",
            2,
            true);
      }
      // With no usable flesh rift in range, the heart becomes the way out, using its own far key
      // and the shared near key.
      return heart(
          player,
          level,
          "message.binding.lantern.heart_out",
          "message.binding.lantern.heart_near");
    }
    if (dim == SunkenHall.REALM) {
      int k = SunkenHall.arenaAt(player.position());
      // A negative arena index means the player is outside every arena.
      if (k < 0) return Lead.none("message.binding.lantern.nothing");
      Vec3 at = SunkenHall.at(k, HallLayout.BUBBLES[0], HallLayout.ARRIVE[1], HallLayout.BUBBLES[1]);
      // This lead has a single message and its walk flag is false.
      return Lead.at(at, "message.binding.lantern.hall_out", 3, false);
    }
    if (dim == WombRealm.WOMB) {
      WombArenas.Arena arena = WombArenas.get(player.server).at(player.blockPosition());
      UUID wound = arena == null ? null : arena.wound();
      Entity w = wound == null ? null : level.getEntity(wound);
      // Any missing link gives "nothing": no arena at this block, an arena without a wound id, or
      // no entity with that id in this level.
      if (w == null) return Lead.none("message.binding.lantern.nothing");
      Vec3 at = w.position().add(0, 1, 0);
      return Lead.at(at, "message.binding.lantern.brink_out", 3, true);
    }
    // All other dimensions fall back to home.
    return home(player, level);
  }

  /** The forecourt of the whorl copy the holder stands in. */
  private static Lead door(ServerPlayer player) {
    int copy = WhorlLayout.copyAt(player.blockPosition());
    // A negative copy index means the player stands in no whorl copy.
    if (copy < 0) return Lead.none("message.binding.lantern.nothing");
    Vec3 at = Vec3.atBottomCenterOf(WhorlLayout.forecourt(copy));
    return Lead.at(
        at,
        near(player, at, 20.0) ? "message.binding.lantern.door_near" : "message.binding.lantern.door",
        8,
        true);
  }

  private static Lead home(ServerPlayer player, ServerLevel level) {
    BlockPos home = null;
    // The respawn point counts only when it is in this level. For example, a respawn point in the
    // Overworld gives no home while the player is in the Nether.
    if (player.getRespawnPosition() != null && player.getRespawnDimension() == level.dimension()) {
      home = player.getRespawnPosition();
    } else if (level.dimension() == Level.OVERWORLD) {
      // Outside the Overworld, with no respawn point in this level, `home` stays null and the
      // no-home message follows.
      home = level.getSharedSpawnPos();
    }
    if (home == null) return Lead.none("message.binding.lantern.no_home");
    Vec3 at = Vec3.atBottomCenterOf(home);
    return Lead.at(
        at,
        near(player, at, 8.0) ? "message.binding.lantern.home_near" : "message.binding.lantern.home",
        3,
        true);
  }

  private static Lead died(ServerPlayer player, ServerLevel level) {
    BlockPos spot = diedHere(player);
    if (spot == null) return Lead.none("message.binding.lantern.no_death");
    Vec3 at = Vec3.atBottomCenterOf(spot);
    // In the End of Times the lead is not walked.
    boolean walk = level.dimension() != ModDimensions.END_OF_TIMES;
    return Lead.at(
        at,
        near(player, at, 6.0) ? "message.binding.lantern.died_near" : "message.binding.lantern.died",
        3,
        walk);
  }

  @Nullable
  private static BlockPos diedHere(ServerPlayer player) {
    // Both `kinds` and `died` read the death spot through this helper, so DIED is offered under
    // the same dimension test that `died` applies.
    Optional<GlobalPos> last = player.getLastDeathLocation();
    return last.isPresent() && last.get().dimension() == player.level().dimension()
        ? last.get().pos()
        : null;
  }

  private static boolean near(ServerPlayer player, Vec3 at, double within) {
    // Comparing squared distances avoids a square root. The test is strict, so a target exactly at
    // the radius counts as far.
    return player.position().distanceToSqr(at) < within * within;
  }
}
