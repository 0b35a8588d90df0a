/*
 * Adds an operator-only (permission level 2) "carillon" command tree to the dispatcher. Each
 * subcommand finds a Carillon or a Well, then calls into CarillonEntity, CarillonSpawner or Wells
 * and reports the result through say. Most handlers use nearest, which looks around the command
 * source's position; strike searches around the named player instead. Handlers return 1 after
 * acting and 0 when nothing suitable was found, and the failure has already been reported to the
 * source.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnovex.binding.unwoken.well.Wells;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for testing the Carillon.
 *
 * <pre>{@code
 * /carillon encounter              makes it night and places a sleeping Carillon round the nearest Well
 * /carillon look                   runs the spawner's check for you and reports the result
 * /carillon spawn [awake]          a Carillon where you stand, asleep unless 'awake'
 * /carillon info                   describes the nearest Carillon within 96
 * /carillon wake                   wakes it
 * /carillon settle                 settles it
 * /carillon crack <amount>         test crack
 * /carillon act <what> [player]    plays one of: toll bell shake stamp swat break rouse
 * /carillon strike <player> [body|crit]
 *                                  makes the player attack the nearest Carillon within 16: the bell,
 *                                  the body, or the bell while falling
 * /carillon fade                   removes it
 * }</pre>
 */
public final class CarillonCommand {

   private CarillonCommand() {}

   /**
    * ACTS only feeds tab completion for act. The "what" argument accepts any single word and is
    * passed to testAct as typed, so this list does not limit what can be sent.
    */
   private static final String[] ACTS = {"toll", "bell", "shake", "stamp", "swat", "break", "rouse"};

   /**
    * The optional "awake" after spawn and "body"/"crit" after strike become boolean flags to
    * shared handlers rather than separate methods. The crack amount is bounded to 0..2000 by its
    * float argument, so out-of-range values are rejected during parsing, before crack runs.
    */
   static void register(RegisterCommandsEvent event) {
      event.getDispatcher().register(Commands.literal("carillon").requires(s -> s.hasPermission(2))
            .then(Commands.literal("encounter").executes(CarillonCommand::encounter))
            .then(Commands.literal("look").executes(CarillonCommand::look))
            .then(Commands.literal("spawn").executes(ctx -> spawn(ctx, false))
                  .then(Commands.literal("awake").executes(ctx -> spawn(ctx, true))))
            .then(Commands.literal("info").executes(CarillonCommand::info))
            .then(Commands.literal("wake").executes(CarillonCommand::wake))
            .then(Commands.literal("settle").executes(CarillonCommand::settle))
            .then(Commands.literal("crack").then(Commands.argument("amount",
                  FloatArgumentType.floatArg(0f, 2000f)).executes(CarillonCommand::crack)))
            .then(Commands.literal("act")
                  .then(Commands.argument("what", StringArgumentType.word())
                        .suggests((ctx, b) -> { for (String act : ACTS) b.suggest(act); return b.buildFuture(); })
                        .executes(ctx -> act(ctx, null))
                        .then(Commands.argument("player", EntityArgument.player())
                              .executes(ctx -> act(ctx, EntityArgument.getPlayer(ctx, "player"))))))
            .then(Commands.literal("strike")
                  .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> strike(ctx, false, false))
                        .then(Commands.literal("body").executes(ctx -> strike(ctx, true, false)))
                        .then(Commands.literal("crit").executes(ctx -> strike(ctx, false, true)))))
            .then(Commands.literal("fade").executes(CarillonCommand::fade)));
   }

   /**
    * Every message gets the "[carillon]" prefix, and the false flag keeps it from being broadcast
    * to other operators.
    */
   private static void say(CommandContext<CommandSourceStack> ctx, String line) {
      ctx.getSource().sendSuccess(() -> Component.literal("[carillon] " + line), false);
   }

   /**
    * The box reaches 96 blocks along each axis, and the squared-distance test (starting at 96*96 =
    * 9216) then trims it to a sphere. For example, a Carillon offset by (80, 0, 80) lies inside
    * the box, but its squared distance of 12800 rules it out. Because the comparison is strictly
    * less-than, the first Carillon found wins a tie. A null result has already sent its "no
    * Carillon" message.
    */
   @Nullable
   private static CarillonEntity nearest(CommandContext<CommandSourceStack> ctx) {
      ServerLevel level = ctx.getSource().getLevel();
      Vec3 at = ctx.getSource().getPosition();
      CarillonEntity best = null;
      double bestD = 96.0 * 96.0;
      for (CarillonEntity c : level.getEntitiesOfClass(CarillonEntity.class, new AABB(at, at).inflate(96))) {
         double d = c.distanceToSqr(at);
         if (d < bestD) { best = c; bestD = d; }
      }
      if (best == null) say(ctx, "no Carillon within 96");
      return best;
   }

   /**
    * Needs a player source: getPlayerOrException throws a command error when run from the console.
    */
   private static int encounter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
      ServerLevel level = ctx.getSource().getLevel();
      net.minecraft.core.BlockPos mouth = Wells.nearest(level, player.getBlockX(), player.getBlockZ(), 256);
      if (mouth == null) {
         say(ctx, "no Well within 256 - build one first (/unwoken build)");
         return 0;
      }
      // Rounds down to the start of the current day and adds 13500. For example, day time 30000
      // becomes 30000 - 6000 + 13500 = 37500. The time is left alone when it is already not day.
      if (level.isDay()) {
         // Skip ahead to early night of the current day.
         level.setDayTime(level.getDayTime() - level.getDayTime() % 24000L + 13500L);
      }
      net.minecraft.world.phys.Vec3 axis = net.minecraft.world.phys.Vec3.atBottomCenterOf(mouth);
      // atan2(dx, dz) pairs with the sin-for-x and cos-for-z used below, so a turn equal to angle
      // points from the Well straight toward the player.
      double angle = Math.atan2(player.getX() - axis.x, player.getZ() - axis.z);
      // First tries stay near the player's side of the Well, later ones go all the way round it.
      for (int tries = 0; tries < 28; tries++) {
         // With tries % 4 the radius cycles through 22, 23.5, 25 and 26.5.
         double r = 22 + (tries % 4) * 1.5;
         // For tries 0 to 11, tries / 4 is 0, 1 or 2, giving offsets of 0, 0.35 and 0.7 radians,
         // with the sign flipped on odd tries. For example, try 5 lands at angle - 0.35 with
         // radius 23.5. Tries 12 to 27 step 2π/16 from the player's direction, so those 16 tries
         // cover the whole circle.
         double turn = tries < 12 ? angle + (tries / 4) * 0.35 * (tries % 2 == 0 ? 1 : -1)
               : angle + (tries - 12) * (Math.PI * 2) / 16;
         int x = net.minecraft.util.Mth.floor(axis.x + Math.sin(turn) * r);
         int z = net.minecraft.util.Mth.floor(axis.z + Math.cos(turn) * r);
         // Uses the surface height ignoring leaves, then rejects spots more than 12 blocks above
         // or below the mouth.
         int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
         if (Math.abs(y - mouth.getY()) > 12) continue;
         // Also skips any candidate for which WellLayout.fromAxis, measured from the mouth, gives
         // less than 18.
         if (com.pelnovex.binding.unwoken.well.WellLayout.fromAxis(mouth,
               new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5)) < 18) continue;
         // A null from place means this spot failed, and the loop moves on to the next try.
         CarillonEntity carillon = CarillonSpawner.place(level, mouth, new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5));
         if (carillon != null) {
            say(ctx, "night by the Well at " + mouth.toShortString() + ": a Carillon asleep at "
                  + carillon.blockPosition().toShortString() + " (" + (int) carillon.distanceTo(player) + " from you)");
            return 1;
         }
      }
      // Reached only when all 28 tries were skipped or place returned null for each one.
      say(ctx, "no open ground round the Well at " + mouth.toShortString());
      return 0;
   }

   /**
    * The text returned by tryAt is sent unchanged. It needs a player source, like encounter.
    */
   private static int look(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      say(ctx, CarillonSpawner.tryAt(ctx.getSource().getLevel(),
            ctx.getSource().getPlayerOrException(), true));
      return 1;
   }

   /**
    * Places the mob at the source position, with both head yaw and body yaw taken from the
    * source's rotation.
    */
   private static int spawn(CommandContext<CommandSourceStack> ctx, boolean awake) {
      ServerLevel level = ctx.getSource().getLevel();
      Vec3 at = ctx.getSource().getPosition();
      CarillonEntity carillon = CarillonEntities.CARILLON.get().create(level);
      // create can return null; this path returns 0 without sending a message.
      if (carillon == null) return 0;
      float yaw = ctx.getSource().getRotation().y;
      carillon.moveTo(at.x, at.y, at.z, yaw, 0f);
      carillon.setYBodyRot(yaw);
      // Ties it to the nearest Well, if there is one, as its home.
      BlockPos mouth = Wells.nearestSoFar(level, BlockPos.containing(at).getX(), BlockPos.containing(at).getZ(), 64, 0)
            .well();
      // Home and Well are both set only when a Well was found within the search. Otherwise the
      // Carillon has neither.
      if (mouth != null) {
         carillon.setHome(mouth, 26);
         carillon.setWell(mouth);
      }
      // Spawn finalisation runs before addFreshEntity, so the mob enters the world already
      // finalised as a command spawn.
      EventHooks.finalizeMobSpawn(carillon, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
            MobSpawnType.COMMAND, null);
      level.addFreshEntity(carillon);
      // getPlayer is null for non-player sources, and startAwake then receives null.
      if (awake) carillon.startAwake(ctx.getSource().getPlayer(), false);
      say(ctx, "a Carillon at " + carillon.blockPosition().toShortString()
            + (awake ? ", awake" : ", asleep")
            + (mouth == null ? "" : ", walking round the Well at " + mouth.toShortString()));
      return 1;
   }

   /**
    * info, wake, settle, crack and fade all share this pattern: nearest either returns a Carillon
    * or has already reported that there is none, and the handler returns 0.
    */
   private static int info(CommandContext<CommandSourceStack> ctx) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      say(ctx, c.describe());
      return 1;
   }

   private static int wake(CommandContext<CommandSourceStack> ctx) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      c.startAwake(ctx.getSource().getPlayer(), false);
      say(ctx, "woken: " + c.describe());
      return 1;
   }

   private static int settle(CommandContext<CommandSourceStack> ctx) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      c.settle();
      say(ctx, "settled: " + c.describe());
      return 1;
   }

   private static int crack(CommandContext<CommandSourceStack> ctx) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      // The amount arrives already clamped to 0..2000 by the argument parser.
      c.testCrack(FloatArgumentType.getFloat(ctx, "amount"));
      say(ctx, "cracked: " + c.describe());
      return 1;
   }

   private static int act(CommandContext<CommandSourceStack> ctx, @Nullable net.minecraft.server.level.ServerPlayer player) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      // Falls back to the command's own player when none is named. From the console with no player
      // argument, this is null.
      net.minecraft.server.level.ServerPlayer at = player != null ? player : ctx.getSource().getPlayer();
      say(ctx, c.testAct(StringArgumentType.getString(ctx, "what"), at));
      return 1;
   }

   /**
    * Searches within 16 blocks of the named player, not the command source, using the same strict
    * squared-distance choice as nearest.
    */
   private static int strike(CommandContext<CommandSourceStack> ctx, boolean body, boolean crit) throws CommandSyntaxException {
      net.minecraft.server.level.ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
      CarillonEntity c = null;
      double best = 16.0 * 16.0;
      for (CarillonEntity near : player.serverLevel().getEntitiesOfClass(CarillonEntity.class, player.getBoundingBox().inflate(16))) {
         if (near.distanceToSqr(player) < best) { c = near; best = near.distanceToSqr(player); }
      }
      if (c == null) {
         say(ctx, "no Carillon within 16 of " + player.getGameProfile().getName());
         return 0;
      }
      // A real attack by the player. 'body' strikes the body instead of the bell; 'crit' fakes a fall
      // first so the blow on the bell counts as a critical hit.
      float before = c.getHealth();
      // The real ground state is saved so it can be restored after the faked fall.
      boolean wasOnGround = player.onGround();
      if (crit) {
         // A fall distance above 0 and not being on the ground satisfy two of the conditions
         // CarillonBellPart.onCriticalHit checks. Its other checks (attack strength above 0.9, not
         // sprinting, not in water, and so on) still apply, so "crit" does not guarantee a
         // critical hit.
         player.fallDistance = 1f;
         player.setOnGround(false);
      }
      // The cast picks the bell part as the target. Hitting it goes through CarillonBellPart.hurt
      // to the parent's hurtBell, while "body" hits the Carillon directly.
      player.attack(body ? c : (net.minecraft.world.entity.Entity) c.bellPart());
      // Put the faked fall state back.
      if (crit) {
         player.fallDistance = 0f;
         player.setOnGround(wasOnGround);
      }
      player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
      // Health is read before and after the attack so the message shows how much the blow changed
      // it.
      say(ctx, player.getGameProfile().getName() + " struck its " + (body ? "body" : crit ? "bell, falling" : "bell")
            + ": health " + before + " -> " + c.getHealth() + "; " + c.describe());
      return 1;
   }

   /**
    * Removal goes through the entity's own fade with the source level, rather than a plain
    * discard.
    */
   private static int fade(CommandContext<CommandSourceStack> ctx) {
      CarillonEntity c = nearest(ctx);
      if (c == null) return 0;
      c.fade(ctx.getSource().getLevel());
      say(ctx, "gone");
      return 1;
   }
}
