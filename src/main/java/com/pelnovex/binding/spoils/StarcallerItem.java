package com.pelnovex.binding.spoils;

import com.pelnovex.binding.item.ModBowItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Starcaller bow.
 * <p>
 * A critical shot below full charge, with the star power ready, looses an arrow tagged to call a star and spends
 * the power for its phase. A critical shot at full charge looses the {@link StarcallerCometEntity} instead: a
 * burning drift that burns through everything in its line, drops called stars as it passes, and lands as a
 * crater.
 */
public class StarcallerItem extends ModBowItem {
    /** Tag put on arrows that call a star. */
    public static final String CALLS = "binding_calls_a_star";

    /** Base damage handed to the bow. */
    public static final double DAMAGE = 2.0D;
    /** How many uses the bow holds. */
    public static final int USES = 1440;
    /** The rest of the first star phase. */
    public static final int REST = StarcallerPhases.REST[0];

    /** The charge phase at release, handed from {@link #releaseUsing} to the {@link #createProjectile} and
     * {@link #customArrow} calls it synchronously makes, kept per thread. */
    private static final ThreadLocal<Integer> LOOSING = ThreadLocal.withInitial(() -> 0);

    public StarcallerItem(Item.Properties properties) {
        super(properties, DAMAGE);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        super.onUseTick(level, entity, stack, remaining);
        // Only server players report their draw, as ticks drawn so far.
        if (entity instanceof ServerPlayer player)
            StarcallerPhases.drawing(player, getUseDuration(stack, entity) - remaining);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // The phase is only worked out on the server for players; everything else looses at phase 0.
        int phase = !level.isClientSide && entity instanceof Player player
                ? StarcallerPhases.phase(getUseDuration(stack, entity) - timeLeft, FirstdarkArms.starReady(player)) : 0;
        // The phase is set before the superclass call and always reset afterwards, even if that
        // call throws. Otherwise a stale phase could carry over to the next shot on this thread.
        LOOSING.set(phase);
        try {
            super.releaseUsing(stack, level, entity, timeLeft);
        } finally {
            LOOSING.set(0);
        }
    }

    @Override
    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo,
                                          boolean isCrit) {
        // Full charge, a critical shot and the star ready: spend the power and loose the comet.
        if (LOOSING.get() >= StarcallerPhases.AT.length && isCrit && shooter instanceof ServerPlayer player
                && FirstdarkArms.starReady(player)) {
            FirstdarkPowers.spend(player, "binding_starcaller_star",
                    StarcallerPhases.rest(StarcallerPhases.AT.length));
            level.playSound(null, shooter.getX(), shooter.getEyeY(), shooter.getZ(),
                    FirstdarkArmsSounds.COMET_LOOSE.get(), SoundSource.PLAYERS, 1.6F, 0.95F + level.random.nextFloat() * 0.1F);
            return StarcallerCometEntity.loose(level, shooter);
        }
        return super.createProjectile(level, shooter, weapon, ammo, isCrit);
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity,
                                   float inaccuracy, float angle, @Nullable LivingEntity target) {
        // The comet is loosed straight down the gaze, with no inaccuracy.
        if (projectile instanceof StarcallerCometEntity) {
            // The comet has no inaccuracy and its speed is scaled by SPEED. A velocity of 3 gives
            // 2.4 blocks per tick.
            projectile.shootFromRotation(shooter, shooter.getXRot(), shooter.getYRot() + angle, 0F,
                    velocity * StarcallerCometEntity.SPEED, 0F);
            return;
        }
        super.shootProjectile(shooter, projectile, index, velocity, inaccuracy, angle, target);
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectileStack, ItemStack weaponStack) {
        AbstractArrow shot = super.customArrow(arrow, projectileStack, weaponStack);
        // The phase is clamped to between 1 and AT.length - 1, so a release at phase 0 is recorded
        // as 1, and the top phase as the one below it.
        int phase = Math.max(1, Math.min(LOOSING.get(), StarcallerPhases.AT.length - 1));
        // The arrow is tagged and power spent only for a critical arrow owned by a server player
        // with the star ready. Any other arrow is left as it is.
        if (shot.isCritArrow() && shot.getOwner() instanceof ServerPlayer player && FirstdarkArms.starReady(player)) {
            shot.addTag(CALLS);
            shot.getPersistentData().putInt("binding_starcaller_phase", phase);
            FirstdarkPowers.spend(player, "binding_starcaller_star", StarcallerPhases.rest(phase));
        }
        return shot;
    }

    @Override
    public int getEnchantmentValue() {
        return 20;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return repair.is(SpoilsItems.firstdark());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        FirstdarkArmsText.tooltip("starcaller", tooltip);
    }
}
