package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.entity.GazerEntity;
import com.pelnovex.binding.entity.UnblinkingEntity;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * Shared rules of the three: what counts as kin, who is prey, who gets struck and where drops land.
 */
public final class Voidkin {

    /**
     * Holds only static rules and is never instantiated.
     */
    private Voidkin() {}

    /** Dust colours. */
    public static final Vector3f VIOLET = new Vector3f(0.55F, 0.32F, 0.9F);

    public static final Vector3f GOLD = new Vector3f(0.95F, 0.76F, 0.34F);

    /** How far from a held gate {@link #gateNear} still counts. */
    public static final double GATE_REACH = 72.0;

    /** Whether a spawn is natural or made with its chunk. */
    public static boolean wild(MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION;
    }

    /** Wild spawns are only allowed in The End of Times; any other spawn passes. */
    public static boolean allowedHere(ServerLevelAccessor level, MobSpawnType type) {
        // Commands, spawn eggs, spawners and every other non-wild type pass in any dimension. Only
        // NATURAL and CHUNK_GENERATION are tied to The End of Times.
        return !wild(type) || level.getLevel().dimension() == ModDimensions.END_OF_TIMES;
    }

    /** True when a held gate lies within {@link #GATE_REACH} of {@code pos} in The End of Times. */
    public static boolean gateNear(Level level, Vec3 pos) {
        // The dimension test comes first, so the gate lookup only runs inside The End of Times.
        return level.dimension() == ModDimensions.END_OF_TIMES
                && YogGates.nearHolding(level, pos, GATE_REACH) != null;
    }

    /**
     * Whether there is a block with collision within {@code depth} blocks below the feet.
     */
    public static boolean groundBelow(BlockGetter level, BlockPos feet, int depth) {
        // The feet block itself is never tested, because the scan moves down before each check.
        // Depth 0 always gives false, and depth 24 tests feet-1 through feet-24.
        BlockPos.MutableBlockPos scan = feet.mutable();
        for (int i = 0; i < depth; i++) {
            scan.move(Direction.DOWN);
            // Any collision shape counts, including slabs and fences, not only full or sturdy
            // blocks.
            if (!level.getBlockState(scan).getCollisionShape(level, scan).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Where solid ground stands within {@code depth} blocks below {@code at}, at the ground's
     * plane, or null if there is none.
     */
    @Nullable
    public static Vec3 groundUnder(Level level, Vec3 at, int depth) {
        // Step down the column until the block below has a sturdy top face.
        BlockPos.MutableBlockPos scan = BlockPos.containing(at.x, at.y + 0.2, at.z).mutable();
        // The bound is inclusive, so depth 3 tests below four positions. The 0.2 lift lets a point
        // sunk slightly into the ground, such as y 63.9, start from block 64.
        for (int i = 0; i <= depth; i++) {
            BlockPos below = scan.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                // The block's Y is the top face of the ground below. x and z are kept from the
                // query point.
                return new Vec3(at.x, scan.getY(), at.z);
            }
            scan.move(Direction.DOWN);
        }
        return null;
    }

    /** An entity is ours if it is one of the three. */
    public static boolean ours(@Nullable Entity entity) {
        // Only the three themselves. Census and the command lookups use this, so echoes, gazers
        // and the unblinking are never counted there.
        return entity instanceof HourmantisEntity
                || entity instanceof VoidkiteEntity
                || entity instanceof PendulumEntity;
    }

    /** Kin: the three, the Pendulum's echoes, gazers and the unblinking. */
    public static boolean kin(@Nullable Entity entity) {
        return ours(entity)
                || entity instanceof PendulumEchoEntity
                || entity instanceof GazerEntity
                || entity instanceof UnblinkingEntity;
    }

    /** Candidate hunts: any living thing in the hunter's level that isn't a creative or spectating player. */
    public static boolean prey(@Nullable LivingEntity target, Entity self) {
        // Requiring the same level stops a hunt from crossing dimensions. A null target is never
        // prey.
        return target != null
                && target.isAlive()
                && target.level() == self.level()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    /**
     * Whether {@code caller} may hit {@code other}: a living thing that isn't kin, spectating or a
     * creative player, nor a disguised player passing as kin to the caller.
     */
    public static boolean strikes(Entity caller, Entity other) {
        // The caller, anything dead, all kin, spectators, creative players and non-living entities
        // are never struck. Because kin are excluded, the three never hit one another or the
        // echoes.
        if (other == caller || !other.isAlive() || kin(other)
                || other.isSpectator() || other instanceof Player p && p.isCreative()
                || !(other instanceof LivingEntity)) return false;
        // The disguise is only weighed for a living caller and a player target.
        return !(other instanceof Player veiled && caller instanceof LivingEntity minds
                && DisguiseAi.passesAsKin(veiled, minds));
    }

    /**
     * Removes the mob with particles and a chime, leaving no body and no drops.
     */
    public static void fade(Mob mob) {
        // Does nothing on the client. Particles, sound and removal all happen server-side.
        if (!(mob.level() instanceof ServerLevel level)) return;
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 30,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.4, 0.3);
        level.sendParticles(new DustParticleOptions(VIOLET, 1.2F), c.x, c.y, c.z, 12,
                mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.0F, 0.6F);
        // Discarding instead of killing means no death handling runs, so there is no body, loot or
        // experience.
        mob.discard();
    }

    /**
     * Where a death lets loot and experience go: at the mob if there is ground within 24 blocks
     * below it, otherwise at its living player killer if within 64 blocks in the same level,
     * otherwise at the mob.
     */
    public static Vec3 dropSpot(Mob mob) {
        // Away from ground, for example over the void, drops would fall and be lost, so they move
        // to a nearby killer instead.
        if (groundBelow(mob.level(), mob.blockPosition(), 24)) return mob.position();
        Player killer = mob.getLastHurtByMob() instanceof Player p ? p : null;
        // Compares squared distance: 64 blocks is 4096. The killer must be a living Player in the
        // same level.
        if (killer != null && killer.isAlive() && killer.level() == mob.level()
                && killer.distanceToSqr(mob) < 64.0 * 64.0) {
            // Half a block up, so drops don't spawn inside the floor.
            return killer.position().add(0.0, 0.5, 0.0);
        }
        return mob.position();
    }

    /** Drops the stack at {@link #dropSpot}, or adds it to the captured drops if those are being collected. */
    @Nullable
    public static ItemEntity drop(Mob mob, ItemStack stack, float lift) {
        // Empty stacks and client-side calls spawn nothing and return null.
        if (stack.isEmpty() || mob.level().isClientSide) return null;
        Vec3 at = dropSpot(mob);
        ItemEntity item = new ItemEntity(mob.level(), at.x, at.y + lift, at.z, stack);
        item.setDefaultPickUpDelay();
        // While drops are being captured, the item goes only into that list and not into the
        // level, so it is never added twice.
        if (mob.captureDrops() != null) mob.captureDrops().add(item);
        else mob.level().addFreshEntity(item);
        return item;
    }

    /**
     * The vanilla death experience, awarded at {@link #dropSpot}.
     */
    public static void dropExperience(Mob mob, int base, @Nullable Entity killer,
            @Nullable Player lastHurtByPlayer, int lastHurtByPlayerTime) {
        // Experience needs a server level, experience not already taken, a recent player hit (time
        // above 0) and the doMobLoot rule on.
        if (mob.level() instanceof ServerLevel level && !mob.wasExperienceConsumed()
                && lastHurtByPlayerTime > 0 && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            // Event listeners may change the amount before it is awarded.
            int xp = EventHooks.getExperienceDrop(mob, lastHurtByPlayer, base);
            ExperienceOrb.award(level, dropSpot(mob), xp);
        }
    }

    /** Living entities within the box that {@code self} strikes. */
    public static List<LivingEntity> struck(Mob self, AABB box) {
        // The box may contain self. strikes leaves it out.
        return self.level().getEntitiesOfClass(LivingEntity.class, box, t -> strikes(self, t));
    }
}
