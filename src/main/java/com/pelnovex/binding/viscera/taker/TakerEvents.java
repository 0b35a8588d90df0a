package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.realm.VisceraHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Watches players in the Viscera and calls the Taker for those who have carried
 * a lit lantern there long enough.
 */
public final class TakerEvents {

  /** Ticks after arriving in the Viscera before the Taker can be called. */
  private static final int ARRIVAL = 100;

  /** Ticks of unbroken lit lantern before the Taker can be called. */
  private static final int NOTICE = 40;

  /**
   * 1200 ticks, one minute at twenty ticks per second.
   */
  static final int COOLDOWN = 1200;

  /**
   * 200 ticks, ten seconds.
   */
  static final int RETRY = 200;

  /** Ticks before trying again when the Taker could not come. */
  private static final int NOWHERE = 40;

  /** Persistent-data key: nothing is called before this game time. */
  private static final String REST = "binding_taker_rest";

  /** Distance covered in one tick beyond which the player counts as newly arrived. */
  private static final double JUMP = 16.0D;

  /** Per player. */
  private final Map<UUID, Watch> watching = new HashMap<>();

  /** Keeps the Taker away from the player for the given number of ticks. */
  static void rest(ServerPlayer player, int ticks) {
    // Stores an absolute game time, not a duration, so the rest outlives this map and survives
    // logging out.
    player.getPersistentData().putLong(REST, player.serverLevel().getGameTime() + ticks);
  }

  @SubscribeEvent
  public void onPlayerTick(PlayerTickEvent.Post event) {
    // The tick event fires on both sides; only server players are watched.
    if (!(event.getEntity() instanceof ServerPlayer player)) return;

    UUID uuid = player.getUUID();
    // Leaving the Viscera drops the watch, so a return starts the arrival and lantern timers over.
    if (!VisceraHandler.isIn(player)) {
      watching.remove(uuid);
      Taken.unspare(player);
      return;
    }

    long now = player.serverLevel().getGameTime();
    Vec3 at = player.position();

    Watch watch = watching.get(uuid);
    if (watch == null) {
      watch = new Watch(now, at);
      watching.put(uuid, watch);
    } else if (watch.last.distanceToSqr(at) > 256.0D) {
      // A long jump in one tick counts as a fresh arrival.
      watch.arrived = now;
    }
    // Updated every tick, before the ten-tick gate, so the jump test always compares consecutive
    // ticks.
    watch.last = at;

    // Checked every ten ticks, staggered per player.
    if ((now + uuid.hashCode()) % 10 != 0 || !player.isAlive() || player.isSpectator()) {
      // Dead or spectating players leave the lantern time untouched, neither started nor reset.
      return;
    }

    if (LanternOfHopeItem.findLitLantern(player) == null) {
      // Any check without a lit lantern restarts the notice time.
      watch.lit = -1;
      return;
    }
    if (watch.lit < 0) watch.lit = now;

    // Both delays must pass: arrived at 500 and lit at 560 gives 600 as the earliest call.
    if (now - watch.arrived < ARRIVAL || now - watch.lit < NOTICE) return;
    // Starts at 0, so the first call is not held back.
    if (now < watch.retry) return;

    // A missing rest key reads as 0, which never holds the Taker back.
    if (now < player.getPersistentData().getLong(REST) || TakerEntity.isAfter(player)
        || Taken.spared(player)) {
      return;
    }
    // A successful call leaves the retry time as it was.
    TakerAnchor.Spot spot = TakerAnchor.find(player);
    // No spot found or the Taker could not come: try again shortly.
    if (spot == null || !TakerEntity.comeFor(player, spot)) watch.retry = now + NOWHERE;
  }

  @SubscribeEvent
  public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    // Arriving from another dimension starts a fresh watch with a new arrival time.
    if (event.getTo() == ModDimensions.VISCERA) {
      watching.remove(event.getEntity().getUUID());
    }
  }

  @SubscribeEvent
  public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
    watching.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
    // Keeps the map from holding players who have left.
    watching.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public void onServerTick(ServerTickEvent.Post event) {
    Taken.tick();
  }

  @SubscribeEvent
  public void onServerStopping(ServerStoppingEvent event) {
    Taken.clear();
  }

  @SubscribeEvent
  public void onServerStopped(ServerStoppedEvent event) {
    // These holders keep static state, which would otherwise carry over to the next server in the
    // same process.
    watching.clear();
    TakerEntity.clear();
  }

  /** Arrival, lantern and retry times of one player. */
  private static final class Watch {
    long arrived;
    /**
     * -1 means no lit lantern was seen at the last check.
     */
    long lit = -1;
    long retry;
    Vec3 last;

    Watch(long now, Vec3 at) {
      this.arrived = now;
      this.last = at;
    }
  }

  @SubscribeEvent
  public void onRegisterCommands(RegisterCommandsEvent event) {
    TakerCommand.register(event);
  }
}
