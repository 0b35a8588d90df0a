package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpsepower.Power;
import com.pelnovex.binding.disguise.WornCorpses;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The stolen skin at work. While a player wears a Grafter's corpse, its power plays a tell, and after
 * {@value #WINDUP} ticks a sinew thread is flung from the wearer's hand.
 */
public final class GrafterSkin {

	private GrafterSkin() {
	}

	/** Ticks between the tell and the fling. */
	public static final int WINDUP = 6;
	/** The stitch's reach. */
	public static final double REACH = 18.0;
	/** The flung thread's damage. */
	public static final float HARM = 3.0F;

	/** A windup in flight: fling {@code owner}'s thread at tick {@code due}. */
	private record Pending(UUID owner, long due) {
	}

	/** The windups waiting to fire. */
	private static final List<Pending> PENDING = new ArrayList<>();

	/** Is {@code player} wearing a Grafter's corpse? */
	public static boolean worn(Player player) {
		// A null result counts as not wearing a Grafter.
		CorpseData data = CorpseItems.data(WornCorpses.worn(player));
		return data != null && data.type() == GrafterEntities.GRAFTER.get();
	}

	/**
	 * The {@link Power.Result power} for the stolen stitch: the tell now, the fling in {@value #WINDUP} ticks,
	 * and the power lasting just that long.
	 */
	public static Power.Result stitchTogether(ServerPlayer player, CorpseData corpse) {
		ServerLevel level = player.serverLevel();
		level.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(),
				GrafterSounds.STITCH_TELL.get(), SoundSource.PLAYERS, 0.9F, 1.15F);
		// Tell the wearer and everyone tracking them, so their clients can show the draw.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new GrafterSkinPayload(player.getId(), 12));
		// Due is in game time. With game time 1000 the fling is due at 1006. The check in tick
		// reads the overworld's clock.
		PENDING.add(new Pending(player.getUUID(), level.getGameTime() + WINDUP));
		// The power ends on the tick the fling is due.
		return Power.Result.lasting(WINDUP);
	}

	/** Fling for every windup that is due. */
	static void tick(MinecraftServer server) {
		// With nothing pending, the tick skips the overworld lookup.
		if (PENDING.isEmpty()) {
			return;
		}
		long now = server.overworld().getGameTime();
		var iterator = PENDING.iterator();
		while (iterator.hasNext()) {
			Pending pending = iterator.next();
			if (pending.due() > now) {
				continue;
			}
			// The entry is removed before the wearer is checked, so a windup whose wearer left,
			// died or took the skin off is dropped, not retried.
			iterator.remove();
			ServerPlayer player = server.getPlayerList().getPlayer(pending.owner());
			// The skin has to still be worn, and the wearer alive and not spectating.
			if (player == null || !player.isAlive() || player.isSpectator() || !worn(player)) {
				continue;
			}
			fling(player);
		}
		// Drop entries scheduled more than 40 ticks ahead.
		PENDING.removeIf(pending -> pending.due() > now + 40L);
	}

	/** Release the thread from the wearer's hand, with its sound and particles. */
	private static void fling(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1.0F);
		// This is the horizontal right-hand side of the view. Facing (0, 0, 1) it gives (-1, 0,
		// 0). Looking straight up or down it shrinks toward zero, so the hand then gets no
		// sideways offset.
		Vec3 right = new Vec3(-look.z, 0.0, look.x);
		right = right.lengthSqr() < 1.0E-4 ? Vec3.ZERO : right.normalize();
		// Out at the hand: ahead of the eye, a little to the right and down.
		Vec3 hand = eye.add(look.scale(0.6)).add(right.scale(0.3)).add(0.0, -0.3, 0.0);
		// The thread is aimed REACH (18) blocks along the view from the eye, not from the hand.
		Vec3 aim = eye.add(look.scale(REACH));
		level.addFreshEntity(SinewThread.flung(level, player, hand, aim));
		level.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(),
				GrafterSounds.STITCH.get(), SoundSource.PLAYERS, 1.2F, 1.1F);
		level.sendParticles(GrafterEntity.SINEW, hand.x, hand.y, hand.z, 6, 0.1, 0.1, 0.1, 0.02);
		level.sendParticles(ParticleTypes.CRIT, hand.x, hand.y, hand.z, 3, 0.1, 0.1, 0.1, 0.05);
	}

	/** Forget every pending windup. */
	static void clear() {
		PENDING.clear();
	}
}
