/*
 * Runs a held-use breath in two phases. use starts the use and plays the in-breath on the server.
 * While the use lasts, onUseTick runs each server tick and pulls loose items, orbs and non-boss
 * enemies in, with a force that grows over DRAW_TICKS. Ending the use, either by letting go early
 * through releaseUsing or by reaching the full duration through finishUsingItem, calls breatheOut.
 * breatheOut sets the cooldown, strikes the cone, puts out fire and rolls the drowsy price, and it
 * does nothing on the client or for a non-player user.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The Oldest's Held Breath as an item. While the breath is drawn it pulls
 * nearby items, experience orbs and enemies towards the user; on release it
 * blows out in a cone ahead, hurting and drowsing enemies, knocking things
 * back and putting out fire around the user. One breath in four also makes
 * the user drowsy.
 */
public class HeldBreathItem extends Item {

    public static final int DRAW_TICKS = 40;          // two seconds held
    /**
     * Ticks before the item can be used again, 30 seconds at 20 ticks a second; breatheOut sets it
     * on every exhale, including one released early.
     */
    public static final int COOLDOWN = 600;
    /**
     * Length of the drowsy effect, 6 seconds, given both to enemies struck by the cone and to the
     * user on the one-in-four roll.
     */
    public static final int DROWSY_TICKS = 120;
    /**
     * Half-width of the box searched while drawing; the distance check in onUseTick is written as
     * 100, ten squared, and does not follow this value.
     */
    public static final double DRAW_REACH = 10.0;
    public static final double CONE_REACH = 7.0;
    /**
     * Cosine of the cone's half-angle, about 0.82: an entity is inside when the unit vector to it,
     * dotted with the look vector, is at least this, so the cone spans 70 degrees across.
     */
    public static final double CONE_COS = Math.cos(Math.toRadians(35));
    /**
     * Hit points dealt to each living enemy in the cone, bosses included, as a player attack from
     * the user.
     */
    public static final float BREATH_DAMAGE = 6.0f;

    public HeldBreathItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starts the use countdown that onUseTick and then releaseUsing or finishUsingItem follow;
        // the sound is played only on the server, which sends it to nearby clients.
        player.startUsingItem(hand);
        if (level instanceof ServerLevel server) {
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    OldestSounds.HELD_BREATH_IN.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        }
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRAW_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel server)) return;
        // Fraction of the draw done, with remaining counting down from DRAW_TICKS: remaining 40
        // gives 0 and a pull of 0.03, 20 gives 0.5 and 0.08, and 0 gives 1 and 0.13.
        float held = Math.min(1f, (DRAW_TICKS - remaining) / (float) DRAW_TICKS);
        double pull = 0.03 + 0.10 * held;             // grows the longer the breath is held
        Vec3 mouth = user.getEyePosition().add(user.getLookAngle().scale(0.5));
        AABB box = user.getBoundingBox().inflate(DRAW_REACH);
        // The box's corners lie beyond ten blocks, so the squared-distance check below trims the
        // search to a sphere.
        for (Entity e : server.getEntities(user, box, e ->
                e.isAlive() && (e instanceof ItemEntity || e instanceof ExperienceOrb
                        || (e instanceof Enemy && e instanceof LivingEntity)))) {
            // bosses are not pulled
            if (e.getType().is(Tags.EntityTypes.BOSSES)) continue;
            if (e.distanceToSqr(user) > 100) continue; // ten blocks
            // Aims at a point 40% up the user's height, not at the feet; to.scale(pull / d) is a
            // vector of length pull along this line, added to the entity's own motion each tick.
            Vec3 to = user.position().add(0, user.getBbHeight() * 0.4, 0).subtract(e.position());
            double d = to.length();
            if (d < 0.8) continue; // at the lips already
            Vec3 v = e.getDeltaMovement().add(to.scale(pull / d));
            // Caps the resulting speed so that long draws do not fling things; a speed of 0.8 is
            // scaled back to length 0.6.
            double cap = 0.6;
            if (v.lengthSqr() > cap * cap) v = v.normalize().scale(cap);
            e.setDeltaMovement(v);
            // Flags the changed motion to be sent to clients.
            e.hurtMarked = true;
        }
        // On every third tick of the countdown, a puff of ash three blocks beyond the mouth shows
        // the draw.
        if (remaining % 3 == 0) {
            Vec3 from = mouth.add(user.getLookAngle().scale(3.0));
            server.sendParticles(ParticleTypes.WHITE_ASH, from.x, from.y, from.z,
                    6, 1.4, 0.8, 1.4, 0.0);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        breatheOut(level, user);                       // released early still lets go
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        breatheOut(level, user);
        return stack;                                  // the item is not used up
    }

    private void breatheOut(Level level, LivingEntity user) {
        // Acts on the server and for player users only; the cooldown is set first, so it applies
        // even when nothing is struck.
        if (!(level instanceof ServerLevel server) || !(user instanceof Player player)) return;
        player.getCooldowns().addCooldown(this, COOLDOWN);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                OldestSounds.HELD_BREATH_OUT.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
        // the cone: only what lies ahead of the user within reach is struck
        AABB box = player.getBoundingBox().inflate(CONE_REACH);
        for (Entity e : server.getEntities(player, box, e -> e.isAlive() && !e.isSpectator())) {
            // Aims from the eye at the entity's box centre; d below 0.001 is skipped so that the
            // division making the unit vector never divides by zero.
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            if (d > CONE_REACH || d < 0.001) continue;
            // Skips anything outside the 35-degree half-angle, where the dot of the unit vectors
            // falls below CONE_COS.
            if (to.scale(1 / d).dot(look) < CONE_COS) continue;
            boolean boss = e.getType().is(Tags.EntityTypes.BOSSES);
            // Only living enemies are hurt; other entities in the cone, such as items, animals or
            // players, are only pushed.
            if (e instanceof Enemy && e instanceof LivingEntity living) {
                living.hurt(player.damageSources().playerAttack(player), BREATH_DAMAGE);
                if (!boss) living.addEffect(new MobEffectInstance(Drowsy.EFFECT, DROWSY_TICKS, 1), player);
            }
            // bosses are not knocked back
            if (boss) continue;
            Vec3 away = to.scale(1 / d);
            // The push falls off with distance: 1.6 at the eye, 1.2 at 3.5 blocks and 0.8 at the
            // 7-block edge. A lift of 0.35 is always added, plus half the push when the target
            // lies above eye level.
            double strength = 1.6 * (1 - 0.5 * d / CONE_REACH);
            e.setDeltaMovement(e.getDeltaMovement().add(
                    away.x * strength, 0.35 + Math.max(0, away.y) * strength * 0.5, away.z * strength));
            e.hurtMarked = true;
        }
        // breath made visible
        for (int k = 0; k < 24; k++) {
            // Steps from 0.6 to 7.04 blocks ahead, close to CONE_REACH, and the spread grows with
            // the step so the particles widen like the cone.
            double s = 0.6 + k * 0.28;
            Vec3 p = eye.add(look.scale(s));
            server.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 2, s * 0.18, s * 0.18, s * 0.18, 0.02);
        }
        // put out fire on the user and around them
        if (player.isOnFire()) player.clearFire();
        BlockPos at = player.blockPosition();
        boolean hissed = false;
        // Covers a 7 by 6 by 7 region around the user's block, reaching two below and three above.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-3, -2, -3), at.offset(3, 3, 3))) {
            if (server.getBlockState(pos).is(BlockTags.FIRE)) {
                // Flag 3 updates neighbours and sends the change to clients.
                server.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                hissed = true;
            }
        }
        // Plays one hiss however many fires went out.
        if (hissed) server.playSound(null, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 1f);
        // the price: one breath in four makes the user drowsy too
        if (player instanceof ServerPlayer sp && server.random.nextInt(4) == 0) {
            sp.addEffect(new MobEffectInstance(Drowsy.EFFECT, DROWSY_TICKS, 1));
            sp.displayClientMessage(Component.translatable("item.binding.held_breath.took")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Adds three tooltip lines in fixed order: gift, price, lore.
        tooltip.add(Component.translatable("item.binding.held_breath.gift").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.held_breath.price").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.held_breath.lore").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
