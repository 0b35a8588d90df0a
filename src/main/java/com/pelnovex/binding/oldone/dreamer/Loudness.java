package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.servant.VoidwingEntity;
import com.pelnovex.binding.spoils.FathomPowers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's HEARING, 0-100, server-side: how loud they are to the Dreamer.
 *
 * <p>This class is the EAR: it measures each player's motion in the Sunken
 * Hall and turns it into a number that is synced to that player's client.
 *
 * <p>Short memory: the ear-scale settles toward quiet on its own. A lucid
 * spell silences the ear for a while.
 */
public final class Loudness {

    private Loudness() {}

    /** Loudness at or above which the Dreamer hears the player. */
    public static final float HEARD = 15F;

    public static final float MAX = 100F;

    // Per-tick noise deltas while moving.
    static final float SPRINT = 1.5F;
    static final float WALK = 0.3F;
    static final float SWIM = 0.6F;
    static final float WINGS = 1.5F;

    static final float JUMP = 8F;
    static final float SWING = 8F;
    static final float HIT = 12F;
    static final float BLOCK = 20F; // blocking is loud — you declared yourself
    static final float HURT = 10F;
    static final float EAT = 10F;
    static final float LOOSE = 6F;
    static final float SPLASH = 10F; // diving into water from a height

    // Per-tick settling while quiet.
    static final float SNEAK = -1.2F;
    /** Standing still. */
    static final float STILL = -0.8F;

    static final float OTHERWISE = -0.3F;

    /** Lowest damping factor: noise never vanishes entirely. */
    private static final float QUIETEST = 0.15F;

    /** Which kind of noise — the boots quiet only footfalls. */
    enum Kind {
        FEET, // footfalls — walking, sprinting
        OTHER // everything else
    }

    static final class Ear {
        float value;
        Vec3 last;
        boolean wasInWater;
        float lastFall;
        long lucidUntil;
        // Song tracking: loudness at the song's start, and its peak since.
        float songStart = -1F;
        float songPeak;
        // Loom of Memory: a positional hold, re-stamped while held and
        // lapsing on its own shortly after.
        long heldUntil;
        // What the ear counted on the last tick, for describe.
        double lastFlat;
        float lastChange;
    }

    /**
     * Ears are created lazily by ear() and leave only through forget() or clear().
     */
    private static final java.util.Map<UUID, Ear> EARS = new HashMap<>();

    /** Damping factor while hushed. */
    public static final float HUSHED = 0.5F;

    /**
     * The one accessor that creates an entry; of, lucid and lucidLeft use get, so reading never
     * adds an ear.
     */
    static Ear ear(ServerPlayer player) {
        return EARS.computeIfAbsent(player.getUUID(), u -> new Ear());
    }

    public static float of(ServerPlayer player) {
        Ear ear = EARS.get(player.getUUID());
        return ear == null ? 0F : ear.value;
    }

    public static boolean heard(ServerPlayer player) {
        return of(player) >= HEARD;
    }

    /**
     * Syncs at once, unlike add, which waits for the next five-tick sync in tick.
     */
    public static void set(ServerPlayer player, float value) {
        ear(player).value = Mth.clamp(value, 0F, MAX);
        sync(player);
    }

    /** Adds damped noise, only in the Sunken Hall and never while lucid. */
    public static void add(ServerPlayer player, float amount, Kind kind) {
        // Checked before ear() so no ear is created outside the hall.
        if (!SunkenHall.isHall(player.level())) return;
        Ear ear = ear(player);
        if (lucid(player)) return;
        // Example: SWING 8 with the ring alone gives 8 × 0.5 = 4.
        ear.value = Mth.clamp(ear.value + amount * damp(player, kind), 0F, MAX);
    }

    public static boolean lucid(ServerPlayer player) {
        Ear ear = EARS.get(player.getUUID());
        return ear != null && ear.lucidUntil > player.level().getGameTime();
    }

    public static int lucidLeft(ServerPlayer player) {
        Ear ear = EARS.get(player.getUUID());
        return ear == null ? 0 : (int) Math.max(0, ear.lucidUntil - player.level().getGameTime());
    }

    /** Deafens the ear for the given ticks and resets loudness to zero. */
    static void makeLucid(ServerPlayer player, int ticks) {
        Ear ear = ear(player);
        // Absolute game time: lucid while lucidUntil is strictly greater than the current time.
        ear.lucidUntil = player.level().getGameTime() + ticks;
        ear.value = 0F;
        sync(player);
    }

    /** Loom of Memory's hold: the player is held in place for the next couple of ticks. */
    static void heldStill(ServerPlayer player) {
        // Lapses two ticks later unless re-stamped, since tick compares heldUntil with a strict
        // greater-than.
        ear(player).heldUntil = player.level().getGameTime() + 2;
    }

    public static void forget(ServerPlayer player) {
        EARS.remove(player.getUUID());
    }

    public static void clear() {
        EARS.clear();
    }

    /** The ways noise comes out quieter — stacked multiplicatively. */
    static float damp(ServerPlayer player, Kind kind) {
        float factor = 1F;
        if (RelicWear.wears(player, Relic.RING_OF_THE_MIRE)) factor *= 0.5F;
        if (MawHideArmorItem.fullSet(player)) factor *= 0.25F;
        factor *= FathomPowers.loudness(player);
        // Boots count only for FEET noise, so riding, splashes and add calls of Kind.OTHER are not
        // quieted by them.
        if (kind == Kind.FEET && MawHideArmorItem.wearing(player, ArmorItem.Type.BOOTS)) factor *= 0.3F;
        // The drowned mask quiets you somewhat.
        if (RelicWear.wearsMaskOf(player, "drowned")) factor *= 0.75F;
        // Loom of Memory's hush.
        if (hushed(player)) factor *= 0.5F;
        return Math.max(QUIETEST, factor);
    }

    /**
     * Loom of Memory's hush: whether the fighting Dreamer of this player's
     * arena hushes the player's position.
     */
    public static boolean hushed(ServerPlayer player) {
        // -1 outside every arena, so no Dreamer is looked up and the answer is false.
        int arena = SunkenHall.arenaAt(player.position());
        var dreamer = arena < 0 ? null : DreamerEntity.fighting(player.server, arena);
        return dreamer != null && dreamer.hushed(player.position());
    }

    static void tick(ServerPlayer player) {
        Ear ear = ear(player);
        Vec3 now = player.position();
        // On the first tick of a new ear, was equals now, so no movement is counted.
        Vec3 was = ear.last == null ? now : ear.last;
        ear.last = now;
        boolean inWater = player.isInWater();

        // Only loudness is skipped while lucid; wasInWater and lastFall below still update, so the
        // splash check stays current when lucidity ends.
        if (lucid(player)) {
            ear.value = 0F; // deaf to motion while lucid
        } else {
            double flat = Math.sqrt((now.x - was.x) * (now.x - was.x) + (now.z - was.z) * (now.z - was.z));
            double dy = now.y - was.y;
            Kind kind = Kind.FEET;
            float change;
            // First match wins: a hold beats riding, riding beats sneaking, and sneaking beats
            // every kind of movement.
            if (ear.heldUntil > player.level().getGameTime()) {
                change = OTHERWISE;
            } else if (player.getVehicle() instanceof VoidwingEntity) {
                // Riding a voidwing is loud, and the boots don't help.
                change = WINGS;
                kind = Kind.OTHER;
            } else if (player.isShiftKeyDown()) {
                change = SNEAK; // a crouch swallows the step
            } else if (inWater && (flat > 0.03 || Math.abs(dy) > 0.06)) {
                change = SWIM;
            } else if (grounded(player, dy) && flat > 0.04) {
                // flat is blocks moved horizontally this tick; above 0.26 counts as sprinting even
                // without the sprint flag.
                change = (player.isSprinting() || flat > 0.26) ? SPRINT : WALK;
            } else if (flat < 0.01 && Math.abs(dy) < 0.01) {
                change = STILL;
            } else {
                change = OTHERWISE;
            }
            // Only rising noise is damped; settling values pass unchanged, so gear never slows the
            // quieting.
            if (change > 0) change *= damp(player, kind);

            // Fall distance is the previous tick's reading; a splash needs 2 blocks of fall or a
            // drop of more than 0.5 in this tick, and only on the tick of entering water.
            if (inWater && !ear.wasInWater && (ear.lastFall >= 2 || dy < -0.5)) {
                // Hitting water from a height makes a splash.
                change += SPLASH * damp(player, Kind.OTHER);
            }
            ear.value = Mth.clamp(ear.value + change, 0F, MAX);
            ear.lastFlat = flat;
            ear.lastChange = change;

            // songStart of -1 means no song is open, so the peak is tracked only between
            // songBegins and songEnds.
            if (ear.songStart >= 0) ear.songPeak = Math.max(ear.songPeak, ear.value);
        }
        ear.wasInWater = inWater;
        ear.lastFall = player.fallDistance;

        // Sent every fifth tick, so the client may lag changes made here by up to four ticks.
        if (player.tickCount % 5 == 0) sync(player);
    }

    /**
     * Footfalls are only heard when there is a floor under them: never while
     * flying or gliding, otherwise on the ground or nearly so.
     */
    private static boolean grounded(ServerPlayer player, double dy) {
        if (player.getAbilities().flying || player.isFallFlying()) return false;
        // Example: stepping down with dy -0.05 and fallDistance 0.3 still counts as grounded.
        return player.onGround() || (Math.abs(dy) < 0.08 && player.fallDistance < 0.6F);
    }

    static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new LoudPayload((byte) Mth.clamp(Math.round(of(player)), 0, 100), lucidLeft(player)));
    }

    /** The ear's last tick in plain words. */
    static String describe(ServerPlayer player) {
        Ear ear = EARS.get(player.getUUID());
        if (ear == null) return "no ear yet";
        return String.format("last tick: moved %.2f, %+.1f%s%s%s, damped x%.2f",
                ear.lastFlat, ear.lastChange,
                player.onGround() ? ", on ground" : "",
                player.isInWater() ? ", in water" : "",
                player.isShiftKeyDown() ? ", sneaking" : "",
                damp(player, Kind.OTHER));
    }

    /** Marks the song's start; the verdict is read in {@link #songEnds}. */
    static void songBegins(ServerPlayer player) {
        Ear ear = ear(player);
        ear.songStart = ear.value;
        ear.songPeak = ear.value;
    }

    /**
     * Was the song's noise HEARD? Yes if the ear reads 60 or more, or the
     * peak rose at least 10 over the song's start — never while lucid.
     * Resets the song's start.
     */
    static boolean songEnds(ServerPlayer player) {
        Ear ear = ear(player);
        // Example: start 20, peak 31 → heard, since 31 - 20 ≥ 10; a reading of 60 or more is heard
        // whatever the start.
        boolean heard = ear.value >= 60F
                || (ear.songStart >= 0 && ear.songPeak - ear.songStart >= 10F);
        ear.songStart = -1F;
        // The start is reset before the lucid check, so a lucid song still closes its tracking.
        return heard && !lucid(player);
    }
}
