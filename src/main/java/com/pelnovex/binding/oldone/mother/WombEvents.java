/*
 * NeoForge event handlers that tie the womb realm to the server. lifecycle handlers prepare and
 * resume the womb machinery at start, tick it each server tick, and clear static state at stop.
 * inside WombRealm levels, the block, explosion, bile, nausea, knockback and fall handlers apply
 * arena rules. the mount, travel and logout handlers keep WombCocoonEntity's hold consistent, and
 * login and player ticks send stray players back. quiet() is shared by the bile damage and nausea
 * handlers.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.viscera.flesh.BileBlock;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class WombEvents {

    // server lifecycle

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        WombTemplate.prepare();
        WombBuilder.resume(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // clears static state, including the cocoon map, so nothing carries over to the next
        // server started in the same process.
        WombBuilder.clear();
        Mothers.clear();
        WombCocoonEntity.clear();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // builder work runs first, then passages, then the mothers are watched, on every post
        // tick.
        WombBuilder.onServerTick(event);
        Mothers.tickPassages(event.getServer());
        Mothers.watch(event.getServer());
    }

    // block protection inside the arenas

    /** inside an arena only blocks a player placed there can be broken. */
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        // only womb levels are guarded; positions outside every arena break normally.
        if (!(event.getLevel() instanceof ServerLevel level) || !WombRealm.isWomb(level)) {
            return;
        }
        WombArenas data = WombArenas.get(level.getServer());
        WombArenas.Arena arena = data.anyAt(event.getPos());
        if (arena == null) {
            return;
        }
        // a player-placed block is unmarked as it breaks, so any later block there must be placed
        // again to become breakable.
        if (arena.placedByPlayer(event.getPos())) {
            data.unplaced(arena, event.getPos());
        } else {
            event.setCanceled(true);
        }
    }

    /** records blocks players place inside an arena so they can be broken again. */
    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !WombRealm.isWomb(level) || !(event.getEntity() instanceof Player)) {
            return;
        }
        WombArenas data = WombArenas.get(level.getServer());
        // a multi-block placement records every position it replaces, not just the clicked one.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                mark(data, snap.getPos());
            }
        } else {
            mark(data, event.getPos());
        }
    }

    /**
     * positions outside every arena are not recorded.
     */
    private static void mark(WombArenas data, BlockPos pos) {
        WombArenas.Arena arena = data.anyAt(pos);
        if (arena != null) {
            data.placed(arena, pos);
        }
    }

    /** explosions only destroy player-placed blocks inside an arena. */
    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (!(level instanceof ServerLevel server) || !WombRealm.isWomb(level)) {
            return;
        }
        WombArenas data = WombArenas.get(server.getServer());
        // drops arena blocks that were not placed by a player from the blast; positions outside
        // arenas stay in the list.
        event.getAffectedBlocks().removeIf(pos -> {
            WombArenas.Arena arena = data.anyAt(pos);
            return arena != null && !arena.placedByPlayer(pos);
        });
    }

    // a held player cannot dismount the cocoon.

    @SubscribeEvent
    public void onMount(EntityMountEvent event) {
        // only server-side dismounts are checked; mounting is never blocked here.
        if (event.getLevel().isClientSide || !event.isDismounting()) {
            return;
        }
        if (event.getEntityMounting() instanceof Player player
                && WombCocoonEntity.refusesToLet(player, event.getEntityBeingMounted())) {
            event.setCanceled(true);
        }
    }

    // changing dimension or logging out releases the held player.

    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // release without freeing, so the player gets no ledge teleport but her absorption still
        // resets.
        WombCocoonEntity cocoon = WombCocoonEntity.holding(player);
        if (cocoon != null) {
            cocoon.letOut(false);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WombCocoonEntity cocoon = WombCocoonEntity.holding(player);
            if (cocoon != null) {
                cocoon.letOut(false);
            }
        }
    }

    // bile does no damage while the arena is quiet.

    @SubscribeEvent
    public void onHurt(LivingIncomingDamageEvent event) {
        // only bile damage in a womb level is considered; every other damage passes.
        if (!event.getSource().is(BileBlock.DAMAGE)
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !WombRealm.isWomb(level)) {
            return;
        }
        if (quiet(level, event.getEntity().blockPosition())) {
            event.setCanceled(true);
        }
    }

    // nor does it cause nausea then.

    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        LivingEntity living = event.getEntity();
        if (!event.getEffectInstance().is(MobEffects.CONFUSION)
                || !(living.level() instanceof ServerLevel level) || !WombRealm.isWomb(level)) {
            return;
        }
        // nausea is blocked only while the entity is in bile and the spot is quiet; other sources
        // of nausea still apply.
        if (living.isInFluidType(VisceraFluids.BILE_TYPE.value())
                && quiet(level, living.blockPosition())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** true when the arena at the position is over, or its mother is in mode 3 or 4. */
    static boolean quiet(ServerLevel level, BlockPos pos) {
        // positions outside every arena are never quiet; an arena with no mother found is quiet
        // only once over.
        WombArenas.Arena arena = WombArenas.get(level.getServer()).anyAt(pos);
        if (arena == null) {
            return false;
        }
        if (arena.state() == WombArenas.State.OVER) {
            return true;
        }
        MotherEntity mother = Mothers.find(level, arena.k);
        return mother != null && (mother.mode() == 3
                || mother.mode() == 4);
    }

    // arena broodlings deal no knockback to players.

    @SubscribeEvent
    public void onKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide) {
            return;
        }
        // cancels knockback only when the latest hit came from a broodling with a non-negative
        // arena index on this very tick, so knockback from any later source is kept.
        if (player.getLastHurtByMob() instanceof BroodlingEntity young
                && young.arenaIndex() >= 0
                && player.getLastHurtByMobTimestamp() == player.tickCount) {
            event.setCanceled(true);
        }
    }

    /** no fall is taken by anything a nearby fallen mother bears. */
    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        LivingEntity living = event.getEntity();
        if (!(living.level() instanceof ServerLevel level) || !WombRealm.isWomb(level)) {
            return;
        }
        // looks for fallen mothers within 24 blocks of the entity; the first that bears it cancels
        // the fall.
        List<MotherEntity> lying = level.getEntitiesOfClass(MotherEntity.class,
                living.getBoundingBox().inflate(24.0), MotherEntity::fallen);
        for (MotherEntity mother : lying) {
            if (mother.bears(living)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // only living players logging into a womb level are checked.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !WombRealm.isWomb(player.level()) || !player.isAlive()) {
            return;
        }
        WombArenas.Arena arena = WombArenas.get(player.server).at(player.blockPosition());
        // a player not inside any arena, or inside a finished one, is sent back with a message.
        if (arena == null || arena.state() == WombArenas.State.OVER) {
            WayBack.sendBack(player);
            player.displayClientMessage(Component.translatable("message.binding.mother.come_out")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    // players who drop to the bottom of the womb realm are sent back.

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // checked every 10 ticks, at tickCount 3, 13, 23 and so on, to keep the cost low.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 10 != 3
                || !WombRealm.isWomb(player.level())) {
            return;
        }
        // living, non-spectator players within 4 blocks of the level's bottom are sent back.
        if (player.getY() < player.level().getMinBuildHeight() + 4
                && !player.isSpectator() && player.isAlive()) {
            WayBack.sendBack(player);
        }
    }
}
