/*
 * Registers the operator-only "skykin" command tree and the handlers behind it, which spawn or
 * drive the sky kin mobs, change the Drowsy effect on players, light ember blocks, run whorl
 * spawners and print state reports. Each Brigadier branch parses its arguments and passes them to
 * a private handler. The handler calls into SkyKin, SkyKinSpawner, WelterEntity, Drowsy and
 * related classes, then replies to the source through say. Entity lookups use near, a box around
 * the source's position, and nearest, which picks the closest entity from such a list. The armour
 * stands made by standIn are found again by their custom name in dismiss. The shared
 * SkyKinSpawner.FALLEN map is read by spawns and cleared by its reset branch, each time under a
 * lock on the map.
 */
package com.pelnovex.binding.backofsky.kin;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.WhorlSpawns;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for testing the sky kin: spawn any of the three, drop a star, put a player in
 * a Welter's grip and struggle, set a player's drowsiness, make the kin act, and dismiss them.
 */
public final class SkyKinCommand {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private SkyKinCommand() {}

    /**
     * Takes the dispatcher from the event and adds one root literal. Each subcommand either runs
     * inline or points at a handler below, and the value the handler returns becomes the command's
     * result: 0 when nothing happened, otherwise 1 or a count.
     */
    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every branch under skykin needs
        // permission level 2.
        event.getDispatcher().register(Commands.literal("skykin")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("spawn").then(
                Commands.argument("kind", StringArgumentType.word())
                    .suggests((c, b) -> {
                        // These are only tab-completion hints; the argument is still any single
                        // word, and spawn rejects unknown kinds itself.
                        for (String s : List.of("chanter", "welter", "starwretch")) b.suggest(s);
                        return b.buildFuture();
                    })
                    .executes(SkyKinCommand::spawn)))
            // A star falls onto the given position, or onto a landing found near the source.
            .then(Commands.literal("star")
                .executes(ctx -> star(ctx, null))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                    .executes(ctx -> star(ctx, Vec3Argument.getVec3(ctx, "pos")))))
            .then(Commands.literal("chanter").then(
                Commands.argument("pos", BlockPosArgument.blockPos()).then(
                    Commands.argument("facing", FloatArgumentType.floatArg(-360, 360))
                        .executes(ctx -> chanter(ctx, false))
                        .then(Commands.literal("owned").executes(ctx -> chanter(ctx, true))))))
            .then(Commands.literal("welter").then(
                Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> welter(ctx, false))
                    .then(Commands.literal("owned").executes(ctx -> welter(ctx, true)))))
            .then(Commands.literal("take").then(
                Commands.argument("player", EntityArgument.player())
                    .executes(SkyKinCommand::take)))
            .then(Commands.literal("struggle").then(
                Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        // WelterEntity.struggle runs before the lookup, so the count shown already
                        // includes this struggle.
                        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                        WelterEntity.struggle(player);
                        WelterEntity welter = WelterEntity.holding(player);
                        // When no Welter holds the player the report says free; otherwise it shows
                        // the holder's struggle count against the fixed text /8.
                        say(ctx, "[skykin] " + player.getGameProfile().getName() + " struggles: "
                            + (welter == null ? "free" : welter.struggles() + "/8"));
                        return 1;
                    })))
            .then(Commands.literal("drowsy").then(
                Commands.argument("player", EntityArgument.player()).then(
                    Commands.argument("level", StringArgumentType.word())
                        .executes(SkyKinCommand::drowsy))))
            .then(Commands.literal("wake").then(
                Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                        // The asleep state is read before wake is called, so the message describes
                        // how the player was before the command.
                        boolean was = Drowsy.asleep(player);
                        Drowsy.wake(player);
                        say(ctx, "[skykin] " + player.getGameProfile().getName()
                            + (was ? " woken" : " wasn't asleep") + "; now " + drowsyOf(player));
                        return 1;
                    })))
            .then(Commands.literal("awake").then(
                Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                        // At 20 ticks per second, 200 ticks is ten seconds.
                        Drowsy.keepAwake(player, 200);
                        say(ctx, "[skykin] " + player.getGameProfile().getName()
                            + " kept awake for 200 ticks");
                        return 1;
                    })))
            // Make the nearest Chanter or Starwretch act.
            .then(Commands.literal("act").then(
                Commands.argument("what", StringArgumentType.word())
                    .suggests((c, b) -> {
                        for (String s : List.of("sour", "pounce", "smash", "cool")) b.suggest(s);
                        return b.buildFuture();
                    })
                    .executes(SkyKinCommand::act)))
            // Stun every Chanter within 24.
            .then(Commands.literal("stun").then(
                Commands.argument("ticks", IntegerArgumentType.integer(1, 1200))
                    .executes(ctx -> {
                        // The ticks argument is limited to the range 1 to 1200 by its type. The
                        // result is the number of Chanters stunned, so with none in range the
                        // command returns 0.
                        int n = 0;
                        // near uses a cube of half-width 24, not a sphere, so Chanters near its
                        // corners can be up to about 41.6 blocks away.
                        for (var chanter : near(ctx, ChanterEntity.class, 24)) {
                            SkyKin.stun(chanter, IntegerArgumentType.getInteger(ctx, "ticks"));
                            n++;
                        }
                        say(ctx, "[skykin] stunned " + n + " Chanter(s)");
                        return n;
                    })))
            .then(Commands.literal("dismiss").executes(SkyKinCommand::dismiss))
            // Put an ember light at a position for a number of ticks.
            .then(Commands.literal("ember")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> ember(ctx, 1200))
                    .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72000))
                        .executes(ctx -> ember(ctx, IntegerArgumentType.getInteger(ctx, "ticks"))))))
            .then(Commands.literal("info").executes(SkyKinCommand::info))
            // Run a registered whorl spawner here, facing the source's way or the given facing.
            .then(Commands.literal("spot")
                .then(Commands.argument("kind", StringArgumentType.word())
                    .suggests((c, b) -> {
                        for (String s : List.of("chanter_balcony", "welter_air")) b.suggest(s);
                        return b.buildFuture();
                    })
                    .executes(ctx -> spot(ctx, ctx.getSource().getRotation().y))
                    .then(Commands.argument("facing", FloatArgumentType.floatArg(-360, 360))
                        .executes(ctx -> spot(ctx, FloatArgumentType.getFloat(ctx, "facing"))))))
            .then(Commands.literal("spawns")
                .executes(SkyKinCommand::spawns)
                // Clear the falling-star count and start counting again from now.
                .then(Commands.literal("reset").executes(ctx -> {
                    // This locks the same object that spawns locks while it reads the map, so the
                    // clear does not interleave with a report.
                    synchronized (SkyKinSpawner.FALLEN) {
                        SkyKinSpawner.FALLEN.clear();
                    }
                    // Resetting the start time to the current game time makes the minute count in
                    // spawns start again from zero.
                    SkyKinSpawner.countingSince = ctx.getSource().getLevel().getGameTime();
                    say(ctx, "[skykin] the count of falling stars starts again");
                    return 1;
                }))));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String line) {
        // The false flag keeps the reply from being broadcast to other operators; only the source
        // sees it.
        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
    }

    /**
     * Returns every loaded entity of the given class in an axis-aligned cube centred on the
     * source's position. With radius 32 the cube's side is 64 blocks.
     */
    private static <T extends Entity> List<T> near(CommandContext<CommandSourceStack> ctx,
            Class<T> type, double radius) {
        Vec3 at = ctx.getSource().getPosition();
        return ctx.getSource().getLevel().getEntitiesOfClass(type, new AABB(at, at).inflate(radius));
    }

    /**
     * A point four blocks out in the direction the source is facing.
     */
    private static Vec3 inFront(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // A pitch of 0 makes the vector a horizontal unit vector. A yaw of 0 gives (0, 0, 1), so
        // the point lands 4 blocks toward positive z, at the source's own height.
        Vec3 look = Vec3.directionFromRotation(0, source.getRotation().y);
        return source.getPosition().add(look.x * 4, 0, look.z * 4);
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        String kind = StringArgumentType.getString(ctx, "kind");
        // An unknown kind maps to null, which the check below turns into a usage message and a
        // result of 0.
        var type = switch (kind) {
            case "chanter" -> SkyKinEntities.CHANTER.get();
            case "welter" -> SkyKinEntities.WELTER.get();
            case "starwretch" -> SkyKinEntities.STARWRETCH.get();
            default -> null;
        };
        if (type == null) {
            say(ctx, "[skykin] no such kind: " + kind + " (chanter, welter or starwretch)");
            return 0;
        }
        Vec3 at = inFront(ctx);
        // A Welter starts 1.5 blocks up.
        if (kind.equals("welter")) at = at.add(0, 1.5, 0);
        // If create returns null, the command stops with 0 and sends no message.
        var mob = type.create(level);
        if (mob == null) return 0;
        // Adding 180 degrees to the source's yaw turns the mob to face back toward whoever ran the
        // command.
        mob.moveTo(at.x, at.y, at.z, ctx.getSource().getRotation().y + 180, 0);
        // The spawn is finalized with the COMMAND spawn type and no group data before the entity
        // is added to the level.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
            MobSpawnType.COMMAND, null);
        level.addFreshEntity(mob);
        // The position is read back from the mob, so the report shows where moveTo actually placed
        // it.
        say(ctx, String.format("[skykin] a %s at %.1f %.1f %.1f", kind, mob.getX(), mob.getY(), mob.getZ()));
        return 1;
    }

    private static int star(CommandContext<CommandSourceStack> ctx, @Nullable Vec3 pos) {
        ServerLevel level = ctx.getSource().getLevel();
        // With an explicit position, groundUnder searches from one block above it with a limit of
        // 32. Without one, SkyKinSpawner.findLanding picks a landing near the source using the
        // level's random source. Either may return null.
        Vec3 land = pos != null ? StarwretchEntity.groundUnder(level, pos.add(0, 1, 0), 32)
            : SkyKinSpawner.findLanding(level, ctx.getSource().getPosition(), level.random);
        if (land == null) {
            say(ctx, "[skykin] nowhere for a star to land there");
            return 0;
        }
        // A null result from fall is reported as failed and gives 0. Otherwise the message says
        // the star falls in 40 ticks.
        StarwretchEntity wretch = SkyKinSpawner.fall(level, land);
        say(ctx, String.format("[skykin] a star falls onto %.1f %.1f %.1f (%s)",
            land.x, land.y, land.z, wretch == null ? "failed" : "in 40 ticks"));
        return wretch == null ? 0 : 1;
    }

    private static int chanter(CommandContext<CommandSourceStack> ctx, boolean owned)
            throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        // This throws a CommandSyntaxException when the position is not loaded, which aborts the
        // command before anything is spawned.
        BlockPos post = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        float facing = FloatArgumentType.getFloat(ctx, "facing");
        // An owned Chanter gets a stand-in fight three blocks from its post.
        Entity fight = owned ? standIn(level, Vec3.atBottomCenterOf(post).add(0, 0, 3)) : null;
        // Start five blocks behind the post, on the ground there, or at the post if there is none.
        Vec3 back = Vec3.directionFromRotation(0, facing).scale(-5);
        // For a facing of 0 the back vector is (0, 0, -5), so the start is the post's bottom
        // centre moved 5 blocks toward negative z.
        Vec3 from = Vec3.atBottomCenterOf(post).add(back);
        // The ground search begins 2 blocks above the start point, with a limit of 6.
        Vec3 ground = StarwretchEntity.groundUnder(level, from.add(0, 2, 0), 6);
        // When no ground is found, the Chanter starts at the post itself.
        Mob mob = SkyKin.chanter(level, ground != null ? ground : Vec3.atBottomCenterOf(post),
            post, facing, fight);
        say(ctx, "[skykin] " + (mob == null ? "no Chanter"
            : String.format("a Chanter from %.1f %.1f %.1f to its post %s facing %.0f%s",
                mob.getX(), mob.getY(), mob.getZ(), post.toShortString(), facing,
                owned ? ", owned by a stand-in fight" : "")));
        return mob == null ? 0 : 1;
    }

    private static int welter(CommandContext<CommandSourceStack> ctx, boolean owned)
            throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // Start six blocks out the way the player faces, 1.5 blocks up.
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        Vec3 from = player.position().add(look.x * 6, 1.5, look.z * 6);
        // The armour stand goes 2 blocks toward positive z from the player, whatever way the
        // player faces.
        Entity fight = owned ? standIn(level, player.position().add(0, 0, 2)) : null;
        // The Welter starts at the point 6 blocks out and 1.5 blocks up, is given the player, and
        // is given the armour stand when owned is set.
        Mob mob = SkyKin.welter(level, from, player, fight);
        say(ctx, "[skykin] " + (mob == null ? "no Welter"
            : String.format("a Welter at %.1f %.1f %.1f, drifting at %s%s", mob.getX(), mob.getY(),
                mob.getZ(), player.getGameProfile().getName(), owned ? ", owned by a stand-in fight" : "")));
        return mob == null ? 0 : 1;
    }

    private static int take(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // A Welter spawned on the player that takes them at once.
        WelterEntity mob = SkyKinEntities.WELTER.get().create(level);
        if (mob == null) return 0;
        // The Welter is placed exactly at the player's position and takes the player's yaw.
        mob.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(player.blockPosition()),
            MobSpawnType.COMMAND, null);
        level.addFreshEntity(mob);
        // takeNow is called only after the Welter has been finalized and added to the level.
        mob.takeNow(player);
        // The report includes SkyKin.engulfed for the player, so it shows whether the take
        // actually held them.
        say(ctx, "[skykin] a Welter closes round " + player.getGameProfile().getName()
            + ": engulfed " + SkyKin.engulfed(player));
        return 1;
    }

    /**
     * An armour stand standing in for a fight's entity: named, with its name visible, and without
     * gravity.
     */
    private static Entity standIn(ServerLevel level, Vec3 at) {
        // Creates a vanilla armour stand through the fully qualified EntityType.
        var stand = net.minecraft.world.entity.EntityType.ARMOR_STAND.create(level);
        // The exception is unchecked and propagates out of the command instead of returning a
        // result.
        if (stand == null) throw new IllegalStateException("no armour stand");
        stand.moveTo(at.x, at.y, at.z, 0, 0);
        // The name is the STAND_IN text, and dismiss later discards armour stands whose name
        // matches it exactly.
        stand.setCustomName(Component.literal(STAND_IN));
        stand.setCustomNameVisible(true);
        // Without gravity the stand stays at the height it was placed, even in the air.
        stand.setNoGravity(true);
        level.addFreshEntity(stand);
        return stand;
    }
    /**
     * This is the single name that both standIn and dismiss use, so changing it keeps the two in
     * step.
     */
    private static final String STAND_IN = "Fight (stand-in)";

    private static int drowsy(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        String level = StringArgumentType.getString(ctx, "level");
        // The level is matched as a string, so inputs such as 01 or 4 fall through to the usage
        // message.
        switch (level) {
            case "0" -> player.removeEffect(Drowsy.EFFECT);
            case "1", "2", "3" -> {
                // Removing the effect first lets a lower level replace a higher one. Adding the
                // effect on top of an existing one would otherwise keep the higher amplifier.
                player.removeEffect(Drowsy.EFFECT);
                // Levels 1 to 3 become amplifiers 0 to 2, and each lasts 600 ticks.
                player.addEffect(new MobEffectInstance(Drowsy.EFFECT, 600, Integer.parseInt(level) - 1));
            }
            case "sleep" -> Drowsy.sleep(player, 60);
            default -> {
                say(ctx, "[skykin] a level is 0, 1, 2, 3 or sleep");
                return 0;
            }
        }
        say(ctx, "[skykin] " + player.getGameProfile().getName() + " is now " + drowsyOf(player));
        return 1;
    }

    private static String drowsyOf(LivingEntity entity) {
        var e = entity.getEffect(Drowsy.EFFECT);
        String state = e == null ? "not drowsy"
            : Drowsy.asleep(entity) ? "asleep (" + e.getDuration() + " ticks)"
            : "Drowsy " + "I".repeat(e.getAmplifier() + 1) + " (" + e.getDuration() + " ticks)";
        // The kept-awake note is added in every case, including when the player is not drowsy.
        return state + (Drowsy.keptAwake(entity) ? ", kept awake" : "");
    }

    private static int act(CommandContext<CommandSourceStack> ctx) {
        String what = StringArgumentType.getString(ctx, "what");
        Vec3 at = ctx.getSource().getPosition();
        // Only sour goes to a Chanter. Every other word looks for a Starwretch first, so an
        // unknown word with no Starwretch nearby gets the none message, not the usage message.
        if (what.equals("sour")) {
            ChanterEntity chanter = nearest(near(ctx, ChanterEntity.class, 24), at);
            if (chanter == null) return none(ctx, "Chanter");
            chanter.sourNow();
            say(ctx, "[skykin] a Chanter turns: Sour Note in 20 ticks");
            return 1;
        }
        StarwretchEntity wretch = nearest(near(ctx, StarwretchEntity.class, 24), at);
        if (wretch == null) return none(ctx, "Starwretch");
        // The word cool sends the Starwretch to its HUNT state. pounce and smash send it to their
        // rise states.
        switch (what) {
            case "pounce" -> wretch.act(StarwretchEntity.POUNCE_RISE);
            case "smash" -> wretch.act(StarwretchEntity.SMASH_RISE);
            case "cool" -> wretch.act(StarwretchEntity.HUNT);
            default -> {
                say(ctx, "[skykin] act sour, pounce, smash or cool");
                return 0;
            }
        }
        say(ctx, "[skykin] the Starwretch: " + what);
        return 1;
    }

    /**
     * Returns 0 so callers can hand its result straight back as the command result. The 24 in the
     * message matches the radius act searches.
     */
    private static int none(CommandContext<CommandSourceStack> ctx, String what) {
        say(ctx, "[skykin] no " + what + " within 24");
        return 0;
    }

    @Nullable
    private static <T extends Entity> T nearest(List<T> found, Vec3 at) {
        // The search compares squared distances, so no square root is needed. The strict less-than
        // keeps the earliest of equally close entities, and an empty list gives null.
        T best = null;
        double bestD = Double.MAX_VALUE;
        for (T e : found) {
            double d = e.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static int dismiss(CommandContext<CommandSourceStack> ctx) {
        int n = 0;
        // Only sky kin are counted in the result. Matching armour stands are discarded without
        // being counted, and a zero result still sends a message.
        for (Entity e : near(ctx, Entity.class, 32)) {
            if (SkyKinEntity.isSkyKin(e)) {
                SkyKin.dismiss(e);
                n++;
            } else if (e instanceof ArmorStand stand && stand.getCustomName() != null
                    && STAND_IN.equals(stand.getCustomName().getString())) {
                stand.discard();
            }
        }
        say(ctx, "[skykin] dismissed " + n);
        return n;
    }

    private static int ember(CommandContext<CommandSourceStack> ctx, int ticks)
            throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // The ember light returns whether it was lit, and a false result is reported as not air
        // there.
        boolean lit = EmberLightBlock.light(ctx.getSource().getLevel(), pos, ticks);
        say(ctx, "[skykin] ember light at " + pos.toShortString() + ": "
            + (lit ? "lit for " + ticks + " ticks" : "not air there"));
        return lit ? 1 : 0;
    }

    /**
     * Lists the sky kin and the players within 32 blocks of the source, with their state.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        Vec3 at = ctx.getSource().getPosition();
        List<String> lines = new ArrayList<>();
        // The isSkyKin predicate filters the mobs, so only sky kin within the 64-block cube are
        // listed.
        for (net.minecraft.world.entity.Mob mob : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                new AABB(at, at).inflate(32), SkyKinEntity::isSkyKin)) {
            // A pattern switch picks the state text by mob class. Sky kin of any other class get
            // an empty state text but are still listed.
            String what = switch (mob) {
                case ChanterEntity c -> "state " + c.state() + (c.playing() ? " PLAYING" : "")
                    + " post " + (c.post() == null ? "none" : c.post().toShortString())
                    + (c.fightId() != null ? " owned" : " wild");
                // The first passenger is read only when holdsSomeone is true, so the get(0) call
                // runs only on a Welter reported as holding someone.
                case WelterEntity w -> "state " + w.state() + (w.holdsSomeone()
                    ? " HOLDING " + w.getPassengers().get(0).getName().getString() : "")
                    + " struggles " + w.struggles() + (w.fightId() != null ? " owned" : " wild");
                case StarwretchEntity s -> String.format("state %d heat %.2f %s speed %.2f armour"
                    + " %.0f damage %.0f", s.state(), s.heat(0), s.hot() ? "HOT" : "cooled",
                    s.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
                    s.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR),
                    s.getAttributeValue(
                        net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
                default -> "";
            };
            // The entity type's registry path is used as the display name, without its namespace.
            lines.add(String.format("[skykin] %s at %.1f %.1f %.1f: %s, health %.1f/%.0f, target %s",
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath(),
                mob.getX(), mob.getY(), mob.getZ(), what, mob.getHealth(), mob.getMaxHealth(),
                mob.getTarget() == null ? "none" : mob.getTarget().getName().getString()));
        }
        // Players are found in the same cube as the kin and get the Drowsy state, engulfed flag,
        // air supply and health.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(at, at).inflate(32))) {
            lines.add("[skykin] " + player.getGameProfile().getName() + ": " + drowsyOf(player)
                + (SkyKin.engulfed(player) ? ", held in a Welter" : "")
                + String.format(", air %d, health %.1f", player.getAirSupply(), player.getHealth()));
        }
        // The fallback line keeps the reply from being empty, so the result, which is the line
        // count, is always at least 1.
        if (lines.isEmpty()) lines.add("[skykin] nothing of the Back of the Sky within 32");
        for (String line : lines) say(ctx, line);
        return lines.size();
    }

    /**
     * Runs the whorl spawner registered under the given kind at the source's position, with the
     * given facing, and reports how many new sky kin stand within 8 blocks afterwards.
     */
    private static int spot(CommandContext<CommandSourceStack> ctx, float facing) {
        ServerLevel level = ctx.getSource().getLevel();
        String kind = StringArgumentType.getString(ctx, "kind");
        // An unregistered kind gives a message and 0 without touching the level.
        WhorlSpawns.Spawner spawner = WhorlSpawns.get(kind);
        if (spawner == null) {
            say(ctx, "[skykin] nothing registered for " + kind);
            return 0;
        }
        // The source's exact position is rounded to the block containing it. That block is both
        // the spawn anchor and the centre of the counting box.
        BlockPos at = BlockPos.containing(ctx.getSource().getPosition());
        // new AABB(at) is the block's unit cube, so inflating it by 8 gives a 17-block cube.
        int before = level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
            new AABB(at).inflate(8), SkyKinEntity::isSkyKin).size();
        // The spawner is given the layout returned by WhorlLayout.copyAt for this block, along
        // with the block, the facing and the level's random source.
        spawner.spawn(level, WhorlLayout.copyAt(at), at, facing, level.random);
        int after = level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
            new AABB(at).inflate(8), SkyKinEntity::isSkyKin).size();
        say(ctx, "[skykin] " + kind + " at " + at.toShortString() + " facing " + facing
            + ": " + (after - before) + " new within 8");
        // The result is the net change in the count of sky kin in the box, not a count of the
        // entities the spawner created.
        return after - before;
    }

    /**
     * Reports the falling stars per copy since the count began, the kin alive within 48 blocks,
     * and the Open Eye's kin with their weights.
     */
    private static int spawns(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        // Game ticks since the count started are divided by 1200, the number of ticks in a minute,
        // and the integer division rounds down: 2999 ticks shows as 2 min.
        long minutes = (level.getGameTime() - SkyKinSpawner.countingSince) / (20 * 60);
        StringBuilder s = new StringBuilder("[skykin] falling stars in ~" + minutes + " min:");
        // The map is read under the same lock that reset holds while clearing it.
        synchronized (SkyKinSpawner.FALLEN) {
            if (SkyKinSpawner.FALLEN.isEmpty()) s.append(" none");
            for (var e : SkyKinSpawner.FALLEN.entrySet()) {
                s.append(" copy ").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        Vec3 at = ctx.getSource().getPosition();
        AABB box = new AABB(at, at).inflate(48);
        // Uses a 96-block cube centred on the source, counting each of the three kin classes
        // separately.
        s.append(String.format("; alive within %.0f: %d Starwretch, %d Welter, %d Chanter",
            48.0, level.getEntitiesOfClass(StarwretchEntity.class, box).size(),
            level.getEntitiesOfClass(WelterEntity.class, box).size(),
            level.getEntitiesOfClass(ChanterEntity.class, box).size()));
        s.append("; the Eye's kin:");
        // Lists every entry from OpenEye.kin with its id and weight, and marks the ones that fly.
        for (com.pelnovex.binding.openeye.OpenEye.Kin kin : com.pelnovex.binding.openeye.OpenEye.kin()) {
            s.append(' ').append(kin.id()).append(" (").append(kin.weight())
                .append(kin.flies() ? ", flies)" : ")");
        }
        say(ctx, s.toString());
        return 1;
    }
}
