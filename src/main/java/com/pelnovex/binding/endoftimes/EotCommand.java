/*
 * Builds the operator-only /eot command tree, with each subcommand calling into EndOfTimesHandler,
 * VoidTerrain, EyeballData or FleshRiftEntity. The spire, eyeball and mend subcommands first pass
 * through inside(), so the player is already in The End of Times before any terrain lookup reads
 * player.serverLevel(). Eyeball and spire positions come from VoidTerrain using
 * VoidTerrain.seed(level.getSeed()), the same derivation in every method. Each subcommand's return
 * value is Brigadier's result count.
 */
package com.pelnovex.binding.endoftimes;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.heart.FleshRiftEntity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /eot -- operator commands for testing The End of Times.
 */
final class EotCommand {
    private EotCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        // Permission level 2 limits the command to operators. getPlayerOrException throws a
        // CommandSyntaxException when the source is not a player, for example the console, and
        // Brigadier reports that as a command failure.
        event.getDispatcher().register(Commands.literal("eot")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("enter").executes(context -> {
                    // Unlike inside(), this calls enter without first checking which dimension the
                    // player is in.
                    EndOfTimesHandler.enter(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("spire").executes(context -> spire(context.getSource())))
                .then(Commands.literal("eyeball").executes(context -> eyeball(context.getSource())))
                .then(Commands.literal("locate").executes(context -> locate(context.getSource())))
                .then(Commands.literal("guide").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Passing false to sendSuccess shows the message only to the caller and does
                    // not broadcast it to other operators.
                    context.getSource().sendSuccess(() -> Component.literal(
                            "The lantern pulls " + EndOfTimesHandler.describePull(player)), false);
                    return 1;
                }))
                .then(Commands.literal("mend").executes(context -> mend(context.getSource())))
                .then(Commands.literal("rift").executes(context -> {
                    FleshRiftEntity.openInFront(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("leave").executes(context -> {
                    EndOfTimesHandler.leave(context.getSource().getPlayerOrException());
                    return 1;
                })));
    }

    // Moves the player into The End of Times first if they are elsewhere.
    private static ServerPlayer inside(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (player.serverLevel().dimension() != ModDimensions.END_OF_TIMES) {
            EndOfTimesHandler.enter(player);
        }
        // Callers read player.serverLevel() after this returns, so they get the level the player
        // is in after any entry.
        return player;
    }

    // Teleports the player onto the summit of the nearest spire.
    private static int spire(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = inside(source);
        ServerLevel level = player.serverLevel();
        VoidTerrain.Spire spire = VoidTerrain.nearestSpire(player.getX(), player.getZ(),
                VoidTerrain.seed(level.getSeed()));
        BlockPos top = spire.summit();
        // Adding 0.5 to x and z centres the player on the summit block, and lifting y by 0.1 keeps
        // the feet just above the block top. The current yaw and pitch are kept.
        player.teleportTo(level, top.getX() + 0.5, top.getY() + 0.1, top.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        source.sendSuccess(() -> Component.literal(
                "Spire (" + spire.i() + ", " + spire.j() + "), summit at " + top.toShortString()), false);
        return 1;
    }

    // Teleports the player to the rift spot of the nearest eyeball, preferring
    // one that still has Eyes, and lists its sockets.
    private static int eyeball(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = inside(source);
        ServerLevel level = player.serverLevel();
        // The first pass accepts only eyeballs that still have Eyes. If every nearby one is fully
        // ripped, the second pass takes the closest one regardless.
        VoidTerrain.Eyeball e = nearest(level, player.position(), true);
        if (e == null) {
            e = nearest(level, player.position(), false);
        }
        Vec3 floor = e.riftSpot();
        player.teleportTo(level, floor.x, floor.y + 0.1, floor.z,
                player.getYRot(), player.getXRot());
        // e is reassigned above, so it is not effectively final and the message lambda cannot
        // capture it; this copy can be captured.
        VoidTerrain.Eyeball found = e;
        StringBuilder sockets = new StringBuilder();
        // Each socket is appended with a leading space, giving text such as " 10, 64, -3 facing
        // north".
        for (BlockPos socket : e.sockets()) {
            sockets.append(' ').append(socket.toShortString())
                    .append(" facing ").append(e.socketFacing(socket));
        }
        source.sendSuccess(() -> Component.literal("Inside the eyeball of region ("
                + found.ri() + ", " + found.rj() + "); its sockets:" + sockets), false);
        return 1;
    }

    // Lists the eyeballs near the player with their remaining Eyes and
    // distance.
    private static int locate(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The command does not move the player. It looks the dimension up on the server and
        // returns 0 when that level is not present.
        ServerLevel level = player.server.getLevel(ModDimensions.END_OF_TIMES);
        if (level == null) {
            return 0;
        }
        EyeballData data = EyeballData.get(level);
        int seed = VoidTerrain.seed(level.getSeed());
        // Searches with a radius of 1, where nearest() uses 2, so the list can be shorter than the
        // set that eyeball and mend choose from.
        List<VoidTerrain.Eyeball> near = VoidTerrain.eyeballsNear(
                player.getBlockX(), player.getBlockZ(), seed, 1);
        for (VoidTerrain.Eyeball e : near) {
            int left = 0;
            // Socket indexes 0 to 2 are checked, so an eyeball whose socket 1 is ripped reports 2
            // Eyes left.
            for (int s = 0; s < 3; s++) {
                if (!data.isRipped(e.key(), s)) {
                    left++;
                }
            }
            int eyes = left;
            // The square root of the squared distance to the centre block's middle is truncated,
            // so 99.9 blocks prints as 99.
            int distance = (int) Math.sqrt(e.center().distToCenterSqr(player.position()));
            source.sendSuccess(() -> Component.literal(
                            "Eyeball (" + e.ri() + ", " + e.rj() + ") at " + e.center().toShortString()
                                    + ": " + eyes + " Eyes left, " + distance + " blocks"),
                    false);
        }
        // Returns the number of eyeballs listed, so the result is 0 when none are near.
        return near.size();
    }

    // Restores every Eye of the nearest eyeball, in its data and its sockets.
    private static int mend(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = inside(source);
        ServerLevel level = player.serverLevel();
        VoidTerrain.Eyeball e = nearest(level, player.position(), false);
        // The saved data is restored first. Then any socket position that no longer holds an
        // EyeSocketBlock is skipped, not replaced.
        EyeballData.get(level).mend(e.key());
        for (BlockPos socket : e.sockets()) {
            BlockState state = level.getBlockState(socket);
            if (state.getBlock() instanceof EyeSocketBlock) {
                // EYE is set back to true and PULL reset to 0. UPDATE_ALL notifies neighbours and
                // clients, so the socket's light rises from 3 to 11.
                level.setBlock(socket, state.setValue(EyeSocketBlock.EYE, true)
                        .setValue(EyeSocketBlock.PULL, 0), Block.UPDATE_ALL);
            }
        }
        source.sendSuccess(() -> Component.literal(
                "The eyeball of region (" + e.ri() + ", " + e.rj() + ") sees again"), false);
        return 1;
    }

    /**
     * Squared distances are compared directly, with no square root needed. Strict less-than means
     * that on a tie the first eyeball in list order wins. Returns null when no eyeball in range
     * qualifies.
     */
    private static VoidTerrain.Eyeball nearest(ServerLevel level, Vec3 pos, boolean seeing) {
        int seed = VoidTerrain.seed(level.getSeed());
        EyeballData data = EyeballData.get(level);
        VoidTerrain.Eyeball best = null;
        double bestD = Double.MAX_VALUE;
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(
                (int) Math.floor(pos.x), (int) Math.floor(pos.z), seed, 2)) {
            if (seeing && !data.hasEyes(e.key())) {
                continue;
            }
            double d = e.center().distToCenterSqr(pos);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }
}
