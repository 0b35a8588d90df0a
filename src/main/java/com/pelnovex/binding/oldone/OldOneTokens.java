package com.pelnovex.binding.oldone;

import com.pelnovex.binding.oldone.dreamer.DreamerItems;
import com.pelnovex.binding.oldone.mother.MotherItems;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The token item each of the three Old Ones leaves, and checks for carrying them.
 */
public final class OldOneTokens {

    private OldOneTokens() {
    }

    /**
     * The token of one of the three; the Oldest has none.
     */
    public static Item token(OldOne one) {
        // The switch covers every Old One. OLDEST throws, so callers may pass only one of the
        // three.
        return switch (one) {
            case YOG_SOTHOTH -> OldOneItems.IRIDESCENT_GLOBE.get();
            case DREAMER -> DreamerItems.SLEEPING_PEARL.get();
            case MOTHER -> MotherItems.STILL_HEART.get();
            case OLDEST -> throw new IllegalArgumentException(
                    "the Old One older than the stars leaves no token of the three");
        };
    }

    @Nullable
    public static OldOne tokenOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Loops only over THE_THREE, because token throws for OLDEST.
        for (OldOne one : OldOne.THE_THREE) {
            if (stack.is(token(one))) {
                return one;
            }
        }
        return null;
    }

    /**
     * Whether the given players, between them, carry a token of each of the three.
     */
    public static boolean carryAll(Collection<ServerPlayer> players) {
        // The set is shared across players, so the tokens may be split between them. For example,
        // one player holds the globe and pearl while another holds the heart.
        java.util.Set<OldOne> found = java.util.EnumSet.noneOf(OldOne.class);
        for (ServerPlayer player : players) {
            var inventory = player.getInventory();
            // Checks every slot of the inventory, not just the hotbar.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                OldOne one = tokenOf(inventory.getItem(i));
                if (one != null) {
                    found.add(one);
                }
            }
            // Stops as soon as all three have been found.
            if (found.size() == OldOne.THE_THREE.size()) return true;
        }
        return found.size() == OldOne.THE_THREE.size();
    }

}
