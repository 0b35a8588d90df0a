/*
 * Builds a Brigadier subtree of test switches for the Old One fight. The switches open or leave a
 * Sunken Hall, give the heart item, force the fight's phases, attacks, eye, sinks and cord cuts,
 * strike parts or break blocks as a player, pause the boss and report its state. Every switch that
 * acts on the boss first resolves it through find, which sends its own refusal and yields null
 * when it can't pick one. Each executor returns 1 when something happened and 0 otherwise. The
 * cut, strike and breakBlock helpers hold the longer branches, and partIndex turns the part names
 * offered by PART_NAMES into indexes into the boss's parts array.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.registry.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /oldone} — console hooks for the fight.
 *
 * <p>Switches that act on an Old One pick it with {@link #find}: the one fighting in the hall
 * the command is run inside, else the only one dreaming; otherwise the command is refused.
 */
public final class DreamerCommand {
    private DreamerCommand() {}

    /** Builds the {@code hall} subtree; caller registers it under the mod's literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Every branch hangs off one "hall" literal and runs independently of the others; none
        // shares state beyond what the called game classes keep.
        return Commands.literal("hall")
            .then(Commands.literal("open").executes(c -> {
                // getPlayerOrException throws a CommandSyntaxException when the source is not a
                // player, such as the server console, so this switch only works for players.
                ServerPlayer player = c.getSource().getPlayerOrException();
                // The player's current dimension is checked first, so opening is refused from
                // inside a hall instead of nesting one hall in another.
                if (SunkenHall.isHall(player.level())) {
                    c.getSource().sendFailure(Component.literal("Already in a Sunken Hall"));
                    return 0;
                }
                Drowning.open(player);
                c.getSource().sendSuccess(
                    () -> Component.literal("A hall is being dreamt; you sink into it"), false);
                return 1;
            }))
            .then(Commands.literal("heart").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                ItemStack heart = new ItemStack(ModItems.HEART_OF_THE_MAW.get());
                // When the inventory can't take the whole stack, add returns false and the stack
                // is dropped at the player instead, so the item is not lost.
                if (!player.getInventory().add(heart)) player.drop(heart, false);
                c.getSource().sendSuccess(() -> Component.literal(
                    "Gave " + player.getGameProfile().getName() + " the Heart of the Maw"), false);
                return 1;
            }))
            .then(Commands.literal("phase")
                .then(Commands.argument("phase", IntegerArgumentType.integer(1, 3))
                    .executes(c -> {
                        // A null result means find has already sent the reason to the source, so
                        // the branch only returns 0; the later boss switches rely on the same
                        // rule.
                        DreamerEntity dreamer = find(c.getSource());
                        if (dreamer == null) return 0;
                        // The argument bounds of 1 to 3 are enforced by the parser, so forcePhase
                        // only receives those values from here. The reply then reads phase() and
                        // the health back after the call, so it shows what the entity actually
                        // holds.
                        dreamer.forcePhase(IntegerArgumentType.getInteger(c, "phase"));
                        c.getSource().sendSuccess(() -> Component.literal(
                            String.format("The Old One is in phase %d (health %.0f)",
                                dreamer.phase(), dreamer.getHealth())), false);
                        return 1;
                    })))
            .then(Commands.literal("attack")
                .then(Commands.argument("attack", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        new String[]{"slam", "sweep", "lullaby", "grasp", "dreamed", "flood"}, b))
                    .executes(c -> {
                        DreamerEntity dreamer = find(c.getSource());
                        if (dreamer == null) return 0;
                        String name = StringArgumentType.getString(c, "attack");
                        boolean done = dreamer.forceAttack(name);
                        c.getSource().sendSuccess(() -> Component.literal(done
                            ? "The Old One: " + name
                            : "The Old One can't " + name + " now (not fighting, nobody in its hall,"
                                + " or no such attack)"), false);
                        return done ? 1 : 0;
                    })))
            .then(Commands.literal("cut")
                .executes(c -> cut(c.getSource(), 1))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 6))
                    .executes(c -> cut(c.getSource(),
                        IntegerArgumentType.getInteger(c, "n")))))
            .then(Commands.literal("loud")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("loudness",
                            FloatArgumentType.floatArg(0.0F, 100.0F))
                        .executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            float value = FloatArgumentType.getFloat(c, "loudness");
                            // Loudness is bounded to 0–100 by the parser, and the reply reads
                            // Loudness.of afterwards, so it reports the stored value rather than
                            // the typed one.
                            Loudness.set(player, value);
                            c.getSource().sendSuccess(() -> Component.literal(
                                String.format("%s's loudness: %.0f", player.getGameProfile().getName(),
                                    Loudness.of(player))), false);
                            return 1;
                        }))))
            .then(Commands.literal("lucid").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                Lucid.begin(player);
                c.getSource().sendSuccess(() -> Component.literal(
                    player.getGameProfile().getName() + " is lucid"), false);
                return 1;
            }))
            .then(Commands.literal("win").executes(c -> {
                DreamerEntity dreamer = find(c.getSource());
                if (dreamer == null) return 0;
                dreamer.win();
                c.getSource().sendSuccess(() -> Component.literal(
                    "The Old One is going back to sleep"), false);
                return 1;
            }))
            .then(Commands.literal("drown").executes(c -> {
                DreamerEntity dreamer = find(c.getSource());
                if (dreamer == null) return 0;
                dreamer.forceDrown();
                c.getSource().sendSuccess(() -> Component.literal(
                    "The water is filling the hall"), false);
                return 1;
            }))
            .then(Commands.literal("withdraw").executes(c -> {
                DreamerEntity dreamer = find(c.getSource());
                if (dreamer == null) return 0;
                // The cast holds because commands run on the server, where the boss lives in a
                // ServerLevel.
                dreamer.withdraw((ServerLevel) dreamer.level());
                c.getSource().sendSuccess(() -> Component.literal("The Old One withdraws"), false);
                return 1;
            }))
            // Takes the running player out of the hall and back the way they came.
            .then(Commands.literal("leave").executes(c -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                if (!SunkenHall.isHall(player.level())) {
                    c.getSource().sendFailure(Component.literal("Not in a Sunken Hall"));
                    return 0;
                }
                // The player's loudness record is cleared before WayBack moves them out, and the
                // message key is handed on for WayBack to show.
                Loudness.forget(player);
                WayBack.send(player, "message.binding.dreamer.claw_up");
                return 1;
            }))
            .then(Commands.literal("eye")
                .then(Commands.argument("how", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        new String[]{"open", "shut"}, b))
                    .executes(c -> {
                        DreamerEntity dreamer = find(c.getSource());
                        if (dreamer == null) return 0;
                        // Only the exact word "open" opens the eye; any other word, typos
                        // included, shuts it.
                        boolean open = StringArgumentType.getString(c, "how").equals("open");
                        dreamer.forceEye(open);
                        c.getSource().sendSuccess(() -> Component.literal(
                            open ? "Its great eye opens" : "Its great eye shuts"), false);
                        return 1;
                    })))
            .then(Commands.literal("sink")
                .then(Commands.argument("n",
                        IntegerArgumentType.integer(0, DreamerShape.LESSERS - 1))
                    .executes(c -> {
                        DreamerEntity dreamer = find(c.getSource());
                        if (dreamer == null) return 0;
                        int n = IntegerArgumentType.getInteger(c, "n");
                        boolean done = dreamer.forceSink(n);
                        c.getSource().sendSuccess(() -> Component.literal(done
                            ? "Lesser tentacle " + n + " sinks away"
                            : "Lesser tentacle " + n + " isn't up"), false);
                        return done ? 1 : 0;
                    })))
            // Strike a named part by hand as the running player or a given one.
            .then(Commands.literal("strike")
                .then(Commands.argument("part", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(PART_NAMES, b))
                    .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F, 1000.0F))
                        .executes(c -> strike(c.getSource(),
                            StringArgumentType.getString(c, "part"),
                            FloatArgumentType.getFloat(c, "amount"),
                            c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(c -> strike(c.getSource(),
                                StringArgumentType.getString(c, "part"),
                                FloatArgumentType.getFloat(c, "amount"),
                                EntityArgument.getPlayer(c, "player")))))))
            // Break the block at a position as the running player or a given one.
            .then(Commands.literal("break")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> breakBlock(c.getSource(),
                        BlockPosArgument.getBlockPos(c, "pos"),
                        c.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> breakBlock(c.getSource(),
                            BlockPosArgument.getBlockPos(c, "pos"),
                            EntityArgument.getPlayer(c, "player"))))))
            .then(Commands.literal("pause").executes(c -> {
                DreamerEntity dreamer = find(c.getSource());
                if (dreamer == null) return 0;
                // This toggles rather than sets, so running it twice restores the previous state.
                dreamer.paused = !dreamer.paused;
                c.getSource().sendSuccess(() -> Component.literal(dreamer.paused
                    ? "The Old One holds still (no attacks of its own)"
                    : "The Old One dreams on"), false);
                return 1;
            }))
            .then(Commands.literal("info").executes(c -> {
                DreamerEntity dreamer = find(c.getSource());
                if (dreamer == null) return 0;
                // The Old One's own report, then one line per cord knot in its hall.
                StringBuilder sb = new StringBuilder(dreamer.info());
                ServerLevel warzone = (ServerLevel) dreamer.level();
                // Knots are gathered from the box of this boss's own hall only, each adding an
                // indented line.
                for (DreamCordEntity cord : warzone.getEntitiesOfClass(
                        DreamCordEntity.class, SunkenHall.box(dreamer.hall()))) sb.append("\n  ").append(cord.describe());
                // Players in this hall who are rising in the bubble column.
                for (ServerPlayer inHall : warzone.players()) {
                    // A dimension can hold several arenas, so players are compared by arena index
                    // and those in other halls are skipped.
                    if (SunkenHall.arenaAt(inHall.position()) != dreamer.hall()) continue;
                    int rising = DreamerEvents.rising(inHall);
                    // Only players with a positive rising count are listed.
                    if (rising > 0) sb.append(String.format("\n  %s is rising in the column of bubbles"
                        + " (%d ticks)", inHall.getGameProfile().getName(), rising));
                }
                // All lines go out as one message separated by newlines.
                c.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                return 1;
            }));
    }

    /**
     * Walks cord slots 0 to 5 in order and calls cordCut on each slot whose cut(i) is false,
     * stopping once n have been done. Example: slots 0 and 2 already cut and n=2 → slots 1 and 3
     * are cut, done=2. With all six already cut nothing happens and 0 is returned. getPlayer gives
     * null for a non-player source, and that null is passed to cordCut as the cutter.
     */
    private static int cut(CommandSourceStack source, int n) throws CommandSyntaxException {
        DreamerEntity dreamer = find(source);
        if (dreamer == null) return 0;
        ServerPlayer by = source.getPlayer();
        int done = 0;
        for (int i = 0; i < 6 && done < n; i++) {
            if (!dreamer.cut(i)) { dreamer.cordCut(i, by); done++; }
        }
        // This is a final copy of the count so the reply lambda can capture it.
        int cut = done;
        source.sendSuccess(() -> Component.literal(String.format(
            "Cut %d cord(s): %d/6 cut, health %.0f",
            cut, dreamer.cutCount(), dreamer.getHealth())), false);
        // The number actually cut is returned, from 0 to n, and is what the command reports.
        return done;
    }

    /** {@code eye, skin, arm0, arm1, lesser0.., lesserskin0..}. */
    private static final String[] PART_NAMES = partNames();

    /**
     * Lays out the suggestion names as four fixed names, then lesser0 to lesserN-1, then
     * lesserskin0 to lesserskinN-1. If LESSERS were 8, the array would hold 4 + 16 = 20 names,
     * with lesser0 at 4 and lesserskin0 at 12.
     */
    private static String[] partNames() {
        String[] names = new String[4 + 2 * DreamerShape.LESSERS];
        names[0] = "eye"; names[1] = "skin"; names[2] = "arm0"; names[3] = "arm1";
        for (int n = 0; n < DreamerShape.LESSERS; n++) {
            names[4 + n] = "lesser" + n;
            names[4 + DreamerShape.LESSERS + n] = "lesserskin" + n;
        }
        return names;
    }

    /**
     * Maps a part name to its index in the boss's parts array, or -1 when the name is unknown. The
     * fixed names map directly: eye→0, skin→3, arm0→P_ARM+2, arm1→P_ARM+6.
     */
    private static int partIndex(String part) {
        if (part.equals("eye")) return 0;
        if (part.equals("skin")) return 3;
        if (part.equals("arm0")) return DreamerEntity.P_ARM + 2;
        if (part.equals("arm1")) return DreamerEntity.P_ARM + 4 + 2;
        // "lesserskin" is tested first because every such name also starts with "lesser".
        boolean skin = part.startsWith("lesserskin");
        if (!skin && !part.startsWith("lesser")) return -1;
        int n;
        // The offsets 10 and 6 are the lengths of "lesserskin" and "lesser". Example:
        // "lesserskin2" parses n=2 and gives P_LESSER+5; "lesser3" gives 9. A bare "lesser" parses
        // an empty suffix, which throws, so it yields -1.
        try { n = Integer.parseInt(part.substring(skin ? 10 : 6)); }
        catch (NumberFormatException e) { return -1; }
        // Numbers outside 0 to LESSERS-1 are refused here as well, and the caller checks the
        // result against the parts array.
        if (n < 0 || n >= DreamerShape.LESSERS) return -1;
        return skin ? DreamerEntity.P_LESSER + n * 2 + 1 : 6 + n;
    }

    /** Hits a named part for {@code amount} as a player attack by {@code by}. */
    private static int strike(CommandSourceStack source, String part, float amount, ServerPlayer by) {
        DreamerEntity dreamer = find(source);
        if (dreamer == null) return 0;
        int which = partIndex(part);
        // Bounding by the real parts array length keeps a computed index from reaching past it.
        if (which < 0 || which >= dreamer.getParts().length) {
            source.sendFailure(Component.literal(
                "No such part: eye, skin, lesser0..7, lesserskin0..7, arm0 or arm1"));
            return 0;
        }
        // Health is read before the hit so the reply can show the before and after values.
        float before = dreamer.getHealth();
        // The hit uses a player-attack damage source from by, so the part handles it as that
        // player's melee hit.
        boolean hurt = dreamer.getParts()[which].hurt(by.damageSources().playerAttack(by), amount);
        source.sendSuccess(() -> Component.literal(String.format(
            "%s struck its %s for %.1f: %s (health %.1f -> %.1f)",
            by.getGameProfile().getName(), part, amount, hurt ? "it felt it" : "nothing",
            before, dreamer.getHealth())), false);
        return hurt ? 1 : 0;
    }

    /**
     * {@code by} breaks whatever block is at {@code pos} through its own game mode, and the
     * result is reported.
     */
    private static int breakBlock(CommandSourceStack source, BlockPos pos, ServerPlayer by) {
        // The block's name is read before destroying it, because after a successful break the
        // position holds a different block.
        String what = by.serverLevel().getBlockState(pos).getBlock().getName().getString();
        // destroyBlock returns false when the game mode refuses the break, and that result becomes
        // the command's result.
        boolean broken = by.gameMode.destroyBlock(pos);
        source.sendSuccess(() -> Component.literal(by.getGameProfile().getName()
            + (broken ? " broke the " : " couldn't break the ")
            + what + " at " + pos.toShortString()), false);
        return broken ? 1 : 0;
    }

    /**
     * The Old One a switch acts on: the one fighting in the hall this command is run inside
     * (walk an executing source there with {@code /execute in binding:sunken_hall positioned x y z run ...}),
     * else the only one dreaming. None dreaming anywhere, or more than one, fails with a refusal.
     */
    @Nullable
    private static DreamerEntity find(CommandSourceStack source) {
        // The source position only matters inside a hall dimension. arenaAt gives a negative index
        // outside every arena, and then no lookup is made.
        if (SunkenHall.isHall(source.getLevel())) {
            int k = SunkenHall.arenaAt(source.getPosition());
            DreamerEntity inHall = k < 0 ? null : DreamerEntity.fighting(source.getServer(), k);
            // When no boss is fighting in that arena, the search falls back to the global list
            // rather than failing.
            if (inHall != null) return inHall;
        }
        List<DreamerEntity> all = DreamerEntity.all();
        // Only a list of exactly one is accepted. Zero or several bosses send the matching refusal
        // and return null.
        if (all.size() == 1) return all.get(0);
        source.sendFailure(Component.literal(all.isEmpty()
            ? "No Old One is dreaming anywhere (/oldone hall open)"
            : "More than one hall is dreaming (" + all.size() + "): run it in the one you mean"
                + " (execute in binding:sunken_hall positioned x y z run ...)"));
        return null;
    }
}
