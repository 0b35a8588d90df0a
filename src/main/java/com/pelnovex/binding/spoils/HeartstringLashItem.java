package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * Heartstring Lash. Use on a living target within {@link #RANGE} blocks: {@link #CRACK} damage,
 * {@link #BLEED} ticks of {@link ModEffects#BLEEDING} and a short pull.
 * A miss only cracks the string, with a {@link #MISSED}-tick cooldown.
 * Blocks stop the string.
 */
public class HeartstringLashItem extends SwordItem {

    public static final double RANGE = 12.0;

    /**
     * Cooldown in ticks after a landed lash. A miss uses MISSED instead.
     */
    public static final int REST = 80;
    /** Cooldown after a miss. */
    public static final int MISSED = 10;
    /** Bleeding ticks on a landed lash. */
    public static final int BLEED = 60;
    /** Damage of a landed lash. */
    public static final float CRACK = 2.0f;

    public static final double DAMAGE = 9.0;
    public static final double SPEED = 1.6;
    public static final double REACH_BONUS = 1.0;

    public static ItemAttributeModifiers createAttributes() {
        return SpoilsItems.weapon(DAMAGE, SPEED, REACH_BONUS);
    }

    public HeartstringLashItem(Tier tier, Properties props) {
        super(tier, props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All effects are server-side. The client only gets the sided result for the swing.
        if (level instanceof ServerLevel sl) {
            LivingEntity target = aim(sl, player);
            if (target != null) {
                lash(sl, player, target);
                player.getCooldowns().addCooldown(this, REST);
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            } else {
                // Nothing caught: the string cracks at a shortened reach, or at the first block in the way.
                Vec3 eye = player.getEyePosition();
                // A miss cracks at 7.2 blocks (12 × 0.6).
                Vec3 reach = eye.add(player.getLookAngle().scale(RANGE * 0.6));
                HitResult hit = sl.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
                LashEntity.crack(sl, player, null, hit.getLocation());
                player.getCooldowns().addCooldown(this, MISSED);
            }
            sl.playSound(null, player.getX(), player.getY(), player.getZ(), SpoilsSounds.LASH_CRACK.get(),
                    SoundSource.PLAYERS, 1.0f, 0.9f + sl.random.nextFloat() * 0.2f);
        }
        // SUCCESS on the client swings the arm; the server returns CONSUME.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * The first fair living target along the look, within {@link #RANGE} and not behind a block,
     * or {@code null}.
     */
    @Nullable
    public static LivingEntity aim(ServerLevel sl, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(RANGE));
        // Solid blocks cut the reach short.
        HitResult block = sl.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The entity search ends at the first solid block, so targets behind walls are not caught.
        Vec3 limit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        // A box swept along the ray and grown by 1, so entities beside the line become candidates.
        // The 0.6 below grows each candidate's hitbox.
        AABB box = player.getBoundingBox().expandTowards(limit.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(sl, player, eye, limit, box,
                e -> e instanceof LivingEntity le && SpoilsHarm.fair(player, le, le), 0.6f);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }

    /**
     * Lash a caught target: {@link #CRACK} damage, bleeding, then a pull toward the player, or the
     * player toward the target when it cannot be moved.
     */
    public static void lash(ServerLevel sl, Player player, LivingEntity target) {
        // The result of hurt is ignored, so bleeding and the pull apply even when the damage is
        // refused.
        target.hurt(SpoilsDamage.source(sl, SpoilsDamage.LASHED, player, player), CRACK);
        target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, BLEED, 0), player);
        sl.sendParticles(ModParticles.BLOOD.get(), target.getX(), target.getY(0.6), target.getZ(),
                12, 0.2, 0.25, 0.2, 0.2);
        Vec3 from = target.position();
        // Points from the target toward the player.
        Vec3 to = player.position().subtract(from);
        double dist = to.horizontalDistance();
        if (SpoilsHarm.immovable(target)) {
            // The target does not move, so the player is hauled to it instead.
            Vec3 closer = from.subtract(player.position());
            // Stops short of the target. A width-0.6 target at 10 blocks gives a haul of 8.2.
            haul(player, closer, Math.max(0, closer.horizontalDistance() - target.getBbWidth() * 0.5 - 1.5));
        } else if (dist > 2.2) {
            haul(target, to, dist - 2.0);
        }
        LashEntity.crack(sl, player, target, from.add(0, target.getBbHeight() * 0.6, 0));
        sl.playSound(null, target.getX(), target.getY(), target.getZ(), SpoilsSounds.LASH_PULL.get(),
                SoundSource.PLAYERS, 1.0f, 0.9f + sl.random.nextFloat() * 0.2f);
    }

    /** Pull {@code who} along {@code way} by {@code distance} with a shared arc. */
    private static void haul(Entity who, Vec3 way, double distance) {
        // Skips tiny moves; this also covers the zero result from the max above.
        if (distance <= 0.1) {
            return;
        }
        Vec3 hor = new Vec3(way.x, 0, way.z).normalize();
        // A distance of 6 gives a speed of about 1.09; the 1.9 cap is reached from 10.45 on. The
        // lift is 0.42 plus up to 0.2, so 6 gives 0.54.
        double hopSpeed = Math.min(1.9, distance / 5.5);
        who.setDeltaMovement(hor.scale(hopSpeed).add(0, 0.42 + Math.min(0.2, distance * 0.02), 0));
        who.hasImpulse = true;
        // Makes the server send the new velocity to clients, which a player's own movement needs.
        who.hurtMarked = true;
        // Clears any fall already built up so the arc starts fresh.
        who.resetFallDistance();
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility action) {
        // The lash does not sweep.
        return action != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, action);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        SpoilsText.weapon("heartstring_lash", Spoil.HEARTSTRING, tip);
    }

}
