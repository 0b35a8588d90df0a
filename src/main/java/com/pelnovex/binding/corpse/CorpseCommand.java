/*
 * Registers the /corpse command tree, which needs permission level 2. Its give and info
 * subcommands both parse an entity type from the registry. give looks up the type's CorpseKinds
 * entry, builds the requested item through CorpseItems and puts it in the caller's inventory. info
 * describes that entry in one chat line. Both return 1 on success and 0 when the type has no
 * corpse.
 */
package com.pelnovex.binding.corpse;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.blood.Organ;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /corpse give <type> [hollow|brain] — op-level command that hands out a corpse, hollow corpse or brain,
 * and /corpse info <type> — what the dead are worth: anatomy tier, brain, organs, freshness,
 * family and thrall trait.
 */
final class CorpseCommand {
    private CorpseCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        CommandBuildContext context = event.getBuildContext();
        // give suggests only types that have a corpse, while info suggests every type with default
        // attributes, so info can also report types that leave none. Suggestions do not restrict
        // input: any entity type parses and is checked again in give or info.
        event.getDispatcher().register(Commands.literal("corpse")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("type", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                                .suggests((c, builder) -> SharedSuggestionProvider.suggestResource(
                                        BuiltInRegistries.ENTITY_TYPE.stream()
                                                .filter(CorpseKinds::hasCorpse)
                                                .map(BuiltInRegistries.ENTITY_TYPE::getKey),
                                        builder))
                                .executes(c -> give(c.getSource(), type(c), Form.CORPSE))
                                .then(Commands.literal("hollow")
                                        .executes(c -> give(c.getSource(), type(c), Form.HOLLOW)))
                                .then(Commands.literal("brain")
                                        .executes(c -> give(c.getSource(), type(c), Form.BRAIN)))))
                .then(Commands.literal("info")
                        .then(Commands.argument("type", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                                .suggests((c, builder) -> SharedSuggestionProvider.suggestResource(
                                        BuiltInRegistries.ENTITY_TYPE.stream()
                                                .filter(DefaultAttributes::hasSupplier)
                                                .map(BuiltInRegistries.ENTITY_TYPE::getKey),
                                        builder))
                                .executes(c -> info(c.getSource(), type(c))))));
    }

    /**
     * Roman numerals for tiers 1 to 4, indexed by tier minus one.
     */
    private static final String[] NUMERALS = {"I", "II", "III", "IV"};

    /**
     * Which item give builds. The literal after the type picks it, and no literal means a full
     * corpse.
     */
    private enum Form { CORPSE, HOLLOW, BRAIN }

    private static EntityType<?> type(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a syntax exception when the id is not a registered entity type, so give and info
        // never receive a missing type.
        return ResourceArgument.getEntityType(context, "type").value();
    }

    private static int info(CommandSourceStack source, EntityType<?> type) {
        CorpseKinds.Kind kind = CorpseKinds.get(type);
        MutableComponent line = Component.empty().append(type.getDescription());
        if (kind == null) {
            line.append(" leaves no corpse (family: " + CorpseKinds.family(type) + ")");
        } else {
            line.append(": Anatomy Table " + NUMERALS[Math.max(1, Math.min(4, kind.tier())) - 1]
                    + (kind.brain() ? ", a brain" : ", no brain") + ", inside: ")
                    .append(organs(kind))
                    .append(", fresh for " + (kind.freshness() / 60) + ":"
                            + String.format("%02d", kind.freshness() % 60)
                            + ", family " + kind.family() + ", thrall trait "
                            + CorpseKinds.thrallTrait(type));
        }
        // sendSuccess is used even for a type with no corpse, so the line shows in both cases.
        // Only the return value tells them apart.
        source.sendSuccess(() -> line, false);
        return kind == null ? 0 : 1;
    }

    private static Component organs(CorpseKinds.Kind kind) {
        if (kind.organs().isEmpty()) {
            return Component.literal("nothing");
        }
        // A LinkedHashMap counts duplicates while keeping first-appearance order, so organs of
        // heart, lung, lung print as the heart's name, then the lung's name followed by x2.
        Map<Organ.Kind, Integer> counts = new LinkedHashMap<>();
        for (Organ.Kind organ : kind.organs()) {
            counts.merge(organ, 1, Integer::sum);
        }
        MutableComponent list = Component.empty();
        boolean first = true;
        for (Map.Entry<Organ.Kind, Integer> entry : counts.entrySet()) {
            if (!first) {
                list.append(", ");
            }
            first = false;
            list.append(entry.getKey().item().getDescription());
            if (entry.getValue() > 1) {
                list.append(" x" + entry.getValue());
            }
        }
        return list;
    }

    private static int give(CommandSourceStack source, EntityType<?> type, Form form) throws CommandSyntaxException {
        // Throws when the source is not a player, such as the server console, so the command fails
        // before any lookup.
        ServerPlayer player = source.getPlayerOrException();
        CorpseKinds.Kind kind = CorpseKinds.get(type);
        if (kind == null) {
            source.sendFailure(Component.empty().append(type.getDescription()).append(" leaves no corpse"));
            return 0;
        }
        // A brain needs a kind that has one. The corpse and hollow forms only need the kind to
        // exist.
        if (form == Form.BRAIN && !kind.brain()) {
            source.sendFailure(Component.empty().append(type.getDescription()).append(" has no brain worth taking"));
            return 0;
        }
        ItemStack stack = switch (form) {
            // give builds the host with an empty look, so the item carries only the type's default
            // appearance.
            case CORPSE -> CorpseItems.corpse(new CorpseData(type, new CompoundTag()));
            case HOLLOW -> CorpseItems.hollow(new CorpseData(type, new CompoundTag()));
            case BRAIN -> CorpseItems.brain(type);
        };
        // The name is read before the stack is added, because a successful add to the inventory
        // can leave the stack empty.
        Component name = stack.getHoverName();
        if (!player.getInventory().add(stack)) {
            // Whatever does not fit in the inventory is dropped at the player.
            player.drop(stack, false);
        }
        source.sendSuccess(() -> Component.literal("Gave you a ").append(name), false);
        return 1;
    }
}
