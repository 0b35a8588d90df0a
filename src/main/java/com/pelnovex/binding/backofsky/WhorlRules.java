/*
 * Enforces the realm's rules for players and blocks, working copy by copy, where
 * WhorlLayout.copyAt maps a position to a copy index or a negative value outside every copy. The
 * server tick drives the other realm systems, groups players by copy, runs per-copy checks once a
 * second and every 400 ticks closes copies left idle. The player tick keeps each player's last
 * ground height in GROUND and gives players back to a waking point when they fall too far, stand
 * on cupola glass too long or leave every copy. Death, respawn and the player tick pass a copy
 * index through persistent-data tags so a player wakes where they died. Block, piston, mob and
 * explosion events allow changes only to player-placed blocks and keep WhorlCopies' placed marks
 * in step.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.oldone.oldest.OldestFights;
import com.pelnovex.binding.viscera.realm.AbyssKeep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Rules in the place: how fast you may fall, where you wake, what may be mined. */
public class WhorlRules {

    /** How far below the last ground a fall gives the player back. */
    public static final double FALL = 24.0;

    /** A copy nobody has entered for this long closes on its own. */
    public static final long IDLE = 12000L;  // ten minutes

    /**
     * Consecutive player ticks on cupola glass before giveBack fires: 40 ticks, two seconds at 20
     * ticks a second.
     */
    private static final int GLASS = 40;

    /**
     * The predicate ignores its level argument and tests the player's own level, so it holds only
     * while the player is in the realm.
     */
    public static final AbyssKeep.Keep KEEP = new AbyssKeep.Keep("back_of_the_sky",
            (player, level) -> BackOfSky.isRealm(player.level()), 4,
            "message.binding.backofsky.kept", ChatFormatting.LIGHT_PURPLE);

    /**
     * Copy index of the death, stored inside the nested "PlayerPersisted" compound, which
     * onRespawn reads back.
     */
    private static final String DIED = "binding_whorl_died";
    /**
     * Copy index to wake in; set at the top level of persistent data on respawn and consumed by
     * the next player tick through wake.
     */
    private static final String WAKE = "binding_whorl_wake";

    /**
     * Last ground Y for each player; a fall is measured as this value minus the current Y.
     */
    private static final Map<UUID, Double> GROUND = new HashMap<>();
    /**
     * Consecutive ticks each player has stood on cupola glass, removed as soon as they step off.
     */
    private static final Map<UUID, Integer> ON_GLASS = new HashMap<>();
    /**
     * Game time of the last message sent through tell, used to hold back repeats for 60 ticks.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * True once ThreefoldDoor.settle has run for this server; it needs both the realm level and a
     * ready template, and is reset on stopping so a later server in the same process settles
     * again.
     */
    private static boolean settled;

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // The template is prepared before the builder and patch resume their saved work.
        WhorlTemplate.prepare();
        WhorlBuilder.resume(event.getServer());
        WhorlPatch.resume(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The maps are static, so they are emptied here; otherwise their entries would carry over
        // into a later server started in the same process.
        WhorlBuilder.clear();
        WhorlPatch.clear();
        Gauntlet.clear();
        settled = false;
        BackOfSky.clear();
        ThreefoldDoor.clear();
        ReturningStair.clear();
        Updrafts.clear();
        GROUND.clear();
        ON_GLASS.clear();
        TOLD.clear();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        WhorlBuilder.onServerTick(event);
        WhorlPatch.onServerTick(server);
        Gauntlet.onServerTick(server);
        BackOfSky.tick(server);
        ThreefoldDoor.tick(server);
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        // Settling waits until the realm level exists and the template is ready, then runs once.
        if (!settled && realm != null && WhorlTemplate.ready() != null) {
            settled = true;
            ThreefoldDoor.settle(realm);
        }
        // With nobody in the realm, work runs only on ticks that are multiples of 400, which is
        // enough for the idle-close pass below. For example, an empty realm at game time 800 goes
        // on, and at 801 it returns.
        if (realm == null || (realm.players().isEmpty() && realm.getGameTime() % 400 != 0)) return;
        long now = realm.getGameTime();
        WhorlCopies copies = WhorlCopies.get(server);
        // group the realm's players by the copy they are in
        Map<Integer, List<ServerPlayer>> byCopy = new HashMap<>();
        for (ServerPlayer player : realm.players()) {
            // Players outside every copy get a negative index and are left out of the grouping.
            int k = WhorlLayout.copyAt(player.blockPosition());
            if (k >= 0) byCopy.computeIfAbsent(k, i -> new ArrayList<>()).add(player);
        }
        for (var entry : byCopy.entrySet()) {
            WhorlCopies.Copy copy = copies.get(entry.getKey());
            if (copy == null) continue;
            // Once a second, on phase 7 of the 20-tick cycle. Only non-spectators count as
            // presence, so a spectator alone never keeps a copy from closing.
            if (now % 20 == 7) {
                WhorlSpots.check(realm, copies, copy, entry.getValue());
                Gauntlet.tick(realm, copies, copy);
                for (ServerPlayer player : entry.getValue()) {
                    if (!player.isSpectator()) copies.seen(copy, player.getUUID(), now);
                }
            }
            boolean near = false;
            for (ServerPlayer player : entry.getValue()) {
                BlockPos centre = WhorlLayout.centre(copy.k);
                // A player is near if SingingWall.near holds for their offset from the copy
                // centre, or if they are within 64 blocks (4096 is 64 squared) of the point 60
                // blocks north of the centre at Y 118.
                if (SingingWall.near(player.getX() - centre.getX() - 0.5,
                        player.getZ() - centre.getZ() - 0.5, player.getY())
                        || player.distanceToSqr(centre.getX(), 118, centre.getZ() - 60) < 4096) {
                    near = true;
                }
            }
            // Sounds play once per copy per tick, however many players are near.
            if (near) SingingWall.sounds(realm, copy.k, now);
        }
        if (now % 400 == 0) {
            for (WhorlCopies.Copy copy : copies.openCopies()) {
                // Copy 0 and below are never closed here, nor is any copy with players inside. A
                // copy must be unseen for more than IDLE ticks: last seen at 1000, at time 13200
                // the gap is 12200, which is over 12000, so it closes.
                if (copy.k <= 0 || byCopy.containsKey(copy.k) || now - copy.lastPresence() <= IDLE) continue;
                if (copy.state() == WhorlCopies.State.OPEN) {
                    BackOfSky.close(realm, copies, copy);
                    continue;
                }
                // a copy still marked as fighting while no fight is running
                if (copy.state() == WhorlCopies.State.FIGHT && !OldestFights.fighting(realm, copy.k)) {
                    BindingMod.LOGGER.warn("Copy {} of the Whorl was left in a fight that isn't on: its Door gives back its tokens", copy.k);
                    ThreefoldDoor.fightOver(realm, copy.k, false);
                }
            }
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        // The wake tag is handled before the realm check, because the respawned player may still
        // be in another level.
        if (data.contains(WAKE)) wake(player);
        if (!BackOfSky.isRealm(player.level()) || !player.isAlive()) return;
        ServerLevel realm = player.serverLevel();
        int k = WhorlLayout.copyAt(player.blockPosition());
        UUID id = player.getUUID();
        if (k < 0) {
            // outside any copy: out you go
            if (player.tickCount % 20 == 0 && !player.isSpectator() && !player.isCreative()) {
                BackOfSky.sendHome(player);
            }
            return;
        }
        BlockPos centre = WhorlLayout.centre(k);
        // lx and lz are offsets from the middle of the centre block, hence the extra 0.5.
        double lx = player.getX() - centre.getX() - 0.5;
        double lz = player.getZ() - centre.getZ() - 0.5;
        double y = player.getY();
        ReturningStair.tick(player, k);
        // updrafts only act near the vent
        if (Math.abs(lx - WhorlShape.VENT_X) < 8.0 && Math.abs(lz - WhorlShape.VENT_Z) < 8.0) {
            Updrafts.tick(player, k);
        }
        if (SingingWall.near(lx, lz, y)) SingingWall.tick(player, k);
        // Waylights run on phase 3 and the Gauntlet on phase 8 of each 10-tick cycle, so the two
        // checks never share a tick. When the Gauntlet check returns true, the rest of this tick
        // is skipped.
        if (player.tickCount % 10 == 3) Waylights.check(player, realm, k);
        if (player.tickCount % 10 == 8
                && Gauntlet.checkPlayer(player, realm, k, lx, y, lz)) return;
        // Elytra flight is stopped on every tick it is tried, while the message is held back by
        // tell.
        if (player.isFallFlying()) {
            player.stopFallFlying();
            tell(player, "message.binding.backofsky.no_wings");
        }
        if (!player.isSpectator() && !player.getAbilities().flying) {
            // standing on the cupola glass too long gives the player back
            if (player.onGround() && realm.getBlockState(player.getOnPos()).is(WhorlBlocks.CUPOLA_GLASS.get())) {
                // Example: the first tick on the glass gives n = 1 and a warning, and the 40th
                // consecutive tick gives the player back. Any tick off the glass resets the count.
                int n = ON_GLASS.merge(id, 1, Integer::sum);
                if (n == 1) tell(player, "message.binding.backofsky.glass_warn");
                if (n >= GLASS) {
                    ON_GLASS.remove(id);
                    giveBack(player, realm, k, "message.binding.backofsky.glass");
                    return;
                }
            } else ON_GLASS.remove(id);

            if (!player.onGround() && !player.isInWater() && !player.onClimbable()
                    && !player.isPassenger()) {
                // With no ground recorded yet, the current Y stands in, so the first airborne tick
                // can only trigger through the height floor below 40.
                double top = GROUND.getOrDefault(id, y);
                if (ReturningStair.inCore(lx, lz, y)) {
                    // In the stair's core the reference follows the player, so moving up or down
                    // the core never counts as a fall.
                    GROUND.put(id, y);
                } else if (!Updrafts.carried(player) && !player.hasEffect(MobEffects.LEVITATION)
                        && (top - y > FALL || y < 40.0)) {
                    giveBack(player, realm, k, "message.binding.backofsky.fell");
                }
            } else {
                // only ground on the way resets the fall; elsewhere the last ground stays
                if (onTheWay(player, k, lx, y, lz)) GROUND.put(id, y);
                else GROUND.putIfAbsent(id, y);
            }
        } else {
            // Spectators and flyers have their height tracked continuously, so landing after
            // flight is not counted as a fall.
            GROUND.put(id, y);
        }
    }

    /**
     * Is the player standing on the place's own way: near the centre low down,
     * on a standing spot of the plan, or on a block they placed themselves?
     */
    static boolean onTheWay(ServerPlayer player, int k, double lx, double y, double lz) {
        WhorlTemplate template = WhorlTemplate.ready();
        if (template == null) return true;   // no template yet
        // close to the centre and low down, all ground counts
        if (Math.hypot(lx, lz) < 48.0 && y < 80.0) return true;
        // lx was shifted by 0.5, so adding it back and flooring gives the block offset. Example: a
        // player 3.7 blocks east of the centre block's corner has lx 3.2, and bx = floor(3.7) = 3.
        // The 0.01 lets a Y just under a block top, such as 64.9999, floor to 65.
        int bx = (int) Math.floor(lx + 0.5), bz = (int) Math.floor(lz + 0.5);
        int fy = (int) Math.floor(y + 0.01);
        WhorlPlan plan = template.plan();
        // A standing spot one level above the foot block also counts.
        if (plan.standingAt(bx, fy, bz) || plan.standingAt(bx, fy + 1, bz)) return true;
        // or a block the player placed
        WhorlCopies.Copy copy = WhorlCopies.get(player.server).get(k);
        // getOnPos is the block under the player's feet; an unknown copy gives false.
        return copy != null && copy.placedByPlayer(player.getOnPos());
    }

    /** Puts a player who fell back at the copy's waking point, with a little fall damage. */
    static void giveBack(ServerPlayer player, ServerLevel realm, int k, String message) {
        WhorlCopies.Copy copy = WhorlCopies.get(realm.getServer()).get(k);
        // The copy may be null here; it is passed on to Waylights as it is.
        var at = Waylights.wakeAt(k, copy);
        com.pelnovex.binding.BindingMod.LOGGER.info("[whorl] {} given back in copy {} ({}): from {} (last ground {}) to {}",
                player.getGameProfile().getName(), k, message, player.blockPosition().toShortString(),
                GROUND.get(player.getUUID()),
                BlockPos.containing(at).toShortString());
        player.teleportTo(realm, at.x, at.y, at.z, Waylights.wakeYaw(copy), 5);
        // Clearing velocity and fall distance stops the old motion from carrying past the teleport
        // or turning into fall damage on landing, and hurtMarked sends the new motion to the
        // client.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0;
        // Resetting the reference to the arrival height keeps the next tick from finding a fall
        // again.
        GROUND.put(player.getUUID(), at.y);
        // The only damage here is 4 points, two hearts, whatever the real height of the fall.
        player.hurt(player.damageSources().fall(), 4);
        // Darkness for 40 ticks at level 0, not ambient and with its particles hidden.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
        realm.playSound(null, at.x, at.y, at.z, WhorlSounds.CAUGHT.get(), SoundSource.AMBIENT, 1, 1);
        player.displayClientMessage(Component.translatable(message)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** Carries the player to the given spot and facing, without damage. */
    static void sendBack(ServerPlayer player, ServerLevel realm, Vec3 at, float yaw, String message) {
        // The player is dismounted first so they are moved on their own.
        if (player.isPassenger()) player.stopRiding();
        player.teleportTo(realm, at.x, at.y, at.z, yaw, 5);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0;
        GROUND.put(player.getUUID(), at.y);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
        // Same sound as giveBack at pitch 1.2, with no damage and a purple message.
        realm.playSound(null, at.x, at.y, at.z, WhorlSounds.CAUGHT.get(), SoundSource.AMBIENT, 1, 1.2f);
        player.displayClientMessage(Component.translatable(message)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
    }

    private static void tell(ServerPlayer player, String key) {
        long now = player.level().getGameTime();
        Long before = TOLD.get(player.getUUID());
        // One cooldown is shared by every key: told at time 100, a message at 150 is dropped
        // because 50 is under 60, and one at 160 is shown.
        if (before != null && now - before < 60) return;
        TOLD.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /**
     * Marks a player who died in a copy so they wake there. Lowest priority, so
     * a death another handler cancelled is not marked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BackOfSky.isRealm(player.level())) return;
        // the copy where the player died
        int k = WhorlLayout.copyAt(player.blockPosition());
        if (k < 0) return;
        // getCompound returns a fresh empty tag when none is stored, so the tag is put back after
        // writing to it.
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        data.putInt(DIED, k);
        player.getPersistentData().put("PlayerPersisted", data);
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after leaving the End are skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) return;
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        if (!data.contains(DIED)) return;
        int k = data.getInt(DIED);
        com.pelnovex.binding.BindingMod.LOGGER.info("[whorl] {} comes back from dying in copy {}",
                player.getGameProfile().getName(), k);
        // The death mark is cleared and moved to WAKE, which the next player tick acts on.
        data.remove(DIED);
        player.getPersistentData().put("PlayerPersisted", data);
        player.getPersistentData().putInt(WAKE, k);
    }

    private static void wake(ServerPlayer player) {
        int k = player.getPersistentData().getInt(WAKE);
        // The tag is removed before any check, so a failed wake is tried only once.
        player.getPersistentData().remove(WAKE);
        MinecraftServer server = player.server;
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        WhorlCopies.Copy copy = WhorlCopies.get(server).get(k);
        // A player wakes only in a copy that still exists, is open and for which BackOfSky.hasWay
        // holds; otherwise they stay at their normal respawn point.
        if (realm == null || copy == null || !copy.state().open() || !BackOfSky.hasWay(player)) {
            com.pelnovex.binding.BindingMod.LOGGER.info("[whorl] {} died in copy {} and doesn't wake there ({})",
                    player.getGameProfile().getName(), k,
                    copy == null ? "no such copy" : !copy.state().open() ? "it's closed" : "no way home kept");
            return;   // nowhere to wake: the copy is gone or closed, or no way home is kept
        }
        Vec3 at = Waylights.wakeAt(k, copy);
        com.pelnovex.binding.BindingMod.LOGGER.info("[whorl] {} died in copy {} and wakes at {}",
                player.getGameProfile().getName(), k,
                BlockPos.containing(at).toShortString());
        // Unlike giveBack, waking deals no damage and uses pitch 0.
        player.teleportTo(realm, at.x, at.y, at.z, Waylights.wakeYaw(copy), 0);
        player.fallDistance = 0;
        GROUND.put(player.getUUID(), at.y);
        WhorlSkyPayload.state(player);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BackOfSky.isRealm(player.level()) || !player.isAlive()) return;
        int k = WhorlLayout.copyAt(player.blockPosition());
        // A player outside every copy has no copy and is sent home below.
        WhorlCopies.Copy copy = k < 0 ? null : WhorlCopies.get(player.server).get(k);
        if (copy == null || !copy.state().open()) {
            // the copy is gone or closed: send them home.
            // A creative player inside an unknown copy is left where they are
            if (player.isCreative() && copy == null && k >= 0) return;
            BackOfSky.sendHome(player);
            player.displayClientMessage(Component.translatable("message.binding.backofsky.closed")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return;
        }
        // The login height becomes the fall reference, so a player who logs in mid-air is not
        // given back at once.
        GROUND.put(player.getUUID(), player.getY());
        WhorlSkyPayload.state(player);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Every per-player state in the realm systems is dropped, so nothing is left behind for
        // players who leave.
        UUID id = event.getEntity().getUUID();
        GROUND.remove(id);
        ON_GLASS.remove(id);
        TOLD.remove(id);
        Gauntlet.forget(id);
        ReturningStair.forget(id);
        Updrafts.forget(id);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // the dimension hop is a relocation, not a fall
        GROUND.put(player.getUUID(), player.getY());
        // Arriving in the realm sends the sky state; leaving it drops the stair and updraft
        // states.
        if (event.getTo() == BackOfSky.LEVEL) {
            WhorlSkyPayload.state(player);
        } else {
            // leaving: drop the place's per-player states
            ReturningStair.forget(player.getUUID());
            Updrafts.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onPearl(EntityTeleportEvent.EnderPearl event) {
        if (!BackOfSky.isRealm(event.getPlayer().level())) return;
        // Every ender-pearl teleport in the realm is cancelled, not only ones that cross copies.
        event.setCanceled(true);
        tell(event.getPlayer(), "message.binding.backofsky.no_skipping");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onTeleportCommand(EntityTeleportEvent.TeleportCommand event) {
        // Run at the lowest priority, after any other handler might cancel it, so only a teleport
        // that really happens moves the fall reference to its target Y.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !BackOfSky.isRealm(player.level())) return;
        GROUND.put(player.getUUID(), event.getTargetY());
    }

    /**
     * Lets other code that moves a player set the fall reference to their new height, so the move
     * is not taken as a fall.
     */
    static void moved(ServerPlayer player) {
        GROUND.put(player.getUUID(), player.getY());
    }

    @SubscribeEvent
    public void onChorus(EntityTeleportEvent.ChorusFruit event) {
        if (!BackOfSky.isRealm(event.getEntityLiving().level())) return;
        // Any living entity's chorus teleport is cancelled; only players get the message.
        event.setCanceled(true);
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            tell(player, "message.binding.backofsky.no_skipping");
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        WhorlCopies copies = WhorlCopies.get(level.getServer());
        WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(event.getPos()));
        // A player-placed block can be broken by anyone, and its mark is removed.
        if (copy != null && copy.placedByPlayer(event.getPos())) {
            // taking back a block of yours: it is no longer counted as placed
            copies.unplaced(copy, event.getPos());
            return;
        }
        // anything else can't be broken, except by creative players with permission level 2
        if (event.getPlayer() != null && event.getPlayer().isCreative()
                && event.getPlayer().hasPermissions(2)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        // Only placements by players are checked and marked.
        if (!(event.getEntity() instanceof Player)) return;
        WhorlCopies copies = WhorlCopies.get(level.getServer());
        // a placement may cover several blocks at once (a bed's two halves)
        List<BlockPos> placed = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots().stream().map(BlockSnapshot::getPos).toList()
                : List.of(event.getPos());
        // where the Gauntlet bars building, nothing is placed
        for (BlockPos pos : placed) {
            WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
            if (copy != null && Gauntlet.buildingBarred(copy, pos)) {
                event.setCanceled(true);
                if (event.getEntity() instanceof ServerPlayer player) {
                    tell(player, "message.binding.backofsky.veil_no_building");
                }
                return;
            }
        }
        for (BlockPos pos : placed) {
            WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
            // Positions outside any known copy are not marked.
            if (copy == null) continue;
            copies.placed(copy, pos);
        }
    }

    @SubscribeEvent
    public void onMobBreak(LivingDestroyBlockEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        // mobs may only break blocks players placed
        WhorlCopies.Copy copy = WhorlCopies.get(level.getServer()).get(WhorlLayout.copyAt(event.getPos()));
        if (copy == null || !copy.placedByPlayer(event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        boolean extend = event.getPistonMoveType().isExtend;
        // A non-sticky piston moves nothing when it retracts, so only extensions and sticky
        // retractions are checked.
        if (!extend && !event.getState().is(Blocks.STICKY_PISTON)) return;
        // weigh the FULL push: every block that would move has to be yours
        PistonStructureResolver resolver = event.getStructureHelper();
        // When the push cannot be resolved, nothing is checked here.
        if (resolver == null || !resolver.resolve()) return;
        WhorlCopies copies = WhorlCopies.get(level.getServer());
        for (List<BlockPos> members : List.of(resolver.getToPush(), resolver.getToDestroy())) {
            for (BlockPos pos : members) {
                WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
                if (copy == null || !copy.placedByPlayer(pos)) {
                    event.setCanceled(true);   // one foreign block anywhere in the push stops it
                    return;
                }
            }
        }
        // the push is allowed, so the placed marks move with the blocks
        Direction way = extend ? event.getDirection() : event.getDirection().getOpposite();
        // Every mark is removed before any is set again. Example: two blocks at A and A+1 pushed
        // east leave A and A+1 unmarked, then A+1 and A+2 marked; setting and removing per block
        // would wipe the mark at A+1.
        for (BlockPos pos : resolver.getToDestroy()) unmark(copies, pos);
        for (BlockPos pos : resolver.getToPush()) unmark(copies, pos);
        for (BlockPos pos : resolver.getToPush()) mark(copies, pos.relative(way));
    }

    private static void mark(WhorlCopies copies, BlockPos pos) {
        WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
        if (copy != null) copies.placed(copy, pos);
    }

    private static void unmark(WhorlCopies copies, BlockPos pos) {
        WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
        if (copy != null) copies.unplaced(copy, pos);
    }

    /** Door drift displays are not brought back when loaded from disk. */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk with this tag are refused; newly spawned drift displays
        // still join.
        if (event.loadedFromDisk() && event.getEntity() instanceof Display.BlockDisplay display
                && display.getTags().contains("binding_door_drift")) {
            event.setCanceled(true);
        }
    }

    /** Explosions in the place only break blocks players placed. */
    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        WhorlCopies copies = WhorlCopies.get(level.getServer());
        // Blocks that are not player-placed, or lie outside a known copy, are dropped from the
        // list, so the blast still breaks player-placed blocks.
        event.getAffectedBlocks().removeIf(pos -> {
            WhorlCopies.Copy copy = copies.get(WhorlLayout.copyAt(pos));
            return copy == null || !copy.placedByPlayer(pos);
        });
    }
}
