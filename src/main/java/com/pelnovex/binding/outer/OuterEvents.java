package com.pelnovex.binding.outer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Player-side handling of a Broodtree's hold: the movement lock, its expiry, and releasing the
 * rider on dimension change or logout.
 */
public class OuterEvents {

	/**
	 * Persistent-data key holding the game tick at which the hold ends.
	 */
	private static final String HELD_UNTIL = "binding_young_held_until";

	private static final ResourceLocation HOLD_SPEED = ResourceLocation.fromNamespaceAndPath("binding", "outer/young_hold");
	private static final ResourceLocation HOLD_JUMP = ResourceLocation.fromNamespaceAndPath("binding", "outer/young_hold_jump");

	/**
	 * Hold the player in place until {@code gameTime}. A later end time already stored is kept.
	 *
	 * <p>Movement speed and jump strength are both zeroed, and any vehicle other than a
	 * Broodtree is left.
	 */
	static void hold(ServerPlayer player, long gameTime) {
		// Any vehicle other than a Broodtree is left, so the hold applies on foot or while held.
		if (player.isPassenger() && !(player.getVehicle() instanceof YoungEntity)) player.stopRiding();

		CompoundTag data = player.getPersistentData();
		// Math.max keeps the longer of two overlapping holds. A missing key reads as 0.
		data.putLong(HELD_UNTIL, Math.max(gameTime, data.getLong(HELD_UNTIL)));
		// -1 under ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + -1 = 0.
		setHold(player, Attributes.MOVEMENT_SPEED, HOLD_SPEED, -1);
		setHold(player, Attributes.JUMP_STRENGTH, HOLD_JUMP, -1);
		// Horizontal motion stops. Downward motion is kept so a held player still falls, while
		// upward motion is dropped.
		player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
		// Sync the changed velocity to the client.
		player.hurtMarked = true;
	}

	private static void setHold(Player player, Holder<Attribute> which, ResourceLocation id, double amount) {
		AttributeInstance instance = player.getAttribute(which);
		if (instance == null) return;
		// The old modifier with this id is removed first, so re-adding never duplicates it. An
		// amount of 0 only removes.
		instance.removeModifier(id);
		if (amount != 0) {
			instance.addTransientModifier(new AttributeModifier(
					id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		// Holds are tracked on the server only.
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		// Dismount from a Broodtree that is gone, elsewhere, or no longer holding.
		if (player.getVehicle() instanceof YoungEntity young) {
			if (young.isRemoved() || young.level() != player.level() || !young.hasPassenger(player) || !young.isHolding()) {
				player.stopRiding();
			}
		}

		CompoundTag data = player.getPersistentData();
		if (!data.contains(HELD_UNTIL)) return;
		// The hold ends when its tick is reached or the player is dead. Both modifiers are then
		// removed.
		if (player.level().getGameTime() >= data.getLong(HELD_UNTIL) || !player.isAlive()) {
			data.remove(HELD_UNTIL);
			setHold(player, Attributes.MOVEMENT_SPEED, HOLD_SPEED, 0);
			setHold(player, Attributes.JUMP_STRENGTH, HOLD_JUMP, 0);
		}
	}

	/** A held entity changing dimension is released first. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onTravel(EntityTravelToDimensionEvent event) {
		Entity entity = event.getEntity();
		if (!entity.level().isClientSide && entity.getVehicle() instanceof YoungEntity young) {
			young.letGo(entity);
		}
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		Player player = event.getEntity();
		if (player.getVehicle() instanceof YoungEntity young) young.letGo(player);
	}
}
