/*
 * Implements limb loss for players: random or chosen severing, reattachment, and the penalties
 * that follow from the limbs that remain. The static methods sever and restore limbs through
 * Limbs, spawn the dropped head or limb entity, and recompute attribute modifiers via
 * updateModifiers. The event handlers read the same Limbs state every tick or interaction to force
 * crawling, bleed arm stumps, run the headless death countdown, and refuse actions that need a
 * hand or a mouth. Modifiers are transient and are reapplied every 10 ticks, so they stay in line
 * with the current limb state.
 */
package com.pelnovex.binding.blood;

import com.pelnovex.binding.entity.SeveredHeadEntity;
import com.pelnovex.binding.entity.SeveredLimbEntity;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The mechanics of severance: cutting, reattaching and the gameplay penalties of each limb. */
public class Severing {

    /**
     * Damage type dealt when the headless countdown in onPlayerTick reaches zero.
     */
    public static final ResourceKey<DamageType> HEADLESS =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "headless"));

    /** Ticks between bleed damage from a single open arm stump. */
    private static final int STUMP_BLEED_TICKS = 7 * 20;

    /**
     * Modifier ids, one per penalty, so setModifier can find and replace the existing modifier
     * instead of stacking a new one.
     */
    private static final ResourceLocation LEG_SPEED = id("missing_leg_speed");
    private static final ResourceLocation LEG_JUMP = id("missing_leg_jump");
    private static final ResourceLocation ARMLESS_ATTACK = id("armless_attack");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    /** Severs a randomly chosen remaining limb, with the head being rarer. */
    public static void severRandom(ServerPlayer victim, @Nullable LivingEntity attacker) {
        // Weighted pick among the limbs still attached: each arm and leg weighs 3 and the head 2.
        // With all five limbs, total is 14, so the head is chosen with chance 2/14.
        int total = 0;
        int[] weights = new int[Limb.values().length];
        for (Limb limb : Limb.values()) {
            if (Limbs.has(victim, limb)) {
                weights[limb.ordinal()] = limb == Limb.HEAD ? 2 : 3;
                total += weights[limb.ordinal()];
            }
        }
        // Nothing left to sever.
        if (total == 0) {
            return;
        }
        // Walk the limbs subtracting weights; the first limb that drives roll below zero is the
        // one hit. Limbs already gone have weight 0, so they can never be chosen.
        int roll = victim.getRandom().nextInt(total);
        for (Limb limb : Limb.values()) {
            roll -= weights[limb.ordinal()];
            if (roll < 0) {
                sever(victim, limb, attacker);
                return;
            }
        }
    }

    /** Severs one limb: lifeblood bursts out, a part remains to be retrieved and be reattached. */
    public static void sever(ServerPlayer victim, Limb limb, @Nullable LivingEntity attacker) {
        // Severing an absent limb is a no-op, so repeated calls cannot spawn duplicate parts.
        if (!Limbs.has(victim, limb)) {
            return;
        }
        ServerLevel level = victim.serverLevel();
        Vec3 at = limbPosition(victim, limb);

        Limbs.remove(victim, limb);
        // The head spills more blood, 110 particles against 60 for an arm or leg.
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z,
                limb == Limb.HEAD ? 110 : 60, 0.12, 0.12, 0.12, 0.4);
        level.playSound(null, at.x, at.y, at.z, ModSounds.SEVER.get(), SoundSource.PLAYERS, 1.3F, 0.9F + victim.getRandom().nextFloat() * 0.2F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.BLOOD_BURST.get(), SoundSource.PLAYERS, 0.6F, 1.3F);

        Component part = Component.translatable(limb.nameKey());
        victim.displayClientMessage(Component.translatable("message.binding.limb_lost", part)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);

        // Only another player who made the cut gets the action-bar notice.
        if (attacker instanceof Player cutter && cutter != victim) {
            cutter.displayClientMessage(Component.translatable("message.binding.limb_taken", victim.getDisplayName(), part)
                    .withStyle(ChatFormatting.DARK_RED), true);
        }

        switch (limb) {
            case HEAD -> {
                level.addFreshEntity(SeveredHeadEntity.cutFrom(victim));
                victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, true, false, false));
                // Title timing in ticks: 5 fade-in, 60 shown, 20 fade-out. The subtitle is sent
                // before the title so it is in place when the title text is displayed.
                victim.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                victim.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.translatable("message.binding.headless.subtitle").withStyle(ChatFormatting.GRAY)));
                victim.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable("message.binding.headless.title").withStyle(ChatFormatting.DARK_RED)));
            }
            case LEFT_LEG, RIGHT_LEG -> {
                level.addFreshEntity(SeveredLimbEntity.cutFrom(victim, limb, at));
                // Limbs.remove has already run, so zero here means the leg just cut was the last
                // one.
                if (Limbs.legs(victim) == 0) {
                    victim.setForcedPose(Pose.SWIMMING);
                    victim.displayClientMessage(Component.translatable("message.binding.no_legs")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                }
            }
            case LEFT_ARM, RIGHT_ARM -> {
                level.addFreshEntity(SeveredLimbEntity.cutFrom(victim, limb, at));
                if (Limbs.arms(victim) == 0) {
                    victim.displayClientMessage(Component.translatable("message.binding.no_arms")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                }
            }
        }
        // Recompute speed, jump and attack penalties for the new limb count.
        updateModifiers(victim);
    }

    /** Reattaches a severed head. */
    public static void reattachHead(ServerPlayer player, SeveredHeadEntity head) {
        Limbs.restoreHead(player);
        head.discard();
        // Clears the blindness at once, without waiting for the effect reapplied while headless to
        // run out.
        player.removeEffect(MobEffects.BLINDNESS);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.REATTACH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getEyeY() - 0.2, player.getZ(), 30, 0.2, 0.1, 0.2, 0.15);
        player.displayClientMessage(Component.translatable("message.binding.head_back")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
    }

    /** Reattaches a severed arm or leg. */
    public static void reattachLimb(ServerPlayer player, Limb limb, SeveredLimbEntity part) {
        Limbs.restore(player, limb);
        part.discard();

        ServerLevel level = player.serverLevel();
        Vec3 at = limbPosition(player, limb);
        level.playSound(null, at.x, at.y, at.z, ModSounds.REATTACH.get(), SoundSource.PLAYERS, 1.0F, 1.15F);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z, 24, 0.15, 0.15, 0.15, 0.12);

        // Once a leg is back, the forced crawl pose is lifted right away instead of on the next
        // tick.
        if (limb.isLeg() && Limbs.legs(player) > 0 && player.getForcedPose() == Pose.SWIMMING) {
            player.setForcedPose(null);
        }
        updateModifiers(player);
        player.displayClientMessage(Component.translatable("message.binding.limb_back", Component.translatable(limb.nameKey()))
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
    }

    /** Where the given limb sits on the body, in world coordinates. */
    public static Vec3 limbPosition(Player player, Limb limb) {
        // Converts body yaw to radians and derives the horizontal forward vector (-sin, cos) and
        // the left vector (cos, sin). At yaw 0, forward is +Z and left is +X, so the right arm
        // sits 0.37 toward -X, 1.15 above the feet.
        float yaw = player.yBodyRot * (float) (Math.PI / 180.0);
        double fX = -Mth.sin(yaw); // body forward
        double fZ = Mth.cos(yaw);
        double lX = fZ; // body left
        double lZ = -fX;
        return switch (limb) {
            case HEAD -> new Vec3(player.getX(), player.getEyeY() - 0.2, player.getZ());
            case RIGHT_ARM -> new Vec3(player.getX() - lX * 0.37, player.getY() + 1.15, player.getZ() - lZ * 0.37);
            case LEFT_ARM -> new Vec3(player.getX() + lX * 0.37, player.getY() + 1.15, player.getZ() + lZ * 0.37);
            case RIGHT_LEG -> new Vec3(player.getX() - lX * 0.12, player.getY() + 0.5, player.getZ() - lZ * 0.12);
            case LEFT_LEG -> new Vec3(player.getX() + lX * 0.12, player.getY() + 0.5, player.getZ() + lZ * 0.12);
        };
    }

    /* ------------------------------------------------------------------------------------------------------------
     * Ticking, bleeding, attribute penalties
     * ------------------------------------------------------------------------------------------------------------ */

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on both sides, so client and server force the same crawl pose.
        Player player = event.getEntity();

        // no legs -> no walking: the body crawls
        if (Limbs.legs(player) == 0 && !player.isSleeping() && !player.isPassenger() && !player.isFallFlying()) {
            // Sleeping, riding and elytra flight keep their own poses. In every other case without
            // legs the body crawls.
            if (player.getForcedPose() != Pose.SWIMMING) {
                player.setForcedPose(Pose.SWIMMING);
            }
        } else if (player.getForcedPose() == Pose.SWIMMING) {
            player.setForcedPose(null);
        }

        // Everything after this is server-only and skipped for dead players.
        if (!(player instanceof ServerPlayer server) || !server.isAlive()) {
            return;
        }
        if (server.tickCount % 10 == 0) {
            updateModifiers(server); // also, self-heal if the modifiers were stripped some other way
        }
        // Whole bodies need none of the bleeding or headless handling. This check comes after the
        // modifier refresh so stale penalties still get cleared.
        if (Limbs.missing(server) == 0) {
            return;
        }

        ServerLevel level = server.serverLevel();

        // fewer than two legs cripples sprinting
        if (Limbs.legs(server) < 2 && server.isSprinting()) {
            server.setSprinting(false);
        }

        // each missing arm bleeds: one point of damage per 7 s per stump
        int leaking = 2 - Limbs.arms(server);
        // The interval shrinks as stumps add up. One stump gives 140 / 1 = 140 ticks between hits;
        // two stumps give 140 / 2 = 70 ticks.
        if (leaking > 0 && server.tickCount % (STUMP_BLEED_TICKS / leaking) == 0) {
            server.hurt(Harvesting.damage(level, Harvesting.BLEEDING, null), 1.0F);
        }

        if (Limbs.isHeadless(server)) {
            if (server.tickCount % 10 == 0) {
                // A 40-tick blindness renewed every 10 ticks never lapses while headless.
                server.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, true, false, false));
            }
            // The countdown only runs while positive; a value of 0 leaves the player headless with
            // no timer.
            int countdown = Limbs.headless(server);
            if (countdown > 0) {
                server.setData(ModAttachments.HEADLESS, --countdown);
                // The countdown is synced every 100 ticks rather than every tick.
                if (countdown % 100 == 0) {
                    Organs.sync(server);
                }
                if (countdown == 0) {
                    // The headless blow uses Float.MAX_VALUE to be lethal unless something
                    // prevents the death.
                    server.hurt(Harvesting.damage(level, HEADLESS, null), Float.MAX_VALUE);
                    if (server.isAlive()) { // survived the blow: the clock restarts
                        server.setData(ModAttachments.HEADLESS, 20 * 10);
                    }
                }
            }
        }
    }

    /**
     * The multipliers act on the total value. One leg halves speed (-0.5); no legs gives -0.3 on
     * top of the crawl pose. Losing either leg cuts jump by 45%, and only losing both arms cuts
     * attack damage by 65%.
     */
    private static void updateModifiers(ServerPlayer player) {
        int legs = Limbs.legs(player);
        int arms = Limbs.arms(player);
        setModifier(player, Attributes.MOVEMENT_SPEED, LEG_SPEED, legs == 2 ? 0.0 : legs == 1 ? -0.5 : -0.3);
        setModifier(player, Attributes.JUMP_STRENGTH, LEG_JUMP, legs == 2 ? 0.0 : -0.45);
        setModifier(player, Attributes.ATTACK_DAMAGE, ARMLESS_ATTACK, arms == 0 ? -0.65 : 0.0);
    }

    /**
     * Skips the update when a modifier with the same amount exists, and otherwise replaces it. An
     * amount of 0 removes the modifier instead of adding a zero one. Attributes the player lacks
     * are ignored.
     */
    static void setModifier(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        if (current != null && current.amount() == amount) {
            return;
        }
        if (current != null) {
            instance.removeModifier(id);
        }
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @SubscribeEvent
    public void onJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player && Limbs.legs(player) == 0) {
            Vec3 motion = player.getDeltaMovement();
            // Caps vertical velocity at zero, so a legless player cannot rise but still falls.
            player.setDeltaMovement(motion.x, Math.min(motion.y, 0.0), motion.z); // kill the jump, keep falling
        }
    }

    /**
     * Lowest priority lets this cap apply to the speed left by every earlier listener.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (Limbs.arms(event.getEntity()) == 0) {
            event.setNewSpeed(Math.min(event.getNewSpeed(), 0.5F));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        // Blocks that need the proper tool drop nothing for an armless player; others harvest
        // normally.
        if (Limbs.arms(event.getEntity()) == 0 && event.getTargetBlock().requiresCorrectToolForDrops()) {
            event.setCanHarvest(false);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        boolean food = isFoodOrDrink(event.getItemStack());

        // The missing-hand check comes first, so an armless player gets the no-hands message for
        // food too. Food is refused when headless.
        if (handMissing(player, event.getHand())) {
            refuse(event, player, Limbs.arms(player) == 0 ? "message.binding.no_hands" : "message.binding.no_hand");
        } else if (food && Limbs.isHeadless(player)) {
            refuse(event, player, "message.binding.no_mouth");
        } else if (!food && Limbs.arms(player) == 0) {
            refuse(event, player, "message.binding.no_hands");
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Denies only the item's use; the block itself can still be used.
        if (cannotHold(event.getEntity(), event.getHand(), event.getItemStack())) {
            event.setUseItem(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // cancel the item use, but let vanilla keep interacting with the block:
        if (event.getUsePhase() == UseItemOnBlockEvent.UsePhase.BLOCK && event.getPlayer() != null
                && cannotHold(event.getPlayer(), event.getHand(), event.getItemStack())) {
            // Same rule at the item-on-block phase: the item is skipped and vanilla block
            // interaction proceeds.
            event.cancelWithResult(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION);
        }
    }

    @SubscribeEvent
    public void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // Interactions with severed head and limb entities are never refused here, whatever the
        // hand holds.
        boolean bodyPart = event.getTarget() instanceof SeveredHeadEntity || event.getTarget() instanceof SeveredLimbEntity;
        if (!bodyPart && cannotHold(player, event.getHand(), event.getItemStack())) {
            refuse(event, player, Limbs.arms(player) == 0 ? "message.binding.no_hands" : "message.binding.no_hand");
        }
    }

    /** The stack can't be held if its hand is gone, or if both arms are gone and it isn't food or drink. */
    private static boolean cannotHold(Player player, InteractionHand hand, ItemStack stack) {
        // An empty hand holds nothing, so it is never refused.
        if (stack.isEmpty()) {
            return false;
        }
        return handMissing(player, hand) || (Limbs.arms(player) == 0 && !isFoodOrDrink(stack));
    }

    public static boolean handMissing(Player player, InteractionHand hand) {
        // Maps the hand to a side through the main arm. For a left-handed player, MAIN_HAND checks
        // LEFT_ARM and OFF_HAND checks RIGHT_ARM.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        return !Limbs.has(player, arm == HumanoidArm.RIGHT ? Limb.RIGHT_ARM : Limb.LEFT_ARM);
    }

    @SubscribeEvent
    public void onStartUsing(LivingEntityUseItemEvent.Start event) {
        // no head, no mouth to eat or drink with
        if (event.getEntity() instanceof Player player
                && Limbs.isHeadless(player) && isFoodOrDrink(event.getItem())) {
            // Cancelling at the start stops the eat or drink animation before it begins.
            event.setCanceled(true);
        }
    }

    private static void refuse(PlayerInteractEvent event, Player player, String key) {
        // Only these two event types are cancelled with FAIL; other events passed in just get the
        // message.
        if (event instanceof PlayerInteractEvent.RightClickItem click) {
            click.setCanceled(true);
            click.setCancellationResult(InteractionResult.FAIL);
        } else if (event instanceof PlayerInteractEvent.EntityInteract interact) {
            interact.setCanceled(true);
            interact.setCancellationResult(InteractionResult.FAIL);
        }
        // The message goes out only from the server side, while cancellation above happens on both
        // sides.
        if (!player.level().isClientSide) {
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    public static boolean isFoodOrDrink(ItemStack stack) {
        // Food is anything with a FOOD component; drinks are recognised by their DRINK use
        // animation.
        return stack.has(DataComponents.FOOD) || stack.getUseAnimation() == UseAnim.DRINK;
    }

    /** Players without arms can't craft. */
    public static boolean canCraft(@Nullable Entity entity) {
        // Non-player entities, including null, may always craft.
        return !(entity instanceof Player player) || Limbs.arms(player) > 0;
    }
}
