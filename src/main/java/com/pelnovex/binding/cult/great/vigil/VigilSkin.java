package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpsepower.Power;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Vigil's power as used by a player: the globe and how it picks a target. */
public final class VigilSkin {
    private VigilSkin() {}

    /** Damage of the globe. */
    public static final float HARM = 6.0F;

    /** How far the gaze reaches for the globe to pick a target. */
    private static final double RANGE = 16.0;

    /** Half-angle in degrees of the fallback cone around the look. */
    private static final double GIVE = 7.0;

    /** Sends a borrowed globe at whatever the player is looking at. */
    public static Power.Result wheelingGlobe(ServerPlayer player, CorpseData corpse) {
        LivingEntity target = lookedAt(player);
        if (target == null) return Power.Result.fail("no_target");

        ServerLevel level = player.serverLevel();

        // The globe leaves from above and beside the player, to a random side.
        Vec3 look = player.getViewVector(1.0f).multiply(1.0, 0.0, 1.0);
        // A straight-up or straight-down gaze leaves the flattened look almost no length, so the
        // side falls back to +X rather than normalizing a near-zero vector. Otherwise the side is
        // the look turned a quarter turn: look (0,0,1) gives side (-1,0,0).
        Vec3 side = look.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(-look.z, 0, look.x).normalize();
        Vec3 from = player.getEyePosition().add(0, 0.9, 0).add(side.scale(level.random.nextBoolean() ? 0.7 : -0.7));

        VigilGlobe.borrow(level, player, from, target);
        return Power.Result.lasting(30);
    }

    // ---- Reading the gaze -------------------------------------------------

    /** Whether the globe may pick this entity as a target. */
    public static boolean hittable(ServerPlayer player, Entity entity) {
        // This rules out the player, the dead, spectators, armor stands, the invulnerable and
        // allies. It also rules out the player's own tamed animals and players who may not be
        // harmed or are in an invulnerable mode.
        return entity != player
                && entity instanceof LivingEntity living
                && living.isAlive()
                && !entity.isSpectator()
                && !(entity instanceof ArmorStand)
                && !entity.isInvulnerable()
                && !player.isAlliedTo(entity)
                && !(entity instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID()))
                && (!(entity instanceof Player p) || (player.canHarmPlayer(p) && !p.getAbilities().invulnerable));
    }

    @Nullable
    private static LivingEntity lookedAt(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);

        // Blocks are traced first so the entity search stops at the first wall instead of reaching
        // through it.
        BlockHitResult block = player.level().clip(new ClipContext(eye, eye.add(look.scale(RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double reach = block.getType() == HitResult.Type.MISS ? RANGE : block.getLocation().distanceTo(eye);
        AABB sweep = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player, eye, eye.add(look.scale(reach)), sweep, e -> hittable(player, e), reach * reach);
        if (hit != null && hit.getEntity() instanceof LivingEntity living) return living;

        // Nothing on the line: take the one closest to the look inside a narrow cone.
        LivingEntity best = null;
        double bestCos = Math.cos(Math.toRadians(GIVE));
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(look.scale(RANGE)).inflate(3.0), e -> hittable(player, e))) {
            Vec3 to = candidate.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // A candidate at the eye itself would divide by zero below.
            if (d > RANGE || d < 1.0e-3) continue;
            // The view vector is unit length, so this is the cosine of the angle off the look.
            double cos = to.dot(look) / d;
            // Each pick raises the bar, so the candidate closest to the look direction wins, not
            // the nearest one. The starting bar, cos 7°, is about 0.9925.
            if (cos > bestCos && player.hasLineOfSight(candidate)) {
                best = candidate;
                bestCos = cos;
            }
        }
        return best;
    }
}
