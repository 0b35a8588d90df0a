/*
 * Builds a Brigadier "dark" subtree in which each literal branch calls a helper that drives part
 * of the Firstdark set on a player, position or entity, then reports the result to the command
 * source. Most player branches act on the executing player when no target is given, and on the
 * named player otherwise; "ready" accepts several players at once. The helpers return the value
 * Brigadier uses as the command result: the player count for ready, 0 for a refused step or a
 * non-living drowse target, and 1 otherwise. The recipes and text branches hand off to
 * FirstdarkChecks.
 */
package com.pelnovex.binding.spoils;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Test commands for the Firstdark set: reset cooldowns, force its powers, simulate landings and
 *  falls, call a star, drowse an entity, and run the recipe and text checks. */
final class FirstdarkCommand {
    private FirstdarkCommand() {}

    /**
     * Returns an unattached literal, so it is reachable only once it is added under a parent
     * command. getPlayerOrException throws a command error when the source is not a player, so the
     * console must name a target. Brigadier rejects a harm outside 1 to 16 or a fall height
     * outside 0 to 64 before any helper runs. The star and drowse branches have no form that falls
     * back to the executing player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("dark")
                .then(Commands.literal("ready")
                        .executes(c -> ready(c.getSource(), List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> ready(c.getSource(),
                                        EntityArgument.getPlayers(c, "players")))))
                .then(Commands.literal("info")
                        .executes(c -> info(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> info(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("start")
                        .executes(c -> start(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> start(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("step")
                        .executes(c -> step(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> step(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("land")
                        .then(Commands.argument("harm", FloatArgumentType.floatArg(1, 16))
                                .executes(c -> land(c.getSource(), c.getSource().getPlayerOrException(),
                                        FloatArgumentType.getFloat(c, "harm")))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> land(c.getSource(),
                                                EntityArgument.getPlayer(c, "player"),
                                                FloatArgumentType.getFloat(c, "harm"))))))
                .then(Commands.literal("fall")
                        .then(Commands.argument("blocks", FloatArgumentType.floatArg(0, 64))
                                .executes(c -> fall(c.getSource(),
                                        c.getSource().getPlayerOrException(),
                                        FloatArgumentType.getFloat(c, "blocks")))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> fall(c.getSource(),
                                                EntityArgument.getPlayer(c, "player"),
                                                FloatArgumentType.getFloat(c, "blocks"))))))
                .then(Commands.literal("star")
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> star(c.getSource(),
                                        Vec3Argument.getVec3(c, "pos")))))
                .then(Commands.literal("drowse")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> drowse(c.getSource(),
                                        EntityArgument.getEntity(c, "entity")))))
                .then(Commands.literal("song")
                        .executes(c -> song(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> song(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("recipes")
                        .executes(c -> FirstdarkChecks.recipes(c.getSource())))
                .then(Commands.literal("text")
                        .executes(c -> FirstdarkChecks.text(c.getSource())));
    }

    /**
     * Calls FirstdarkPowers.reset on each selected player and returns the number of players. The
     * true flag on sendSuccess also reports the message to other operators and the log.
     */
    private static int ready(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (var player : players) {
            FirstdarkPowers.reset(player);
        }
        source.sendSuccess(() -> Component.literal("The Start and the Starcaller's star are ready for "
                + players.size() + " player(s)"), true);
        return players.size();
    }

    /**
     * Assembles a one-line status for the player and shows it only to the caller, because the flag
     * on sendSuccess is false.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        long now = player.level().getGameTime();
        StringBuilder sb = new StringBuilder(player.getGameProfile().getName())
                .append(": firstdark ").append(SpoilArmorItem.worn(player, Spoil.FIRSTDARK)).append("/4 (");
        // The slot order is fixed, so each position is the first letter of the type name or '-': a
        // player missing only boots reads "hcl-".
        for (ArmorItem.Type type : new ArmorItem.Type[]{
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            sb.append(FirstdarkPowers.wearing(player, type) ? type.getName().charAt(0) : '-');
        }
        // Both values are ticks remaining until the stored game time; zero or less is shown as
        // ready.
        long start = FirstdarkPowers.startAt(player) - now;
        long star = FirstdarkArms.starAt(player) - now;
        // Adding 19 before dividing by 20 rounds up to whole seconds: 21 ticks gives 40 / 20 = 2
        // s, and 20 ticks gives 39 / 20 = 1 s.
        sb.append(") | start ").append(start > 0 ? "in " + (start + 19) / 20 + " s" : "ready")
                .append(" | star ").append(star > 0 ? "in " + (star + 19) / 20 + " s" : "ready")
                .append(" | hp ").append(String.format("%.1f/%.1f", player.getHealth(), player.getMaxHealth()))
                // Above half health
                .append(player.getHealth() > player.getMaxHealth() * 0.5f ? " (deep: blows cut, mending)" : "")
                .append(" | fall ").append(String.format("%.1f", player.fallDistance))
                .append(" | levity rests ").append(java.lang.Math.round(
                        player.getCooldowns().getCooldownPercent(SpoilsItems.LEVITY.get(), 0.0f) * 100))
                .append('%');
        MobEffectInstance drowsy = player.getEffect(Drowsy.EFFECT);
        // Effect amplifiers start at 0, so 1 is added to show level 1 for amplifier 0.
        if (drowsy != null) sb.append(" | drowsy ").append(drowsy.getAmplifier() + 1);
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * Reports success whatever FirstdarkPowers.start does, so the message does not confirm that
     * the power fired.
     */
    private static int start(CommandSourceStack source, ServerPlayer player) {
        FirstdarkPowers.start(player, null);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " starts awake"), false);
        return 1;
    }

    private static int step(CommandSourceStack source, ServerPlayer player) {
        // Returns 0 when starStep refuses, so a command block or an execute chain sees the
        // failure.
        boolean stepped = FirstdarkPowers.starStep(player, true);
        source.sendSuccess(() -> Component.literal(stepped
                ? player.getGameProfile().getName() + " steps off a star"
                : player.getGameProfile().getName() + " can't step now (no Firstdark leggings, or just stepped)"), false);
        return stepped ? 1 : 0;
    }

    /**
     * Passes the harm argument, already limited to 1 to 16, straight to FirstdarkPowers.landing.
     */
    private static int land(CommandSourceStack source, ServerPlayer player, float harm) {
        FirstdarkPowers.landing(player, harm);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                + " lands like a falling star (" + harm + ")"), false);
        return 1;
    }

    /** Simulates landing from the given height on the block under the player (or plain fall damage
     *  over air) and reports the health before and after. */
    private static int fall(CommandSourceStack source, ServerPlayer player, float blocks) {
        // Health is read first so the message can show how much the landing took.
        float before = player.getHealth();
        // Setting fallDistance makes the player's state match a real fall of that height for any
        // code that reads it during the landing.
        player.fallDistance = blocks;
        BlockPos on = player.getOnPos();
        BlockState ground = player.level().getBlockState(on);
        // Over air, fall damage is applied directly with a multiplier of 1. Otherwise the block's
        // fallOn runs, so blocks that change fall damage, such as hay bales, act as they would on
        // a real landing.
        if (ground.isAir()) {
            player.causeFallDamage(blocks, 1.0f, player.damageSources().fall());
        } else {
            ground.getBlock().fallOn(player.level(), ground, on, player, blocks);
        }
        // Clears the simulated distance so it does not add to the player's next real landing.
        player.resetFallDistance();
        float after = player.getHealth();
        // The label comes from the block that was read before the landing: "the ground" over air,
        // or otherwise the registry path, such as "hay_block".
        String what = ground.isAir() ? "the ground" : BuiltInRegistries.BLOCK.getKey(ground.getBlock()).getPath();
        source.sendSuccess(() -> Component.literal(String.format(
                "%s lands from %.1f blocks on %s: health %.1f -> %.1f",
                player.getGameProfile().getName(), blocks, what, before, after)), false);
        return 1;
    }

    /**
     * getPlayer gives null when the source is not a player, so a star called from the console or a
     * command block reaches CalledStarEntity.call with no caller.
     */
    private static int star(CommandSourceStack source, Vec3 at) {
        CalledStarEntity.call(source.getLevel(), source.getPlayer(), at);
        source.sendSuccess(() -> Component.literal(String.format(
                "A star is called down on %.1f %.1f %.1f", at.x, at.y, at.z)), false);
        return 1;
    }

    /** Drowses a living entity and reports whether it is awake, drowsy, or asleep, and for how long. */
    private static int drowse(CommandSourceStack source, Entity entity) {
        // Rejects entities that are not living, and any entity whose level is not a ServerLevel,
        // before FirstdarkArms.drowse is called.
        if (!(entity instanceof LivingEntity living)
                || !(entity.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Only something living drowses"));
            return 0;
        }
        FirstdarkArms.drowse(level, living);
        // The effect is read after drowse runs, so the report shows the resulting state; no effect
        // is shown as awake.
        MobEffectInstance now = living.getEffect(Drowsy.EFFECT);
        // Sleep is checked before the amplifier, so an asleep entity shows only its remaining
        // ticks.
        source.sendSuccess(() -> Component.literal(entity.getName().getString() + ": "
                + (now == null ? "awake"
                        : Drowsy.asleep(living)
                                ? "asleep (" + now.getDuration() + " ticks)"
                                : "drowsy " + (now.getAmplifier() + 1) + " (" + now.getDuration() + " ticks)")), false);
        return 1;
    }

    /**
     * Always returns 1 and reports that the song sounds, whatever FirstdarkPowers.song did.
     */
    private static int song(CommandSourceStack source, ServerPlayer player) {
        FirstdarkPowers.song(player, true);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + "'s song sounds"), false);
        return 1;
    }
}
