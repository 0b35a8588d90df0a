/*
 * Registers the operator-only /cantor command tree and implements each subcommand as a static
 * handler that reports back through reply. Most handlers find Cantors around the command source
 * with near, which sorts them by distance so index 0 is the closest, and act on that one alone;
 * strike and shoot instead search 40 blocks around the named player. The encounter and grudge
 * commands look up the nearest Drowned Choir shrine through CampData, and the grudge commands read
 * and drive the CantorGrudges data held on the overworld. The puppet and debug subcommands set the
 * static fields CantorEntity.puppet and CantorDamage.debug.
 */
package com.pelnovex.binding.cult.great.cantor;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.camp.CampGrudges;
import com.pelnovex.binding.cult.Cult;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /cantor} - look, wake, leave, hear, grudge.
 */
public final class CantorCommand {
    /**
     * No instances: the class only holds static command handlers.
     */
    private CantorCommand() {
    }

    /**
     * Builds the whole tree under one literal, so the permission level 2 check at the root gates
     * every subcommand. Each handler's int is the Brigadier command result: 1 when it ends in
     * reply, or the number of Cantors listed for info.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("cantor")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("encounter").executes(CantorCommand::encounter))
                .then(Commands.literal("look")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(CantorCommand::look)))
                .then(Commands.literal("spawn").executes(c -> spawn(c, false))
                        .then(Commands.literal("awake").executes(c -> spawn(c, true))))
                .then(Commands.literal("info").executes(CantorCommand::info))
                .then(Commands.literal("act")
                        .then(Commands.argument("move", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // The list only feeds tab-completion; Brigadier still accepts
                                    // any single word here and it reaches CantorEntity.force
                                    // unchecked.
                                    for (String m : new String[] {"hymn", "call", "lure", "arms",
                                            "fall", "lash", "choke"}) {
                                        b.suggest(m);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(CantorCommand::act)))
                .then(Commands.literal("wake").executes(CantorCommand::wake))
                .then(Commands.literal("gone").executes(CantorCommand::gone))
                .then(Commands.literal("ears").executes(CantorCommand::ears))
                .then(Commands.literal("loud")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("value",
                                                FloatArgumentType.floatArg(0, 100.0F))
                                        .executes(CantorCommand::loud))))
                .then(Commands.literal("grudge").then(Commands.literal("now")
                                .executes(CantorCommand::grudgeNow))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(CantorCommand::grudge)))
                .then(Commands.literal("strike")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("where", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Only a hint: strike's switch sends every word other
                                            // than throat or lure to the default case, the main
                                            // body.
                                            for (String w : new String[] {"throat", "lure", "body"}) {
                                                b.suggest(w);
                                            }
                                            return b.buildFuture();
                                        })
                                        .executes(c -> strike(c, false)))))
                .then(Commands.literal("shoot")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("where", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            for (String w : new String[] {"throat", "lure", "body"}) {
                                                b.suggest(w);
                                            }
                                            return b.buildFuture();
                                        })
                                        .executes(c -> strike(c, true)))))
                .then(Commands.literal("grudges")
                        .executes(c -> reply(c.getSource(),
                                CantorGrudges.get(c.getSource().getServer().overworld())
                                        .describe(c.getSource().getServer().overworld()))))
                .then(Commands.literal("puppet")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(c -> {
                                    // The value is reported back so the operator sees the state
                                    // now in force.
                                    CantorEntity.puppet = BoolArgumentType.getBool(c, "on");
                                    return reply(c.getSource(), "Cantors act only when told: "
                                            + CantorEntity.puppet);
                                })))
                .then(Commands.literal("debug")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(c -> {
                                    CantorDamage.debug = BoolArgumentType.getBool(c, "on");
                                    return reply(c.getSource(), "every blow logged: "
                                            + CantorDamage.debug);
                                })))
        );
    }

    /**
     * Feedback goes to the source only, not broadcast to other operators (false). Returning 1
     * makes every handler ending here count as one success, including the "none found" replies.
     */
    private static int reply(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Makes it night, then sets the full encounter down at the nearest
     * shrine of the Drowned Choir within 600.
     */
    private static int encounter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws when the command is run from a non-player source such as the console, since the
        // shrine search and placement need a player.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        if (level.isDay()) {
            // Snaps to tick 14000 of the current day while keeping the day count: for day time
            // 30000, 30000 - 6000 + 14000 = 38000. Only done while it is day, so running this at
            // night leaves the time alone.
            level.setDayTime(level.getDayTime() - level.getDayTime() % 24000
                    + 14000);
        }
        BlockPos camp = CampData.get(level).nearest(player.blockPosition(), Cult.DROWNED);
        // Squared distances avoid a square root: a shrine at distSqr 400000 is past 600 * 600 =
        // 360000 and is refused.
        if (camp == null || camp.distSqr(player.blockPosition()) > 600.0 * 600.0) {
            return reply(ctx.getSource(), "no shrine of the Drowned Choir within 600"
                    + " (/camp build drowned makes one)");
        }
        // The text setDown returns is relayed as the command's reply.
        return reply(ctx.getSource(), CantorSpawner.setDown(
                level, player, camp, true));
    }

    private static int look(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Reports whatever tryEncounter returns for the named player, who need not be the one
        // running the command.
        return reply(ctx.getSource(), "look for " + player.getGameProfile().getName() + ": "
                + CantorSpawner.tryEncounter(player.serverLevel(), player, false));
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx, boolean awake)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Yaw is in degrees with 0 facing +Z, so (-sin, cos) is the facing direction: at yaw 90
        // this gives (-1, 0), putting the spot 5 blocks toward -X.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 ahead = player.position()
                .add(-Mth.sin(yaw) * 5.0, 0, Mth.cos(yaw) * 5.0);
        // When dryGround finds no spot it returns null and the raw point 5 blocks ahead is used,
        // even if it is in water or inside a block.
        Vec3 at = CantorEntity.dryGround(level, ahead, player.position());
        if (at == null) {
            at = ahead;
        }
        BlockPos camp = CampData.get(level).nearest(player.blockPosition(), Cult.DROWNED);
        // A shrine counts only within 128 blocks (distSqr up to 16384); farther ones are dropped
        // so the Cantor is spawned with no shrine and wanders near the player.
        if (camp != null && camp.distSqr(player.blockPosition()) > 128 * 128) {
            camp = null;
        }
        CantorEntity c = CantorSpawner.spawn(level, at, camp, null);
        if (c == null) {
            return reply(ctx.getSource(), "couldn't set it down");
        }
        // Adding 180 degrees to the player's yaw turns the new Cantor to face the player.
        c.setYRot(player.getYRot() + 180);
        c.setYBodyRot(player.getYRot() + 180);
        if (awake) {
            c.wake(level, player);
        }
        return reply(ctx.getSource(), "a Cantor at " + c.blockPosition().toShortString()
                + (awake ? ", awake" : ", wandering")
                + (camp == null ? " (no shrine near: it wanders round here)"
                        : " round the shrine at " + camp.toShortString()));
    }

    /**
     * The box is a cube reaching r in each axis from the source position, so a Cantor near a
     * corner can be up to r times the square root of 3 away. The sort puts the closest first,
     * which every caller relies on by taking index 0.
     */
    private static List<CantorEntity> near(CommandSourceStack source, double r) {
        Vec3 at = source.getPosition();
        List<CantorEntity> all = source.getLevel().getEntitiesOfClass(CantorEntity.class,
                new AABB(at, at).inflate(r));
        all.sort((a, b) -> Double.compare(a.distanceToSqr(at), b.distanceToSqr(at)));
        return all;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 96);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 96");
        }
        for (CantorEntity c : all) {
            reply(ctx.getSource(), "Cantor at " + c.blockPosition().toShortString()
                    + ": " + c.describe());
        }
        // The count of Cantors listed becomes the command result, unlike the single reply used
        // elsewhere.
        return all.size();
    }

    private static int act(CommandContext<CommandSourceStack> ctx) {
        String move = StringArgumentType.getString(ctx, "move");
        var all = near(ctx.getSource(), 64);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 64");
        }
        // Only the closest Cantor within 64 is forced, and the reply is whatever force returns for
        // the move word.
        return reply(ctx.getSource(), all.get(0).force(move));
    }

    private static int wake(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 64);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 64");
        }
        CantorEntity c = all.get(0);
        // A Cantor that is not roaming is treated as already awake and is left untouched.
        if (!c.roaming()) {
            return reply(ctx.getSource(), "it's awake already");
        }
        // The source's player is passed on as the one the Cantor wakes against.
        c.wake(ctx.getSource().getLevel(), ctx.getSource().getPlayer());
        return reply(ctx.getSource(), "it wakes: " + c.describe());
    }

    private static int gone(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 96);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 96");
        }
        all.get(0).leave(ctx.getSource().getLevel());
        return reply(ctx.getSource(), "it goes back into the deep");
    }

    private static int ears(CommandContext<CommandSourceStack> ctx) {
        var all = near(ctx.getSource(), 96);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 96");
        }
        CantorEntity c = all.get(0);
        // The "heard from 10.0" part is fixed text; only the ears description and the current
        // target's name come from the Cantor.
        return reply(ctx.getSource(), "it hears (heard from 10.0): " + c.ears().describe(
                ctx.getSource().getLevel())
                + "; its prey: " + (c.getTarget() == null ? "none"
                : c.getTarget().getName().getString()));
    }

    private static int loud(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        float value = FloatArgumentType.getFloat(ctx, "value");
        var all = near(ctx.getSource(), 96);
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 96");
        }
        // Sets how loud the named player is to the closest Cantor, stamped with the current game
        // time.
        all.get(0).ears().set(player, value,
                ctx.getSource().getLevel().getGameTime());
        return reply(ctx.getSource(), player.getGameProfile().getName()
                + " is " + value + " loud to it");
    }

    /**
     * Hurt a Cantor's material body for testing - strike is the
     * melee way (in reach), shoot looses a crit arrow; throat,
     * lure, or body.
     */
    private static int strike(CommandContext<CommandSourceStack> ctx, boolean shoot)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        String where = StringArgumentType.getString(ctx, "where");
        // The search box is the player's bounding box grown by 40 on each side, so distance is
        // counted from the named player, not from whoever runs the command.
        List<CantorEntity> all = player.serverLevel().getEntitiesOfClass(CantorEntity.class,
                player.getBoundingBox().inflate(40));
        all.sort((a, b) -> Double.compare(a.distanceToSqr(player),
                b.distanceToSqr(player)));
        if (all.isEmpty()) {
            return reply(ctx.getSource(), "no Cantor within 40 of "
                    + player.getGameProfile().getName());
        }
        CantorEntity c = all.get(0);
        Entity target = switch (where) {
            // Per this switch, part 0 is the throat and part 1 the lure; any other word hits the
            // Cantor's main body.
            case "throat" -> c.getParts()[0];
            case "lure" -> c.getParts()[1];
            default -> c;
        };
        // Health is read before the blow so the melee reply can show the change.
        float before = c.getHealth();
        if (shoot) {
            // The arrow is owned by the player, so its hit is attributed to them.
            Arrow arrow = new Arrow(
                    player.serverLevel(), player,
                    new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            // Aims from the player's eyes at the centre of the chosen part's box; shoot with speed
            // 3.0 and inaccuracy 0.0 sends it straight along that line.
            Vec3 aim = target.getBoundingBox().getCenter()
                    .subtract(player.getEyePosition());
            arrow.shoot(aim.x, aim.y, aim.z, 3.0F, 0.0F);
            arrow.setCritArrow(true);
            player.serverLevel().addFreshEntity(arrow);
            // Returns before any health report, because the arrow only lands on a later tick.
            return reply(ctx.getSource(), player.getGameProfile().getName()
                    + " shoots at its " + where + " ("
                    + String.format("%.1f", aim.length()) + " away)");
        }
        // A 3.0 reach check against the chosen part's box; out of reach, no attack happens and the
        // reply says so, showing the health unchanged.
        boolean reach = player.canInteractWithEntity(
                target.getBoundingBox(), 3.0);
        if (reach) {
            player.attack(target);
            player.swing(InteractionHand.MAIN_HAND);
        }
        // The description is cut to its first 60 characters so the line stays short.
        return reply(ctx.getSource(), player.getGameProfile().getName()
                + (reach ? " strikes its " : " can't reach its ") + where
                + ": health " + String.format("%.1f -> %.1f", before, c.getHealth())
                + " (" + c.describe().substring(0, Math.min(60, c.describe().length()))
                + ")");
    }

    /**
     * Fires the Drowned Choir's grudge against a player for the
     * nearest shrine, once for each shrine.
     */
    private static int grudge(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // The shrine is the one nearest the named player, with no distance limit, unlike
        // encounter's 600.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ServerLevel level = player.serverLevel();
        BlockPos camp = CampData.get(level).nearest(
                player.blockPosition(), Cult.DROWNED);
        if (camp == null) {
            return reply(ctx.getSource(), "no shrine of the Drowned Choir known in this"
                    + " world (/camp build drowned makes one)");
        }
        // Grudge records live in the overworld's CantorGrudges whatever dimension the player is
        // in; a shrine already held is refused.
        if (CantorGrudges.get(level.getServer().overworld()).held(camp)) {
            return reply(ctx.getSource(), "the Choir has held its grudge for the shrine at "
                    + camp.toShortString() + " already (once for each shrine) - "
                    + CantorGrudges.get(level.getServer().overworld())
                            .describe(level.getServer().overworld()));
        }
        // The grudge is started through the shared CampGrudges path for the Drowned cult.
        CampGrudges.fire(
                level, Cult.DROWNED, camp, player);
        return reply(ctx.getSource(), "the Choir holds a grudge against "
                + player.getGameProfile().getName() + " for the shrine at "
                + camp.toShortString() + " - "
                + CantorGrudges.get(level.getServer().overworld())
                        .describe(level.getServer().overworld()));
    }

    /**
     * Makes it night, makes the owed grudges due now and ticks them
     * at once.
     */
    private static int grudgeNow(CommandContext<CommandSourceStack> ctx) {
        // Always works on the overworld, whatever dimension the command comes from.
        ServerLevel level = ctx.getSource().getServer().overworld();
        if (level.isDay()) {
            // Same night snap as encounter: day time 30000 becomes 38000.
            level.setDayTime(level.getDayTime() - level.getDayTime() % 24000
                    + 14000);
        }
        CantorGrudges data = CantorGrudges.get(level);
        // Marks owed grudges due before the tick, so the forced tick below finds them ready at
        // once.
        data.dueNow(level);
        CantorGrudges.tick(level.getServer(), true);
        return reply(ctx.getSource(), "grudges owed tonight - " + data.describe(level));
    }
}
