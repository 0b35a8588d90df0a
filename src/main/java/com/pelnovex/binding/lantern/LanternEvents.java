package com.pelnovex.binding.lantern;

import com.pelnovex.binding.item.LanternOfHopeItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Lantern's behaviour on the server.
 *
 * <p>A lit Lantern of Hope burns one charge a second while it is found
 * on the player, and while it has charge the player gets
 * {@value #LANTERN_DURATION} ticks of night vision, topped up every
 * second and taken back once no lantern is lit. Its light follows the
 * player ({@link LanternLight}), brightest when held in the hand, and
 * the {@link Guide} leads toward what it is told to seek
 * ({@link Seek}).</p>
 */
public class LanternEvents {
	/** A persistent-data flag meaning "we put the green glow on you". */
	private static final String LANTERN_TAG = "binding_lantern_light";

	/**
	 * 260 ticks is 13 s. It is topped up every 20 ticks, so it never lapses while lit, and it
	 * stays above the 200 ticks where night vision starts to flicker.
	 */
	private static final int LANTERN_DURATION = 260;

	/** How often (ticks) every online player is re-checked for a lantern. */
	private static final int CARRIED_EVERY = 10;

	/**
	 * The lantern each player was last seen carrying, lit, refreshed every
	 * {@link #CARRIED_EVERY} ticks so the inventory is not searched on
	 * every tick. An entry drops when a scan finds no lit lantern, and
	 * entries for players who have left are swept in {@link #onServerTick}.
	 */
	private final java.util.Map<java.util.UUID, net.minecraft.world.item.ItemStack> carried =
			new java.util.HashMap<>();

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		// `measuring` is set by `/lantern cost`: the per-second measuring is
		// only worth doing while someone is watching, which is also the only
		// time the numbers mean anything.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		// Once a second per player. burn searches the inventory itself rather than using
		// `carried`.
		if (player.tickCount % 20 == 0) {
			burn(player);
		}

		// Find the carried lantern on a timer, spread across the ticks by
		// entity id so a server of players does not scan everyone on the
		// same tick.
		if ((player.tickCount + player.getId()) % CARRIED_EVERY == 0) {
			// Dead players and spectators count as carrying nothing. For example, with entity id 7
			// this runs at tickCount 3, 13, 23 and so on.
			net.minecraft.world.item.ItemStack found = player.isAlive() && !player.isSpectator()
					? LanternOfHopeItem.findLitLantern(player) : null;
			if (found != null) {
				carried.put(player.getUUID(), found);
			} else {
				carried.remove(player.getUUID());
			}
		}

		// The light, every other tick: the near light follows the player at
		// `brightness`, and the light ahead, where the guide points, is one
		// level dimmer and at most fourteen.
		long t0 = measuring ? cpu() : 0;
		// Held at full charge, the near light is 15 and the ahead light 14; carried, 12 and 11.
		// With brightness 0 the ahead light gets no target.
		if (player.tickCount % 2 == 0) {
			int bright = brightness(player);
			LanternLight.follow(player, bright);
			LanternLight.ahead(player, bright > 0 ? Guide.ahead(player) : null,
					Math.min(14, bright - 1));
		}

		// The guide, timed apart from the lights.
		long t1 = measuring ? cpu() : 0;
		// The guide ticks every tick, unlike the lights.
		Guide.tick(player);
		if (measuring) {
			long t2 = cpu();
			// Summed over all players; `cost` turns the totals into milliseconds per second.
			lightNanos += t1 - t0;
			guideNanos += t2 - t1;
		}
	}

	/** Server-thread nanoseconds spent keeping the lights and showing the way while measuring. */
	static long lightNanos, guideNanos;

	/** Only measure while someone has asked to be measured. */
	static boolean measuring;

	private static final java.lang.management.ThreadMXBean THREADS =
			java.lang.management.ManagementFactory.getThreadMXBean();

	/**
	 * The lantern's work runs on the server thread, so its own CPU time
	 * is the honest number — but if that is unavailable, fall back to
	 * the clock rather than fail a command over it.
	 */
	private static long cpu() {
		// The fallback is wall-clock time, so it also counts time the thread was not running.
		return THREADS.isCurrentThreadCpuTimeSupported()
				? THREADS.getCurrentThreadCpuTime() : System.nanoTime();
	}

	/**
	 * How bright the lantern's light is: 15 when held lit, 12 when only
	 * carried, three lower at a minute of charge or less and six lower at
	 * fifteen seconds or less, and 0 with no lit lantern or no charge.
	 */
	private int brightness(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator()) {
			return 0;
		}
		net.minecraft.world.InteractionHand hand = LanternOfHopeItem.heldLit(player);
		int max;
		net.minecraft.world.item.ItemStack lantern;
		// Held lanterns are checked first and read live. The carried cache can be up to 10 ticks
		// old, hence the re-check that it is still a lit lantern.
		if (hand != null) {
			// Lit in the hand it lights the way itself, and brightly.
			lantern = player.getItemInHand(hand);
			max = 15;
		} else {
			// Carried, it is only a small halo around its holder.
			lantern = carried.get(player.getUUID());
			if (lantern == null || lantern.isEmpty() || !LanternOfHopeItem.isLitLantern(lantern)) {
				return 0;
			}
			max = 12;
		}
		int charge = LanternOfHopeItem.getCharge(lantern);
		if (charge <= 0) {
			return 0;
		}
		// Dimmer as it empties, so losing the light is something you can
		// see coming.
		if (charge <= 15) {
			return max - 6;
		}
		if (charge <= 60) {
			return max - 3;
		}
		return max;
	}

	/**
	 * Burn one second of the lit lantern's charge, keep the night vision
	 * topped up and warn as it dims; snuff it out when the charge runs
	 * dry, and take the night vision back once no lantern is lit.
	 */
	private static void burn(ServerPlayer player) {
		net.minecraft.nbt.CompoundTag data = player.getPersistentData();
		net.minecraft.world.item.ItemStack lantern = LanternOfHopeItem.findLitLantern(player);

		if (lantern != null) {
			int before = LanternOfHopeItem.getCharge(lantern);
			int charge = before - 1;
			LanternOfHopeItem.setCharge(lantern, charge);
			// A charge already at 0 becomes -1 and goes out here too.
			if (charge <= 0) {
				LanternOfHopeItem.setLit(lantern, false);
				player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
						LanternSounds.SNUFF.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.7F);
				player.displayClientMessage(
						Component.translatable("message.binding.lantern_out")
								.withStyle(net.minecraft.ChatFormatting.GOLD), true);
			} else {
				// Ambient with no particles but an icon. The ambient flag is what later tells this
				// effect apart from a potion's.
				player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
						net.minecraft.world.effect.MobEffects.NIGHT_VISION,
						LANTERN_DURATION, 0, true, false, true));
				data.putBoolean(LANTERN_TAG, true);
				// Two warnings, one at each step of dimming (see `brightness`).
				if (before > 60 && charge <= 60) {
					gutter(player, "message.binding.lantern.gutter");
				} else if (before > 15 && charge <= 15) {
					gutter(player, "message.binding.lantern.nearly_out");
				}
			}
		}

		// Also runs on the very second the lantern went out above. The tag makes sure night vision
		// is only taken from players this code gave it to.
		if ((lantern == null || !LanternOfHopeItem.isLit(lantern)) && data.getBoolean(LANTERN_TAG)) {
			data.remove(LANTERN_TAG);
			net.minecraft.world.effect.MobEffectInstance vision =
					player.getEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
			// Longer or non-ambient night vision, such as from a potion, is left alone.
			if (vision != null && vision.getDuration() <= LANTERN_DURATION && vision.isAmbient()) {
				player.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
			}
		}
	}

	/** The lantern guttering: quieter than the snuff-out. */
	private static void gutter(ServerPlayer player, String message) {
		player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
				LanternSounds.GUTTER.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
		player.displayClientMessage(
				Component.translatable(message)
						.withStyle(net.minecraft.ChatFormatting.GOLD,
								net.minecraft.ChatFormatting.ITALIC), true);
	}

	/* Logging out, changing dimension, dying and respawning each put out
	 * the player's lights and guide and forget their carried lantern.
	 *
	 * Logging out ends it. */
	@net.neoforged.bus.api.SubscribeEvent
	public void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			out(player);
		}
	}

	/** Changing dimension ends it. */
	@net.neoforged.bus.api.SubscribeEvent
	public void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			out(player);
		}
	}

	/** Death ends it, unless another handler cancelled the death. */
	@net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
	public void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		// LOWEST priority runs after other handlers, so their cancellations are seen here.
		if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled()) {
			out(player);
		}
	}

	/* Respawning ends it too. */
	@net.neoforged.bus.api.SubscribeEvent
	public void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			out(player);
		}
	}

	/* Stopping the server clears every light, guide and carried lantern. */
	@net.neoforged.bus.api.SubscribeEvent
	public void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
		// Clears lights, guides and the carried cache for all players, not only those online.
		LanternLight.clearAll(event.getServer());
		Guide.forgetAll();
		carried.clear();
	}

	@net.neoforged.bus.api.SubscribeEvent
	public void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
		// Every ten seconds, forget what belongs to players who have left.
		if (event.getServer().getTickCount() % 200 == 0) {
			LanternLight.forgetAbsent(event.getServer());
			carried.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
		}
	}

	/**
	 * Clears the player's lights first, then their guide, then forgets their carried lantern.
	 */
	private void out(ServerPlayer player) {
		LanternLight.clear(player.server, player.getUUID());
		Guide.forget(player);
		carried.remove(player.getUUID());
	}
}
