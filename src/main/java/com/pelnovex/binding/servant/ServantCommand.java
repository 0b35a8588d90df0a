/*
 * Builds the op-level /servant command tree and runs each branch against the Servant's state. The
 * eyeling and voidwing branches summon for the caller or a named player through ServantSummons and
 * report success or failure. list and clear act only on the caller: they read the owner record in
 * Familiars and scan every level for owned Voidwings, and list also reads the caller's whistles.
 * Summons return 0 or 1 as the command result, while list and clear return a familiar count.
 */
package com.pelnovex.binding.servant;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /servant} — op-only commands to summon, list and clear a player's familiars.
 */
final class ServantCommand {
    private ServantCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        // Permission level 2 is the usual op level for cheat commands; without a player argument
        // the source itself must be a player, otherwise getPlayerOrException throws and the
        // command fails with an error.
        event.getDispatcher().register(Commands.literal("servant")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("eyeling")
                        .executes(context -> eyeling(context.getSource(),
                                context.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> eyeling(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("voidwing")
                        .executes(context -> voidwing(context.getSource(),
                                context.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> voidwing(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.literal("clear")
                        .executes(context -> clear(context.getSource()))));
    }

    private static int eyeling(CommandSourceStack source, ServerPlayer owner) {
        // Aims the summon at the owner's own level and block position; a false result yields 0,
        // which marks the command as failed.
        if (!ServantSummons.callEyeling(owner.serverLevel(), owner.blockPosition(), owner)) {
            source.sendFailure(Component.literal("There's no room over you for it to open"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("An Eyeling has opened over "
                + owner.getGameProfile().getName()), true);
        return 1;
    }

    private static int voidwing(CommandSourceStack source, ServerPlayer owner) {
        // Same flow as eyeling, through callVoidwing.
        if (!ServantSummons.callVoidwing(owner.serverLevel(), owner.blockPosition(), owner)) {
            source.sendFailure(Component.literal("There's no room for it within 6 blocks"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("A Voidwing is coming down to "
                + owner.getGameProfile().getName()), true);
        return 1;
    }

    // Reports the caller's Eyeling, their Voidwings in every level and the whistles in their
    // inventory; returns how many familiars were found.
    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int found = 0;

        // eyelingId is null when the caller has no record, and find is given it as is.
        UUID eyelingId = Familiars.get(source.getServer()).eyelingOf(player.getUUID());
        EyelingEntity eyeling = EyelingEntity.find(source.getServer(), eyelingId);
        String line;
        // Three cases. With no record it shows none. With a record whose entity isn't loaded, only
        // the id is shown. A loaded Eyeling shows position, health and mode, plus its distance
        // when it is in the caller's level; for example 12.7 blocks shows as "12 blocks off".
        if (eyelingId == null) {
            line = "none";
        } else if (eyeling == null) {
            line = "yours, but not loaded anywhere (" + eyelingId + ")";
        } else {
            line = where(eyeling.level().dimension().location().toString(), eyeling.getX(), eyeling.getY(), eyeling.getZ())
                    + ", " + health(eyeling.getHealth(), eyeling.getMaxHealth())
                    + ", " + (eyeling.staying() ? "staying" : "following")
                    + (eyeling.level() == player.level()
                        ? ", " + Mth.floor(eyeling.distanceTo(player)) + " blocks off" : "");
        }
        // An effectively final copy, which the sendSuccess lambda needs because line is assigned
        // in several branches.
        String eyelingLine = line;
        source.sendSuccess(() -> Component.literal("Eyeling: " + eyelingLine), false);

        // getEntities returns loaded entities only, so Voidwings in unloaded chunks are neither
        // shown nor counted.
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (VoidwingEntity wing : level.getEntities(ServantEntities.VOIDWING.get(),
                    wing -> wing.isOwnedBy(player))) {
                String wingLine = "Voidwing" + (wing.hasCustomName()
                        ? " \"" + wing.getName().getString() + "\"" : "") + ": "
                        + where(level.dimension().location().toString(), wing.getX(), wing.getY(), wing.getZ())
                        + ", " + health(wing.getHealth(), wing.getMaxHealth())
                        + (wing.hasPassenger(player) ? ", carrying you" : "");
                source.sendSuccess(() -> Component.literal(wingLine), false);
                found++;
            }
        }

        // Walks every slot of the inventory container, armor and offhand included, numbered as the
        // container numbers them.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ServantItems.VOIDWING_WHISTLE.get())) {
                continue;
            }
            FoldedWing folded = stack.get(ServantComponents.FOLDED.get());
            String whistleLine = "Whistle in slot " + slot + ": " + (folded == null ? "empty"
                    : "holds " + folded.name().map(Component::getString).orElse("a Voidwing")
                    + ", " + health(folded.health(), folded.maxHealth()));
            source.sendSuccess(() -> Component.literal(whistleLine), false);
            // Empty whistles are reported but not counted.
            if (folded != null) {
                found++;
            }
        }

        int total = found;
        // A recorded Eyeling counts even when it isn't loaded; for example a record, two loaded
        // Voidwings and one full whistle return 4.
        return total + (eyelingId == null ? 0 : 1);
    }

    private static int clear(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        int cleared = 0;

        // The Familiars entry is cleared below whatever of returned, so an id with no Eyeling
        // found is dropped too.
        EyelingEntity eyeling = EyelingEntity.of(player);
        if (eyeling != null) {
            eyeling.goBack();
        }
        Familiars.get(source.getServer()).setEyeling(player.getUUID(), null);

        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (VoidwingEntity wing : level.getEntities(ServantEntities.VOIDWING.get(),
                    wing -> wing.isOwnedBy(player))) {
                // Passengers, the owner included, are put off first so nobody is left riding a
                // removed entity.
                wing.ejectPassengers();
                wing.discard();
                cleared++;
            }
        }
        // An effectively final copy for the message lambda; folded Voidwings in whistles are
        // neither touched nor counted.
        int total = cleared;
        source.sendSuccess(() -> Component.literal("Gone: "
                + (eyeling == null ? "" : "your Eyeling, ") + total + " Voidwing(s)"), true);
        return total + (eyeling == null ? 0 : 1);
    }

    private static String where(String dimension, double x, double y, double z) {
        // Floors toward negative infinity, so x = -0.5 prints as -1.
        return dimension + " " + Mth.floor(x) + " " + Mth.floor(y) + " " + Mth.floor(z);
    }

    private static String health(float health, float max) {
        // Rounds both values up, so 7.2 of 20 prints as "8/20 health" and a wing at 0.4 still
        // shows 1.
        return Mth.ceil(health) + "/" + Mth.ceil(max) + " health";
    }
}
