/*
 * Registers a gamemaster-only /relic command whose subcommands each resolve the calling player and
 * then work on relic stacks and relic state through RelicBond, RelicWear, RelicComponents,
 * CultRelics and TindalosFang. Give and give all create fresh stacks. Bind and unbind look at the
 * main-hand item first, and fall back to worn relics only when that item isn't a relic. List,
 * ready and hound read or reset the per-stack cooldown component, the Hangman's Ring debt and the
 * Hound's due time. Each handler returns an int result: 0 on failure, otherwise 1 or the number of
 * relics or stacks involved.
 */
package com.pelnovex.binding.relic;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /relic}, which gives, binds and unbinds the macabre relics.
 *
 * <p>Besides giving ({@code give <id>}, {@code give all}) it binds you
 * ({@code bind}), frees you ({@code unbind}), lists what you wear and what it
 * costs ({@code list}), clears cooldowns and debt ({@code ready}) and calls the
 * Hound now ({@code hound}).
 */
final class RelicCommand {
    private RelicCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so it covers every subcommand. Under
        // give, Brigadier prefers a matching literal over an argument, so the word all always
        // means every relic and is never looked up as an id.
        event.getDispatcher().register(Commands.literal("relic")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                // A single relic by its id, or all of them
                .then(Commands.literal("give")
                        .then(Commands.literal("all")
                                .executes(c -> giveAll(c.getSource())))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Relic.values()).map(Relic::id), builder))
                                .executes(c -> give(c.getSource(),
                                        StringArgumentType.getString(c, "id")))))
                // Bind the held cursed relic, or every unbound cursed relic worn
                .then(Commands.literal("bind").executes(c -> bind(c.getSource())))
                // Unbind the held relic, or sever every bound relic worn
                .then(Commands.literal("unbind").executes(c -> unbind(c.getSource())))
                // What you wear, and what it costs you
                .then(Commands.literal("list").executes(c -> list(c.getSource())))
                // Clear every cooldown and the Hangman's Ring debt
                .then(Commands.literal("ready").executes(c -> ready(c.getSource())))
                // Make the Hound due now
                .then(Commands.literal("hound").executes(c -> hound(c.getSource()))));
    }

    private static int give(CommandSourceStack source, String id) throws CommandSyntaxException {
        // Throws when the source isn't a player, such as the server console, so the command fails
        // before any relic is looked up.
        ServerPlayer player = source.getPlayerOrException();
        Relic relic = Relic.byId(id).orElse(null);
        if (relic == null) {
            source.sendFailure(Component.literal("No relic called " + id));
            return 0;
        }
        ItemStack stack = new ItemStack(relic.item());
        // The name is read before the add, because Inventory.add can merge the stack into an
        // existing one and shrink it to empty, after which its name would be that of air.
        Component name = stack.getHoverName();
        // Add returns false when not all of the stack fits, and whatever is left over is dropped
        // from the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        source.sendSuccess(() -> Component.literal("Gave you the ").append(name), false);
        return 1;
    }

    private static int giveAll(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        for (Relic relic : Relic.values()) {
            ItemStack stack = new ItemStack(relic.item());
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        // The count comes from the Relic values themselves: with 8 relics the reply reads all 8
        // relics and the command result is 8.
        source.sendSuccess(() -> Component.literal("Gave you all " + Relic.values().length + " relics"), false);
        return Relic.values().length;
    }

    private static int bind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        // A relic in the main hand comes first, then whatever is worn
        ItemStack held = player.getMainHandItem();
        // A relic in the main hand decides the outcome on its own. An artifact fails without the
        // worn relics being checked. A cursed one is bound even if it already has an owner,
        // because RelicBond.bind overwrites the bond unconditionally.
        Relic inHand = Relic.of(held);
        if (inHand != null) {
            if (!inHand.cursed()) {
                source.sendFailure(Component.literal("An artifact doesn't bind - only a cursed relic does"));
                return 0;
            }
            RelicBond.bind(player, inHand, held);
            source.sendSuccess(() -> Component.literal("The ").append(held.getHoverName()).append(" is bound to you"), false);
            return 1;
        }

        int count = 0;
        // Only relics not already bound to this player are bound. A relic bound to someone else is
        // rebound to this player, since isBoundTo compares the owner's UUID.
        for (ItemStack stack : List.copyOf(RelicWear.wornStacks(player))) {
            Relic relic = Relic.of(stack);
            if (relic != null && relic.cursed() && !RelicBond.isBoundTo(stack, player)) {
                RelicBond.bind(player, relic, stack);
                count++;
            }
        }
        if (count == 0) {
            source.sendFailure(Component.literal("Nothing to bind: hold a cursed relic, or wear one"));
        } else {
            // The count is copied into an effectively final local so the message lambda can
            // capture it. A count of 1 reads: 1 relic binds itself to you.
            int bound = count;
            source.sendSuccess(() -> Component.literal(bound + (bound == 1 ? " relic binds" : " relics bind") + " itself to you"), false);
        }
        return count;
    }

    private static int unbind(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        ItemStack held = player.getMainHandItem();
        // A held relic loses its bond whoever owns it, with no sound or particles. The result is 1
        // only if a bond was actually there.
        if (Relic.of(held) != null) {
            boolean was = held.has(RelicComponents.BOND.get());
            held.remove(RelicComponents.BOND.get());
            source.sendSuccess(() -> Component.literal(was ? "It holds no one now" : "It wasn't bound to anyone"), false);
            return was ? 1 : 0;
        }

        // RelicBond.sever frees only relics bound to this player, plays its effects and returns
        // how many it freed. It returns 0, with no effects, when nothing is bound.
        int cut = RelicBond.sever(player);
        if (cut == 0) {
            source.sendFailure(Component.literal("Nothing binds you"));
        } else {
            source.sendSuccess(() -> Component.literal("Cut free of " + cut + (cut == 1 ? " relic" : " relics")), false);
        }
        return cut;
    }

    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        Map<Relic, ItemStack> worn = RelicWear.worn(player);
        if (worn.isEmpty()) {
            source.sendSuccess(() -> Component.literal("You wear no relics"), false);
        } else {
            // The game time is read once, so every cooldown line is measured against the same
            // tick.
            long now = player.level().getGameTime();
            source.sendSuccess(() -> Component.literal("You wear " + worn.size()
                    + (worn.size() == 1 ? " relic:" : " relics:")), false);
            for (var relic : worn.entrySet()) {
                ItemStack stack = relic.getValue();
                MutableComponent line = Component.literal("  ")
                        .append(stack.getHoverName().copy().withStyle(relic.getKey().kind().colour()));

                BondData bond = stack.get(RelicComponents.BOND.get());
                if (bond != null) {
                    line.append(Component.literal(" - bound to " + bond.name()).withStyle(ChatFormatting.DARK_RED));
                } else if (relic.getKey().cursed()) {
                    line.append(Component.literal(" - holds no one").withStyle(ChatFormatting.GRAY));
                }
                // READY holds the tick at which the cooldown ends, and it is shown only while that
                // tick is still in the future. For example, with ready at 1300 and now at 1000,
                // the 300 ticks at 20 per second format as 00:15.
                Long ready = stack.get(RelicComponents.READY.get());
                if (ready != null && ready > now) {
                    line.append(Component.literal(" - resting " + StringUtil.formatTickDuration((int) (ready - now), 20f))
                            .withStyle(ChatFormatting.DARK_PURPLE));
                }
                // The line is a fresh, effectively final local on each pass, so each supplier
                // sends its own entry.
                source.sendSuccess(() -> line, false);
            }
        }

        int debt = CultRelics.debt(player);
        if (debt > 0) {
            // The stored debt is doubled for the message: a debt of 3 reads as owed 6 hearts.
            source.sendSuccess(() -> Component.literal("The Hangman's Ring is owed " + (debt * 2)
                    + " hearts until you sleep"), false);
        }

        // A due time of 0 or less is treated as not scheduled. The remaining time is clamped at 0,
        // so an overdue Hound shows 00:00.
        long due = TindalosFang.houndDue(player);
        if (due > 0 && RelicWear.wears(player, Relic.FANG_OF_TINDALOS)) {
            long left = Math.max(0, due - player.level().getGameTime());
            source.sendSuccess(() -> Component.literal("The next Hound is due in "
                    + StringUtil.formatTickDuration((int) left, 20f) + " (at night)"), false);
        }
        return worn.size();
    }

    private static int ready(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();

        // READY is removed from each worn stack, which ends every cooldown. The debt is then
        // zeroed, and the modifiers are reapplied from RelicState.lastSet, the set recorded by the
        // last player tick, rather than from a fresh read of what is worn.
        List<ItemStack> worn = List.copyOf(RelicWear.wornStacks(player));
        for (ItemStack stack : worn) {
            stack.remove(RelicComponents.READY.get());
        }
        // Clear the Hangman's Ring debt as well
        CultRelics.setDebt(player, 0);

        // Reapply the attribute modifiers for what is worn
        RelicAttributes.apply(player, RelicState.of(player).lastSet);
        source.sendSuccess(() -> Component.literal("Every relic you wear is ready, and the Hangman's Ring is owed nothing"), false);
        return worn.size();
    }

    private static int hound(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Hound fails unless the Anglehound Fang is worn.
        if (!RelicWear.wears(player, Relic.FANG_OF_TINDALOS)) {
            source.sendFailure(Component.literal("Wear the Anglehound Fang first"));
            return 0;
        }
        // Due now; it still only comes at night
        TindalosFang.setHoundDue(player, player.level().getGameTime());
        // The due time was set to the current tick. When the Hound then arrives is left to
        // TindalosFang's own checks, which this message describes.
        source.sendSuccess(() -> Component.literal("The Hound is due: it comes within five seconds, if it's night where you are"), false);
        return 1;
    }
}
