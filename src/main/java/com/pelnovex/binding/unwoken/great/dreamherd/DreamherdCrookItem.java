/*
 * A main-hand weapon with a right-click reel. On use it traces a line from the eye out to REACH,
 * stopping at the first solid block, and takes the first living entity along it. On the server it
 * then refuses bosses, Greats and oversized bodies, or pulls the target toward the user with a
 * particle cord, two sounds and a hop that clears fall distance. A successful reel also starts the
 * cooldown, counts the use and makes the user drowsy. Melee hits go through hurtEnemy returning
 * true, so postHurtEnemy runs and makes a target that survives the hit drowsy.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * The Dreamherd Crook.
 *
 * <p><b>Stats (main hand):</b> +7 attack damage, -2.9 attack speed, +1 reach.
 *
 * <p><b>Gift 1:</b> use it and it reels the looked-at creature toward you,
 * {@value REACH} reach, with no fall damage in the hauling. Bosses, Greats
 * and anything too large are not moved.
 *
 * <p><b>Gift 2:</b> a living creature struck is made drowsy. Kills are
 * unaffected.
 *
 * <p><b>Price 1:</b> each reel makes the holder drowsy too.
 */
public class DreamherdCrookItem extends Item {

    /**
     * Length in blocks of the ray in looked, which limits both the block check and the entity
     * search.
     */
    public static final double REACH = 12.0;

    /** Six seconds between reels. */
    public static final int COOLDOWN = 120;

    /** The pale cord drawn out to the caught creature. */
    private static final DustParticleOptions CORD =
            new DustParticleOptions(new Vector3f(0.86F, 0.80F, 0.62F), 0.8F);

    /**
     * The stat modifiers are attached to the Properties before Item's constructor runs, so every
     * stack of this item carries them.
     */
    public DreamherdCrookItem(Properties properties) {
        super(properties.attributes(attributes()));
    }

    /**
     * Reusing Item's base attack ids makes these count as the weapon's base stats. From the
     * player's base attack damage of 1 and attack speed of 4, that gives 8 damage and 1.1 attacks
     * per second.
     */
    private static ItemAttributeModifiers attributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 7.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.9, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(ResourceLocation.fromNamespaceAndPath("binding",
                                "dreamherd_crook.reach"), 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The trace runs on both sides. With no target the use passes, so other interactions with
        // the hand can still happen.
        LivingEntity target = looked(player);
        if (target == null) return InteractionResultHolder.pass(stack);

        // Only the server moves anything. The client gets success so the use still shows on its
        // side.
        if (level instanceof ServerLevel server) {
            // A refused target returns fail before the cooldown, stat and drowsiness lines, so
            // trying a heavy target costs nothing.
            if (tooHeavy(target)) {
                player.displayClientMessage(Component.translatable("message.binding.dreamherd_crook.too_heavy")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                return InteractionResultHolder.fail(stack);
            }
            draw(server, player, target);
            // 120 ticks is six seconds, the gap between reels.
            player.getCooldowns().addCooldown(this, COOLDOWN);
            player.awardStat(Stats.ITEM_USED.get(this));
            Drowsy.deepen(player, 200, 40);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /** What you look at: the first living thing on the line, stopped by solid blocks. */
    @Nullable
    private static LivingEntity looked(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // Starts at the full-reach end point, which the block trace below may shorten.
        Vec3 end = eye.add(look.scale(REACH));
        HitResult wall = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Cuts the segment at the first collider block, ignoring fluids, so nothing behind a wall
        // can be picked.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();

        // Searches a box around the segment grown by 1.0, widening each entity's hitbox by 0.3. It
        // takes the nearest living, non-spectator entity other than the user.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity l && l.isAlive() && !e.isSpectator() && e != player, 0.3F);
        return hit != null && hit.getEntity() instanceof LivingEntity l ? l : null;
    }

    /** Bosses and Greats can't be reeled, nor anything wider than 1.6 or taller than 3. */
    private static boolean tooHeavy(LivingEntity target) {
        if (target.getType().is(Tags.EntityTypes.BOSSES) || target.getType().is(DreamherdSpawner.GREATS)) {
            return true;
        }
        // Size limits in blocks. A target 1.4 wide and 3.5 tall is refused for its height, and the
        // 1.3 by 3.9 Dreamherd would fail the same way.
        return target.getBbWidth() > 1.6F || target.getBbHeight() > 3.0F;
    }

    /** The reel: a cord of particles, the cast and catch sounds, the prey carried in with no fall in it. */
    private static void draw(ServerLevel level, Player player, LivingEntity target) {
        // The cord starts 0.4 below the eye, roughly at hand height, and ends at the target's
        // mid-height.
        Vec3 from = player.getEyePosition().subtract(0.0, 0.4, 0.0);
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        // Two particles per block of cord, never fewer than 4 steps. A 10-block cord gives 20
        // steps and 21 particles, since the loop includes both ends.
        int steps = (int) Math.max(4.0, from.distanceTo(at) * 2.0);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(at, (double) i / steps);
            // The sine term makes the cord sag: no drop at the ends and a 0.3 drop at the middle
            // step.
            level.sendParticles(CORD, p.x, p.y - Math.sin(Math.PI * i / steps) * 0.3, p.z, 1,
                    0.0, 0.0, 0.0, 0.0);
        }
        // A null player argument plays the sound to everyone nearby, the user included.
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                DreamherdSounds.CAST.get(), SoundSource.PLAYERS, 1.2F, 1.2F);
        level.playSound(null, target.getX(), target.getY(0.5), target.getZ(),
                DreamherdSounds.CATCH.get(), SoundSource.PLAYERS, 1.0F, 1.2F);

        // carry it in: toward the player with a small hop, and clear its fall distance.
        Vec3 way = player.position().subtract(target.position());
        double flat = way.horizontalDistance();
        double carry = target.onGround() ? 4.9 : 7.4;  // airborne targets keep their speed longer
        // Speed aims to stop about 1.2 short of the player and is capped at 2.4. A grounded target
        // 10 blocks away gets (10 - 1.2) / 4.9 ≈ 1.80, and an airborne one (10 - 1.2) / 7.4 ≈
        // 1.19. Anything within 1.2 gets 0 and only hops.
        double speed = Math.min(2.4, Math.max(0.0, flat - 1.2) / carry);
        // The direction is normalised by the flat distance, and the hop of 0.42 grows by 0.06 per
        // block the player stands above the target. A target almost straight above or below gets
        // just the hop, which also avoids dividing by near zero.
        Vec3 v = flat > 1.0e-3
                ? new Vec3(way.x / flat * speed, 0.42 + Math.max(0.0, way.y) * 0.06, way.z / flat * speed)
                : new Vec3(0.0, 0.42, 0.0);
        // A ridden target is dismounted first, so the velocity applies to it rather than to its
        // mount.
        if (target.isPassenger()) target.stopRiding();
        target.setDeltaMovement(v);
        // These flags make the server send the new motion to clients. Player targets need that
        // because their movement is run by the client.
        target.hurtMarked = true;
        target.hasImpulse = true;
        // Clearing fall distance after the hop means neither the hop nor any fall already built up
        // hurts on landing.
        target.resetFallDistance();
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Returning true is what makes the game go on to call postHurtEnemy for this hit.
        return true;
    }

    /** A living target struck is made drowsy. */
    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.postHurtEnemy(stack, target, attacker);
        // Only on the server, and only if the hit did not kill, so kills are left alone.
        if (!target.level().isClientSide && target.isAlive()) {
            Drowsy.deepen(target, 160, 0);
        }
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        // Rules the crook out of enchanting.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Six translated lines: kind, held stats, two gifts, the price and italic lore, each in
        // its own colour.
        tooltip.add(Component.translatable("relic.binding.kind.artifact").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("item.binding.dreamherd_crook.held").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.binding.dreamherd_crook.gift1").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.dreamherd_crook.gift2").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.dreamherd_crook.price1").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.dreamherd_crook.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
