package com.pelnovex.binding.oldone.mother;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Debug commands for driving the Old One's fight in the Womb. */
public final class MotherCommand {
  /**
   * Only static command code; never instantiated.
   */
  private MotherCommand() {}

  public static LiteralArgumentBuilder<CommandSourceStack> node() {
    return Commands.literal("womb")
        // /womb open -> start building a chamber; you're brought through when it's built.
        .then(Commands.literal("open").executes(c -> open(c.getSource())))
        // /womb rift -> open a rift three blocks ahead of you.
        .then(Commands.literal("rift").executes(c -> wound(c.getSource())))
        .then(Commands.literal("wound").executes(c -> wound(c.getSource())))
        // /womb phase <1-4> -> force her into that phase.
        .then(Commands.literal("phase")
            .then(Commands.argument("phase", IntegerArgumentType.integer(1, 4))
                .executes(c -> {
                  var mother = nearest(c.getSource());
                  if (mother == null) return 0;
                  mother.forcePhase(IntegerArgumentType.getInteger(c, "phase"));
                  // When the forced phase leaves her falling but not yet split, the report names
                  // her last phase instead of a phase number.
                  boolean falling = mother.action() == 6 && !mother.split(); // FALLING
                  c.getSource().sendSuccess(() -> Component.literal(falling
                      ? String.format("The Old One falls, all her cords cut: she splits open in the"
                          + " bile in a moment - her last phase (health %.0f)", mother.getHealth())
                      : String.format("The Old One is in phase %d (health %.0f)",
                          mother.phase(), mother.getHealth())), false);
                  return 1;
                })))
        .then(Commands.literal("attack")
            .then(Commands.literal("grief")
                .executes(c -> grief(c.getSource(), null))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> grief(c.getSource(), EntityArgument.getPlayer(c, "player")))))
            .then(Commands.argument("attack", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(ATTACKS, b))
                .executes(c -> {
                  var mother = nearest(c.getSource());
                  if (mother == null) return 0;
                  String name = StringArgumentType.getString(c, "attack");
                  boolean ok = mother.forceAttack(name);
                  c.getSource().sendSuccess(() -> Component.literal(ok
                      ? "The Old One: " + name
                      : "The Old One can't " + name + " now (not fighting, fallen, or no such attack)"), false);
                  return ok ? 1 : 0;
                })))
        // /womb cut [n] -> cut n of her cords.
        .then(Commands.literal("cut")
            .executes(c -> cut(c.getSource(), 1))
            .then(Commands.argument("n", IntegerArgumentType.integer(1, 6))
                .executes(c -> cut(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
        // /womb absorb <player> <n> -> set that player's absorption to n (of 120).
        .then(Commands.literal("absorb")
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 120))
                    .executes(c -> {
                      var mother = nearest(c.getSource());
                      if (mother == null) return 0;
                      var player = EntityArgument.getPlayer(c, "player");
                      int value = IntegerArgumentType.getInteger(c, "value");
                      // Absorption is keyed by the player's UUID; the argument already limits the
                      // value to 0..120.
                      mother.absorption().set(player.getUUID(), value);
                      c.getSource().sendSuccess(() -> Component.literal("Absorption of "
                          + player.getGameProfile().getName() + " set to " + value + " (of 120)"), false);
                      return 1;
                    }))))
        // /womb win -> stop her heart. /womb withdraw -> she lets go. /womb leave -> send the
        // calling player out of the Womb.
        .then(Commands.literal("win").executes(c -> {
          var mother = nearest(c.getSource());
          if (mother == null) return 0;
          mother.win();
          c.getSource().sendSuccess(() -> Component.literal("Her heart is stopping"), false);
          return 1;
        }))
        .then(Commands.literal("withdraw").executes(c -> {
          var mother = nearest(c.getSource());
          if (mother == null) return 0;
          mother.letGo((ServerLevel) mother.level());
          c.getSource().sendSuccess(() -> Component.literal("She lets you go"), false);
          return 1;
        }))
        .then(Commands.literal("leave").executes(c -> {
          var player = c.getSource().getPlayerOrException();
          // Leaving is only allowed from inside the Womb; elsewhere the command fails with 0.
          if (!WombRealm.isWomb(player.level())) {
            c.getSource().sendFailure(Component.literal("You aren't in the Womb"));
            return 0;
          }
          Mothers.leave(player, "message.binding.mother.tear_out");
          c.getSource().sendSuccess(() -> Component.literal("Sent " + player.getGameProfile().getName()
              + " back"), false);
          return 1;
        }))
        // /womb hit <part> <amount> -> strike her: part = membrane/eye/heart.
        .then(Commands.literal("hit")
            .then(Commands.argument("part", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(PARTS, b))
                .then(Commands.argument("amount", FloatArgumentType.floatArg(0f, 1000f))
                    .executes(c -> hit(c.getSource(), StringArgumentType.getString(c, "part"),
                        FloatArgumentType.getFloat(c, "amount"))))))
        // /womb break <pos> -> breaks the block at pos as the calling player, through its game mode.
        .then(Commands.literal("break")
            .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .executes(c -> {
                  var player = c.getSource().getPlayerOrException();
                  var pos = BlockPosArgument.getBlockPos(c, "pos");
                  // The state is captured first because after a successful break the position no
                  // longer holds it.
                  var was = player.level().getBlockState(pos).toString();
                  boolean broke = player.gameMode.destroyBlock(pos);
                  c.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                      + (broke ? " broke " : " couldn't break ") + was + " at " + pos.toShortString()), false);
                  return broke ? 1 : 0;
                })))
        // /womb survey [all] -> report on the chamber of the nearest Old One; 'all' reports every
        // built chamber.
        .then(Commands.literal("survey")
            .executes(c -> survey(c.getSource(), false))
            .then(Commands.literal("all").executes(c -> survey(c.getSource(), true))))
        // /womb build [n] -> build n chambers (1..8).
        .then(Commands.literal("build")
            .executes(c -> build(c.getSource(), 1))
            .then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
                .executes(c -> build(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
        .then(Commands.literal("strike")
            // /womb strike <player> <what> -> that player attacks the named part, cord knot, sac or
            // cocoon from where they stand.
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("what", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(STRIKES, b))
                    .executes(c -> strike(c.getSource(),
                        EntityArgument.getPlayer(c, "player"), StringArgumentType.getString(c, "what"))))))
        // /womb info -> prints her state.
        .then(Commands.literal("info").executes(c -> {
          var mother = nearest(c.getSource());
          if (mother == null) return 0;
          c.getSource().sendSuccess(() -> Component.literal(mother.info()), false);
          return 1;
        }));
  }

  /**
   * These only feed suggestions. Any single word is accepted, and forceAttack decides whether it
   * names an attack.
   */
  private static final String[] ATTACKS = {"contraction", "sacs", "spit", "embrace", "sag", "bile", "hammer"};
  /**
   * Suggestions only. A word not listed reaches strike() and matches no target.
   */
  private static final String[] STRIKES = {"knot0", "knot1", "knot2", "knot3", "knot4",
      "knot5", "heart", "eye", "membrane", "sac", "cocoon"};
  private static final String[] PARTS = {"membrane", "eye", "heart"};

  /** {@code /womb open} - start building a chamber for the calling player, who is brought through
   *  once it is built. */
  private static int open(CommandSourceStack src) throws CommandSyntaxException {
    ServerPlayer player = src.getPlayerOrException();
    // Opening is refused from inside the Womb; the chamber is built first and the player is
    // brought through later.
    if (WombRealm.isWomb(player.level())) {
      src.sendFailure(Component.literal("Already in the Womb"));
      return 0;
    }
    var arena = Mothers.openFor(player);
    src.sendSuccess(() -> Component.literal("Building chamber " + arena.k + " at "
        + arena.centre().toShortString() + "; you'll be brought through when it's built"), false);
    return 1;
  }

  /**
   * /womb strike <player> <what> - the named player turns to the named part, cord knot, sac or
   * cocoon and attacks it, after checking reach and line of sight; reports what the hit did.
   */
  private static int strike(CommandSourceStack src, ServerPlayer who, String what) {
    var mother = nearest(src);
    if (mother == null) return 0;
    // nearest() only returns Old Ones found in the Womb level, so this cast holds. The same holds
    // in the withdraw command.
    ServerLevel womb = (ServerLevel) mother.level();
    net.minecraft.world.entity.Entity target = null;
    if (what.startsWith("knot")) {
      // Only a five-character name yields a digit: "knot3" gives index 3, while "knot12" gives -1.
      // Only cords inside her chamber box are searched, and if several share the index the last
      // one found is taken.
      int k = what.length() == 5 ? what.charAt(4) - '0' : -1;
      for (MotherCordEntity c : womb.getEntitiesOfClass(MotherCordEntity.class,
          mother.chamberBox(), c -> c.index() == k)) target = c;
    } else if (what.equals("heart") || what.equals("eye")) {
      // Part indices: 0 and 1 are the membrane, 2 the eye, 3 the heart, matching hit().
      target = mother.getParts()[what.equals("heart") ? 3 : 2];
    } else if (what.equals("membrane")) {
      // Whichever of the two membrane parts is nearer the player's eye.
      var eye = who.getEyePosition();
      var members = mother.getParts();
      // On a tie the first membrane part, index 0, is taken.
      target = members[0].getBoundingBox().distanceToSqr(eye)
          <= members[1].getBoundingBox().distanceToSqr(eye)
          ? members[0] : members[1];
    } else if (what.equals("sac")) {
      double best = Double.MAX_VALUE;
      for (BirthSacEntity s : womb.getEntitiesOfClass(BirthSacEntity.class,
          who.getBoundingBox().inflate(8), any -> true)) {
        double d = s.distanceToSqr(who);
        if (d < best) {
          best = d;
          target = s;
        }
      }
    } else if (what.equals("cocoon")) {
      // The last cocoon found near the player is taken.
      for (var cocoon : womb.getEntitiesOfClass(WombCocoonEntity.class,
          who.getBoundingBox().inflate(8), any -> true)) target = cocoon;
    }
    if (target == null) {
      src.sendFailure(Component.literal("There's no " + what + " to strike"));
      return 0;
    }
    // Aim at the point of the target's box nearest the player's eye, kept 0.02 inside its faces.
    var eye = who.getEyePosition();
    var box = target.getBoundingBox();
    // Clamping each axis to the box gives the box point nearest the eye; the 0.02 inset keeps it
    // strictly inside the faces. For example, eye.x 10 against a box from 12 to 14 aims at x
    // 12.02, and an eye already within a box's span on an axis keeps its own coordinate there.
    var point = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.clamp(eye.x, box.minX + 0.02, box.maxX - 0.02),
        net.minecraft.util.Mth.clamp(eye.y, box.minY + 0.02, box.maxY - 0.02),
        net.minecraft.util.Mth.clamp(eye.z, box.minZ + 0.02, box.maxZ - 0.02));
    who.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, point);
    // Refuse strikes beyond the player's reach or blocked by a block, saying why.
    double reach = who.entityInteractionRange();
    // Reach is measured from the eye to the aim point, not to the target's centre.
    double dist = eye.distanceTo(point);
    String name = who.getGameProfile().getName();
    if (dist > reach) {
      src.sendFailure(Component.literal(String.format(
          "%s can't reach the %s from %s: %.2f away (reach %.1f)",
          name, what, who.blockPosition().toShortString(), dist, reach)));
      return 0;
    }
    var clip = womb.clip(new net.minecraft.world.level.ClipContext(eye, point,
        net.minecraft.world.level.ClipContext.Block.OUTLINE,
        net.minecraft.world.level.ClipContext.Fluid.NONE, who));
    // Only a block hit more than 0.05 short of the aim point counts as in the way. With dist 3.0,
    // a hit at 2.97 is ignored (a block touching the target's face), while one at 2.9 refuses the
    // strike.
    if (clip.getType() != net.minecraft.world.phys.HitResult.Type.MISS
        && clip.getLocation().distanceTo(eye) < dist - 0.05) {
      src.sendFailure(Component.literal(String.format(
          "%s can't strike the %s from %s: %s is in the way at %s", name, what,
          who.blockPosition().toShortString(),
          womb.getBlockState(clip.getBlockPos()).getBlock().getName().getString(),
          clip.getBlockPos().toShortString())));
      return 0;
    }
    var before = mother.getHealth();
    // -1 marks a target that isn't a cord. A cord's health is read before and after the attack,
    // and for every other target the change in her health is reported instead.
    float knot = target instanceof MotherCordEntity c ? c.health() : -1f;
    // The attack lands before the swing, which only plays the arm animation.
    who.attack(target);
    who.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    float after = target instanceof MotherCordEntity c ? c.health() : -1f;
    String taken = knot >= 0
        ? String.format("the knot %.0f -> %.0f%s", knot, after,
        target instanceof MotherCordEntity c && c.isCut() ? " (cut through)" : "")
        : String.format("she took %.1f (health %.1f)", before - mother.getHealth(), mother.getHealth());
    src.sendSuccess(() -> Component.literal(String.format(
        "%s struck the %s from %s, %.2f away: %s", name, what,
        who.blockPosition().toShortString(), dist, taken)), false);
    return 1;
  }

  /**
   * {@code /womb survey [all]} - prints the survey lines of the chamber of the nearest Old One, or
   * of every built chamber. Returns how many chambers were surveyed.
   */
  private static int survey(CommandSourceStack src, boolean all) {
    MinecraftServer server = src.getServer();
    ServerLevel womb = server.getLevel(WombRealm.WOMB);
    if (womb == null) {
      src.sendFailure(Component.literal("There is no Womb"));
      return 0;
    }
    // With 'all', every chamber that isn't being built; otherwise the nearest Old One's chamber.
    java.util.List<WombArenas.Arena> targets = new java.util.ArrayList<>();
    if (all) {
      for (WombArenas.Arena a : WombArenas.get(server).all()) {
        // A chamber is skipped if either its builder is still running or its own state is
        // BUILDING.
        if (!WombBuilder.building(a.k) && a.state() != WombArenas.State.BUILDING) targets.add(a);
      }
    } else {
      MotherEntity mother = nearest(src);
      // nearest() has already reported why when it finds no Old One. A found one without a chamber
      // returns 0 with no message.
      if (mother == null || mother.arena() == null) return 0;
      targets.add(mother.arena());
    }
    if (targets.isEmpty()) {
      src.sendFailure(Component.literal("No chamber built to survey (build one: /oldone womb build)"));
      return 0;
    }
    for (WombArenas.Arena arena : targets) {
      for (String line : WombSurvey.survey(womb, arena)) {
        src.sendSuccess(() -> Component.literal(line), false);
      }
    }
    // The result is the number of chambers surveyed, not the number of lines sent.
    return targets.size();
  }

  /** {@code /womb build [n]} - open {@code n} chambers at the source's position and start building
   *  each of them. */
  private static int build(CommandSourceStack src, int n) {
    ServerLevel womb = src.getServer().getLevel(WombRealm.WOMB);
    if (womb == null) {
      src.sendFailure(Component.literal("There is no Womb"));
      return 0;
    }
    StringBuilder out = new StringBuilder("Building chambers");
    for (int i = 0; i < n; i++) {
      // Every iteration opens a fresh chamber from the same source position. The command returns n
      // whatever WombArenas chooses.
      WombArenas.Arena arena = WombArenas.get(src.getServer()).open(
          src.getLevel().dimension(), src.getPosition(), false, null);
      WombBuilder.start(womb, arena);
      out.append(' ').append(arena.k).append(" at ")
          .append(arena.centre().toShortString()).append(';');
    }
    src.sendSuccess(() -> Component.literal(out.toString()), false);
    return n;
  }

  /** Open a rift in the world three blocks ahead of the player. */
  private static int wound(CommandSourceStack src) throws CommandSyntaxException {
    ServerPlayer player = src.getPlayerOrException();
    // Three blocks ahead along the flattened gaze, half a block below the feet.
    var view = player.getViewVector(1f);
    var flat = new net.minecraft.world.phys.Vec3(view.x, 0, view.z);
    // A gaze nearly straight up or down has a horizontal part shorter than 0.01 (squared under
    // 1e-4) and falls back to +Z. Otherwise a view of (0.3, y, 0.4) flattens to length 0.5,
    // normalises to (0.6, 0, 0.8) and lands 1.8 and 2.4 blocks away.
    if (flat.lengthSqr() < 1.0e-4) flat = new net.minecraft.world.phys.Vec3(0, 0, 1);
    else flat = flat.normalize();
    // containing() floors each coordinate, so the -0.5 picks the block under the feet when
    // standing on a block's top face.
    BlockPos block = BlockPos.containing(player.getX() + flat.x * 3.0,
        player.getY() - 0.5, player.getZ() + flat.z * 3.0);
    boolean spawned = Mothers.openWomb(player.serverLevel(), block, player);
    if (spawned) {
      src.sendSuccess(() -> Component.literal("A rift tears open over " + block.toShortString()), false);
    } else {
      src.sendFailure(Component.literal("It couldn't open there (peaceful, the Womb itself,"
          + " or no room: 2 wide, 4 tall over " + block.toShortString() + ")"));
    }
    return spawned ? 1 : 0;
  }

  /** Make her grieve, blaming the given player, else the calling player, else the player nearest
   *  her. */
  private static int grief(CommandSourceStack src, @Nullable ServerPlayer killer) {
    MotherEntity mother = nearest(src);
    if (mother == null) return 0;
    // Blame goes first to the named player, then to a calling player, and only then to the player
    // nearest her.
    ServerPlayer who = killer != null ? killer
        : (src.getEntity() instanceof ServerPlayer sp ? sp : null);
    if (who == null) {
      // The player nearest her, for a caller that isn't a player.
      var playersOf = ((ServerLevel) mother.level()).players();
      double best = Double.MAX_VALUE;
      for (var p : playersOf) {
        double d = p.distanceToSqr(mother);
        if (d < best) {
          best = d;
          who = p;
        }
      }
    }
    if (who != null && mother.forceGrief(who)) {
      String name = who.getGameProfile().getName();
      src.sendSuccess(() -> Component.literal("The Old One grieves for her young, killed by " + name), false);
      return 1;
    }
    src.sendFailure(Component.literal("She can't grieve now (not fighting, or nobody in the Womb)"));
    return 0;
  }

  private static int cut(CommandSourceStack src, int n) {
    MotherEntity mother = nearest(src);
    if (mother == null) return 0;
    // cutCords reports how many were actually cut, which may be fewer than n. That count is the
    // command's result.
    int cut = mother.cutCords(n);
    src.sendSuccess(() -> Component.literal("Cut " + cut + " of her cords; " + mother.cordsLeft()
        + " left (health " + net.minecraft.util.Mth.floor(mother.getHealth()) + ")"
        + (mother.cordsGive() ? "" : " - they only give in her last phase (phase 3)")), false);
    return cut;
  }

  private static int hit(CommandSourceStack src, String part, float amount) throws CommandSyntaxException {
    ServerPlayer player = src.getPlayerOrException();
    MotherEntity mother = nearest(src);
    if (mother == null) return 0;
    // Any other word, including ones not in PARTS, strikes part 0, the same part index 0 that
    // strike() treats as a membrane.
    int target = switch (part) {
      case "eye" -> 2;
      case "heart" -> 3;
      default -> 0;
    };
    MotherPart P = (MotherPart) mother.getParts()[target];
    var before = mother.getHealth();
    // The damage goes through the part, not her, so the reported amount is the fall in her own
    // health. It can be 0 even when hurt() returns true.
    boolean ok = P.hurt(player.damageSources().playerAttack(player), amount);
    float taken = (float) (before - mother.getHealth());
    src.sendSuccess(() -> Component.literal(String.format(
        "%s struck her %s for %.1f: %s %.2f (health %.1f; eye %s, hardened %s, split %s)",
        player.getGameProfile().getName(), part, amount, ok ? "she took" : "it didn't land -",
        taken, mother.getHealth(),
        mother.eyeIsOpen() ? "open" : "shut", mother.hardened(), mother.split())), false);
    return ok ? 1 : 0;
  }

  /** The Old One a command acts on: in the Womb the one nearest the caller, elsewhere the one of
   *  the lowest-numbered chamber. Chambers that are OVER are skipped. When none is found, the
   *  chambers and their states are reported. */
  @Nullable
  private static MotherEntity nearest(CommandSourceStack src) {
    ServerLevel womb = src.getServer().getLevel(WombRealm.WOMB);
    if (womb == null) {
      src.sendFailure(Component.literal("There is no Womb"));
      return null;
    }
    // A caller with no entity, such as the console, is placed by its source position and level.
    Vec3 p = src.getEntity() != null ? src.getEntity().position() : src.getPosition();
    boolean inWomb = WombRealm.isWomb(src.getEntity() != null ? src.getEntity().level() : src.getLevel());
    MotherEntity best = null;
    double bestD = Double.MAX_VALUE;
    for (WombArenas.Arena arena : WombArenas.get(src.getServer()).all()) {
      if (arena.state() == WombArenas.State.OVER) continue;
      List<MotherEntity> got = womb.getEntitiesOfClass(MotherEntity.class,
          new AABB(arena.centre()).inflate(48), m -> !m.isRemoved());
      for (MotherEntity m : got) {
        // Inside the Womb she is ranked by squared distance to the caller. Elsewhere distance is
        // ignored and the chamber number is the rank, so the lowest k wins. The strict comparison
        // keeps the first one found on a tie.
        double d = inWomb ? m.distanceToSqr(p) : arena.k;
        if (d < bestD) {
          bestD = d;
          best = m;
        }
      }
    }
    if (best == null) {
      // Every chamber is listed here, including those that are OVER and were skipped above.
      StringBuilder sb = new StringBuilder("She isn't in the Womb (no chamber built and fighting). Chambers:");
      for (WombArenas.Arena arena : WombArenas.get(src.getServer()).all())
        sb.append(String.format(" %d %s%s;", arena.k, arena.state(),
            WombBuilder.building(arena.k) ? " (" + WombBuilder.describe(arena.k) + ")" : ""));
      src.sendFailure(Component.literal(sb.toString()));
    }
    return best;
  }
}
