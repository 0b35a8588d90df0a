/*
 * Decides when and where a Vigil enters the overworld. tick runs every 20 ticks and gives each
 * player a personal timer that fires every 600 ticks; on a 1-in-18 roll it calls trySpawn, which
 * finds the nearest live Watchful camp and samples points on a ring around it. comeFor instead
 * samples a ring around a player and marks that player. Both share ground, unfit and spawnAt, and
 * both report a text reason instead of a boolean. NEXT_LOOK is the only state, emptied by clear.
 */
package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.camp.CultAltarBlockEntity;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** Spawns the Vigil near Watchful camps at night, or sends one after a player. */
public final class VigilSpawner {
    private VigilSpawner() {}

    /** Ticks between looks for each player. */
    private static final int LOOK_EVERY = 600;

    /** One look in this many tries a spawn. */
    private static final int CHANCE = 18;

    /** How close to a Watchful camp a player must be for it to spawn. */
    private static final int CAMP_NEAR = 128;

    /** The ring around the camp it spawns in, and how far it keeps from players, other greats and beds. */
    private static final double RING_IN = 20;
    private static final double RING_OUT = 36;
    private static final double CLEAR_OF_PLAYERS = 20;
    /**
     * Used horizontally in greatNear; the vertical reach there is a fixed 128.
     */
    private static final double APART = 160;
    private static final double NO_BED = 32;
    /**
     * Cap on greats counted by VigilEntity.countGreats; trySpawn and comeFor ignore it when
     * forced.
     */
    private static final int MOST = 2;

    /** The ring around a player it spawns in when it comes for them. */
    private static final double COMES_IN = 26;
    private static final double COMES_OUT = 40;

    /** The game time at which each player next gets a look. */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    /**
     * Timing: one look per player every 600 ticks (30 seconds), and one look in 18 rolls, so on
     * average a spawn attempt every 10800 ticks, about nine minutes. A look fires on the first
     * multiple of 20 at or after its due time.
     */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 20 != 0 || !server.isSpawningMonsters()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;

        // Only players in the overworld are looked at, since level is always the overworld.
        for (ServerPlayer player : level.players()) {
            // A player seen for the first time gets their first look at a random offset in [0,
            // 600) ticks, so players who join together don't all roll on the same tick.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(), id -> now + level.random.nextInt(LOOK_EVERY));
            if (now < next) continue;
            // The look is rescheduled whether or not the roll or the spawn succeeds.
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
            if (level.random.nextInt(CHANCE) == 0) {
                String why = trySpawn(level, player, false);
                // Only success strings begin with "a Vigil"; every failure reason is dropped
                // silently here.
                if (why.startsWith("a Vigil")) {
                    BindingMod.LOGGER.info("[vigil] {} (for {})", why, player.getGameProfile().getName());
                }
            }
        }
    }

    /** It prowls in the dark hours, like everything else. */
    public static boolean night(Level level) {
        // Day time wraps at 24000, so night covers 13000 through 22999; for example, 37000 gives
        // 13000, which counts as night.
        long t = level.getDayTime() % 24000;
        return t >= 13000 && t < 23000;
    }

    // ---- Where ------------------------------------------------------------

    /** Tries to set one down around the Watchful camp nearest the player; returns what happened. */
    public static String trySpawn(ServerLevel level, ServerPlayer player, boolean forced) {
        // A forced spawn skips the night and player checks but still needs the overworld and a
        // difficulty other than peaceful.
        if (level.dimension() != Level.OVERWORLD) return "not in the overworld";
        if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
        if (!forced && !night(level)) return "not night";
        if (!forced && (player.isSpectator() || !player.isAlive())) return "not out and about";

        // When forced, cleared or broken camps also count and the reach widens to 2000.
        BlockPos camp = nearestCamp(level, player.blockPosition(), forced);
        int near = forced ? 2000 : CAMP_NEAR;
        // Compared squared to avoid a square root: 128 allows a distSqr up to 16384.
        if (camp == null || camp.distSqr(player.blockPosition()) > (double) near * near)
            return "no camp of the Watchful "
                    + (forced ? "known" : "still keeping watch (cleared or broken ones don't count)") + " within " + near;
        if (!forced && VigilEntity.countGreats(level) >= MOST) return MOST + " great ones walk already";

        RandomSource random = level.random;
        String last = "no open ground round the camp at " + camp.toShortString();
        // Up to 20 tries, each with a uniform angle and a radius uniform in [20, 36) from the
        // altar.
        for (int attempt = 0; attempt < 20; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = RING_IN + random.nextDouble() * (RING_OUT - RING_IN);
            // ground replaces the y of the sampled point with the column top, so only x and z
            // matter here.
            Vec3 at = ground(level, Vec3.atBottomCenterOf(camp).add(Math.cos(a) * r, 0, Math.sin(a) * r));
            // Rejects unloaded columns and spots more than 12 blocks above or below the altar.
            if (at == null || Math.abs(at.y - camp.getY()) > 12) continue;

            String why = unfit(level, at, forced);
            // The latest failure is kept for the final message. A great one nearby ends the whole
            // search at once instead of trying more points.
            if (why != null) { last = why; if (why.startsWith("a great one")) return why; continue; }

            VigilEntity vigil = spawnAt(level, at, camp, yawTo(at, Vec3.atBottomCenterOf(camp)));
            // A refusal from the world ends the search; no further points are tried.
            if (vigil == null) return "couldn't set it down";
            return "a Vigil at " + BlockPos.containing(at).toShortString()
                    + " by the Watchful's camp at " + camp.toShortString();
        }
        return last;
    }

    /** Sets one down near the player, bearing a grudge against them; returns what happened. */
    static String comeFor(ServerLevel level, ServerPlayer player, BlockPos camp, boolean forced) {
        if (player.level() != level || level.dimension() != Level.OVERWORLD) return "not in the overworld";
        if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
        if (!VigilEntity.prey(player)) return "not out and about";
        // forced lifts the cap on greats here, while the other checks still apply.
        if (!forced && VigilEntity.countGreats(level) >= MOST) return MOST + " great ones walk already";

        RandomSource random = level.random;
        String last = "no open ground near them";
        // Up to 24 tries at a radius of [26, 40) from the player. Because this is more than
        // CLEAR_OF_PLAYERS (20), the target never blocks its own spawn, but other players within
        // 20 blocks can.
        for (int attempt = 0; attempt < 24; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = COMES_IN + random.nextDouble() * (COMES_OUT - COMES_IN);
            Vec3 at = ground(level, player.position().add(Math.cos(a) * r, 0, Math.sin(a) * r));
            // Up to 16 blocks of height difference from the player are allowed here, against 12
            // from the altar in trySpawn.
            if (at == null || Math.abs(at.y - player.getY()) > 16) continue;

            String why = unfit(level, at, forced);
            if (why != null) { last = why; if (why.startsWith("a great one")) return why; continue; }

            VigilEntity vigil = spawnAt(level, at, null, yawTo(at, player.position()));
            if (vigil == null) return "couldn't set it down";
            // Grudge and target are set only after spawnAt has added the entity and called arrive.
            vigil.setGrudge(player.getUUID());
            vigil.setTarget(player);
            // Mark the player so they know it is coming.
            player.addEffect(new MobEffectInstance(ModEffects.MARKED, 400, 0, false, true, true), vigil);
            player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 400, 0, false, false, true), vigil);
            // Shown on the action bar, since the overlay flag is true.
            player.displayClientMessage(Component.translatable("message.binding.vigil.grudge")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            // A null player means the sound goes to everyone in range, the target included.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    VigilSounds.MARK.get(),
                    SoundSource.HOSTILE, 1.4f, 0.8f);
            return "a Vigil at " + BlockPos.containing(at).toShortString()
                    + " come for " + player.getGameProfile().getName()
                    + " (the camp at " + camp.toShortString() + ")";
        }
        return last;
    }

    /** Puts one into the world and brings it up. Null if the world will not take it. */
    @Nullable
    public static VigilEntity spawnAt(ServerLevel level, Vec3 at, @Nullable BlockPos camp, float yaw) {
        VigilEntity vigil = VigilEntities.VIGIL.get().create(level);
        // create can return null, for instance if the type can't be made in this level; callers
        // then report "couldn't set it down".
        if (vigil == null) return null;
        // Position and facing are set first so that finalizing the spawn sees the real spot.
        vigil.moveTo(at.x, at.y, at.z, yaw, 0);
        EventHooks.finalizeMobSpawn(
                vigil, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        // With no camp (the comeFor case), home is the block it was spawned on.
        vigil.setHome(camp != null ? camp : BlockPos.containing(at));
        vigil.setNightBorn(true);
        // If the world refuses the entity, arrive is never called and null is returned.
        if (!level.addFreshEntity(vigil)) return null;
        vigil.arrive(level, yaw);
        return vigil;
    }

    @Nullable
    private static String unfit(ServerLevel level, Vec3 at, boolean forced) {
        if (!VigilGround.room(level, at)) return "no room to stand (five blocks)";
        if (!VigilGround.openSky(level, at)) return "not out of doors";
        if (!forced && nearPlayer(level, at)) return "a player too near";
        // Counts home points of interest (beds) within 32 blocks, whether occupied or not.
        if (!forced && level.getPoiManager().getCountInRange(
                h -> h.is(PoiTypes.HOME),
                BlockPos.containing(at), (int) NO_BED, PoiManager.Occupancy.ANY) > 0)
            return "a bed near (someone's home)";
        if (!forced && greatNear(level, at)) return "a great one is near already";
        return null;
    }

    /** The nearest Watchful camp to {@code pos}; unless {@code anyCamp}, only camps not cleared
     *  whose altar still stands or isn't loaded. */
    @Nullable
    static BlockPos nearestCamp(ServerLevel level, BlockPos pos, boolean anyCamp) {
        CampData camps = CampData.get(level);
        // Any camp of the cult will do, with no cleared or altar check.
        if (anyCamp) return camps.nearest(pos, Cult.WATCHFUL);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (var e : camps.camps().entrySet()) {
            if (e.getValue().cult() != Cult.WATCHFUL || e.getValue().cleared()) continue;
            BlockPos altar = e.getKey();
            double d = altar.distSqr(pos);
            // Distance is tested before the altar lookup, so block entities are read only for
            // closer candidates.
            if (d >= bestD) continue;
            // A loaded altar position without the altar means the camp is broken.
            if (level.isLoaded(altar) && !(level.getBlockEntity(altar) instanceof CultAltarBlockEntity)) continue;
            best = altar;
            bestD = d;
        }
        return best;
    }

    /** The top of the ground in the column at {@code at}, or null if it isn't loaded. */
    @Nullable
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos column = BlockPos.containing(at);
        // Unloaded columns are skipped, so the heightmap is read only in loaded chunks.
        if (!level.isLoaded(column)) return null;
        // The first free y above motion-blocking blocks, ignoring leaves; the result is centred in
        // the block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
    }

    private static boolean nearPlayer(ServerLevel level, Vec3 at) {
        for (ServerPlayer player : level.players()) {
            // Full 3D distance with spectators ignored: within 20 blocks means a distSqr below
            // 400.
            if (!player.isSpectator() && player.position().distanceToSqr(at) < CLEAR_OF_PLAYERS * CLEAR_OF_PLAYERS)
                return true;
        }
        return false;
    }

    private static boolean greatNear(ServerLevel level, Vec3 at) {
        // The box limits the search to 160 blocks each way horizontally and 128 vertically; the
        // sphere test then trims it. A great 100 east and 100 up gives 20000 ≤ 25600, so it counts
        // as near.
        AABB box = new AABB(at, at).inflate(APART, 128, APART);
        for (Entity e : level.getEntities((Entity) null, box, x -> x.isAlive() && x.getType().is(VigilEntity.GREATS))) {
            if (e.position().distanceToSqr(at) <= APART * APART) return true;
        }
        return false;
    }

    /** The yaw that faces from {@code from} toward {@code to}. */
    private static float yawTo(Vec3 from, Vec3 to) {
        // Yaw 0 faces +z, while atan2 measures from +x, hence the minus 90. A target straight
        // toward +z gives 90 − 90 = 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * Mth.RAD_TO_DEG) - 90;
    }

    // ---- Debris -----------------------------------------------------------

    static void clear() {
        // After clearing, each player gets a fresh random first look when tick next sees them.
        NEXT_LOOK.clear();
    }
}
