/*
 * Registers an operator-only `/body` command tree with `sever`, `eldritch` and `heal` branches,
 * each taking a target player. Tab suggestions come from `Limb` ids plus "random" and from
 * lowercased `Organ.Kind` names. Those suggestions do not restrict what can be typed, so each
 * executor matches the typed word against the same enums itself. On success an executor returns 1;
 * otherwise it sends a failure message and returns 0. `sever` and `eldritch` delegate to
 * `Severing` and `Organs`, while `heal` writes the body attachments directly and then calls
 * `Organs.sync`.
 */
package com.pelnovex.binding.blood;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.registry.ModAttachments;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for the body layer: severing limbs, growing eldritch organs
 * and restoring a whole body.
 */
public class BodyCommand {

    /**
     * The method is an instance method, so an instance of this class must be registered on the
     * event bus for the command to exist. The permission-level-2 check sits on the root literal
     * and therefore gates every subcommand.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // `StringArgumentType.word()` accepts a single unquoted token, so a limb or organ id
        // containing spaces could never be entered.
        event.getDispatcher().register(Commands.literal("body")
                .requires(source -> source.hasPermission(2))

                .then(Commands.literal("sever")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("limb", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                concat(java.util.Arrays.stream(Limb.values()).map(l -> l.id).toArray(String[]::new), "random"), builder))
                                        .executes(BodyCommand::sever))))

                .then(Commands.literal("eldritch")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("organ", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(Organ.Kind.values()).map(k -> k.name().toLowerCase(Locale.ROOT)), builder))
                                        .executes(BodyCommand::eldritch))))

                .then(Commands.literal("heal")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(BodyCommand::heal))));
    }

    /**
     * Builds a new array one slot longer with `extra` in the last slot; for example, ["a","b"]
     * plus "random" gives ["a","b","random"], and `first` itself is left unchanged.
     */
    private static String[] concat(String[] first, String extra) {
        String[] merged = java.util.Arrays.copyOf(first, first.length + 1);
        merged[first.length] = extra;
        return merged;
    }

    /**
     * "random" is tested before the enum lookup, so it works as a reserved word alongside the limb
     * ids; after either branch the method returns 1.
     */
    private static int sever(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String id = StringArgumentType.getString(ctx, "limb");
        if (id.equals("random")) {
            Severing.severRandom(target, null);
        } else {
            // Matching is exact and case-sensitive against `Limb.id`, and the first match wins; no
            // match yields null, which produces the "Unknown limb" failure.
            Limb limb = java.util.Arrays.stream(Limb.values()).filter(l -> l.id.equals(id)).findFirst().orElse(null);
            if (limb == null) {
                ctx.getSource().sendFailure(Component.literal("Unknown limb: " + id));
                return 0;
            }
            // Refusing a limb the player no longer has keeps `Severing.sever` from being asked to
            // cut something already gone.
            if (!Limbs.has(target, limb)) {
                ctx.getSource().sendFailure(Component.literal(target.getGameProfile().getName() + " has no " + id + " to lose"));
                return 0;
            }
            Severing.sever(target, limb, null);
        }
        return 1;
    }

    private static int eldritch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // Upper-casing with `Locale.ROOT` reverses the lowercasing done for suggestions, so
        // "heart" matches the constant named HEART whatever the server's default locale is.
        String name = StringArgumentType.getString(ctx, "organ").toUpperCase(Locale.ROOT);
        Organ.Kind kind = Arrays.stream(Organ.Kind.values()).filter(k -> k.name().equals(name)).findFirst().orElse(null);
        if (kind == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown organ: " + name.toLowerCase(Locale.ROOT)));
            return 0;
        }
        // A null result from `makeEldritch` is reported as every organ of that kind already being
        // eldritch.
        Organ grown = Organs.makeEldritch(target, kind);
        if (grown == null) {
            ctx.getSource().sendFailure(Component.literal("Every " + name.toLowerCase(Locale.ROOT) + " is eldritch already"));
            return 0;
        }
        // The returned organ's id has its underscores turned into spaces for the message, and
        // passing true also broadcasts the feedback to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Grew an eldritch " + grown.id.replace('_', ' ') + " in " + target.getGameProfile().getName()), true);
        return 1;
    }

    private static int heal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // Headlessness is read before `HEADLESS` is reset below, so the blindness removal depends
        // on the state from before the heal.
        boolean headless = Limbs.isHeadless(target);
        // All five body attachments are zeroed, which clears missing organs, eldritch organs,
        // missing limbs and both the heartless and headless states in one go.
        target.setData(ModAttachments.MISSING_ORGANS, 0);
        target.setData(ModAttachments.ELDRITCH_ORGANS, 0);
        target.setData(ModAttachments.MISSING_LIMBS, 0);
        target.setData(ModAttachments.HEARTLESS, 0);
        target.setData(ModAttachments.HEADLESS, 0);
        // Passing null releases any forced pose set on the player.
        target.setForcedPose(null);
        if (headless) {
            target.removeEffect(MobEffects.BLINDNESS);
        }
        // Syncing once after every write sends the client a single consistent state instead of
        // several partial ones.
        Organs.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " has a whole body again"), true);
        return 1;
    }
}
