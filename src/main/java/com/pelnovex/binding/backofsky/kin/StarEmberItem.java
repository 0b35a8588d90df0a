/*
 * Throws star-embers. A player's use spawns a ThrownStarEmber on the server, aimed along their
 * view, and spends one item. A dispenser goes through asProjectile instead, which builds one at
 * the dispenser's position.
 */
package com.pelnovex.binding.backofsky.kin;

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
 * The star-ember a hot starwretch drops. Thrown like a snowball (by hand or from a dispenser) it
 * becomes a {@link ThrownStarEmber}, which sets an ember light where it lands.
 */
public class StarEmberItem extends Item implements ProjectileItem {

	public StarEmberItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The pitch is 0.4 divided by a random 0.8 to 1.2, so roughly 0.33 to 0.5.
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
				SoundSource.PLAYERS, 0.5f, 0.4f / (level.getRandom().nextFloat() * 0.4f + 0.8f));
		// Only the server spawns the entity; the client just plays the sound and counts the use.
		if (!level.isClientSide) {
			ThrownStarEmber ember = new ThrownStarEmber(level, player);
			ember.setItem(stack);
			// No extra pitch offset, speed 1.5, spread 1.0.
			ember.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, 1.5f, 1.0f);
			level.addFreshEntity(ember);
		}
		player.awardStat(Stats.ITEM_USED.get(this));
		// consume leaves a creative player's stack whole.
		stack.consume(1, player);
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	@Override
	public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
		// The direction goes unused here; the ProjectileItem dispense path gives the velocity
		// after this returns.
		ThrownStarEmber ember = new ThrownStarEmber(level, pos.x(), pos.y(), pos.z());
		ember.setItem(stack);
		return ember;
	}
}
