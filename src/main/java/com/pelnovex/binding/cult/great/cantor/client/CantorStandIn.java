package com.pelnovex.binding.cult.great.cantor.client;

import com.pelnovex.binding.cult.great.cantor.CantorEntity;
import com.pelnovex.binding.cult.great.cantor.CantorMotion;
import com.pelnovex.binding.disguise.client.DisguiseRender;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side state for players disguised as a Cantor: tracks running lures and recent activity,
 * and each tick pushes the resulting pose into the stand-in entity.
 */
public final class CantorStandIn {
	/** How many ticks a player stays "awake" after swinging, getting hurt, or sprinting. */
	private static final int STAYS_AWAKE = 60;

	private CantorStandIn() {
	}

	/** Entity id to the game time its lure began. */
	private static final Map<Integer, Long> LURES = new HashMap<>();
	/**
	 * Holds each player's tickCount when last stirred. Weak keys let departed players be
	 * collected.
	 */
	private static final Map<Player, Integer> STIRRED = new WeakHashMap<>();

	/** Records or clears a lure for the given entity, {@code into} ticks after it started. */
	public static void shown(int entity, byte action, int into) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		if (action == 5) {
			LURES.put(entity, level.getGameTime() - into);
		} else {
			LURES.remove(entity);
		}
	}

	static void onClientTick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			// Lures do not carry over once the level is gone.
			LURES.clear();
			return;
		}
		long now = level.getGameTime();
		// Expires lures after CantorMotion.lureTicks(). It also drops starts more than 40 ticks
		// ahead of now, as when game time jumps back.
		LURES.values().removeIf(start -> now - start >= CantorMotion.lureTicks() || now < start - 40);
		for (Player player : level.players()) {
			LivingEntity standIn = DisguiseRender.standIn(player);
			if (!(standIn instanceof CantorEntity cantor)) {
				continue;
			}
			if (player.swinging || player.hurtTime > 0 || player.isSprinting()) {
				STIRRED.put(player, player.tickCount);
			}
			Integer stirred = STIRRED.get(player);
			// The player counts as awake for 60 ticks after the last stir, measured on the
			// player's own tickCount.
			boolean awake = stirred != null && player.tickCount - stirred < STAYS_AWAKE;
			Long start = LURES.get(player.getId());
			cantor.showAsStandIn(awake, start == null ? (byte) 0 : (byte) 5,
					start == null ? 0 : (int) (now - start));
		}
	}
}
