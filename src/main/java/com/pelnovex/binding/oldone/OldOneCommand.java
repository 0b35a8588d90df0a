/*
 * Builds the operator-only `oldone` command tree, which tests the Old One fights, their Gates and
 * their items. The boss subcommands first find the nearest live gatekeeper through `nearest()`.
 * The gate subcommands first find the nearest eyeball through `nearestEyeball()`, which works only
 * in the End of Times dimension. Each lookup sends its own failure message and returns null, so a
 * handler only has to return 0. Each handler returns 1 when it acted and 0 when it refused, which
 * lets `/execute store` tell the two apart. The `dreamer`, `mother` and `oldest` branches are
 * built elsewhere and grafted onto this tree.
 */
package com.pelnovex.binding.oldone;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.endoftimes.EyeSocketBlock;
import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.dreamer.DreamerCommand;
import com.pelnovex.binding.oldone.mother.MotherCommand;
import com.pelnovex.binding.oldone.oldest.OldestCommand;
import com.pelnovex.binding.oldone.yog.KeyholeEntity;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.oldone.yog.YogSothothEntity;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The operator command for testing the Old Ones:
 * <ul>
 *   <li>{@code oldone key} — give yourself the Silver Key;
 *   <li>{@code oldone forge} — forge the Key at the altar you're looking at;
 *   <li>{@code oldone gate open|regrow|empty} — at the nearest eyeball in the End of Times: open
 *   its Gate, set its Eyes back, or rip the Eyes out and show the keyhole;
 *   <li>{@code oldone hit <player> <part> <amount>} — test a hit on the Old One;
 *   <li>{@code oldone phase <n>} — set the boss to a phase;
 *   <li>{@code oldone attack <name>} — make the boss do an attack now;
 *   <li>{@code oldone win} — close the Gate on the boss;
 *   <li>{@code oldone withdraw} — make the boss withdraw;
 *   <li>{@code oldone info} — the boss's own report;
 *   <li>{@code oldone dreamer|mother|oldest …} — see {@code DreamerCommand}, {@code MotherCommand}
 *   and {@code OldestCommand};
 *   <li>{@code oldone record [player]} — which Old Ones a player has closed out.
 * </ul>
 * From elsewhere, the gate subcommands are run with
 * {@code /execute in binding:end_of_times positioned x y z run oldone …}.
 */
final class OldOneCommand {

    /**
     * Holds only static members; it is never instantiated.
     */
    private OldOneCommand() {}

    /**
     * Registers the whole tree on the dispatcher carried by the event. The single `requires` check
     * at the root gates every subcommand, including the grafted ones, behind gamemaster
     * permission.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("oldone")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("key").executes(ctx -> {
                    // Throws CommandSyntaxException when the source is not a player, such as the
                    // console. From there, wrap the command in `execute as`.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    ItemStack stack = new ItemStack(OldOneItems.SILVER_KEY.get());
                    // `add` returns false when the stack does not fit, so a full inventory gets
                    // the key dropped at the player instead of losing it.
                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Gave " + player.getGameProfile().getName() + " the Silver Key"), false);
                    return 1;
                }))
                .then(Commands.literal("forge").executes(ctx -> forge(ctx.getSource())))
                .then(Commands.literal("gate")
                        .then(Commands.literal("open").executes(ctx -> open(ctx.getSource())))
                        .then(Commands.literal("regrow").executes(ctx -> regrow(ctx.getSource())))
                        .then(Commands.literal("empty").executes(ctx -> empty(ctx.getSource()))))
                .then(Commands.literal("hit")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("part", StringArgumentType.word())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                                .suggest(new String[]{"eye", "shut", "reach", "core", "near"}, b))
                                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0, 1000))
                                                .executes(ctx -> {
                                                    // A null result means `nearest` has already reported
                                                    // that no Gate is open within 256 blocks.
                                                    YogSothothEntity yog = nearest(ctx.getSource());
                                                    if (yog == null) return 0;
                                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                                    // `part` is a free word: the suggestions are only
                                                    // hints, so unknown names reach `testHit` unchanged.
                                                    // `amount` is limited to 0–1000 by the parser.
                                                    // `testHit` returns the name of the part it hit, or
                                                    // null when nothing could be hit. Both the message
                                                    // and the result depend on that null.
                                                    String dealt = yog.testHit(player,
                                                            StringArgumentType.getString(ctx, "part"),
                                                            FloatArgumentType.getFloat(ctx, "amount"));
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            dealt == null ? "No " + StringArgumentType.getString(ctx, "part")
                                                                    + " to hit now"
                                                                    : String.format("%s hit the Old One's %s off (health %.1f)",
                                                                    player.getGameProfile().getName(), dealt, yog.getHealth())), false);
                                                    return dealt == null ? 0 : 1;
                                                })))))
                .then(Commands.literal("phase")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 3))
                                .executes(ctx -> {
                                    YogSothothEntity yog = nearest(ctx.getSource());
                                    if (yog == null) return 0;
                                    // The parser has already rejected values outside 1–3 before
                                    // this runs.
                                    int phase = IntegerArgumentType.getInteger(ctx, "phase");
                                    yog.forcePhase(phase);
                                    // Reads `yog.phase()` after the force rather than echoing the
                                    // argument, so the message shows the phase the boss actually
                                    // took.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "The Old One is in phase " + yog.phase()
                                                    + String.format(" (health %.0f)", yog.getHealth())), false);
                                    return 1;
                                })))
                .then(Commands.literal("attack")
                        .then(Commands.argument("attack", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                        .suggest(new String[]{"gaze", "globes", "snare", "rewind",
                                                "pull", "swap", "swoop", "core", "reach"}, b))
                                .executes(ctx -> {
                                    YogSothothEntity yog = nearest(ctx.getSource());
                                    if (yog == null) return 0;
                                    String name = StringArgumentType.getString(ctx, "attack");
                                    // The suggestion list is not enforced. `forceAttack` returns
                                    // false for an unknown name as well as for an attack that
                                    // cannot run now, which is why the failure text lists every
                                    // cause.
                                    boolean done = yog.forceAttack(name);
                                    ctx.getSource().sendSuccess(() -> Component.literal(done
                                            ? "The Old One: " + name
                                            : "The Old One can't " + name + " now (not fighting, no"
                                            + " echoes to swap with, or no such attack)"), false);
                                    return done ? 1 : 0;
                                })))
                .then(Commands.literal("win").executes(ctx -> {
                    YogSothothEntity yog = nearest(ctx.getSource());
                    if (yog == null) return 0;
                    yog.win();
                    ctx.getSource().sendSuccess(() -> Component.literal("The Gate is closing on the Old One"), false);
                    return 1;
                }))
                .then(Commands.literal("withdraw").executes(ctx -> {
                    YogSothothEntity yog = nearest(ctx.getSource());
                    if (yog == null) return 0;
                    // The cast holds because `yog` was found through the source's ServerLevel.
                    yog.withdraw((ServerLevel) yog.level());
                    ctx.getSource().sendSuccess(() -> Component.literal("The Old One withdraws"), false);
                    return 1;
                }))
                .then(Commands.literal("info").executes(ctx -> {
                    YogSothothEntity yog = nearest(ctx.getSource());
                    if (yog == null) return 0;
                    ctx.getSource().sendSuccess(() -> Component.literal(yog.info()), false);
                    return 1;
                }))
                .then(DreamerCommand.node())
                .then(MotherCommand.node())
                .then(OldestCommand.node())
                .then(Commands.literal("record")
                        .executes(ctx -> record(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> record(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))));
    }

    /**
     * Casts a ray of 16 blocks from the player's eyes, with full partial tick and fluids ignored,
     * so water or lava in the way does not stop it. A ray that meets nothing has type MISS, so the
     * type must be checked before the cast.
     */
    private static int forge(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        HitResult hit = player.pick(16, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(Component.literal("Look at a block (the altar) within 16 blocks"));
            return 0;
        }
        BlockPos altar = ((BlockHitResult) hit).getBlockPos();
        // Whether the key can form at the looked-at block is decided entirely by
        // `OldOnes.forgeKey`; this method only reports its answer.
        boolean formed = OldOnes.forgeKey(player.serverLevel(), altar, player);
        source.sendSuccess(() -> Component.literal(formed
                ? "The Silver Key is forming over " + altar.toShortString()
                : "It couldn't form there"), false);
        return formed ? 1 : 0;
    }

    /** The eyeball nearest the command's position; only in the End of Times. */
    @Nullable
    private static VoidTerrain.Eyeball nearestEyeball(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // The eyeball layout exists only in the End of Times. Elsewhere the method returns null
        // after a failure that suggests the `/execute in` form.
        if (level.dimension() != com.pelnovex.binding.registry.ModDimensions.END_OF_TIMES) {
            source.sendFailure(Component.literal(
                    "Not in the End of Times (use: execute in binding:end_of_times positioned x y z run oldone ...)"));
            return null;
        }
        // Floor rather than an int cast gives the block column. For x = -0.5, the cast would give
        // 0 while floor gives -1.
        Vec3 at = source.getPosition();
        VoidTerrain.Eyeball best = null;
        // Starts at MAX_VALUE so any eyeball found wins. If the search finds none, the method
        // returns null without sending a message, and the caller returns 0 silently.
        double bestD = Double.MAX_VALUE;
        for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(
                (int) Math.floor(at.x), (int) Math.floor(at.z), VoidTerrain.seed(level.getSeed()), 1)) {
            // Compares squared distances, which keeps the order without a square root. On a tie,
            // the first eyeball listed stays.
            double d = e.center().distToCenterSqr(at);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Opens the Gate of the nearest eyeball without the ritual: rips its Eyes out and brings
     *  the Old One through. Refused if that Gate is already open. */
    private static int open(CommandSourceStack source) {
        VoidTerrain.Eyeball e = nearestEyeball(source);
        if (e == null) return 0;
        ServerLevel level = source.getLevel();
        // A non-null entry means this eyeball already has an open Gate, and a second boss would be
        // brought through at the same place.
        if (YogGates.at(level, e.key()) != null) {
            source.sendFailure(Component.literal("That eyeball's Gate is already open"));
            return 0;
        }
        // Assumes each eyeball has at least three sockets. Sockets 0–2 are emptied in turn.
        for (int k = 0; k < 3; k++) {
            BlockPos socket = e.sockets().get(k);
            BlockState state = level.getBlockState(socket);
            // A socket is only rewritten while it is still an EyeSocketBlock; setting EYE or PULL
            // on another block's state would throw. The rip is still recorded in EyeballData
            // either way, so the saved state counts all three Eyes as gone.
            if (state.getBlock() instanceof EyeSocketBlock) {
                level.setBlock(socket, state.setValue(EyeSocketBlock.EYE, false).setValue(EyeSocketBlock.PULL, 0), Block.UPDATE_ALL);
            }
            EyeballData.get(level).rip(e.key(), k);
        }
        // `getPlayer()` is null when the command runs from the console, and that null is passed on
        // to `open` as it is.
        YogSothothEntity yog = YogSothothEntity.open(level, e, source.getPlayer());
        source.sendSuccess(() -> Component.literal(String.format(
                "The Gate of the eyeball of region (%d, %d) opens: eyeball %s, home %.1f %.1f %.1f, gate %.1f %.1f %.1f (facing %.2f %.2f)",
                e.ri(), e.rj(), e.center().toShortString(),
                yog.home().x, yog.home().y, yog.home().z,
                yog.gateCentre().x, yog.gateCentre().y, yog.gateCentre().z, e.px(), e.pz())), false);
        return 1;
    }

    /** Rips the Eyes out of the nearest eyeball and shows its keyhole. */
    private static int empty(CommandSourceStack source) {
        // Uses the same emptying loop as `open`, but with no open-Gate check and no boss. It shows
        // the keyhole instead.
        VoidTerrain.Eyeball e = nearestEyeball(source);
        if (e == null) return 0;
        ServerLevel level = source.getLevel();
        for (int k = 0; k < 3; k++) {
            BlockPos socket = e.sockets().get(k);
            BlockState state = level.getBlockState(socket);
            if (state.getBlock() instanceof EyeSocketBlock) {
                level.setBlock(socket, state.setValue(EyeSocketBlock.EYE, false).setValue(EyeSocketBlock.PULL, 0), Block.UPDATE_ALL);
            }
            EyeballData.get(level).rip(e.key(), k);
        }
        KeyholeEntity.show(level, e);
        source.sendSuccess(() -> Component.literal("The eyeball of region (" + e.ri() + ", " + e.rj()
                + ") is empty: its keyhole is at " + String.format("%.1f %.1f %.1f",
                com.pelnovex.binding.oldone.yog.KeyholeEntity.spot(e).x,
                com.pelnovex.binding.oldone.yog.KeyholeEntity.spot(e).y + 3.0,
                com.pelnovex.binding.oldone.yog.KeyholeEntity.spot(e).z)), false);
        return 1;
    }

    /** Sets the Eyes back in the nearest eyeball. */
    private static int regrow(CommandSourceStack source) {
        // The block and data work of putting the Eyes back is left to `YogArena.regrow`.
        VoidTerrain.Eyeball e = nearestEyeball(source);
        if (e == null) return 0;
        com.pelnovex.binding.oldone.yog.YogArena.regrow(source.getLevel(), e);
        source.sendSuccess(() -> Component.literal("The eyeball of region (" + e.ri() + ", " + e.rj()
                + ") has its Eyes again"), false);
        return 1;
    }

    @Nullable
    private static YogSothothEntity nearest(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        YogSothothEntity best = null;
        // The starting bound caps the search at 256 blocks. A gatekeeper 300 blocks away has a
        // squared distance of 90000, which exceeds 65536, so it is never chosen. Only the source's
        // own level is searched, and removed entities are filtered out.
        double bestD = 256.0 * 256.0;
        for (YogSothothEntity yog : level.getEntities(OldOneEntities.YOG_SOTHOTH.get(), e -> !e.isRemoved())) {
            double d = yog.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = yog;
            }
        }
        // The failure is sent here so that every caller can just return 0 on null.
        if (best == null) {
            source.sendFailure(Component.literal("No Gate open within 256 blocks"));
        }
        return best;
    }

    /** Which Old Ones {@code player} has closed out, and how many times each. */
    private static int record(CommandSourceStack source, ServerPlayer player) {
        // The record is per server and keyed by player UUID, so it covers the player even while
        // offline.
        OldOneRecord record = OldOneRecord.get(source.getServer());
        net.minecraft.network.chat.MutableComponent line =
                Component.literal(player.getGameProfile().getName() + " has closed out:");
        boolean any = false;
        // Walks every OldOne in declaration order and lists only those with at least one win.
        for (OldOne one : OldOne.values()) {
            int wins = record.wins(player.getUUID(), one);
            if (wins > 0) {
                // The first entry is preceded by a space and later ones by a comma, for example
                // "Alex has closed out: A x2, B x1".
                line.append(any ? ", " : " ").append(Component.translatable(one.titleKey()))
                        .append(" x" + wins);
                any = true;
            }
        }
        // With no wins, the line reads "… has closed out: nothing yet".
        if (!any) {
            line.append(" nothing yet");
        }
        source.sendSuccess(() -> line, false);
        return 1;
    }
}
