// Stand-in for Minecraft's Explosion: hurts and pushes the entities near it and breaks the blocks it reaches.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, indirect(source));
        this.damageCalculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    @Nullable
    private static Entity indirect(@Nullable Entity source) {
        if (source instanceof net.minecraft.world.entity.projectile.Projectile projectile) return projectile.getOwner();
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    /** Works out the blocks to break (power fading with distance, less each block's resistance) and hurts the entities. */
    public void explode() {
        // Each block in the cube is tested on its own, so a resistant block shields nothing behind
        // it; the game instead casts rays from the centre that weaken as they pass through blocks.
        if (interactsWithBlocks()) {
            int r = (int) Math.ceil(radius);
            BlockPos centre = BlockPos.containing(x, y, z);
            for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                double distance = Math.sqrt(pos.distToCenterSqr(x, y, z));
                float power = radius * (0.7F + level.random.nextFloat() * 0.6F) - (float) distance * 0.75F;
                Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, level.getFluidState(pos));
                if (resistance.isPresent()) power -= (resistance.get() + 0.3F) * 0.3F;
                if (power > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                    toBlow.add(pos.immutable());
                }
            }
        }
        float diameter = radius * 2.0F;
        AABB box = new AABB(x - diameter - 1, y - diameter - 1, z - diameter - 1, x + diameter + 1, y + diameter + 1, z + diameter + 1);
        List<Entity> entities = level.getEntities(source, box);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 centre = center();
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) continue;
            double distance = Math.sqrt(entity.distanceToSqr(centre)) / diameter;
            if (distance > 1.0) continue;
            Vec3 push = new Vec3(entity.getX() - x, entity.getEyeY() - y, entity.getZ() - z);
            if (push.length() == 0.0) continue;
            push = push.normalize();
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            }
            // Knockback here is not scaled by how much of the entity the blast can see, unlike the
            // game's.
            double impact = (1.0 - distance) * damageCalculator.getKnockbackMultiplier(entity);
            Vec3 knock = push.scale(impact);
            entity.setDeltaMovement(entity.getDeltaMovement().add(knock));
        }
    }

    /** Breaks the blocks worked out by explode (or sets them off, for a trigger explosion). */
    public void finalizeExplosion(boolean spawnParticles) {
        // spawnParticles is ignored and no sound plays, while the game plays both on the client.
        if (!interactsWithBlocks()) return;
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Trigger explosions do nothing here, while the game lets the block react, for example
            // by pressing a button.
            if (blockInteraction == BlockInteraction.TRIGGER_BLOCK) {
                continue;
            }
            state.getBlock().wasExploded(level, pos, this);
            // Blocks become air with no drops, while the game drops their loot.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
