package com.pelnovex.binding.disguise;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * Events about a player's worn corpse, carrying the player and the corpse stack.
 */
public abstract class CorpseEvent extends Event {
	/**
	 * Both fields are final, but the getter hands out this same stack, so a listener that changes
	 * it changes the event's stack.
	 */
	private final ServerPlayer player;
	private final ItemStack stack;

	/**
	 * Protected, so events are only made through subclasses such as the nested Worn, TakenOff and
	 * RottedAway.
	 */
	protected CorpseEvent(ServerPlayer player, ItemStack stack) {
		this.player = player;
		this.stack = stack;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	public ItemStack getStack() {
		return stack;
	}

	/** A corpse was put on. */
	public static class Worn extends CorpseEvent {
		public Worn(ServerPlayer player, ItemStack stack) {
			super(player, stack);
		}
	}

	/** A corpse was taken off. */
	public static class TakenOff extends CorpseEvent {
		public TakenOff(ServerPlayer player, ItemStack stack) {
			super(player, stack);
		}
	}

	/** A worn corpse rotted away. */
	public static class RottedAway extends CorpseEvent {
		public RottedAway(ServerPlayer player, ItemStack stack) {
			super(player, stack);
		}
	}
}
