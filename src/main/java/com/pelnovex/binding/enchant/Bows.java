package com.pelnovex.binding.enchant;

import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * {@link Eldritch#BLOODSHOT Bloodshot} and {@link Eldritch#PURSUIT Pursuit}, the two
 * bow enchantments. {@code BLOODSHOT} conjures a blood arrow that cannot be picked up,
 * paid for with the bower's health (creative pays nothing), and leaves what it wounds
 * bleeding. {@code PURSUIT} steers the arrow toward the nearest living thing in its
 * flight cone, turning a capped amount each tick, scaled by level.
 */
public class Bows {

    /** Health shed when a blood arrow is loosed. */
    public static final float BLOODSHOT_COST = 1.0F;

    /** Bloodshot only conjures an arrow while the bower's health is above this (creative aside). */
    static final float BLOODSHOT_FLOOR = 4.0F;

    /** Bleeding, in ticks, on what the arrow wounds — four seconds. */
    static final int BLOODSHOT_BLEED = 80;

    /** Tint of the conjured blood arrow. */
    static final int BLOOD_RED = 0x8A0A12;

    /** The marker in an arrow's pickup-origin custom data that names it a conjured blood arrow. */
    private static final String BLOOD_ARROW = "binding_blood_arrow";

    /** Damage type for the health Bloodshot draws. */
    public static final ResourceKey<DamageType> BLOODSHOT_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "bloodshot"));

    /** Leash reach, blocks, by {@code PURSUIT} I–II. */
    public static final double[] PURSUIT_RANGE = {12, 18};

    /** Maximum turn per tick, degrees, by {@code PURSUIT} I–II. */
    static final double[] PURSUIT_TURN = {6, 10};

    /** Minimum cosine between the arrow's heading and its quarry, by level. */
    static final double[] PURSUIT_CONE = {0.5, 0.26};

    /** Ticks an arrow is steered before it flies on unguided. */
    static final int PURSUIT_FLIGHT = 60;

    /** Ticks between fresh searches for a quarry. */
    static final int PURSUIT_LOOK = 3;

    /** One arrow Pursuit carries; {@code age} ticks carried so far. */
    private static final class Chase {
        /**
         * Always 1 to PURSUIT_RANGE.length, because onArrow clamps it, so level - 1 is a valid
         * index into every PURSUIT_ array.
         */
        final int level;
        /**
         * Counted up before each steer, so the arrow is steered at ages 1 to PURSUIT_FLIGHT.
         */
        int age;
        /**
         * Null until the first search, and again once the quarry leaves the cone.
         */
        @Nullable
        LivingEntity target;

        Chase(int level) {
            this.level = level;
        }
    }

    /** Arrows in flight that carry Pursuit. Weak keys, so arrows that are unloaded drop out. */
    private final Map<AbstractArrow, Chase> chasing = new WeakHashMap<>();

    /**
     * Conjure the arrow for the bower to fire. Only when Bloodshot sits on the bow and
     * the bower's health is above the floor — or the bower stands in creative.
     */
    @SubscribeEvent
    public void onFindArrow(LivingGetProjectileEvent event) {
        // Only players conjure a blood arrow; any other shooter of a Bloodshot bow keeps its usual
        // projectile.
        if (!(event.getEntity() instanceof Player player)
                || Eldritch.BLOODSHOT.level(event.getProjectileWeaponItemStack()) <= 0) {
            return;
        }
        // At or below the floor the event is left alone, so the projectile already chosen for it
        // stands.
        if (player.getAbilities().instabuild || player.getHealth() > BLOODSHOT_FLOOR) {
            event.setProjectileItemStack(bloodArrow());
        }
    }

    /**
     * A blood-coloured arrow that cannot be picked up, carrying the marker that lets
     * {@link #onArrow} bill the bower for it.
     */
    static ItemStack bloodArrow() {
        ItemStack arrow = new ItemStack(Items.ARROW);
        arrow.set(DataComponents.POTION_CONTENTS,
                new PotionContents(Optional.empty(), Optional.of(BLOOD_RED), List.of()));
        // Marks the fired arrow as one that cannot be picked up.
        arrow.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        // isBloodArrow reads this marker back from the arrow's pickup-origin stack; only its
        // presence matters, never its value.
        CustomData.update(DataComponents.CUSTOM_DATA, arrow, tag -> tag.putBoolean(BLOOD_ARROW, true));
        return arrow;
    }

    /**
     * True only for arrows fired from a stack carrying the marker that bloodArrow sets.
     */
    static boolean isBloodArrow(AbstractArrow arrow) {
        CustomData data = arrow.getPickupItemStackOrigin().get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(BLOOD_ARROW);
    }

    /**
     * Every arrow at birth: bill the bower for a blood arrow, and register a Pursuit
     * arrow for chase. {@code loadedFromDisk} keeps a reloaded arrow from billing twice.
     */
    @SubscribeEvent
    public void onArrow(EntityJoinLevelEvent event) {
        // Client copies are never billed or tracked. A reloaded arrow is not billed again, and it
        // is not steered again either.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;

        // The bill falls when the arrow enters the world, not when the bow is drawn. An owner that
        // is not a server player pays nothing.
        if (isBloodArrow(arrow) && arrow.getOwner() instanceof ServerPlayer player
                && !player.getAbilities().instabuild) {
            draw(player);
        }

        // The weapon stack may be null, and such an arrow is never chased.
        ItemStack weapon = arrow.getWeaponItem();
        int pursuit = weapon == null ? 0 : Eldritch.PURSUIT.level(weapon);
        if (pursuit > 0) {
            // Clamped to the array length, so any level above II steers like II.
            chasing.put(arrow, new Chase(Math.min(pursuit, PURSUIT_RANGE.length)));
        }
    }

    /** Shed the health, never the last of it, with particles and a sound. */
    private static void draw(ServerPlayer player) {
        // The cost is capped to leave at least 1 health. At 1.5 health the cost is 0.5, and at 1.0
        // or less nothing is drawn. Health can fall between the floor check in onFindArrow and
        // this point.
        float cost = Math.min(BLOODSHOT_COST, player.getHealth() - 1.0F);
        if (cost <= 0.0F) return;

        ServerLevel level = player.serverLevel();
        player.hurt(Harvesting.damage(level, BLOODSHOT_DAMAGE, null), cost);

        level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                player.getX(), player.getY() + player.getBbHeight() * 0.55, player.getZ(),
                4, 0.25, 0.15, 0.25, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.HARVEST_SQUELCH.get(),
                SoundSource.PLAYERS, 0.4F, 1.3F);
    }

    /** A blood arrow that deals damage leaves the victim bleeding; armor stands excepted. */
    @SubscribeEvent
    public void onArrowHit(LivingDamageEvent.Post event) {
        // Only hits that still deal damage bleed, and the direct entity must be the arrow itself.
        if (event.getNewDamage() <= 0.0F
                || !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
                || !isBloodArrow(arrow)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || victim instanceof ArmorStand) return;
        // The arrow's owner is credited with the effect, and it may be null.
        victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, BLOODSHOT_BLEED, 0), arrow.getOwner());
    }

    /** An arrow that hits something is no longer steered. */
    @SubscribeEvent
    public void onImpact(ProjectileImpactEvent event) {
        // A MISS result leaves the arrow tracked. Block hits and entity hits both end the chase.
        if (event.getProjectile() instanceof AbstractArrow arrow
                && event.getRayTraceResult().getType() != HitResult.Type.MISS) {
            chasing.remove(arrow);
        }
    }

    /** Steer every tracked arrow, then drop the removed and the expired. */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (chasing.isEmpty()) return;

        // Removals wait until the loop ends, because removing from the map while iterating its
        // entries would break the iterator.
        List<AbstractArrow> done = new ArrayList<>();
        for (Map.Entry<AbstractArrow, Chase> entry : chasing.entrySet()) {
            AbstractArrow arrow = entry.getKey();
            Chase chase = entry.getValue();
            // Age counts only while the arrow lives. Ages 1 to 60 are steered, and on the 61st
            // tick the arrow drops out.
            if (arrow.isRemoved() || ++chase.age > PURSUIT_FLIGHT
                    || !(arrow.level() instanceof ServerLevel level)) {
                done.add(arrow);
                continue;
            }
            steer(arrow, chase, level);
        }
        done.forEach(chasing::remove);
    }

    /**
     * Bend the tip toward the quarry, capped at the level's turn, the speed untouched.
     * The quarry is searched for again when lost and every {@link #PURSUIT_LOOK} ticks.
     */
    private static void steer(AbstractArrow arrow, Chase chase, ServerLevel level) {
        Vec3 motion = arrow.getDeltaMovement();
        double speed = motion.length();
        // Slow arrows are left unsteered, which also keeps the division below away from zero.
        if (speed < 0.3) return;
        Vec3 heading = motion.scale(1.0 / speed);

        int rank = chase.level;
        // Searches again at ages divisible by PURSUIT_LOOK (3, 6, 9…), so a nearer quarry can take
        // over.
        if (chase.target == null || !chase.target.isAlive() || chase.age % PURSUIT_LOOK == 0) {
            chase.target = quarry(arrow, heading, level, rank);
        }
        if (chase.target == null) return;

        Vec3 want = chase.target.getBoundingBox().getCenter().subtract(arrow.position());
        // Within 0.01 blocks of the centre the direction is too small to normalise.
        if (want.lengthSqr() < 1.0e-4) return;
        want = want.normalize();

        double cos = heading.dot(want);
        // A quarry that leaves the cone is dropped, and the next tick searches afresh. A cosine of
        // 0.5 is a 60° half-angle; 0.26 is about 75°.
        if (cos < PURSUIT_CONE[rank - 1]) {
            chase.target = null;
            return;
        }

        // Rounding can push the dot product just past 1, and acos would then return NaN.
        double angle = Math.acos(Math.min(cos, 1.0));
        // Converts degrees to radians: 6° is about 0.105 and 10° about 0.175.
        double most = PURSUIT_TURN[rank - 1] * Mth.DEG_TO_RAD;
        Vec3 turned = want;
        // Within the cap, the arrow points straight at the quarry.
        if (angle > most) {
            // Spherical interpolation, stopping after the allowed turn.
            double sin = Math.sin(angle);
            double share = most / angle;
            turned = heading.scale(Math.sin((1.0 - share) * angle) / sin)
                    .add(want.scale(Math.sin(share * angle) / sin))
                    .normalize();
        }
        // Only the direction changes; the speed is restored.
        arrow.setDeltaMovement(turned.scale(speed));
        // Flags the new motion for sending to clients.
        arrow.hasImpulse = true;

        // Sends a particle on even ages only, so every other tick.
        if (chase.age % 2 == 0) {
            level.sendParticles(ModParticles.DEEP_MOTE.get(),
                    arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** The nearest living thing, not the bower, in range, in the cone and in clear sight of the arrow. */
    @Nullable
    private static LivingEntity quarry(AbstractArrow arrow, Vec3 heading, ServerLevel level, int rank) {
        double range = PURSUIT_RANGE[rank - 1];
        double cone = PURSUIT_CONE[rank - 1];
        Vec3 from = arrow.position();
        LivingEntity best = null;
        // Starting at range squared trims the cubic search box to a sphere. On a tie, the entity
        // found earlier is kept.
        double bestDist = range * range;

        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                arrow.getBoundingBox().inflate(range))) {
            // The bower, the dead, spectators, the invisible and armor stands are never chosen.
            if (living == arrow.getOwner() || !living.isAlive() || living.isSpectator()
                    || living.isInvisible() || living instanceof ArmorStand) {
                continue;
            }
            Vec3 to = living.getBoundingBox().getCenter().subtract(from);
            double dist = to.lengthSqr();
            // The cheap distance and cone tests run first, so the raycast below runs only for a
            // closer candidate.
            if (dist >= bestDist || dist < 1.0e-4 || heading.dot(to.normalize()) < cone) {
                continue;
            }
            // Only block colliders block sight; fluids are ignored.
            HitResult sight = level.clip(new ClipContext(from, living.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
            if (sight.getType() != HitResult.Type.MISS) continue;
            best = living;
            bestDist = dist;
        }
        return best;
    }
}
