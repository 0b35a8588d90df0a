package com.pelnovex.binding.spoils;

import com.pelnovex.binding.oldone.yog.YogBody;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;

/**
 * Who the Spoils may harm. Never creative or spectating players, nor the attacker's own pets.
 * Other players, and pets hit indirectly, count only when struck directly or during an ongoing
 * fight.
 */
public final class SpoilsHarm {

    /** How long, in ticks (5 seconds), after the last blow traded two creatures count as fighting. */
    private static final int FIGHTING = 100;

    private SpoilsHarm() {
    }

    /**
     * Whether {@code by} may harm {@code target}. {@code by} is {@code null} for harm with no living
     * source; {@code struck} is the entity the blow hit directly.
     */
    public static boolean fair(@Nullable LivingEntity by, LivingEntity target, @Nullable Entity struck) {
        // The target's own state rules it out first, whoever the attacker is.
        if (!target.isAlive() || target == by || target.isSpectator() || !target.isAttackable()) {
            return false;
        }
        if (target instanceof Player player && player.isCreative()) {
            return false;
        }

        UUID keeper = keeperOf(target);

        // Harm with no living source never reaches players or anyone's pets.
        if (by == null) {
            // With no attacker, only unowned creatures that aren't players are fair.
            return !(target instanceof Player) && keeper == null;
        }

        if (keeper != null) {
            if (by.getUUID().equals(keeper)) {
                return false; // never the attacker's own pets
            }
            // When the pet is the entity struck, or a fight with it is ongoing, ownership does not
            // protect it from others.
            if (target != struck && !fighting(by, target)) {
                // A pet hit indirectly outside a fight is fair only if its owner would be.
                Player owner = by.level().getPlayerByUUID(keeper);
                // An owner not found in the attacker's level leaves the pet unharmable by indirect
                // blows.
                if (owner == null || owner == by) {
                    return false;
                }
                // The recursion is one level deep, because the owner is a player and has no
                // keeper. It returns true only if the owner was the struck entity or is fighting
                // the attacker.
                return fair(by, owner, struck);
            }
            return true; // struck directly, or already fighting
        }

        if (target instanceof Player player) {
            if (!(by instanceof Player attacker) || !attacker.canHarmPlayer(player)) {
                return false; // only a player allowed to harm this one
            }
            // and then only by a direct hit or during an ongoing fight
            return target == struck || fighting(by, target);
        }

        return true; // unowned creatures are always fair
    }

    /** The owner of a tamed creature, or {@code null} if it has none. */
    @Nullable
    private static UUID keeperOf(LivingEntity target) {
        return target instanceof OwnableEntity pet ? pet.getOwnerUUID() : null;
    }

    /**
     * Whether {@code by} hurt {@code target}, or was hurt by it, within the last {@link #FIGHTING}
     * ticks, going by {@code by}'s own records and clock.
     */
    private static boolean fighting(LivingEntity by, LivingEntity target) {
        // && binds tighter than ||, so each line is one complete check. For example, at tickCount
        // 500 with a last blow at 420, the gap is 80, which is under 100, so they are fighting.
        return by.getLastHurtMob() == target && by.tickCount - by.getLastHurtMobTimestamp() < FIGHTING
                || by.getLastHurtByMob() == target && by.tickCount - by.getLastHurtByMobTimestamp() < FIGHTING;
    }

    /** Whether {@code entity} counts as immovable: bosses and Yog's body. */
    public static boolean immovable(Entity entity) {
        // Entities in the BOSSES tag, and every YogBody, are treated as immovable.
        return entity.getType().is(Tags.EntityTypes.BOSSES) || entity instanceof YogBody;
    }
}
