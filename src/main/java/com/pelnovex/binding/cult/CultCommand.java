/*
 * Registers a `/cult` command tree, open only to sources with permission level 2, with four
 * branches: `spawn` makes one cultist of a chosen cult and rank, `band` raises a priest with three
 * acolytes, `peace` discards every cultist in the source's level, and `chant` makes nearby
 * cultists chant. `cult` and `priest` check the word arguments at run time and turn unknown words
 * into syntax errors. `spawn` and `band` share `ahead`, which finds a point in front of the
 * player, and `place`, which creates, orients, finalizes and adds each mob. Each executor returns
 * how many cultists it affected.
 */
package com.pelnovex.binding.cult;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /cult} — conjuring cultists in front of the player, clearing them away, and making them chant. */
final class CultCommand {

    /**
     * Thrown by `cult` when `Cult.byId` returns null; the message repeats the word that was typed.
     */
    private static final DynamicCommandExceptionType NO_SUCH_CULT = new DynamicCommandExceptionType(
            id -> Component.literal("There is no cult called " + id + " (watchful, drowned, flesh_wed)"));

    private static final DynamicCommandExceptionType NO_SUCH_RANK = new DynamicCommandExceptionType(
            rank -> Component.literal("There is no rank called " + rank + " (acolyte, priest)"));

    private CultCommand() {}

    /**
     * Cult and rank are plain words, so the suggestion lists only help with typing; the real
     * checks happen in `cult` and `priest` when the command runs. `chant` without an argument uses
     * 10 seconds, and Brigadier rejects any seconds value outside 1..300 before `chant` is
     * reached.
     */
    static void register(RegisterCommandsEvent event) {
            event.getDispatcher().register(Commands.literal("cult")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("spawn")
                            .then(Commands.argument("cult", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            Arrays.stream(Cult.values()).map(Cult::id), builder))
                                    .then(Commands.argument("rank", StringArgumentType.word())
                                            .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                    List.of("acolyte", "priest"), builder))
                                            .executes(context -> spawn(
                                                    context.getSource(), cult(context), priest(context))))))
                    .then(Commands.literal("band")
                            .then(Commands.argument("cult", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                            Arrays.stream(Cult.values()).map(Cult::id), builder))
                                    .executes(context -> band(context.getSource(), cult(context)))))
                    .then(Commands.literal("peace")
                            .executes(context -> peace(context.getSource())))
                    .then(Commands.literal("chant")
                            .executes(context -> chant(context.getSource(), 10))
                            .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 300))
                                    .executes(context -> chant(context.getSource(),
                                            IntegerArgumentType.getInteger(context, "seconds"))))));
    }

    /**
     * For example, `/cult spawn abyss priest` fails here with `NO_SUCH_CULT`, before any player
     * lookup or spawning.
     */
    private static Cult cult(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "cult");
        Cult cult = Cult.byId(id);
        if (cult == null) {
            throw NO_SUCH_CULT.create(id);
        }
        return cult;
    }

    /**
     * The match uses `String.equals`, so it is case-sensitive: "Priest" is rejected. A true result
     * selects the priest entity type.
     */
    private static boolean priest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String rank = StringArgumentType.getString(context, "rank");
        if (!rank.equals("acolyte") && !rank.equals("priest")) {
            throw NO_SUCH_RANK.create(rank);
        }
        return rank.equals("priest");
    }

    /**
     * `getPlayerOrException` throws when the source is not a player, such as the console. The
     * cultist is placed 4 blocks ahead with its yaw turned 180 degrees so that it faces the
     * player. Returns 1 on success, or 0 with a failure message when `place` gives null.
     */
    private static int spawn(CommandSourceStack source, Cult cult, boolean priest) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        CultistEntity cultist = place(player.serverLevel(), CultEntities.of(cult, priest),
                ahead(player, 4.0), player.getYRot() + 180.0F);
        if (cultist == null) {
            source.sendFailure(Component.literal("Couldn't make one here"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("A ")
                .append(cultist.getDisplayName())
                .append(" stands before you"), true);
        return 1;
    }

    /**
     * The priest stands 6 blocks ahead. Each acolyte's angle is the facing in radians plus (i - 1)
     * * 1.1, giving offsets of -1.1, 0 and +1.1 radians at radius 2.2 from the priest. Because the
     * facing points back at the player, the i = 1 acolyte stands 2.2 blocks toward the player,
     * about 3.8 blocks from them, with the other two swung about 63 degrees to either side. Failed
     * placements are simply not counted, so the total ranges from 0 to 4.
     */
    private static int band(CommandSourceStack source, Cult cult) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        Vec3 middle = ahead(player, 6.0);
        float facing = player.getYRot() + 180.0F;
        int made = place(level, CultEntities.of(cult, true), middle, facing) != null ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(facing) + (i - 1) * 1.1;
            Vec3 at = middle.add(-Math.sin(a) * 2.2, 0, Math.cos(a) * 2.2);
            if (place(level, CultEntities.of(cult, false), at, facing) != null) {
                made++;
            }
        }
        // `made` is changed in the loop, so it is copied into an effectively final local that the
        // message lambda can capture.
        int count = made;
        source.sendSuccess(() -> Component.literal(count + " of ")
                .append(cult.displayName())
                .append(" gather before you"), true);
        return count;
    }

    /**
     * Uses the source's level rather than a player, so this works from the console. Every cultist
     * the level's entity lookup returns is removed with `discard` rather than killed. The result
     * is 0 when there are none.
     */
    private static int peace(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<? extends CultistEntity> all = level.getEntities(EntityTypeTest.forClass(CultistEntity.class),
                cultist -> true);
        all.forEach(Entity::discard);
        source.sendSuccess(() -> Component.literal(all.size() + " cultists are gone"), true);
        return all.size();
    }

    /**
     * The search area is the player's bounding box grown 32 blocks on every side, so it is a box,
     * not a sphere. Each cultist's target is cleared before `chant` is called. The duration is
     * given in ticks, for example 10 seconds becomes 200 ticks.
     */
    private static int chant(CommandSourceStack source, int seconds) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        List<CultistEntity> near = player.serverLevel().getEntitiesOfClass(CultistEntity.class,
                player.getBoundingBox().inflate(32.0));
        for (CultistEntity cultist : near) {
            cultist.setTarget(null);
            cultist.chant(seconds * 20, player.getEyePosition());
        }
        source.sendSuccess(() -> Component.literal(near.size() + " begin to chant"), true);
        return near.size();
    }

    //
    // the open air, in front of whoever asked
    //

    private static Vec3 ahead(ServerPlayer player, double distance) {
        // Turns the yaw into radians and steps along (-sin, 0, cos), the direction the player
        // faces; for example a yaw of 0 moves `distance` blocks toward +Z. Y is left unchanged, so
        // the point stays at the player's foot height whatever lies there.
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        return player.position().add(-Mth.sin(yaw) * distance, 0, Mth.cos(yaw) * distance);
    }

    /** Creates a cultist at the given spot and facing, finalized as a command spawn; null if it couldn't be made. */
    @Nullable
    private static CultistEntity place(ServerLevel level, EntityType<? extends CultistEntity> type, Vec3 at,
            float yaw) {
        // `create` can return null, and that is passed back to the caller as a failure.
        CultistEntity cultist = type.create(level);
        if (cultist == null) {
            return null;
        }
        // The head and body yaw are set to the same value, so all three rotations agree with the
        // requested facing.
        cultist.moveTo(at.x, at.y, at.z, yaw, 0);
        cultist.setYHeadRot(yaw);
        cultist.setYBodyRot(yaw);
        // Runs the spawn-finalization hook as a command spawn, using the local difficulty at the
        // target block and no prior spawn data, before the mob joins the level.
        EventHooks.finalizeMobSpawn(cultist, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.COMMAND, null);
        // Keeps the conjured cultist from despawning.
        cultist.setPersistenceRequired();
        level.addFreshEntity(cultist);
        return cultist;
    }
}
