package com.pelnovex.binding.spoils;

import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * Undertow, the Fathom blade, drawn back and thrown like a trident. Released after a full draw it
 * flies as an {@link UndertowEntity}, which opens a whirlpool where it strikes and comes home to its
 * thrower; the shaft leaves the hand while it flies (a creative thrower keeps it).
 */
public class UndertowItem extends TridentItem {

    public static final double DAMAGE = 9.0;
    public static final double SPEED = 1.1;
    public static final double REACH_BONUS = 0.0;
    /** Ticks of draw before a release throws. */
    public static final int DRAW = 10;

    public static ItemAttributeModifiers createAttributes() {
        return SpoilsItems.weapon(DAMAGE, SPEED, REACH_BONUS);
    }

    public UndertowItem(Properties properties) {
        super(properties);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        if (!(user instanceof Player player)) return;
        if (getUseDuration(stack, user) - remaining < DRAW) return;
        if (!level.isClientSide) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            UndertowEntity shaft = new UndertowEntity(level, player, stack);
            shaft.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.5F, 1.0F);
            if (player.hasInfiniteMaterials()) {
                shaft.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
            level.addFreshEntity(shaft);
            level.playSound(null, shaft, SpoilsSounds.UNDERTOW_THROW.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            if (!player.hasInfiniteMaterials()) {
                player.getInventory().removeItem(stack);
            }
        }
        player.awardStat(Stats.ITEM_USED.get(this));
    }
}
