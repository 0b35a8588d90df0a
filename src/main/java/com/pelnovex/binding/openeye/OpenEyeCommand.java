/*
 * Registers the operator-only `/openeye` command tree and implements each subcommand as a static
 * handler on the overworld's Eye state. Every handler resolves the overworld through the server,
 * whatever dimension the sender is in. It then reads or changes the persisted EyeNight, or hands
 * the work to OpenEye, EyeGaze, EyeTears or EyeMarch. It reports back in one chat message and
 * returns 1 or 0, or a number, as the command result, so command blocks and `execute store` can
 * read the outcome.
 */
package com.pelnovex.binding.openeye;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.pelnovex.binding.cult.Cult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator controls. `/openeye status` for the read-out, everything else creative-testing knobs. */
final class OpenEyeCommand {
	private OpenEyeCommand() {
	}

	/**
	 * Called with the NeoForge RegisterCommandsEvent to build the whole tree. The permission-2
	 * requirement sits on the root, so it gates every subcommand. Bare `chance` passes -1, which
	 * chance() treats as a query. Brigadier rejects `n` outside 0–1000 before any handler runs.
	 * `tear` and `march` pass a null cult when the word is omitted, leaving the choice to the
	 * callee. `teach` takes a greedy string, so the id, weight and flies flag arrive as one string
	 * that teach() splits.
	 */
	static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("openeye")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("status").executes(c -> status(c.getSource())))
				.then(Commands.literal("begin")
						.executes(c -> begin(c.getSource(), OpenEye.Cause.COMMAND))
						.then(Commands.literal("rite").executes(c -> begin(c.getSource(), OpenEye.Cause.RITE))))
				.then(Commands.literal("end").executes(c -> end(c.getSource())))
				.then(Commands.literal("chance")
						.executes(c -> chance(c.getSource(), -1))
						.then(Commands.argument("n", IntegerArgumentType.integer(0, 1000))
								.executes(c -> chance(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
				.then(Commands.literal("tonight").executes(c -> tonight(c.getSource())))
				.then(Commands.literal("dawn").executes(c -> dawn(c.getSource())))
				.then(Commands.literal("gaze")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> gaze(c.getSource(), EntityArgument.getPlayer(c, "player")))))
				.then(Commands.literal("tear")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> tear(c.getSource(), EntityArgument.getPlayer(c, "player"), null))
								.then(Commands.argument("cult", StringArgumentType.word())
										.suggests(OpenEyeCommand::cults)
										.executes(c -> tear(c.getSource(), EntityArgument.getPlayer(c, "player"),
												cult(c))))))
				.then(Commands.literal("march")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> march(c.getSource(), EntityArgument.getPlayer(c, "player"), null))
								.then(Commands.argument("cult", StringArgumentType.word())
										.suggests(OpenEyeCommand::cults)
										.executes(c -> march(c.getSource(), EntityArgument.getPlayer(c, "player"),
												cult(c))))))
				.then(Commands.literal("focus")
						.then(Commands.argument("pos", Vec3Argument.vec3())
								.then(Commands.argument("ticks", IntegerArgumentType.integer(1, 12000))
										.executes(c -> focus(c.getSource(), Vec3Argument.getVec3(c, "pos"),
												IntegerArgumentType.getInteger(c, "ticks"))))))
				.then(Commands.literal("teach")
						.then(Commands.argument("id", StringArgumentType.greedyString())
								.executes(c -> teach(c.getSource(), StringArgumentType.getString(c, "id")))))
				.then(Commands.literal("struck").executes(c -> struck(c.getSource()))));
	}

	/**
	 * Suggests each Cult's id; SharedSuggestionProvider keeps only those matching what has been
	 * typed so far.
	 */
	private static CompletableFuture<Suggestions> cults(CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
		return SharedSuggestionProvider.suggest(Arrays.stream(Cult.values()).map(Cult::id), b);
	}

	/**
	 * Turns the typed word into a Cult. An unknown id becomes a command error shown to the sender,
	 * so the handlers never receive a null from this path.
	 */
	private static Cult cult(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		Cult cult = Cult.byId(StringArgumentType.getString(c, "cult"));
		if (cult == null) {
			throw new SimpleCommandExceptionType(
					Component.literal("No such cult (watchful, drowned, flesh_wed)")).create();
		}
		return cult;
	}

	/**
	 * Always the overworld, even when the sender stands in another dimension, because the Eye's
	 * night is ticked only there.
	 */
	private static ServerLevel overworld(CommandSourceStack source) {
		return source.getServer().overworld();
	}

	/**
	 * The true flag lets the feedback also be broadcast to other operators, as vanilla admin
	 * commands do.
	 */
	private static void say(CommandSourceStack source, String text) {
		source.sendSuccess(() -> Component.literal(text), true);
	}

	/**
	 * Builds a multi-line read-out. Two flags give three states: `open` false means shut; `open`
	 * true but isOpen() false means closing, with seconds left until closingAt + closeTicks;
	 * otherwise the Eye is fully open. Tick spans are divided by 20 to give seconds. The result is
	 * 1 only while fully open.
	 */
	private static int status(CommandSourceStack source) {
		ServerLevel level = overworld(source);
		EyeNight night = EyeNight.get(level);
		long now = level.getGameTime();
		long dayTime = level.getDayTime();
		StringBuilder s = new StringBuilder();
		if (!night.open) {
			s.append("The Eye is shut.");
		} else if (!night.isOpen()) {
			s.append(String.format(Locale.ROOT, "The Eye is closing (%.0f%% open, shut in %d s).",
					night.openness(now) * 100f, Math.max(0, (night.closingAt + night.closeTicks - now) / 20)));
		} else {
			// Ticks until the next time-of-day 23000. At dayTime 50000: 50000 % 24000 = 2000, and
			// (23000 - 2000 + 24000) % 24000 = 21000. At 23500 it gives 23500, almost a full day
			// ahead.
			long toDawn = (23000 - dayTime % 24000 + 24000) % 24000; // the Eye's dawn-clock
			boolean clock = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
			// With the daylight cycle off, the time of day does not advance, so the remaining part
			// of a fixed 12500-tick span since openedAt is shown instead, floored at 0.
			long closesIn = clock ? toDawn : Math.max(0, 12500 - (now - night.openedAt));
			s.append(String.format(Locale.ROOT,
					"The Eye is OPEN (%s, %.0f%% open, bearing %.0f)%s; open %d s, closes in %d s%s.",
					night.cause.name().toLowerCase(Locale.ROOT), night.openness(now) * 100f, night.bearing,
					night.turnTarget >= 0 ? " - the day is still turning" : "",
					Math.max(0, (now - night.openedAt) / 20), closesIn / 20,
					clock ? " (dawn)" : " (the clock is stopped: a night's length)"));
		}
		int chance = level.getGameRules().getInt(OpenEyeSetup.CHANCE);
		// Whole days elapsed, printed 1-based: dayTime 0–23999 is "Day 1". The check day < 7 flags
		// days 1–7, matching "from day 8". lastEyeDay is also 0-based, hence the +1, and a
		// negative value means there has never been one.
		long day = dayTime / 24000;
		s.append(String.format(Locale.ROOT,
				"\nDay %d (time %d). Chance: %s. %s Last one: %s. Nights so far: %d.%s",
				day + 1, dayTime % 24000,
				chance <= 0 ? "never" : "1 in " + chance,
				day < 7 ? "Too early in the world yet (from day 8)." : "",
				night.lastEyeDay < 0 ? "never" : "day " + (night.lastEyeDay + 1),
				night.nights, night.forceTonight ? " Tonight brings one (forced)." : ""));
		// If the watched player is offline, the stored id itself is printed in place of a name.
		if (night.gazeOn != null) {
			ServerPlayer p = level.getServer().getPlayerList().getPlayer(night.gazeOn);
			s.append(String.format(Locale.ROOT, "\nIt looks at %s for %d s more (%s).",
					p == null ? night.gazeOn : p.getGameProfile().getName(),
					Math.max(0, (night.gazeUntil - now) / 20),
					night.gazeHeld ? "they have stood under it all along" : "they have hidden"));
		} else if (night.isOpen()) {
			s.append(String.format(Locale.ROOT, "\nIt looks at no one (next in %d s).",
					Math.max(0, (night.nextGazeAt - now) / 20)));
		}
		if (night.focusing(now)) {
			s.append(String.format(Locale.ROOT, "\nIts light falls at %.1f %.1f %.1f for %d s more.",
					night.focus.x, night.focus.y, night.focus.z,
					(night.focusStart + night.focusTicks - now) / 20));
		}
		// The array is read as [0] = cultists marching in all and [1] = bands out, as the message
		// labels them.
		int[] band = EyeMarch.count();
		s.append(String.format(Locale.ROOT, "\nTears open: %d. Bands out: %d (%d marching in all). Bands tonight: %d.",
				EyeTears.open(level).size(), band[1], band[0], night.marches));
		List<OpenEye.Kin> kin = OpenEye.kin();
		s.append("\nIts own kin: ").append(kin.isEmpty()
				? "none taught"
				: String.join(", ", kin.stream()
						.map(k -> k.id() + " x" + k.weight() + (k.flies() ? " (flies)" : "")).toList()));
		say(source, s.toString());
		return night.isOpen() ? 1 : 0;
	}

	/**
	 * OpenEye.begin returns false when the Eye is already open. The cause is COMMAND, or RITE when
	 * given as `begin rite`, and it is echoed in lowercase.
	 */
	private static int begin(CommandSourceStack source, OpenEye.Cause cause) {
		ServerLevel level = overworld(source);
		boolean opened = OpenEye.begin(level, cause);
		say(source, opened ? "The Eye opens (" + cause.name().toLowerCase(Locale.ROOT) + ")."
				: "It is already open.");
		return opened ? 1 : 0;
	}

	private static int end(CommandSourceStack source) {
		ServerLevel level = overworld(source);
		// The state is read before end() runs, so the message and the result describe what was
		// closed; end() is called either way.
		boolean was = OpenEye.isOpen(level);
		OpenEye.end(level);
		say(source, was ? "The Eye closes." : "It isn't open.");
		return was ? 1 : 0;
	}

	/**
	 * A negative n only reports the current value. A set goes through the rule with the server, so
	 * the rule's change handling runs as it would for /gamerule. The value is returned as the
	 * result; 0 or less means no dusk rolls an Eye.
	 */
	private static int chance(CommandSourceStack source, int n) {
		ServerLevel level = overworld(source);
		GameRules.IntegerValue rule = level.getGameRules().getRule(OpenEyeSetup.CHANCE);
		if (n >= 0) {
			rule.set(n, source.getServer());
		}
		int now = rule.get();
		say(source, now <= 0
				? "No dusk brings an Open Eye (openEyeChance 0)."
				: "One dusk in " + now + " brings an Open Eye (from the world's day 8, never two nights running).");
		return now;
	}

	private static int tonight(CommandSourceStack source) {
		EyeNight night = EyeNight.get(overworld(source));
		night.forceTonight = true;
		night.lastRollDay = -1; // don't let tonight's roll already have happened
		// Marks the saved data changed so the forced night survives a save before dusk.
		night.setDirty();
		say(source, "Tonight's dusk brings an Open Eye.");
		return 1;
	}

	private static int dawn(CommandSourceStack source) {
		ServerLevel level = overworld(source);
		// Floors to the start of the current day and adds 22990, ten ticks before the 23000 that
		// status counts as dawn. At 50000 this gives 48000 + 22990 = 70990. It stays within the
		// current day, so from 23500 the clock moves back to 22990 of that same day.
		level.setDayTime((level.getDayTime() / 24000) * 24000 + 23000 - 10);
		// Pushes the changed time to clients at once rather than waiting for the next periodic
		// sync.
		level.getServer().forceTimeSynchronization();
		say(source, "The clock stands just before dawn.");
		return 1;
	}

	/**
	 * Needs the Eye fully open and the player in the overworld. Any current gaze is stopped before
	 * a new one starts at the current game time. The reply says whether the player is under open
	 * sky, which is reported as Marked.
	 */
	private static int gaze(CommandSourceStack source, ServerPlayer player) {
		ServerLevel level = overworld(source);
		EyeNight night = EyeNight.get(level);
		if (!night.isOpen() || player.level() != level) {
			say(source, "It can only look at someone in the overworld while it's open.");
			return 0;
		}
		EyeGaze.stop(level, night, false);
		EyeGaze.start(level, night, player, level.getGameTime());
		say(source, "It turns to " + player.getGameProfile().getName() + " ("
				+ (EyeGaze.underSky(player) ? "under open sky: Marked" : "under a roof: not Marked yet") + ").");
		return 1;
	}

	/**
	 * Unlike march and focus, this does not require the Eye to be open. A null cult leaves the
	 * choice to EyeTears.openNear, and a null result means no spot near the player was found.
	 */
	private static int tear(CommandSourceStack source, ServerPlayer player, Cult cult) {
		ServerLevel level = overworld(source);
		if (player.level() != level) {
			say(source, "Only in the overworld.");
			return 0;
		}
		EyeTearEntity tear = EyeTears.openNear(level, player, cult);
		if (tear == null) {
			say(source, "There's nowhere near them for a tear (it needs open ground under the sky, with room).");
			return 0;
		}
		say(source, String.format(Locale.ROOT, "A %s tear opens at %.1f %.1f %.1f; %d to come through.",
				tear.cult().id(), tear.getX(), tear.getY(), tear.getZ(), tear.toCome()));
		return 1;
	}

	/**
	 * Requires the player in the overworld and the Eye open. EyeMarch.send returns false when it
	 * finds nowhere to place a band.
	 */
	private static int march(CommandSourceStack source, ServerPlayer player, Cult cult) {
		ServerLevel level = overworld(source);
		if (player.level() != level) {
			say(source, "Only in the overworld.");
			return 0;
		}
		if (!OpenEye.isOpen(level)) {
			say(source, "It's shut: no band marches without it.");
			return 0;
		}
		boolean sent = EyeMarch.send(level, EyeNight.get(level), player, cult);
		say(source, sent ? "A band sets out."
				: "There's nowhere near to set a band down (dry ground 40-56 blocks off, out of everyone's close sight).");
		return sent ? 1 : 0;
	}

	/**
	 * Brigadier has already limited ticks to 1–12000, and the Eye must be open.
	 */
	private static int focus(CommandSourceStack source, Vec3 where, int ticks) {
		ServerLevel level = overworld(source);
		if (!OpenEye.isOpen(level)) {
			say(source, "It's shut: nothing falls.");
			return 0;
		}
		OpenEye.focus(level, where, ticks);
		say(source, String.format(Locale.ROOT, "Its light falls at %.1f %.1f %.1f for %d ticks.",
				where.x, where.y, where.z, ticks));
		return 1;
	}

	/**
	 * Splits the trimmed text on whitespace into an id, an optional weight and an optional flies
	 * flag. For "zombie 0 yes", the id resolves to minecraft:zombie, the weight 0 is raised to 1,
	 * and "yes" gives flies false, because Boolean.parseBoolean accepts only "true". A non-numeric
	 * weight falls back to 10. The id must name a registered entity type and is stored in its full
	 * namespaced form.
	 */
	private static int teach(CommandSourceStack source, String args) {
		String[] parts = args.trim().split("\\s+");
		ResourceLocation id = ResourceLocation.tryParse(parts[0]);
		if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
			say(source, "No such creature: " + parts[0]);
			return 0;
		}
		int weight = parts.length > 1 ? Math.max(1, parseInt(parts[1], 10)) : 10;
		boolean flies = parts.length > 2 && Boolean.parseBoolean(parts[2]);
		OpenEye.addKin(id.toString(), weight, flies);
		say(source, "Taught: " + id + " (weight " + weight + (flies ? ", flies" : "") + ").");
		return 1;
	}

	/**
	 * Returns the fallback, not an exception, for any text Integer.parseInt rejects.
	 */
	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Searches a box reaching 64 blocks each way from the sender's position, so it is a 128-block
	 * cube rather than a sphere. Only the first mob found is described. Attack damage is
	 * null-checked because not every mob has that attribute. The number of Eyestruck found is the
	 * command result.
	 */
	private static int struck(CommandSourceStack source) {
		ServerLevel level = overworld(source);
		Vec3 at = source.getPosition();
		List<Mob> mobs = level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(64.0), Eyestruck::is);
		if (mobs.isEmpty()) {
			say(source, "No Eyestruck within 64 blocks.");
			return 0;
		}
		Mob first = mobs.get(0);
		double damage = first.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0.0
				: first.getAttributeValue(Attributes.ATTACK_DAMAGE);
		say(source, String.format(Locale.ROOT,
				"%d Eyestruck within 64 blocks. %s: health %.1f/%.1f (base %.1f), blow %.2f.",
				mobs.size(), first.getType().getDescription().getString(),
				first.getHealth(), first.getMaxHealth(),
				first.getAttributeBaseValue(Attributes.MAX_HEALTH), damage));
		return mobs.size();
	}
}
