package com.pelnovex.binding.spoils;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import org.joml.Vector3f;

/**
 * The Plummet: a mace that is raised by holding use and slammed down on release.
 *
 * <p>Once held for {@link #RAISE} ticks, releasing it slams the ground: living
 * things around the holder are hurt, slowed and knocked outward, and splash
 * rings spread from the holder. Each slam puts the mace on a ten-second
 * cooldown. Slamming from the water widens the blast from {@link #REACH} to
 * {@link #WET_REACH}. The mace never makes sweeping attacks.</p>
 */
public class PlummetItem extends SwordItem {
    /** Draw time before the raise completes. */
    public static final int RAISE = 12;
    /** Cooldown after the slam, in ticks. */
    public static final int REST = 200;
    /** Base slam damage. */
    public static final float WAVE = 10f;
    /** How much damage falls away toward the rim of the splash. */
    public static final float EDGE = 0.35f;
    /** Blast radius, blocks. */
    public static final float REACH = 4f;
    /** Radius when the holder slams from the water. */
    public static final float WET_REACH = 6f;

    public PlummetItem(Tier tier, Properties properties) { super(tier, properties); }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }
    /**
     * The use never times out at 72,000 ticks, so the hold lasts until release, and elapsed ticks
     * are 72,000 minus remaining.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72_000; }

    /** Hard blackwater, not a grey grain. */
    private static final DustParticleOptions BLACKWATER = new DustParticleOptions(
            new Vector3f(0.05f, 0.13f, 0.11f), 1.8f);

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        if (!level.isClientSide) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SpoilsSounds.PLUMMET_RAISE.get(), SoundSource.PLAYERS, 1f, 1f);
        }
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel server)) return;
        // Drips show only every third tick of the holder's life, not every use tick.
        if (living.tickCount % 3 != 0) return;
        Vec3 at = living.getEyePosition().add(living.getLookAngle().scale(0.4)).add(0, 0.6, 0);
        server.sendParticles(ParticleTypes.FALLING_WATER,
                at.x, at.y, at.z, 3, 0.2, 0.1, 0.2, 0.0);
        // This burst can fire only once per hold, on the tick the raise completes, and only if
        // that tick passes the every-third-tick check above.
        if (getUseDuration(stack, living) - remaining == RAISE) {
            server.sendParticles(ParticleTypes.BUBBLE_POP,
                    at.x, at.y, at.z, 8, 0.25, 0.2, 0.25, 0.02);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int remaining) {
        if (!(living instanceof Player player)) return;
        // An early release does nothing at all: no slam, no wear and no cooldown.
        if (getUseDuration(stack, living) - remaining < RAISE) return; // not risen yet

        // Damage and durability happen on the server only, while the cooldown and swing run on
        // both sides so the client matches at once.
        if (level instanceof ServerLevel server) {
            slam(server, player);
            stack.hurtAndBreak(2, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        player.getCooldowns().addCooldown(this, REST);
        player.swing(player.getUsedItemHand(), true);
    }

    public static void slam(ServerLevel level, Player player) {
        float reach = player.isInWater() ? WET_REACH : REACH;
        Vec3 at = player.position();

        // The blast: full damage to the centre, falling away toward the rim.
        AABB box = new AABB(at.x - reach, at.y - 1.5, at.z - reach,
                at.x + reach, at.y + 3, at.z + reach);
        // The box is square and spans 1.5 below to 3 above the feet, and only targets that
        // SpoilsHarm.fair accepts are hit.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> SpoilsHarm.fair(player, e, null))) {
            Vec3 away = living.position().subtract(at);
            double distance = away.horizontalDistance();
            // The box corners reach past the radius, so this trims the hit area to a horizontal
            // circle.
            if (distance > reach) continue;
            // At reach 4: the centre takes 10, 2 blocks out takes 10 × (1 − 0.35 × 0.5) = 8.25,
            // and the rim takes 6.5.
            float damage = WAVE * (1f - EDGE * (float) (distance / reach));
            living.hurt(SpoilsDamage.source(level, SpoilsDamage.PLUMMET, player, player), damage);
            living.clearFire(); // the water puts out any fire
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0), player);
            // Shove movable targets outward and up, weaker toward the rim.
            if (!SpoilsHarm.immovable(living)) {
                // Under 0.1 blocks there is no usable direction, so the target gets no sideways
                // push and avoids a divide by near-zero. Sideways push is 0.9 at the centre and
                // 0.45 at the rim; the lift is always 0.45.
                Vec3 push = distance < 0.1 ? Vec3.ZERO
                        : new Vec3(away.x / distance, 0, away.z / distance)
                                .scale(0.9 * (1.0 - (distance / reach) * 0.5));
                living.setDeltaMovement(living.getDeltaMovement().add(push.x, 0.45, push.z));
                living.hasImpulse = true;
                // Without these flags the new motion may not reach the client.
                living.hurtMarked = true;
            }
        }

        WaveEntity.breakAt(level, at, reach);

        // The wave itself: rings stepping outward, one per block of reach.
        for (int ring = 1; ring <= (int) reach; ring++) {
            int count = 6 + ring * 4;
            for (int i = 0; i < count; i++) {
                // The points space evenly around the circle.
                float ang = i * Mth.TWO_PI / count;
                double x = at.x + Mth.cos(ang) * ring;
                double z = at.z + Mth.sin(ang) * ring;
                level.sendParticles(ParticleTypes.SPLASH, x, at.y + 0.2, z, 2, 0.1, 0, 0.1, 0.1);
                // Dark dust goes on every third point only.
                if (i % 3 == 0) {
                    level.sendParticles(BLACKWATER, x, at.y + 0.3, z, 1, 0.05, 0.05, 0.05, 0);
                }
            }
        }
        level.sendParticles(ParticleTypes.BUBBLE_POP,
                at.x, at.y + 0.3, at.z, 30, reach * 0.4, 0.2, reach * 0.4, 0.05);
        level.playSound(null, at.x, at.y, at.z, SpoilsSounds.PLUMMET_SLAM.get(), SoundSource.PLAYERS,
                1.5f, 0.95f + level.random.nextFloat() * 0.1f);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility action) {
        // The Plummet never sweeps.
        return action != ItemAbilities.SWORD_SWEEP
                && super.canPerformAction(stack, action);
    }

    /**
     * Any hit with the Plummet can disable a shield.
     */
    @Override
    public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity entity, LivingEntity attacker) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        SpoilsText.weapon("plummet", Spoil.FATHOM, tooltip);
    }
}
