/*
 * Registers an operator-only (permission level 2) "grafter" command tree whose subcommands each
 * hand off to a static handler that reports through say and returns a count, or 1 or 0, as the
 * command result. Handlers that work on existing Grafters find them in a box around the command
 * source's position, 32, 64 or 128 blocks out depending on the subcommand. The spawn and piece
 * subcommands place things along the player's horizontal look direction, while encounter, night
 * and dawn rewrite the level's day time. The grudge subcommands go through the camp and grudge
 * stores, and log flips a static flag that the event hooks read.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.camp.CampGrudges;
import com.pelnovex.binding.cult.Cult;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /grafter — make one, find one, read what one is, and make one do a thing.
 *  encounter/spawn: put one in front of you (spawn sets it down eight blocks ahead of where you look).
 *  info/seams/act/graft/shed/piece: reads and triggers, on the nearest one in reach. */
public final class GrafterCommand {

    private GrafterCommand() {}

    /**
     * Only feeds tab completion; act passes whatever word is typed straight to force, so the
     * parser accepts any word.
     */
    private static final List<String> MOVES =
            List.of("call", "flense", "saw", "stitch", "claw", "shove", "shield", "graft", "reel", "vanish");
    /**
     * Only suggestions; graft and shed resolve the typed name through Grafts.byName and treat a
     * negative result as an unknown slot.
     */
    private static final List<String> SLOTS =
            List.of("cleaver", "saw", "needle", "raw0", "raw1", "plate_chest", "plate_shoulder", "plate_thigh");
    /**
     * Both the suggestion list and the lookup table: piece sends a kind's index here to
     * GraftPiece.drop as its kind byte, so "cleaver" is 0 and "hide" is 4, and reordering the list
     * changes which piece drops.
     */
    private static final List<String> KINDS = List.of("cleaver", "saw", "needle", "arm", "hide");

    /**
     * The subcommands without an argument (encounter, look, grudge, grudges) fall back to the
     * source's own player, and getPlayerOrException makes them fail with a syntax error when run
     * from a non-player source.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("grafter")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("encounter")
                        .executes(ctx -> encounter(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> encounter(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("spawn").executes(GrafterCommand::spawn))
                .then(Commands.literal("look")
                        .executes(ctx -> look(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> look(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("info").executes(GrafterCommand::info))
                .then(Commands.literal("seams").executes(GrafterCommand::seams))
                .then(Commands.literal("act")
                        .then(Commands.argument("move", StringArgumentType.word())
                                .suggests((c, b) -> {MOVES.forEach(b::suggest); return b.buildFuture();})
                                .executes(ctx -> act(ctx, StringArgumentType.getString(ctx, "move")))))
                .then(Commands.literal("graft")
                        .then(Commands.argument("slot", StringArgumentType.word())
                                .suggests((c, b) -> {SLOTS.forEach(b::suggest); return b.buildFuture();})
                                .executes(ctx -> graft(ctx, StringArgumentType.getString(ctx, "slot"), false))
                                .then(Commands.argument("fresh", BoolArgumentType.bool())
                                        .executes(ctx -> graft(ctx, StringArgumentType.getString(ctx, "slot"),
                                                BoolArgumentType.getBool(ctx, "fresh"))))))
                .then(Commands.literal("shed")
                        .then(Commands.argument("slot", StringArgumentType.word())
                                .suggests((c, b) -> {SLOTS.forEach(b::suggest); return b.buildFuture();})
                                .executes(ctx -> shed(ctx, StringArgumentType.getString(ctx, "slot")))))
                .then(Commands.literal("piece")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> {KINDS.forEach(b::suggest); return b.buildFuture();})
                                .executes(ctx -> piece(ctx, StringArgumentType.getString(ctx, "kind"), 0))
                                .then(Commands.argument("tint", IntegerArgumentType.integer(0, 7))
                                        .executes(ctx -> piece(ctx, StringArgumentType.getString(ctx, "kind"),
                                                IntegerArgumentType.getInteger(ctx, "tint"))))))
                .then(Commands.literal("grudge")
                        .executes(ctx -> grudge(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> grudge(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("grudges")
                        .executes(ctx -> grudges(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> grudges(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("owe")
                        .then(Commands.argument("player", EntityArgument.player()).executes(ctx -> {
                            // The nearest Grafter within 64 blocks of the source takes the named
                            // player's UUID as its grudge.
                            GrafterEntity g = nearest(ctx.getSource(), 64);
                            ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
                            if (g == null) {say(ctx, "no Grafter within 64"); return 0;}
                            g.setGrudge(p.getUUID());
                            say(ctx, "the Grafter has come for " + p.getGameProfile().getName());
                            return 1;
                        })))
                .then(Commands.literal("still").then(Commands.argument("still", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean still = BoolArgumentType.getBool(ctx, "still");
                            // Every Grafter within 64 blocks gets the same flag; with none in
                            // range the message still reads "0 ..." and the result is 0.
                            var all = near(ctx.getSource(), 64);
                            all.forEach(g -> g.setStill(still));
                            say(ctx, all.size() + (still ? " stand still (only doing what they're told)"
                                    : " back to themselves"));
                            return all.size();
                        })))
                .then(Commands.literal("night").executes(GrafterCommand::night))
                .then(Commands.literal("dawn").executes(GrafterCommand::dawn))
                .then(Commands.literal("clear").executes(GrafterCommand::clear))
                .then(Commands.literal("log").executes(ctx -> {
                    // A single static flag shared by every command source, not kept per player.
                    GrafterEvents.logHits = !GrafterEvents.logHits;
                    say(ctx, "blows on players " + (GrafterEvents.logHits ? "logged" : "no longer logged"));
                    return 1;})));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String line) {
        // The true argument also broadcasts the line to other operators and the server log.
        ctx.getSource().sendSuccess(() -> Component.literal(line), true);
    }

    private static int encounter(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Example: day time 30000 becomes 30000 - 6000 + 18000 = 42000, which is 18000 into the
        // same day; nothing changes when GrafterSpawner already counts it as night.
        if (!GrafterSpawner.night(level)) {                     //if it isn't night, make it
            level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 18000L);
            say(ctx, "night falls");
        }
        String result = GrafterSpawner.trySpawn(level, player, true);
        say(ctx, result);
        // Success is read from the text trySpawn returns, so only a message starting "a Grafter"
        // counts as 1.
        return result.startsWith("a Grafter") ? 1 : 0;
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // The look vector is flattened to the horizontal; looking straight up or down leaves
        // almost nothing, so the next line falls back to +Z.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        // Eight blocks out from the feet at the player's own height, whatever the pitch.
        Vec3 at = player.position().add(look.normalize().scale(8));
        GrafterEntity grafter = GrafterSpawner.spawnAt(level, at, null, null);
        say(ctx, grafter == null ? "couldn't set it down"
                : "a Grafter at " + grafter.blockPosition().toShortString()
                + " with " + grafter.attendants().size() + " attendants");
        return grafter == null ? 0 : 1;
    }

    private static int look(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Only reports what trySpawn returns with its flag false, and always answers 1 whatever
        // the text says.
        say(ctx, GrafterSpawner.trySpawn(player.serverLevel(), player, false));
        return 1;
    }

    private static List<GrafterEntity> near(CommandSourceStack source, double r) {
        // The search area is an axis-aligned cube of side 2r centred on the source, not a sphere,
        // so it reaches about 1.73r at the corners.
        return source.getLevel().getEntitiesOfClass(GrafterEntity.class,
                new AABB(source.getPosition(), source.getPosition()).inflate(r));
    }

    @Nullable
    private static GrafterEntity nearest(CommandSourceStack source, double r) {
        // With nothing in range this stays null; on equal distances the first Grafter found is
        // kept.
        GrafterEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (GrafterEntity g : near(source, r)) {
            // Squared distances are compared, which gives the same order as true distances without
            // a square root.
            double d = g.position().distanceToSqr(source.getPosition());
            if (d < bestD) {best = g; bestD = d;}
        }
        return best;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        List<GrafterEntity> all = near(ctx.getSource(), 64);
        if (all.isEmpty()) say(ctx, "no Grafter within 64");
        // One line per Grafter within 64 blocks, and the count becomes the result.
        for (GrafterEntity g : all) say(ctx, g.describe(ctx.getSource().getLevel()));
        return all.size();
    }

    private static int seams(CommandContext<CommandSourceStack> ctx) {
        GrafterEntity g = nearest(ctx.getSource(), 64);
        if (g == null) {say(ctx, "no Grafter within 64"); return 0;}
        say(ctx, "seams: " + g.seams());
        return 1;
    }

    private static int act(CommandContext<CommandSourceStack> ctx, String move) {
        // act, graft and shed search only 32 blocks, while info, seams and owe search 64.
        GrafterEntity g = nearest(ctx.getSource(), 32);
        if (g == null) {say(ctx, "no Grafter within 32"); return 0;}
        say(ctx, g.force(ctx.getSource().getLevel(), move));
        return 1;
    }

    private static int graft(CommandContext<CommandSourceStack> ctx, String name, boolean fresh) {
        GrafterEntity g = nearest(ctx.getSource(), 32);
        int slot = Grafts.byName(name);
        // The Grafter is looked up before the slot name is checked, so a missing Grafter is
        // reported even when the name is also wrong.
        if (g == null || slot < 0) {say(ctx, g == null ? "no Grafter within 32" : "no such slot: " + name); return 0;}
        g.setGraft(slot, true, fresh);
        say(ctx, "sewn on: " + name + (fresh ? " (fresh)" : ""));
        return 1;
    }

    private static int shed(CommandContext<CommandSourceStack> ctx, String name) {
        GrafterEntity g = nearest(ctx.getSource(), 32);
        int slot = Grafts.byName(name);
        if (g == null || slot < 0) {say(ctx, g == null ? "no Grafter within 32" : "no such slot: " + name); return 0;}
        // Shedding a slot the Grafter doesn't carry is refused before forceShed is called.
        if (!g.has(slot)) {say(ctx, "it has no " + name); return 0;}
        // getEntity is null when the command comes from the console or a command block, and that
        // null is passed on as-is.
        g.forceShed(ctx.getSource().getLevel(), slot, ctx.getSource().getEntity());
        say(ctx, "shed: " + name);
        return 1;
    }

    private static int piece(CommandContext<CommandSourceStack> ctx, String kind, int tint)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Tint defaults to 0, and the argument parser keeps it in 0..7.
        int k = KINDS.indexOf(kind);
        if (k < 0) {say(ctx, "no such kind: " + kind); return 0;}
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        // Three blocks ahead horizontally and half a block up, using the same flattening and +Z
        // fallback as spawn.
        Vec3 at = player.position().add(look.normalize().scale(3)).add(0, 0.5, 0);
        ServerLevel level = player.serverLevel();
        GraftPiece piece = GraftPiece.drop(level, (byte) k, tint, at, Vec3.ZERO);
        // drop returns the entity without adding it to the level, so this call is what makes it
        // appear; onDeath follows the same two steps.
        level.addFreshEntity(piece);
        say(ctx, "a piece (" + kind + ") at " + net.minecraft.core.BlockPos.containing(at).toShortString());
        return 1;
    }

    /** clear their grove as if the player had cleared it: the nearest Flesh-Wed camp to the player, or the
     *  player's own spot if there is none */
    private static int grudge(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The nearest Flesh-Wed camp to the player's block position; when none is on record, the
        // player's own position stands in as the grove.
        net.minecraft.core.BlockPos camp = CampData.get(level)
                .nearest(player.blockPosition(), Cult.FLESH_WED);
        if (camp == null) camp = player.blockPosition();
        CampGrudges.fire(level, Cult.FLESH_WED, camp, player);
        say(ctx, "the Flesh-Wed's grove at " + camp.toShortString() + " cleared by "
                + player.getGameProfile().getName() + ": "
                + GrafterGrudges.get(level).of(player.getUUID()).size() + " grudge(s) held against them");
        return 1;
    }

    /** read them: the count, tonight's value, and the grove and night of each */
    private static int grudges(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // One summary line, then one line per grudge giving its grove and night; the result is the
        // number of grudges.
        List<GrafterGrudges.Grudge> list = GrafterGrudges.get(level).of(player.getUUID());
        say(ctx, list.size() + " grudge(s) against " + player.getGameProfile().getName()
                + " (tonight: " + GrafterGrudges.tonight(level) + ")");
        for (GrafterGrudges.Grudge g : list)
            say(ctx, "  the grove at " + g.camp().toShortString() + ", from night " + g.night());
        return list.size();
    }

    private static int night(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // Moves to 13500 into the day, always forward: at 30000 (6000 into day 1) it becomes
        // 37500, and at 40000 (16000 ≥ 13500) it becomes 61500, the next day's 13500; exactly
        // 13500 also jumps a day.
        level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 13500L
                + (level.getDayTime() % 24000L >= 13500L ? 24000L : 0));
        // The day number is whole days by integer division, for example 61500 / 24000 = 2.
        say(ctx, "night falls (day " + level.getDayTime() / 24000 + ")");
        return 1;
    }

    private static int dawn(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // Always goes to 1000 into the next day, even in the morning: 30000 becomes 49000.
        level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 24000L + 1000L);
        say(ctx, "day comes");
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        var all = near(ctx.getSource(), 128);
        // Grafters go through their own vanish, while threads and pieces below are simply
        // discarded.
        all.forEach(g -> g.vanish(level));
        // This is the same 128-block cube near built, and it sweeps up threads and pieces as well.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(ctx.getSource().getPosition(),
                ctx.getSource().getPosition()).inflate(128);
        level.getEntitiesOfClass(SinewThread.class, box).forEach(t -> t.discard());
        level.getEntitiesOfClass(GraftPiece.class, box).forEach(p -> p.discard());
        // Only Grafters are counted in the message and the result.
        say(ctx, all.size() + " gone");
        return all.size();
    }
}
