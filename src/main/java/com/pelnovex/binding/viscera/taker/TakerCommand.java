/*
 * Adds the operator-only /visceratake command tree for the calling player. The bare command checks
 * for a lit lantern, refuses if a taker is already after the player, then asks TakerAnchor.find
 * for a surface and TakerEntity.comeFor to spawn from it. The "return" and "held" subcommands go
 * through Taken: one drops the stored items in front of the player, the other reports how many
 * there are. Each handler's integer result is the command's result: 0 on refusal, 1 for a started
 * taker, or the stored count.
 */
package com.pelnovex.binding.viscera.taker;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.item.LanternOfHopeItem;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /visceratake} - sends the taker after the calling player; {@code return} gives back
 * what it holds, {@code held} counts it.
 *
 * <p>It only comes for a player carrying a lit Lantern of Hope; otherwise it says so and does
 * nothing.
 */
final class TakerCommand {

    private TakerCommand() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so it also covers both subcommands.
        event.getDispatcher().register(Commands.literal("visceratake")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> take(ctx.getSource()))
                .then(Commands.literal("return").executes(ctx -> giveBack(ctx.getSource())))
                .then(Commands.literal("held").executes(ctx -> held(ctx.getSource()))));
    }

    private static int take(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        if (LanternOfHopeItem.findLitLantern(player) == null) {
            source.sendFailure(Component.literal("It only comes for a lit Lantern of Hope - light one first"));
            return 0;
        }
        // Keeps a second taker from being sent after a player who already has one coming.
        if (TakerEntity.isAfter(player)) {
            source.sendFailure(Component.literal("It's already coming for you"));
            return 0;
        }

        TakerAnchor.Spot spot = TakerAnchor.find(player);
        // A missing surface and a failed spawn give the same message. The short-circuit means
        // comeFor is only reached with a non-null spot.
        if (spot == null || !TakerEntity.comeFor(player, spot)) {
            source.sendFailure(Component.literal("There's nothing near you for it to come out of"));
            return 0;
        }
        // Passing true also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal(
                "Something stirs in the flesh at " + spot.block().toShortString()), true);
        return 1;
    }

    private static int giveBack(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int held = Taken.count(player);
        // Returns early when there is nothing to give back, so Taken.giveBack never runs on an
        // empty list.
        if (held == 0) {
            source.sendFailure(Component.literal("It holds nothing of yours"));
            return 0;
        }
        // Only the horizontal look is used. Looking along +X from eyes at (0, 65.6, 0) drops the
        // items at (2, 65.6, 0). Looking straight down leaves a near-zero vector, which fails the
        // 1.0E-4 test, so they drop at the eyes.
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        Vec3 at = player.getEyePosition()
                .add(look.lengthSqr() < 1.0E-4 ? Vec3.ZERO : look.normalize().scale(2.0));
        Taken.giveBack(player, player.serverLevel(), at);
        return held;
    }

    private static int held(CommandSourceStack source) throws CommandSyntaxException {
        int held = Taken.count(source.getPlayerOrException());
        // Singular only for exactly one: 1 gives "thing", while 0 and 2 give "things".
        source.sendSuccess(() -> Component.literal(
                "It holds " + held + " thing" + (held == 1 ? "" : "s") + " of yours"), false);
        return held;
    }
}
