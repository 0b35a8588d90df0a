package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneTokens;
import com.pelnovex.binding.oldone.oldest.OldestFights;
import com.pelnovex.binding.openeye.OpenEye;
import com.pelnovex.binding.spoils.Spoil;
import com.pelnovex.binding.spoils.SpoilArmorItem;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks each player's notice per invasion kind, warns a player once a kind's notice is high enough,
 * and starts the invasion when the warning comes due.
 *
 * <p>Notice rises for entering a realm, time spent in it, kills, won fights, carried tokens and worn
 * spoils; it falls each day on which a kind gained nothing. At {@value #STIR} notice the player is
 * warned and marked with the {@link SoughtEffect}.
 */
public final class Notice {

	private Notice() {
	}

	/// notice at which a player is warned
	public static final int STIR = 100;
	/// highest notice can rise to
	public static final int MOST = 250;
	/// notice for first entering a realm on a day
	public static final int ENTER = 10;
	/// notice for a minute spent in a realm
	public static final int MINUTE = 1;
	/// most minutes in a realm counted per day
	public static final int MINUTES = 20;
	/// most notice kills can give per day
	public static final int KILLS = 25;
	/// a kind's token carried in the inventory
	public static final int TOKEN = 4;
	/// a kind's spoil worn
	public static final int SPOILS = 4;
	/// every fresh win
	public static final int WIN = 50;
	/// lost each day on which a kind gained nothing
	public static final int FORGET = 5;
	/// most days forgotten in one go &mdash; a long absence forgets no more than a week
	public static final int FIRST_DAY = 7;

	/// wait between warning and invasion while the daylight cycle runs
	public static final long HALF_A_DAY = 12000L;

	/// day-time window in which an invasion may begin
	public static final int MORNING_FROM = 500;
	public static final int MORNING_TO = 4000;
	/// wait between warning and invasion while the daylight cycle is off
	public static final long NO_CYCLE_WAIT = 12000L;
	/// least distance between two invasions
	public static final double APART = 160.0;
	/// most invasions going at once
	public static final int AT_ONCE = 2;

	/// Adds (or with a negative amount removes) notice of one kind, clamped to 0..{@value #MOST}; saved.
	public static void gain(ServerPlayer who, InvasionKind realm, int amount) {
		if (amount == 0) return;
		var data  = InvasionData.get(who.server);
		var seen  = data.seen(who.getUUID());
		// Rolled first so today's gain lands after the daily reset and sets today's bit.
		roll(who, seen);
		// The per-kind arrays and bits are indexed by ordinal, so the order of the kinds fixes
		// each kind's slot.
		int k = realm.ordinal();
		seen.notice[k] = Mth.clamp(seen.notice[k] + amount, 0, MOST);
		// Only a positive amount marks the kind as gained, so a kind that only lost notice today
		// still forgets at the next roll. One bit per kind needs fewer than 32 kinds.
		if (amount > 0) seen.gained |= 1 << k;
		data.setDirty();
	}

	/// Entering a realm gives notice of its kind, once a day.
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer who)) return;
		var realm = InvasionKind.realmOf(event.getTo());
		if (realm == null) return;
		var seen = InvasionData.get(who.server).seen(who.getUUID());
		roll(who, seen);
		// Rolled before the check so yesterday's entered bits can't block today's first entry.
		if ((seen.entered & (1 << realm.ordinal())) != 0) return;
		seen.entered |= 1 << realm.ordinal();
		gain(who, realm, ENTER);
	}

	/// Killing a noticed creature gives the killer notice of its kind, up to {@value #KILLS} a day.
	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death gives nothing.
		if (event.isCanceled()) return;
		if (!(event.getSource().getEntity() instanceof ServerPlayer who)) return;
		var noticed = InvasionKin.noticed(event.getEntity());
		if (noticed == null) return;
		var data = InvasionData.get(who.server);
		var seen = data.seen(who.getUUID());
		roll(who, seen);
		int k = noticed.kind().ordinal();
		int room = KILLS - seen.kills[k];
		if (room <= 0) return;
		// Kills count the notice they gave, not the creatures. With 20 counted and a creature
		// worth 8, only 5 are given, and further kills give nothing until the next day.
		int count = Math.min(room, noticed.notice());
		seen.kills[k] += count;
		gain(who, noticed.kind(), count);
	}

	/// Every 100 ticks: counts time in a realm and new wins, then warns, keeps the mark, or starts the invasion.
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer who)) return;
		// Runs once per 100 ticks at offset 53. Since 1200 is a multiple of 100, the once-a-minute
		// check below always falls on a tick that passed here.
		if (who.tickCount % 100 != 53) return;
		var server = who.server;
		var data = InvasionData.get(server);
		var seen = data.seen(who.getUUID());
		roll(who, seen);

		var realm = InvasionKind.realmOf(who.level().dimension());
		if (realm != null && who.tickCount % 1200 == 53) {
			// once a minute, on the same offset as the check above
			if (seen.minutes[realm.ordinal()] < MINUTES) {
				seen.minutes[realm.ordinal()]++;
				gain(who, realm, MINUTE);
			}
		}
		wins(who, seen);

		if (!switchedOn(server)) {
			// With invasions off, any warning is dropped along with its mark.
			if (seen.sought >= 0) {
				seen.sought = -1;
				who.removeEffect(SoughtEffect.EFFECT);
			}
		} else if (seen.soughtBy() == null) {
			maybeWarn(who, seen);
		} else {
			keepSought(who, seen);
			if (due(who, seen)) come(who, seen);
		}
		data.setDirty();
	}

	/// Starts a new day for the player: kinds that gained nothing forget {@value #FORGET} per day passed
	/// (at most {@value #FIRST_DAY} days), the daily counters reset, and carried tokens and worn spoils give their notice.
	private static void roll(ServerPlayer who, InvasionData.Seen seen) {
		// A day is 24000 ticks of game time, which runs whether or not the daylight cycle does.
		long day = who.serverLevel().getGameTime() / 24000;
		if (seen.day == day) return;
		if (seen.day >= 0) {                              // the very first day forgets nothing
			// Days passed are held to 1..7: notice 80 after a 30-day absence loses 5 * 7 = 35 and
			// ends at 45. A stored day later than the current one still counts as one day.
			int days = (int) Math.min(FIRST_DAY, Math.max(1, day - seen.day));
			for (var kind : InvasionKind.values()) {
				int k = kind.ordinal();
				// The gained bits still hold the previous day here, because they are cleared only
				// below. Since carried tokens and worn spoils set the bit at every roll, a kind
				// whose token is carried or spoil is worn never forgets.
				if ((seen.gained & (1 << k)) != 0) continue;   // a kind that gained notice that day forgets nothing
				seen.notice[k] = Math.max(0, seen.notice[k] - FORGET * days);
			}
		}
		seen.day    = day;
		seen.entered = 0;
		seen.gained  = 0;
		Arrays.fill(seen.minutes, 0);
		Arrays.fill(seen.kills,   0);
		for (var kind : InvasionKind.values()) {
			int k = kind.ordinal(), know = 0;
			if (carriesToken(who, kind)) know += TOKEN;
			if (wearsSpoils(who, kind)) know += SPOILS;
			if (know > 0) {
				seen.notice[k] = Mth.clamp(seen.notice[k] + know, 0, MOST);
				seen.gained   |= 1 << k;
			}
		}
	}

	/*
	 * Wins
	 */

	/// Counts each new win once &mdash; {@value #WIN} notice apiece.
	private static void wins(ServerPlayer who, InvasionData.Seen seen) {
		var       book = OldOneRecord.get(who.server);
		for (var kind : InvasionKind.values()) {
			int k = kind.ordinal();
			// The Whorl's wins come from the phases won, and the other kinds' from the record.
			int now = kind == InvasionKind.WHORL ? OldestFights.phaseWon(who.server, who.getUUID()) : book.wins(who.getUUID(), kind.one());
			// Only a rise in the win count is counted. Going from 1 to 3 wins gives 2 * 50 = 100.
			// A lower count changes nothing and leaves the stored count as it is.
			if (now <= seen.wins[k]) continue;
			int fresh = now - seen.wins[k];
			seen.wins[k] = now;
			seen.notice[k] = Mth.clamp(seen.notice[k] + WIN * fresh, 0, MOST);
			seen.gained   |= 1 << k;
		}
	}

	/// a kind's token anywhere in the inventory (the Whorl's is the fallen scale)
	private static boolean carriesToken(ServerPlayer who, InvasionKind kind) {
		var token = kind == InvasionKind.WHORL ? item("binding:fallen_scale") : OldOneTokens.token(kind.one());
		if (token == null) return false;
		var pack = who.getInventory();
		// Every slot counts, including armour and offhand.
		for (int i = 0; i < pack.getContainerSize(); i++)
			if (pack.getItem(i).is(token)) return true;
		return false;
	}

	/// a kind's spoil worn (the Whorl has none)
	private static boolean wearsSpoils(ServerPlayer who, InvasionKind kind) {
		var worn = switch (kind) {
			case GATE -> Spoil.IRISGLASS;
			case MIRE -> Spoil.FATHOM;
			case VISCERA -> Spoil.HEARTSTRING;
			case WHORL -> null;
		};
		return worn != null && SpoilArmorItem.worn(who, worn) > 0;
	}

	@Nullable
	private static Item item(String id) {
		var name = ResourceLocation.tryParse(id);
		// The registry check makes an unregistered id give null rather than the registry's default
		// item. A malformed id also gives null.
		return name != null && BuiltInRegistries.ITEM.containsKey(name) ? BuiltInRegistries.ITEM.get(name) : null;
	}

	/*
	 * Warning and invading
	 */

	/// the world is in its first six days: no warnings yet
	public static boolean tooEarly(Level level) {
		// Day time is read from the overworld. Days 0 through 5 are too early, and with no server
		// it is never too early.
		return level.getServer() != null && level.getServer().overworld().getDayTime() / 24000 < 6;
	}

	/// invasions are on (always, when the game rule isn't registered)
	private static boolean switchedOn(MinecraftServer server) {
		return InvasionSetup.ON == null || server.getGameRules().getBoolean(InvasionSetup.ON);
	}

	/// days of rest after an invasion, from the game rule
	private static int restDays(MinecraftServer server) {
		// A negative rule value means no rest.
		return InvasionSetup.REST == null ? 4 : Math.max(0, server.getGameRules().getInt(InvasionSetup.REST));
	}

	/// Warns the player of the kind with the most notice, once it reaches {@value #STIR} &mdash; unless invasions are off,
	/// the world is too young, it's peaceful, the player is a spectator or in creative, resting, or already part of an invasion.
	private static void maybeWarn(ServerPlayer who, InvasionData.Seen seen) {
		var server = who.server;
		if (!switchedOn(server)) return;
		if (tooEarly(who.level())) return;
		if (server.overworld().getDifficulty() == Difficulty.PEACEFUL) return;
		if (who.isSpectator() || who.isCreative()) return;
		if (server.overworld().getGameTime() < seen.restUntil) return;
		// A player already sought by or in the party of any running invasion is not warned again.
		for (var going : InvasionData.get(server).all()) if (going.sought().contains(who.getUUID()) || going.party().everyone().contains(who.getUUID())) return;
		// the highest notice wins; on a tie, the first kind
		InvasionKind best = null;
		for (var kind : InvasionKind.values())
			if (seen.notice[kind.ordinal()] >= STIR && (best == null || seen.notice[kind.ordinal()] > seen.notice[best.ordinal()])) best = kind;
		if (best != null) warn(who, best);
	}

	/// Warns the player of one kind: sets when the invasion is due, tells them, plays the sound, shows the sign and marks them. Public so commands can warn by hand.
	public static void warn(ServerPlayer who, InvasionKind kind) {
		var data = InvasionData.get(who.server);
		var seen = data.seen(who.getUUID());
		long now = who.server.overworld().getGameTime();
		seen.sought   = kind.ordinal();
		seen.warnedAt = now;
		// Both waits are currently equal. With the cycle on, the start is further pushed to the
		// morning window by untilDue and due.
		seen.dueAfter = now + (cycle(who.server) ? HALF_A_DAY : NO_CYCLE_WAIT);
		data.setDirty();
		who.displayClientMessage(kind.say("warn"), false);
		who.displayClientMessage(Component.translatable("invasion.binding.warn_hint").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
		InvasionSounds.playTo(who, warnSound(kind), 1.0f, 1.0f);
		sign(who, kind);
		keepSought(who, seen);
	}

	/// the warning sound of each kind
	private static SoundEvent warnSound(InvasionKind kind) {
		return switch (kind) {
			case GATE -> InvasionSounds.WARN_GATE.get();
			case MIRE -> InvasionSounds.WARN_MIRE.get();
			case VISCERA -> InvasionSounds.WARN_VISCERA.get();
			case WHORL -> InvasionSounds.WARN_WHORL.get();
		};
	}

	/// particles around the warned player, in the kind's light, seen by them alone
	private static void sign(ServerPlayer who, InvasionKind kind) {
		var level = who.serverLevel();
		var light = kind.light();
		double x = who.getX(), y = who.getY(), z = who.getZ();
		switch (kind) {
			case GATE -> {
				level.sendParticles(who, ParticleTypes.REVERSE_PORTAL, true, x, y + 1.2, z, 60, 2.0, 1.0, 2.0, 0.02);
				level.sendParticles(who, new DustParticleOptions(light, 1.2f), true, x, y + 1.0, z, 30, 2.5, 1.0, 2.5, 0.0);
			}
			case MIRE -> {
				level.sendParticles(who, ParticleTypes.BUBBLE_POP, true, x, y + 0.1, z, 50, 2.5, 0.1, 2.5, 0.02);
				level.sendParticles(who, new DustParticleOptions(light, 1.0f), true, x, y + 0.2, z, 30, 2.5, 0.1, 2.5, 0.0);
			}
			case VISCERA -> {
				level.sendParticles(who, new DustParticleOptions(light, 1.6f), true, x, y + 0.1, z, 60, 2.5, 0.05, 2.5, 0.0);
				level.sendParticles(who, ParticleTypes.DAMAGE_INDICATOR, true, x, y + 0.2, z, 6, 1.5, 0.1, 1.5, 0.05);
			}
			case WHORL -> {
				// falling from high above
				level.sendParticles(who, ParticleTypes.END_ROD, true, x + 6, y + 24, z + 6, 40, 1.0, 6.0, 1.0, 0.02);
				level.sendParticles(who, new DustParticleOptions(light, 1.0f), true, x, y + 1.5, z, 24, 1.5, 1.0, 1.5, 0.0);
			}
		}
	}

	/// Keeps the Sought effect on the warned player, lasting until the invasion is due (infinite once it is), renewed only when it drifts too far.
	private static void keepSought(ServerPlayer who, InvasionData.Seen seen) {
		long now = who.server.overworld().getGameTime();
		long left = untilDue(who.server, seen, now);
		// -1 means an infinite duration. The min guards the long-to-int cast from overflow.
		int duration = left <= 0 ? -1 : (int) Math.min(Integer.MAX_VALUE, left + 100);   // + margin so it doesn't run out between checks
		var have = who.getEffect(SoughtEffect.EFFECT);
		// The effect and the wanted duration both drop by about 100 between checks, so their gap
		// stays steady. Only a jump, such as a time change or hurry, renews it. For example,
		// wanted 5100 against 5050 held differs by 50 and is kept.
		if (have != null && have.isInfiniteDuration() == (duration == -1) && (duration == -1 || Math.abs(have.getDuration() - duration) < 200)) return;   // still close enough
		// Removed first because adding to an existing instance would not shorten it or turn an
		// infinite one finite.
		who.removeEffect(SoughtEffect.EFFECT);
		who.addEffect(new MobEffectInstance(SoughtEffect.EFFECT, duration, 0, false, false, true));
	}

	/// ticks until the invasion is due; with the daylight cycle on, pushed to the next morning window
	private static long untilDue(MinecraftServer server, InvasionData.Seen seen, long now) {
		if (!cycle(server)) return seen.dueAfter - now;
		long dayTime = server.overworld().getDayTime();
		// The remaining game-time wait is laid onto day time, and a wait already past counts as
		// zero. For example, day time 30000 plus a 12000 wait gives 42000, which is 18000 into its
		// day and past the window, so the invasion comes at 48500, 18500 ticks away.
		long earliest = dayTime + Math.max(0, seen.dueAfter - now);
		// the first moment at or after `earliest` that falls within MORNING_FROM..MORNING_TO
		long day = Math.floorDiv(earliest, 24000), into = Math.floorMod(earliest, 24000);
		// Both window ends are inclusive, the same as the check in due.
		long morning = into < MORNING_FROM ? day * 24000 + MORNING_FROM : into <= MORNING_TO ? earliest : (day + 1) * 24000 + MORNING_FROM;
		return morning - dayTime;
	}

	/// the daylight cycle runs
	private static boolean cycle(MinecraftServer server) {
		return server.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
	}

	/// the invasion may start now: past its due time and the rest, in the morning window when the daylight cycle runs, and {@link #canCome} allows it
	private static boolean due(ServerPlayer who, InvasionData.Seen seen) {
		var server = who.server;
		var world  = server.overworld();
		long now   = world.getGameTime();
		// dueAfter and restUntil are game time, which keeps running with the daylight cycle off,
		// while the morning window below is day time.
		if (now < seen.dueAfter) return false;
		if (now < seen.restUntil) return false;
		if (cycle(server)) {
			long time = world.getDayTime() % 24000;
			if (time < MORNING_FROM || time > MORNING_TO) return false;
		}
		return canCome(who) == null;
	}

	/// null if an invasion may come to this player here, else the reason it can't. The time of day isn't checked here.
	@Nullable
	public static String canCome(ServerPlayer who) {
		var level = who.serverLevel();
		if (!switchedOn(who.server)) return "invasions are off (game rule oldOneInvasions)";
		if (level.dimension() != Level.OVERWORLD) return "not in the overworld";
		if (!who.isAlive() || who.isSpectator() || who.isCreative()) return "not in the game";
		if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
		if (OpenEye.isOpen(level)) return "the Eye is open";
		if (who.isInWater() || who.isSleeping()) return "in water or asleep";
		// more than 8 blocks below the open sky counts as underground
		var pos = who.blockPosition();
		// This is the height above the highest motion-blocking block, leaves excluded, so cover
		// under a tree doesn't count. Roof 70 with the player at 60 is 10, which counts as
		// underground.
		int roof = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
		if (roof - pos.getY() > 8) return "underground";
		var data = InvasionData.get(who.server);
		if (data.count() >= AT_ONCE) return "too many going on";
		if (data.nearest(who.position(), APART) != null) return "another is near";
		return null;
	}

	/// Starts the invasion the player was warned of.
	private static void come(ServerPlayer who, InvasionData.Seen seen) {
		var kind = seen.soughtBy();
		if (kind == null) return;
		Invasion.begin(who.serverLevel(), kind, who);
	}

	/// The invasion has come: clears the warning of its kind for everyone it sought, and their Sought effect.
	static void fulfilled(ServerLevel level, Invasion invasion) {
		var data = InvasionData.get(level.getServer());
		for (var uuid : invasion.sought()) {
			var seen = data.seen(uuid);
			// only a warning of this kind is cleared
			if (seen.soughtBy() == invasion.kind()) seen.sought = -1;
			var player = level.getServer().getPlayerList().getPlayer(uuid);
			if (player != null) player.removeEffect(SoughtEffect.EFFECT);
		}
		data.setDirty();
	}

	/// After an invasion ends: the sought lose their notice of its kind (all of it if dealt with, else down to 50, counting a withdrawal),
	/// party members who took part in a dealt invasion gain 15, and everyone involved rests.
	static void after(ServerLevel level, Invasion invasion, boolean dealt) {
		var data = InvasionData.get(level.getServer());
		long now = level.getGameTime();
		// With the default of 4 days, this is 96000 ticks.
		long rest = restDays(level.getServer()) * 24000L;
		int  k = invasion.kind().ordinal();
		// the party and the sought alike
		var players = new LinkedHashSet<>(invasion.party().everyone());
		players.addAll(invasion.sought());
		for (var uuid : players) {
			var seen = data.seen(uuid);
			if (invasion.sought().contains(uuid)) {
				// Without a deal, notice is capped at 50, below STIR, so a new warning needs fresh
				// notice. For example, 180 becomes 50 and 30 stays 30.
				seen.notice[k] = dealt ? 0 : Math.min(seen.notice[k], 50);
				if (!dealt) seen.withdrew[k]++;
			} else if (dealt && invasion.party().tookPart(uuid)) seen.notice[k] = Mth.clamp(seen.notice[k] + 15, 0, MOST);
			// A longer rest already set is kept.
			seen.restUntil = Math.max(seen.restUntil, now + rest);
		}
		data.setDirty();
	}

	/*
	 * Commands
	 */

	/// Sets a player's notice of one kind.
	public static void set(ServerPlayer who, InvasionKind kind, int amount) {
		var data = InvasionData.get(who.server);
		// This sets the value directly, without rolling the day or marking the kind as gained.
		data.seen(who.getUUID()).notice[kind.ordinal()] = Mth.clamp(amount, 0, MOST);
		data.setDirty();
	}

	/**
	 * Makes the player's warning due now and ends their rest.
	 */
	public static void hurry(ServerPlayer who) {
		var data = InvasionData.get(who.server);
		var seen = data.seen(who.getUUID());
		// With the cycle on, the invasion still waits for the morning window.
		seen.dueAfter = who.server.overworld().getGameTime();
		seen.restUntil = 0;
		data.setDirty();
		keepSought(who, seen);
	}

	/// Ends the player's rest at once.
	public static void rested(ServerPlayer who) {
		var data = InvasionData.get(who.server);
		data.seen(who.getUUID()).restUntil = 0;
		data.setDirty();
	}

	/// Drops the player's warning at once.
	public static void unwarn(ServerPlayer who) {
		var data = InvasionData.get(who.server);
		data.seen(who.getUUID()).sought = -1;
		data.setDirty();
		who.removeEffect(SoughtEffect.EFFECT);
	}

	/// A player's notice, warning, rest, and whether an invasion could come to them now, and why not.
	public static String describe(ServerPlayer who) {
		var seen = InvasionData.get(who.server).seen(who.getUUID());
		long now = who.server.overworld().getGameTime();
		var   sb = new StringBuilder(who.getGameProfile().getName()).append(": notice");
		for (var kind : InvasionKind.values()) sb.append(' ').append(kind.key()).append('=').append(seen.notice[kind.ordinal()]);
		var by = seen.soughtBy();
		// The wait is shown in whole seconds, never below zero.
		sb.append(by == null ? ", not sought" : ", sought by " + by.key() + " (due in " + Math.max(0, untilDue(who.server, seen, now)) / 20 + "s)");
		if (seen.restUntil > now) sb.append(", resting ").append((seen.restUntil - now) / 20).append('s');
		sb.append(", dealt ").append(Arrays.toString(seen.dealt));
		var why = canCome(who);
		sb.append(why == null ? ", could come here now" : ", can't come here now: " + why);
		if (tooEarly(who.level())) sb.append(" (world too young for warnings)");
		return sb.toString();
	}
}
