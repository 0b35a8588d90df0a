/*
 * Server commands for inspecting a ladder of armour sets and running timed trials of them on
 * players. `register` builds a permission-gated `/ladder` tree. `list` and `wear` build kits from
 * ids through `kit`, and `measure` does the same before handing the kits to `LadderTrial.start`.
 * `text` renders every rung's tooltips and codex lines, logging each and counting lines that show
 * a raw key or an unfilled placeholder. `ids` supplies both the tab completions and the id lists
 * shown in error messages, so a new reference set has to be added there and in `kit`.
 */
package com.pelnovex.binding.ladder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /ladder measure SET} - measures one or more kits on one player through
 * {@link LadderTrial}.
 *
 * {@code /ladder wear SET} puts a set on, for trying one by hand.
 *
 * Permission level 2.
 */
public final class LadderCommand {
    private LadderCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // For both `wear` and `measure`, the player argument is optional: without it the executing
        // player is used, and `getPlayerOrException` makes the command fail when run from a
        // non-player source such as the console.
        event.getDispatcher().register(Commands.literal("ladder")
            .requires(source -> source.hasPermission(2))
            // Print every ladder line.
            .then(Commands.literal("list")
                .executes(context -> list(context.getSource())))
            // Walk every tooltip line (both shift states) and every codex line,
            // flagging any that shows a raw key or a literal %s.
            .then(Commands.literal("text")
                .executes(context -> text(context.getSource())))
            .then(Commands.literal("wear")
                .then(Commands.argument("set", StringArgumentType.word())
                    .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
                        .suggest(ids(false), builder))
                        .executes(context -> wear(context.getSource(),
                            StringArgumentType.getString(context, "set"),
                            List.of(context.getSource().getPlayerOrException())))
                        .then(Commands.argument("players", EntityArgument.players())
                            .executes(context -> wear(context.getSource(),
                                StringArgumentType.getString(context, "set"),
                                EntityArgument.getPlayers(context, "players"))))))
            .then(Commands.literal("measure")
                .then(Commands.argument("set", StringArgumentType.word())
                    .suggests((context, builder) -> net.minecraft.commands.SharedSuggestionProvider
                        // A plus-separated list of ids is accepted too.
                        .suggest(ids(true), builder))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> measure(context.getSource(),
                            StringArgumentType.getString(context, "set"),
                            EntityArgument.getPlayer(context, "player"))))
                    .executes(context -> measure(context.getSource(),
                        StringArgumentType.getString(context, "set"),
                        context.getSource().getPlayerOrException())))));
    }

    /** The ladder, worst to best, as gear lines: armour / toughness /
     *  knockback-resistance / +health / durability. The two reference sets are
     *  printed first, without a rank. */
    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
            "The ladder, worst to best (armour / toughness / knockback / +health / durability):")
            .withStyle(ChatFormatting.GRAY), false);
        // Reference sets come before the rungs and get a null rung, which `line` prints as "-"
        // with no colour.
        for (String reference : List.of("diamond", "netherite")) {
            line(source, kit(reference), null);
        }
        for (Ladder rung : Ladder.values()) {
            line(source, kit(rung.id()), rung);
        }
        // Only the rungs are counted in the result; the two reference rows are not.
        return Ladder.values().length;
    }

    /**
     * Totals each stat over the kit's pieces and sends one formatted row; the sword is not
     * included. With armour 12, toughness 2.5, knockback 0.1, health 4 and durability 900 on rank
     * 3, the row reads "3 id: 12 / 2.5 / 0.10 / +4 / 900".
     */
    private static void line(CommandSourceStack source, LadderTrial.Kit kit, Ladder rung) {
        double armour = 0, toughness = 0, knockback = 0, health = 0;
        int durability = 0;
        for (Item item : kit.pieces()) {
            ItemStack stack = new ItemStack(item);
            // Modifiers are looked up for the slot the item is worn in; a piece that is not an
            // `ArmorItem` is read as if worn on the head.
            EquipmentSlot slot = item instanceof net.minecraft.world.item.ArmorItem equippable
                ? equippable.getEquipmentSlot() : EquipmentSlot.HEAD;
            armour += sum(stack, slot, Attributes.ARMOR);
            toughness += sum(stack, slot, Attributes.ARMOR_TOUGHNESS);
            knockback += sum(stack, slot, Attributes.KNOCKBACK_RESISTANCE);
            health += sum(stack, slot, Attributes.MAX_HEALTH);
            durability += stack.getMaxDamage();
        }
        // `Locale.ROOT` keeps the decimal point a dot whatever the server's default locale is.
        String text = String.format(java.util.Locale.ROOT, "%s %s: %.0f / %.1f / %.2f / +%.0f / %d",
            rung == null ? "-" : String.valueOf(rung.rank()), kit.id(),
            armour, toughness, knockback, health, durability);
        net.minecraft.network.chat.MutableComponent line = Component.literal(text);
        if (rung != null) line.withStyle(rung.colour());
        source.sendSuccess(() -> line, false);
    }

    /** Sum of one attribute's ADD_VALUE modifiers on one item in the given slot. */
    private static double sum(ItemStack stack, EquipmentSlot slot,
                              net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        // A one-element array stands in for a running total because the lambda cannot assign to a
        // captured local.
        double[] total = {0};
        stack.forEachModifier(slot, (holder, modifier) -> {
            // Only flat `ADD_VALUE` modifiers for this attribute are counted, so multiplied
            // bonuses do not show in the ladder line.
            if (holder.equals(attribute)
                && modifier.operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
                total[0] += modifier.amount();
            }
        });
        return total[0];
    }

    /** A tooltip flag that reports shift as held. */
    private static final net.minecraft.world.item.TooltipFlag SHIFT_HELD =
        new net.minecraft.world.item.TooltipFlag() {
            public boolean isAdvanced() { return false; }
            public boolean isCreative() { return false; }
            public boolean hasShiftDown() { return true; }
        };

    /**
     * The command result is 1 only when no problems were found and 0 otherwise; the count itself
     * goes to the chat message. Each tooltip is rendered twice, once without shift and once with
     * it, so text shown only on shift is checked too.
     */
    private static int text(CommandSourceStack source) {
        int problems = 0;
        for (Ladder rung : Ladder.values()) {
            for (Item item : rung.pieces()) {
                for (boolean shift : new boolean[] {false, true}) {
                    // Only the flag's shift query varies.
                    List<Component> tip = new ItemStack(item).getTooltipLines(
                        Item.TooltipContext.of(source.getLevel()), source.getPlayer(),
                        shift ? SHIFT_HELD : net.minecraft.world.item.TooltipFlag.NORMAL);
                    // The fixed tag plus the rank makes each tooltip a single searchable log line,
                    // with its lines joined by " | ".
                    StringBuilder sb = new StringBuilder(shift ? "LADDER-TOOLTIP-SHIFT " : "LADDER-TOOLTIP ").append(rung.rank()).append(' ');
                    for (int i = 0; i < tip.size(); i++) sb.append(i > 0 ? " | " : "").append(tip.get(i).getString());
                    com.pelnovex.binding.BindingMod.LOGGER.info("[ladder] {}", sb);
                    for (Component line : tip) problems += problem(source, line);
                }
            }
        }
        // The shared codex entries are a fixed key list; the per-rung entries follow from
        // `codexKey`, so a new shared entry must be added here to be checked.
        for (String key : List.of("title", "1", "overworld", "realms", "old_ones")) {
            Component line = Component.translatable("codex.binding.ladder." + key);
            com.pelnovex.binding.BindingMod.LOGGER.info("[ladder] LADDER-CODEX {} {}", key, line.getString());
            problems += problem(source, line);
        }
        for (Ladder rung : Ladder.values()) {
            Component line = Component.translatable(rung.codexKey());
            com.pelnovex.binding.BindingMod.LOGGER.info("[ladder] LADDER-CODEX {} {}", rung.id(), line.getString());
            problems += problem(source, line);
        }
        // Copied into a new local because `problems` is reassigned above, and the message lambda
        // may only capture an effectively final value.
        int found = problems;
        source.sendSuccess(() -> Component.literal("ladder text: "
            + (found == 0 ? "every line resolved, every number filled" : found + " problem(s)")), false);
        return problems == 0 ? 1 : 0;
    }

    /** Reports one line if it is an unresolved key or holds an unfilled %s;
     *  returns 1 then, else 0. */
    private static int problem(CommandSourceStack source, Component line) {
        String text = line.getString();
        // A translatable line whose rendered text equals its own key means no translation was
        // found for it.
        boolean missing = line.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
            && text.equals(t.getKey());
        // Catches both the plain and the positional placeholder left over when an argument was not
        // substituted.
        boolean unfilled = text.contains("%s") || text.contains("%1$s");
        if (!missing && !unfilled) return 0;
        com.pelnovex.binding.BindingMod.LOGGER.info("[ladder] PROBLEM {}", text);
        source.sendFailure(Component.literal("Problem: " + text));
        return 1;
    }

    /** The known set ids: "none", the two references and every rung, plus "all" when asked. */
    private static List<String> ids(boolean forMeasurement) {
        // "all" is offered only for measuring, and it comes first so completion lists it ahead of
        // single ids.
        List<String> ids = new java.util.ArrayList<>();
        if (forMeasurement) ids.add("all");
        ids.add("none");
        ids.add("diamond");
        ids.add("netherite");
        for (Ladder rung : Ladder.values()) ids.add(rung.id());
        return ids;
    }

    /** A kit by id (a rung, a reference set, or "none"), or null if unknown. */
    private static LadderTrial.Kit kit(String id) {
        // "none" is an empty kit with no blade; `wear none` therefore clears all four armour
        // slots.
        return switch (id) {
            case "none" -> new LadderTrial.Kit("none", List.of(), null);
            case "diamond" -> new LadderTrial.Kit("diamond",
                List.of(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
                Items.DIAMOND_SWORD);
            case "netherite" -> new LadderTrial.Kit("netherite",
                List.of(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS),
                Items.NETHERITE_SWORD);
            default -> {
                // Any other id is matched against the rungs, and an unknown one gives null, which
                // callers report as "No such set".
                Ladder rung = Ladder.byId(id);
                yield rung == null ? null : new LadderTrial.Kit(rung.id(), rung.pieces(), rung.blade());
            }
        };
    }

    /** Put a set on: replaces worn armour, moving the old pieces to the inventory and dropping what doesn't fit. */
    private static int wear(CommandSourceStack source, String id, Collection<ServerPlayer> players) {
        LadderTrial.Kit kit = kit(id);
        if (kit == null) {
            source.sendFailure(Component.literal("No such set: " + id + " (" + String.join(", ", ids(false)) + ")"));
            return 0;
        }
        // Pieces are placed by position, so the first piece goes to the head, the second to the
        // chest, the third to the legs and the fourth to the feet. A kit with fewer than four
        // pieces leaves the remaining slots empty.
        final EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (ServerPlayer player : players) {
            for (int i = 0; i < 4; i++) {
                ItemStack old = player.getItemBySlot(slots[i]);
                player.setItemSlot(slots[i], i < kit.pieces().size() ? new ItemStack(kit.pieces().get(i)) : ItemStack.EMPTY);
                if (!old.isEmpty()) player.getInventory().add(old);
                if (!old.isEmpty()) player.drop(old, false);
            }
        }
        source.sendSuccess(() -> Component.literal("Put " + kit.id() + " on " + players.size() + " player(s)"), true);
        return players.size();
    }

    private static int measure(CommandSourceStack source, String id, ServerPlayer player) {
        List<LadderTrial.Kit> kits = new java.util.ArrayList<>();
        // "all" expands to every known set, including "none" and both references. Otherwise the
        // argument is split on "+", so "diamond+netherite" yields two kits in that order.
        for (String each : id.equals("all") ? ids(false) : java.util.List.of(id.split("\\+"))) {
            LadderTrial.Kit kit = kit(each);
            // A single unknown id aborts the whole command before any trial starts.
            if (kit == null) {
                source.sendFailure(Component.literal("No such set: " + each + " (" + String.join(", ", ids(true)) + ")"));
                return 0;
            }
            kits.add(kit);
        }
        // A player who can't be hurt can't be measured.
        if (!LadderTrial.start(player, source, kits)) {
            source.sendFailure(Component.literal(player.getGameProfile().getName()
                + " can't be hurt (creative or spectator): put them in survival"));
            return 0;
        }
        // Copied into a final local so the success-message lambda can use it. The same value is
        // returned as the command result.
        final int total = kits.size();
        source.sendSuccess(() -> Component.literal("Measuring " + total + " set(s) on "
            + player.getGameProfile().getName() + " - about " + total + " min; stand them on open, flat ground"
            + " (natural regeneration is off for everyone till it's done)"), true);
        return total;
    }
}
