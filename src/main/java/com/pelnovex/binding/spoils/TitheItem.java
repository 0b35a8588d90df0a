package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tithe (Heartstring): a blade that is held and released to reap. The sweep
 * hits every fair foe in a half circle in front of the reaper; bleeding foes
 * take extra damage for their remaining bleeding and have it cleared, healing
 * the reaper, while foes that were not bleeding start to bleed.
 */
public class TitheItem extends SwordItem {
    /** Draw ticks before the reap can be released. */
    public static final int DRAW = 12;
    /** Cooldown after a reap. */
    public static final int REST = 120;
    public static final float REAP = 7.0f;
    /** Sweep reach from the reaper's position. */
    public static final float REACH = 4.5f;
    /** Bonus damage on a bleeding foe: base plus one per second of bleeding left, capped. */
    public static final float BURST_BASE = 2.0f;
    public static final float BURST_MOST = 6.0f;
    /** Healing per opened wound and in total. */
    public static final float FEED_EACH = 3.0f;
    public static final float FEED_MOST = 9.0f;
    public static final double DAMAGE = 12.0;
    public static final double SPEED = 1.0;
    public static final double REACH_BONUS = 1.0;

    private static final DustColorTransitionOptions CRESCENT = new DustColorTransitionOptions(new Vector3f(0.85f, 0.10f, 0.12f), new Vector3f(0.30f, 0.02f, 0.04f), 1.2f);

    public TitheItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    public static ItemAttributeModifiers createAttributes() {
        return SpoilsItems.weapon(DAMAGE, SPEED, REACH_BONUS);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // The hold is effectively unlimited. Drawn ticks are counted as 72000 minus the remaining
        // ticks.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        if (!level.isClientSide) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SpoilsSounds.REAP_DRAW.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (!(level instanceof ServerLevel server)) return;
        // Particles are sent every other tick.
        if (user.tickCount % 2 != 0) return;
        // For example, 71990 remaining means 10 ticks drawn, which is short of DRAW.
        int drawn = getUseDuration(stack, user) - remainingTicks;
        boolean ready = drawn >= DRAW;
        Vec3 blade = user.getEyePosition().add(user.getLookAngle().scale(-0.3)).add(0, 0.5, 0);
        server.sendParticles(CRESCENT, blade.x, blade.y, blade.z, ready ? 4 : 1, 0.25, 0.25, 0.25, 0.0);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (!(user instanceof Player player)) return;
        // Releasing early does nothing at all: no reap, no durability loss, no cooldown.
        if (getUseDuration(stack, user) - remainingTicks < DRAW) return;
        // Damage and durability are handled only on the server. The cooldown and swing below run
        // on both sides.
        if (level instanceof ServerLevel server) {
            reap(server, player);
            // Costs 2 durability per reap, whether or not anything was hit.
            stack.hurtAndBreak(2, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        player.getCooldowns().addCooldown(this, REST);
        player.swing(player.getUsedItemHand(), true);
    }

    /** The sweep: every fair foe inside the swath takes the swing, and each bleeding one pays its wounds out. */
    public static void reap(ServerLevel level, Player player) {
        Vec3 pos = player.position();
        Vec3 forward = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        // Looking straight up or down leaves no horizontal look, so the body yaw gives the
        // direction instead.
        forward = forward.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0f, player.getYRot()) : forward.normalize();
        // The box only gathers candidates. The round reach test and the half-circle test below
        // trim them.
        AABB box = player.getBoundingBox().inflate(REACH, 1.5, REACH);
        float fed = 0.0f;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, living -> SpoilsHarm.fair(player, living, null))) {
            Vec3 to = victim.position().subtract(pos);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double distance = flat.length();
            // Horizontal distance to the victim's centre, widened by half its width. A 0.6-wide
            // foe is reached out to 4.8 blocks.
            if (distance > REACH + victim.getBbWidth() * 0.5) continue;
            // Within 0.5 blocks the direction is unreliable, so very close foes are always hit.
            if (distance > 0.5 && flat.scale(1.0 / distance).dot(forward) < 0.0) continue; // behind the reaper
            // Remaining bleeding adds to the swing's damage in the same hit.
            MobEffectInstance wound = victim.getEffect(ModEffects.BLEEDING);
            // For example, 60 ticks of bleeding left gives 2 + 3 = 5; 100 ticks would give 7,
            // capped to 6. Any bleeding adds at least 2.
            float burst = wound == null ? 0.0f : Math.min(BURST_MOST, BURST_BASE + wound.getDuration() / 20.0f);
            // If the hit is refused, nothing else happens: no burst payout, no healing and no new
            // bleeding.
            if (victim.hurt(SpoilsDamage.source(level, SpoilsDamage.REAPED, player, player), REAP + burst)) {
                // Only a dealt burst is tithed: a resisted one keeps its bleeding.
                if (wound != null) {
                    victim.removeEffect(ModEffects.BLEEDING);
                    // Burst is at least 2, so each wound feeds between 2 and 3.
                    float feed = Math.min(FEED_EACH, burst);
                    fed += feed;
                    level.sendParticles(ModParticles.BLOOD.get(), victim.getX(), victim.getY(0.6), victim.getZ(), 24, 0.3, 0.3, 0.3, 0.3);
                    for (int i = 0; i < 4; i++) { // motes drift from the victim toward the reaper
                        // A count of 0 makes the offset values a motion direction, scaled by speed
                        // 1.0.
                        level.sendParticles(ModParticles.RITUAL_MOTE.get(), victim.getX(), victim.getY(0.6), victim.getZ(), 0, player.getX() - victim.getX(), player.getY(0.6) - victim.getY(0.6), player.getZ() - victim.getZ(), 1.0);
                    }
                } else {
                    // 4 seconds of bleeding. A reap inside that window bursts for up to min(6, 2 +
                    // 4) = 6.
                    victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 80, 0), player); // unbled victims start bleeding
                }
            }
        }
        // A wide low crescent along the swing.
        float yaw = (float) Math.atan2(forward.z, forward.x);
        for (int i = 0; i <= 16; i++) {
            // 17 points span yaw - 90° to yaw + 90°, the same half circle the hit test uses.
            float arc = yaw + (i / 16.0f - 0.5f) * Mth.PI;
            double x = pos.x + Mth.cos(arc) * (REACH - 0.8);
            double z = pos.z + Mth.sin(arc) * (REACH - 0.8);
            level.sendParticles(CRESCENT, x, pos.y + 1.0, z, 2, 0.1, 0.15, 0.1, 0.0);
            // i = 2, 6, 10 and 14 give four sweep puffs.
            if (i % 4 == 2) level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, pos.y + 1.0, z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, pos.x, pos.y, pos.z, SpoilsSounds.REAP.get(), SoundSource.PLAYERS, 1.2f, 0.9f + level.random.nextFloat() * 0.2f);
        if (fed > 0.0f) {
            // Total healing is capped: four wounds at 3 each would feed 12 but heal only 9.
            player.heal(Math.min(FEED_MOST, fed));
            level.playSound(null, pos.x, pos.y, pos.z, SpoilsSounds.FEED.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        SpoilsText.weapon("tithe", Spoil.HEARTSTRING, tooltip);
    }
}
