/*
 * Instance handlers for NeoForge events that drive the invasions on the server. Each server tick
 * runs every active invasion, and every 100 ticks the handler restores leftover scar and drops
 * stale noise. Overworld scar blocks are guarded: breaking one puts the original block back
 * instead, pistons that would move or destroy one are stopped, explosions skip them and buckets
 * aimed at them fail. Other handlers turn player actions into Noise, reattach or discard invasion
 * entities as they load, pass player ticks, deaths and dimension changes to Notice, and release
 * invasion bars on logout and on server stop.
 */
package com.pelnovex.binding.invasion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Game event handlers for the invasions: ticking them, guarding their scars,
 * tracking player noise and cleaning up on logout and shutdown.
 */
public class InvasionEvents {

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs after each server tick, and every invasion ticks in the overworld even with no
        // player near. Looping over data.all(), which is a copy, keeps the loop valid if a tick
        // adds or removes invasions.
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        InvasionData data = InvasionData.get(server);

        for (Invasion invasion : data.all()) invasion.tick(overworld);

        // every 100 ticks: restore leftover scar in loaded chunks and forget stale noise
        if (overworld.getGameTime() % 100 == 17) {
            // The check passes at game times 17, 117, 217 and so on. The 256 is simply passed to
            // restoreLoaded as its argument, and the data is marked dirty only when that call
            // reports more than zero.
            if (!data.leftovers().empty() && data.leftovers().restoreLoaded(overworld, 256) > 0) {
                data.setDirty();
            }
            Noise.forgetStale(server);
        }
    }

    // the scar ------------------------------------------------------------------------

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        BlockPos pos = event.getPos();
        // Noise of 15 is added for every overworld block a player breaks, scar or not, before the
        // scar lookup.
        if (event.getPlayer() instanceof ServerPlayer player) Noise.add(player, 15f, false);

        Invasion invasion = InvasionData.get(level.getServer()).scarAt(pos);
        if (invasion == null) return;

        // only a block still as the scar put it is given back
        BlockState was = level.getBlockState(pos);
        Scar.Change change = invasion.scar().at(pos);
        // If there is no change record, or the block is no longer the one the scar placed (for
        // example, one a player swapped in), the block breaks normally.
        if (change == null || was.getBlock() != change.put().getBlock()) return;

        // restore the original block instead of breaking this one
        event.setCanceled(true);
        if (invasion.scar().giveBack(level, pos)) {
            // Uses the state read before giveBack, so the particles and the break sound are those
            // of the scar block, not of the restored one.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, was),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    16, 0.3, 0.3, 0.3, 0.05);
            level.playSound(null, pos, was.getSoundType(level, pos, event.getPlayer()).getBreakSound(),
                    SoundSource.BLOCKS, 1f, 0.8f);
            InvasionData.get(level.getServer()).setDirty();
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Noise.add(player, 15f, false);
    }

    @SubscribeEvent
    public void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        InvasionData data = InvasionData.get(level.getServer());
        // With no active invasions there is no scar to protect, so the piston scan is skipped.
        if (data.count() == 0) return;
        PistonStructureResolver moving = event.getStructureHelper();
        if (moving == null) return;
        // resolve fills the push and destroy lists read below. A single scar block in either list
        // cancels the whole piston move, not just that block.
        moving.resolve();
        for (BlockPos pos : moving.getToPush()) {
            if (data.scarAt(pos) != null) {
                event.setCanceled(true);
                return;
            }
        }
        for (BlockPos pos : moving.getToDestroy()) {
            if (data.scarAt(pos) != null) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) return;
        InvasionData data = InvasionData.get(level.getServer());
        if (data.count() == 0) return;
        // The explosion still goes off; only scar positions are removed from its block list, so
        // those blocks survive while the blocks around them are destroyed.
        event.getAffectedBlocks().removeIf(pos -> data.scarAt(pos) != null);
    }

    @SubscribeEvent
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getItemStack().is(Items.BUCKET)) return;
        ServerLevel level = player.serverLevel();
        InvasionData data = InvasionData.get(level.getServer());
        if (data.count() == 0) return;
        Vec3 eye = player.getEyePosition();
        // Traces a ray along the look direction for the player's block reach. SOURCE_ONLY lets the
        // ray stop at fluid source blocks, so a source block that belongs to a scar is caught as
        // well as a solid one.
        Vec3 to = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK || data.scarAt(hit.getBlockPos()) == null) return;
        // Only an empty bucket is checked. Cancelling with FAIL stops the pickup, and the mud
        // sound marks the refusal.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        level.playSound(null, hit.getBlockPos(), SoundEvents.MUD_STEP, SoundSource.BLOCKS, 1f, 0.6f);
    }

    // invasion entities -----------------------------------------------------------------

    /** Reattaches a loaded invasion entity to its invasion, or drops it if that is gone or ending. */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // invasionOf gives a negative id for entities not tied to an invasion, and those are let
        // through.
        int id = InvasionKin.invasionOf(entity);
        if (id < 0) return;
        Invasion invasion = InvasionData.get(level.getServer()).invasion(id);
        if (invasion == null || invasion.state() == Invasion.State.ENDING) {
            // Cancelling the join keeps an entity whose invasion is gone or ending out of the
            // world. Only Mob entities are handed to rejoin.
            event.setCanceled(true);
            return;
        }
        if (entity instanceof Mob mob) invasion.rejoin(mob);
    }

    // players -------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        // Lowest priority makes this run after listeners of higher priority. It does not ask for
        // cancelled events, so a death that an earlier listener cancelled never reaches Notice.
        if (event.getEntity().level().isClientSide()) return;
        Notice.onDeath(event);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Notice.onChangedDimension(event);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        Notice.onPlayerTick(event);
    }

    /** Entities tagged as fallen land without fall damage. */
    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        Entity entity = event.getEntity();
        // The tag protects only one landing: it is removed on the first fall that fires this
        // event, whatever the height.
        if (entity.level().isClientSide() || !entity.getTags().contains("binding_invasion_fell")) return;
        entity.removeTag("binding_invasion_fell");
        event.setDamageMultiplier(0f);
        // Fall damage is zeroed for any height, but the impact burst and sound play only for falls
        // of more than 3 blocks.
        if (entity.level() instanceof ServerLevel level && event.getDistance() > 3f) {
            level.sendParticles(ParticleTypes.END_ROD,
                    entity.getX(), entity.getY() + 0.2, entity.getZ(), 20, 0.6, 0.1, 0.6, 0.12);
            level.sendParticles(ParticleTypes.CLOUD,
                    entity.getX(), entity.getY() + 0.1, entity.getZ(), 12, 0.8, 0.1, 0.8, 0.03);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    InvasionSounds.STAR_IMPACT.get(), SoundSource.HOSTILE, 1.2f, 1.5f);
        }
    }

    // noise ---------------------------------------------------------------------------

    @SubscribeEvent
    public void onJump(LivingEvent.LivingJumpEvent event) {
        // Noise weights: breaking and placing 15, attacking 10, taking damage 8, jumping 7,
        // loosing an arrow 6. Only the jump passes true as the last argument.
        if (event.getEntity() instanceof ServerPlayer player) Noise.add(player, 7f, true);
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Noise.add(player, 10f, false);
    }

    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        // Uses the damage left after reductions, so a hit reduced to 0 adds no noise.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0f)
            Noise.add(player, 8f, false);
    }

    @SubscribeEvent
    public void onLoose(ArrowLooseEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Noise.add(player, 6f, false);
    }

    /** Removes the leaving player from every invasion's bar. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each invasion's bar is told to drop this player, so no bar keeps a player who has left.
        for (Invasion invasion : InvasionData.get(player.server).all()) invasion.dropBar(player);
    }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        // On shutdown every bar is dropped with null rather than a single player, and Noise is
        // cleared after that.
        for (Invasion invasion : InvasionData.get(event.getServer()).all()) invasion.dropBar(null);
        Noise.clear();
    }
}
