// Stand-in for Curios' CurioCanUnequipEvent: asks whether a worn curio may be taken off.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.SlotContext;

public class CurioCanUnequipEvent extends LivingEvent {
    private final ItemStack stack;
    private TriState unequipResult = TriState.DEFAULT;

    public CurioCanUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** FALSE keeps the curio on; TRUE or DEFAULT lets it come off. */
    public void setUnequipResult(TriState result) {
        this.unequipResult = result;
    }

    public TriState getUnequipResult() {
        return unequipResult;
    }
}
