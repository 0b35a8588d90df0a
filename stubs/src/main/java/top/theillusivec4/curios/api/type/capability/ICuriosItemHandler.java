// Stand-in for Curios' ICuriosItemHandler: one living entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.items.IItemHandler;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    /** The first slot holding the item, in slot order. */
    Optional<SlotResult> findFirstCurio(Item item);

    /** Every slot, empty ones too. */
    IItemHandler getEquippedCurios();
}
