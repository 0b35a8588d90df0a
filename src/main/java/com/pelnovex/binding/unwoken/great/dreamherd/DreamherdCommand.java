/*
 * Registers the operator-level /dreamherd command tree, whose branches find a player or the
 * nearest Dreamherds and hand the work to Wells, DreamherdSpawner or the entity itself, then echo
 * the text those return. The requires check sits on the root literal, so it covers every branch.
 * The puppet and debug branches only flip static flags on DreamherdEntity and DreamherdDamage, so
 * each toggle reaches every Dreamherd at once. act, wake and gone all go through near, which sorts
 * nearest first, so they touch only the closest Dreamherd. The tree exists only once register has
 * been handed the RegisterCommandsEvent.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /dreamherd …}: find this one, make it, read and move it (dev/debug;
 * operator level 2).
 *
 * <pre>
 * /dreamherd encounter        — make it night if it's day, then set one down at the nearest Well within 600
 * /dreamherd spawn            — set one down in front of you (walks to the Well if one's near)
 * /dreamherd spawn awake      — the same, already awake
 * /dreamherd look &lt;player&gt;   — one look at a player
 * /dreamherd info             — every Dreamherd within 96
 * /dreamherd act &lt;move&gt;      — lullaby | hook | blow | sweep | dream
 * /dreamherd wake | gone      — wake it / dismiss it (it goes with its flock)
 * /dreamherd puppet &lt;bool&gt;   — true: Dreamherds act only when told by /dreamherd act
 * /dreamherd debug &lt;bool&gt;    — log every blow: armour, health delta
 * </pre>
 */
public final class DreamherdCommand {
    private DreamherdCommand() {}

    /**
     * Builds the whole tree in one chain; each executes lambda or method reference returns the int
     * that becomes the command's result.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("dreamherd")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("encounter").executes(DreamherdCommand::encounter))
                .then(Commands.literal("look")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(DreamherdCommand::look)))
                .then(Commands.literal("spawn")
                        .executes(ctx -> spawn(ctx, false))
                        .then(Commands.literal("awake").executes(ctx -> spawn(ctx, true))))
                .then(Commands.literal("info").executes(DreamherdCommand::info))
                .then(Commands.literal("act")
                        .then(Commands.argument("move", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // These are only tab suggestions: StringArgumentType.word
                                    // accepts any single word, so an unlisted move still reaches
                                    // force unchanged.
                                    for (String s : new String[]{"lullaby", "hook", "blow", "sweep", "dream"}) b.suggest(s);
                                    return b.buildFuture();
                                })
                                .executes(DreamherdCommand::act)))
                .then(Commands.literal("wake").executes(DreamherdCommand::wake))
                .then(Commands.literal("gone").executes(DreamherdCommand::gone))
                .then(Commands.literal("puppet").then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // A static field, so switching it here changes the behaviour of every
                            // Dreamherd in every level, not just nearby ones.
                            DreamherdEntity.puppet = BoolArgumentType.getBool(ctx, "on");
                            return reply(ctx.getSource(), "Dreamherds act only when told: " + DreamherdEntity.puppet);
                        })))
                .then(Commands.literal("debug").then(Commands.argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            DreamherdDamage.debug = BoolArgumentType.getBool(ctx, "on");
                            return reply(ctx.getSource(), "every blow logged: " + DreamherdDamage.debug);
                        }))));
    }

    /**
     * The false flag keeps the message off other operators' chat, and returning 1 lets each
     * handler return reply(...) directly as a success count.
     */
    private static int reply(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /** Sets one down at the nearest Well, or says why not. */
    private static int encounter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException for a console or command-block
        // source, so encounter and spawn need a player to run them.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // jump ahead to the coming night
        if (level.isDay()) {
            // Rounds down to the start of the current day and adds 14000 ticks. For example, day
            // time 30000 becomes 30000 - 6000 + 14000 = 38000, the same day's night.
            level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 14000L);
        }
        // The search uses only the player's block x and z, with a radius of 600. A null result
        // means no Well was found, and the next line handles that.
        BlockPos well = Wells.nearest(level,
                player.getBlockX(), player.getBlockZ(), 600);
        if (well == null) return reply(ctx.getSource(), "no Well within 600 (/unwoken build makes one)");
        return reply(ctx.getSource(), DreamherdSpawner.setDown(level, player, well, true));
    }

    /** One look at a named player. */
    private static int look(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Any online player can be named, and the look runs in that player's own level, not the
        // sender's.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        return reply(ctx.getSource(), "look for " + player.getGameProfile().getName()
                + ": " + DreamherdSpawner.tryEncounter(player.serverLevel(), player, false));
    }

    /** Set one down four blocks ahead. It walks to a Well if one's near. */
    private static int spawn(CommandContext<CommandSourceStack> ctx, boolean awake) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Converts yaw to radians. With Minecraft's yaw, 0 faces +Z, so the offset is (0, 0, 4);
        // at 90 it faces -X, giving (-4, 0, 0).
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 ahead = player.position().add(-Mth.sin(yaw) * 4.0, 0.0, Mth.cos(yaw) * 4.0);
        Vec3 at = DreamherdEntity.ground(level, ahead, player.position());
        // Only the well part of the returned record is kept, and it may be null. That null is
        // passed to spawn and also picks the reply text below.
        BlockPos well = Wells.nearestSoFar(level,
                player.getBlockX(), player.getBlockZ(), 128, 3).well();
        DreamherdEntity d = DreamherdSpawner.spawn(level, at, well);
        if (d == null) return reply(ctx.getSource(), "couldn't set it down");
        // With no Well to walk to, adding 180 degrees turns it to face the player who set it down.
        if (well == null) d.setYRot(player.getYRot() + 180.0F);
        if (awake) d.wake(level, player);
        return reply(ctx.getSource(), "a Dreamherd at " + d.blockPosition().toShortString()
                + (awake ? ", awake" : ", herding") + " with a flock of " + d.flock().size()
                + (well == null ? " (no Well near: it grazes round here)" : ", walking to the Well at "
                + well.toShortString()));
    }

    /**
     * Searches an axis-aligned cube of half-size r around the source's position, not a sphere, so
     * a Dreamherd in a corner can be up to r times √3 away. The list is then sorted by squared
     * distance, nearest first, so index 0 is the closest.
     */
    private static List<DreamherdEntity> near(CommandSourceStack source, double r) {
        Vec3 at = source.getPosition();
        var all = source.getLevel().getEntitiesOfClass(DreamherdEntity.class,
                new AABB(at, at).inflate(r));
        all.sort((a, b) -> Double.compare(a.distanceToSqr(at), b.distanceToSqr(at)));
        return all;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        // Sends one message per Dreamherd and returns how many it found as the command result.
        var all = near(ctx.getSource(), 96.0);
        if (all.isEmpty()) return reply(ctx.getSource(), "no Dreamherd within 96");
        for (DreamherdEntity d : all) {
            reply(ctx.getSource(), "Dreamherd at " + d.blockPosition().toShortString() + ": " + d.describe());
        }
        return all.size();
    }

    private static int act(CommandContext<CommandSourceStack> ctx) {
        String move = StringArgumentType.getString(ctx, "move");
        // act and wake search 64 blocks, while info and gone search 96.
        var all = near(ctx.getSource(), 64.0);
        if (all.isEmpty()) return reply(ctx.getSource(), "no Dreamherd within 64");
        return reply(ctx.getSource(), all.get(0).force(move));
    }

    private static int wake(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 64.0);
        if (all.isEmpty()) return reply(ctx.getSource(), "no Dreamherd within 64");
        DreamherdEntity d = all.get(0);
        // herding() being false is read as already awake, and it stops a second wake.
        if (!d.herding()) return reply(ctx.getSource(), "it's awake already");
        // getPlayer() is null for a non-player source, and that value is passed to wake unchanged.
        d.wake(ctx.getSource().getLevel(), ctx.getSource().getPlayer());
        return reply(ctx.getSource(), "it wakes: " + d.describe());
    }

    private static int gone(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 96.0);
        if (all.isEmpty()) return reply(ctx.getSource(), "no Dreamherd within 96");
        // Only the nearest Dreamherd leaves; others within 96 stay.
        all.get(0).leave(ctx.getSource().getLevel());
        return reply(ctx.getSource(), "it leaves with its flock");
    }
}
