package com.pelnovex.binding.spoils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The server side of the levity sword's leap: hold to rise, release to dive, and the slam on
 * landing.
 *
 * <p>The slam hurts every fair target within a reach that grows with the height fallen, flings
 * the movable ones up and out, and shortly after hurls those still in the air back down.</p>
 *
 * <p>A leap released with at least {@link #FROM} blocks gained, while airborne, becomes a dive and
 * costs the full {@link #REST}. A leap given up after gaining that much costs
 * {@link #GIVEN_UP_REST} unless a cooldown already runs; one that gained less costs nothing.</p>
 */
public class LevityLeap {

    public static final double RISE_SPEED = 0.6;

    public static final double RISE_MOST = 13.0;

    public static final int RISE_TICKS = 30;

    public static final int HANG = 40;

    public static final double DRIFT = 0.04;

    /** The least height gained that earns the dive, and the given-up rest. */
    public static final double FROM = 2.0;

    public static final double DIVE_SPEED = 1.9;

    /** How steeply downward the dive's way must point. */
    public static final double DIVE_DOWN = 0.6;

    /** The slam's harm before any height. */
    public static final float HARM_FROM = 6.0F;

    /** Harm added per block of height. */
    public static final float HARM_PER = 0.75F;

    /** The most harm a slam deals. */
    public static final float HARM_MOST = 18.0F;

    /** The slam's reach before any height. */
    public static final double REACH_FROM = 2.5;

    /** Reach added per block of height. */
    public static final double REACH_PER = 0.25;

    /** The most reach a slam has. */
    public static final double REACH_MOST = 6.5;

    /** Upward speed given to creatures the slam flings. */
    public static final double FLING = 0.95;

    /** Downward speed given when a flung creature is hurled. */
    public static final double HURL = 1.5;

    /** Ticks after the slam before a flung creature is hurled. */
    public static final int HURL_AFTER = 8;

    /** How long a struck creature stays marked after the slam. */
    public static final int HURLED_WINDOW = 60;

    /** The cooldown, in ticks, for a leap that became a dive. */
    public static final int REST = 160;

    /** The cooldown for a leap given up after gaining enough height. */
    public static final int GIVEN_UP_REST = 50;

    /** How long a dive is tracked before it is dropped without a slam. */
    private static final int DIVE_LONGEST = 100;

    /** How long a given-up leap is kept before it is dropped. */
    private static final int SAFE_LONGEST = 240;

    private static final DustParticleOptions LEVITY =
            new DustParticleOptions(new Vector3f(0.74F, 0.70F, 0.98F), 1.0F);

    /**
     * A dark violet dust, trailed while diving and scattered by the slam and the hurl.
     */
    private static final DustParticleOptions DUSK =
            new DustParticleOptions(new Vector3f(0.36F, 0.26F, 0.56F), 1.6F);

    /**
     * RISING while held. DIVING after a release with enough height. SAFE after giving up, kept
     * until landing so the fall can still be shortened.
     */
    static enum Stage { RISING, DIVING, SAFE }

    /** The harm a slam from this height deals. */
    public static float harm(double height) {
        // Height 8 gives 6 + 6 = 12. The cap of 18 is reached at height 16, and negative heights
        // count as 0.
        return Math.min(HARM_MOST, HARM_FROM + HARM_PER * (float) Math.max(0.0D, height));
    }

    /** The horizontal reach of a slam from this height. */
    public static double reach(double height) {
        // Height 8 gives 2.5 + 2 = 4.5. The cap of 6.5 is reached at height 16, the same height as
        // the harm cap.
        return Math.min(REACH_MOST, REACH_FROM + REACH_PER * Math.max(0.0D, height));
    }

    /**
     * The dive's way: the look if it points down steeply enough, otherwise the look's horizontal
     * heading tilted down to {@link #DIVE_DOWN}; straight down when looking straight up.
     */
    public static Vec3 diveWay(Vec3 look) {
        // Side is sqrt(1 - 0.36) = 0.8, and 0.8² + 0.6² = 1, so the tilted way stays a unit
        // vector.
        if (look.y <= -DIVE_DOWN) return look.normalize();
        double sideways = Math.sqrt(look.x * look.x + look.z * look.z);
        double side = Math.sqrt(1 - DIVE_DOWN * DIVE_DOWN);
        // No horizontal heading to keep, so the way is straight down. A look straight down was
        // already returned above.
        if (sideways < 1.0E-4) return new Vec3(0, -1, 0);
        return new Vec3(look.x / sideways * side, -DIVE_DOWN, look.z / sideways * side);
    }

    /**
     * Holds the dimension and entity id rather than the entity. It is looked up again when due, so
     * one that is gone by then is skipped.
     */
    private record Hurl(ResourceKey<Level> level, int id, long due) {}

    /**
     * Static and shared by every level. onServerStopped clears both.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();
    private static final List<Hurl> HURLS = new ArrayList<>();

    /* --- leap stages ---------------------------------------------------------------------- */

    /** Whether the player has a leap in progress. */
    public static boolean leaping(ServerPlayer player) {
        return LEAPS.containsKey(player.getUUID());
    }

    /** One leap per player. */
    static final class Leap {
        final double startY;
        double peakY;
        Stage stage = Stage.RISING;
        /** Game time the current stage began. */
        long since;
        /** Whether the player has left the ground during this leap. */
        boolean aloft;

        Leap(double startY, long now) {
            this.startY = startY;
            this.peakY = startY;
            this.since = now;
        }

        /** The height this leap has gained. */
        double gained() {
            return Math.max(0.0D, peakY - startY);
        }
    }

    static String describe(ServerPlayer player) {
        Leap leap = LEAPS.get(player.getUUID());
        return leap == null
                ? "not leaping"
                : String.format("%s (from y %.1f, highest %.1f, now %.1f)",
                        leap.stage, leap.startY, leap.peakY, player.getY());
    }

    static void begin(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Replaces any earlier leap this player had.
        LEAPS.put(player.getUUID(), new Leap(player.getY(), level.getGameTime()));
        StarburstEntity.burst(level, player.position().add(0.0D, 0.05D, 0.0D), 1.8F, 10);
        level.sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY() + 0.1D, player.getZ(),
                12, 0.3D, 0.05D, 0.3D, 0.08D);
        level.sendParticles(LEVITY, player.getX(), player.getY() + 0.2D, player.getZ(),
                16, 0.4D, 0.1D, 0.4D, 0.0D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FirstdarkArmsSounds.LEVITY_RISE.get(), SoundSource.PLAYERS,
                1.0F, 0.95F + level.random.nextFloat() * 0.1F);
    }

    static void rising(ServerPlayer player) {
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null || leap.stage != Stage.RISING) return;
        leap.peakY = Math.max(leap.peakY, player.getY());
        ServerLevel level = player.serverLevel();
        // The column runs from the lower of start and current height. The 0.2 floor keeps a thin
        // band at the start before any rise.
        double from = Math.min(leap.startY, player.getY());
        double to = player.getY();
        // Turns 0.55 radians per game tick; the three particles sit 120 degrees apart.
        double turn = level.getGameTime() * 0.55D;
        for (int i = 0; i < 3; i++) {
            double angle = turn + i * (float) (Math.PI * 2.0D) / 3.0D;
            double y = from + level.random.nextDouble() * Math.max(0.2D, to - from);
            double radius = 0.55D + 0.1D * level.random.nextDouble();
            level.sendParticles(i == 0 ? ParticleTypes.END_ROD : LEVITY,
                    player.getX() + Math.cos(angle) * radius, y,
                    player.getZ() + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        // A wisp at the feet.
        level.sendParticles(LEVITY, player.getX(), player.getY() - 0.1D, player.getZ(),
                1, 0.25D, 0.05D, 0.25D, 0.0D);
    }

    static void release(ServerPlayer player) {
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null || leap.stage != Stage.RISING) return;
        // The peak is updated before gained() is checked. For example, a start at 64 and a peak at
        // 65.5 gain 1.5, which is below FROM, so the leap is given up with no cooldown.
        leap.peakY = Math.max(leap.peakY, player.getY());
        ServerLevel level = player.serverLevel();
        // since is reset here because both DIVING and SAFE time themselves from it.
        leap.since = level.getGameTime();
        if (leap.gained() < FROM || player.onGround()) {
            // Too little height, or still on the ground: no dive.
            giveUp(player, leap);
            return;
        }
        leap.stage = Stage.DIVING;
        // 160 ticks is 8 seconds at 20 ticks a second.
        player.getCooldowns().addCooldown(SpoilsItems.LEVITY.get(), REST);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.8D,
                player.getZ(), 10, 0.3D, 0.3D, 0.3D, 0.1D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FirstdarkArmsSounds.LEVITY_DIVE.get(), SoundSource.PLAYERS,
                1.1F, 0.95F + level.random.nextFloat() * 0.1F);
    }

    /** The hold ended without a release while still rising. */
    static void stopped(ServerPlayer player) {
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null || leap.stage != Stage.RISING) return;
        leap.since = player.level().getGameTime();
        giveUp(player, leap);
    }

    /**
     * Ends the leap without a dive. A leap that gained at least {@link #FROM} costs
     * {@link #GIVEN_UP_REST}, unless a cooldown already runs.
     */
    private static void giveUp(ServerPlayer player, Leap leap) {
        leap.stage = Stage.SAFE;
        // Adding a cooldown replaces one already running, so the check keeps a longer rest from
        // being cut to 50.
        if (leap.gained() >= FROM && !player.getCooldowns().isOnCooldown(SpoilsItems.LEVITY.get())) {
            player.getCooldowns().addCooldown(SpoilsItems.LEVITY.get(), GIVEN_UP_REST);
        }
    }

    /**
     * HIGH priority, so the cancel and the shortened distance are in place before normal-priority
     * listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null) return;
        if (leap.stage == Stage.DIVING) {
            // A dive takes no fall damage; it slams instead.
            event.setCanceled(true);
            land(player, leap);
            return;
        }
        // A leap that never dove ends here, and the height it gained is taken off the fall.
        if (leap.stage == Stage.RISING) giveUp(player, leap);
        LEAPS.remove(player.getUUID());
        // A fall of 14 after gaining 10 becomes 4. Anything below 0 is held at 0.
        event.setDistance(Math.max(0.0F, event.getDistance() - (float) leap.gained()));
    }

    /** Advances each leap; one ends at once if the player dies, spectates, mounts or flies. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null) return;
        long now = player.level().getGameTime();
        // Dropped with no cooldown added.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || player.isFallFlying() || player.getAbilities().flying) {
            LEAPS.remove(player.getUUID());
            return;
        }
        switch (leap.stage) {
            case RISING -> {
                // Tracked here as well, since rising() only runs while the use ticks.
                leap.peakY = Math.max(leap.peakY, player.getY());
                if (!player.isUsingItem()
                        || !player.getUseItem().is(SpoilsItems.LEVITY.get())) {
                    stopped(player);
                    return;
                }
                // The hold starts on the ground, so touching the ground ends the leap only after
                // aloft has been set.
                if (player.onGround()) {
                    if (leap.aloft) {
                        // Back on the ground without a release: the leap is over.
                        giveUp(player, leap);
                        LEAPS.remove(player.getUUID());
                    }
                    return;
                }
                leap.aloft = true;
            }
            case DIVING -> {
                // Ground contact is ignored for the first two ticks of the dive. Water counts as
                // landing, though land() gives no slam there.
                if (now - leap.since >= 2 && (player.onGround() || player.isInWater())) {
                    // The fall event can land the dive too. Whichever comes first removes the
                    // leap, so the other finds none.
                    land(player, leap);
                } else if (now - leap.since > DIVE_LONGEST) {
                    // Dropped without a slam.
                    LEAPS.remove(player.getUUID());
                } else if (now % 2 == 0L) {
                    // Trail while diving.
                    player.serverLevel().sendParticles(DUSK, player.getX(),
                            player.getY() + 0.9D, player.getZ(),
                            2, 0.25D, 0.4D, 0.25D, 0.0D);
                    player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                            player.getX(), player.getY() + 1.0D, player.getZ(),
                            1, 0.2D, 0.3D, 0.2D, 0.0D);
                }
            }
            case SAFE -> {
                // Dropped once back on the ground or in water, or after a while regardless.
                if ((now - leap.since >= 2 && (player.onGround() || player.isInWater()))
                        || now - leap.since > SAFE_LONGEST) {
                    LEAPS.remove(player.getUUID());
                }
            }
        }
    }

    /** Ends the leap; a dive that lands out of water slams. */
    private static void land(ServerPlayer landed, Leap leap) {
        // Removed first, so a second landing from the tick or the fall event finds no leap and
        // cannot slam twice.
        LEAPS.remove(landed.getUUID());
        landed.resetFallDistance();
        if (leap.stage != Stage.DIVING || landed.isInWater()) return;
        // If the player ends up above the peak the drop is negative, and harm and reach then treat
        // it as 0.
        slam(landed, leap.peakY - landed.getY());
    }

    /**
     * The slam for a drop of the given height: hurts and flings fair targets around the player,
     * queues their hurl, and plays the effects.
     */
    public static void slam(ServerPlayer landed, double drop) {
        ServerLevel level = landed.serverLevel();
        Vec3 at = landed.position();
        float hurt = harm(drop);
        double reach = reach(drop);
        // A square box from 2 below to 3 above. The flat distance check below trims it to a
        // circle.
        AABB area = new AABB(at.x - reach, at.y - 2.0D, at.z - reach,
                at.x + reach, at.y + 3.0D, at.z + reach);
        long now = level.getGameTime();
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> SpoilsHarm.fair(landed, e, null))) {
            Vec3 out = hit.position().subtract(at);
            double flat = out.horizontalDistance();
            if (flat > reach) continue;
            // share runs from 0 at the centre to 1 at the edge, so damage falls from full to half.
            // A drop of 8 gives hurt 12 and reach 4.5; a target 2.25 away takes 12 × 0.75 = 9.
            float share = (float) (flat / (double) reach);
            hit.hurt(SpoilsDamage.source(level, FirstdarkArmsDamage.LEVITY_SLAM, landed, landed),
                    hurt * (1.0F - 0.5F * share));
            // Dead or immovable targets take the damage but are neither flung nor hurled.
            if (!hit.isAlive() || SpoilsHarm.immovable(hit)) continue;
            // Flung up and outward, weaker toward the edge of the reach.
            Vec3 push = flat < 0.1D ? Vec3.ZERO
                    : new Vec3(out.x / flat, 0, out.z / flat).scale(0.35D * (1.0D - share));
            // Keeps 30% of the horizontal speed and replaces the vertical speed with FLING.
            hit.setDeltaMovement(hit.getDeltaMovement().multiply(0.3D, 0, 0.3D)
                    .add(push.x, FLING, push.z));
            // These flags make the new velocity get sent to clients.
            hit.hasImpulse = true;
            hit.hurtMarked = true;
            // Clears any fall already built up before the fling.
            hit.resetFallDistance();
            FirstdarkArms.mark(level, landed, hit, 8.0F, HURLED_WINDOW);
            // Hurled back down a little later.
            HURLS.add(new Hurl(level.dimension(), hit.getId(), now + HURL_AFTER));
        }
        landed.swing(InteractionHand.MAIN_HAND, true);
        StarburstEntity.burst(level, at.add(0.0D, 0.05D, 0.0D), (float) reach + 0.5F, 14);
        // Samples the block 0.2 below the feet for debris. Nothing is shown over air.
        BlockState below = level.getBlockState(BlockPos.containing(at.x, at.y - 0.2D, at.z));
        if (!below.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below),
                    at.x, at.y + 0.1D, at.z, 40, reach * 0.35D, 0.1D, reach * 0.35D, 0.15D);
        }
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3D, at.z,
                30, 0.4D, 0.1D, 0.4D, 0.25D);
        level.sendParticles(LEVITY, at.x, at.y + 0.2D, at.z,
                30, reach * 0.4D, 0.1D, reach * 0.4D, 0.0D);
        level.sendParticles(DUSK, at.x, at.y + 0.2D, at.z,
                24, reach * 0.3D, 0.1D, reach * 0.3D, 0.0D);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.1D, at.z,
                12, reach * 0.3D, 0.05D, reach * 0.3D, 0.03D);
        // Louder and lower as the drop grows.
        level.playSound(null, at.x, at.y, at.z,
                FirstdarkArmsSounds.LEVITY_SLAM.get(), SoundSource.PLAYERS,
                1.4F + (float) Math.min(drop, 20.0D) * 0.04F,
                1.05F - (float) Math.min(drop, 20.0D) * 0.012F);
        // Shake around the landing, stronger for longer drops.
        FirstdarkShake.around(level, at, reach * 3.0D,
                (float) Math.min(0.75D, 0.35D + drop / 40.0D), 12);
    }

    /* --- test + housekeeping -------------------------------------------------------------- */

    /** Test-only: starts a dive from the given height above the player and lands it at once. */
    static void testLeap(ServerPlayer player, float drop) {
        long now = player.level().getGameTime();
        // Starting 5 ticks back puts the dive past its two-tick grace.
        Leap leap = new Leap(player.getY(), now - 5);
        leap.peakY = player.getY() + drop;
        leap.stage = Stage.DIVING;
        LEAPS.put(player.getUUID(), leap);
        player.getCooldowns().addCooldown(SpoilsItems.LEVITY.get(), REST);
        player.fallDistance = drop;
        player.causeFallDamage(drop, 1.0F, player.damageSources().fall());
        player.resetFallDistance();
        // If the fall damage already led to a landing through onFall, the leap is gone; otherwise
        // it lands here.
        Leap left = LEAPS.get(player.getUUID());
        if (left != null) land(player, left);
    }

    /** Hurls due creatures that are still in the air downward, and clears stale hurls. */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || HURLS.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Hurl> it = HURLS.iterator();
        while (it.hasNext()) {
            Hurl hurl = it.next();
            // HURLS holds every dimension's hurls; each level handles only its own, once due.
            if (hurl.level() != level.dimension() || now < hurl.due()) continue;
            // Removed once due, whether or not the target is still there to hurl.
            it.remove();
            Entity e = level.getEntity(hurl.id());
            if (e instanceof LivingEntity hit && hit.isAlive() && !hit.onGround()) {
                Vec3 v = hit.getDeltaMovement();
                // Vertical speed is replaced outright; horizontal speed drops to 30%.
                hit.setDeltaMovement(v.x * 0.3D, -HURL, v.z * 0.3D);
                hit.hasImpulse = true;
                hit.hurtMarked = true;
                level.sendParticles(DUSK,
                        hit.getX(), hit.getY() + hit.getBbHeight() * 0.5D, hit.getZ(),
                        6, 0.2D, 0.3D, 0.2D, 0.0D);
                level.sendParticles(ParticleTypes.END_ROD,
                        hit.getX(), hit.getY() + hit.getBbHeight(), hit.getZ(),
                        3, 0.2D, 0.1D, 0.2D, 0.05D);
            }
        }
        HURLS.removeIf(h -> now - h.due() > 200 && h.level() == level.dimension());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they would otherwise carry over to the next server run in the
        // same process.
        LEAPS.clear();
        HURLS.clear();
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LEAPS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LEAPS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A leap's heights belong to the dimension it began in, so it is dropped with no cooldown.
        LEAPS.remove(event.getEntity().getUUID());
    }
}
