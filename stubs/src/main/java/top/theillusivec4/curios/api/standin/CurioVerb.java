// Stand-in host part for Curios: the curio verb, putting an item into a curio slot and taking it back as Curios' inventory screen does.
package top.theillusivec4.curios.api.standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.items.IItemHandler;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;

/**
 * {@code curio [ITEM]} puts the held item (or the first such item in the inventory) into the first free
 * curio slot; {@code curio off ITEM} takes that worn item back into the empty hand, or else the
 * inventory, unless the unequip event refuses it.
 */
public final class CurioVerb {
    private CurioVerb() {
    }

    public static void run(ServerPlayer player, String[] w) {
        IItemHandler slots = CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios();
        if (w.length > 2 && w[1].equals("off")) {
            Item item = item(w[2]);
            for (int i = 0; i < slots.getSlots(); i++) {
                if (slots.getStackInSlot(i).is(item)) {
                    takeOff(player, slots, i);
                    return;
                }
            }
            say("No " + w[2] + " is worn as a curio");
            return;
        }
        Inventory inventory = player.getInventory();
        int from = inventory.selected;
        if (w.length > 1) {
            Item item = item(w[1]);
            for (from = 0; from < inventory.getContainerSize() && !inventory.getItem(from).is(item); from++) {
            }
        }
        ItemStack stack = from < inventory.getContainerSize() ? inventory.getItem(from) : ItemStack.EMPTY;
        for (int i = 0; i < slots.getSlots() && !stack.isEmpty(); i++) {
            if (slots.getStackInSlot(i).isEmpty()) {
                inventory.setItem(from, slots.insertItem(i, stack, false));
                say("Wore " + stack.getHoverName().getString() + " in curio slot " + i);
                return;
            }
        }
        say(stack.isEmpty() ? "Nothing to wear" : "No free curio slot");
    }

    private static void takeOff(ServerPlayer player, IItemHandler slots, int slot) {
        ItemStack stack = slots.getStackInSlot(slot);
        String name = stack.getHoverName().getString();
        if (NeoForge.EVENT_BUS.post(new CurioCanUnequipEvent(stack, new SlotContext(player))).getUnequipResult() == TriState.FALSE) {
            say(name + " can't be taken off");
            return;
        }
        ItemStack off = slots.extractItem(slot, 1, false);
        if (player.getMainHandItem().isEmpty()) {
            player.getInventory().setItem(player.getInventory().selected, off);
        } else if (!player.getInventory().add(off)) {
            slots.insertItem(slot, off, false);
            say("No room to take off " + name);
            return;
        }
        say("Took " + name + " off curio slot " + slot);
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
