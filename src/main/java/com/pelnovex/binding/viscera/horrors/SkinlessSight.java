package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Works out which players can see the skinless, from the view each client
 * reports, the eyes the player still has, the camera mode and line of sight
 * through blocks. A player who stares at it too long blinks, and sees nothing
 * while the eyes are shut.
 */
public final class SkinlessSight {
    /** How far, in blocks, the skinless can be seen at all. */
    public static final double RANGE = 96.0;
    /** How far, in blocks, the skinless can be seen with blindness. */
    private static final double BLIND_RANGE = 5.0;
    /** How far, in radians, past the screen the flesh is still seen, about nine degrees a side. */
    private static final float MARGIN = 0.157079632679f;
    /** Which halves of the view a player has. */
    private static final int BOTH_HALVES = 0;
    /**
     * The side values are signs: visible multiplies the leftward offset by them, so 1 keeps the
     * left half and -1 the right.
     */
    private static final int LEFT_HALF = 1;
    private static final int RIGHT_HALF = -1;
    private static final int NO_SIGHT = 2;
    /** The same margin as a slope, how far past the middle a single eye still sees. */
    private static final double HALF_MARGIN = Math.tan(MARGIN);
    /** A view assumed until the client has reported its own. */
    private static final float DEFAULT_FOV = 125f;
    private static final float DEFAULT_ASPECT = 16f / 9f;
    /** How far ahead of a turn the flesh is looked for, in ticks of turning. */
    private static final float LEAD = 3f;
    /** The shut-eye window, in ticks since the blink, from inclusive, until exclusive. */
    private static final int SHUT_FROM = 3;
    private static final int SHUT_UNTIL = 8;
    /** Sightings before the eyes close: the minimum and the random spread on top. */
    private static final int STARE_MIN = 100;
    private static final int STARE_SPREAD = 100;
    /** How close, in blocks, the flesh has to be for it to count as a stare. */
    private static final double STARE_RANGE = 40.0;
    /** Ticks during which a second startle does nothing more to someone. */
    private static final int STARTLE_COOLDOWN = 20 * 20;
    /** How many blink messages there are to pick from at random. */
    private static final int BLINK_LINES = 3;
    /** Where to look along the flesh, as body fractions, feet to head. */
    private static final double[] HEIGHTS = {0.06, 0.30, 0.55, 0.78, 0.96};
    /** The height, as a body fraction, of the two side samples. */
    private static final double SHOULDERS = 0.72;
    /** Camera modes the client reports. */
    private static final int FIRST_PERSON = 0;
    private static final int THIRD_PERSON_FRONT = 2;
    /** How far behind the eye, in blocks, a third-person camera sits. */
    private static final double CAMERA_DISTANCE = 4.0;
    /** Per-player view, look and blink state. */
    private static final Map<UUID, Eyes> EYES = new HashMap<>();

    private static final class Eyes {
        /** The half-view as tangents, widened by the margin. */
        private double tanV;
        private double tanH;
        /** The half-view as tangents, exactly as reported. */
        private double tanVScreen;
        private double tanHScreen;
        private float yaw;
        private float pitch;
        /** Looking changed by this much each tick, and so where it is going. */
        private float yawTurn;
        private float pitchTurn;
        private long lookRead = Long.MIN_VALUE;
        private int stare;
        private int stareLimit;
        /**
         * Starting at half of Long.MIN_VALUE keeps now minus these from overflowing. The first
         * stare then restarts, the eyes start open and the first startle goes through.
         */
        private long staredAt = Long.MIN_VALUE / 2;
        private long blinkAt = Long.MIN_VALUE / 2;
        private long startledAt = Long.MIN_VALUE / 2;
        /** The camera mode the client reported. */
        private int camera = FIRST_PERSON;

        Eyes(int stareLimit) {
            this.stareLimit = stareLimit;
            view(DEFAULT_FOV, DEFAULT_ASPECT);
        }

        void view(float fov, float aspect) {
            // The vertical FOV is clamped to 1 to 170 degrees. The horizontal half-angle follows
            // from the aspect: at 70 degrees and 16/9, tan 35 degrees is 0.700, times 1.778 gives
            // 1.245, about 51 degrees.
            float halfV = Mth.clamp(fov, 1f, 170f) * 0.5f * Mth.DEG_TO_RAD;
            float halfH = (float) Math.atan(Math.tan(halfV) * Mth.clamp(aspect, 0.2f, 8f));
            tanVScreen = Math.tan(halfV);
            tanHScreen = Math.tan(halfH);
            // The widened half-angle is capped at 1.5 radians so the tangent stays finite and
            // positive.
            tanV = Math.tan(Math.min(halfV + MARGIN, 1.5f));
            tanH = Math.tan(Math.min(halfH + MARGIN, 1.5f));
        }

        /** Reads the look once a tick, no matter how many things ask. */
        void look(ServerPlayer player, long now) {
            if (lookRead == now) {
                return;
            }
            float y = player.getYRot();
            float p = player.getXRot();
            // A turn is only taken from two reads on consecutive ticks, so a gap never reads as
            // one huge turn. Wrapping makes 359 to 1 degrees a turn of +2, not -358.
            if (lookRead == now - 1) {
                yawTurn = Mth.wrapDegrees(y - yaw);
                pitchTurn = p - pitch;
            } else {
                yawTurn = 0f;
                pitchTurn = 0f;
            }
            yaw = y;
            pitch = p;
            lookRead = now;
        }

        boolean shut(long now) {
            long t = now - blinkAt;
            // The eyes are shut for ticks 3 to 7 after the blink, five ticks in all.
            return t >= SHUT_FROM && t < SHUT_UNTIL;
        }
    }

    private SkinlessSight() {
    }

    private static Eyes eyes(ServerPlayer player) {
        return EYES.computeIfAbsent(player.getUUID(),
                id -> new Eyes(STARE_MIN + player.getRandom().nextInt(STARE_SPREAD)));
    }

    /** Stores the view a player's client reports, so the server's sight matches the screen. */
    static void report(ServerPlayer player, float fov, float aspect, int camera) {
        Eyes eyes = eyes(player);
        // A non-finite view is dropped and the last good one kept, but the camera mode is still
        // taken.
        if (Float.isFinite(fov) && Float.isFinite(aspect)) {
            eyes.view(fov, aspect);
        }
        // Any mode outside 0 to 2 is pulled in. 1 is neither first person nor front, so it is
        // handled as a camera behind the player.
        eyes.camera = Mth.clamp(camera, FIRST_PERSON, THIRD_PERSON_FRONT);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        EYES.remove(event.getEntity().getUUID());
    }

    /**
     * The first player who can see the skinless, null when nobody does. Every
     * player who sees it has the sighting counted toward their stare.
     */
    static @Nullable ServerPlayer observer(ServerLevel level, SkinlessEntity skinless) {
        long now = level.getGameTime();
        AABB box = skinless.getBoundingBox().inflate(0.15);
        double reach = 100.0;
        ServerPlayer first = null;
        for (ServerPlayer player : level.players()) {
            // This cheap distance test comes before sees, so players out of reach never cost a ray
            // cast.
            if (player.distanceToSqr(skinless) > reach * reach || !sees(player, box, now, true)) {
                continue;
            }
            if (first == null) {
                first = player;
            }
            // Every player who sees it counts a sighting, not just the one returned.
            stare(player, skinless, now);
        }
        return first;
    }

    /**
     * Whether this player can see the box on the screen right now, without the
     * margin or the lead of a turn.
     */
    static boolean onScreen(ServerPlayer player, AABB box, long now) {
        return sees(player, box, now, false);
    }

    /** Whether any player in the level can see the box. */
    static boolean seenAt(ServerLevel level, AABB box) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            if (sees(player, box, now, true)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a blink has this player's eyes shut this tick. */
    static boolean eyesShut(ServerPlayer player, long now) {
        Eyes eyes = EYES.get(player.getUUID());
        return eyes != null && eyes.shut(now);
    }

    /**
     * Whether this player may be startled now; when so, the cooldown starts
     * over.
     */
    static boolean startle(ServerPlayer player, long now) {
        Eyes eyes = eyes(player);
        if (now - eyes.startledAt < STARTLE_COOLDOWN) {
            return false;
        }
        eyes.startledAt = now;
        return true;
    }

    /**
     * Which halves of the view a body still has: both with both eyes, one half
     * with one eye, and none without eyes or without a head.
     */
    private static int sight(Player player) {
        if (Limbs.isHeadless(player)) {
            return NO_SIGHT;
        }
        boolean left = Organs.has(player, Organ.LEFT_EYE);
        boolean right = Organs.has(player, Organ.RIGHT_EYE);
        return left && right ? BOTH_HALVES : left ? LEFT_HALF : right ? RIGHT_HALF : NO_SIGHT;
    }

    /**
     * Whether this player can see the box: alive, not a spectator, with eyes
     * open, in range and with it in view from the camera. With the margin the
     * view is widened and also checked a few ticks ahead along a turn.
     */
    private static boolean sees(ServerPlayer player, AABB box, long now, boolean margin) {
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }
        // The cheap checks come before the look read and the ray casts. The look is only read
        // while the box is in range, so the turn is zero on the first tick back in range.
        int side = sight(player);
        if (side == NO_SIGHT) {
            return false;
        }
        Eyes eyes = eyes(player);
        if (eyes.shut(now)) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        double range = player.hasEffect(MobEffects.BLINDNESS) ? BLIND_RANGE : RANGE;
        if (box.distanceToSqr(eye) > range * range) {
            return false;
        }
        eyes.look(player, now);
        View view = new View(margin ? eyes.tanH : eyes.tanHScreen, margin ? eyes.tanV : eyes.tanVScreen,
                side, margin ? HALF_MARGIN : 0.0);
        if (fromCamera(player, eyes.camera, eye, eyes.yaw, eyes.pitch, box, view)) {
            return true;
        }
        // The lead check runs only while turning at least one degree a tick. At 10 degrees a tick
        // it looks 30 degrees ahead.
        if (!margin || Math.abs(eyes.yawTurn) + Math.abs(eyes.pitchTurn) < 1f) {
            return false;
        }
        return fromCamera(player, eyes.camera, eye, eyes.yaw + eyes.yawTurn * LEAD,
                Mth.clamp(eyes.pitch + eyes.pitchTurn * LEAD, -90f, 90f), box, view);
    }

    private record View(double tanH, double tanV, int side, double halfMargin) {}

    /**
     * Checks the view from where the camera sits: the eye in first person,
     * otherwise pulled back along the look, stopping short of any block in the
     * way.
     */
    private static boolean fromCamera(ServerPlayer player, int camera, Vec3 eye, float yaw, float pitch,
            AABB box, View view) {
        if (camera == FIRST_PERSON) {
            return visible(player, eye, yaw, pitch, box, view);
        }
        if (camera == THIRD_PERSON_FRONT) {
            // Front view: the camera sits ahead and faces back toward the player.
            yaw += 180f;
            pitch = -pitch;
        }
        // The camera is pulled back 4 blocks against the look direction.
        Vec3 back = Vec3.directionFromRotation(pitch, yaw).scale(-CAMERA_DISTANCE);
        HitResult hit = player.level().clip(new ClipContext(eye, eye.add(back),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // The camera stops 0.1 block short of a hit, and never past the eye. A hit at 2.1 blocks
        // gives (2.1 - 0.1) / 4 = 0.5, which puts the camera 2 blocks back.
        double reach = hit.getType() == HitResult.Type.MISS ? 1.0
                : Math.max(0.0, hit.getLocation().distanceTo(eye) - 0.1) / CAMERA_DISTANCE;
        return visible(player, eye.add(back.scale(reach)), yaw, pitch, box, view);
    }

    /**
     * Whether any sample of the box, along its height and at both sides at
     * shoulder height, is in view from this eye and not blocked by blocks.
     */
    private static boolean visible(ServerPlayer player, Vec3 eye, float yawDeg, float pitchDeg, AABB box,
            View view) {
        double tanH = view.tanH();
        double tanV = view.tanV();
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        float pitch = pitchDeg * Mth.DEG_TO_RAD;
        double sy = Mth.sin(yaw);
        double cy = Mth.cos(yaw);
        double sp = Mth.sin(pitch);
        double cp = Mth.cos(pitch);
        // This builds forward, up and left unit vectors at right angles to each other. At yaw 0
        // and pitch 0, forward is +Z and left is +X.
        double fx = -sy * cp;
        double fy = -sp;
        double fz = cy * cp;
        double ux = -sy * sp;
        double uy = cp;
        double uz = cy * sp;
        double lx = cy;
        double lz = sy;
        Vec3 c = box.getCenter();
        double ax = c.x - eye.x;
        double az = c.z - eye.z;
        double flat = Math.sqrt(ax * ax + az * az);
        double half = box.getXsize() * 0.5;
        // The side samples sit half the box width out, square to the flat line of sight. With the
        // eye straight above or below the centre they fall back to the X axis.
        double sx = flat < 1e-4 ? half : -az / flat * half;
        double sz = flat < 1e-4 ? 0 : ax / flat * half;
        // There are five height samples, then two at the shoulders, one on each side. The first
        // one in view with a clear ray is enough.
        for (int i = 0; i < HEIGHTS.length + 2; i++) {
            double px = c.x;
            double pz = c.z;
            double py;
            if (i < HEIGHTS.length) {
                py = box.minY + box.getYsize() * HEIGHTS[i];
            } else {
                double s = i == HEIGHTS.length ? 1 : -1;
                py = box.minY + box.getYsize() * SHOULDERS;
                px += sx * s;
                pz += sz * s;
            }
            double dx = px - eye.x;
            double dy = py - eye.y;
            double dz = pz - eye.z;
            double ahead = dx * fx + dy * fy + dz * fz;
            // Points behind the camera, or almost level with it, are skipped.
            if (ahead < 0.05) {
                continue;
            }
            double up = dx * ux + dy * uy + dz * uz;
            double left = dx * lx + dz * lz;
            // A point is in view when its offset over its distance ahead is within the half-view
            // tangent on both axes.
            if (Math.abs(left) > ahead * tanH || Math.abs(up) > ahead * tanV) {
                continue;
            }
            // A single eye keeps its own half, plus a slope of HALF_MARGIN past the middle.
            if (view.side() != BOTH_HALVES && left * view.side() < -ahead * view.halfMargin()) {
                continue;
            }
            ClipContext clip = new ClipContext(eye, new Vec3(px, py, pz),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player);
            // MISS means no block lies between the eye and the sample.
            if (player.level().clip(clip).getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    private static void stare(ServerPlayer player, SkinlessEntity skinless, long now) {
        Eyes eyes = eyes(player);
        // A sighting counts at most once a tick, however many calls see it. Creative players and
        // sightings beyond 40 blocks add nothing.
        if (eyes.staredAt == now || player.isCreative()
                || player.distanceToSqr(skinless) > STARE_RANGE * STARE_RANGE) {
            return;
        }
        if (now - eyes.staredAt > 10) {
            // Looking away for more than ten ticks starts the stare over.
            eyes.stare = 0;
        }
        eyes.staredAt = now;
        // Once the count reaches the limit the player blinks, and a new limit is drawn.
        if (++eyes.stare >= eyes.stareLimit) {
            blink(player, eyes, now);
        }
    }

    private static void blink(ServerPlayer player, Eyes eyes, long now) {
        eyes.blinkAt = now;
        eyes.stare = 0;
        eyes.stareLimit = STARE_MIN + player.getRandom().nextInt(STARE_SPREAD);
        PacketDistributor.sendToPlayer(player, new BlinkPayload());
        player.displayClientMessage(Component.translatable(
                        "message.binding.skinless_blink." + player.getRandom().nextInt(BLINK_LINES))
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

}
