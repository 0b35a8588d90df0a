package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.deep.Rifts;
import com.pelnovex.binding.endoftimes.EndOfTimesHandler;
import com.pelnovex.binding.network.GlitchPayload;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.heart.VisceraHearts;
import com.pelnovex.binding.viscera.realm.worldgen.VisceraChunkGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mechanics of the Viscera: swallowing entities into it, entering and leaving it,
 * the damaging abyss below {@link #ABYSS_Y}, and finding a safe landing spot.
 */
public final class VisceraHandler {
    private VisceraHandler() {}

    /** Entities queued to be swallowed on the next tick. */
    private static final Set<Entity> SWALLOWED = new LinkedHashSet<>();

    /** Players currently being teleported into or out of the Viscera. */
    private static final Set<UUID> MOVING = new HashSet<>();

    /** How far out to search for a standable landing spot. */
    private static final int SEARCH = 12;
    /** Landing anchors to try before conjuring a flesh platform. */
    private static final int TRIES = 6;
    /** Reach handed to the terrain's landing-spot search. */
    private static final int REACH = 240;
    /** Height of the fallback flesh platform's standing spot. */
    private static final int PLATFORM_Y = 110;

    // ── Lethal abyss ──────────────────────────────────────────────────────────
    /** Players below this height take abyss damage; nothing at or below it counts as standable. */
    public static final int ABYSS_Y = 32;

    /** Damage type dealt by the abyss. */
    public static final ResourceKey<DamageType> ABYSS =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("binding", "viscera_abyss"));

    /**
     * Queues an entity to be swallowed into the Viscera next server tick (so it
     * is safe to call mid-block-removal / mid-explosion).
     */
    public static void swallow(Entity entity) {
        // Only the server queues. Entities already removed are ignored.
        if (entity.level().isClientSide() || entity.isRemoved()) return;
        if (entity instanceof Player sp && sp.isSpectator()) return; // spectators are ignored
        entity.resetFallDistance();

        if (entity instanceof LivingEntity || entity instanceof ItemEntity || entity instanceof ExperienceOrb) {
            SWALLOWED.add(entity);
        } else {
            // Anything that is not living, an item or an orb is removed outright, not moved.
            entity.discard(); // projectiles and the like simply melt away
        }
    }

    /** Per-tick: plays the gulp for each queued entity, then moves it into the Viscera. */
    static void tickSwallowed() {
        if (SWALLOWED.isEmpty()) return;
        // Iterating a copy and clearing first means anything swallowed while this batch moves is
        // queued for the next tick. It also avoids modifying the set during iteration.
        List<Entity> batch = new ArrayList<>(SWALLOWED);
        SWALLOWED.clear();
        for (Entity entity : batch) {
            // Skips entities that died or were removed since they were queued.
            if (!entity.isAlive() || !(entity.level() instanceof ServerLevel fromLevel)) continue;
            // Volume 4.0 makes the gulp heard over a wider radius. Pitch ranges from 0.6 to 0.75.
            fromLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    RealmSounds.SWALLOW.get(), SoundSource.BLOCKS,
                    4.0F, 0.6F + fromLevel.random.nextFloat() * 0.15F);
            entity.ejectPassengers(); // never drag a rider or vehicle into it
            entity.stopRiding();
            // Players go through enter for the effects and messages. Everything else is simply
            // relocated.
            if (entity instanceof ServerPlayer player) {
                enter(player);
            } else {
                dropIn(entity, fromLevel.getServer());
            }
        }
    }

    /** Drops a non-player entity into the Viscera at a landing spot; discards it if the dimension is missing. */
    private static void dropIn(Entity entity, MinecraftServer server) {
        // Without the dimension, the queued entity is discarded. Items and orbs are lost.
        ServerLevel visceraLevel = server.getLevel(ModDimensions.VISCERA);
        if (visceraLevel == null) {
            entity.discard();
            return;
        }
        BlockPos spot = landingNear(visceraLevel, entity.getBlockX(), entity.getBlockZ());
        Vec3 at = Vec3.atBottomCenterOf(spot);
        // PLACE_PORTAL_TICKET keeps the arrival area loaded briefly after the move.
        entity.changeDimension(new DimensionTransition(visceraLevel, at, Vec3.ZERO,
                entity.getYRot(), entity.getXRot(), DimensionTransition.PLACE_PORTAL_TICKET));
    }

    /** Swallows a player into the Viscera: the warp, the blackout, the arrival. */
    public static void enter(ServerPlayer player) {
        ServerLevel visceraLevel = player.server.getLevel(ModDimensions.VISCERA);
        // Without the dimension, the player stays put. A return point recorded by the command
        // remains in place.
        if (visceraLevel == null) return;

        // Leaving the Deep drops its maw and rift tracking for this player.
        if (player.serverLevel().dimension() == ModDimensions.ELDRITCH_DEEP) {
            Maw.forget(player);
            Rifts.forget(player);
        }

        // Computed before the teleport, using the player's current X and Z unchanged. This may
        // build a flesh platform in the Viscera.
        BlockPos spot = landingNear(visceraLevel, player.getBlockX(), player.getBlockZ());

        if (player.isSleeping()) player.stopSleepInBed(true, true);
        player.stopRiding();
        player.resetFallDistance();
        // MOVING brackets only the teleport. The finally clause removes the UUID even if the
        // teleport throws.
        MOVING.add(player.getUUID());
        try {
            player.teleportTo(visceraLevel, spot.getX() + 0.5, spot.getY() + 0.05, spot.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        } finally {
            MOVING.remove(player.getUUID());
        }
        // Fall distance is reset both before and after the teleport, so neither the old position
        // nor the arrival counts as a fall.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();

        // Sent after the teleport, with the glitch on channel 0.
        PacketDistributor.sendToPlayer(player, new GlitchPayload(50, 0));
        visceraLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                RealmSounds.SWALLOW.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // 140 ticks is 7 seconds of nausea and 60 ticks is 3 seconds of darkness. Neither shows
        // particles or an icon.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
        player.displayClientMessage(Component.translatable("message.binding.viscera_swallowed")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        ModTriggers.fire(player, "swallowed");

        // Runs last, once the player is already in the Viscera.
        VisceraHearts.arrived(player);
    }

    /**
     * Spits a player back to the overworld at their recorded return point (or the world
     * spawn if none is recorded). {@code messageKey} is the message they are shown.
     */
    public static void leave(ServerPlayer player, String messageKey) {
        CompoundTag data = player.getPersistentData();
        ServerLevel overworld = player.server.overworld();
        // Each axis falls back to the spawn separately, so a lone recorded axis is still used. Y
        // always comes from safeSurface.
        int rx = data.contains("binding_eot_rx") ? data.getInt("binding_eot_rx") : overworld.getSharedSpawnPos().getX();
        int rz = data.contains("binding_eot_rz") ? data.getInt("binding_eot_rz") : overworld.getSharedSpawnPos().getZ();
        BlockPos spot = EndOfTimesHandler.safeSurface(overworld, rx, rz);

        player.stopRiding();
        player.resetFallDistance();
        MOVING.add(player.getUUID());
        try {
            player.teleportTo(overworld, spot.getX() + 0.5, spot.getY() + 0.1, spot.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        } finally {
            MOVING.remove(player.getUUID());
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();

        PacketDistributor.sendToPlayer(player, new GlitchPayload(40, 2));
        player.displayClientMessage(Component.translatable(messageKey)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);

        VisceraHearts.forget(player);
    }

    /** True if the entity is currently in the Viscera. */
    public static boolean isIn(Entity entity) {
        // ResourceKeys are interned, so comparing with == is enough.
        return entity.level().dimension() == ModDimensions.VISCERA;
    }

    /** Drops bookkeeping between world sessions (static state outlives an integrated server). */
    static void clear() {
        // Static sets outlive a world on an integrated server. Without this, queued entities and
        // UUIDs would carry into the next session.
        SWALLOWED.clear();
        MOVING.clear();
    }

    /** True if this player is mid-teleport into or out of the Viscera. */
    static boolean isMoving(Player player) {
        return MOVING.contains(player.getUUID());
    }

    // ── Lethal abyss ──────────────────────────────────────────────────────────

    /** Damages a player below {@link #ABYSS_Y}; run for each Viscera player. */
    static void abyss(ServerPlayer player) {
        // Only strictly below 32 counts. standable rejects Y 32 and under, so landing spots start
        // at 33.
        if (player.getY() >= ABYSS_Y) return;
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return;
        // Every 10 ticks, 6 damage: 12 damage per second before armour.
        if (player.tickCount % 10 != 0) return;                        // a hit every half second

        ServerLevel level = player.serverLevel();
        // Sound and blood only play when the hit actually lands, not when it is blocked by
        // invulnerability frames.
        if (player.hurt(level.damageSources().source(ABYSS), 6.0F)) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE,
                    1.2F, 0.55F + level.random.nextFloat() * 0.2F);
            level.sendParticles(ModParticles.BLOOD.get(),
                    player.getX(), player.getY() + 0.6, player.getZ(), 14, 0.35, 0.4, 0.35, 0.15);
        }
    }

    /**
     * The nearest standable spot around an anchor, searched ring by ring out to
     * {@link #SEARCH} and from 6 above to 8 below the anchor; null if there is none.
     */
    static BlockPos standNear(ServerLevel level, BlockPos anchor) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The rings checked are r = 0, 1, 2, 3, 4, 6, 8, 10 and 12. Past 4 the step is 2, which
        // cuts the number of columns tested.
        for (int r = 0; r <= SEARCH; r += (r < 4 ? 1 : 2)) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the square ring's border. Inner columns were already tried at smaller
                    // r.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Scans top-down from 6 above to 8 below, so the highest standable spot in a
                    // column wins.
                    for (int y = anchor.getY() + 6; y >= anchor.getY() - 8; y--) {
                        if (standable(level, m, anchor.getX() + dx, y, anchor.getZ() + dz)) {
                            // A new BlockPos is needed because m is reused by every check.
                            return new BlockPos(anchor.getX() + dx, y, anchor.getZ() + dz);
                        }
                    }
                }
            }
        }
        return null; // nothing to stand on here
    }

    /**
     * A safe landing spot near {@code (originX, originZ)}: tries up to {@link #TRIES} of the
     * terrain's landing spots via {@link #standNear}; if none works, conjures a small flesh
     * {@link #platform}.
     */
    static BlockPos landingNear(ServerLevel level, int originX, int originZ) {
        int tries = 0;
        for (BlockPos anchor : VisceraChunkGenerator.terrain(level).landingSpots(originX, originZ, REACH)) {
            BlockPos at = standNear(level, anchor);
            if (at != null) return at;
            // Gives up after TRIES anchors, however many the terrain returns.
            if (++tries >= TRIES) break;
        }
        // Built at the origin column itself, overwriting whatever blocks are there.
        return platform(level, originX, originZ);
    }

    /** Whether {@code (x, y, z)} is a spot you can land: above the abyss, on a sturdy dry floor that isn't a tooth spike, with three blocks of air. */
    private static boolean standable(ServerLevel level, BlockPos.MutableBlockPos m, int x, int y, int z) {
        if (y <= ABYSS_Y) return false;
        BlockState floor = level.getBlockState(m.set(x, y - 1, z));
        // Rejects floors holding fluid, floors without a sturdy top face, and tooth spikes.
        if (!floor.getFluidState().isEmpty()
                || !floor.isFaceSturdy(level, m, Direction.UP)
                || floor.is(VisceraBlocks.TOOTH_SPIKE.get())) {
            return false;
        }
        // Checks y, y+1 and y+2. Any non-air block, plants included, disqualifies the spot.
        for (int h = 0; h < 3; h++) { // room to stand in
            if (!level.getBlockState(m.set(x, y + h, z)).isAir()) return false;
        }
        return true;
    }

    /**
     * Conjures a small round disc of {@link VisceraBlocks#FLESH} just under
     * {@link #PLATFORM_Y}, with three blocks of air cleared above it, and returns the spot on it.
     */
    private static BlockPos platform(ServerLevel level, int originX, int originZ) {
        BlockState flesh = VisceraBlocks.FLESH.get().defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // dx²+dz² ≤ 6 drops only the four corners (4+4 = 8), leaving a 21-block pad.
                if (dx * dx + dz * dz > 6) continue; // a small round pad
                // The pad sits at Y 109, with air forced at 110 to 112. This runs every time, even
                // if a platform already exists.
                level.setBlock(m.set(originX + dx, PLATFORM_Y - 1, originZ + dz), flesh, Block.UPDATE_ALL);
                // Clear headroom above the pad.
                for (int h = 0; h < 3; h++) {
                    level.setBlock(m.set(originX + dx, PLATFORM_Y + h, originZ + dz),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        return new BlockPos(originX, PLATFORM_Y, originZ);
    }
}
