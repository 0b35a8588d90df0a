/*
 * Builds the /outer operator command, available only to sources with permission level 2. "hound"
 * calls an Anglehound on the running player or on a named player, "young" raises a Broodtree
 * beside the running player, and "clear" removes every Anglehound and Broodtree in the source's
 * level. hound and young refuse on Peaceful and report a failure when OuterSummons.callHound or
 * YoungEntity.rise returns false. Each handler's return value becomes the command's result: 1 on
 * success, 0 on failure, and for clear the number of entities removed.
 */
package com.pelnovex.binding.outer;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /outer} operator command: summon an Anglehound or a Broodtree, or clear them all.
 */
final class OuterCommand {

	private OuterCommand() {}

	/**
	 * The bare "hound" form targets the sender through getPlayerOrException, so running it from a
	 * non-player source fails with a command error rather than picking a target.
	 */
	static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("outer")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("hound")
						.executes(c -> hound(c.getSource(), c.getSource().getPlayerOrException()))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(c -> hound(c.getSource(), EntityArgument.getPlayer(c, "player")))))
				.then(Commands.literal("young")
						.executes(c -> young(c.getSource())))
				.then(Commands.literal("clear")
						.executes(c -> clear(c.getSource()))));
	}

	/**
	 * Uses the prey's own level rather than the source's, so a command sent from another dimension
	 * still summons next to the target.
	 */
	private static int hound(CommandSourceStack source, ServerPlayer prey) {
		ServerLevel level = prey.serverLevel();
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			source.sendFailure(Component.literal("Nothing comes on Peaceful"));
			return 0;
		}
		// The 8-20 block range in the message is not computed here, so it must be kept in step
		// with callHound.
		if (!OuterSummons.callHound(level, prey.blockPosition(), prey)) {
			source.sendFailure(Component.literal("There's nowhere within 8-20 blocks it could come through"));
			return 0;
		}
		// The true argument lets the success message also reach other operators and the server
		// log.
		source.sendSuccess(() -> Component.literal("An Anglehound has " + prey.getGameProfile().getName() + "'s scent"), true);
		return 1;
	}

	private static int young(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.serverLevel();
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			source.sendFailure(Component.literal("Nothing comes on Peaceful"));
			return 0;
		}
		if (!YoungEntity.rise(level, player)) {
			source.sendFailure(Component.literal("There's no room for it within 5-9 blocks"));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("A Broodtree is coming up out of the ground"), true);
		return 1;
	}

	private static int clear(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		// Both lists are gathered before anything is discarded, so the counts reported below
		// reflect what was found.
		List<? extends HoundEntity> hounds = level.getEntities(OuterEntities.HOUND.get(), h -> true);
		List<? extends YoungEntity> young = level.getEntities(OuterEntities.YOUNG.get(), y -> true);
		// Release anything a Broodtree is holding before it is discarded.
		for (YoungEntity y : young) for (Entity held : List.copyOf(y.getPassengers())) y.letGo(held);
		// Held passengers are released first, over a copied passenger list so that letGo can
		// change the real list without disturbing the loop.
		hounds.forEach(Entity::discard);
		young.forEach(Entity::discard);
		// For example, 3 Anglehounds and 1 Broodtree give a result of 4.
		int n = hounds.size() + young.size();
		source.sendSuccess(() -> Component.literal("Gone: " + hounds.size() + " Anglehound(s), "
				+ young.size() + " Broodtree(s)"), true);
		return n;
	}
}
