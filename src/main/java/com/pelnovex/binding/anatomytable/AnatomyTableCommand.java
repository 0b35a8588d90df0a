/*
 * Registers the /anatomytable build command for sources with permission level 2. It builds the
 * structure at a spot four blocks ahead of the executing player and reports the result to that
 * player. Brigadier rejects tiers outside 1 to 4 before build runs, and a bare "build" uses tier
 * 4.
 */
package com.pelnovex.binding.anatomytable;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /anatomytable build [tier]} with a tier from 1 to 4 (default = 4).
 * Builds the structure four blocks ahead of the player, facing their way.
 */
final class AnatomyTableCommand {
    private AnatomyTableCommand() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("anatomytable")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("build")
                        .executes(ctx -> build(ctx.getSource(), 4))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 4))
                                .executes(ctx -> build(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "tier"))))));
    }

    private static int build(CommandSourceStack source, int tier)
            throws CommandSyntaxException {
        // Sources without a player, such as the server console, pass the permission check but fail
        // here with a CommandSyntaxException, which Brigadier reports as a command error.
        ServerPlayer player = source.getPlayerOrException();
        Direction facing = player.getDirection();
        // Example: a player standing at (10, 64, 0) and facing north, which is negative Z, gets a
        // table position of (10, 64, -4).
        BlockPos table = player.blockPosition().relative(facing, 4);
        AnatomyStructure.build(player.serverLevel(), table, tier, facing);
        source.sendSuccess(() -> Component
                .literal("Built ").append(AnatomyStructure.fullName(tier))
                .append(" at " + table.toShortString()), true);
        // The tier becomes the command's result value, so /anatomytable build 3 yields 3.
        return tier;
    }
}
