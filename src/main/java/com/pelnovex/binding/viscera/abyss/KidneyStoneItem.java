package com.pelnovex.binding.viscera.abyss;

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
 * A kidney stone, as the Stonebearer hurls them. Thrown by hand or fired from a dispenser it
 * becomes a {@link KidneyStoneEntity}, which shatters where it lands and cuts whoever stands near.
 */
public class KidneyStoneItem extends Item implements ProjectileItem {

    public KidneyStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
                SoundSource.PLAYERS, 0.5F, 0.3F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        if (!level.isClientSide) {
            KidneyStoneEntity stone = new KidneyStoneEntity(level, player);
            stone.setItem(stack);
            // A heavy stone: thrown a little slower than a snowball.
            stone.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.2F, 1.0F);
            level.addFreshEntity(stone);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
        KidneyStoneEntity stone = new KidneyStoneEntity(level, pos.x(), pos.y(), pos.z());
        stone.setItem(stack);
        return stone;
    }
}
