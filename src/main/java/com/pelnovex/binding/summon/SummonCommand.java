package com.pelnovex.binding.summon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.block.RitualAltarBlock;
import com.pelnovex.binding.block.RitualAltarBlockEntity;
import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.summon.heart.HeartAltarBlockEntity;
import com.pelnovex.binding.summon.heart.HeartStage;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Instruments;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /rite} - the summoner's tools (op-level 2):
 * <ul>
 * <li>{@code circle <tier> [<rite id>|<curse id>]} builds a {@link RitualCircle}
 *     ahead of you: a cleared floor with a sigil ring carrying the target's
 *     spelling (or a "calling" rite of that tier when none is named, or the
 *     lifting of a curse when one is), Candle Skulls from tier 2, Void
 *     Obelisks at tier 3, and the Ritual Altar at its centre;</li>
 * <li>{@code <page|spell|offer> <riteId>} hands out the Forbidden Page, names
 *     the drawn sigils, or gives the offerings straight out;</li>
 * <li>{@code heartcage [start]} builds the Heart Altar's cage;
 *     {@code start} also gives The Womb's page, feeds the altar its offerings
 *     and tries to begin the rite;</li>
 * <li>{@code list} names every rite; {@code tier} checks the nearest Ritual
 *     Altar and reports the circle it stands in.</li>
 * </ul>
 */
final class SummonCommand {

    private SummonCommand() {
    }

    /**
     * The hint lists rite ids only. A curse id accepted by circle is not among them.
     */
    private static final DynamicCommandExceptionType UNKNOWN_RITE =
            new DynamicCommandExceptionType(
                    id -> Component.literal("No rite called " + id + " (try: "
                            + String.join(", ", Rites.all().stream().map(Rite::id).toList()) + ")"));

    /** How far ahead of the builder the circle's centre appears. */
    private static final int AHEAD = 9;

    /** Half the edge of the floor square cleared around the centre. */
    private static final int FLOOR = 7;

    /** How far ahead of the builder the Heart Altar's cage is built. */
    private static final int HEART_AHEAD = 3;

    /**
     * Every branch needs permission level 2. The tier argument is limited to 1..3, so circle never
     * sees any other tier.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("rite")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("circle").then(Commands.argument("tier", IntegerArgumentType.integer(1, 3))
                        .executes(context -> circle(context.getSource(),
                                IntegerArgumentType.getInteger(context, "tier"), null))
                        .then(Commands.argument("spelled", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(Stream
                                        .concat(Rites.all().stream().map(Rite::id), Bindings.all().stream()
                                                .filter(Binding::curse).map(Binding::id)), builder))
                                .executes(context -> circle(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "tier"),
                                        StringArgumentType.getString(context, "spelled"))))))
                .then(Commands.literal("page").then(riteArgument()
                        .executes(context -> page(context.getSource(), rite(context)))))
                .then(Commands.literal("spell").then(riteArgument()
                        .executes(context -> spell(context.getSource(), rite(context)))))
                .then(Commands.literal("offer").then(riteArgument()
                        .executes(context -> offer(context.getSource(), rite(context)))))
                .then(Commands.literal("list").executes(context -> list(context.getSource())))
                .then(Commands.literal("tier").executes(context -> tier(context.getSource())))
                .then(Commands.literal("heartcage")
                        .executes(context -> heartcage(context.getSource(), false))
                        .then(Commands.literal("start")
                                .executes(context -> heartcage(context.getSource(), true)))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> riteArgument() {
        return Commands.argument("rite", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        Rites.all().stream().map(Rite::id), builder));
    }

    /**
     * Unknown ids become a command syntax error that lists the known rites.
     */
    private static Rite rite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "rite");
        Rite rite = Rites.byId(id);
        if (rite == null) {
            throw UNKNOWN_RITE.create(id);
        }
        return rite;
    }

    /**
     * Build the circle ahead of the player. {@code spelled} names what the ring
     * draws: a rite gives its own spelling, a curse id its lifting, and nothing
     * a "calling".
     */
    private static int circle(CommandSourceStack source, int tier, @Nullable String spelled)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Rite rite = Rites.byId(spelled);
        // A binding is looked up only when no rite has this id, so a rite id wins over a binding
        // with the same id.
        Binding curse = rite == null && spelled != null ? Bindings.byId(spelled) : null;
        // A binding that exists but is not a curse is rejected just like an unknown id.
        if (spelled != null && rite == null && (curse == null || !curse.curse())) {
            throw UNKNOWN_RITE.create(spelled);
        }
        // After this block either rite or curse is non-null, and the spelling and the message
        // below both depend on that.
        if (rite == null && curse == null) {
            // A "calling": any rite of this tier that draws a spelling.
            for (Rite each : Rites.all()) {
                // The first matching rite in the order of Rites.all() wins.
                if (each.tier() == tier && each.calling()) {
                    rite = each;
                    break;
                }
            }
            if (rite == null) {
                // No calling of this tier: fall back to Severance.
                rite = Rites.SEVERANCE;
            }
        }

        Direction ahead = player.getDirection();
        // The centre is 9 blocks ahead and the square reaches 7 either side of it. Along the
        // facing it covers 2..16 blocks ahead, so the builder stays outside the 15x15 square.
        BlockPos centre = player.blockPosition().relative(ahead, AHEAD);
        // Clear the square around the centre, laying a floor wherever the ground
        // can't carry it.
        for (int dx = -FLOOR; dx <= FLOOR; dx++) {
            for (int dz = -FLOOR; dz <= FLOOR; dz++) {
                BlockPos floor = centre.offset(dx, -1, dz);
                // Ground whose top face is already sturdy is kept. Only a weak or missing floor is
                // replaced.
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                    level.setBlock(floor, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 3);
                }
                // Three layers from the centre's height upward are cleared, the centre included.
                // This must happen before the altar and sigils are placed, or it would wipe them.
                for (int dy = 0; dy < 3; dy++) {
                    level.setBlock(centre.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // The altar faces back toward the builder.
        level.setBlock(centre, ModBlocks.RITUAL_ALTAR.get().defaultBlockState()
                .setValue(RitualAltarBlock.FACING, ahead.getOpposite()), 3);
        // The spelling is derived from the world seed, so a world's circle, page and spell output
        // all agree. At least 8 sigils and 8 ring offsets are needed for the loop below.
        Sigil[] spelling = rite != null ? rite.spelling(level.getSeed())
                : RitualRecipes.sigilsFor(level.getSeed(), curse);
        for (int i = 0; i < 8; i++) {
            level.setBlock(centre.offset(RitualRing.OFFSETS[i]), SigilBlock.of(spelling[i]), 3);
        }
        // Tiers add up: skulls appear from tier 2, and tier 3 adds obelisks on top of them.
        if (tier >= 2) {
            for (BlockPos offset : RitualCircle.SKULLS) {
                // Yaw in degrees from the offset. (0,0,3) gives 0°. (3,0,0) gives -90°, which is
                // segment 12 of 16.
                float yaw = (float) (Mth.atan2(-offset.getX(), offset.getZ()) * Mth.RAD_TO_DEG);
                level.setBlock(centre.offset(offset), SummonBlocks.CANDLE_SKULL.get().defaultBlockState()
                        .setValue(CandleSkullBlock.ROTATION, RotationSegment.convertToSegment(yaw)), 3);
            }
        }
        if (tier >= 3) {
            for (BlockPos offset : RitualCircle.OBELISKS) {
                // Each Obelisk faces inward and reaches two blocks up.
                BlockState obelisk = SummonBlocks.VOID_OBELISK.get().defaultBlockState()
                        .setValue(VoidObeliskBlock.FACING,
                                Direction.getNearest(-offset.getX(), 0f, -offset.getZ()));
                level.setBlock(centre.offset(offset), obelisk, 3);
                // The upper half goes directly above the lower half and shares its facing.
                level.setBlock(centre.offset(offset).above(),
                        obelisk.setValue(VoidObeliskBlock.HALF, DoubleBlockHalf.UPPER), 3);
            }
        }
        // When rite is null here, curse is non-null, as guaranteed by the checks above.
        Component what = rite != null ? rite.name() : Component.literal("the lifting of ").append(curse.name());
        source.sendSuccess(() -> Component.literal("Built a ").append(RitualCircle.name(tier))
                .append(" at " + centre.toShortString() + ", its ring spelling ").append(what), true);
        // The command result is the tier that was built.
        return tier;
    }

    /** The Forbidden Page, its spelling remembered. */
    private static int page(CommandSourceStack source, Rite rite) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ItemStack page = ForbiddenPageItem.of(rite);
        // The page is stamped with this world's spelling so it matches a circle built here.
        ForbiddenPageItem.remember(page, rite, player.serverLevel().getSeed());
        give(player, page);
        source.sendSuccess(() -> Component.literal("Gave a read page of ").append(rite.name()), false);
        return 1;
    }

    /** The spelling as the page names it: the ring's sigils in their colours. */
    private static int spell(CommandSourceStack source, Rite rite) {
        source.sendSuccess(() -> Component.empty()
                .append(rite.name().withStyle(rite.colour()))
                .append(" is spelled, clockwise:"), false);
        // No player is required. The seed comes from the source's level, so the console can also
        // ask.
        for (MutableComponent row : SigilText.rows(rite.spelling(source.getLevel().getSeed()))) {
            source.sendSuccess(() -> row, false);
        }
        return 1;
    }

    /** The rite's offerings given out, a goat horn set to Ponder. */
    private static int offer(CommandSourceStack source, Rite rite) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        for (Supplier<? extends Item> offering : rite.offerings()) {
            ItemStack stack = new ItemStack(offering.get());
            // Goat horns are given set to Ponder. If the registry has no such holder, the horn
            // keeps its default.
            if (stack.is(Items.GOAT_HORN)) {
                player.registryAccess().registryOrThrow(Registries.INSTRUMENT)
                        .getHolder(Instruments.PONDER_GOAT_HORN)
                        .ifPresent(call -> stack.set(DataComponents.INSTRUMENT, call));
            }
            give(player, stack);
        }
        source.sendSuccess(() -> Component.literal("Gave the offerings for ").append(rite.name())
                .append(": ").append(rite.describeOfferings()), false);
        // The result is the number of offerings, each given as a single item.
        return rite.offerings().size();
    }

    private static int list(CommandSourceStack source) {
        for (Rite rite : Rites.all()) {
            source.sendSuccess(() -> Component.literal(rite.id() + ": ").withStyle(ChatFormatting.GRAY)
                    .append(rite.name().withStyle(rite.colour()))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(rite.where())
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(rite.describeOfferings().withStyle(ChatFormatting.GOLD)), false);
        }
        return Rites.all().size();
    }

    /**
     * Scans a 33x13x33 box, 14157 positions. The vertical reach is only 6 blocks, despite the "16
     * blocks" in the message.
     */
    private static int tier(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        BlockPos at = player.blockPosition();
        RitualAltarBlockEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-16, -6, -16), at.offset(16, 6, 16))) {
            if (player.level().getBlockEntity(pos) instanceof RitualAltarBlockEntity altar
                    && pos.distSqr(at) < best) {
                best = pos.distSqr(at);
                nearest = altar;
            }
        }
        if (nearest == null) {
            source.sendFailure(Component.literal("No Ritual Altar within 16 blocks"));
            return 0;
        }
        nearest.inspect(player);
        BlockPos altar = nearest.getBlockPos();
        int tier = RitualCircle.computeTier(player.level(), altar);
        source.sendSuccess(() -> Component.literal("The altar at " + altar.toShortString() + ": ")
                .append(RitualCircle.name(tier)), false);
        return tier;
    }

    /**
     * Build the Heart Altar's cage ahead of the player, facing them, and (when
     * asked) give them The Womb's page, feed the altar its offerings and try to
     * begin the rite.
     */
    private static int heartcage(CommandSourceStack source, boolean start) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Direction ahead = player.getDirection();
        // The cage centre is 3 blocks ahead, close enough that the builder ends up inside it.
        BlockPos heart = player.blockPosition().relative(ahead, HEART_AHEAD);
        // The cage faces back toward the builder.
        HeartStage.build(level, heart, ahead.getOpposite());
        source.sendSuccess(() -> Component.literal("Built a Heart Altar's cage round "
                + heart.toShortString() + " (you stand inside it)"), true);
        if (!start) {
            return 1;
        }
        Rite rite = Rites.THE_WOMB;
        ItemStack page = ForbiddenPageItem.of(rite);
        ForbiddenPageItem.remember(page, rite, level.getSeed());
        // The page is given even when the altar turns out to be missing below.
        give(player, page);
        // Without a Heart Altar entity at the centre, nothing is fed and the command reports 0.
        if (level.getBlockEntity(heart) instanceof HeartAltarBlockEntity altar) {
            for (Supplier<? extends Item> offering : rite.offerings()) {
                altar.feed(player, new ItemStack(offering.get()));
            }
            // Offerings are fed first, so the attempt to begin sees all of them.
            altar.tryBegin(player);
            source.sendSuccess(() -> Component.literal(altar.isRunning()
                    ? "The rite has begun: stay inside the cage"
                    : "The rite didn't begin (see why above)"), false);
            // The result is 1 only when the rite is running after the attempt.
            return altar.isRunning() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Whatever does not fit in the inventory is dropped at the player.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
