/*
 * A sword whose held right-click drives the levity leap: use checks that a leap may start, begins
 * using the item and opens the leap. After that, each use tick, the release and the stop of the
 * hold go to LevityLeap for the server player and to LevityClient for the local player. LevityLeap
 * keeps its state per player from begin onward, and its rising, release and stopped return early
 * when no rising leap exists. The cooldowns that LevityLeap sets on a dive or a given-up leap make
 * use pass until they end.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.spoils.client.LevityClient;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * The levity sword. Hold right-click on the ground to rise; release to dive down and slam
 * (see {@link LevityLeap}). It has no sweep attack.
 */
public class LevityItem extends SwordItem {

    public LevityItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        // No sweep attack.
        return ability != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, ability);
    }

    @Override
    public boolean canDisableShield(ItemStack stack, ItemStack shield, LivingEntity entity,
            LivingEntity attacker) {
        // Returns true for any shield and attacker, so any hit with this sword can disable a
        // blocking shield.
        return true;
    }

    /** Starts the leap: main hand only, from the ground, and not while on cooldown. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // If any one of these holds, use passes and nothing starts. The cooldown check stops a new
        // leap during LevityLeap's REST (160) or GIVEN_UP_REST (50).
        if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown() || !player.onGround()
                || player.isPassenger() || player.isFallFlying()
                || player.getAbilities().flying || player.isSpectator()
                || player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.pass(stack);
        }
        player.startUsingItem(hand);
        // On a client, only the local player's own side acts; other players seen on that client
        // get no call.
        if (player instanceof ServerPlayer serverPlayer) {
            LevityLeap.begin(serverPlayer);
        } else if (level.isClientSide && player.isLocalPlayer()) {
            LevityClient.begin(player);
        }
        return InteractionResultHolder.consume(stack);
    }

    /** Held until let go; letting go is the dive. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Long enough that releasing, not running out of time, is what ends the hold.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUse) {
        // Ticks held is the full duration minus what remains; with remainingUse at 71990, the
        // client is given 10.
        if (entity instanceof ServerPlayer serverPlayer) {
            LevityLeap.rising(serverPlayer);
        } else if (level.isClientSide && entity instanceof Player player
                && player.isLocalPlayer()) {
            // The local player's side of the rise, given the ticks held so far.
            LevityClient.rise(player,
                    getUseDuration(stack, entity) - remainingUse);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // LevityLeap turns this into a dive only if at least 2 blocks were gained and the
            // player is off the ground; otherwise the leap is given up.
            LevityLeap.release(serverPlayer);
        } else if (level.isClientSide && entity instanceof Player player
                && player.isLocalPlayer()) {
            LevityClient.release(player);
        }
    }

    /**
     * Called when the hold stops; a leap still rising is given up.
     */
    @Override
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // LevityLeap.stopped acts only on a leap that is still rising, so a stop that comes
            // after a release changes nothing.
            LevityLeap.stopped(serverPlayer);
        } else if (entity.level().isClientSide && entity instanceof Player player
                && player.isLocalPlayer()) {
            LevityClient.stopped(player);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        FirstdarkArmsText.tooltip("levity", tooltip);
    }

    public static final float DAMAGE = 18.0F;

    public static final int LIFT = 20;

    public static final int LIFT_PLAYER = 10;

    public static final int LIFT_LEVEL = 3;

    public static final float DROP = 8.0F;

    public static final int REST = 50;
}
