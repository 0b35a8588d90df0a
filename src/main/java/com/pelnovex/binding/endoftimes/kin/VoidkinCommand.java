/*
 * Registers the /voidkin operator command tree and runs its branches: spawning the three by hand,
 * forcing a move, reporting on the nearest one, counting them and driving the spawner. Each branch
 * that takes a kind word sends it through kind(), which maps the three names in KINDS to their
 * registered entity types and fails the command for any other word. attack and info find their mob
 * through nearest(), a 32-block search around the sender. bring, hurry and census hand the real
 * work to VoidkinSpawner and VoidkinSpawns and only print what comes back.
 */
package com.pelnovex.binding.endoftimes.kin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /voidkin}: spawn the three by hand, force an attack, inspect and count them. */
final class VoidkinCommand {

    private VoidkinCommand() {}

    /**
     * The names kind() accepts, in the order the error message lists them; the spawn, attack and
     * bring branches suggest exactly these, so a new kind needs an entry here and a case in
     * kind().
     */
    private static final List<String> KINDS = List.of("hourmantis", "voidkite", "pendulum");

    /**
     * Built per failure with the rejected word, so "kite" gives "There is no voidkin called kite
     * (hourmantis, voidkite, pendulum)".
     */
    private static final DynamicCommandExceptionType NO_SUCH_KIND = new DynamicCommandExceptionType(
            id -> Component.literal("There is no voidkin called " + id + " (" + String.join(", ", KINDS) + ")"));

    /**
     * The permission check sits on the root literal, so every branch needs level 2. The count
     * argument is bounded 1..16 by its type, and a bare kind spawns one; the suggestions for what
     * and way are only hints, since any single word parses and is passed on unchecked here.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("voidkin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(KINDS, b))
                                .executes(c -> spawn(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 16))
                                        .executes(c -> spawn(c, IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.literal("attack")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(KINDS, b))
                                .then(Commands.argument("what", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("reckon", "pounce", "inhale", "keep", "return", "toll"), b))
                                        .executes(VoidkinCommand::attack))))
                .then(Commands.literal("info").executes(VoidkinCommand::info))
                .then(Commands.literal("census").executes(c -> census(c, false))
                        .then(Commands.literal("reset").executes(c -> census(c, true))))
                .then(Commands.literal("bring")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(KINDS, b))
                                        .then(Commands.argument("way", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        List.of("current", "summit", "air"), b))
                                                .executes(c -> {
                                                    // The kind is parsed inside this lambda, so an
                                                    // unknown kind fails only after the player argument
                                                    // has resolved; the text bring returns goes to the
                                                    // sender alone, not to other operators.
                                                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                                    String how = VoidkinSpawner.bring(player.serverLevel(), player,
                                                            kind(c), StringArgumentType.getString(c, "way"));
                                                    c.getSource().sendSuccess(() -> Component.literal(how), false);
                                                    return 1;
                                                })))))
                // Makes the player's next spawn turn happen now.
                .then(Commands.literal("hurry").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            // The spawner does the rescheduling; this branch only names the player
                            // in feedback that other operators also see.
                            VoidkinSpawner.hurry(player);
                            c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                                    + "'s next turn is now"), true);
                            return 1;
                        })))
                // Marks the player's dimension change as finished.
                .then(Commands.literal("settle").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            player.hasChangedDimension();
                            c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                                    + " has arrived"), true);
                            return 1;
                        }))));
    }

    /**
     * The cast through EntityType<?> lets each registered type come back as EntityType<? extends
     * Mob> without the compiler proving the link, hence the suppressed unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static EntityType<? extends Mob> kind(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return switch (StringArgumentType.getString(c, "kind")) {
            case "hourmantis" -> (EntityType<? extends Mob>) (EntityType<?>) VoidkinEntities.HOURMANTIS.get();
            case "voidkite" -> (EntityType<? extends Mob>) (EntityType<?>) VoidkinEntities.VOIDKITE.get();
            case "pendulum" -> (EntityType<? extends Mob>) (EntityType<?>) VoidkinEntities.PENDULUM.get();
            // The type pattern on String matches every word the cases above miss, acting as the
            // default and turning it into a command syntax failure.
            case String other -> throw NO_SUCH_KIND.create(other);
        };
    }

    private static int spawn(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        EntityType<? extends Mob> type = kind(c);
        // Spawn four blocks in front of the sender in rows of three, facing them.
        Vec3 look = Vec3.directionFromRotation(0.0F, source.getRotation().y);
        // Pitch is fixed at 0, so looking up or down does not move the spot: it is four blocks out
        // along the sender's yaw, at the sender's own height.
        Vec3 at = source.getPosition().add(look.scale(4.0));
        int made = 0;
        for (int i = 0; i < count; i++) {
            Mob mob = type.create(level);
            // A null from create is skipped without counting, so made can end below count and the
            // reply reports the real number.
            if (mob == null) continue;
            // i % 3 - 1 picks the column and i / 3 the row, 1.5 blocks apart along world X and Z,
            // not relative to the sender's facing; for count 5 the offsets are (-1.5,0), (0,0),
            // (1.5,0), (-1.5,1.5), (0,1.5).
            Vec3 p = at.add((i % 3 - 1) * 1.5, 0, (i / 3) * 1.5);
            mob.moveTo(p.x, p.y, p.z, source.getRotation().y + 180.0F, 0.0F);
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(p)),
                    MobSpawnType.COMMAND, null);
            // The nearest player within 48 blocks that Voidkin.prey accepts becomes the target at
            // once, so a creative or spectating sender is passed over for someone else or nobody.
            Player prey = level.getNearestPlayer(p.x, p.y, p.z, 48.0,
                    e -> e instanceof Player player && Voidkin.prey(player, mob));
            if (prey != null) mob.setTarget(prey);
            level.addFreshEntity(mob);
            made++;
        }
        int n = made;
        source.sendSuccess(() -> Component.literal("Spawned " + n + " " + StringArgumentType.getString(c, "kind")), true);
        // Returned as the command result, so it is 0 when no mob could be created.
        return made;
    }

    private static int attack(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        EntityType<? extends Mob> type = kind(c);
        String what = StringArgumentType.getString(c, "what");
        Mob mob = nearest(source, type);
        if (mob == null) {
            source.sendFailure(Component.literal("None within 32 blocks"));
            return 0;
        }
        boolean began = false;
        // Each kind reads what differently: the hourmantis only checks whether it is pounce, the
        // voidkite ignores it and tries to inhale, and the pendulum gets the word as given; each
        // force call reports whether the move started.
        if (mob instanceof HourmantisEntity mantis) began = mantis.forceAttack(what.equals("pounce"));
        else if (mob instanceof VoidkiteEntity kite) began = kite.forceInhale();
        else if (mob instanceof PendulumEntity pendulum) began = pendulum.force(what);
        // A refusal is still sent as ordinary feedback and returns 0 rather than failing the
        // command.
        boolean ok = began;
        source.sendSuccess(() -> Component.literal(ok ? "It begins: " + what
                : "It can't now (no target, already busy, no ground under its target, or no echo to go back to)"), false);
        return began ? 1 : 0;
    }

    private static int info(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        Mob mob = nearest(source, null);
        if (mob == null) {
            source.sendFailure(Component.literal("None within 32 blocks"));
            return 0;
        }
        String name = mob.getName().getString();
        String state = mob instanceof HourmantisEntity mantis ? mantis.describe()
                : mob instanceof VoidkiteEntity kite ? kite.describe()
                : mob instanceof PendulumEntity pendulum ? pendulum.describe() : "?";
        source.sendSuccess(() -> Component.literal(name + " at " + mob.blockPosition().toShortString()
                + ", " + String.format("%.1f", mob.getHealth()) + " hp: " + state), false);
        return 1;
    }

    /** Reports the world's spawn counts, how they came and the voidkin near each player, or resets the counts. */
    private static int census(CommandContext<CommandSourceStack> c, boolean reset) {
        CommandSourceStack source = c.getSource();
        // A reset clears both the per-kind totals and the tally of how spawns came, then stops
        // without printing counts.
        if (reset) {
            VoidkinSpawns.resetCensus();
            VoidkinSpawner.resetHow();
            source.sendSuccess(() -> Component.literal("Voidkin census reset"), true);
            return 1;
        }
        Map<VoidkinSpawns.Kind, Integer> counts = VoidkinSpawns.census();
        StringBuilder sb = new StringBuilder("Spawned by the world:");
        // Every kind is listed, with 0 for one the census map has no entry for.
        for (VoidkinSpawns.Kind kind : VoidkinSpawns.Kind.values()) {
            sb.append(' ').append(kind.name().toLowerCase()).append('=').append(counts.getOrDefault(kind, 0));
        }
        sb.append("\n  how they came:");
        VoidkinSpawner.how().forEach((how, n) -> sb.append(' ').append(how).append('=').append(n));
        // Voidkin actually within 64 blocks of each player.
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            // The box is the player's block grown 64 on each side, a cube 129 blocks across, and
            // only the three pass Voidkin::ours, so echoes, gazers and the unblinking are not
            // counted; a mob near two players counts for both.
            List<Entity> near = player.serverLevel().getEntities((Entity) null,
                    new AABB(player.blockPosition()).inflate(64.0), Voidkin::ours);
            long mantises = near.stream().filter(e -> e instanceof HourmantisEntity).count();
            long kites = near.stream().filter(e -> e instanceof VoidkiteEntity).count();
            long pendulums = near.stream().filter(e -> e instanceof PendulumEntity).count();
            sb.append("\n  ").append(player.getGameProfile().getName())
                    .append(" (").append(player.level().dimension().location().getPath()).append("): ")
                    .append("hourmantis ").append(mantises)
                    .append(", voidkite ").append(kites)
                    .append(", pendulum ").append(pendulums)
                    .append(", all voidkin ").append(near.size())
                    .append("; next turn in ").append(VoidkinSpawner.nextIn(player)).append(" ticks");
        }
        String text = sb.toString();
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * With a null type any of the three qualifies, otherwise only mobs of exactly that type; the
     * box is the sender's block grown 32 each way, and the closest by squared distance from the
     * sender's exact position wins, or null when none is in it.
     */
    private static Mob nearest(CommandSourceStack source, EntityType<? extends Mob> type) {
        Vec3 at = source.getPosition();
        List<Mob> near = source.getLevel().getEntitiesOfClass(Mob.class,
                new AABB(BlockPos.containing(at)).inflate(32.0),
                m -> type == null ? Voidkin.ours(m) : m.getType() == type);
        return near.stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(at))).orElse(null);
    }
}
