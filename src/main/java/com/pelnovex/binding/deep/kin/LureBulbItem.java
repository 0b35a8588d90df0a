/*
 * Launches a LureBulbEntity along the player's view when the bulb is used, with a throw sound and
 * one item spent. asProjectile instead builds one at a given position for a dispenser, which
 * supplies the aim and power itself.
 */
package com.pelnovex.binding.deep.kin;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.level.Level;

/**
 * The lure bulb. Thrown like a snowball, by hand or from a dispenser, it
 * becomes a {@link LureBulbEntity}, which comes to rest where it lands, glows and chimes.
 */
public class LureBulbItem extends Item implements ProjectileItem {

    public LureBulbItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The random roll r in 0 to 1 gives pitch 0.4 / (0.8 + 0.4r), from 0.5 down to about 0.33.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
                SoundSource.PLAYERS, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        // The entity exists only once the server adds it, so the client makes none here and just
        // mirrors the stack change.
        if (!level.isClientSide) {
            LureBulbEntity thrown = new LureBulbEntity(level, player);
            thrown.setItem(stack);
            thrown.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            level.addFreshEntity(thrown);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        // consume leaves the stack whole for a player with infinite materials, such as in
        // creative.
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
        // The direction is not used here; the caller sets the motion after this returns.
        LureBulbEntity thrown = new LureBulbEntity(level, pos.x(), pos.y(), pos.z());
        thrown.setItem(stack);
        return thrown;
    }
}
