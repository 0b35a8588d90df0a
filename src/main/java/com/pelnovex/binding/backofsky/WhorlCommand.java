/*
 * Builds the operator-only /whorl command tree, used to lay, enter, patch and test copies of the
 * Whorl inside the Back of the Sky level. Most subcommands act on the copy the caller stands in:
 * they resolve the level with realm(), pick the copy with copyOf(), load or create its record
 * through WhorlCopies, and hand the work to WhorlBuilder, WhorlPatch, ThreefoldDoor, Gauntlet,
 * Waylights and the other helpers. Results go back through say(), which returns 1, or fail(),
 * which returns 0. Some listing commands return a count instead. Long jobs such as laying,
 * patching and holding chunks run outside the command, so their progress is read back with later
 * calls such as /whorl report and /whorl patch.
 */
package com.pelnovex.binding.backofsky;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.pelnovex.binding.backofsky.door.DoorSocketBlock;
import com.pelnovex.binding.backofsky.door.DoorSocketBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /whorl: gamemaster commands for laying, entering and testing copies of the Whorl.
 */
public final class WhorlCommand {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private WhorlCommand() {
    }

    /**
     * Offered as suggestions for /whorl goto and joined into its failure message. A word here that
     * has no case in goTo's switch would be suggested but then fail.
     */
    private static final String[] GOTO = {"brim", "nave", "stair", "drift", "wall", "last",
            "forecourt", "round", "fold", "loft"};
    /**
     * Suggestions for gauntlet fall and reset. These are the only words which() turns into
     * guardian indexes.
     */
    private static final String[] WHICH = {"0", "1", "2", "all"};

    /**
     * Registers the whole tree on the event's dispatcher. It adds one root literal, and every
     * branch hangs off it.
     */
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root, so every subcommand below needs level 2.
        event.getDispatcher().register(Commands.literal("whorl")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("build")
                        .executes(c -> build(c.getSource(), 0))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 1000))
                                .executes(c -> build(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "copy")))))
                .then(Commands.literal("report").executes(c -> say(c.getSource(),
                        WhorlBuilder.lastReport() == null ? "no copy laid since the server started"
                                : WhorlBuilder.lastReport())))
                .then(Commands.literal("enter")
                        .executes(c -> enter(c.getSource(), 0))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 1000))
                                .executes(c -> enter(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "copy")))))
                .then(Commands.literal("home").executes(c -> {
                    // getPlayerOrException throws a command error when the console or a command
                    // block runs this, so sendHome only ever gets a player.
                    BackOfSky.sendHome(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("copies").executes(c -> copies(c.getSource())))
                .then(Commands.literal("goto")
                        .then(Commands.argument("where", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(GOTO, b))
                                .executes(WhorlCommand::goTo)))
                .then(Commands.literal("waylight")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 4))
                                .executes(c -> {
                                    // realm() throws if the level is absent, so none of the steps
                                    // below run in that case.
                                    ServerLevel realm = realm(c.getSource());
                                    int copy = copyOf(c.getSource());
                                    WhorlCopies data = WhorlCopies.get(realm.getServer());
                                    WhorlCopies.Copy cp = data.test(copy);
                                    // The argument type already keeps n within 0 to 4. The same
                                    // number is read again for the message.
                                    Waylights.light(realm, data, cp,
                                            IntegerArgumentType.getInteger(c, "n"));
                                    return say(c.getSource(), "Waylight "
                                            + IntegerArgumentType.getInteger(c, "n")
                                            + " of copy " + copy + " lit");
                                })))
                .then(Commands.literal("sockets")
                        .then(Commands.literal("fill").executes(c -> fill(c.getSource())))
                        .then(Commands.literal("empty").executes(c -> {
                            ServerLevel realm = realm(c.getSource());
                            // Tokens go back with the message under this translation key. The copy
                            // is worked out a second time for the reply, from the same source
                            // position.
                            ThreefoldDoor.giveBackAll(realm, copyOf(c.getSource()),
                                    "message.binding.backofsky.door_gives_back");
                            return say(c.getSource(), "The sockets of copy "
                                    + copyOf(c.getSource()) + " are empty");
                        })))
                .then(Commands.literal("door")
                        .then(Commands.literal("lose").executes(c -> {
                            // false runs the losing outcome; the win branch passes true.
                            ThreefoldDoor.fightOver(realm(c.getSource()),
                                    copyOf(c.getSource()), false);
                            return say(c.getSource(),
                                    "Lost: the Door gives back what was set in it, and closes");
                        }))
                        .then(Commands.literal("win").executes(c -> {
                            ThreefoldDoor.fightOver(realm(c.getSource()),
                                    copyOf(c.getSource()), true);
                            return say(c.getSource(), "Won: the tokens are spent");
                        }))
                        .then(Commands.literal("reset").executes(c -> reset(c.getSource()))))
                .then(Commands.literal("sky")
                        .then(Commands.argument("event", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SKY, b))
                                .executes(c -> {
                                    String e = StringArgumentType.getString(c, "event");
                                    // Turns the free word into a kind number. The order matches
                                    // SKY, so "heart" becomes 2. Any other word becomes -1.
                                    int kind = switch (e) {
                                        case "blink" -> 0;
                                        case "stop" -> 1;
                                        case "heart" -> 2;
                                        case "song" -> 3;
                                        case "turn" -> 4;
                                        default -> -1;
                                    };
                                    // StringArgumentType.word() accepts any word, so unknown
                                    // events are refused here and the caller is shown the accepted
                                    // ones.
                                    if (kind < 0) return fail(c.getSource(),
                                            "blink, stop, heart, song or turn");
                                    int copy = copyOf(c.getSource());
                                    // The position of socket 1 of the copy goes along with the
                                    // event kind.
                                    WhorlSkyPayload.toCopy(realm(c.getSource()), copy, kind,
                                            ThreefoldDoor.socket(copy, 1));
                                    return say(c.getSource(), "Sky event " + e + " sent to copy "
                                            + copy);
                                })))
                .then(Commands.literal("spots")
                        .executes(c -> spots(c.getSource(), false))
                        .then(Commands.literal("fill").executes(c -> spots(c.getSource(), true))))
                .then(Commands.literal("survey")
                        .executes(c -> survey(c.getSource(), null))
                        .then(Commands.argument("section", StringArgumentType.word())
                                .executes(c -> survey(c.getSource(),
                                        StringArgumentType.getString(c, "section")))))
                .then(Commands.literal("close")
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 1000))
                                .executes(c -> {
                                    // Unlike the other copy commands, close takes the copy number
                                    // as an argument instead of reading it from where the caller
                                    // stands.
                                    ServerLevel realm = realm(c.getSource());
                                    WhorlCopies data = WhorlCopies.get(realm.getServer());
                                    WhorlCopies.Copy cp = data.get(
                                            IntegerArgumentType.getInteger(c, "copy"));
                                    // get gives null for an unknown number, which is refused
                                    // before anything is changed.
                                    if (cp == null) return fail(c.getSource(), "no such copy");
                                    // Iterates over a snapshot, because sending a player home
                                    // moves them out of this level while the loop is still
                                    // running.
                                    for (ServerPlayer p : List.copyOf(realm.players())) {
                                        // Only players whose block position lies in this copy are
                                        // sent home. Players in other copies of the realm are left
                                        // in place.
                                        if (WhorlLayout.copyAt(p.blockPosition()) == cp.k) {
                                            BackOfSky.sendHome(p);
                                        }
                                    }
                                    // The copy is closed only after everyone standing in it has
                                    // been moved out.
                                    BackOfSky.close(realm, data, cp);
                                    return say(c.getSource(), "Copy " + cp.k + " closed");
                                })))
                .then(Commands.literal("patch")
                        // with no argument: what version each copy is on
                        .executes(c -> patches(c.getSource()))
                        .then(Commands.literal("check")
                                .executes(c -> check(c.getSource(), copyOf(c.getSource())))
                                .then(Commands.argument("copy", IntegerArgumentType.integer(0, 1000))
                                        .executes(c -> check(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "copy")))))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 1000))
                                .executes(c -> patch(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "copy")))))
                .then(Commands.literal("gauntlet")
                        // what Gauntlet reports on the guardians of this copy
                        .executes(c -> gauntlet(c.getSource()))
                        // count guardians as fallen, killing them if they're here
                        .then(Commands.literal("fall")
                                .then(Commands.argument("which", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(WHICH, b))
                                        .executes(c -> fell(c.getSource(),
                                                StringArgumentType.getString(c, "which")))))
                        // take guardians away and hang their veils back
                        .then(Commands.literal("reset")
                                .then(Commands.argument("which", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(WHICH, b))
                                        .executes(c -> rehang(c.getSource(),
                                                StringArgumentType.getString(c, "which")))))
                        // on/off: whether the guardians' rules apply to this copy
                        .then(Commands.literal("guard")
                                .then(Commands.argument("on", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .suggest(new String[]{"on", "off"}, b))
                                        .executes(c -> {
                                            // Reads the copy record from the server directly. No
                                            // realm level is needed to change the guard flag.
                                            WhorlCopies data = WhorlCopies.get(
                                                    c.getSource().getServer());
                                            WhorlCopies.Copy cp = data.test(copyOf(c.getSource()));
                                            // Any word other than exactly "on" turns the rules
                                            // off, so "yes" counts as off.
                                            boolean on = StringArgumentType.getString(c, "on")
                                                    .equals("on");
                                            data.guard(cp, on);
                                            return say(c.getSource(), "Copy " + cp.k
                                                    + (on ? " is kept by its guardians"
                                                        : " is as if laid before the guardians"
                                                            + " (their rules off)"));
                                        }))
                                )
                        .then(Commands.literal("goto")
                                .then(Commands.argument("g", IntegerArgumentType.integer(0, 2))
                                        .executes(c -> {
                                    // Sends the caller to guardian g's arena in the copy they
                                    // stand in. From outside the realm, that is copy 0.
                                    ServerPlayer player = c.getSource().getPlayerOrException();
                                    int copy = copyOf(c.getSource());
                                    int g = IntegerArgumentType.getInteger(c, "g");
                                    // Gauntlet computes the arena centre for this copy and
                                    // guardian index.
                                    net.minecraft.world.phys.Vec3 at =
                                            Gauntlet.arenaMiddle(copy, g);
                                    // The 0.05 lift puts the player just above the floor. Yaw is
                                    // kept, and pitch is set to 10.
                                    player.teleportTo(realm(c.getSource()), at.x,
                                            at.y + 0.05, at.z, player.getYRot(), 10);
                                    // Called after the teleport, so the rules see the player at
                                    // the new place.
                                    WhorlRules.moved(player);
                                    return say(c.getSource(), "To guardian " + g
                                            + "'s ground in copy " + copy);
                                }))))
                );
    }

    /**
     * Maps a gauntlet word to guardian indexes, so "all" becomes 0, 1 and 2. Any other word gives
     * an empty array, which both callers treat as a usage failure.
     */
    private static int[] which(String word) {
        return switch (word) {
            case "0" -> new int[]{0};
            case "1" -> new int[]{1};
            case "2" -> new int[]{2};
            case "all" -> new int[]{0, 1, 2};
            default -> new int[0];
        };
    }

    /** Describes the guardians of the copy the source stands in. */
    private static int gauntlet(CommandSourceStack source) {
        // Uses get, not test, so a copy with no record is reported instead of being made.
        ServerLevel realm = realm(source);
        WhorlCopies.Copy c = WhorlCopies.get(source.getServer()).get(copyOf(source));
        if (c == null) return fail(source, "no copy " + copyOf(source));
        for (String line : Gauntlet.describe(realm, c)) say(source, line);
        return 1;
    }

    /** Kills the chosen guardians if they're here, and counts them fallen either way. */
    private static int fell(CommandSourceStack source, String word) {
        ServerLevel realm = realm(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.get(copyOf(source));
        if (c == null) return fail(source, "no copy " + copyOf(source));
        // Refused for copies whose guarded() flag is off, before any entity is touched.
        if (!c.guarded()) return fail(source,
                "copy " + c.k + " was laid without guardians");
        int[] gs = which(word);
        if (gs.length == 0) return fail(source, "0, 1, 2 or all");
        for (int g : gs) {
            java.util.UUID id = c.guardian(g);
            // getEntity only finds entities that are currently loaded in this level. With no
            // stored UUID, e stays null.
            net.minecraft.world.entity.Entity e = id == null ? null : realm.getEntity(id);
            // Only a living entity that is still alive gets killed.
            if (e instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive()) {
                living.kill();
            }
            Gauntlet.fallen(realm, c.k, g, null);
            say(source, "Guardian " + g + " of copy " + c.k
                    + (e == null ? " counted fallen (it wasn't here)" : " felled"));
        }
        // Returns how many guardians were handled: 1 for a single index, 3 for "all".
        return gs.length;
    }

    /**
     * Removes the chosen guardians and rebuilds their veils. Unlike fell, it doesn't require the
     * copy to be guarded.
     */
    private static int rehang(CommandSourceStack source, String word) {
        ServerLevel realm = realm(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.get(copyOf(source));
        if (c == null) return fail(source, "no copy " + copyOf(source));
        int[] gs = which(word);
        if (gs.length == 0) return fail(source, "0, 1, 2 or all");
        for (int g : gs) {
            java.util.UUID id = c.guardian(g);
            net.minecraft.world.entity.Entity e = id == null ? null : realm.getEntity(id);
            // The stored guardian is cleared before the entity is discarded, so the record is
            // emptied even when no entity was found.
            data.guardian(c, g, null); // the place is empty either way
            if (e != null) e.discard();
            // Gauntlet.rehang returns how many blocks it placed, and that count is reported.
            int n = Gauntlet.rehang(realm, data, c, g);
            say(source, "Guardian " + g + " of copy " + c.k + ": "
                    + (e == null ? "nobody there" : "taken away") + ", its veil back (" + n + " blocks)");
        }
        // Returns the count of handled guardians, as fell does.
        return gs.length;
    }

    // --- the versions: what each copy is on, what needs laying, and laying it ---

    private static int patches(CommandSourceStack source) {
        WhorlCopies data = WhorlCopies.get(source.getServer());
        int n = 0;
        for (WhorlCopies.Copy c : data.all()) {
            say(source, "copy " + c.k + ": " + c.state() + ", version " + c.version() + " of 2"
                    + (WhorlPatch.patching(c.k) ? " (being patched)"
                            : WhorlBuilder.building(c.k) ? " (being laid)" : ""));
            n++;
        }
        if (n == 0) say(source, "no copies yet");
        say(source, WhorlPatch.lastReport() == null ? "no copy patched since the server started"
                : "last patched: " + WhorlPatch.lastReport());
        // An empty list still returns 1, because "no copies yet" is a successful answer.
        return Math.max(1, n);
    }

    /**
     * Starts a patch on one copy. It is refused when the copy has no record or is CLOSED, and
     * deferred while the copy is still being laid.
     */
    private static int patch(CommandSourceStack source, int copy) {
        ServerLevel realm = realm(source);
        WhorlCopies.Copy c = WhorlCopies.get(source.getServer()).get(copy);
        if (c == null || c.state() == WhorlCopies.State.CLOSED) {
            return fail(source, "copy " + copy + " isn't in use");
        }
        if (WhorlBuilder.building(copy)) {
            return say(source, "copy " + copy
                    + " is being laid: it's patched once it's laid, if it needs it");
        }
        // patching starts from version 1 at the most, whatever version the copy is on
        if (!WhorlPatch.start(realm, c, Math.min(c.version(), 1))) {
            return fail(source, "no patch to lay (its file is missing: see the log)");
        }
        return say(source, "Patching copy " + copy + " (version " + c.version()
                + " to 2) - /whorl patch to see when it's done");
    }

    /**
     * Prints whatever lines WhorlPatch.check returns for that copy, and always returns 1.
     */
    private static int check(CommandSourceStack source, int copy) {
        for (String line : WhorlPatch.check(realm(source), copy)) say(source, line);
        return 1;
    }

    /**
     * false keeps the message from being broadcast to other operators. Returning 1 lets branches
     * end with return say(...).
     */
    private static int say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
        return 1;
    }

    /**
     * Returns 0, the count Brigadier reports for a command that did nothing.
     */
    private static int fail(CommandSourceStack source, String text) {
        source.sendFailure(net.minecraft.network.chat.Component.literal(text));
        return 0;
    }

    // --- places ---

    private static ServerLevel realm(CommandSourceStack source) {
        // getLevel gives null when the server has no such dimension. Throwing here means callers
        // never need their own null checks.
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        if (realm == null) throw new IllegalStateException("no Back of the Sky on this server");
        return realm;
    }

    /**
     * Sources outside the realm, such as the console or a player in another dimension, always act
     * on copy 0.
     */
    private static int copyOf(CommandSourceStack source) {
        if (source.getLevel().dimension() != BackOfSky.LEVEL) return 0;
        int copy = WhorlLayout.copyAt(
                net.minecraft.core.BlockPos.containing(source.getPosition()));
        // Negative results from copyAt are clamped, so -1 becomes copy 0.
        return Math.max(0, copy);
    }

    // --- the lay ---

    private static int build(CommandSourceStack source, int copy) {
        // Marks the copy BUILDING before the builder starts, so commands that read the state see
        // the lay as under way from the start.
        ServerLevel realm = realm(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.test(copy);
        data.setState(c, WhorlCopies.State.BUILDING);
        WhorlBuilder.start(realm, copy);
        return say(source, "Laying copy " + copy + " ("
                + String.join("; ", WhorlTemplate.describe()) + ") - /whorl report when it's done");
    }

    /**
     * Moves the calling player into a copy that has a record and isn't CLOSED.
     */
    private static int enter(CommandSourceStack source, int copy)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel realm = realm(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.get(copy);
        // A missing or closed copy is refused, and the reply suggests the build command.
        if (c == null || c.state() == WhorlCopies.State.CLOSED) {
            return fail(source, "copy " + copy + " isn't built: /whorl build " + copy);
        }
        // coming from outside the realm, remember the way back
        if (!BackOfSky.isRealm(player.level())) {
            BackOfSky.saveWay(player, player.level().dimension(), player.position(),
                    player.getYRot(), null);
        }
        // The player is set down in the copy after the way back has been saved.
        BackOfSky.setDown(player, realm, copy, true);
        return 1;
    }

    /**
     * Prints one line per copy, and returns the number of lines printed, which is 1 when there are
     * none.
     */
    private static int copies(CommandSourceStack source) {
        WhorlCopies data = WhorlCopies.get(source.getServer());
        List<String> lines = new ArrayList<>();
        for (WhorlCopies.Copy c : data.all()) {
            StringBuilder s = new StringBuilder("copy ").append(c.k).append(": ").append(c.state());
            if (c.well() != null) s.append(", Well ").append(c.well().toShortString());
            // OR-ing with 0x20 forces six binary digits, and the leading one is then dropped. That
            // prints the low five bits with zeros kept: lit = 5 gives 100101, shown as 00101. This
            // works for lit values under 32.
            s.append(", Waylights lit ").append(Integer.toBinaryString(c.lit | 0x20).substring(1))
                    .append(", door ").append(c.doorOpen() ? "open" : "shut");
            s.append(", ").append(c.visitors().size()).append(" have been in it");
            if (c.marked()) s.append(", fourth mark");
            // A null describe result means nothing is added. Otherwise the builder's note is added
            // in brackets.
            String b = WhorlBuilder.describe(c.k);
            if (b != null) s.append(" (").append(b).append(')');
            lines.add(s.toString());
        }
        if (lines.isEmpty()) lines.add("no copies yet");
        for (String l : lines) say(source, l);
        return lines.size();
    }

    // --- taking you somewhere ---

    private static int goTo(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Teleports the player to a named place in the copy they stand in, or in copy 0 from
        // outside the realm.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String where = StringArgumentType.getString(context, "where");
        int copy = copyOf(source);
        // double[]{x, y, z, yaw}, before the centre is added
        double[] at = switch (where) {
            case "brim" -> new double[]{WhorlShape.x(0, 107), 212, WhorlShape.z(0, 107), 0};
            case "nave" -> road(WhorlShape.NAVE, WhorlShape.NAVE.from() + 3);
            case "stair" -> {
                // The stair spot sits 4 out from (45, 65) at a fixed angle, at height 190.
                double a = 90;
                yield new double[]{45 + WhorlShape.sin(a) * 4, 190
                        , 65 - WhorlShape.cos(a) * 4, 0};
            }
            case "drift" -> {
                // The first drift fragment gives the place and the height to enter at. The player
                // faces along its heading.
                WhorlShape.Fragment f = WhorlShape.DRIFT.get(0);
                yield new double[]{f.x(), f.enter(), f.z(),
                        WhorlShape.yaw(WhorlShape.sin(f.heading()), -WhorlShape.cos(f.heading()))};
            }
            case "wall" -> road(WhorlShape.WALL, WhorlShape.WALL.from() + 2);
            case "last" -> road(WhorlShape.LAST, WhorlShape.LAST.from() + 2);
            case "forecourt" -> new double[]{0, 64, 58, 180};
            case "round" -> new double[]{0, 64, -30, 0};
            // Unlike the other road cases, fold uses a fixed distance of 28 along its run.
            case "fold" -> road(WhorlShape.BRIM_STAIR, 28);
            case "loft" -> {
                // Uses the second arena, 6 blocks along z from its middle, facing 180.
                WhorlShape.Arena a = WhorlShape.ARENAS.get(1);
                yield new double[]{a.x(), a.y(), a.z() + 6, 180};
            }
            default -> null;
        };
        // An unknown word fails and lists the accepted places.
        if (at == null) return fail(source, String.join(", ", GOTO));
        net.minecraft.core.BlockPos o = WhorlLayout.centre(copy);
        // The 0.5 puts the player in the middle of the block. With the centre at (1000, 0) and
        // forecourt chosen, the player lands at x 1000.5, y 64.05, z 58.5, facing 180.
        player.teleportTo(realm(source), o.getX() + 0.5 + at[0], at[1] + 0.05,
                o.getZ() + 0.5 + at[2], (float) at[3], 10);
        // The rules are told about the move after the teleport, as in the guardian goto.
        WhorlRules.moved(player);
        return say(source, "To the " + where + " of copy " + copy);
    }

    /** {x, y, z, yaw} at t along a run, facing the way the run goes on. */
    private static double[] road(WhorlShape.Run run, double t) {
        int y = run.standAt(t);
        // The radius is wall(y) less half the run's width. A run 6 wide gives wall(y) - 3.
        double r = WhorlShape.wall(y) - run.width() * 0.5;
        // A second point 5 further along, at the same radius, gives the direction for the yaw.
        double ahead = t + 5;
        double dx = WhorlShape.x(ahead, r) - WhorlShape.x(t, r);
        double dz = WhorlShape.z(ahead, r) - WhorlShape.z(t, r);
        return new double[]{WhorlShape.x(t, r), y, WhorlShape.z(t, r), WhorlShape.yaw(dx, dz)};
    }

    /** Sets the three tokens in the empty sockets, for testing the Door. */
    private static int fill(CommandSourceStack source) throws
            com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel realm = realm(source);
        int copy = copyOf(source);
        for (int i = 0; i < 3; i++) {
            net.minecraft.core.BlockPos pos = ThreefoldDoor.socket(copy, i);
            net.minecraft.world.level.block.state.BlockState s = realm.getBlockState(pos);
            if (!(s.getBlock() instanceof DoorSocketBlock)
                    || s.getValue(DoorSocketBlock.STATE) != DoorSocketBlock.State.EMPTY) continue;
            // Socket i gets the token named at ORDER[i].
            net.minecraft.world.item.ItemStack token = new net.minecraft.world.item.ItemStack(
                    com.pelnovex.binding.oldone.OldOneTokens.token(ThreefoldDoor.ORDER[i]));
            // The held stack is copied first, because ThreefoldDoor.set works from the player's
            // main hand and may change what is in it.
            net.minecraft.world.item.ItemStack was = player.getMainHandItem().copy();
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, token);
            ThreefoldDoor.set(realm, pos, player, net.minecraft.world.InteractionHand.MAIN_HAND);
            // The earlier item is put back after each socket, so the player's hand is unchanged
            // afterwards.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, was);
        }
        return say(source, "The three are set in copy " + copy + "'s Door");
    }

    /** Full reset: the Door shuts and empties, and the sockets wait. */
    private static int reset(CommandSourceStack source) {
        // Returns the door and its sockets to their starting state.
        ServerLevel realm = realm(source);
        int copy = copyOf(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.test(copy);
        // Tokens are given back before the sockets are emptied.
        ThreefoldDoor.giveBackAll(realm, copy, "message.binding.backofsky.door_gives_back");
        for (int i = 0; i < 3; i++) {
            net.minecraft.core.BlockPos pos = ThreefoldDoor.socket(copy, i);
            net.minecraft.world.level.block.state.BlockState s = realm.getBlockState(pos);
            // Blocks that aren't sockets are skipped. Flag 3 sends a block update and syncs
            // clients.
            if (s.getBlock() instanceof DoorSocketBlock) {
                realm.setBlock(pos, s.setValue(DoorSocketBlock.STATE,
                        DoorSocketBlock.State.EMPTY), 3);
                // touched() is called on the socket's block entity after its state changes.
                if (realm.getBlockEntity(pos) instanceof DoorSocketBlockEntity be) be.touched();
            }
        }
        // A copy still being laid keeps BUILDING. Any other state becomes OPEN.
        if (c.state() != WhorlCopies.State.BUILDING) data.setState(c, WhorlCopies.State.OPEN);
        // The door is only closed if it is open, but the stored flag is cleared in every case.
        if (c.doorOpen()) ThreefoldDoor.close(realm, copy, false);
        data.doorOpen(c, false);
        return say(source, "The Door of copy " + copy + " is whole again and its sockets wait");
    }

    // --- spots ---

    private static int spots(CommandSourceStack source, boolean fill) {
        ServerLevel realm = realm(source);
        int copy = copyOf(source);
        WhorlCopies data = WhorlCopies.get(source.getServer());
        WhorlCopies.Copy c = data.test(copy);
        WhorlTemplate t = WhorlTemplate.ready();
        // Nothing is filled or listed until the template exists.
        if (t == null) return fail(source, "the template isn't worked out yet");
        if (fill) say(source, "Filled " + WhorlSpots.fillAll(realm, data, c) + " spots");
        net.minecraft.core.BlockPos o = WhorlLayout.centre(copy);
        // Spot x and z are offsets from the centre, and y is absolute. Each line shows whether the
        // copy has filled the spot, or whether no spawn is registered for its kind.
        for (int i = 0; i < t.plan().spots.size(); i++) {
            WhorlPlan.Spot s = t.plan().spots.get(i);
            say(source, i + ": " + s.kind() + " at "
                    + new net.minecraft.core.BlockPos(o.getX() + s.x(), s.y(), o.getZ() + s.z())
                    .toShortString() + " facing " + Math.round(s.facing())
                    + (c.filled(i) ? " (filled)"
                            : WhorlSpawns.get(s.kind()) == null ? " (nobody registered)" : ""));
        }
        return 1;
    }

    /** Block light over every standing place, by section: the least, the mean, and how many
        are under 10, with the first dark places found. */
    private static int survey(CommandSourceStack source, String only) {
        ServerLevel realm = realm(source);
        // Uses the copy the caller stands in, or copy 0 from outside the realm, and the plan from
        // the ready template.
        int copy = copyOf(source);
        WhorlTemplate t = WhorlTemplate.ready();
        if (t == null) return fail(source, "the template isn't worked out yet");
        net.minecraft.core.BlockPos o = WhorlLayout.centre(copy);
        // every chunk of the copy must be loaded: if any isn't, hold them and ask to run it again
        int r = 118, missing = 0;
        for (int cx = (o.getX() - r) >> 4; cx <= (o.getX() + r) >> 4; cx++) {
            for (int cz = (o.getZ() - r) >> 4; cz <= (o.getZ() + r) >> 4; cz++) {
                if (realm.getChunkSource().getChunkNow(cx, cz) == null) {
                    missing++;
                }
            }
        }
        if (missing > 0) {
            // Only the missing chunks are counted, but the builder is asked to hold the copy's
            // chunks, and the caller has to run the command again.
            WhorlBuilder.force(realm, copy, true);
            return say(source, missing + " of its chunks aren't in: holding them"
                    + " - run /whorl survey again in a few seconds");
        }
        // A LinkedHashMap keeps the sections in the order they are first met.
        java.util.Map<String, int[]> by = new java.util.LinkedHashMap<>();
        java.util.BitSet stands = t.plan().stands();
        List<String> darkest = new java.util.ArrayList<>();
        // Only the positions set in the plan's stands bitset are visited.
        for (int i = stands.nextSetBit(0); i >= 0; i = stands.nextSetBit(i + 1)) {
            String sec = t.plan().sectionOf(i).word;
            // A section word given as the argument skips every other section.
            if (only != null && !only.equals(sec)) continue;
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(
                    o.getX() + WhorlPlan.xOf(i), WhorlPlan.yOf(i), o.getZ() + WhorlPlan.zOf(i));
            int l = realm.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, at);
            // min starts at 99, so the first block light reading, which is at most 15, replaces
            // it.
            int[] a = by.computeIfAbsent(sec, k -> new int[]{99, 0, 0, 0}); // min, sum, n, dark
            a[0] = Math.min(a[0], l);
            a[1] += l;
            a[2]++;
            if (l < 10) {
                a[3]++;
                // At most 8 dark places are kept, in the order they are met.
                if (darkest.size() < 8) darkest.add(at.toShortString() + " " + l);
            }
        }
        for (java.util.Map.Entry<String, int[]> e : by.entrySet()) {
            int[] a = e.getValue();
            // Dividing by at least 1 keeps the mean defined for a section with no places.
            say(source, String.format("%s: %d places, least %d, mean %.2f, %d under %d",
                    e.getKey(), a[2], a[0], (double) a[1] / Math.max(1, a[2]), a[3], 10));
        }
        if (!darkest.isEmpty()) {
            say(source, "darkest: " + String.join(", ", darkest));
        }
        // The chunk hold is released only on this full pass. An early return leaves it in place.
        WhorlBuilder.force(realm, copy, false); // let the chunks go again
        return 1;
    }

    /**
     * Suggestions for /whorl sky, in the same order as the kind numbers 0 to 4 in its switch.
     */
    private static final String[] SKY = {"blink", "stop", "heart", "song", "turn"};

}
