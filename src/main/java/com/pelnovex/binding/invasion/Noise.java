package com.pelnovex.binding.invasion;

import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.spoils.FathomPowers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * How loud a player is — a value from 0 to 100, kept on the server per player.
 *
 * <p>The value rises as the player moves on the ground and with one-off bumps from their actions, and falls while they
 * sneak, stand still or are in the air. The player's gear softens what they add. The value is sent to the player's
 * client every few ticks.
 */
public final class Noise {

    public static final float HEARD = 25.0F;
    /** The ceiling of the value. */
    public static final float MAX = 100.0F;

    /** Per-tick change while moving on the ground, fast or at a walk. */
    static final float SPRINT = 1.4F;
    static final float WALK = 0.25F;
    /** Per-tick change while sneaking. */
    static final float SNEAK = -1.4F;
    /** Per-tick change while standing still. */
    static final float STILL = -1.0F;
    /** Per-tick change in any other case, such as being in the air. */
    static final float OTHERWISE = -0.3F;
    /** One-off bumps for actions, passed to {@link #add}. */
    public static final float JUMP = 7.0F;
    public static final float SWING = 6.0F;
    public static final float HIT = 10.0F;
    public static final float HURT = 8.0F;
    public static final float BLOCK = 15.0F;
    public static final float LOOSE = 6.0F;

    /** The lowest the gear can soften a sound to. */
    private static final float QUIETEST = 0.15F;

    /**
     * State kept per player: the value, the position at the last tick (null before the first), and
     * the game time of that tick.
     */
    private static final class Ear {
        float value;
        Vec3 last;
        long kept;
    }

    /**
     * An entry appears only through tick or set, and leaves only through forgetStale or clear.
     */
    private static final Map<UUID, Ear> EARS = new HashMap<>();

    private Noise() {
    }

    /** The player's current Noise, 0–100; zero for a player not being tracked. */
    public static float of(ServerPlayer player) {
        Ear ear = EARS.get(player.getUUID());
        return ear == null ? 0.0F : ear.value;
    }

    /**
     * True once tick or set has made an entry for this player, even if the value is zero.
     */
    public static boolean listening(ServerPlayer player) {
        return EARS.containsKey(player.getUUID());
    }

    /**
     * Add noise — an explicit bump for a deliberate kind of sound, softened by the player's gear. Ignored for a player
     * not being tracked.
     */
    public static void add(ServerPlayer player, float amount, boolean feet) {
        Ear ear = EARS.get(player.getUUID());
        if (ear == null) {
            return;
        }
        // The whole bump is scaled by damp, so a HIT of 10 with the Ring of the Mire alone adds 5.
        ear.value = Mth.clamp(ear.value + amount * damp(player, feet), 0.0F, MAX);
    }

    /** Set the value directly, starting to track the player if needed. */
    public static void set(ServerPlayer player, float value) {
        // Unlike add, the value is taken as given, with no softening by gear.
        EARS.computeIfAbsent(player.getUUID(), id -> new Ear()).value = Mth.clamp(value, 0.0F, MAX);
    }

    /**
     * Measure this player's movement since the last tick and nudge the value. Walking raises it; sneaking and standing
     * still lower it. Actions add their own bumps through {@link #add} from the events that catch them.
     */
    static void tick(ServerPlayer player) {
        Ear ear = EARS.computeIfAbsent(player.getUUID(), id -> new Ear());
        long now = player.level().getGameTime();
        // A second call in the same game tick would apply the change twice, so it is ignored.
        if (ear.kept == now) {
            return;
        }
        ear.kept = now;
        Vec3 pos = player.position();
        // On the first tick there is no earlier position, so the player counts as not having
        // moved.
        Vec3 was = ear.last == null ? pos : ear.last;
        ear.last = pos;
        // Only horizontal distance counts, so climbing or falling alone is not footsteps.
        double flat = Math.sqrt((pos.x - was.x) * (pos.x - was.x) + (pos.z - was.z) * (pos.z - was.z));

        float change;
        boolean feet = true; // whether the motion counts as footsteps for the boots
        if (player.isShiftKeyDown()) {
            change = SNEAK;
        } else if (!player.onGround() || flat <= 0.04) {
            if (flat < 0.01 && Math.abs(pos.y - was.y) < 0.01) {
                change = STILL;
            } else {
                change = OTHERWISE;
                feet = false;
            }
        } else {
            // Over 0.26 blocks a tick counts as sprinting even without the sprint flag.
            change = (player.isSprinting() || flat > 0.26) ? SPRINT : WALK;
        }
        // Only gains are softened; gear never slows the fall of the value.
        if (change > 0.0F) {
            change *= damp(player, feet);
        }
        ear.value = Mth.clamp(ear.value + change, 0.0F, MAX);
        // Sent every fifth tick; 0–100 rounds into a byte without loss.
        if (now % 5L == 0L) {
            PacketDistributor.sendToPlayer(player, new NoisePayload((byte) Math.round(ear.value)));
        }
    }

    /** Stop tracking players that have not been ticked for a second, telling them so. */
    static void forgetStale(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, Ear>> it = EARS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Ear> e = it.next();
            // Entries ticked within the last 20 ticks stay.
            if (now - e.getValue().kept < 20L) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A player who has left gets no message, but the entry is still removed.
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new NoisePayload((byte) -1)); // -1: no longer tracked
            }
            it.remove();
        }
    }

    /** How much the player's gear and powers soften a sound, never below {@link #QUIETEST}. */
    static float damp(ServerPlayer player, boolean feet) {
        // Factors multiply: the ring and a full maw-hide set give 0.5 × 0.25 = 0.125, which is
        // raised to 0.15.
        float k = 1.0F;
        if (RelicWear.wears(player, Relic.RING_OF_THE_MIRE)) {
            k *= 0.5F; // the Ring of the Mire halves the noise
        }
        if (MawHideArmorItem.fullSet(player)) {
            k *= 0.25F; // a full set of maw-hide is near-silent
        }
        k *= FathomPowers.loudness(player);
        if (feet && MawHideArmorItem.wearing(player, ArmorItem.Type.BOOTS)) {
            k *= 0.3F; // maw-hide boots only quiet footsteps
        }
        if (RelicWear.wearsMaskOf(player, "drowned")) {
            k *= 0.75F; // the Drowned mask softens every sound a little
        }
        return Math.max(QUIETEST, k);
    }

    /**
     * Drops every entry without sending -1 to any client.
     */
    public static void clear() {
        EARS.clear();
    }
}
