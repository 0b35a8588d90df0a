package com.pelnovex.binding.item;

import com.pelnovex.binding.entity.TentacleHookEntity;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Tentacle Grapple. Use throws a {@link TentacleHookEntity} where the player looks; using it
 * again while the hook is out wrenches the hook back. Each throw wears the grapple by one.
 */
public class TentacleGrappleItem extends Item {

    /** Speed the tip leaves the hand at, in blocks a tick. */
    private static final float SPEED = 2.2F;

    public TentacleGrappleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        TentacleHookEntity out = TentacleHookEntity.of(player);
        if (!level.isClientSide) {
            if (out != null) {
                out.retract();
            } else {
                TentacleHookEntity hook = new TentacleHookEntity(level, player);
                hook.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, SPEED, 0.5F);
                level.addFreshEntity(hook);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.GRAPPLE_FIRE.get(),
                        SoundSource.PLAYERS, 0.9F, 0.9F + level.random.nextFloat() * 0.2F);
                stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            }
        }
        player.getCooldowns().addCooldown(this, 6);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
