/*
 * Registers an operator-only /camp command. Its subcommands raise a camp in front of the player,
 * find the nearest camp of a cult, list a cult's nearest candidate sites, or start a rite or open
 * a rite tear at the nearest recorded camp. Locate and sites get candidate sites from the world
 * seed on the calling thread, then walk them on a background executor. They return to the server
 * thread through submit/join for chunk and block-entity reads and through execute for every chat
 * message. countryNear filters sites by biome, made decides whether a site is read from the world
 * through altarNear or foreseen, and FORESEEN caches foreseen results across calls. Rite and tear
 * read the saved camp registry in CampData instead.
 */
package com.pelnovex.binding.camp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.pelnovex.binding.cult.Cult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class CampCommand {
  /**
   * cult() throws this when Cult.byId returns null, so Brigadier reports an unknown id as a
   * command error and the handler never runs.
   */
  private static final DynamicCommandExceptionType NO_SUCH_CULT =
      new DynamicCommandExceptionType(id -> Component.literal(
          "There is no cult called " + id + " (watchful, drowned, flesh_wed)"));

  private CampCommand() {}

  static void register(RegisterCommandsEvent event) {
    // The permission check sits on the root literal, so level 2 gates every subcommand. The cult
    // argument is a free word: suggestions offer each Cult id, but only cult() validates it.
    // Without n, sites lists 8; with n it takes 1 to 32.
    event.getDispatcher().register(Commands.literal("camp")
        .requires(source -> source.hasPermission(2))
        .then(Commands.literal("build")
            .then(Commands.argument("cult", StringArgumentType.word())
                .suggests((ctx, builder) ->
                    SharedSuggestionProvider.suggest(
                        Arrays.stream(Cult.values()).map(Cult::id), builder))
                .executes(ctx -> build(ctx.getSource(), cult(ctx)))))
        .then(Commands.literal("locate")
            .then(Commands.argument("cult", StringArgumentType.word())
                .suggests((ctx, builder) ->
                    SharedSuggestionProvider.suggest(
                        Arrays.stream(Cult.values()).map(Cult::id), builder))
                .executes(ctx -> locate(ctx.getSource(), cult(ctx)))))
        .then(Commands.literal("sites")
            .then(Commands.argument("cult", StringArgumentType.word())
                .suggests((ctx, builder) ->
                    SharedSuggestionProvider.suggest(
                        Arrays.stream(Cult.values()).map(Cult::id), builder))
                .executes(ctx -> sites(ctx.getSource(), cult(ctx), 8))
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 32))
                    .executes(ctx -> sites(ctx.getSource(), cult(ctx),
                        IntegerArgumentType.getInteger(ctx, "n"))))))
        .then(Commands.literal("rite")
            .executes(ctx -> rite(ctx.getSource())))
        .then(Commands.literal("tear")
            .executes(ctx -> tear(ctx.getSource()))));
  }

  private static Cult cult(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
    String id = StringArgumentType.getString(context, "cult");
    Cult cult = Cult.byId(id);
    if (cult == null) throw NO_SUCH_CULT.create(id);
    return cult;
  }

  // Raises a camp in front of the player, built live, all at once.
  private static int build(CommandSourceStack source, Cult cult) throws CommandSyntaxException {
    // Throws for a non-player source such as the console, so build needs a player.
    ServerPlayer player = source.getPlayerOrException();
    ServerLevel level = player.serverLevel();
    // Minecraft yaw 0 looks toward +Z: sin 0 = 0 and cos 0 = 1, so the spot is (floor(px),
    // floor(pz + 22)). At yaw 90 sin is 1, giving x = floor(px - 22).
    float yaw = player.getYRot() * Mth.DEG_TO_RAD;
    // 22 blocks ahead along the look.
    int x = Mth.floor(player.getX() - Mth.sin(yaw) * 22.0);
    int z = Mth.floor(player.getZ() + Mth.cos(yaw) * 22.0);
    // Load the 3x3 chunks around the spot before building. A Drowned camp
    // faces the way the player looks; the other cults face back toward them.
    Direction looking = player.getDirection();
    // x >> 4 floors toward negative infinity, so block -1 falls in chunk -1. The 9 synchronous
    // getChunk calls have the area present before buildLive writes into it.
    for (int cx = (x >> 4) - 1; cx <= (x >> 4) + 1; cx++)
      for (int cz = (z >> 4) - 1; cz <= (z >> 4) + 1; cz++) level.getChunk(cx, cz);
    // buildLive returns the floor position, which is only used for the success message.
    BlockPos floor = CampFeature.buildLive(level, cult, x, z,
        cult == Cult.DROWNED ? looking : looking.getOpposite(), level.getRandom());
    source.sendSuccess(() -> Component.literal("A camp of ")
        .append(cult.displayName()).append(" stands at "
            + floor.toShortString()), true);
    return 1;
  }

  // The nearest camp of a cult. The sites come from the world seed; made land
  // is searched for its altar, unmade land is foreseen, at most
  // FORESEE_AT_MOST sites per query. The work runs off the server thread and
  // the answer is sent back on it.
  private static final int LOCATE_RANGE = 4000;
  private static final int RITE_RANGE = 64;
  /**
   * Only unmade sites spend this budget. Made sites are read directly and cost nothing.
   */
  private static final int FORESEE_AT_MOST = 48;
  /**
   * The key is seed@cultId@packedSite. An empty Optional records a foreseen "no camp", so a repeat
   * miss is not recomputed. The seed keeps levels with different seeds apart, because the map is
   * static and shared by every level.
   */
  private static final Map<String, Optional<BlockPos>> FORESEEN = new ConcurrentHashMap<>();

  private static int locate(CommandSourceStack source, Cult cult) {
    ServerLevel level = source.getLevel();
    MinecraftServer server = level.getServer();
    BlockPos from = BlockPos.containing(source.getPosition());
    // The background loop reports the first site in this list's order that yields a camp.
    List<BlockPos> sites = CampSites.within(level.getSeed(), cult,
        from.getX(), from.getZ(), LOCATE_RANGE);
    // The gray notice goes out at once. The answer arrives later as a separate message, so the
    // command returns before the search ends.
    source.sendSuccess(() -> Component.literal("Looking for the nearest camp of ")
        .append(cult.displayName()).append("...").withStyle(ChatFormatting.GRAY), false);
    // Off the server thread, each chunk or block-entity read in altarNear goes through
    // server.submit(...).join(), which blocks this worker until the server thread has run it.
    CompletableFuture.runAsync(() -> {
      int looked = 0;
      for (BlockPos site : sites) {
        // Skip sites outside the cult's country; the altar itself is read on
        // the server thread below.
        if (!countryNear(level, cult, site)) continue;
        BlockPos camp;
        String state;
        if (made(level, site.getX() >> 4, site.getZ() >> 4)) {
          camp = server.submit(() -> altarNear(level, cult, site)).join();
          state = "a camp stands there";
        } else {
          // The budget caps the number of foreseen sites, not the radius.
          if (++looked > FORESEE_AT_MOST) break;
          // Memoized per (seed, cult, site).
          camp = FORESEEN.computeIfAbsent(
                  level.getSeed() + "@" + cult.id() + "@" + site.asLong(),
                  k -> Optional.ofNullable(CampFeature.foresee(level, cult, site.getX(), site.getZ())))
              .orElse(null);
          state = "a camp will stand there (the land isn't made yet)";
        }
        // A null camp means either no altar was found in made chunks or foresight predicted none;
        // the loop moves on. A break on the budget falls through to the failure message below.
        if (camp == null) continue;
        final BlockPos at = camp;
        final String says = state;
        server.execute(() -> {
          // Distance is horizontal only, because the target is moved to the caller's Y. From
          // (0,64,0) to (30,40,40): sqrt(900 + 1600) = 50.
          int distance = Mth.floor(Math.sqrt(from.distSqr(at.atY(from.getY()))));
          // SUGGEST_COMMAND only fills the chat box. The suggested /tp lands two blocks above the
          // altar position.
          MutableComponent where = Component.literal(
                  "[" + at.getX() + ", " + at.getY() + ", " + at.getZ() + "]")
              .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                  .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                      "/tp @s " + at.getX() + " " + (at.getY() + 2) + " " + at.getZ()))
                  .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                      Component.literal("Click to teleport there"))));
          source.sendSuccess(() -> Component.literal("The nearest camp of ")
              .append(cult.displayName()).append(": ").append(where)
              .append(" (" + distance + " blocks away) - " + says), false);
        });
        // Returning after the first hit ends the task, so the failure message is skipped.
        return;
      }
      // Reached when every site fails the biome check or yields no camp, or when the foresee
      // budget runs out.
      server.execute(() -> source.sendFailure(Component.literal("No camp of ")
          .append(cult.displayName()).append(" within " + LOCATE_RANGE + " blocks")));
    }, Util.backgroundExecutor());
    return 1;
  }

  // Lists the nearest n sites of a cult with an answer for each, and for
  // unmade land the time the foresight took.
  private static int sites(CommandSourceStack source, Cult cult, int n) {
    ServerLevel level = source.getLevel();
    MinecraftServer server = level.getServer();
    BlockPos from = BlockPos.containing(source.getPosition());
    List<BlockPos> sites = CampSites.within(level.getSeed(), cult,
        from.getX(), from.getZ(), LOCATE_RANGE);
    CompletableFuture.runAsync(() -> {
      // n is clamped to the list size: n = 32 with 10 sites lists 10. Unlike locate, there is no
      // budget and no FORESEEN cache here. Every listed unmade site is foreseen afresh, so the
      // timing reflects real work.
      for (BlockPos site : sites.subList(0, Math.min(n, sites.size()))) {
        BlockPos at = site;
        String says;
        if (!countryNear(level, cult, site)) {
          // A site outside the cult's country is still listed, at its raw site position.
          says = "not its country";
        } else if (made(level, site.getX() >> 4, site.getZ() >> 4)) {
          BlockPos altar = server.submit(() -> altarNear(level, cult, site)).join();
          says = altar != null ? "made: a camp stands there" : "made: no camp";
          // For a made site with an altar, the line shows the altar's position instead of the
          // site's.
          if (altar != null) at = altar;
        } else {
          long t0 = System.nanoTime();
          CampFeature.Foreseen seen = CampFeature.foresight(level, cult, site.getX(), site.getZ());
          // Integer division truncates: 2,500,000 ns shows as 2 ms.
          long ms = (System.nanoTime() - t0) / 1_000_000;
          // Any why() value other than "camp" or "built" is reported as ground that won't take a
          // camp.
          String s = switch (seen.why()) {
            case "camp" -> "a camp will stand there";
            case "built" -> "no camp: something else will be built there";
            default -> "no camp: the ground won't take one";
          };
          says = s + " (" + ms + " ms)";
          // show the foreseen floor where there is one
          if (seen.floor() != null) at = seen.floor();
        }
        final BlockPos shown = at;
        final String line = says;
        server.execute(() -> source.sendSuccess(() -> Component.literal(
            "[" + shown.getX() + ", " + shown.getY() + ", " + shown.getZ() + "] "
            + Mth.floor(Math.sqrt(from.distSqr(shown.atY(from.getY()))))
            + " blocks: " + line), false));
      }
    }, Util.backgroundExecutor());
    return 1;
  }

  // Asks the generator's biome source at sea level; no chunk is made for it.
  private static boolean countryNear(ServerLevel level, Cult cult, BlockPos site) {
    net.minecraft.world.level.biome.BiomeSource biomes =
        level.getChunkSource().getGenerator().getBiomeSource();
    net.minecraft.world.level.biome.Climate.Sampler sampler =
        level.getChunkSource().randomState().sampler();
    net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> country =
        CampFeature.country(cult);
    // QuartPos.fromBlock divides by 4. With sea level 63, block 64 gives quart 16.
    int qy = net.minecraft.core.QuartPos.fromBlock(level.getSeaLevel() + 1);
    // A 5x5 grid, 8 blocks apart, around the site.
    for (int dx = -16; dx <= 16; dx += 8)
      for (int dz = -16; dz <= 16; dz += 8)
        if (biomes.getNoiseBiome(
            net.minecraft.core.QuartPos.fromBlock(site.getX() + dx), qy,
            net.minecraft.core.QuartPos.fromBlock(site.getZ() + dz),
            sampler).is(country)) {
          // One matching sample out of the 25, spanning a 33-by-33 block square, is enough.
          return true;
        }
    return false;
  }

  // A chunk counts as made once it reached the features stage, loaded or saved.
  private static boolean made(ServerLevel level, int cx, int cz) {
    // With load set to false, getChunk returns only a chunk already held at FEATURES or later and
    // never generates one. Otherwise the saved NBT is read and its Status compared. A chunk that
    // is neither loaded nor saved reads as empty, so it counts as unmade.
    if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FEATURES, false) != null) return true;
    return level.getChunkSource().chunkMap.read(new ChunkPos(cx, cz)).join()
        .map(tag -> ChunkStatus.byName(tag.getString("Status"))
            .isOrAfter(ChunkStatus.FEATURES))
        .orElse(false);
  }

  // The cult's altar among the made chunks of the 3x3 block around the site.
  @Nullable
  private static BlockPos altarNear(ServerLevel level, Cult cult, BlockPos site) {
    // Unmade neighbours are skipped before level.getChunk, which would otherwise generate them
    // just to look.
    int cx = site.getX() >> 4;
    int cz = site.getZ() >> 4;
    var altar = CampBlocks.altar(cult);
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        int x = cx + dx;
        int z = cz + dz;
        if (!made(level, x, z)) continue;
        for (net.minecraft.world.level.block.entity.BlockEntity be :
            level.getChunk(x, z).getBlockEntities().values()) {
          // Returns the first matching block entity in map iteration order, so with several altars
          // any one may come back.
          if (be.getBlockState().is(altar)) return be.getBlockPos();
        }
      }
    }
    return null;
  }

  // Opens a rite tear at the nearest known camp.
  private static int tear(CommandSourceStack source) {
    ServerLevel level = source.getLevel();
    BlockPos from = BlockPos.containing(source.getPosition());
    // A null cult matches any cult. The limit compares squared 3D distance against 64² = 4096.
    BlockPos nearest = CampData.get(level).nearest(from, null);
    // Unlike rite, this merges "too far" and "altar gone" into one message.
    if (nearest == null || nearest.distSqr(from) > 64.0 * 64.0
        || !(level.getBlockEntity(nearest) instanceof CultAltarBlockEntity altar)) {
      source.sendFailure(Component.literal(
          "No camp within 64 blocks (a camp is known once its altar has ticked)"));
      return 0;
    }
    // The same caught count is passed to openTear and shown in the reply.
    int caught = altar.caught(level);
    altar.openTear(level, caught);
    source.sendSuccess(() -> Component.literal("A tear opens at the camp at "
        + nearest.toShortString() + " (" + caught + " caught)"), true);
    return 1;
  }

  // Forces the rite at the nearest known camp's altar.
  private static int rite(CommandSourceStack source) {
    ServerLevel level = source.getLevel();
    BlockPos from = BlockPos.containing(source.getPosition());
    BlockPos nearest = CampData.get(level).nearest(from, null);
    if (nearest == null || nearest.distSqr(from) > 64.0 * 64.0) {
      source.sendFailure(Component.literal(
          "No camp within 64 blocks (a camp is known once its altar has ticked)"));
      return 0;
    }
    if (!(level.getBlockEntity(nearest) instanceof CultAltarBlockEntity altar)) {
      source.sendFailure(Component.literal(
          "The camp at " + nearest.toShortString() + " has no altar any more"));
      return 0;
    }
    // forceRite returns null on success; otherwise it returns a translation key, shown as a
    // translatable failure.
    String refused = altar.forceRite(level);
    if (refused != null) {
      source.sendFailure(net.minecraft.network.chat.Component.translatable(refused));
      return 0;
    }
    source.sendSuccess(() -> Component.literal("The rite begins at "
        + nearest.toShortString()), true);
    return 1;
  }

}
