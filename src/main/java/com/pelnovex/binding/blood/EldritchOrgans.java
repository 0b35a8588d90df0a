/*
 * Applies the benefits of eldritch organs. Every 10th tick the tick handler first sets the
 * max-health and speed modifiers, so they are also removed once no eldritch organs remain. If any
 * eldritch organ remains, it then heals, feeds, and strips blindness, darkness, poison, wither and
 * hunger. The `Applicable` handler blocks the same effects from being added at all, with the same
 * exceptions for sun-blinding and noose wither. Eldritch lungs let the player breathe anywhere.
 * `setModifier` keys each modifier by a fixed id, so repeated ticks replace rather than stack.
 */
package com.pelnovex.binding.blood;

import com.pelnovex.binding.relic.CultRelics;
import com.pelnovex.binding.relic.EndRelics;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * What eldritch organs grant:
 * eldritch eye   - blindness and darkness are kept away while the head remains
 * eldritch heart - extra max health and slow healing
 * eldritch lungs - breathing everywhere, faster movement
 * eldritch liver - immunity to hunger and occasional nourishment
 * eldritch kidney- immunity to poison and wither
 */
public class EldritchOrgans {

    /**
     * Fixed ids mean each attribute carries at most one of these modifiers, and `setModifier` can
     * find and replace it.
     */
    private static final ResourceLocation HEART_HEALTH = ResourceLocation.fromNamespaceAndPath("binding", "eldritch_heart");
    private static final ResourceLocation LUNG_SPEED = ResourceLocation.fromNamespaceAndPath("binding", "eldritch_lungs");

    /** True while the player has an eldritch eye and still has a head. */
    public static boolean seesInTheDark(Player player) {
        return Organs.eldritchCount(player, Organ.Kind.EYE) > 0 && !Limbs.isHeadless(player);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // The tick handler runs only every 10th tick; the 80- and 300-tick checks below still fire
        // because both are multiples of 10.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.tickCount % 10 != 0) {
            return;
        }
        int heart = Organs.eldritchCount(player, Organ.Kind.HEART);
        int lung = Organs.eldritchCount(player, Organ.Kind.LUNG);

        // The heart gives a flat +4 max health whatever the count, while lungs give 0.08 of base
        // speed each, so two lungs add 16%. The health modifier is permanent and the speed
        // modifier transient.
        setModifier(player, Attributes.MAX_HEALTH, HEART_HEALTH,
                heart > 0 ? 4.0 : 0.0, AttributeModifier.Operation.ADD_VALUE, true);
        setModifier(player, Attributes.MOVEMENT_SPEED, LUNG_SPEED,
                0.08 * lung, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, false);

        // This return comes after the modifiers are set, so losing the last eldritch organ still
        // zeroes them out.
        if (Organs.eldritch(player) == 0) {
            return;
        }
        if (heart > 0 && player.tickCount % 80 == 0 && player.getHealth() < player.getMaxHealth()) {
            // Heals 1 health every 80 ticks, and only below max health.
            player.heal(1.0f);
        }
        if (Organs.eldritchCount(player, Organ.Kind.LIVER) > 0 && player.tickCount % 300 == 0) {
            // Adds one food point and no saturation every 300 ticks.
            player.getFoodData().eat(1, 0.0f);
        }
        if (seesInTheDark(player)) {
            // Blindness from sun-blinding is kept; darkness is always lifted.
            if (!EndRelics.sunBlinded(player)) {
                player.removeEffect(MobEffects.BLINDNESS);
            }
            player.removeEffect(MobEffects.DARKNESS);
        }
        if (Organs.eldritchCount(player, Organ.Kind.KIDNEY) > 0) {
            player.removeEffect(MobEffects.POISON);
            if (!CultRelics.inNoose(player)) {
                player.removeEffect(MobEffects.WITHER);
            }
        }
        if (Organs.eldritchCount(player, Organ.Kind.LIVER) > 0) {
            player.removeEffect(MobEffects.HUNGER);
        }
    }

    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player) || Organs.eldritch(player) == 0) {
            return;
        }
        // Since && binds tighter than ||, the expression reads as follows. Blindness is blocked
        // unless sun-blinded, and darkness always, when the player sees in the dark. Poison is
        // blocked outright, and wither unless it is noose wither, when the player has an eldritch
        // kidney. Hunger is blocked when the player has an eldritch liver.
        MobEffect effect = event.getEffectInstance().getEffect().value();
        boolean blocked =
                (effect == MobEffects.BLINDNESS.value() && !EndRelics.sunBlinded(player)
                        || effect == MobEffects.DARKNESS.value()) && seesInTheDark(player)
                || (effect == MobEffects.POISON.value()
                        || effect == MobEffects.WITHER.value()
                        && !CultRelics.noosesWither(event.getEffectInstance()))
                        && Organs.eldritchCount(player, Organ.Kind.KIDNEY) > 0
                || effect == MobEffects.HUNGER.value() && Organs.eldritchCount(player, Organ.Kind.LIVER) > 0;
        if (blocked) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        if (event.getEntity() instanceof Player player
                && Organs.eldritchCount(player, Organ.Kind.LUNG) > 0) {
            // A single eldritch lung is enough to make breathing succeed in any medium.
            event.setCanBreathe(true);
        }
    }

    /** Idempotent: only touches the attribute when the value actually changed. */
    private static void setModifier(Player player, Holder<Attribute> attribute,
            ResourceLocation id, double amount, AttributeModifier.Operation operation, boolean permanent) {
        // If the player lacks the attribute, nothing is changed.
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // An unchanged amount returns early, so a steady organ count causes no attribute churn;
        // for example, two lungs give 0.16 on every pass.
        if (current != null && current.amount() == amount) {
            return;
        }
        if (current != null) {
            instance.removeModifier(id);
        }
        // A zero amount only removes the modifier. For max health, current health is then clamped,
        // so a player at 24 of 24 who loses the heart drops to 20 of 20.
        if (amount == 0.0) {
            if (attribute == Attributes.MAX_HEALTH && player.getHealth() > player.getMaxHealth()) {
                player.setHealth(player.getMaxHealth());
            }
            return;
        }
        AttributeModifier modifier = new AttributeModifier(id, amount, operation);
        if (permanent) {
            instance.addPermanentModifier(modifier);
        } else {
            instance.addTransientModifier(modifier);
        }
    }
}
