/*
 * Registers an operator-only (permission level 2) `/lantern` command tree whose subcommands read
 * or change a player's Lantern of Hope, its light and its guide, either for the command's own
 * player or for a named one. `lanternOf` finds the stack that `status`, `charge` and `seek` read
 * or write in place. `cost` keeps four static snapshots from its previous call and diffs running
 * totals against them to print per-second rates, and it is what switches on
 * `LanternEvents.measuring`. `scan` counts lantern light blocks in a cube around the command
 * source.
 */
package com.pelnovex.binding.lantern;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /lantern} — inspect and shepherd the Lantern of Hope while a
 * player walks around, changing things while they look instead of
 * waiting for it to run out. Operator-only.
 */
public final class LanternCommand {
	private LanternCommand() {
	}

	/** The last {@code cost} reading, diffed against to show growth rate. */
	private static long lastChanges;

	/**
	 * Server tick count at the last `cost` call; 0 means `cost` has not run yet, and `cost` then
	 * prints zeros for every rate.
	 */
	private static long lastTick;

	/**
	 * Value of `LanternEvents.lightNanos` at the last `cost` call, subtracted to get the time
	 * spent since.
	 */
	private static long lastLight;

	/**
	 * Value of `LanternEvents.guideNanos` at the last `cost` call, used the same way.
	 */
	private static long lastGuide;

	/**
	 * Most subcommands have two forms. The bare form uses `getPlayerOrException`, which throws a
	 * syntax error when the source is not a player (e.g. the console). The form with a `player`
	 * argument targets that player. The argument types already bound `seconds` to 0–600 and
	 * `radius` to 1–48, so the handlers do no range checks.
	 */
	static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("lantern")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("status")
						.executes(ctx -> status(ctx, ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> status(ctx, EntityArgument.getPlayer(ctx, "player")))))
				.then(Commands.literal("light")
						.then(Commands.literal("held")
								.executes(ctx -> light(ctx,
										ctx.getSource().getPlayerOrException(), true))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> light(ctx, EntityArgument.getPlayer(ctx, "player"), true))))
						.then(Commands.literal("carried")
								.executes(ctx -> light(ctx,
										ctx.getSource().getPlayerOrException(), false))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> light(ctx, EntityArgument.getPlayer(ctx, "player"), false)))))
				.then(Commands.literal("charge")
						.then(Commands
								.argument("seconds",
										IntegerArgumentType.integer(0, 600))
								.executes(ctx -> charge(ctx,
										ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> charge(ctx, EntityArgument.getPlayer(ctx, "player"))))))
				.then(Commands.literal("seek")
						.then(Commands.argument("kind", StringArgumentType.word())
								.suggests((ctx, builder) -> {
									// Suggestions list every `Seek` id but do not validate. Any
									// single word still reaches `seek`, which rejects unknown ids.
									for (Seek kind : Seek.values()) {
										builder.suggest(kind.id());
									}
									return builder.buildFuture();
								})
								.executes(ctx -> seek(ctx, ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> seek(ctx, EntityArgument.getPlayer(ctx, "player"))))))
				.then(Commands.literal("kinds")
						.executes(ctx -> kinds(ctx, ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> kinds(ctx, EntityArgument.getPlayer(ctx, "player")))))
				.then(Commands.literal("path")
						.executes(ctx -> path(ctx, ctx.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> path(ctx, EntityArgument.getPlayer(ctx, "player")))))
				.then(Commands.literal("cost")
						.executes(LanternCommand::cost))
				.then(Commands.literal("scan")
						.then(Commands.argument("radius", IntegerArgumentType.integer(1, 48))
								.executes(LanternCommand::scan))));
	}

	/**
	 * Passing `false` keeps the reply to the caller instead of also echoing it to other operators.
	 */
	private static void say(CommandContext<CommandSourceStack> ctx, String message) {
		ctx.getSource().sendSuccess(() -> Component.literal(message), false);
	}

	/**
	 * Checks both hands first, then every inventory slot, and returns the first stack that is a
	 * Lantern of Hope, lit or not. It returns the player's live stack, so setters applied to it
	 * change the item they carry. It returns `ItemStack.EMPTY` rather than null when there is
	 * none.
	 */
	private static ItemStack lanternOf(ServerPlayer player) {
		for (InteractionHand hand : InteractionHand.values()) {
			if (player.getItemInHand(hand).is(ModItems.LANTERN_OF_HOPE.get())) {
				return player.getItemInHand(hand);
			}
		}
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (inventory.getItem(slot).is(ModItems.LANTERN_OF_HOPE.get())) {
				return inventory.getItem(slot);
			}
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Everything about the player's lantern on one line.
	 */
	private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		ItemStack lantern = lanternOf(player);
		InteractionHand held = LanternOfHopeItem.heldLit(player);
		BlockPos light = LanternLight.where(player);
		// The level comes from the block at that position, or 0 if the block there no longer has
		// `LanternLightBlock.LEVEL`. The block-light reading shows what the lighting engine
		// actually has at that spot, for comparison.
		String lightNow = light == null ? "none" : light.toShortString()
				+ " level " + player.serverLevel().getBlockState(light)
						.getOptionalValue(LanternLightBlock.LEVEL).orElse(0)
				+ " (block light there " + player.serverLevel().getBrightness(LightLayer.BLOCK, light) + ")";
		BlockPos ahead = LanternLight.whereAhead(player);
		String aheadNow = ahead == null ? "none" : ahead.toShortString() + " level "
				+ player.serverLevel().getBlockState(ahead).getOptionalValue(LanternLightBlock.LEVEL).orElse(0);
		// With no lantern, only "none" is shown; charge and seek are read only from a stack that
		// exists.
		say(ctx, player.getGameProfile().getName() + ": lantern " + (lantern.isEmpty() ? "none"
				: (LanternOfHopeItem.isLit(lantern) ? "lit" : "unlit")
						+ (held != null ? " held (" + held + ")" : "")
						+ ", charge " + LanternOfHopeItem.getCharge(lantern) + " s, told to seek "
						+ LanternOfHopeItem.getSeek(lantern))
				+ "; light " + lightNow + "; ahead " + aheadNow
				+ "; guide " + Guide.describe(player));
		return 1;
	}

	/**
	 * Hand the player a lit lantern to test with, instead of building
	 * the item.
	 *
	 * @param held {@code true} to put it in their hand (which is what
	 *             lights the path), {@code false} to put it in their
	 *             pack (which only carries the small halo) — the two
	 *             places a lantern is read differently from.
	 */
	private static int light(CommandContext<CommandSourceStack> ctx, ServerPlayer player, boolean held) {
		// A fresh stack lit here, with whatever charge a new item starts with, since no charge is
		// set.
		ItemStack lantern = new ItemStack(ModItems.LANTERN_OF_HOPE.get());
		LanternOfHopeItem.setLit(lantern, true);
		if (held) {
			// Overwrites whatever was in the main hand.
			player.setItemInHand(InteractionHand.MAIN_HAND, lantern);
		} else if (!player.getInventory().add(9, lantern) && !player.getInventory().add(lantern)) {
			ctx.getSource().sendFailure(Component.literal("No room in their pack"));
			return 0;
		}
		say(ctx, player.getGameProfile().getName() + " has a lit lantern " + (held ? "in hand" : "in their pack"));
		return 1;
	}

	/**
	 * Sets the charge to the exact argument. Example: with 0 on a lit lantern, brightness drops to
	 * 0. The next once-a-second burn then takes it to −1, snuffs it and clears the lit flag.
	 */
	private static int charge(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		ItemStack lantern = lanternOf(player);
		if (lantern.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("They have no Lantern of Hope"));
			return 0;
		}
		int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
		LanternOfHopeItem.setCharge(lantern, seconds);
		say(ctx, player.getGameProfile().getName() + "'s lantern now has " + seconds + " s of light");
		return 1;
	}

	private static int seek(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		// The kind is checked before the lantern, so when both are bad the reply is "No such thing
		// to seek".
		Seek kind = Seek.byId(StringArgumentType.getString(ctx, "kind"));
		ItemStack lantern = lanternOf(player);
		if (kind == null || lantern.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal(kind == null ? "No such thing to seek"
					: "They have no Lantern of Hope"));
			return 0;
		}
		LanternOfHopeItem.setSeek(lantern, kind);
		say(ctx, player.getGameProfile().getName() + "'s lantern is told to seek " + kind.id()
				+ " (here it seeks " + Seekers.resolve(player, kind).id() + ")");
		return 1;
	}

	private static int kinds(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		// Lists the `Seek` ids `Seekers.kinds` allows for the player, next to their dimension id.
		say(ctx, "Where " + player.getGameProfile().getName() + " is (" + player.level().dimension().location()
				+ ") it can seek " + Seekers.kinds(player).stream().map(Seek::id).toList());
		return 1;
	}

	private static int path(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
		List<BlockPos> way = Guide.path(player);
		StringBuilder line = new StringBuilder(player.getGameProfile().getName() + "'s way: "
				+ way.size() + " steps:");
		for (BlockPos step : way) {
			line.append(' ').append(step.getX()).append(',').append(step.getY()).append(',').append(step.getZ());
		}
		say(ctx, line.toString());
		// Returns the step count as the command result, so an empty path yields 0.
		return way.size();
	}

	/**
	 * What the shepherding costs right now: how many lights move in a
	 * second-ish, and how long the average server tick takes, so a slow
	 * tick can be told apart from the lantern rather than wondered at.
	 */
	private static int cost(CommandContext<CommandSourceStack> ctx) {
		// The first call turns measuring on, and nothing in this class turns it off. The
		// nanosecond totals only start growing after that first call, which is why it reports
		// zeros.
		LanternEvents.measuring = true;
		long now = ctx.getSource().getServer().getTickCount();
		long changes = LanternLight.changes();
		// Ticks elapsed over 20 gives seconds at the nominal tick rate. The 0.05 floor (one tick)
		// keeps a second call in the same tick from dividing by zero. Example: 100 ticks → 5.0 s,
		// and 300 new changes → 60.0 a second.
		double seconds = Math.max(0.05, (now - lastTick) / 20.0);
		double rate = lastTick == 0 ? 0 : (changes - lastChanges) / seconds;
		// Nanoseconds / 1e6 gives milliseconds, divided by the elapsed seconds to get a per-second
		// cost.
		double lightMs = (LanternEvents.lightNanos - lastLight) / 1.0E6 / seconds;
		double guideMs = (LanternEvents.guideNanos - lastGuide) / 1.0E6 / seconds;
		say(ctx, String.format(
				"lanterns: %d lights lit, %d light changes in all, %d since the last call"
						+ " (%.1f s: %.1f a second); %d lanterns guiding;"
						+ " the lantern's own work (server thread CPU) %.2f ms a second keeping lights,"
						+ " %.2f ms a second showing the way; tick %.2f ms",
				LanternLight.lit(), changes, changes - lastChanges, lastTick == 0 ? 0 : seconds,
				rate, Guide.guiding(), lastTick == 0 ? 0 : lightMs, lastTick == 0 ? 0 : guideMs,
				ctx.getSource().getServer().getAverageTickTimeNanos() / 1.0E6));
		// The snapshots are taken after printing, so the next call measures from this moment.
		lastChanges = changes;
		lastTick = now;
		lastLight = LanternEvents.lightNanos;
		lastGuide = LanternEvents.guideNanos;
		return 1;
	}

	/** Where in a box around the source the placed lights are, for eyeballing a scene. */
	private static int scan(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// The cube is 2r+1 blocks on a side. At r = 48 that is 97³ = 912,673 positions, all
		// visited on the server thread.
		int r = IntegerArgumentType.getInteger(ctx, "radius");
		ServerLevel level = ctx.getSource().getLevel();
		BlockPos c = BlockPos.containing(ctx.getSource().getPosition());
		int found = 0;
		StringBuilder where = new StringBuilder();
		for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
			// `isLoaded` skips positions in unloaded chunks instead of loading them just to look.
			if (level.isLoaded(p) && level.getBlockState(p).is(LanternBlocks.LANTERN_LIGHT.get())) {
				found++;
				// Every match is counted, but only the first eight are listed with their level, to
				// keep the chat line short.
				if (found <= 8) {
					where.append(' ').append(p.toShortString()).append(" (")
							.append(level.getBlockState(p).getValue(LanternLightBlock.LEVEL)).append(')');
				}
			}
		}
		int total = found;
		say(ctx, "lantern lights within " + r + " of " + c.toShortString() + ": " + total + where);
		return total;
	}
}
