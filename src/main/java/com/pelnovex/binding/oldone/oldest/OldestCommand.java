/*
 * Builds the "oldest" branch of a Brigadier command tree for the server, where each leaf reads its
 * already range-checked arguments and acts on the Oldest entity or on the fight, tuning and record
 * helpers around it. Most leaves first call find, which picks the Oldest from the caller's copy
 * and posts the failure message itself, so the leaf only has to return 0 when none is found. Copy
 * numbers come from WhorlLayout: copyOf turns the caller's position into a copy index, and
 * WhorlLayout.centre(copy) gives the origin that build, goto, leave, survey and dump measure from.
 * Handlers return 1 on success and 0 on refusal or missing pieces, so /execute and command blocks
 * can tell the outcome apart. The class keeps no state of its own; the only state it changes is on
 * the entity and in the tuning and record objects.
 */
package com.pelnovex.binding.oldone.oldest;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /oldone oldest ...} — commands for poking the Oldest, starting
 * fights, and reading and editing its numbers.
 *
 * <p><b>Reflexes and state</b>:</p>
 * <ul>
 *   <li>{@code attack &lt;name&gt; [side]} — run one reflex now, only while
 *       it is fighting: {@code swell}, {@code flinch}, {@code start},
 *       {@code wake}, {@code turn}, {@code weightless}, {@code sleep},
 *       {@code welter}, {@code starfall}, {@code sweep}, {@code gaze},
 *       {@code quake}.</li>
 *   <li>{@code hurt &lt;amount&gt; &lt;side&gt; [&lt;player&gt;]} — a blow on
 *       a side, as the given player (else the one running the command).</li>
 *   <li>{@code play &lt;player&gt; &lt;key&gt; &lt;seconds&gt;} — have the
 *       player play a Key.</li>
 *   <li>{@code chanters &lt;n&gt;} — Chanters at their Keys.</li>
 *   <li>{@code raw &lt;side&gt;} — make a side raw.</li>
 *   <li>{@code win} — it goes still.</li>
 *   <li>{@code withdraw} — it sleeps on.</li>
 *   <li>{@code pause} — toggle whether it starts reflexes of its own.</li>
 *   <li>{@code movement &lt;1..3&gt;} — set its health to just below that
 *       movement's threshold; {@code sleep &lt;0..100&gt;} — set its
 *       sleep.</li>
 *   <li>{@code things moorings | break &lt;mooring&gt; | ring &lt;bell&gt;
 *       &lt;player&gt; | ember &lt;tear&gt; &lt;player&gt;} and
 *       {@code defend home | &lt;key&gt; &lt;player&gt;}.</li>
 * </ul>
 *
 * <p><b>Fights</b>:</p>
 * <ul>
 *   <li>{@code build [copy]} — lay the Round (the log says when it's
 *       done).</li>
 *   <li>{@code open} — wake it in the copy whose Round you're standing in
 *       (copy 0 outside the Back of the Sky); other players within 32 blocks
 *       of you who aren't spectating join the fight.</li>
 *   <li>{@code goto [copy]} — onto the rim of a copy's Round;
 *       {@code leave} — out of your copy's Round.</li>
 * </ul>
 *
 * <p><b>Info and the numbers</b>: {@code info}, and
 * {@code tune [list | reset | &lt;name&gt; &lt;value&gt;]}.</p>
 *
 * <p><b>Surveys</b>: {@code survey [copy]} summarizes the block light at the
 * Round's standing places and the reach to each Key from its post;
 * {@code survey &lt;copy&gt; dump} writes the Round's block light to a
 * file.</p>
 *
 * <p>{@code forget} forgets the server's phase 1 wins.</p>
 */
public final class OldestCommand {

    /**
     * Only static members, so the class is never instantiated.
     */
    private OldestCommand() {}

    /**
     * Returns a new builder on each call. Brigadier enforces the integer and float ranges given to
     * each argument before any executes runs, so handlers can rely on them: movement 1..3, sides
     * and keys 0..5, copies 0..64, moorings 0..2 and bells 0..3.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("oldest")
                .then(Commands.literal("open").executes(c -> open(c.getSource())))
                .then(Commands.literal("build")
                        .executes(c -> build(c.getSource(), copyOf(c.getSource())))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 64))
                                .executes(c -> build(c.getSource(), IntegerArgumentType.getInteger(c, "copy")))))
                .then(Commands.literal("goto")
                        .executes(c -> go(c.getSource(), copyOf(c.getSource())))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 64))
                                .executes(c -> go(c.getSource(), IntegerArgumentType.getInteger(c, "copy")))))
                .then(Commands.literal("movement")
                        .then(Commands.argument("movement", IntegerArgumentType.integer(1, 3)).executes(c -> {
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            int m = IntegerArgumentType.getInteger(c, "movement");
                            OldestTuning t = OldestTuning.get();
                            // Movement 1 uses a fraction of 1 (full health); movements 2 and 3
                            // read their threshold fractions from the current tuning. With a max
                            // health of 400 and a movementII of 0.5, health becomes 400*0.5-1 =
                            // 199; the floor of 2 applies only when that result would be lower.
                            float at = m == 1 ? 1F : m == 2 ? t.movementII() : t.movementIII();
                            // Just below that movement's threshold (movement 1: full health).
                            o.setHealth(Math.max(2F, o.getMaxHealth() * at - (m == 1 ? 0F : 1F)));
                            c.getSource().sendSuccess(() -> Component.literal(
                                    String.format("Its health is %.0f: movement %d follows", o.getHealth(), m)), false);
                            return 1;
                        })))
                .then(Commands.literal("sleep")
                        .then(Commands.argument("sleep", FloatArgumentType.floatArg(0, 100)).executes(c -> {
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            // The reply reads sleepNow() back after the call, so it shows the
                            // value the entity actually holds rather than the argument typed.
                            o.forceSleep(FloatArgumentType.getFloat(c, "sleep"));
                            c.getSource().sendSuccess(() -> Component.literal(
                                    String.format("Its sleep: %.1f", o.sleepNow())), false);
                            return 1;
                        })))
                .then(Commands.literal("attack")
                        .then(Commands.argument("attack", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                        new String[]{"swell", "flinch", "start", "wake", "turn", "weightless",
                                                "sleep", "welter", "starfall", "sweep", "gaze", "quake"}, b))
                                .executes(c -> attack(c.getSource(),
                                        StringArgumentType.getString(c, "attack"), 0))
                                .then(Commands.argument("side", IntegerArgumentType.integer(0, 5))
                                        .executes(c -> attack(c.getSource(),
                                                StringArgumentType.getString(c, "attack"),
                                                IntegerArgumentType.getInteger(c, "side"))))))
                .then(Commands.literal("hurt")
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0, 1000))
                                .then(Commands.argument("side", IntegerArgumentType.integer(0, 5))
                                    .executes(c -> hurt(c.getSource(), FloatArgumentType.getFloat(c, "amount"),
                                            IntegerArgumentType.getInteger(c, "side"),
                                            c.getSource().getPlayer()))
                                    .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> hurt(c.getSource(), FloatArgumentType.getFloat(c, "amount"),
                                                IntegerArgumentType.getInteger(c, "side"),
                                                EntityArgument.getPlayer(c, "player")))))))
                .then(Commands.literal("play")
                        .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("key", IntegerArgumentType.integer(0, 5))
                        .then(Commands.argument("seconds", FloatArgumentType.floatArg(0, 600)).executes(c -> {
                            // The seconds argument is turned into ticks at 20 per second and
                            // rounded, so 2.5 s becomes 50 ticks and 0.02 s becomes 0. A false
                            // result from forcePlay becomes a return of 0 and the "can't play"
                            // message.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            net.minecraft.server.level.ServerPlayer p =
                                    EntityArgument.getPlayer(c, "player");
                            int key = IntegerArgumentType.getInteger(c, "key");
                            boolean ok = o.forcePlay(p, key,
                                    Math.round(FloatArgumentType.getFloat(c, "seconds") * 20));
                            c.getSource().sendSuccess(() -> Component.literal(ok
                                    ? p.getGameProfile().getName() + " plays Key " + key
                                    : p.getGameProfile().getName() + " can't play Key " + key + " now"), false);
                            return ok ? 1 : 0;
                        })))))
                .then(Commands.literal("chanters")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 6)).executes(c -> {
                            // The argument runs from 0 to 6, one Chanter for each of the six Keys
                            // at most.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            int n = IntegerArgumentType.getInteger(c, "n");
                            o.forceChanters(n);
                            c.getSource().sendSuccess(
                                    () -> Component.literal(n + " Chanters at their Keys"), false);
                            return 1;
                        })))
                .then(Commands.literal("raw")
                        .then(Commands.argument("side", IntegerArgumentType.integer(0, 5)).executes(c -> {
                            // Sides are numbered 0..5, the same numbering used by hurt and by the
                            // flinch reflex.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            int s = IntegerArgumentType.getInteger(c, "side");
                            o.forceRaw(s);
                            c.getSource().sendSuccess(() -> Component.literal("Side " + s + " is raw"), false);
                            return 1;
                        })))
                .then(Commands.literal("win").executes(c -> {
                    // Acts on whichever Oldest find returns; no fight mode is checked here, unlike
                    // attack.
                    OldestEntity o = find(c.getSource());
                    if (o == null) return 0;
                    o.win();
                    c.getSource().sendSuccess(() -> Component.literal("It goes still"), false);
                    return 1;
                }))
                .then(Commands.literal("withdraw").executes(c -> {
                    OldestEntity o = find(c.getSource());
                    // withdraw needs a ServerLevel. The pattern binds it, and if the entity's
                    // level is not one the command returns 0 with no message.
                    if (o == null || !(o.level() instanceof ServerLevel level)) return 0;
                    o.withdraw(level);
                    c.getSource().sendSuccess(() -> Component.literal("It sleeps on"), false);
                    return 1;
                }))
                .then(Commands.literal("leave").executes(c -> {
                    // Out of the Round of your own copy, a pace back from
                    // its rim.
                    net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
                    // The copy comes from the player's block position in whatever level they are
                    // in, and a negative copyAt result falls back to copy 0. The target is 43
                    // blocks toward +z from the centre, farther out than the rim point of 30.5
                    // that goto uses.
                    int copy = Math.max(0, com.pelnovex.binding.backofsky.WhorlLayout.copyAt(p.blockPosition()));
                    net.minecraft.core.BlockPos out = com.pelnovex.binding.backofsky
                            .WhorlLayout.centre(copy).offset(0, 0, 43);
                    net.minecraft.server.level.ServerLevel realm =
                            p.server.getLevel(com.pelnovex.binding.backofsky.BackOfSky.LEVEL);
                    // No message is sent when the Back of the Sky level isn't loaded.
                    if (realm == null) return 0;
                    // The +0.5 centres the player on the block, and a yaw of 180 faces them toward
                    // -z, back toward the Round's centre.
                    p.teleportTo(realm, out.getX() + 0.5, out.getY(), out.getZ() + 0.5, 180, 0);
                    c.getSource().sendSuccess(() -> Component.literal("Set outside the Round"), false);
                    return 1;
                }))
                .then(Commands.literal("pause").executes(c -> {
                    OldestEntity o = find(c.getSource());
                    if (o == null) return 0;
                    // Flips the entity's public paused field, so running the command twice
                    // restores the original state.
                    o.paused = !o.paused;
                    c.getSource().sendSuccess(() -> Component.literal(
                            o.paused ? "Paused: it starts no reflex of its own" : "Unpaused"), false);
                    return 1;
                }))
                .then(Commands.literal("info").executes(c -> {
                    OldestEntity o = find(c.getSource());
                    if (o == null) return 0;
                    // info() returns one multi-line string, and each line is sent as its own chat
                    // message.
                    for (String line : o.info().split("\n"))
                        c.getSource().sendSuccess(() -> Component.literal(line), false);
                    return 1;
                }))
                .then(Commands.literal("survey").executes(c -> survey(c.getSource(), copyOf(c.getSource())))
                        .then(Commands.argument("copy", IntegerArgumentType.integer(0, 64))
                            .executes(c -> survey(c.getSource(), IntegerArgumentType.getInteger(c, "copy")))
                            .then(Commands.literal("dump")
                                .executes(c -> lightDump(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "copy"))))))
                .then(Commands.literal("tune")
                        .then(Commands.literal("list").executes(c -> {
                            // Name=value pairs are added one after another, and the length check
                            // runs before each append. A sent line is flushed once it passes 180
                            // characters and can overrun by one entry. The last buffer is always
                            // sent, even when it is empty.
                            OldestTuning t = OldestTuning.get();
                            StringBuilder sb = new StringBuilder();
                            for (String n : OldestTuning.names()) {
                                // Wrap long lines at about 180 characters.
                                if (sb.length() > 180) {
                                    String line = sb.toString();
                                    c.getSource().sendSuccess(() -> Component.literal(line), false);
                                    sb.setLength(0);
                                }
                                sb.append(n).append('=').append(t.value(n)).append(' ');
                            }
                            String last = sb.toString();
                            c.getSource().sendSuccess(() -> Component.literal(last), false);
                            return 1;
                        }))
                        .then(Commands.literal("reset").executes(c -> {
                            // Sends no check or failure, so it always reports success.
                            OldestTuning.reset();
                            c.getSource().sendSuccess(
                                    () -> Component.literal("Its numbers are the defaults again"), false);
                            return 1;
                        }))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                        OldestTuning.names(), b))
                                .then(Commands.argument("value", FloatArgumentType.floatArg())
                                        .executes(c -> {
                                            // set returns false for an unknown name. The success
                                            // text reads the value back through get(), so it shows
                                            // what is actually stored.
                                            String n = StringArgumentType.getString(c, "name");
                                            boolean ok = OldestTuning.set(n,
                                                    FloatArgumentType.getFloat(c, "value"));
                                            c.getSource().sendSuccess(() -> Component.literal(ok
                                                    ? n + " = " + OldestTuning.get().value(n)
                                                    : "No number called " + n), false);
                                            return ok ? 1 : 0;
                                        }))))
                .then(Commands.literal("things")
                        .then(Commands.literal("moorings").executes(c -> {
                            // No fight-mode check; it acts on whatever Oldest find returned.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            o.forceMoorings();
                            c.getSource().sendSuccess(
                                    () -> Component.literal("Its moorings grow again"), false);
                            return 1;
                        }))
                        .then(Commands.literal("break")
                                .then(Commands.argument("mooring", IntegerArgumentType.integer(0, 2)).executes(c -> {
                                    // forceMooringBreak returns false when that mooring isn't
                                    // standing, and that becomes a return of 0.
                                    OldestEntity o = find(c.getSource());
                                    if (o == null) return 0;
                                    int i = IntegerArgumentType.getInteger(c, "mooring");
                                    boolean ok = o.forceMooringBreak(i);
                                    c.getSource().sendSuccess(() -> Component.literal(ok
                                            ? "Mooring " + i + " breaks"
                                            : "Mooring " + i + " isn't standing"), false);
                                    return ok ? 1 : 0;
                                })))
                        .then(Commands.literal("ring")
                                .then(Commands.argument("bell", IntegerArgumentType.integer(0, 3))
                                .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                                    // The struck bell index 0..3 and the player are handed
                                    // straight to ring; the reply doesn't depend on what ring
                                    // does.
                                    OldestEntity o = find(c.getSource());
                                    if (o == null) return 0;
                                    int i = IntegerArgumentType.getInteger(c, "bell");
                                    o.ring(EntityArgument.getPlayer(c, "player"), i);
                                    c.getSource().sendSuccess(
                                            () -> Component.literal("Bell " + i + " struck"), false);
                                    return 1;
                                }))))
                        .then(Commands.literal("ember")
                                .then(Commands.argument("tear", IntegerArgumentType.integer(0, 5))
                                .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                                    // The tear point is worked out once and used both as the
                                    // ember's position and for the coordinates in the reply. The
                                    // result says whether the ember was taken or burst on the
                                    // skin.
                                    OldestEntity o = find(c.getSource());
                                    if (o == null) return 0;
                                    int j = IntegerArgumentType.getInteger(c, "tear");
                                    net.minecraft.world.phys.Vec3 at = o.tearPoint(j);
                                    boolean ok = o.ember(EntityArgument.getPlayer(c, "player"), at);
                                    c.getSource().sendSuccess(() -> Component.literal(String.format(
                                            "An ember at tear %d (%.1f %.1f %.1f): %s", j, at.x, at.y, at.z,
                                            ok ? "taken" : "burst on its skin")), false);
                                    return ok ? 1 : 0;
                                })))))
                .then(Commands.literal("defend")
                        .then(Commands.literal("home").executes(c -> {
                            // Affects every defender at once, with no key or player argument.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            o.recallDefenders();
                            c.getSource().sendSuccess(
                                    () -> Component.literal("Every defender goes home"), false);
                            return 1;
                        }))
                        .then(Commands.argument("key", IntegerArgumentType.integer(0, 5))
                        .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                            // Returns false when that Key's Chanter isn't playing or no fight is
                            // on, as the failure text says.
                            OldestEntity o = find(c.getSource());
                            if (o == null) return 0;
                            int i = IntegerArgumentType.getInteger(c, "key");
                            net.minecraft.server.level.ServerPlayer p =
                                    EntityArgument.getPlayer(c, "player");
                            boolean ok = o.forceDefend(i, p);
                            c.getSource().sendSuccess(() -> Component.literal(ok
                                    ? "Key " + i + "'s Chanter goes for " + p.getGameProfile().getName()
                                    : "Key " + i + "'s Chanter isn't playing (or the fight isn't on)"), false);
                            return ok ? 1 : 0;
                        }))))
                .then(Commands.literal("forget").executes(c -> {
                    // The record is server-wide rather than per copy, and this branch needs no
                    // Oldest entity to exist.
                    OldestRecord.get(c.getSource().getServer()).forgetWins();
                    c.getSource().sendSuccess(
                            () -> Component.literal("Nobody has won phase 1 on this server now"), false);
                    return 1;
                }));
    }

    /**
     * BlockPos.containing floors the source's exact position to a block. Any negative copyAt
     * result is clamped to copy 0, so the console at the world origin or a player outside the
     * layout both resolve to copy 0's index.
     */
    private static int copyOf(CommandSourceStack source) {
        return Math.max(0, WhorlLayout.copyAt(BlockPos.containing(source.getPosition())));
    }

    /**
     * The Oldest: the one in the source's copy, else copy 0's, else the only
     * one in the world. Messages when there is none.
     */
    @Nullable
    private static OldestEntity find(CommandSourceStack source) {
        // Tries three sources in order: the caller's copy, then copy 0, then the world's only
        // Oldest. With two or more Oldests and none in either copy it finds nothing. The failure
        // message is sent here, so callers just return 0 on null.
        OldestEntity o = OldestEntity.in(copyOf(source));
        if (o == null) o = OldestEntity.in(0);
        if (o == null) {
            java.util.List<OldestEntity> all = OldestEntity.all();
            if (all.size() == 1) o = all.get(0);
        }
        if (o == null) source.sendFailure(Component.literal(
                "No Old One older than the stars is in the world (try /oldone oldest open)"));
        return o;
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException for a non-player source such as the
     * console, and Brigadier reports that to the sender.
     */
    private static int open(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        if (realm == null) {
            source.sendFailure(Component.literal("The Back of the Sky isn't loaded"));
            return 0;
        }
        // The copy you are standing in; a player outside the Back of the Sky
        // means copy 0.
        int copy = BackOfSky.isRealm(player.level())
                ? Math.max(0, WhorlLayout.copyAt(player.blockPosition())) : 0;
        // The party is every non-spectator in the caller's own level strictly within 32 blocks
        // (1024 is 32 squared), without the caller. A player 31.9 blocks away joins and one at
        // exactly 32 does not.
        java.util.List<ServerPlayer> party = new java.util.ArrayList<>();
        for (ServerPlayer p : player.serverLevel().players()) {
            if (p != player && p.distanceToSqr(player) < 1024.0
                    && !p.isSpectator()) party.add(p);
        }
        // The fight is opened in the Back of the Sky level even when the caller stands elsewhere.
        // A false result is reported as a fight already running in that copy.
        boolean ok = OldestFights.openForTest(realm, copy, player, party);
        // Gives "1 other" for one player and "0 others" or "3 others" otherwise.
        String who = party.size() + (party.size() == 1 ? " other" : " others");
        source.sendSuccess(() -> Component.literal(ok
                ? "Copy " + copy + "'s Round: it wakes (" + who + " at the Door with you)"
                : "Copy " + copy + " has a fight on already"), false);
        return ok ? 1 : 0;
    }

    /**
     * A missing realm returns 0 with no message, unlike open. Building is refused while that copy
     * has a fight on, so a running fight's Round is never relaid.
     */
    private static int build(CommandSourceStack source, int copy) {
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        if (realm == null) return 0;
        if (OldestFights.fighting(realm, copy)) {
            source.sendFailure(Component.literal("Copy " + copy + " has a fight on"));
            return 0;
        }
        // The reply is sent as soon as RoundBuilder.start returns, and the text points to the log
        // for when laying finishes.
        RoundBuilder.start(realm, copy);
        source.sendSuccess(() -> Component.literal("Laying copy " + copy
                + "'s Round (the log says when it's done)"), false);
        return 1;
    }

    /**
     * There is no fight check, so this can drop a player onto the rim of a Round where a fight is
     * running. A missing realm returns 0 silently.
     */
    private static int go(CommandSourceStack source, int copy) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        if (realm == null) return 0;
        // On the rim, looking in.
        net.minecraft.core.BlockPos c = WhorlLayout.centre(copy);
        // The spot is 30.5 blocks toward +z from the centre. A yaw of 180 faces -z toward the
        // centre, and a pitch of 10 tilts the view slightly down.
        p.teleportTo(realm, c.getX() + 0.5, c.getY() + 0,
                c.getZ() + 30.5, 180, 10);
        source.sendSuccess(() -> Component.literal("On the rim of copy " + copy + "'s Round"), false);
        return 1;
    }

    private static int attack(CommandSourceStack source, String name, int side) {
        OldestEntity o = find(source);
        if (o == null || !(o.level() instanceof ServerLevel level)) return 0;
        // Mode 2 is the only mode in which reflexes are forced, and the reply shows the current
        // mode number when it refuses.
        if (o.mode() != 2) {
            source.sendFailure(Component.literal("It isn't fighting (mode " + o.mode() + ")"));
            return 0;
        }
        // The side argument matters only for flinch, and defaults to 0 when left out. The word
        // argument accepts any text beyond the suggested names, which is what reaches the default
        // branch.
        switch (name) {
            case "swell" -> o.forceSwell(level);
            case "flinch" -> o.forceFlinch(side);
            case "start" -> o.forceStart();
            // "wake" does not have its own method; it sets sleep to 100 through the same
            // forceSleep call as the sleep command.
            case "wake" -> o.forceSleep(100F);
            case "turn" -> o.forceTurn();
            // "weightless" and "sleep" both go through forceWord, with indexes 0 and 1.
            case "weightless" -> o.forceWord(0);
            case "sleep" -> o.forceWord(1);
            case "welter" -> o.forceWelter();
            // These four share forceStrike, which can refuse. A refusal sends its own failure and
            // returns early, so the success line below is skipped.
            case "starfall", "sweep", "gaze", "quake" -> {
                if (!o.forceStrike(name)) {
                    source.sendFailure(Component.literal("It can't " + name + " now"));
                    return 0;
                }
            }
            default -> {
                source.sendFailure(Component.literal("No such reflex: " + name));
                return 0;
            }
        }
        source.sendSuccess(() -> Component.literal("It: " + name
                + (name.equals("flinch") ? " (side " + side + ")" : "")), false);
        return 1;
    }

    private static int hurt(CommandSourceStack source, float amount, int side,
                            @Nullable ServerPlayer by) {
        // by is null when the source isn't a player and no player argument was given, and the
        // damage is then generic instead of a player attack.
        OldestEntity o = find(source);
        if (o == null) return 0;
        // equatorPart may return null for a side, and the blow then lands on the entity as a whole
        // instead of on a part.
        OldestPart part = o.equatorPart(side);
        net.minecraft.world.damagesource.DamageSource dmg = by != null
                ? o.damageSources().playerAttack(by) : o.damageSources().generic();
        // The loss is measured as the health before minus the health after, so it shows what
        // actually came off rather than the amount asked. From 300 down to 288.5, the reply says
        // "it lost 11.50".
        float before = o.getHealth();
        boolean hurt = part != null ? o.hurtPart(part, dmg, amount) : o.hurt(dmg, amount);
        float lost = before - o.getHealth();
        source.sendSuccess(() -> Component.literal(String.format(
                "A blow of %.1f on side %d: %s (health %.1f, sleep %.1f)",
                amount, side, hurt ? String.format("it lost %.2f", lost) : "nothing",
                o.getHealth(), o.sleepNow())), false);
        return hurt ? 1 : 0;
    }

    private static int survey(CommandSourceStack source, int copy) {
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        // The template and the realm are both needed, and either one missing gives the same
        // template-not-ready message.
        RoundTemplate t = RoundTemplate.ready();
        if (realm == null || t == null) {
            source.sendFailure(Component.literal("The Round's template isn't ready yet"));
            return 0;
        }
        net.minecraft.core.BlockPos c = WhorlLayout.centre(copy);
        // Standing places by block light.
        int least = 16, under = 0, n = 0;
        long sum = 0;
        net.minecraft.core.BlockPos dimmest = null;
        int[] by = new int[16];
        for (int packed : t.stands()) {
            net.minecraft.core.BlockPos at = c.offset(RoundTemplate.dxOf(packed),
                    RoundTemplate.dyOf(packed), RoundTemplate.dzOf(packed));
            // Places in unloaded chunks are skipped and don't count in n, the mean or the
            // histogram.
            if (!realm.isLoaded(at)) continue;
            int light = realm.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, at);
            // by[] has 16 slots because block light runs from 0 to 15.
            n++; sum += light; by[light]++;
            if (light < 10) under++;
            if (light < least) { least = light; dimmest = at; }
        }
        if (n == 0) {
            source.sendFailure(Component.literal("None of copy " + copy + "'s Round is loaded"));
            return 0;
        }
        // Final copies, because the reply lambdas may only capture effectively final locals.
        final int ln = n, lu = under, ll = least; final long ls = sum; final net.minecraft.core.BlockPos ld = dimmest;
        source.sendSuccess(() -> Component.literal(String.format(
                "Copy %d's Round: %d standing places, block light least %d, mean %.2f, %d under 10%s",
                copy, ln, ll, (double) ls / ln, lu,
                ld == null ? "" : " (dimmest at " + ld.toShortString() + ")")), false);
        StringBuilder hist = new StringBuilder("  by light:");
        // Only light levels that occur are listed, for example " 9:3 12:40".
        for (int i = 0; i < 16; i++) if (by[i] > 0)
            hist.append(' ').append(i).append(':').append(by[i]);
        final String h = hist.toString();
        source.sendSuccess(() -> Component.literal(h), false);
        // Reach to each Key from where the player stands to play it (the
        // post, at eye height), and whether the key block is there.
        StringBuilder keys = new StringBuilder("  Keys (from where you stand to play one, to its keys):");
        // Each of the six posts is measured from its block's bottom centre raised 1.62 blocks to
        // eye height, to the centre of its Key block on the centre's y level. The check for the
        // key block is only reported and doesn't change the return value.
        for (int i = 0; i < 6; i++) {
            net.minecraft.world.phys.Vec3 post = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                    c.offset(RoundTemplate.POST[i][0], 0, RoundTemplate.POST[i][1]))
                    .add(0, 1.62, 0);
            net.minecraft.world.phys.Vec3 key = net.minecraft.world.phys.Vec3.atCenterOf(
                    c.offset(RoundTemplate.KEY[i][0], 0, RoundTemplate.KEY[i][1]));
            boolean block = realm.getBlockState(c.offset(RoundTemplate.KEY[i][0], 0,
                    RoundTemplate.KEY[i][1])).is(OldestBlocks.PIPE_KEYS.get());
            keys.append(String.format(" %d:%.1f%s", i, post.distanceTo(key), block ? "" : "(no Keys there!)"));
        }
        final String k = keys.toString();
        source.sendSuccess(() -> Component.literal(k), false);
        // Returns 1 only when no loaded standing place is below light 10. Command blocks can use
        // this as a pass or fail, even though the replies are sent either way.
        return under == 0 ? 1 : 0;
    }

    /**
     * Write the Round's block light to a text file: a box 101 wide, 51 tall
     * and 101 deep around the copy's centre, from 10 below it upward. The
     * first line is the box's corner and sizes; then one line per y layer,
     * z rows separated by spaces, one hex digit of light per x (0 where not
     * loaded).
     */
    private static int lightDump(CommandSourceStack source, int copy) {
        // Only the realm is needed here, not the template, since the box is a fixed size around
        // the centre.
        ServerLevel realm = source.getServer().getLevel(BackOfSky.LEVEL);
        if (realm == null) {
            source.sendFailure(Component.literal("The Back of the Sky isn't loaded"));
            return 0;
        }
        net.minecraft.core.BlockPos c = WhorlLayout.centre(copy);
        // The box spans x and z from centre-50 to centre+50 and y from centre-10 to centre+40,
        // giving the sizes 101, 51 and 101 set on the next line.
        int x0 = c.getX() - 50, y0 = c.getY() - 10,
                z0 = c.getZ() - 50;
        int sx = 101, sy = 51, sz = 101;
        // The capacity allows one character per block and one separator or newline per row, plus
        // room for the header. That keeps the builder from growing while about half a million
        // characters are appended.
        StringBuilder sb = new StringBuilder(sx * sy * sz + sy * sz + 64);
        sb.append(x0).append(' ').append(y0).append(' ').append(z0).append(' ')
                .append(sx).append(' ').append(sy).append(' ').append(sz).append('\n');
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                if (z > 0) sb.append(' ');
                for (int x = 0; x < sx; x++) {
                    p.set(x0 + x, y0 + y, z0 + z);
                    // Character.forDigit with radix 16 writes light 0..15 as '0'..'9' and
                    // 'a'..'f'.
                    sb.append(Character.forDigit(
                            realm.isLoaded(p) ? realm.getBrightness(
                                    net.minecraft.world.level.LightLayer.BLOCK, p) : 0, 16));
                }
            }
            sb.append('\n');
        }
        // There is one file per copy in the server directory. Files.writeString by default creates
        // or truncates it, so each dump replaces the previous one for that copy.
        java.nio.file.Path out = source.getServer().getServerDirectory()
                .resolve("oldest_light_" + copy + ".txt");
        try {
            java.nio.file.Files.writeString(out, sb);
        } catch (java.io.IOException e) {
            source.sendFailure(Component.literal("Couldn't write " + out + ": " + e.getMessage()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Wrote the Round's light to " + out.toAbsolutePath()), false);
        return 1;
    }
}
