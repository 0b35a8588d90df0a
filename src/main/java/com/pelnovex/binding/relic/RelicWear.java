package com.pelnovex.binding.relic;

import com.pelnovex.binding.compat.CuriosCompat;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Who bears what — answered in one place. A relic counts as worn in the head or feet slot when that is
 * its own armour slot ({@link Relic#slot()}), or in any Curios slot. The answer is sampled into
 * {@link RelicState} once per game tick.
 */
public final class RelicWear {
    private RelicWear() {}

    /** Whether the player bears an item — a {@link RelicItem} by its relic, anything else in an armour or Curios slot. */
    public static boolean wears(Player player, Item item) {
        // Relic items go through the sample, so they count only in their own armour slot or in
        // Curios. Other items are checked directly in every armour slot.
        if (item instanceof RelicItem relic) {
            return worn(player).containsKey(relic.relic());
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor() && player.getItemBySlot(slot).is(item)) {
                return true;
            }
        }
        return CuriosCompat.isEquipped(player, item);
    }

    /**
     * Whether the player bears the mask of the given cult ({@code "watchful"}, {@code "drowned"},
     * {@code "flesh_wed"}); an unknown cult gives false.
     */
    public static boolean wearsMaskOf(Player player, String cult) {
        // The match is exact and case-sensitive; for example, "Watchful" gives no mask.
        Relic mask = switch (cult) {
            case "watchful" -> Relic.WATCHFUL_MASK;
            case "drowned" -> Relic.DROWNED_MASK;
            case "flesh_wed" -> Relic.FLESH_WED_MASK;
            default -> null;
        };
        return mask != null && wears(player, mask);
    }

    /** Whether the player bears a relic. */
    public static boolean wears(Player player, Relic relic) {
        return worn(player).containsKey(relic);
    }

    /** The player's worn stack of a relic, or null. */
    @Nullable
    public static ItemStack stack(Player player, Relic relic) {
        return worn(player).get(relic);
    }

    /**
     * The relics the player bears and their stacks, head and feet before Curios. When two slots hold one
     * relic, the earlier stack wins. Empty for spectators. Renewed whenever the game time changes.
     */
    public static Map<Relic, ItemStack> worn(Player player) {
        return snapshot(player).worn;
    }

    /**
     * Every stack the player bears a relic in, in slot order and with repeats. Read out of the same
     * sample as {@link #worn}.
     */
    static List<ItemStack> wornStacks(Player player) {
        return snapshot(player).wornStacks;
    }

    private static RelicState snapshot(Player player) {
        RelicState state = RelicState.of(player);
        long now = player.level().getGameTime();
        // Sampled at most once per game time, so reads within one tick share the same maps. A
        // change made later in that tick is not seen until the time advances. The returned
        // collections are cleared and refilled at the next sample, so callers should not keep
        // them.
        if (state.seenAt != now) {
            state.seenAt = now;
            state.worn.clear();
            state.wornStacks.clear();
            // A spectator's sample stays empty.
            if (!player.isSpectator()) {
                look(player, state);
            }
        }
        return state;
    }

    private static void look(Player player, RelicState into) {
        // Head is read before feet. A relic counts here only in the slot it names, so a crown worn
        // on the feet does not count.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            Relic relic = Relic.of(stack);
            if (relic != null && relic.slot().armour() == slot) {
                add(into, relic, stack);
            }
        }
        // Any Curios slot accepts any relic, whatever its own slot is.
        for (ItemStack stack : CuriosCompat.equipped(player)) {
            Relic relic = Relic.of(stack);
            if (relic != null) {
                add(into, relic, stack);
            }
        }
    }

    private static void add(RelicState into, Relic relic, ItemStack stack) {
        // The first stack wins in worn. wornStacks keeps every stack, so a relic held in two slots
        // appears there twice.
        into.worn.putIfAbsent(relic, stack);
        into.wornStacks.add(stack);
    }
}
