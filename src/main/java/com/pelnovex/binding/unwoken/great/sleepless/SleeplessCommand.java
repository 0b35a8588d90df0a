/*
 * Registers an operator-only (permission level 2) /sleepless command tree whose subcommands force
 * or test spawns, list nearby Sleepless and their sleepers, force a named move, change the time of
 * day, remove Sleepless and toggle hit logging. Each branch hands off to a private handler that
 * reports through say and returns a count used as the command result. Spawn attempts go through
 * SleeplessSpawner, sleeper lookup through Doors.near, and the log toggle flips the shared
 * SleeplessEvents.logHits flag.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** `/sleepless` - operator commands to spawn, inspect and drive the Sleepless. */
public final class SleeplessCommand {
    private SleeplessCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // encounter and look default to the executing player and also accept an explicit player
        // argument; without one, getPlayerOrException fails the command when it is run from a
        // non-player source such as the console.
        event.getDispatcher().register(Commands.literal("sleepless")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("encounter").executes(ctx -> encounter(ctx,
                                ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> encounter(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("spawn").executes(SleeplessCommand::spawn))
                .then(Commands.literal("look").executes(ctx -> look(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> look(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("info").executes(SleeplessCommand::info))
                .then(Commands.literal("doors").executes(SleeplessCommand::doors))
                .then(Commands.literal("act").then(Commands.argument("move", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Suggestions are a fixed list, but act passes any single word through
                            // to force, so a word outside this list still reaches it.
                            for (String move : java.util.List.of("scream", "stab", "throw", "pin", "hush",
                                    "slip", "dash", "reel", "vanish")) {
                                builder.suggest(move);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> act(ctx, StringArgumentType.getString(ctx, "move")))))
                .then(Commands.literal("dawn").executes(SleeplessCommand::dawn))
                .then(Commands.literal("clear").executes(SleeplessCommand::clear))
                .then(Commands.literal("log").executes(ctx -> {
                    // The flag is a static shared by the whole server, so toggling it switches hit
                    // logging for every player at once.
                    SleeplessEvents.logHits = !SleeplessEvents.logHits;
                    say(ctx, "blows on players " + (SleeplessEvents.logHits ? "logged" : "no longer logged"));
                    return 1;
                })));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String line) {
        // Passing true broadcasts the feedback to other operators as well as to the source.
        ctx.getSource().sendSuccess(() -> Component.literal(line), true);
    }

    /** Makes it night if it isn't, then tries a spawn at the player. */
    private static int encounter(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!SleeplessSpawner.night(level)) {
            long day = level.getDayTime();
            // Example: day time 50000 gives 50000 % 24000 = 2000, so 50000 - 2000 + 18000 = 66000,
            // which keeps the day count.
            level.setDayTime(day - day % 24000L + 18000L); // midnight of the current day
            say(ctx, "night falls");
        }
        // Success is detected by the returned message starting with "a Sleepless", so changing
        // that text in the spawner changes this command's result; look calls the same method with
        // false.
        String result = SleeplessSpawner.trySpawn(level, player, true);
        say(ctx, result);
        return result.startsWith("a Sleepless") ? 1 : 0;
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Flattens the look vector to horizontal; looking straight up or down leaves it near zero,
        // so a fixed +Z direction replaces it before normalising.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-4) {
            look = new Vec3(0, 0, 1);
        }
        Vec3 at = player.position().add(look.normalize().scale(8.0));
        SleeplessEntity sleepless = SleeplessSpawner.spawnAt(level, at, null);
        say(ctx, sleepless == null ? "couldn't set it down"
                : "a Sleepless at " + sleepless.blockPosition().toShortString()
                        + " with " + sleepless.sleepers().size() + " sleepers");
        return sleepless == null ? 0 : 1;
    }

    private static int look(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        say(ctx, SleeplessSpawner.trySpawn(player.serverLevel(), player, false));
        return 1;
    }

    /**
     * The box has radius r on every axis around the source, a cube rather than a sphere; nearest
     * then ranks the hits by true distance.
     */
    private static List<SleeplessEntity> near(CommandSourceStack source, double r) {
        return source.getLevel().getEntitiesOfClass(SleeplessEntity.class,
                new AABB(source.getPosition(), source.getPosition()).inflate(r));
    }

    @Nullable
    private static SleeplessEntity nearest(CommandSourceStack source, double r) {
        SleeplessEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Strict less-than keeps the first one found on a tie; null comes back when the cube holds
        // none.
        for (SleeplessEntity s : near(source, r)) {
            double d = s.position().distanceToSqr(source.getPosition());
            if (d < bestD) {
                best = s;
                bestD = d;
            }
        }
        return best;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        List<SleeplessEntity> all = near(ctx.getSource(), 64);
        if (all.isEmpty()) {
            say(ctx, "no Sleepless within 64");
        }
        for (SleeplessEntity s : all) {
            say(ctx, s.describe(ctx.getSource().getLevel()));
        }
        // Returns how many were found, so an empty search reports 0 after its message.
        return all.size();
    }

    /** Lists the sleepers around the nearest Sleepless. */
    private static int doors(CommandContext<CommandSourceStack> ctx) {
        SleeplessEntity s = nearest(ctx.getSource(), 64);
        if (s == null) {
            say(ctx, "no Sleepless within 64");
            return 0;
        }
        // The 40-block reach is measured from the found Sleepless, not from the operator.
        List<LivingEntity> doors = Doors.near(ctx.getSource().getLevel(), s, 40.0);
        say(ctx, doors.size() + " sleepers within 40 of it");
        for (var door : doors) {
            say(ctx, "  " + door.getName().getString() + " at " + BlockPos.containing(door.position()).toShortString()
                    + String.format(" (%.1f off)", door.distanceTo(s)));
        }
        return doors.size();
    }

    private static int act(CommandContext<CommandSourceStack> ctx, String move) {
        SleeplessEntity s = nearest(ctx.getSource(), 32);
        if (s == null) {
            say(ctx, "no Sleepless within 32");
            return 0;
        }
        say(ctx, s.force(ctx.getSource().getLevel(), move));
        return 1;
    }

    /** Skips to the next morning. */
    private static int dawn(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // Example: day time 30000 gives 30000 / 24000 * 24000 = 24000, plus 24000 plus 1000 =
        // 49000, tick 1000 of the following day.
        long next = level.getDayTime() / 24000L * 24000L + 24000L + 1000L;
        level.setDayTime(next);
        say(ctx, "day comes");
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        // Searches a wider 128-block cube and calls vanish on each one instead of discarding it
        // directly.
        List<SleeplessEntity> all = near(ctx.getSource(), 128);
        for (SleeplessEntity s : all) {
            s.vanish(ctx.getSource().getLevel());
        }
        say(ctx, all.size() + " gone");
        return all.size();
    }
}
