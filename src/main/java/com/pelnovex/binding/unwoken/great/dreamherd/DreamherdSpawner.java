package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.unwoken.UnwokenEye;
import com.pelnovex.binding.unwoken.great.GuardianPost;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Sets Dreamherds down near Wells at night.
 *
 * <p>{@link #tick(MinecraftServer)} looks every {@value #LOOK_EVERY} ticks per player
 * and, one time in {@value #CHANCE}, tries an encounter at the player's nearest Well.
 */
public final class DreamherdSpawner {

    private DreamherdSpawner() {}

    /** Every great one of the Unwoken. */
    public static final TagKey<EntityType<?>> GREATS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "unwoken_greats"));

    private static final int LOOK_EVERY = 600;          // 30s, per player

    /**
     * This gives one encounter try per 600 × 60 = 36,000 ticks per player, about 30 minutes of
     * night on average.
     */
    private static final int CHANCE = 60;

    private static final int NEAR_WELL = 128;
    /** No new one sets down within this distance of an existing great one. */
    private static final int ALONE = 16 * 10;

    /** How many great ones may walk at once. */
    private static final int ON_SERVER = 2;

    /** Distance band from the player in which to look for ground. */
    private static final double FROM = 40, TO = 60;

    private static final double CLEAR = 18.0;

    /** Per player: the tick their next look falls due. */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    /**
     * Only overworld players are looked at, and the checks run once per 20 ticks.
     */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 20 != 0) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL || level.isDay()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;

        for (ServerPlayer player : level.players()) {
            // A player's first look falls 300 to 899 ticks after they are first seen. This
            // staggers players who join together.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    id -> now + 300 + level.random.nextInt(LOOK_EVERY));
            if (now < next) continue;
            // The next look counts from now, and it is scheduled even when the roll fails or the
            // encounter is refused.
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);

            if (level.random.nextInt(CHANCE) == 0) {
                tryEncounter(level, player, false);
            }
        }
    }

    /**
     * Tries to set a Dreamherd down at {@code player}'s nearest Well. Unless
     * {@code forced}, it needs a quiet night, mob spawning on and a player in survival.
     * Returns a description of the outcome.
     */
    public static String tryEncounter(ServerLevel level, ServerPlayer player, boolean forced) {
        // This applies even when forced.
        if (level.dimension() != Level.OVERWORLD) return "not in the overworld";
        if (!forced) {
            if (level.isDay() || level.getDifficulty() == Difficulty.PEACEFUL) return "not a night for it";
            if (UnwokenEye.open(level)) return "not a quiet night (the Eye is open)";
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return "mob spawning is off (doMobSpawning)";
            if (player.isSpectator() || player.isCreative()) return "creative or spectating";
        }

        BlockPos well = Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(), NEAR_WELL, 1).well();
        if (well == null) return "no Well within " + NEAR_WELL;
        return setDown(level, player, well, forced);
    }

    /** Finds ground for a Dreamherd driving its flock to {@code well} and spawns it there. */
    public static String setDown(ServerLevel level, ServerPlayer player, BlockPos well, boolean forced) {
        Vec3 mouth = Vec3.atBottomCenterOf(well);

        // Unless forced, refuse when a great one is near the player or enough already walk.
        List<Vec3> greats = new ArrayList<>();
        // When forced, greats stays empty, so the spacing check on candidate spots never rejects
        // anything either.
        if (!forced) {
            for (Entity e : level.getAllEntities()) {
                if (!e.isAlive() || !e.getType().is(GREATS)) continue;
                greats.add(e.position());

                // This measures from the player. Distance from the chosen spot is checked later
                // against the collected positions.
                if (e.distanceToSqr(player) < (double) (ALONE * ALONE)) {
                    return "a great one of the Unwoken is already near";
                }
            }
            if (greats.size() >= ON_SERVER) {
                return greats.size() + " great ones of the Unwoken walk already";
            }
        }

        RandomSource random = level.random;
        // This is the angle from the Well toward the player, with sin giving x and cos giving z,
        // as in the offsets below. Stepping along it leads past the player, away from the Well.
        double bearing = Math.atan2(player.getX() - mouth.x, player.getZ() - mouth.z);

        // Counts of rejected spots by reason, for the failure message.
        int why[] = new int[5];
        Vec3 at = null;
        trying:
        for (int tries = 0; tries < 28; tries++) {
            Vec3 q;
            if (tries < 20) {
                // Out beyond the player, away from the Well; the arc widens after ten tries.
                double ahead = bearing + (random.nextDouble() - 0.5)
                        * Math.toRadians(tries < 10 ? 140 : 300);
                // The radius is 40 to 60 blocks.
                double r = FROM + random.nextDouble() * (TO - FROM);
                q = DreamherdEntity.ground(level,
                        player.position().add(Math.sin(ahead) * r, 0, Math.cos(ahead) * r),
                        player.position());
            } else {
                // Just outside the Well's mouth, on the side away from the player.
                double behind = bearing + Math.PI + (random.nextDouble() - 0.5) * Math.toRadians(240);
                // The radius is 17 to 19.5 blocks, within ±120° of the side facing away from the
                // player.
                double from = 17 + random.nextDouble() * 2.5;
                q = DreamherdEntity.ground(level,
                        mouth.add(Math.sin(behind) * from, 0, Math.cos(behind) * from), mouth);
            }
            double fromMouth = q.subtract(mouth).horizontalDistance();
            // Ground must land between 16.5 and 140 blocks from the mouth horizontally, or the
            // spot counts as reason 0.
            int reason = (fromMouth < 16.5 || fromMouth > 140) ? 0 : reasonAgainst(level, q, DreamherdEntities.DREAMHERD.get());
            if (reason < 0 && greats.stream().anyMatch(g -> g.distanceToSqr(q) < (double) (ALONE * ALONE))) reason = 4;
            if (reason < 0) { at = q; break trying; }
            // The indexes 0–4 match the order of the counts in the failure message.
            why[reason]++;
        }
        if (at == null) return String.format(
                "no ground to set it down on (tries: %d too near or far from the Well, %d not loaded,"
                + " %d no footing, %d no room, %d too near another great one)",
                why[0], why[1], why[2], why[3], why[4]);

        double fromWell = at.subtract(mouth).horizontalDistance();

        DreamherdEntity d = spawn(level, at, well);
        if (d == null) return "couldn't set it down";
        BindingMod.LOGGER.info("[dreamherd] set down at {} near {}, driving its flock to the Well at {} ({} blocks)",
                BlockPos.containing(at).toShortString(), player.getGameProfile().getName(),
                well.toShortString(), (int) fromWell);

        return "a Dreamherd at " + BlockPos.containing(at).toShortString()
                + " driving its flock to the Well at " + well.toShortString();
    }

    /**
     * Sets a Dreamherd down as the guardian of a Fold copy, at its post and with its
     * flock gathered around it.
     */
    public static void guardian(ServerLevel realm, int copy, BlockPos at, float facing, RandomSource random) {
        int g = WhorlSpawns.guardianOf("guardian_dreamherd");
        DreamherdEntity d = GuardianPost.setDown(realm, copy, g, at, facing,
                DreamherdEntities.DREAMHERD.get().create(realm), e -> e.guard(new GuardianPost(copy, g, at, facing)));
        // When the post refuses the Dreamherd, no flock is gathered.
        if (d == null) return;

        d.gatherFlock(realm);

        BindingMod.LOGGER.info("[dreamherd] set down with its flock ({}) in the Fold of copy {} at {}, its guardian",
                d.flock().size(), copy, at.toShortString());
    }

    /** Why a spot won't do: 1 not loaded, 2 no footing, 3 no room; -1 if it will. */
    private static int reasonAgainst(ServerLevel level, Vec3 at, EntityType<?> type) {
        BlockPos pos = BlockPos.containing(at);
        // A spot must be loaded and entity-ticking, so the mob is not left frozen once it is
        // placed.
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) return 1;
        BlockState under = level.getBlockState(pos.below());
        // The block below needs a sturdy top face and no fluid.
        if (!under.isFaceSturdy(level, pos.below(), Direction.UP) || !under.getFluidState().isEmpty()) return 2;
        // The spawn box is widened by 0.2 on each horizontal side and raised 0.4. A 1-wide box
        // becomes 1.4 wide.
        AABB box = type.getSpawnAABB(at.x, at.y, at.z).inflate(0.2, 0, 0.2).expandTowards(0, 0.4, 0);
        if (!level.noCollision(box) || level.containsAnyLiquid(box)) return 3;
        return -1;
    }

    /** Spawns a Dreamherd at {@code at} facing {@code well} and gathers its flock;
     *  null if it couldn't be created or added. */
    @Nullable
    public static DreamherdEntity spawn(ServerLevel level, Vec3 at, @Nullable BlockPos well) {
        DreamherdEntity d = DreamherdEntities.DREAMHERD.get().create(level);
        if (d == null) return null;

        // Face the Well from the start.
        float yaw = 0;
        if (well != null) {
            Vec3 to = Vec3.atBottomCenterOf(well).subtract(at);
            // The yaw is atan2(-dx, dz) in degrees. A Well due +x gives atan2(-1, 0) = -90°.
            yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        }
        d.moveTo(at.x, at.y, at.z, yaw, 0);
        d.setYHeadRot(yaw);
        d.setYBodyRot(yaw);

        // This is finalized after position and rotation are set, since it reads the difficulty at
        // that spot.
        EventHooks.finalizeMobSpawn(d, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        d.setWell(well);

        // The flock is gathered only once the Dreamherd is in the level. A refused add returns
        // null with no flock.
        if (!level.addFreshEntity(d)) return null;
        d.gatherFlock(level);
        return d;
    }

    static boolean standable(ServerLevel level, Vec3 at, EntityType<?> type) {
        // This is true only when reasonAgainst returns -1.
        return reasonAgainst(level, at, type) < 0;
    }

    static void clear() {
        NEXT_LOOK.clear();
    }
}
