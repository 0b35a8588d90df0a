package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * <i>Corpse Application.</i> A worn corpse lends its wearer the power of the creature it came from.
 *
 * <p>The flow of one use:
 * <ol>
 *   <li>A sleeping wearer can't use it.</li>
 *   <li>{@link PowerState#again} gets the first say, so a power already held open is handled there.</li>
 *   <li>A resting power refuses.</li>
 *   <li>The worn corpse must have more freshness left than the power costs.</li>
 *   <li>The power fires; a failure is reported with its reason.</li>
 *   <li>Firing starts the rest and spends the worn corpse by the power's cost.</li>
 * </ol>
 */
public final class CorpsePowers {

    private CorpsePowers() {}

    /**
     * Use the power the wearer's corpse offers. Returns whether it fired, or was handled by a power
     * already held open.
     */
    public static boolean use(ServerPlayer player, CorpseData corpse) {
        // A dead or spectating wearer is refused silently, with no sound or message.
        if (!player.isAlive() || player.isSpectator()) return false;

        if (Drowsy.asleep(player)) {
            Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1.0f);
            Fx.tell(player, "power.binding.fail.asleep");
            return false;
        }

        // A power held open takes the use before any rest or cost is checked.
        if (PowerState.again(player)) return true;

        Power power = PowerTable.of(corpse.type());

        int resting = Cooldowns.left(player);
        if (resting > 0) {
            Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1.25f);
            // Rounds ticks up to whole seconds: 21 ticks shows 2, 20 shows 1, 1 shows 1.
            player.displayClientMessage(Component.translatable(
                    "power.binding.fail.resting", power.name(), (resting + 19) / 20)
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        // Read the worn corpse once: it is checked for rot here and its cost computed from it.
        ItemStack worn = WornCorpses.worn(player);

        // The flesh must have more left than the power costs; a power with the default cost is not checked.
        if (power.cost() != -1 && worn.isDamageableItem()
                && cost(power, corpse.type(), worn) >= worn.getMaxDamage() - worn.getDamageValue()) {
            // Reached when the cost is at least what the item has left. With max damage 100 and 60
            // taken, a cost of 40 refuses and 39 passes.
            Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1.0f);
            Fx.tell(player, "power.binding.fail.too_rotten");
            return false;
        }

        Power.Result result;
        try {
            result = power.action().fire(player, corpse);
        } catch (RuntimeException e) {
            // A power that throws counts as one that didn't fire, rather than escaping into the
            // event that triggered it.
            BindingMod.LOGGER.error("Corpse power {} failed for {}", power.id(), player.getName().getString(), e);
            // The reason becomes part of a message key, so this shows
            // "power.binding.fail.nothing".
            result = Power.Result.fail("nothing");
        }
        if (!result.fired()) {
            Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1.0f);
            // Every fail reason needs a matching "power.binding.fail.<reason>" translation.
            Fx.tell(player, "power.binding.fail." + result.fail());
            return false;
        }

        // Start the rest, and hold the power open if it lasts.
        Cooldowns.start(player, power.cooldownTicks(), result.active(), power.id());

        Fx.play(player, PowerSounds.STRAIN.get(), 0.45f, Fx.pitch(player.getRandom(), 1.0f));
        ModTriggers.fire(player, "borrowed_power");

        // The cost is worked out from the stack read before the power fired. The rest has already
        // started, so the corpse is spent only after a successful fire.
        WornCorpses.spend(player, cost(power, corpse.type(), worn));
        return true;
    }

    // ================= client-facing numbers =================

    public static Component powerName(EntityType<?> type) {
        return PowerTable.of(type).name();
    }

    public static Component powerDescription(EntityType<?> type) {
        return PowerTable.of(type).description();
    }

    /** The rest the power starts once used, in ticks. */
    public static int cooldownTicks(EntityType<?> type) {
        return PowerTable.of(type).cooldownTicks();
    }

    /** What using {@code type}'s power spends from the worn corpse, before the worn instance is known. */
    public static int freshnessCost(EntityType<?> type) {
        // With no worn stack, a default-cost power is priced from the kind's freshness, which can
        // differ from the worn item's max damage used at the moment of use.
        return cost(PowerTable.of(type), type, ItemStack.EMPTY);
    }

    /**
     * What using the power costs, in damage on the worn corpse.
     *
     * <p>A power with no cost of its own (-1) costs half the corpse's lifetime: the worn item's max
     * damage, or the kind's freshness (480 if the kind is unknown) when nothing damageable is worn.
     */
    private static int cost(Power power, EntityType<?> type, ItemStack worn) {
        if (power.cost() != -1) return power.cost();
        // An empty or undamageable worn stack falls back to the kind's freshness.
        int lifetime = !worn.isEmpty() && worn.isDamageableItem() ? worn.getMaxDamage()
                : (CorpseKinds.get(type) instanceof CorpseKinds.Kind kind ? kind.freshness() : 480);
        // Worked example: max damage 300 costs 150, an unknown kind costs 240, and a lifetime of 1
        // still costs 1 rather than 0.
        return Math.max(1, lifetime / 2);
    }
}
