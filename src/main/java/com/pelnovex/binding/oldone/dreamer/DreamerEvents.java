/*
 * Server-side game events drive the Dreamer's halls. Player actions become noise through Loudness;
 * arena blocks are kept from being broken, pushed or blown up unless HallData records them as
 * player-placed; and per-tick upkeep runs for players and the server. Two static maps are shared
 * by the handlers: RISING holds per-player bubble-column counts and EMPTY holds per-arena idle
 * counts. Both are cleared on server stop, and RISING is also cleared on death, logout and leaving
 * the realm. Arenas are shut through close, either after two idle checks in a row or on server
 * start when they were left mid-build.
 */
package com.pelnovex.binding.oldone.dreamer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class DreamerEvents {
    // ───────────── noise ─────────────

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        // Melee attacks weigh 12. Every source here is of kind OTHER except jumps, which are FEET.
        if (e.getEntity() instanceof ServerPlayer player) Loudness.add(player, 12.0F, Loudness.Kind.OTHER);
    }

    @SubscribeEvent
    public void onJump(LivingEvent.LivingJumpEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) Loudness.add(player, 8.0F, Loudness.Kind.FEET);
    }

    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post e) {
        // Only damage still above zero after reductions makes noise, so a hit reduced to nothing
        // stays silent.
        if (e.getEntity() instanceof ServerPlayer player && e.getNewDamage() > 0)
            Loudness.add(player, 10.0F, Loudness.Kind.OTHER);
    }

    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        UseAnim a = e.getItem().getUseAnimation();
        // Only the eat and drink use animations make noise; any other finished use adds nothing.
        if (a == UseAnim.EAT || a == UseAnim.DRINK)
            Loudness.add(player, 10.0F, Loudness.Kind.OTHER);
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent e) {
        Entity entity = e.getEntity();
        if (e.getLevel().isClientSide()) return;
        // Every mob joining a server level goes to Lulled, including mobs loaded from disk,
        // because this runs before the loaded-from-disk return.
        if (entity instanceof Mob mob) Lulled.loaded(mob);
        // Entities loaded from disk are not new shots, so only freshly spawned projectiles count
        // as noise for the player who owns them.
        if (e.loadedFromDisk()) return;
        if (entity instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer shooter)
            Loudness.add(shooter, 6.0F, Loudness.Kind.OTHER);
    }

    // ───────────── the halls hold their shape ─────────────

    /** Inside an arena, only blocks that players placed can be taken. */
    private static boolean protectedBlock(Level level, BlockPos pos) {
        // True only for a hall position whose block centre lies inside some arena (arenaAt returns
        // 0 or more) and that HallData has not marked as player-placed. For any level that is not
        // a ServerLevel it is false.
        return level instanceof ServerLevel server && SunkenHall.isHall(level)
                && SunkenHall.arenaAt(Vec3.atCenterOf(pos)) >= 0
                && !HallData.get(server.getServer()).placedByPlayer(pos);
    }

    /**
     * Runs at high priority so that lower-priority listeners already see the cancellation.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !SunkenHall.isHall(level)) return;
        if (protectedBlock(level, e.getPos())) {
            e.setCanceled(true);
            return;
        }
        // A permitted break drops the position from the placed set. A block later put there by
        // anything other than a recorded placement is therefore protected.
        HallData.get(level.getServer()).unplace(e.getPos());
        if (e.getPlayer() instanceof ServerPlayer player)
            Loudness.add(player, 20.0F, Loudness.Kind.OTHER);
    }

    /** Every block placed in the hall is remembered so it may be taken again.
     *  Runs late so that cancelled placements are not recorded. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.isCanceled()) return;
        if (!(e.getLevel() instanceof ServerLevel level) || !SunkenHall.isHall(level)) return;
        HallData data = HallData.get(level.getServer());
        // A multi-block placement records the position of each replaced snapshot, which covers
        // every cell the placement fills.
        if (e instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot s : multi.getReplacedBlockSnapshots()) data.place(s.getPos());
        } else {
            data.place(e.getPos());
        }
        if (e.getEntity() instanceof ServerPlayer player)
            Loudness.add(player, 20.0F, Loudness.Kind.OTHER);
    }

    @SubscribeEvent
    public void onExplode(ExplosionEvent.Detonate e) {
        Level level = e.getLevel();
        if (!SunkenHall.isHall(level)) return;
        // Protected positions are removed from the affected list in place through the iterator, so
        // those blocks survive while every other block in the blast still breaks.
        Iterator<BlockPos> it = e.getAffectedBlocks().iterator();
        while (it.hasNext()) if (protectedBlock(level, it.next())) it.remove();
    }

    @SubscribeEvent
    public void onPiston(PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof Level level) || !SunkenHall.isHall(level)) return;
        PistonStructureResolver helper = e.getStructureHelper();
        // The resolver computes the pushed and destroyed sets. If it is missing or the push cannot
        // resolve, the piston is left alone.
        if (helper == null || !helper.resolve()) return;
        // A single protected block among the pushed or destroyed blocks cancels the whole piston
        // move.
        for (BlockPos pos : helper.getToPush())
            if (protectedBlock(level, pos)) { e.setCanceled(true); return; }
        for (BlockPos pos : helper.getToDestroy())
            if (protectedBlock(level, pos)) { e.setCanceled(true); return; }
    }

    @SubscribeEvent
    public void onPortal(BlockEvent.PortalSpawnEvent e) {
        if (e.getLevel() instanceof Level level && SunkenHall.isHall(level)) e.setCanceled(true);
    }

    /** Items lying inside an arena never despawn. */
    @SubscribeEvent
    public void onItemExpire(ItemExpireEvent e) {
        ItemEntity item = e.getEntity();
        if (SunkenHall.isHall(item.level())
                && SunkenHall.arenaAt(item.position()) >= 0) {
            // Only extra life keeps an expiring item; with its age no longer counting, it never ends.
            item.setUnlimitedLifetime();
            e.setExtraLife(1);
        }
    }

    /** Damage wakes a lulled mob. */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent e) {
        // Only mobs that Lulled reports asleep are woken; the damage itself is not cancelled.
        if (e.getEntity() instanceof Mob mob && Lulled.asleep(mob)) Lulled.wake(mob);
    }

    // ───────────── player ticks ─────────────

    @SubscribeEvent
    public void onPlayerTickPre(PlayerTickEvent.Pre e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        // A swing that has just started makes noise in the hall.
        if (player.swinging && player.swingTime == -1 && SunkenHall.isHall(player.level()))
            Loudness.add(player, 8.0F, Loudness.Kind.OTHER);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;

        // Every half second: a player marked as held is freed once no Dreamer holds them.
        if (player.tickCount % 10 == 0 && HeldInCoil.marked(player) && !DreamerEntity.holds(player))
            HeldInCoil.free(player);

        // Leaving the hall drops the rising count, so a later return starts the column timer from
        // zero; nothing below runs outside the hall.
        if (!SunkenHall.isHall(player.level())) { RISING.remove(player.getUUID()); return; }
        if (!player.isAlive() || player.isSpectator()) return;

        // The order each tick is noise upkeep, then the shimmer, then the bubble column, which may
        // itself send the player back.
        Loudness.tick(player);
        Lucid.shimmer(player);
        wayUp(player);

        // Players outside any arena, or lingering in an arena that is neither
        // being built nor being fought in, are sent back.
        if (player.tickCount % 20 == 0 && player.tickCount > 100) {
            // The check runs once every 20 ticks and only once tickCount passes 100. An idle arena
            // is tolerated until tickCount passes 400.
            int k = SunkenHall.arenaAt(player.position());
            HallData.Arena a = k < 0 ? null : HallData.get(player.server).arena(k);
            // a is null when the player stands outside every arena or HallData has no arena k.
            // Either way the player is sent back at once, with no 400-tick allowance.
            if (a == null || (!a.building && DreamerEntity.fighting(player.server, k) == null && player.tickCount > 400)) {
                WayBack.send(player, "message.binding.dreamer.woke_late");
                Loudness.forget(player);
            }
        }
    }

    /**
     * Consecutive ticks each player has spent in a bubble column, keyed by UUID. The entry is
     * removed on stepping out of the column, reaching the limit, leaving the hall, death, logout,
     * changing dimension from the realm, and server stop.
     */
    private static final Map<UUID, Integer> RISING = new HashMap<>();

    /** Standing in the bubble column lifts a player; after {@link #WAY_UP}
     *  ticks in it they are sent back up. */
    private static final int WAY_UP = 60;
    /**
     * The column centre is arena k's BUBBLES x and z offset at height 0. A player is inside when
     * within BUBBLES[2] plus 0.3 blocks horizontally and no more than one block below that centre.
     * For a radius of 1.5, the cut-off is 1.8, compared squared as 3.24.
     */
    private static void wayUp(ServerPlayer player) {
        int k = SunkenHall.arenaAt(player.position());
        if (k < 0) return;
        Vec3 c = SunkenHall.at(k, HallLayout.BUBBLES[0], 0, HallLayout.BUBBLES[1]);
        double dx = player.getX() - c.x, dz = player.getZ() - c.z;
        if (dx * dx + dz * dz > (HallLayout.BUBBLES[2] + 0.3) * (HallLayout.BUBBLES[2] + 0.3)
                || player.getY() < c.y - 1) {
            RISING.remove(player.getUUID());
            return;
        }
        // merge starts the count at 1 and adds one on each tick in the column.
        int t = RISING.merge(player.getUUID(), 1, Integer::sum);
        Vec3 v = player.getDeltaMovement();
        // Upward speed grows by 0.05 a tick up to a cap of 0.12, and horizontal drift loses 10%
        // each tick. Setting hurtMarked has the server send the new velocity to the client.
        if (v.y < 0.12) {
            player.setDeltaMovement(v.x * 0.9, Math.min(0.12, v.y + 0.05), v.z * 0.9);
            player.hurtMarked = true;
        }
        // Fall distance is reset so the lift's height is not counted as a fall.
        player.resetFallDistance();
        // The sound plays on the first tick and then every 20 ticks, with pitch rising with t: t=1
        // gives 0.905 and t=40 gives 1.1.
        if (t == 1 || t % 20 == 0)
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    DreamerSounds.BUBBLES_UP.get(), SoundSource.PLAYERS, 1, 0.9f + t / 200f);
        // At 60 ticks (three seconds) the count is cleared before the player is sent back, so no
        // stale count remains.
        if (t >= WAY_UP) {
            RISING.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player, new SinkPayload(2, 40));
            Loudness.forget(player);
            WayBack.send(player, "message.binding.dreamer.claw_up");
        }
    }

    /**
     * Returns 0 for a player with no entry.
     */
    static int rising(Player player) {
        Integer t = RISING.get(player.getUUID());
        return t == null ? 0 : t;
    }

    // ───────────── the keeping ─────────────

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post e) {
        // Builder, drowning and lull upkeep run every server tick, in that order.
        MinecraftServer server = e.getServer();
        HallBuilder.tick(server);
        Drowning.tick(server);
        Lulled.tick(server);
        // every half minute, idle arenas are found and shut.
        if (server.getTickCount() % 600 == 300) emptyHalls(server);
    }

    /**
     * Consecutive idle checks per arena number, reset whenever the arena is seen busy, when it is
     * shut, and on server stop.
     */
    private static final Map<Integer, Integer> EMPTY = new HashMap<>();

    /** An arena is shut only after it has been seen idle — not being built and
     *  with no Dreamer fighting — on two checks in a row. */
    private static void emptyHalls(MinecraftServer server) {
        HallData data = HallData.get(server);
        for (HallData.Arena a : data.open()) {
            // Because && binds tighter than ||, an arena is busy either when it is marked building
            // and HallBuilder still reports building it, or when a Dreamer fights there. An arena
            // marked building whose build has stopped counts as idle.
            if (a.building && HallBuilder.building(a.k)
                    || DreamerEntity.fighting(server, a.k) != null) {
                EMPTY.remove(a.k);
                continue;
            }
            int looks = EMPTY.merge(a.k, 1, Integer::sum);
            // With checks every 600 ticks, an arena that goes idle is shut between 600 and 1200
            // ticks later.
            if (looks >= 2) {
                EMPTY.remove(a.k);
                close(server, a, "message.binding.dreamer.woke_closed");
            }
        }
    }

    /** Shuts an arena: leaves its Heart if it has one, sends the players inside
     *  back with {@code wakeKey}, and releases the arena. */
    static void close(MinecraftServer server, HallData.Arena a, String wakeKey) {
        // The Heart is left first, then players inside are sent back, then giveBack and builder
        // release run, and HallData is closed last.
        if (a.heart) DreamerEntity.leaveHeart(server, a);
        ServerLevel hall = SunkenHall.level(server);
        // When the hall level is null, only the Heart and HallData steps run.
        if (hall != null) {
            // The loop runs over a copy, so it is unaffected if sending a player away changes the
            // level's player list.
            for (ServerPlayer p : List.copyOf(hall.players()))
                if (p.isAlive() && SunkenHall.arenaAt(p.position()) == a.k)
                    WayBack.send(p, wakeKey);
            WayBack.giveBack(hall, a);
            HallBuilder.release(hall, a.k);
        }
        HallData.get(server).close(a.k);
    }

    /** Arenas left mid-build when the server stopped are closed on start. */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        for (HallData.Arena a : HallData.get(server).open())
            if (a.building) close(server, a, "message.binding.dreamer.woke_closed");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent e) {
        // All static per-session state is dropped, so nothing carries into a later server run in
        // the same process.
        Loudness.clear();
        Drowning.clear();
        HallBuilder.clear();
        Lulled.clear();
        DreamerEntity.clearAll();
        RISING.clear();
        EMPTY.clear();
    }

    /**
     * Lowest priority lets this see whether any other listener cancelled the death; a cancelled
     * death keeps all state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        if (!e.isCanceled()) {
            // WayBack is forgotten only for deaths inside the hall; noise, drowning and rising
            // state are dropped wherever the player dies.
            if (SunkenHall.isHall(player.level())) WayBack.forget(player);
            Loudness.forget(player);
            Drowning.forget(player);
            RISING.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            Loudness.forget(player);
            Drowning.forget(player);
            RISING.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Leaving the realm clears only noise and rising; drowning state is kept.
        if (e.getEntity() instanceof ServerPlayer player
                && e.getFrom() == SunkenHall.REALM) {
            Loudness.forget(player);
            RISING.remove(player.getUUID());
        }
    }
}
