package com.pelnovex.binding.openeye;

import com.pelnovex.binding.cult.CultistEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All the cross-cutting gameplay hooks, in one place.
 */
public final class OpenEyeEvents {
	/** Runs the night's state every overworld tick. */
	@SubscribeEvent
	public void onLevelTick(LevelTickEvent.Post event) {
		// Only the server-side overworld runs the night; clients and other dimensions are skipped.
		if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
			EyeNight.get(level).tick(level);
		}
	}

	/** Cultists the march doesn't accept are turned away; a mob newly joining while the Eye is open
	 *  becomes Eyestruck. */
	@SubscribeEvent
	public void onJoin(EntityJoinLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
			return;
		}
		// Cancelling the join keeps a refused cultist out of the world; it returns before it can
		// be marked Eyestruck.
		if (event.getEntity() instanceof CultistEntity cultist && !EyeMarch.joined(level, cultist)) {
			event.setCanceled(true);
			return;
		}
		// Mobs loaded from disk are skipped, so chunk reloads don't mark them; only mobs joining
		// fresh while the Eye is open are marked.
		if (!event.loadedFromDisk() && event.getEntity() instanceof Mob mob && !mob.isRemoved()
				&& OpenEye.isOpen(level)) {
			Eyestruck.mark(mob);
		}
	}

	/** A marching cultist doesn't despawn. */
	@SubscribeEvent
	public void onDespawn(MobDespawnEvent event) {
		if (event.getEntity() instanceof CultistEntity cultist && EyeMarch.marching(cultist)) {
			event.setResult(MobDespawnEvent.Result.DENY);
		}
	}

	/** Player deaths go to the night; cultist deaths in the overworld go to the march. */
	@SubscribeEvent
	public void onDeath(LivingDeathEvent event) {
		// Deaths are handled on the server only.
		if (!(event.getEntity().level() instanceof ServerLevel level)) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			EyeNight.get(level).died(player);
		}
		// Cultist deaths count for the march only in the overworld.
		if (level.dimension() == Level.OVERWORLD && event.getEntity() instanceof CultistEntity cultist) {
			EyeMarch.died(level, cultist, event.getSource());
		}
	}

	/** Extra drops for a recently hit Eyestruck, if mob loot is on. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onDrops(LivingDropsEvent event) {
		// Lowest priority lets other handlers cancel first; only kills with a recent player hit
		// earn the extra drops.
		if (event.isCanceled() || !event.isRecentlyHit() || !(event.getEntity().level() instanceof ServerLevel level)) {
			return;
		}
		if (Eyestruck.is(event.getEntity()) && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
			List<ItemEntity> more = new ArrayList<>();
			Eyestruck.drops(level, event.getEntity(), event.getSource(), more);
			event.getDrops().addAll(more);
		}
	}

	/** +50% experience from an Eyestruck killed by a player. */
	@SubscribeEvent
	public void onExperience(LivingExperienceDropEvent event) {
		if (event.getAttackingPlayer() != null && Eyestruck.is(event.getEntity())) {
			// The result is rounded: 5 experience becomes 7.5, then 8.
			event.setDroppedExperience(Math.round(event.getDroppedExperience() * 1.5f));
		}
	}

	/** Nobody sleeps while the Eye is open. */
	@SubscribeEvent
	public void onSleep(CanPlayerSleepEvent event) {
		// An existing sleep problem is left in place, and nothing is blocked while the Eye is
		// shut.
		if (event.getProblem() != null || !(event.getLevel() instanceof ServerLevel level)
				|| !OpenEye.isOpen(level)) {
			return;
		}
		// The generic problem blocks the bed; the player learns the reason from the action-bar
		// message below.
		event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
		event.getEntity().displayClientMessage(Component.translatable("message.binding.open_eye.no_sleep")
				.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
	}

	/** Anyone already asleep is woken while the Eye is open. */
	@SubscribeEvent
	public void onKeepSleeping(CanContinueSleepingEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level
				&& OpenEye.isOpen(level)) {
			event.setContinueSleeping(false);
		}
	}

	/** Everywhere a player can reappear: login, dimension change, respawn. */
	@SubscribeEvent
	public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			arrived(player);
		}
	}

	@SubscribeEvent
	public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			arrived(player);
		}
	}

	@SubscribeEvent
	public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			arrived(player);
		}
	}

	/** In the overworld, catch the player up to the night; anywhere else, tell their client the Eye is shut. */
	private static void arrived(ServerPlayer player) {
		// The player's current level, so after a dimension change this is where they arrived.
		ServerLevel level = player.serverLevel();
		if (level.dimension() == Level.OVERWORLD) {
			EyeNight.get(level).arrived(level, player);
		} else {
			// Outside the overworld, the client is told the Eye is shut so it doesn't keep showing
			// an open Eye.
			PacketDistributor.sendToPlayer(player, OpenEyePayload.SHUT);
		}
	}
}
