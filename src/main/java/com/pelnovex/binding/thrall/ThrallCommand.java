/*
 * Registers the /thrall summon command. Without an argument, execution goes straight to summon
 * with DILIGENT. With a word argument, the text is turned into a trait through ThrallTrait.byId,
 * and tab completion offers every trait id. summon then asks Thralls for a thrall beside the
 * calling player and reports the outcome.
 */
package com.pelnovex.binding.thrall;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /thrall summon [trait]} — summon a thrall for the calling player, op-only.
 * Left without an argument it's diligent; name a trait to pick another (suggestions
 * tab-complete the lot).
 */
final class ThrallCommand {

    private ThrallCommand() {}

    static void register(RegisterCommandsEvent event) {
        // LEVEL_GAMEMASTERS is permission level 2, so only operators see and run the whole tree.
        event.getDispatcher().register(Commands.literal("thrall")
                .requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("summon")
                        .executes(c -> summon(c.getSource(), ThrallTrait.DILIGENT))
                        .then(Commands.argument("trait", StringArgumentType.word())
                                .suggests((c, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(ThrallTrait.values()).map(ThrallTrait::id), builder))
                                .executes(c -> summon(c.getSource(),
                                        ThrallTrait.byId(StringArgumentType.getString(c, "trait")))))));
    }

    private static int summon(CommandSourceStack source, ThrallTrait trait) throws CommandSyntaxException {
        // Throws when the source is not a player, such as the server console. Brigadier reports
        // that as a command error.
        ServerPlayer player = source.getPlayerOrException();
        ThrallEntity thrall = Thralls.summon(player, trait);
        // Thralls.summon returning null means no thrall was made. Returning 0 marks the command as
        // failed.
        if (thrall == null) {
            source.sendFailure(Component.literal("Couldn't make a thrall here"));
            return 0;
        }
        // The trait name is shown in the trait's own color. Passing true also broadcasts the
        // message to other operators.
        source.sendSuccess(() -> Component.literal("A ")
                .append(Component.translatable(trait.nameKey()).withColor(trait.color()))
                .append(" thrall rises, yours to command"), true);
        return 1;
    }
}
