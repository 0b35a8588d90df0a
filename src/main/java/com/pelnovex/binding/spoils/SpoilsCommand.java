/*
 * Registers the operator-only /spoils command tree and carries out each of its branches. register
 * builds one Brigadier tree, and most branches take an optional target; without it they act on the
 * source's own player through getPlayerOrException. give turns a kind word into a Spoil, then
 * equips and supplies the listed players. ready resets Readiness, info prints a one-line status,
 * and hold and ink set off Irisglass and Fathom powers directly. The give and ready branches
 * return how many players they touched, so a success count reflects the selector.
 */
package com.pelnovex.binding.spoils;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.registry.ModEffects;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SmithingTemplateItem;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /spoils: operator commands for trying out the spoils sets. */
public final class SpoilsCommand {
    /**
     * Read only by info to ask whether a player's trail reaches back; while it is null, info
     * reports the trail as too short instead of failing.
     */
    static IrisglassPowers irisglass;

    private SpoilsCommand() {}

    /**
     * The requires check on the root applies to every branch below it, so all subcommands need
     * permission level 2. The kind suggestions are only hints: any single word parses, and give
     * rejects unknown ones itself. The recipes, text and firstdark branches hand off to
     * SpoilsChecks and FirstdarkCommand.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("spoils")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("give")
                    .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                List.of("gate", "mire", "viscera", "dark"), b))
                        .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "kind"),
                                List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                            .executes(c -> give(c.getSource(), StringArgumentType.getString(c, "kind"),
                                    EntityArgument.getPlayers(c, "players"))))))
                .then(Commands.literal("ready")
                    .executes(c -> ready(c.getSource(), List.of(c.getSource().getPlayerOrException())))
                    .then(Commands.argument("players", EntityArgument.players())
                        .executes(c -> ready(c.getSource(), EntityArgument.getPlayers(c, "players")))))
                .then(Commands.literal("info")
                    .executes(c -> info(c.getSource(), c.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> info(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("hold")
                    .then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> hold(c.getSource(), EntityArgument.getEntity(c, "entity")))))
                .then(Commands.literal("ink")
                    .executes(c -> ink(c.getSource(), c.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> ink(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("recipes")
                    .executes(c -> SpoilsChecks.recipes(c.getSource())))
                .then(Commands.literal("text")
                    .executes(c -> SpoilsChecks.text(c.getSource())))
                .then(FirstdarkCommand.node())
        );
    }

    /**
     * Kind words map to sets as gate to IRISGLASS, mire to FATHOM, viscera to HEARTSTRING and dark
     * to FIRSTDARK. Any other word sends a failure and returns 0. For example, giving dark to a
     * selector that matches three players returns 3.
     */
    private static int give(CommandSourceStack source, String kind, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        var spoil = switch (kind) {
            case "gate" -> Spoil.IRISGLASS;
            case "mire" -> Spoil.FATHOM;
            case "viscera" -> Spoil.HEARTSTRING;
            case "dark" -> Spoil.FIRSTDARK;
            default -> null;
        };
        if (spoil == null) {
            source.sendFailure(Component.literal("Which spoils? gate, mire, viscera or dark"));
            return 0;
        }
        // Each armour list must run helmet, chestplate, leggings, boots so that index i lines up
        // with slots[i] below.
        List<Item> armour;
        List<Item> hands;
        switch (spoil) {
            case IRISGLASS -> {
                armour = List.of(
                        (Item) SpoilsItems.IRISGLASS_HELMET.get(),
                        (Item) SpoilsItems.IRISGLASS_CHESTPLATE.get(),
                        (Item) SpoilsItems.IRISGLASS_LEGGINGS.get(),
                        (Item) SpoilsItems.IRISGLASS_BOOTS.get());
                hands = List.of((Item) SpoilsItems.SECOND_HAND.get(), (Item) SpoilsItems.STOPPED_HOUR.get());
            }
            case FATHOM -> {
                armour = List.of(
                        (Item) SpoilsItems.FATHOM_HELMET.get(),
                        (Item) SpoilsItems.FATHOM_CHESTPLATE.get(),
                        (Item) SpoilsItems.FATHOM_LEGGINGS.get(),
                        (Item) SpoilsItems.FATHOM_BOOTS.get());
                hands = List.of((Item) SpoilsItems.UNDERTOW.get(), (Item) SpoilsItems.PLUMMET.get());
            }
            case FIRSTDARK -> {
                armour = List.of(
                        (Item) SpoilsItems.FIRSTDARK_HELMET.get(),
                        (Item) SpoilsItems.FIRSTDARK_CHESTPLATE.get(),
                        (Item) SpoilsItems.FIRSTDARK_LEGGINGS.get(),
                        (Item) SpoilsItems.FIRSTDARK_BOOTS.get());
                hands = List.of((Item) SpoilsItems.SLUMBER.get(), (Item) SpoilsItems.STARCALLER.get(),
                        (Item) SpoilsItems.LEVITY.get());
            }
            // HEARTSTRING is the only constant left after the three cases above; the template
            // switch below lists all four without a default.
            default -> { // HEARTSTRING
                armour = List.of(
                        (Item) SpoilsItems.HEARTSTRING_HELMET.get(),
                        (Item) SpoilsItems.HEARTSTRING_CHESTPLATE.get(),
                        (Item) SpoilsItems.HEARTSTRING_LEGGINGS.get(),
                        (Item) SpoilsItems.HEARTSTRING_BOOTS.get());
                hands = List.of((Item) SpoilsItems.TITHE.get(), (Item) SpoilsItems.HEARTSTRING_LASH.get());
            }
        }
        // This switch expression has no default, so a new Spoil constant stops compilation here,
        // whereas the armour switch above would send it to its Heartstring branch.
        var template = switch (spoil) {
            case IRISGLASS -> (SmithingTemplateItem) SpoilsItems.IRISGLASS_TEMPLATE.get();
            case FATHOM -> (SmithingTemplateItem) SpoilsItems.FATHOM_TEMPLATE.get();
            case FIRSTDARK -> (SmithingTemplateItem) SpoilsItems.FIRSTDARK_TEMPLATE.get();
            case HEARTSTRING -> (SmithingTemplateItem) SpoilsItems.HEARTSTRING_TEMPLATE.get();
        };
        // Equip the set, then hand over its weapons, six of its material and two templates.
        var slots = new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // For each player, the old piece is saved before setItemSlot overwrites it, so nothing
        // worn is lost. Weapons go in first, then six of the set's material and two templates,
        // each through keep.
        for (var player : players) {
            for (int i = 0; i < 4; i++) {
                // Whatever the slot held goes to the inventory, or is dropped if it doesn't fit.
                var old = player.getItemBySlot(slots[i]);
                if (!old.isEmpty()) {
                    keep(player, old.copy());
                }
                player.setItemSlot(slots[i], new ItemStack(armour.get(i)));
            }
            for (var hand : hands) {
                keep(player, new ItemStack(hand));
            }
            keep(player, new ItemStack(spoil.item(), 6));
            keep(player, new ItemStack(template, 2));
        }
        // Passing true also broadcasts the message to other operators, unlike the info, hold and
        // ink replies.
        source.sendSuccess(() -> Component.literal(
                "Put the " + spoil.id() + " set on " + players.size() + " player(s), with its arms"), true);
        return players.size();
    }

    /** Puts the stack in the inventory if it fits, drops it at the player's feet otherwise. */
    private static void keep(ServerPlayer player, ItemStack stack) {
        // Inventory.add returns false when the whole stack did not fit, and it may have moved part
        // of it in already. The isEmpty check means only the remainder is dropped, and an empty
        // stack never is.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Readiness.reset is given each player in turn, and the count of players is returned as the
     * result.
     */
    private static int ready(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (var player : players) {
            Readiness.reset(player);
        }
        source.sendSuccess(() -> Component.literal(
                "The Moment Before and the ink are ready for " + players.size() + " player(s)"), true);
        return players.size();
    }

    /**
     * Builds one line of status. Each set shows worn pieces out of 4. Readiness.at gives a game
     * time, so subtracting now leaves ticks to wait. (ticks + 19) / 20 rounds up to whole seconds:
     * 21 ticks gives 2 s, 20 gives 1 s, and zero or less reads as ready. The reply is not
     * broadcast, and the method always returns 1.
     */
    private static int info(CommandSourceStack source, ServerPlayer player) {
        long now = player.level().getGameTime();
        var out = new StringBuilder(player.getGameProfile().getName()).append(':');
        for (var spoil : Spoil.values()) {
            out.append(' ').append(spoil.id()).append(' ').append(SpoilArmorItem.worn(player, spoil)).append("/4");
        }
        long moment = Readiness.at(player, "binding_spoils_moment") - now;
        long ink = Readiness.at(player, "binding_spoils_ink") - now;
        out.append(" | moment ").append(moment > 0 ? "in " + ((moment + 19) / 20) + " s" : "ready")
                .append(", trail ").append(irisglass != null && irisglass.trailReady(player) ? "reaches back" : "too short")
                .append(" | ink ").append(ink > 0 ? "in " + ((ink + 19) / 20) + " s" : "ready")
                .append(FathomPowers.inked(player) ? " (hidden now)" : "")
                .append(" | knitting ").append(String.format("%.1f", HeartstringPowers.knitting(player)))
                .append(player.hasEffect(ModEffects.BLEEDING)
                        ? " (bleeding: it won't knit)" : "")
                .append(" | senses ").append(Senses.count(player)).append(" | hp ")
                .append(String.format("%.1f/%.1f", player.getHealth(), player.getMaxHealth()))
                .append(" food ").append(player.getFoodData().getFoodLevel());
        // Remaining cooldown of each weapon that has one running.
        for (var kit : List.of(
                (Item) SpoilsItems.UNDERTOW.get(), (Item) SpoilsItems.PLUMMET.get(),
                (Item) SpoilsItems.TITHE.get(), (Item) SpoilsItems.HEARTSTRING_LASH.get())) {
            // The cooldown comes back as the fraction left, from 0 to 1, at partial tick 0.
            // Weapons with no cooldown running are skipped; a fraction of 0.374 prints as 37%.
            float left = player.getCooldowns().getCooldownPercent(kit, 0.0f);
            if (left > 0.0f) {
                out.append(" | ").append(kit.getDescription().getString()).append(" rests ")
                        .append(Math.round(left * 100.0f)).append('%');
            }
        }
        source.sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    /**
     * Fails with 0 unless the entity is living and sits in a server level. Otherwise
     * IrisglassPowers.hold decides, and this returns 1 when it succeeds and 0 when it refuses. The
     * refusal text names the possible reasons without telling which one applied.
     */
    private static int hold(CommandSourceStack source, Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(entity.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Only something living can be held"));
            return 0;
        }
        boolean held = IrisglassPowers.hold(level, living);
        source.sendSuccess(() -> Component.literal(held
                ? "The hour stops for " + entity.getName().getString()
                : entity.getName().getString() + " can't be held (a great one, held already, or held too lately)"),
                false);
        return held ? 1 : 0;
    }

    /**
     * Calls FathomPowers.ink with null as its last argument, then always reports success and
     * returns 1.
     */
    private static int ink(CommandSourceStack source, ServerPlayer player) {
        FathomPowers.ink(player.serverLevel(), player, null);
        source.sendSuccess(() -> Component.literal(
                player.getGameProfile().getName() + " is hidden in ink"), false);
        return 1;
    }
}
