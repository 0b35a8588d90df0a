package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;

/**
 * The carillon's clapper: a melee weapon that tolls when it lands a full-charge strike.
 *
 * <p>The toll is decided by {@link Player#getAttackStrengthScale} when the attack starts, so the player must wait for
 * the attack to recharge; a partial swing deals its damage with no toll.
 *
 * <p>On a full-charge hit:
 * <ul>
 *   <li>Roll {@link TollWave} from the target.</li>
 *   <li>Play the clapper sound at the target.</li>
 *   <li>Deepen Drowsy on the wielder (8s, with 2s of sleep).</li>
 *   <li>Spawn a wide, soft shake around the target.</li>
 * </ul>
 * The clapper cannot sweep.
 */
public class ClapperItem extends SwordItem {

    public static final double DAMAGE = 10.0;
    public static final double SPEED = 0.9;
    public static final int USES = 1600;
    public static final int ENCHANTABILITY = 16;

    public static final float RING_REACH = 6.0F;
    public static final float RING_SPEED = 0.45F;
    public static final float RING_BLOW = 6.0F;
    /**
     * At 20 ticks per second, 160 ticks is 8s of Drowsy and 40 ticks is 2s of sleep.
     */
    public static final int DROWSY_TICKS = 160;
    public static final int SLEEP_TICKS = 40;

    /**
     * The tier adds no damage, so all bonus damage comes from createAttributes.
     */
    public static final Tier TIER = new SimpleTier(
            BlockTags.INCORRECT_FOR_IRON_TOOL,
            USES, 1.0F, 0.0F, ENCHANTABILITY,
            () -> Ingredient.of(Items.BONE_BLOCK));

    /**
     * Game tick at which each player began a full-charge attack; consumed when the hit lands.
     */
    private static final Map<UUID, Long> FULL = new HashMap<>();

    public ClapperItem(Properties properties) {
        super(TIER, properties);
    }

    public static ItemAttributeModifiers createAttributes() {
        // Player base damage 1 + tier bonus 0 + 9 gives DAMAGE 10; base speed 4.0 - 3.1 gives
        // SPEED 0.9.
        return SwordItem.createAttributes(TIER, 9, -3.1F);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only server-side player attacks can toll; mobs wielding the clapper just deal damage.
        if (attacker instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            Long at = FULL.remove(player.getUUID());
            // A latch is consumed whether or not it matches, so a swing that started on an earlier
            // tick and missed can never toll on a later hit.
            if (at != null && at == level.getGameTime()) {
                toll(level, player, target);
            }
        }
        return true;
    }

    /**
     * Run the carillon toll around the struck mob.
     */
    public static void toll(ServerLevel level, ServerPlayer player, LivingEntity struck) {
        TollWave.rollFrom(level, player, struck, RING_REACH, RING_SPEED, RING_BLOW);
        // Pitch varies between 0.95 and 1.05 so repeated tolls do not sound identical.
        level.playSound(null, struck.getX(), struck.getY() + 0.5, struck.getZ(),
                CarillonSounds.CLAPPER.get(), SoundSource.PLAYERS,
                1.6F, 0.95F + level.random.nextFloat() * 0.1F);
        // The wielder pays with drowsiness and a brief sleep.
        Drowsy.deepen(player, DROWSY_TICKS, SLEEP_TICKS);
        CarillonShake.around(level, struck.position(), 6.0, 0.25F, 5);
    }

    /**
     * Latch full-charge swings so that {@link #hurtEnemy} can apply the toll.
     */
    static void onAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        Player player = event.getEntity();
        // FULL is only written on the server, so client attack events are ignored.
        if (player.level().isClientSide) return;
        if (!(player.getMainHandItem().getItem() instanceof ClapperItem)) return;
        // Partial swings clear any earlier latch, so only a swing that is itself at least 95%
        // charged can toll.
        if (player.getAttackStrengthScale(0.5F) >= 0.95F) {
            FULL.put(player.getUUID(), player.level().getGameTime());
        } else {
            FULL.remove(player.getUUID());
        }
    }

    /** Drops any latched swing of the given player. */
    static void forget(UUID player) {
        // Otherwise an entry stays until that player's next attack or hit.
        FULL.remove(player);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility action) {
        // No sweep attack.
        if (action == net.neoforged.neoforge.common.ItemAbilities.SWORD_SWEEP) return false;
        return super.canPerformAction(stack, action);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<net.minecraft.network.chat.Component> tip,
            TooltipFlag flag) {
        tip.add(net.minecraft.network.chat.Component.translatable("item.binding.carillon_clapper.gift1")
                .withStyle(net.minecraft.ChatFormatting.BLUE));
        tip.add(net.minecraft.network.chat.Component.translatable("item.binding.carillon_clapper.gift2")
                .withStyle(net.minecraft.ChatFormatting.BLUE));
        tip.add(net.minecraft.network.chat.Component.translatable("item.binding.carillon_clapper.price1")
                .withStyle(net.minecraft.ChatFormatting.RED));
        tip.add(net.minecraft.network.chat.Component.translatable("item.binding.carillon_clapper.lore")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY,
                        net.minecraft.ChatFormatting.ITALIC));
    }
}
