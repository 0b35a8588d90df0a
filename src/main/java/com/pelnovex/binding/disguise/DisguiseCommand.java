/*
 * Registers the operator-only /disguise command with three branches: wear <creature>, off and rot
 * <seconds>. Each handler needs a player as the source, because getPlayerOrException throws
 * otherwise. Each returns 1 on success, or 0 after sending a translated failure message. The
 * handlers act only through WornCorpses, CorpseKinds and CorpseItems.
 */
package com.pelnovex.binding.disguise;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator command to put on a corpse of a given creature, take it off, or
 * make the worn corpse rot.
 */
public final class DisguiseCommand {

	private DisguiseCommand() {}

	public static void register(RegisterCommandsEvent event) {
		// Permission level 2 applies to every branch, because requires sits on the root literal.
		event.getDispatcher().register(Commands.literal("disguise")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("wear")
						.then(Commands.argument("creature", ResourceArgument.resource(event.getBuildContext(), Registries.ENTITY_TYPE))
								.suggests(SuggestionProviders.SUMMONABLE_ENTITIES)
								.executes(DisguiseCommand::wear)))
				.then(Commands.literal("off").executes(DisguiseCommand::off))
				.then(Commands.literal("rot")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1))
								.executes(DisguiseCommand::rot))));
	}

	/**
	 * getSummonableEntityType throws a syntax exception for unknown or unsummonable types, so the
	 * lines below see only summonable types.
	 */
	private static int wear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		EntityType<?> type = ResourceArgument.getSummonableEntityType(ctx, "creature").value();

		// A summonable type can still have no corpse kind, and then nothing is created or worn.
		if (!CorpseKinds.hasCorpse(type)) {
			ctx.getSource().sendFailure(Component.translatable("commands.binding.disguise.no_corpse",
					type.getDescription()));
			return 0;
		}

		// The corpse starts from an empty tag, so it carries only the entity type before
		// CorpseItems.hollow turns it into a stack.
		ItemStack skin = CorpseItems.hollow(new CorpseData(type, new CompoundTag()));

		// When wear refuses the stack, the freshly built stack is simply dropped and the player's
		// state is left as it was.
		if (!WornCorpses.wear(player, skin)) {
			ctx.getSource().sendFailure(Component.translatable("commands.binding.disguise.cant_wear"));
			return 0;
		}

		// Passing false keeps the success message from being broadcast to other operators.
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.binding.disguise.wearing", skin.getHoverName()), false);
		return 1;
	}

	private static int off(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// takeOff returns the removed stack, which is empty when nothing was worn; that empty
		// stack is the failure signal.
		ItemStack skin = WornCorpses.takeOff(ctx.getSource().getPlayerOrException());
		if (skin.isEmpty()) {
			ctx.getSource().sendFailure(Component.translatable("commands.binding.disguise.not_wearing"));
			return 0;
		}
		// A successful removal sends no chat feedback from this handler.
		return 1;
	}

	private static int rot(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		if (!WornCorpses.isWearing(player)) {
			ctx.getSource().sendFailure(Component.translatable("commands.binding.disguise.not_wearing"));
			return 0;
		}
		// The argument's minimum of 1 means spend always gets a positive number of seconds, for
		// example /disguise rot 30 passes 30.
		WornCorpses.spend(player, IntegerArgumentType.getInteger(ctx, "seconds"));
		return 1;
	}
}
