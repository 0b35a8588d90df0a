/*
 * Registers the /invasion command tree for sources with permission level 2 and routes each
 * subcommand to invasion, notice or noise state. Subcommands that act on an invasion find the one
 * nearest the source's position through InvasionData and run against the overworld. Player-scoped
 * subcommands act on the named player and reply with Notice.describe. Every reply goes through
 * say, which both sends feedback and logs it. An unknown kind or no invasion is reported as a
 * thrown command exception; other refusals are plain replies.
 */
package com.pelnovex.binding.invasion;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.pelnovex.binding.BindingMod;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /invasion …} — the testing and admin handle on invasions. */
public final class InvasionCommand {
    /**
     * Holds only static members; never instantiated.
     */
    private InvasionCommand() {
    }

    /**
     * Thrown by nearest when the lookup finds no invasion.
     */
    private static final SimpleCommandExceptionType NONE_NEAR =
            new SimpleCommandExceptionType(Component.literal("No invasion near."));
    /**
     * Thrown by kind when the typed word matches no InvasionKind key.
     */
    private static final SimpleCommandExceptionType NO_KIND =
            new SimpleCommandExceptionType(Component.literal("No such Old One: gate, mire, viscera or whorl."));

    /**
     * Tab completion offers the key of every InvasionKind value; the typed word is still validated
     * in kind.
     */
    private static final SuggestionProvider<CommandSourceStack> KINDS = (ctx, b) ->
            SharedSuggestionProvider.suggest(Arrays.stream(InvasionKind.values()).map(InvasionKind::key), b);

    /** Testing stand-ins switch; set only by this command and never saved. */
    private static boolean standIns;

    public static boolean standIns() {
        return standIns;
    }

    public static void register(RegisterCommandsEvent event) {
        // Builds the whole tree in one register call; the requires check on the root applies to
        // every subcommand below it.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.literal("invasion")
                .requires(src -> src.hasPermission(2))

                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> status(ctx, EntityArgument.getPlayer(ctx, "player")))))

                .then(Commands.literal("begin")
                        .then(Commands.argument("kind", StringArgumentType.word()).suggests(KINDS)
                                .executes(ctx -> begin(ctx, ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> begin(ctx, EntityArgument.getPlayer(ctx, "player"))))))

                .then(Commands.literal("end")
                        .executes(ctx -> end(ctx, false))
                        .then(Commands.literal("dealt")
                                .executes(ctx -> end(ctx, true)))
                        .then(Commands.literal("withdraw")
                                .executes(ctx -> end(ctx, false))))

                .then(Commands.literal("warn")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("kind", StringArgumentType.word()).suggests(KINDS)
                                        .executes(ctx -> {
                                            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                            // kind(ctx) is evaluated before warn runs, so an
                                            // unknown kind throws NO_KIND and the player's notice
                                            // is left unchanged.
                                            Notice.warn(player, kind(ctx));
                                            return say(ctx, Notice.describe(player));
                                        }))))

                .then(Commands.literal("hurry")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                    // hurry, forget and rest follow the same pattern: one Notice
                                    // call on the named player, then its description as the reply.
                                    Notice.hurry(player);
                                    return say(ctx, Notice.describe(player));
                                })))

                .then(Commands.literal("forget")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                    Notice.unwarn(player);
                                    return say(ctx, Notice.describe(player));
                                })))

                .then(Commands.literal("rest")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                    Notice.rested(player);
                                    return say(ctx, Notice.describe(player));
                                })))

                .then(Commands.literal("notice")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("kind", StringArgumentType.word()).suggests(KINDS)
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, 250))
                                                .executes(ctx -> {
                                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                                    // The argument type limits the amount to 0..250
                                                    // before Notice.set receives it.
                                                    Notice.set(player, kind(ctx),
                                                            IntegerArgumentType.getInteger(ctx, "amount"));
                                                    return say(ctx, Notice.describe(player));
                                                })))))

                .then(Commands.literal("phase")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 3))
                                .executes(ctx -> {
                                    Invasion s = nearest(ctx);
                                    // The argument limits the phase to 1..3; forcePhase runs in
                                    // the overworld on the invasion nearest the source.
                                    s.forcePhase(overworld(ctx), IntegerArgumentType.getInteger(ctx, "phase"));
                                    return say(ctx, s.describe(overworld(ctx)));
                                })))

                .then(Commands.literal("hurt")
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0))
                                .executes(ctx -> {
                                    // hurts the first part that is not yet down (testing)
                                    Invasion s = nearest(ctx);
                                    ServerLevel level = overworld(ctx);
                                    float amount = FloatArgumentType.getFloat(ctx, "amount");
                                    // Only the first loaded part whose down() is false takes the
                                    // damage. If every loaded part is down, nothing is hurt and
                                    // the status is still reported.
                                    for (var g : s.loadedParts(level)) {
                                        if (!g.down()) {
                                            g.testHurt(level, s, amount);
                                            break;
                                        }
                                    }
                                    return say(ctx, s.describe(overworld(ctx)));
                                })))

                // Sets a player's noise by hand, for testing.
                .then(Commands.literal("noise")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0, 100))
                                        .executes(ctx -> {
                                            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                            // The argument bounds the value to 0..100; the reply
                                            // reads the stored noise back through Noise.of.
                                            Noise.set(player, FloatArgumentType.getFloat(ctx, "value"));
                                            return say(ctx, player.getGameProfile().getName()
                                                    + " noise " + Noise.of(player));
                                        }))))

                // Stand-ins for testing only — see #standIns. Off by default; never saved.
                .then(Commands.literal("standins")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Changes the one flag for the whole server at once; there is
                                    // no per-player setting.
                                    standIns = BoolArgumentType.getBool(ctx, "on");
                                    return say(ctx, "stand-ins " + (standIns ? "on (testing only - never saved)" : "off"));
                                }))));
    }

    private static InvasionKind kind(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Returns the InvasionKind for the typed word or throws NO_KIND; it never returns null.
        InvasionKind kind = InvasionKind.byKey(StringArgumentType.getString(ctx, "kind"));
        if (kind == null) {
            throw NO_KIND.create();
        }
        return kind;
    }

    private static ServerLevel overworld(CommandContext<CommandSourceStack> ctx) {
        // Invasion commands use the overworld regardless of which dimension the source is in.
        return ctx.getSource().getServer().overworld();
    }

    private static Invasion nearest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The search is centred on the source's position with a reach of 10_000_000, so the source
        // does not need to be near the invasion.
        Invasion s = InvasionData.get(ctx.getSource().getServer()).nearest(ctx.getSource().getPosition(), 10_000_000);
        if (s == null) {
            throw NONE_NEAR.create();
        }
        return s;
    }

    /**
     * Lists every invasion, then the notice state of the given player or, when none is given, of
     * the source if it is a player. The returned count is the number of invasions, 0 when there
     * are none.
     */
    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer only) {
        ServerLevel level = ctx.getSource().getServer().overworld();
        List<Invasion> all = InvasionData.get(ctx.getSource().getServer()).all();
        if (all.isEmpty()) {
            say(ctx, "no invasions going on");
        }
        for (Invasion s : all) {
            say(ctx, s.describe(level));
        }
        // getPlayer yields null for a non-player source such as the server console, and the notice
        // line is then skipped.
        ServerPlayer who = only != null ? only : ctx.getSource().getPlayer();
        if (who != null) {
            say(ctx, Notice.describe(who));
        }
        return all.size();
    }

    private static int begin(CommandContext<CommandSourceStack> ctx, ServerPlayer player) throws CommandSyntaxException {
        // The kind is checked first, so an unknown kind fails before the dimension, difficulty and
        // proximity checks.
        InvasionKind kind = kind(ctx);
        if (player.level().dimension() != Level.OVERWORLD) {
            // This refusal and the ones below are sent as normal replies and still return 1; they
            // are not thrown errors.
            return say(ctx, "only in the overworld");
        }
        if (player.serverLevel().getDifficulty() == Difficulty.PEACEFUL) {
            return say(ctx, "not in a world at peace");
        }

        // Refuses to start when an existing invasion lies within 110 of the player.
        Invasion busy = InvasionData.get(ctx.getSource().getServer()).nearest(player.position(), 110);
        if (busy != null) {
            return say(ctx, "another invasion (#" + busy.id() + ") is going on near "
                    + player.getGameProfile().getName() + " - end it first");
        }

        Invasion going = Invasion.begin(player.serverLevel(), kind, player);
        // A null from Invasion.begin means no reachable spot was found; the reply states the
        // 44-block open-ground limit.
        if (going == null) {
            return say(ctx, "nowhere near " + player.getGameProfile().getName()
                    + " it can reach up (natural open ground within 44 blocks)");
        }
        say(ctx, "began: " + going.describe(player.serverLevel()));

        // Warn when started at dusk or night, since it will withdraw once it opens.
        ServerLevel level = player.serverLevel();
        // Time within the current day: a day time of 37,000 gives 37,000 % 24,000 = 13,000, which
        // falls in 11,800..23,499 and triggers the warning when the daylight cycle is on.
        long day = level.getDayTime() % 24000L;
        if (level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT) && day >= 11_800 && day < 23_500) {
            say(ctx, "(it's dusk or night: it will withdraw as soon as it opens - /time set 1000 first to see it through)");
        }
        return 1;
    }

    private static int end(CommandContext<CommandSourceStack> ctx, boolean dealt) throws CommandSyntaxException {
        Invasion s = nearest(ctx);
        // Bare end and end withdraw both pass dealt = false with reason "command"; only end dealt
        // passes true with reason "dealt".
        s.end(overworld(ctx), dealt, dealt ? "dealt" : "command");
        return say(ctx, "ending: " + s.describe(overworld(ctx)));
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String text) {
        // Feedback goes only to the source and is not broadcast to other operators; the same text
        // is logged with an [invasion] prefix.
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        BindingMod.LOGGER.info("[invasion] {}", text);
        // Always 1, so callers can return say(...) directly as the command's success count.
        return 1;
    }
}
