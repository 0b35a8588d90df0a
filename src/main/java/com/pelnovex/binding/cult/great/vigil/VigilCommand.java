/*
 * Registers an operator-only /vigil command tree for testing the Vigil: forcing encounters and
 * grudges through VigilSpawner and VigilGrudges, spawning one in front of the player, and driving
 * the nearest Vigil's moves, eyes, globes and blows. Every subcommand reports through say, and
 * most return 1 on success and 0 otherwise, while info and clear return how many Vigils they
 * found. Commands that act on an existing Vigil search a box around the command source, or around
 * the named player for strike. Encounter and grudge first push the clock to midnight through
 * nightFalls when the spawner does not count it as night.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.camp.CampData;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class VigilCommand {
    private VigilCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 gates the whole tree. Subcommands with an optional player argument
        // fall back to the executor, and getPlayerOrException fails the command when the source is
        // not a player, such as the console.
        event.getDispatcher().register(Commands.literal("vigil")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("encounter")
                .executes(ctx -> encounter(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> encounter(ctx, EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("spawn")
                .executes(VigilCommand::spawn))
            .then(Commands.literal("look")
                .executes(ctx -> look(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> look(ctx, EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("grudge")
                .executes(ctx -> grudge(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> grudge(ctx, EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("info")
                .executes(VigilCommand::info))
            .then(Commands.literal("act")
                .then(Commands.argument("move", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // These are only suggestions: any single word is accepted, and act hands
                        // it to force as typed.
                        for (String move : MOVES) {
                            builder.suggest(move);
                        }
                        return builder.buildFuture();
                    })
                    .executes(ctx -> act(ctx, StringArgumentType.getString(ctx, "move")))))
            .then(Commands.literal("eyes")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 12))
                    .executes(ctx -> eyes(ctx, IntegerArgumentType.getInteger(ctx, "n")))))
            .then(Commands.literal("pop")
                .executes(VigilCommand::pop))
            .then(Commands.literal("dawn")
                .executes(VigilCommand::dawn))
            .then(Commands.literal("clear")
                .executes(VigilCommand::clear))
            .then(Commands.literal("strike")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("where", StringArgumentType.word())
                        .suggests((ctx, builder) ->
                            builder.suggest("mask").suggest("robe").buildFuture())
                        .executes(ctx -> strike(ctx,
                            EntityArgument.getPlayer(ctx, "player"),
                            StringArgumentType.getString(ctx, "where"))))))
            .then(Commands.literal("log")
                .executes(ctx -> {
                    // This flag is static on VigilEntity and shared by the whole server, and
                    // server shutdown sets it back to false.
                    VigilEntity.logBlows = !VigilEntity.logBlows;
                    say(ctx, "blows on players " + (VigilEntity.logBlows ? "logged" : "no longer logged"));
                    return 1;
                })));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String line) {
        // Passing true also echoes the line to other operators and the server log, not just the
        // sender.
        ctx.getSource().sendSuccess(() -> Component.literal(line), true);
    }

    private static void nightFalls(CommandContext<CommandSourceStack> ctx, ServerLevel level) {
        if (!VigilSpawner.night(level)) {
            // This drops to the start of the current day and adds 18000, which is midnight, so the
            // day count is kept, e.g. 30500 becomes 30500 - 6500 + 18000 = 42000.
            level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 18000L);
            say(ctx, "night falls");
        }
    }

    private static int encounter(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        nightFalls(ctx, level);
        String result = VigilSpawner.trySpawn(level, player, true);
        say(ctx, result);
        // Success is read from the spawner's message text, so only a reply beginning "a Vigil"
        // counts as 1.
        return result.startsWith("a Vigil") ? 1 : 0;
    }

    // Sets a Vigil on the floor about ten blocks ahead of the player, turned toward them and
    // not marked as night-born.
    private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // The look direction is flattened onto the horizontal plane so the target point stays near
        // the player's height.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        // Looking almost straight up or down leaves a near-zero vector that cannot be normalised,
        // so it falls back to +Z.
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        Vec3 at = VigilGround.floorNear(
            level, player.position().add(look.normalize().scale(10)), player.getY(), 6);
        if (at == null) {
            say(ctx, "no floor there");
            return 0;
        }
        // This takes atan2 of the offset from the Vigil to the player and subtracts 90 to match
        // Minecraft yaw, where 0 faces +Z. With the player due +Z of it, atan2 gives 90 and the
        // yaw is 0, so it faces the player.
        float yaw = (float) Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90;
        VigilEntity vigil = VigilSpawner.spawnAt(level, at, null, yaw);
        // spawnAt may return null, so the flag is set only on a real entity.
        if (vigil != null) vigil.setNightBorn(false);
        say(ctx, vigil == null ? "couldn't set it down" : "a Vigil at " + vigil.blockPosition().toShortString());
        return vigil == null ? 0 : 1;
    }

    /**
     * Prints the spawner's answer with false as its last argument, then every grudge owed to the
     * player with its camp and due night, next to the current night number; it always returns 1.
     */
    private static int look(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        say(ctx, VigilSpawner.trySpawn(level, player, false));
        VigilGrudges grudges = VigilGrudges.get(level.getServer());
        StringBuilder owed = new StringBuilder();
        for (VigilGrudges.Grudge g : grudges.owedTo(player.getUUID())) {
            owed.append(" [camp ").append(g.camp().toShortString()).append(" due night ").append(g.due()).append(']');
        }
        say(ctx, "grudges owed to " + player.getGameProfile().getName() + ":"
            + (owed.length() == 0 ? " none" : owed.toString())
            + " (tonight is night " + VigilGrudges.night(level.getDayTime()) + ")");
        return 1;
    }

    private static int grudge(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The grudge is tied to the nearest WATCHFUL camp, or to the player's own block if there
        // is none.
        BlockPos camp = CampData.get(level).nearest(player.blockPosition(), Cult.WATCHFUL);
        if (camp == null) camp = player.blockPosition();
        // Night is forced before the night number is read, so the number comes from the adjusted
        // clock.
        nightFalls(ctx, level);
        VigilGrudges grudges = VigilGrudges.get(level.getServer());
        long night = VigilGrudges.night(level.getDayTime());
        // It records a grudge due tonight and then asks which grudge is due tonight. A visit
        // happens only if that lookup returns one.
        grudges.owe(player, camp, night);
        VigilGrudges.Grudge grudge = grudges.due(player.getUUID(), night);
        String result = grudge == null ? "no grudge due" : grudges.visit(level, player, grudge, true);
        say(ctx, result);
        return result.startsWith("a Vigil") ? 1 : 0;
    }

    // Every Vigil within r of the source, in no particular order.
    private static List<VigilEntity> near(CommandSourceStack source, double r) {
        // A point box inflated by r is a cube with side 2r, so a Vigil near a corner can be up to
        // r times the square root of 3 away.
        return source.getLevel().getEntitiesOfClass(VigilEntity.class,
            new AABB(source.getPosition(), source.getPosition()).inflate(r));
    }

    @Nullable
    private static VigilEntity nearest(CommandSourceStack source, double r) {
        // Squared distances are compared, so no square root is needed. On a tie the first Vigil
        // found is kept, and the result is null when none is in range.
        VigilEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (VigilEntity v : near(source, r)) {
            double d = v.position().distanceToSqr(source.getPosition());
            if (d < bestD) { bestD = d; best = v; }
        }
        return best;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        List<VigilEntity> all = near(ctx.getSource(), 64);
        if (all.isEmpty()) say(ctx, "no Vigil within 64");
        for (VigilEntity v : all) say(ctx, v.describe());
        // The count of Vigils found is the command result, so it is 0 when none were found.
        return all.size();
    }

    /**
     * These are the words offered as suggestions for act.
     */
    private static final List<String> MOVES = List.of(
        "gaze", "gate", "strike", "fall", "hour", "blind", "wake", "vanish", "enrage");

    private static int act(CommandContext<CommandSourceStack> ctx, String move) {
        VigilEntity v = nearest(ctx.getSource(), 32);
        if (v == null) {
            say(ctx, "no Vigil within 32");
            return 0;
        }
        say(ctx, v.force(ctx.getSource().getLevel(), move));
        return 1;
    }

    private static int eyes(CommandContext<CommandSourceStack> ctx, int n) {
        VigilEntity v = nearest(ctx.getSource(), 32);
        if (v == null) {
            say(ctx, "no Vigil within 32");
            return 0;
        }
        // n is limited to 1..12 by the argument type. eyesOut is read as a bitmask, and its bit
        // count is the number of eyes out.
        v.putOutForTest(n);
        say(ctx, Integer.bitCount(v.eyesOut()) + " of its eyes out (blind at " + v.blindAt() + ")"
            + (v.isBlind() ? " - blind" : ""));
        return 1;
    }

    private static int pop(CommandContext<CommandSourceStack> ctx) {
        VigilEntity v = nearest(ctx.getSource(), 32);
        if (v == null) {
            say(ctx, "no Vigil within 32");
            return 0;
        }
        // This returns 1 whenever a Vigil was found, even if no globe popped.
        say(ctx, v.popForTest() ? "a globe popped" : "no globe to pop");
        return 1;
    }

    // Has the player really attack the nearest Vigil, on its mask or its body, at the player's
    // current attack strength, and reports health and eyes before and after.
    private static int strike(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String where) {
        // The search centres on the named player rather than the command source.
        VigilEntity v = nearest(player.createCommandSourceStack(), 32);
        if (v == null) {
            say(ctx, "no Vigil within 32 of " + player.getGameProfile().getName());
            return 0;
        }
        float before = v.getHealth();
        int eyes = Integer.bitCount(v.eyesOut());
        // Strength is read before attacking, because a player's attack resets the attack-strength
        // charge.
        float strength = player.getAttackStrengthScale(0.5F);
        // Any word other than "mask" strikes the body rather than the mask part.
        player.attack(where.equals("mask") ? v.maskPart() : v);
        // This plays the arm swing that a real hit would show.
        player.swing(InteractionHand.MAIN_HAND);
        say(ctx, String.format("%s struck its %s (strength %.2f, action %d): hp %.1f -> %.1f, eyes out %d -> %d%s",
            player.getGameProfile().getName(), where, strength, v.action(),
            before, v.getHealth(), eyes, Integer.bitCount(v.eyesOut()),
            v.isBlind() ? " - blind" : ""));
        return 1;
    }

    private static int dawn(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // This always moves forward to tick 1000 of the next day, e.g. 42000 becomes 42000 - 18000
        // + 24000 + 1000 = 49000.
        level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 24000L + 1000L);
        say(ctx, "day comes");
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        List<VigilEntity> all = near(ctx.getSource(), 128);
        // Every Vigil in the 128 cube is vanished, and the count is both reported and returned.
        for (VigilEntity v : all) v.vanish(ctx.getSource().getLevel());
        say(ctx, all.size() + " gone");
        return all.size();
    }
}
