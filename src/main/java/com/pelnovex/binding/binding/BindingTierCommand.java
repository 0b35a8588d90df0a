/*
 * Defines the /bindingtier command for sources with permission level 2 as one Brigadier tree. Each
 * executes lambda only reads its arguments, fills in defaults and calls a private handler. Each
 * handler reads or changes state held in TierKnowledge, Curses, CrownCurses and Held; only build
 * places blocks directly. Per-player handlers loop over the targets and report to the source once
 * per player, while slip reports once in total. The returned count becomes the command's result.
 */
package com.pelnovex.binding.binding;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.binding.crown.CrownCurses;
import com.pelnovex.binding.binding.crown.Held;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.fleshtier.HeartIdolBlock;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /bindingtier build [tier] - raises a charged, fuelled Binding Table of the given tier (default VII) ahead of the player.
 * /bindingtier unlock <players> <tier> | lock <players> [tier] - raises or lowers the tier of known bindings.
 * /bindingtier status [players] - known tier, Crowned curses and Old One falls (default: yourself).
 * /bindingtier reckon <players> - works out the known tier from advancements.
 * /bindingtier oldonefell <players> - acts as if an Old One fell near them.
 * /bindingtier slip <players> - makes those with Hourslip slip on the next tick.
 */
final class BindingTierCommand {
    private BindingTierCommand() {}

    /**
     * Tier arguments accept only 1 to 7, so handlers never see other values. build defaults to 7,
     * lock without a tier lowers to 1, and status without players targets the caller, which throws
     * for a source that is not a player.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bindingtier")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("build")
                        .executes(context -> build(context.getSource(), 7))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 7))
                                .executes(context -> build(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "tier")))))
                .then(Commands.literal("unlock")
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 7))
                                        .executes(context -> know(context.getSource(),
                                                EntityArgument.getPlayers(context, "players"),
                                                IntegerArgumentType.getInteger(context, "tier"), true)))))
                .then(Commands.literal("lock")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> know(context.getSource(),
                                        EntityArgument.getPlayers(context, "players"), 1, false))
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 7))
                                        .executes(context -> know(context.getSource(),
                                                EntityArgument.getPlayers(context, "players"),
                                                IntegerArgumentType.getInteger(context, "tier"), false)))))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource(),
                                List.of(context.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> status(context.getSource(),
                                        EntityArgument.getPlayers(context, "players")))))
                .then(Commands.literal("reckon")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> reckon(context.getSource(),
                                        EntityArgument.getPlayers(context, "players")))))
                .then(Commands.literal("oldonefell")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> fell(context.getSource(),
                                        EntityArgument.getPlayers(context, "players")))))
                .then(Commands.literal("slip")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(context -> slip(context.getSource(),
                                        EntityArgument.getPlayers(context, "players"))))));
    }

    /**
     * Returns 1 on success and throws through getPlayerOrException when run from a source that is
     * not a player.
     */
    private static int build(CommandSourceStack source, int tier) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Direction facing = player.getDirection();
        // The table's position is six blocks ahead in the player's horizontal facing.
        BlockPos table = player.blockPosition().relative(facing, 6);
        int reach = 4;

        // For each of the 9x9 columns around the table, five blocks from y 0 to 4 are set to air
        // and y -1 is floored with polished deepslate. That makes 9*9*6 = 486 block updates before
        // any part is placed.
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                for (int y = 0; y <= 4; y++) {
                    level.setBlock(table.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(table.offset(x, -1, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        for (BindingStructure.Part part : BindingStructure.PARTS) {
            // A lower-tier raising leaves out the parts that belong to higher tiers.
            if (part.tier() > tier) continue;
            BlockState state = part.block().get().defaultBlockState();
            // Any part with an AXIS property is stood upright, whatever its default orientation
            // is.
            if (state.hasProperty(BlockStateProperties.AXIS)) {
                state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
            }
            // Both idol kinds get CHARGE 4, so the raised table starts charged, as the command's
            // description promises.
            if (state.getBlock() instanceof TentacleIdolBlock) {
                state = state.setValue(TentacleIdolBlock.CHARGE, 4);
            }
            if (state.getBlock() instanceof HeartIdolBlock) {
                state = state.setValue(HeartIdolBlock.CHARGE, 4);
            }
            level.setBlock(table.offset(part.offset()), state, Block.UPDATE_ALL);
        }

        // The table goes in after its parts. Fuel slot 0 then gets 16 Sigilite only if the block
        // entity has the expected type; otherwise the table is left unfuelled without a message.
        level.setBlock(table, ModBlocks.BINDING_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(table) instanceof BindingTableBlockEntity be) {
            be.fuel().setItem(0, new ItemStack(ModItems.SIGILITE.get(), 16));
        }

        // The true flag also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("Built a Tier " + TableTier.numeral(tier)
                + " Binding Table at " + table.toShortString()
                + " (it wakes within a second)"), true);
        return 1;
    }

    /**
     * unlock keeps the higher of the old and new tiers and lock keeps the lower, so unlock never
     * lowers and lock never raises. Known 5, unlock 3 stays 5; known 5, lock 3 becomes 3. now is
     * read back after set, so the message shows what TierKnowledge holds. Returns the number of
     * targets.
     */
    private static int know(
            CommandSourceStack source, Collection<ServerPlayer> players, int tier, boolean unlock) {
        for (ServerPlayer player : players) {
            int had = TierKnowledge.known(player);
            TierKnowledge.set(player, unlock ? Math.max(had, tier) : Math.min(had, tier));
            int now = TierKnowledge.known(player);
            source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                    + " knows the bindings of Tier I to " + TableTier.numeral(now)
                    + " (was " + TableTier.numeral(had) + ")"), true);
        }
        return players.size();
    }

    /**
     * Sends one line per player, visible only to the caller because of the false flag. Each
     * Crowned curse is named at the level Curses reports for it.
     */
    private static int status(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            MutableComponent report = Component.literal(player.getGameProfile().getName()
                    + ": knows Tier I to " + TableTier.numeral(TierKnowledge.known(player))
                    + "; Crowned curses: ");
            List<Binding> crowned = CrownCurses.crowned(player);
            if (crowned.isEmpty()) {
                report.append("none");
            } else {
                for (int i = 0; i < crowned.size(); i++) {
                    if (i > 0) report.append(", ");
                    report.append(crowned.get(i).name(Curses.level(player, crowned.get(i))));
                }
            }
            // fallsWhenCursed returning Integer.MIN_VALUE is shown as none. Held.count() takes no
            // player, so every line repeats the same number.
            int fallsThen = CrownCurses.fallsWhenCursed(player);
            report.append("; Old One falls seen: " + CrownCurses.falls(player)
                    + " (counted when cursed: "
                    + (fallsThen == Integer.MIN_VALUE ? "none" : String.valueOf(fallsThen)) + ")"
                    + "; creatures held in time: " + Held.count());
            source.sendSuccess(() -> report, false);
        }
        return players.size();
    }

    private static int reckon(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // Replaces the stored tier with the one TierKnowledge.reckon works out, then reports
            // what is stored afterwards.
            TierKnowledge.reckon(player);
            source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                    + " (worked out from their advancements) knows Tier I to "
                    + TableTier.numeral(TierKnowledge.known(player))), true);
        }
        return players.size();
    }

    /**
     * Returns how many players pretendFallen reported as counted, not the number of targets.
     * Players for whom it returns false get the "no Crowned curse" line instead.
     */
    private static int fell(CommandSourceStack source, Collection<ServerPlayer> players) {
        int cursed = 0;
        for (ServerPlayer player : players) {
            boolean counted = CrownCurses.pretendFallen(player);
            if (counted) cursed++;
            source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                    + (counted
                    ? ": an Old One has fallen with them there"
                    + " - their Crowned curses break within five seconds"
                    : ": no Crowned curse on them")), true);
        }
        return cursed;
    }

    /**
     * Reports a single total rather than one line per player. count copies slipping because the
     * lambda needs an effectively final variable.
     */
    private static int slip(CommandSourceStack source, Collection<ServerPlayer> players) {
        int slipping = 0;
        for (ServerPlayer player : players) {
            if (CrownCurses.hurrySlip(player)) slipping++;
        }
        int count = slipping;
        source.sendSuccess(() -> Component.literal(count
                + " player(s) will slip on the next tick (only those with Hourslip on them)"), true);
        return slipping;
    }
}
