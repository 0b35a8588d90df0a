package com.pelnovex.binding.lantern;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Guidance of the lit Lantern of Hope, per holder: the current lead, the trail toward it sent to
 * the client, the spoken lines, and arrival at the goal.
 */
public final class Guide {
    private Guide() {}

    /** How often, in ticks, the lead is looked up again while the seek stands. */
    private static final int LOOK = 10;
    /** Fewest ticks between two trail traces. */
    private static final int RETRACE = 30;
    /** How long a drawn trail runs before being redrawn from where you stand. */
    private static final int STALE = 100;
    /** Re-announce a still-distant seek this often in bar. */
    private static final int REMIND = 200;
    /**
     * Ticks the seek announcement stays up before a lead line may replace it.
     */
    private static final int NAMED = 30;
    private static final double STRAY = 3.0;
    private static final double END = 6.0;
    /** Most blocks in a straight-line trail. */
    private static final int STRAIGHT = 20;
    /** Steps past the nearest trail step that the lantern points at. */
    private static final int AHEAD = 6;
    /** How far to reach along the held-out gaze for a wall to back onto. */
    private static final double FACING = 6.0;
    /**
     * A wall nearer than this along the gaze gives no facing spot.
     */
    private static final double FACING_NEAREST = 2.5;
    /** Blocks below the gaze point to look for a floor. */
    private static final int FACING_DOWN = 5;

    /**
     * One keeper per player. It is dropped when the lantern is no longer held lit, on forget, or
     * on forgetAll.
     */
    private static final Map<UUID, Keeper> KEEPERS = new HashMap<>();

    private static final class Keeper {
        final ResourceKey<Level> level;
        @Nullable Seek seek;
        /**
         * An empty line, so the first real lead always differs from what was said.
         */
        Lead lead = Lead.none("");
        @Nullable PathTrace search;
        List<BlockPos> path = List.of();
        boolean walked;
        boolean reached;
        /**
         * Starts far in the past so the first trace is not held back by RETRACE, and the first
         * reminder not by REMIND.
         */
        long tracedAt = -1000;
        boolean retrace = true;
        String said = "";
        long saidAt = -1000;
        boolean speak = true;
        long quietUntil;
        boolean name = true;
        boolean there;
        /**
         * -1 until anything is sent; then 0 when put away, 1 with a trail, 2 on arrival, 3 when
         * nothing is found.
         */
        byte sent = -1;

        Keeper(ResourceKey<Level> dim) { this.level = dim; }
    }

    static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        Keeper k = KEEPERS.get(id);
        // A dead player or a spectator counts as not holding the lantern.
        InteractionHand hand = player.isAlive() && !player.isSpectator() ? LanternOfHopeItem.heldLit(player) : null;
        if (hand == null) {
            if (k != null) {
                KEEPERS.remove(id);
                // The clearing packet goes out once, only when there was a keeper to drop.
                send(player, (byte) 0, Vec3.ZERO, List.of());
            }
            return;
        }
        ServerLevel level = player.serverLevel();
        // A change of dimension starts a fresh keeper, so no trail or lead carries across.
        if (k == null || k.level != level.dimension()) {
            k = new Keeper(level.dimension());
            KEEPERS.put(id, k);
        }
        long now = level.getGameTime();
        // The low 8 bits of the id hash stagger players across ticks. For example, with offset 7,
        // lookups fall on ticks 3, 13, 23 and so on.
        if (k.name || k.seek == null || (now + (id.hashCode() & 0xFF)) % LOOK == 0)
            look(player, level, k, player.getItemInHand(hand), now);
        trace(player, level, k, now);
    }

    /** Lit again: the seek is announced on the next look. */
    public static void lit(ServerPlayer player) {
        Keeper k = KEEPERS.get(player.getUUID());
        if (k != null) k.name = true;
    }

    static void forget(ServerPlayer player) { KEEPERS.remove(player.getUUID()); }

    static void forgetAll() { KEEPERS.clear(); }

    static int guiding() { return KEEPERS.size(); }

    public static void chooseNext(ServerPlayer player, ItemStack stack) {
        List<Seek> kinds = Seekers.kinds(player);
        Seek now = Seekers.resolve(player, LanternOfHopeItem.getSeek(stack));
        // A seek not in the list gives indexOf -1, so the first kind comes next. The list must not
        // be empty, or the modulo divides by zero.
        Seek next = kinds.get((kinds.indexOf(now) + 1) % kinds.size());
        LanternOfHopeItem.setSeek(stack, next);
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(), LanternSounds.SEEK.get(),
                SoundSource.PLAYERS, 0.7f, 0.9f + 0.1f * kinds.indexOf(next));
        String line = kinds.size() == 1 ? "message.binding.lantern.only" : "message.binding.lantern.seeks";
        player.displayClientMessage(Component.translatable(line,
                next.title()).withStyle(ChatFormatting.GOLD), true);
        Keeper k = KEEPERS.get(player.getUUID());
        if (k != null) {
            k.name = false;
            // Clearing the seek makes the next look see a change and retrace. NAMED ticks of quiet
            // keep the chosen seek's name on screen.
            k.seek = null;
            k.speak = true;
            k.quietUntil = player.level().getGameTime() + NAMED;
        }
    }

    private static void look(ServerPlayer player, ServerLevel level, Keeper k, ItemStack stack, long now) {
        Seek seek = Seekers.resolve(player, LanternOfHopeItem.getSeek(stack));
        Lead lead = Seekers.find(player, level, seek);
        Lead old = k.lead;
        // 2.25 is 1.5 blocks squared. Smaller drifts of the target or goal keep the current trail.
        if (seek != k.seek
                || lead.found() != old.found()
                || lead.found()
                        && (lead.to().distanceToSqr(old.to()) > 2.25 || lead.goal().distanceToSqr(old.goal()) > 2.25))
            k.retrace = true;
        if (!lead.line().equals(k.said)) k.speak = true;
        k.seek = seek;
        k.lead = lead;
        if (k.name) {
            k.name = false;
            player.displayClientMessage(Component.translatable(
                    "message.binding.lantern.seeks", seek.title()).withStyle(ChatFormatting.GOLD), true);
            k.speak = true;
            k.quietUntil = now + NAMED;
            // The reminder timer counts from the announcement.
            k.saidAt = now;
        }
        if (lead.found()) {
            double across = Math.sqrt(dx2(player.position(), lead.goal()));
            double up = Math.abs(player.getY() - lead.goal().y);
            // Hysteresis: arrival needs reach across and reach+3 up, leaving needs more than
            // reach+4 or reach+7. With reach 6 that is arrive at 6, leave past 10.
            if (!k.there && across <= lead.reach() && up <= lead.reach() + 3) {
                arrive(player, level, k);
            } else if (k.there && (across > lead.reach() + 4 || up > lead.reach() + 7)) {
                k.there = false;
                k.retrace = true;
            }
        } else {
            k.there = false;
            k.search = null;
            // The nothing-found state is sent only once until another state is sent.
            if (k.sent != 3) send(player, (byte) 3, Vec3.ZERO, List.of());
            k.sent = 3;
        }
        // Silent during the quiet window. After it, speaks on a new line, or every REMIND ticks
        // while a found goal is still unreached.
        if (now >= k.quietUntil && (k.speak || (lead.found() && !k.there && now - k.saidAt >= REMIND))) say(player, k, lead, now);
    }

    private static void say(ServerPlayer player, Keeper k, Lead lead, long now) {
        // Whole blocks of 3D distance are passed to the translation; the value is 0 when nothing
        // is found.
        int far = lead.found() ? (int) Math.round(player.position().distanceTo(lead.goal())) : 0;
        player.displayClientMessage(Component.translatable(
                lead.line(), far).withStyle(lead.found()
                        ? ChatFormatting.GOLD : ChatFormatting.GRAY,
                ChatFormatting.ITALIC), true);
        k.said = lead.line();
        k.saidAt = now;
        k.speak = false;
    }

    /** The goal is reached: a sound, the arrival sent to the client, and the advancement in the mod's dimensions. */
    private static void arrive(ServerPlayer player, ServerLevel level, Keeper k) {
        k.there = true;
        k.speak = true;
        k.search = null;
        player.playNotifySound(LanternSounds.FOUND.get(), SoundSource.PLAYERS, 0.8f, 1);
        send(player, (byte) 2, k.lead.goal(), List.of());
        k.sent = 2;
        // only guidance in the mod's own dimensions counts
        ResourceKey<Level> dim = level.dimension();
        // Arrival outside these four dimensions fires no trigger.
        if (dim == ModDimensions.END_OF_TIMES
                || dim == ModDimensions.ELDRITCH_DEEP
                || dim == ModDimensions.VISCERA
                || dim == BackOfSky.LEVEL)
            ModTriggers.fire(player, "lantern_led");
    }

    /**
     * Steps a running path search, or starts a new trace when the lead moved, the trail went
     * stale or the player strayed, and sends the trail.
     */
    private static void trace(ServerPlayer player, ServerLevel level, Keeper k, long now) {
        Lead lead = k.lead;
        if (!lead.found() || k.there) return;
        if (k.search != null) {
            // The search runs with a budget of 250 per tick until step reports it done.
            if (k.search.step(250)) {
                List<BlockPos> way = k.search.path();
                k.reached = k.search.reached();
                k.search = null;
                // A result under two steps counts as not walked and falls back to a straight line.
                k.walked = way.size() >= 2;
                k.path = k.walked ? way : straight(player, lead.to());
                k.tracedAt = now;
                send(player, (byte) 1, lead.goal(), k.path);
                k.sent = 1;
            }
            // While a search runs, no new trace starts.
            return;
        }
        // At least RETRACE ticks between traces. After that, redraw on a flagged retrace, a trail
        // older than STALE, or straying.
        if (now - k.tracedAt < RETRACE || (!k.retrace && now - k.tracedAt < STALE && !strayed(player, k)))
            return;
        k.retrace = false;
        // Flying or gliding players get a straight trail even for a walkable lead.
        if (lead.walk() && !player.getAbilities().flying && !player.isFallFlying()) {
            k.search = new PathTrace(level, player.blockPosition(), lead.to(), 1.5);
        } else {
            k.path = straight(player, lead.to());
            k.walked = false;
            k.reached = false;
            k.tracedAt = now;
            send(player, (byte) 1, lead.goal(), k.path);
            k.sent = 1;
        }
    }

    /**
     * Whether the trail needs redrawing: none drawn, near the end of one that falls short of the
     * goal, or more than {@link #STRAY} blocks from its first steps.
     */
    private static boolean strayed(ServerPlayer player, Keeper k) {
        if (k.path.isEmpty()) return true;
        Vec3 at = player.position();
        BlockPos last = k.path.get(k.path.size() - 1);
        // 36 is 6 blocks squared: near the end of a trail that does not reach the goal, redraw.
        if (!k.reached && Vec3.atBottomCenterOf(last).distanceToSqr(at) < 36) return true;
        double nearest = Double.MAX_VALUE;
        // Only the first 16 steps are checked for straying.
        for (int i = 0; i < Math.min(k.path.size(), 16); i++)
            nearest = Math.min(nearest, Vec3.atBottomCenterOf(k.path.get(i)).distanceToSqr(at));
        return nearest > STRAY * STRAY;
    }

    private static List<BlockPos> straight(ServerPlayer player, Vec3 to) {
        Vec3 from = player.position();
        Vec3 d = to.subtract(from);
        double length = d.length();
        List<BlockPos> line = new ArrayList<>();
        if (length < 0.5) return line;
        Vec3 step = d.scale(1.0 / length);
        // One step per whole block of length, capped at STRAIGHT+1 positions. Length 7.8 gives 8,
        // length 50 gives 21.
        for (int i = 0; i <= Math.min(STRAIGHT, (int) length); i++)
            line.add(BlockPos.containing(from.add(step.scale(i))));
        return line;
    }

    private static double dx2(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    private static void send(ServerPlayer player, byte state, Vec3 goal, List<BlockPos> path) {
        List<Long> packed = new ArrayList<>(path.size());
        for (BlockPos p : path) packed.add(p.asLong());
        PacketDistributor.sendToPlayer(player, new LanternGuidePayload(
                state, new Vector3f((float) goal.x, (float) goal.y, (float) goal.z), packed));
    }

    /** Where the lantern points: a few blocks along the walked trail, else the spot ahead of the gaze, else nothing. */
    @Nullable
    static BlockPos ahead(ServerPlayer player) {
        Keeper k = KEEPERS.get(player.getUUID());
        if (k == null || k.level != player.level().dimension()) return null;
        if (!k.there && k.walked && k.path.size() >= 2 && k.lead.found()) {
            Vec3 at = player.position();
            int nearest = 0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < k.path.size(); i++) {
                double d = Vec3.atBottomCenterOf(k.path.get(i)).distanceToSqr(at);
                if (d < best) { best = d; nearest = i; }
            }
            // Clamped to the last step. With 10 steps and the nearest at 7, it points at step 9.
            return k.path.get(Math.min(k.path.size() - 1, nearest + AHEAD));
        }
        return facing(player);
    }

    /**
     * The floor spot up to {@link #FACING} blocks along the player's level gaze, stopping short of
     * a wall: the first fluid or the space above the first solid block within
     * {@link #FACING_DOWN} below. Null when the wall is too close, the spot is inside a solid
     * block, unloaded, or there is no floor.
     */
    @Nullable
    private static BlockPos facing(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Degrees to radians. Pitch is ignored, so the gaze stays level.
        float yaw = player.getYRot() * (float) (Math.PI / 180);
        Vec3 flat = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 eye = player.getEyePosition();
        BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(flat.scale(FACING)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double reach = wall.getType() == HitResult.Type.BLOCK
                ? wall.getLocation().distanceTo(eye) - 0.5 : FACING;
        if (reach < FACING_NEAREST) return null;
        BlockPos top = BlockPos.containing(eye.add(flat.scale(reach)));
        for (int k = 0; k <= FACING_DOWN; k++) {
            BlockPos p = top.below(k);
            if (!level.isLoaded(p)) return null;
            BlockState state = level.getBlockState(p);
            // A fluid at the gaze height is the spot itself; lower down, the spot is the block
            // above it.
            if (!state.getFluidState().isEmpty()) return k == 0 ? p : p.above();
            // A solid block at gaze height means the spot is inside a wall, so there is none.
            if (!state.getCollisionShape(level, p).isEmpty()) return k == 0 ? null : p.above();
        }
        return null;
    }

    // ---- live diagnosis ----

    /** The trail as last drawn; empty when not guiding. */
    static List<BlockPos> path(ServerPlayer player) {
        Keeper k = KEEPERS.get(player.getUUID());
        return k == null ? List.of() : k.path;
    }

    static String describe(ServerPlayer player) {
        Keeper k = KEEPERS.get(player.getUUID());
        if (k == null) return "not held out lit";
        Lead lead = k.lead;
        if (!lead.found())
            return "seeks " + k.seek + ": nothing (" + lead.line() + ")";
        return String.format(
                "seeks %s: to %.1f %.1f %.1f, goal %.1f %.1f %.1f (%d away), %s%s, path %d steps%s from %s to %s",
                k.seek, lead.to().x, lead.to().y, lead.to().z, lead.goal().x, lead.goal().y,
                lead.goal().z, (int) Math.round(player.position().distanceTo(lead.goal())),
                lead.line(), k.there ? " [THERE]" : "", k.path.size(),
                k.reached ? " (reaches it)" : "",
                k.path.isEmpty() ? "-" : k.path.get(0).toShortString(),
                k.path.isEmpty() ? "-" : k.path.get(k.path.size() - 1).toShortString());
    }

}
