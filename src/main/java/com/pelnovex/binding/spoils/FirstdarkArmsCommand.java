package com.pelnovex.binding.spoils;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /darkarms} — drives the Firstdark arms from chat: flip a split, fling
 * a crescent, loose a Starcaller, test a leap, and read the numbers back.
 *
 * <p>Op-only: it reads player state and fires the abilities through the same
 * static entry points the items use.
 */
final class FirstdarkArmsCommand {

    private FirstdarkArmsCommand() {}

    /**
     * Every branch needs permission level 2. Where the player argument is optional, leaving it out
     * targets the source's own player, and getPlayerOrException fails the command for a source
     * with no player, such as the console.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("darkarms")
                .requires(s -> s.hasPermission(2))
                // /darkarms ready <players?> — reset the powers, the lift timer
                // and the Levity and Slumber cooldowns for them.
                .then(Commands.literal("ready")
                        .executes(c -> ready(c.getSource(), List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(c -> ready(c.getSource(), EntityArgument.getPlayers(c, "players")))))
                // /darkarms info <player?> — one line of everything: the split
                // state, the blow, both timers, the cooldowns, health and Drowsy
                .then(Commands.literal("info")
                        .executes(c -> info(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> info(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                // /darkarms split <player?> — toggle the Slumber's split
                .then(Commands.literal("split")
                        .executes(c -> split(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> split(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                // /darkarms swing <player> <half> [<target>] — a swing of one
                // half; with a target, the hit it lands is reported
                .then(Commands.literal("swing")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("half", StringArgumentType.word())
                                        .executes(c -> swing(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                StringArgumentType.getString(c, "half"), null))
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .executes(c -> swing(c.getSource(),
                                                        EntityArgument.getPlayer(c, "player"),
                                                        StringArgumentType.getString(c, "half"),
                                                        EntityArgument.getEntity(c, "target")))))))
                // /darkarms slash <player> <half> — fling a crescent directly
                .then(Commands.literal("slash")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("half", StringArgumentType.word())
                                        .executes(c -> slash(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                StringArgumentType.getString(c, "half"))))))
                // /darkarms loose <player> <ticks> — release a drawn Starcaller
                // at a chosen point, and report the phase it fired
                .then(Commands.literal("loose")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 400))
                                        .executes(c -> loose(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                IntegerArgumentType.getInteger(c, "ticks"))))))
                // /darkarms leap <player> <blocks> — test a leap of the given
                // height and report the slam and the health change.
                .then(Commands.literal("leap")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("blocks", FloatArgumentType.floatArg(0.0F, 64.0F))
                                        .executes(c -> leap(c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                FloatArgumentType.getFloat(c, "blocks"))))))
                // /darkarms text — print the arms' text keys as they resolve, and
                // count the ones that came back as the raw key.
                .then(Commands.literal("text")
                        .executes(c -> text(c.getSource()))));
    }

    /**
     * The profile name, not the display name, so the output shows the account name even when the
     * player has been renamed.
     */
    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    private static int ready(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // The lift key has to be removed before syncLift, so the client is sent the cleared
            // timer rather than the old one.
            FirstdarkPowers.reset(player);
            player.getPersistentData().remove("binding_levity_lift");
            FirstdarkArms.syncLift(player);
            player.getCooldowns().removeCooldown(SpoilsItems.LEVITY.get());
            player.getCooldowns().removeCooldown(SpoilsItems.SLUMBER.get());
        }
        // Passing true logs the reset to other ops, unlike the read-only subcommands, which pass
        // false.
        source.sendSuccess(() -> Component.literal("The star, the lift, the leap and the split are ready for "
                + players.size() + " player(s)"), true);
        // The result is the number of players reset.
        return players.size();
    }

    /**
     * One line across everything the kit tracks: the split and its charge, the
     * blow, how far off the two timers are, the leap, the Levity and Slumber
     * cooldowns, health and Drowsy.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        // Both timers become offsets from now, and a positive offset means still waiting.
        long now = player.level().getGameTime();
        long star = FirstdarkArms.starAt(player) - now;
        long lift = FirstdarkArms.liftAt(player) - now;
        StringBuilder sb = new StringBuilder(name(player)).append(": ");
        sb.append(SlumberSplit.isSplit(player)
                ? String.format("split (next swing %.2f full)", SlumberSplit.charge(player)) : "whole");
        sb.append(String.format(" | blow %.1f at %.2f/s",
                player.getAttributeValue(Attributes.ATTACK_DAMAGE),
                player.getAttributeValue(Attributes.ATTACK_SPEED)));
        // Adding 19 rounds ticks up to whole seconds: 21 ticks shows "in 2 s" and 20 shows "in 1
        // s", so a wait under a second never reads "in 0 s".
        sb.append(" | star ").append(star > 0 ? "in " + ((star + 19) / 20) + " s" : "ready");
        sb.append(" | lift ").append(lift > 0 ? "in " + ((lift + 19) / 20) + " s" : "ready");
        sb.append(" | leap ").append(LevityLeap.describe(player));
        // With partial tick 0 the percent is the fraction of the cooldown still left, from 0 to 1,
        // scaled and rounded to a whole percent.
        sb.append(String.format(" | levity rests %d%%, slumber rests %d%%",
                Math.round(player.getCooldowns().getCooldownPercent(SpoilsItems.LEVITY.get(), 0.0F) * 100),
                Math.round(player.getCooldowns().getCooldownPercent(SpoilsItems.SLUMBER.get(), 0.0F) * 100)));
        sb.append(String.format(" | hp %.1f/%.1f", player.getHealth(), player.getMaxHealth()));
        MobEffectInstance drowsy = player.getEffect(Drowsy.EFFECT);
        // The amplifier counts from zero, so amplifier 0 is shown as drowsy 1.
        if (drowsy != null) sb.append(" | drowsy ").append(drowsy.getAmplifier() + 1);
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    private static int split(CommandSourceStack source, ServerPlayer player) {
        // Returning 0 marks the command as failed and leaves the split untouched.
        if (!player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) {
            source.sendFailure(Component.literal(name(player) + " holds no Slumber in the main hand"));
            return 0;
        }
        SlumberSplit.toggle(player);
        source.sendSuccess(() -> Component.literal(name(player) + "'s Slumber is "
                + (SlumberSplit.isSplit(player) ? "split in two" : "whole")), false);
        return 1;
    }

    private static int swing(CommandSourceStack source, ServerPlayer player, String half, Entity target) {
        // Only a word starting with a lowercase "l" picks the left half. "Left", "right" or
        // anything else swings the right half.
        boolean left = half.startsWith("l");
        // Read the charge before the swing spends it.
        float charge = SlumberSplit.charge(player);
        // An id of -1 is passed when no target was given.
        boolean flew = SlumberSplit.swing(player, left, target == null ? -1 : target.getId());
        String struck = "";
        if (target != null) {
            // A target that is not living reports 0.0 both before and after.
            float before = target instanceof LivingEntity living ? living.getHealth() : 0.0F;
            // The attack lands after SlumberSplit.swing, so the hit is reported on top of whatever
            // the swing did.
            player.attack(target);
            float after = target instanceof LivingEntity livingAfter ? livingAfter.getHealth() : 0.0F;
            struck = String.format(", struck %s: %.1f -> %.1f",
                    target.getName().getString(), before, after);
        }
        // The left half is animated with the off hand and the right half with the main hand.
        player.swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
        String said = String.format("%s swings the %s half (%.2f full): %s%s",
                name(player), left ? "left" : "right", charge,
                flew ? "a crescent flies" : "no crescent", struck);
        source.sendSuccess(() -> Component.literal(said), false);
        // The result is 1 only when a crescent flew.
        return flew ? 1 : 0;
    }

    private static int slash(CommandSourceStack source, ServerPlayer player, String half) {
        // The half is read the same way as in swing: a leading "l" means left.
        SlumberSlashEntity.fling(player.serverLevel(), player, half.startsWith("l"), null);
        source.sendSuccess(() -> Component.literal(name(player) + " flings a crescent from the "
                + (half.startsWith("l") ? "left" : "right") + " half"), false);
        return 1;
    }

    private static int loose(CommandSourceStack source, ServerPlayer player, int ticks) {
        ItemStack bow = player.getMainHandItem();
        if (!(bow.getItem() instanceof StarcallerItem item)) {
            source.sendFailure(Component.literal(name(player) + " holds no Starcaller in the main hand"));
            return 0;
        }
        // The phase is worked out before the release, from the star readiness at that moment.
        int phase = StarcallerPhases.phase(ticks, FirstdarkArms.starReady(player));
        // Go through the bow's own release, as if it had been drawn for the given ticks.
        item.releaseUsing(bow, player.level(), player, item.getUseDuration(bow, player) - ticks);
        source.sendSuccess(() -> Component.literal(String.format("%s lets go after %d ticks: phase %d%s",
                name(player), ticks, phase, phase > 0
                        ? ", then rests " + StarcallerPhases.rest(phase) / 20 + " s" : " (a plain arrow)")), false);
        return phase;
    }

    private static int leap(CommandSourceStack source, ServerPlayer player, float blocks) {
        // Health is read on both sides of the test leap, so the report shows what the slam cost
        // the leaper.
        float before = player.getHealth();
        LevityLeap.testLeap(player, blocks);
        float after = player.getHealth();
        source.sendSuccess(() -> Component.literal(String.format(
                "%s leaps %.1f blocks and comes down: slam %.1f over %.1f blocks; health %.1f -> %.1f",
                name(player), blocks, LevityLeap.harm(blocks), LevityLeap.reach(blocks),
                before, after)), false);
        return 1;
    }

    /**
     * Prints every key in {@link FirstdarkArmsText#KEYS} with the text it
     * resolves to, and counts the keys that came back as the raw key.
     */
    private static int text(CommandSourceStack source) {
        StringBuilder sb = new StringBuilder("The Firstdark arms' new text:");
        int gaps = 0;
        for (String key : FirstdarkArmsText.KEYS) {
            Component line = SpoilsText.line(key);
            String shown = line.getString();
            // A key that resolves to itself counts as a gap.
            if (shown.equals(key)) gaps++;
            sb.append("\n ").append(key).append(" = ").append(shown);
        }
        int missing = gaps;
        sb.append("\n").append(missing == 0 ? "no gaps" : missing + " gap(s)");
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        // The result is 1 only when no key came back raw.
        return missing == 0 ? 1 : 0;
    }
}
