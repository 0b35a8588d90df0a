package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks how far the Mother has absorbed each nearby player. Holding still on
 * her flesh raises the value; moving or leaving it lets it drain. Crossing the
 * thresholds slows, then hurts, and at 120 the Mother weds the player.
 */
public final class Absorption {
    /** Absorption values at which each stage begins */
    public static final int OVERGROWN = 40, CREEPING = 80, WED = 120;

    /** Number of past positions kept to judge whether a player held still */
    private static final int WINDOW = 5;

    /** Distance across the window that counts as having moved */
    private static final double MOVED = 0.5;

    /**
     * trail is a ring buffer of the last WINDOW positions. head is the next slot to write, filled
     * counts the valid slots up to WINDOW, and stage is the last stage applied, from 0 to 3.
     */
    private static final class Held {
        float value;
        final Vec3[] trail = new Vec3[WINDOW];
        int head, filled;
        int stage;
    }

    /**
     * Entries are only dropped by load(). reset() zeroes them in place.
     */
    private final Map<UUID, Held> held = new HashMap<>();

    /** The Mother's materials */
    public static boolean hers(BlockState state) {
        return state.is(VisceraBlocks.FLESH.get())
                || state.is(VisceraBlocks.FATTY_TISSUE.get())
                || state.is(VisceraBlocks.FLESH_MEMBRANE.get())
                || state.is(VisceraBlocks.GUM.get())
                || state.is(VisceraBlocks.INTESTINE_BLOCK.get())
                || state.is(VisceraBlocks.ARTERY.get())
                || state.is(VisceraBlocks.EYE_CLUSTER.get())
                || state.is(VisceraBlocks.HEART_BLOCK.get());
    }

    /**
     * Her material at the position, unless the arena records it as placed by a
     * player.
     */
    public static boolean hersAt(ServerLevel level, @Nullable WombArenas.Arena arena, BlockPos pos) {
        // Player-placed blocks in the arena never count as hers.
        return hers(level.getBlockState(pos))
                && (arena == null || !arena.placedByPlayer(pos));
    }

    /**
     * Whether a player is touching her flesh: never while in bile, otherwise
     * standing on it or pressed against it.
     */
    public static boolean onFlesh(ServerPlayer player, @Nullable WombArenas.Arena arena) {
        if (player.isInFluidType(VisceraFluids.BILE_TYPE.value())) return false;

        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox();

        // Blocks just under the feet while standing
        if (player.onGround()) {
            // The 0.01 insets keep a box resting exactly on a block edge from reaching the
            // neighbouring column.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX + 0.01, box.minY - 0.2, box.minZ + 0.01),
                    BlockPos.containing(box.maxX - 0.01, box.minY - 0.2, box.maxZ - 0.01))) {
                if (hersAt(level, arena, pos)) return true;
            }
        }

        // Blocks touching the sides or just overhead; the membrane counts even
        // without a collision shape
        AABB near = box.inflate(0.08, 0, 0.08).expandTowards(0, 0.08, 0);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(near.minX, near.minY + 0.05, near.minZ),
                BlockPos.containing(near.maxX, near.maxY, near.maxZ))) {
            if (hersAt(level, arena, pos)
                    && (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        || level.getBlockState(pos).is(VisceraBlocks.FLESH_MEMBRANE.get()))) return true;
        }
        return false;
    }

    /** Bone and sinew blocks */
    public static boolean firm(BlockState state) {
        return state.is(VisceraBlocks.BONE_MASS.get())
                || state.is(VisceraBlocks.MARROWBONE_BLOCK.get())
                || state.is(VisceraBlocks.BONE_MASS_BRICK_STAIRS.get())
                || state.is(VisceraBlocks.SINEW_BLOCK.get());
    }

    /**
     * Whether a player stands over firm ground, while neither in bile nor on
     * her flesh.
     */
    public static boolean onFirmGround(ServerPlayer player, @Nullable WombArenas.Arena arena) {
        // Flesh takes precedence, so a player can never be on flesh and on firm ground at once.
        if (player.isInFluidType(VisceraFluids.BILE_TYPE.value()) || onFlesh(player, arena)) return false;

        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox();

        // Probe a few depths below the feet; the first depth with anything
        // solid decides
        for (double down = 0.2; down < 1.7; down += 0.7) {
            boolean solid = false;
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX + 0.01, box.minY - down, box.minZ + 0.01),
                    BlockPos.containing(box.maxX - 0.01, box.minY - down, box.maxZ - 0.01))) {
                BlockState state = level.getBlockState(pos);
                if (firm(state)) return true;
                if (!state.getCollisionShape(level, pos).isEmpty()) solid = true;
            }
            // Solid but not firm: this layer hides anything firm further down.
            if (solid) return false;
        }
        return false;
    }

    public float get(UUID player) {
        Held h = held.get(player);
        return h == null ? 0F : h.value;
    }

    public void set(UUID player, float value) {
        // Clamped to 0..WED, so loaded values stay in range.
        held.computeIfAbsent(player, id -> new Held()).value = Mth.clamp(value, 0F, WED);
    }

    /** Adds to the player's absorption, halved while they wear the flesh-wed mask. */
    public void add(ServerPlayer player, float amount) {
        // The mask halves the gain: 4 becomes 2.
        float gain = amount * maskFactor(player);
        Held h = held.computeIfAbsent(player.getUUID(), id -> new Held());
        h.value = Math.min(WED, h.value + gain);
    }

    private static float maskFactor(ServerPlayer player) {
        return RelicWear.wears(player, Relic.FLESH_WED_MASK) ? 0.5F : 1F;
    }

    /** Resets online players who are dead or no longer in this level. */
    public void forgetGone(ServerLevel level) {
        // Players who aren't online keep their values. reset() only changes fields, so iterating
        // the map here is not disturbed.
        for (Map.Entry<UUID, Held> e : held.entrySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (player != null && (!player.isAlive() || player.level() != level)) reset(e.getKey());
        }
    }

    /** Zeroes a player's absorption, stillness window and stage. */
    public void reset(UUID player) {
        Held h = held.get(player);
        if (h != null) {
            h.value = 0F;
            // With filled at 0 the next ticks count the player as still until the window refills.
            // head can stay, because filled gates every read.
            h.filled = 0;
            h.stage = 0;
        }
    }

    public void tick(ServerLevel level, MotherEntity mother,
                     List<ServerPlayer> near, Predicate<ServerPlayer> clotted) {
        WombArenas.Arena arena = mother.arena();
        for (ServerPlayer player : near) {
            Held h = held.computeIfAbsent(player.getUUID(), id -> new Held());

            Vec3 now = player.position();
            // Once the buffer is full, the slot about to be overwritten holds the position from
            // WINDOW ticks ago.
            Vec3 then = h.filled >= WINDOW ? h.trail[h.head] : null;
            h.trail[h.head] = now;
            h.head = (h.head + 1) % WINDOW;
            h.filled = Math.min(WINDOW, h.filled + 1);

            // A player held in a cocoon stays fully absorbed
            if (WombCocoonEntity.holding(player) != null) {
                h.value = WED;
                continue;
            }

            // A player counts as still while the window is filling. Moving 0.5 blocks or more
            // across 5 ticks counts as moved.
            boolean still = then == null || then.distanceTo(now) < MOVED;
            if (still && onFlesh(player, arena)) {
                // Gain per tick is 1, doubled when clotted and halved by the mask: 120 ticks from
                // 0 to WED plainly, 60 clotted, 240 with the mask. Draining at 3 takes 40 ticks
                // from WED to 0.
                float gain = maskFactor(player) * (clotted.test(player) ? 2F : 1F);
                h.value = Math.min(WED, h.value + gain);
            } else {
                h.value = Math.max(0F, h.value - 3F);
            }

            stages(level, mother, player, h);
        }
    }

    private void stages(ServerLevel level, MotherEntity mother, ServerPlayer player, Held h) {
        // 40 gives stage 1, 80 stage 2 and 120 stage 3.
        int stage = h.value >= WED ? 3 : h.value >= CREEPING ? 2 : h.value >= OVERGROWN ? 1 : 0;

        // Only a rise plays the sound. A drop lowers h.stage silently, so crossing the threshold
        // again replays it. Stage 3 gets the sound but no message.
        if (stage > h.stage) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    MotherSounds.ABSORB.get(), SoundSource.HOSTILE, 1F, stage == 1 ? 1.1F : 0.85F);
            if (stage == 1) tell(player, "message.binding.mother.overgrown");
            if (stage == 2) tell(player, "message.binding.mother.creeping");
        }
        h.stage = stage;

        if (stage >= 1) {
            // A 12-tick effect refreshed every tick while in stage, so it lapses soon after.
            // Amplifier 1 is Slowness II and 2 is Slowness III.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12,
                    stage >= 2 ? 2 : 1, false, false, true));
        }
        // Once a second, on the player's own tick count.
        if (stage == 2 && player.tickCount % 20 == 0) {
            player.hurt(OldOneDamage.source(level, MotherDamage.WED, mother), 1F * OldOneDamage.scale(level));
        }
        // Called on every tick the value stays at WED while the player isn't cocooned.
        if (stage == 3 && WombCocoonEntity.holding(player) == null) {
            mother.wed(player);
        }
    }

    private static void tell(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** Sends the absorption of the nearby players, up to {@link AbsorbPayload#MOST}, to everyone given. */
    public void send(List<ServerPlayer> everyone, List<ServerPlayer> near) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (ServerPlayer player : near) {
            // Keeps the payload within its codec limit. Players past the cap are left out, in the
            // order of near.
            if (ids.size() >= AbsorbPayload.MOST) break;
            ids.add(player.getId());
            // Rounded for the wire, so 39.6 is sent as 40.
            values.add(Math.round(get(player.getUUID())));
        }
        AbsorbPayload payload = new AbsorbPayload(ids, values);
        for (ServerPlayer player : everyone) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    // ---------------------------------------------------------------- storage

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Held> e : held.entrySet()) {
            // Only the value is stored. After load the stage is 0, so a player above a threshold
            // hears the sound and message again.
            if (e.getValue().value <= 0) continue;
            CompoundTag t = new CompoundTag();
            t.putUUID("id", e.getKey());
            t.putFloat("v", e.getValue().value);
            list.add(t);
        }
        tag.put("held", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        held.clear();
        // 10 is the tag type id of CompoundTag.
        for (Tag t : tag.getList("held", 10)) {
            CompoundTag c = (CompoundTag) t;
            if (c.hasUUID("id")) {
                set(c.getUUID("id"), c.getFloat("v"));
            }
        }
    }

    public String describe(UUID player) {
        Held h = held.get(player);
        // Rounded to a whole number.
        return h == null ? "0" : String.format("%.0f", h.value);
    }

    /**
     * The nearest of her blocks within {@code reach} of the player's bounding
     * box, measured to the block's nearest face; null if there is none.
     */
    @Nullable
    public static BlockPos fleshNear(ServerPlayer player, @Nullable WombArenas.Arena arena, double reach) {
        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox();
        box.getCenter();

        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // ceil covers a fractional reach. For example 2.5 scans 3 blocks out, and d >= reach
        // filters the rest.
        int r = Mth.ceil(reach);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX) - r; x <= Mth.floor(box.maxX) + r; x++) {
            for (int y = Mth.floor(box.minY) - r; y <= Mth.floor(box.maxY) + r; y++) {
                for (int z = Mth.floor(box.minZ) - r; z <= Mth.floor(box.maxZ) + r; z++) {
                    pos.set(x, y, z);
                    // Gap between the player's box and this block on each axis
                    double dx = Math.max(0, Math.max(x - box.maxX, box.minX - (x + 1)));
                    double dy = Math.max(0, Math.max(y - box.maxY, box.minY - (y + 1)));
                    double dz = Math.max(0, Math.max(z - box.maxZ, box.minZ - (z + 1)));
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // On a tie the first block found is kept. The distance test runs before the
                    // block lookup.
                    if (d >= reach || d >= bestD) continue;
                    if (hersAt(level, arena, pos)) {
                        // pos is reused across the loop, so the result needs its own copy.
                        best = pos.immutable();
                        bestD = d;
                    }
                }
            }
        }
        return best;
    }

}
