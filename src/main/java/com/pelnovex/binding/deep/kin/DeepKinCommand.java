/*
 * Serves the /deepkin operator command, which reports on nearby deep-kin and Mire Stalkers, counts
 * them by entity path, shows or resets the wild spawn tally kept in DeepKinEvents, and makes the
 * nearest Lanternjaw or Keener act on demand. Each subcommand reads the caller's level and
 * position from the command source, and its return value is the number of matches found or 1 for
 * success and 0 for failure. The spawn readout and the reset share DeepKinEvents.WILD_SPAWNS and
 * countingSince with the spawn hook there, and both lock the map as that hook does.
 */
package com.pelnovex.binding.deep.kin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.pelnovex.binding.entity.MireStalkerEntity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /deepkin} — inspect the Deep's own creatures: what each one nearby is
 * doing, how many stand within a radius, how many wild spawns the Deep has seen,
 * and direct triggers for the Lanternjaw's and the Keener's actions.
 */
public final class DeepKinCommand {
    private DeepKinCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // Every branch needs permission level 2. Census without an argument uses a radius of 128,
        // and a typed radius must be between 1 and 512.
        event.getDispatcher().register(Commands.literal("deepkin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("info").executes(DeepKinCommand::info))
                .then(Commands.literal("census")
                        .executes(ctx -> census(ctx, 128))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> census(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                .then(Commands.literal("spawns")
                        .executes(DeepKinCommand::spawns)
                        .then(Commands.literal("reset").executes(DeepKinCommand::resetSpawns)))
                .then(Commands.literal("lanternjaw")
                        .then(Commands.literal("snap").executes(ctx -> lanternjaw(ctx, true)))
                        .then(Commands.literal("bury").executes(ctx -> lanternjaw(ctx, false))))
                .then(Commands.literal("keener")
                        .then(Commands.literal("keen").executes(ctx -> keener(ctx, (byte) 3)))
                        .then(Commands.literal("slam").executes(ctx -> keener(ctx, (byte) 1)))
                        .then(Commands.literal("toll").executes(ctx -> keener(ctx, (byte) 6)))));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String line) {
        // The false flag sends the feedback to the caller only and does not echo it to other
        // operators.
        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        Vec3 at = ctx.getSource().getPosition();
        // inflate(48) builds a cube rather than a sphere, so a mob near a corner can be up to
        // about 83 blocks away and still be listed.
        List<Mob> found = level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(48.0),
                m -> m instanceof DeepKinEntity || m instanceof MireStalkerEntity);
        if (found.isEmpty()) {
            say(ctx, "[deepkin] nothing of the Deep within 48");
            return 0;
        }
        for (Mob m : found) {
            LivingEntity target = m.getTarget();
            say(ctx, String.format("[deepkin] %s at %.1f %.1f %.1f (%.1f away): %s, health %.1f/%.0f, target %s",
                    BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath(),
                    m.getX(), m.getY(), m.getZ(), m.position().distanceTo(at), describe(m),
                    m.getHealth(), m.getMaxHealth(),
                    target == null ? "none" : target.getName().getString()));
        }
        // The command result is the number of creatures listed, so an empty search returns 0.
        return found.size();
    }

    /** One line of state per kind: current state name and ticks spent in it. */
    private static String describe(Mob mob) {
        // Each state() must be a valid index into its kind's names array. A Mire Stalker, or any
        // deep-kin that is none of the three kinds, falls through to "hunting".
        if (mob instanceof LanternjawEntity jaw) {
            String[] names = {"buried", "tense", "snap", "gasp", "sink", "hidden", "rise", "crawl"};
            return names[jaw.state()] + " (" + (int) jaw.stateTicks(0) + " t)";
        }
        if (mob instanceof SinkerEntity sinker) {
            String[] names = {"swim", "rise", "grab", "hold", "beached", "spit", "stranded"};
            return names[sinker.state()] + " (" + (int) sinker.stateTicks(0) + " t)"
                    + (sinker.inSwimmable() ? "" : ", out of the wet");
        }
        if (mob instanceof KeenerEntity keener) {
            String[] names = {"hunt", "slam rise", "slam", "keen rise", "keen", "pull", "toll"};
            return names[keener.state()] + " (" + (int) keener.stateTicks(0) + " t)"
                    + (keener.state() == 4
                            ? ", heard " + keener.heardSoFar() : "");
        }
        return "hunting";
    }

    private static int census(CommandContext<CommandSourceStack> ctx, int radius) {
        ServerLevel level = ctx.getSource().getLevel();
        Vec3 at = ctx.getSource().getPosition();
        Map<String, Integer> counts = new TreeMap<>();
        // The search box is 2×radius wide on both horizontal axes and always 256 blocks tall. For
        // radius 20 it is 40×256×40.
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(radius, 128.0, radius),
                m -> m instanceof DeepKinEntity || m instanceof MireStalkerEntity)) {
            // The TreeMap keeps entity paths sorted, so the map prints in name order, for example
            // {keener=2, sinker=1}.
            counts.merge(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath(), 1, Integer::sum);
        }
        say(ctx, "[deepkin] within " + radius + ": " + (counts.isEmpty() ? "none" : counts));
        // Returns the total of all counts, which is 3 for the example above.
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static int spawns(CommandContext<CommandSourceStack> ctx) {
        // countingSince stays 0 until the first reset, so before then the span is the overworld's
        // whole game time.
        long ticks = ctx.getSource().getServer().overworld().getGameTime()
                - DeepKinEvents.countingSince;
        // The lock matches the one in onFinalizeSpawn, so the map's toString never iterates while
        // a spawn is being merged.
        synchronized (DeepKinEvents.WILD_SPAWNS) {
            // Dividing by 1200 turns ticks into minutes at 20 ticks per second. For example, 36000
            // ticks prints as 30.0 min.
            say(ctx, String.format("[deepkin] wild spawns in the Deep over %.1f min: %s",
                    ticks / 1200.0,
                    DeepKinEvents.WILD_SPAWNS.isEmpty() ? "none" : DeepKinEvents.WILD_SPAWNS));
        }
        return 1;
    }

    private static int resetSpawns(CommandContext<CommandSourceStack> ctx) {
        synchronized (DeepKinEvents.WILD_SPAWNS) {
            DeepKinEvents.WILD_SPAWNS.clear();
        }
        // The new start time is written after the map is cleared and outside the lock. It uses
        // overworld time, the same clock that spawns() reads.
        DeepKinEvents.countingSince = ctx.getSource().getServer().overworld().getGameTime();
        say(ctx, "[deepkin] spawn count reset");
        return 1;
    }

    private static int lanternjaw(CommandContext<CommandSourceStack> ctx, boolean snap) {
        LanternjawEntity jaw = nearest(ctx, LanternjawEntity.class);
        if (jaw == null) {
            ctx.getSource().sendFailure(Component.literal("[deepkin] no Lanternjaw within 32"));
            return 0;
        }
        ServerLevel level = ctx.getSource().getLevel();
        if (snap) {
            // Snap makes the Lanternjaw tense toward the caller's position, with 16 as the third
            // argument. It always reports success.
            jaw.tense(level, ctx.getSource().getPosition(), 16);
            say(ctx, "[deepkin] the Lanternjaw tenses");
        } else if (!jaw.buryNow()) {
            ctx.getSource().sendFailure(Component.literal("[deepkin] it has nowhere to bury itself here"));
            return 0;
        } else {
            say(ctx, "[deepkin] the Lanternjaw sinks");
        }
        return 1;
    }

    private static int keener(CommandContext<CommandSourceStack> ctx, byte what) {
        KeenerEntity keener = nearest(ctx, KeenerEntity.class);
        if (keener == null) {
            ctx.getSource().sendFailure(Component.literal("[deepkin] no Keener within 32"));
            return 0;
        }
        // The byte comes from the subcommand: 3 for keen, 1 for slam and 6 for toll. The message
        // below is chosen from the same byte.
        keener.act(what);
        say(ctx, "[deepkin] the Keener " + (what == 3 ? "draws breath to keen"
                : what == 1 ? "rears to slam" : "tolls"));
        return 1;
    }

    @Nullable
    private static <T extends Mob> T nearest(CommandContext<CommandSourceStack> ctx, Class<T> type) {
        Vec3 at = ctx.getSource().getPosition();
        T best = null;
        // Starting at 32 squared means only mobs strictly inside a 32-block sphere count, even
        // though the search box below is a cube. The strict comparison keeps the first of two
        // equally close mobs. Null is returned when nothing qualifies.
        double bestD = 32 * 32;
        for (T m : ctx.getSource().getLevel().getEntitiesOfClass(type, new AABB(at, at).inflate(32.0))) {
            double d = m.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }
}
