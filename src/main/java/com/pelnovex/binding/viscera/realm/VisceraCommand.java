/*
 * Registers the operator-only `/viscera` command and its five subcommands. Each subcommand
 * resolves the sending player and throws a syntax exception if the source is not a player. `enter`
 * stores the overworld column that `VisceraHandler.leave` later reads back. `top` and `cocoon`
 * refuse unless the player is already in the Viscera, and share `land` for the final move. `pit`
 * builds a Great Pit ahead of the player and records its floor with `GreatPits`.
 */
package com.pelnovex.binding.viscera.realm;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.viscera.heart.HeartCocoons;
import com.pelnovex.binding.viscera.realm.worldgen.GreatPitFeature;
import com.pelnovex.binding.viscera.realm.worldgen.VisceraChunkGenerator;
import com.pelnovex.binding.viscera.realm.worldgen.VisceraTerrain;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /viscera enter|leave|pit|top|cocoon} — operator commands for the Viscera. */
final class VisceraCommand {
    private VisceraCommand() {}

    static void register(RegisterCommandsEvent event) {
        // Permission level 2 is required for every subcommand. Each subcommand returns 1 on
        // success and 0 after a failure message.
        event.getDispatcher().register(Commands.literal("viscera")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("enter").executes(c -> enter(c.getSource())))
                .then(Commands.literal("leave").executes(c -> leave(c.getSource())))
                .then(Commands.literal("pit").executes(c -> pit(c.getSource())))
                .then(Commands.literal("top").executes(c -> top(c.getSource())))
                .then(Commands.literal("cocoon").executes(c -> cocoon(c.getSource()))));
    }

    /** Moves you to the landing spot nearest where you are. */
    private static int top(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!VisceraHandler.isIn(player)) {
            source.sendFailure(Component.literal("You're not in the Viscera"));
            return 0;
        }
        // If no terrain landing anchor yields a standable spot, `landingNear` builds a flesh
        // platform, so this always has somewhere to put the player.
        land(player, VisceraHandler.landingNear(player.serverLevel(),
                player.getBlockX(), player.getBlockZ()));
        return 1;
    }

    /** Moves you beside the nearest heart's cocoon. */
    private static int cocoon(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!VisceraHandler.isIn(player)) {
            source.sendFailure(Component.literal("You're not in the Viscera"));
            return 0;
        }
        ServerLevel viscera = player.serverLevel();
        VisceraTerrain terrain = VisceraChunkGenerator.terrain(viscera);
        // The site is looked up from the terrain seed and the player's current column.
        BlockPos site = HeartCocoons.nearest(
                terrain.seed(), player.getBlockX(), player.getBlockZ());
        // Stand beside the site; fall back to a landing spot if there is no room.
        BlockPos at = VisceraHandler.standNear(viscera, terrain.besideSite(site));
        // `standNear` returns null when its ring-and-height search finds no dry, sturdy floor with
        // three blocks of air above it.
        if (at == null) {
            at = VisceraHandler.landingNear(viscera, site.getX(), site.getZ());
        }
        land(player, at);
        source.sendSuccess(() -> Component.literal("A heart's cocoon hangs at "
                + site.getX() + ", " + site.getY() + ", " + site.getZ()), true);
        return 1;
    }

    private static void land(ServerPlayer player, BlockPos at) {
        // The +0.5 offsets centre the player on the block, and the +0.05 lifts their feet just
        // above the floor.
        player.teleportTo(at.getX() + 0.5, at.getY() + 0.05, at.getZ() + 0.5);
        // Clearing motion and fall distance stops momentum or fall damage from carrying over to
        // the new spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    private static int enter(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Record the overworld return point.
        if (player.serverLevel().dimension() == Level.OVERWORLD) {
            player.getPersistentData().putInt("binding_eot_rx", player.getBlockX());
            player.getPersistentData().putInt("binding_eot_rz", player.getBlockZ());
        }
        VisceraHandler.enter(player);
        return 1;
    }

    private static int leave(CommandSourceStack source) throws CommandSyntaxException {
        // The translation key passed here is the message `leave` shows the player.
        VisceraHandler.leave(source.getPlayerOrException(), "message.binding.viscera_spat_out");
        return 1;
    }

    /**
     * Builds a Great Pit 22 blocks ahead of the player on the horizontal plane, its floor
     * up to 62 blocks below, and registers it.
     */
    private static int pit(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();

        // Horizontal look direction; straight ahead on +Z if looking straight up or down.
        Vec3 ahead = player.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves a near-zero horizontal vector. A squared length of
        // 1.0E-4 corresponds to a length of 0.01.
        if (ahead.lengthSqr() < 1.0E-4) {
            ahead = new Vec3(0, 0, 1);
        }
        // For example, a player facing +X gets (22, 0, 0), so the pit surface is 22 blocks east,
        // one block below the feet.
        ahead = ahead.normalize().scale(22.0);
        BlockPos surface = BlockPos.containing(
                player.getX() + ahead.x, player.getY() - 1, player.getZ() + ahead.z);

        // The floor sits 62 blocks down, but never below the build limit.
        int bottomY = Math.max(level.getMinBuildHeight() + 1, surface.getY() - 62);
        GreatPitFeature.build(level, surface, level.random, bottomY);
        // Register the pit.
        GreatPits.built(level, new BlockPos(surface.getX(), bottomY, surface.getZ()));

        source.sendSuccess(() -> Component.literal(
                "A Great Pit opens at " + surface.getX() + ", " + surface.getZ()), true);
        return 1;
    }
}
