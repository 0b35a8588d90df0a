/*
 * Registers the operator-only /corpsepower command with two branches. ready clears the calling
 * player's power cooldowns. try clears them too, builds a fresh corpse of the chosen summonable
 * type with an empty tag and fires its power through CorpsePowers.use, reporting success or
 * failure with the power's name.
 */
package com.pelnovex.binding.corpsepower;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.corpse.CorpseData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator command to reset power cooldowns and to try a creature's power. */
final class PowerCommand {

    private PowerCommand() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so neither branch is offered to players
        // below gamemaster level.
        event.getDispatcher().register(Commands.literal("corpsepower")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("ready").executes(PowerCommand::ready))
                .then(Commands.literal("try")
                        .then(Commands.argument("creature", ResourceArgument.resource(event.getBuildContext(), Registries.ENTITY_TYPE))
                                .suggests(SuggestionProviders.SUMMONABLE_ENTITIES)
                                .executes(PowerCommand::tryPower))));
    }

    private static int ready(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws for a source that is not a player, such as the console, which fails the command.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Cooldowns.rest(player);
        ctx.getSource().sendSuccess(() -> Component.translatable("commands.binding.corpsepower.ready"), false);
        return 1;
    }

    private static int tryPower(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Types that are not summonable are rejected while parsing the argument, matching the
        // suggestion list.
        EntityType<?> type = ResourceArgument.getSummonableEntityType(ctx, "creature").value();
        // Clearing the cooldowns first keeps a cooldown from blocking the trial.
        Cooldowns.rest(player);
        // The power is looked up only for its name in the feedback messages.
        Power power = PowerTable.of(type);
        // The empty CompoundTag gives a corpse with no saved data of its own; on failure the
        // command returns 0, so it counts as unsuccessful.
        if (!CorpsePowers.use(player, new CorpseData(type, new CompoundTag()))) {
            ctx.getSource().sendFailure(Component.translatable("commands.binding.corpsepower.failed", power.name()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("commands.binding.corpsepower.tried", type.getDescription(), power.name()), false);
        return 1;
    }

}
