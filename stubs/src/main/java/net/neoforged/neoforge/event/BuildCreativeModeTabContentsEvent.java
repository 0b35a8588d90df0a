// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: lets mods add item stacks to a creative tab.
package net.neoforged.neoforge.event;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final StackList parentEntries = new StackList();
    private final StackList searchEntries = new StackList();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The stacks shown on the tab; contains() compares item and components. */
    public List<ItemStack> getParentEntries() {
        return parentEntries;
    }

    /** The stacks the search tab finds; contains() compares item and components. */
    public List<ItemStack> getSearchEntries() {
        return searchEntries;
    }

    /**
     * This stub accepts a stack of any count and adds a stack that is already listed a second
     * time, whereas NeoForge, like vanilla's tab builder, rejects a count other than 1 and throws
     * on a duplicate.
     */
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("The stack must not be empty");
        }
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            parentEntries.stacks.add(stack);
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            searchEntries.stacks.add(stack);
        }
    }

    public void accept(ItemStack stack) {
        accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void accept(ItemLike item, CreativeModeTab.TabVisibility visibility) {
        accept(new ItemStack(item), visibility);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public void insertAfter(ItemStack existing, ItemStack newStack, CreativeModeTab.TabVisibility visibility) {
        insert(existing, newStack, visibility, 1);
    }

    public void insertBefore(ItemStack existing, ItemStack newStack, CreativeModeTab.TabVisibility visibility) {
        insert(existing, newStack, visibility, 0);
    }

    private void insert(ItemStack existing, ItemStack newStack, CreativeModeTab.TabVisibility visibility, int offset) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) {
            parentEntries.insert(existing, newStack, offset);
        }
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) {
            searchEntries.insert(existing, newStack, offset);
        }
    }

    /** A list of stacks that compares entries by item and components. */
    private static final class StackList extends AbstractList<ItemStack> {
        private final List<ItemStack> stacks = new ArrayList<>();

        @Override
        public ItemStack get(int index) {
            return stacks.get(index);
        }

        @Override
        public int size() {
            return stacks.size();
        }

        @Override
        public int indexOf(Object o) {
            if (o instanceof ItemStack stack) {
                for (int i = 0; i < stacks.size(); i++) {
                    if (ItemStack.isSameItemSameComponents(stacks.get(i), stack)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public boolean contains(Object o) {
            return indexOf(o) >= 0;
        }

        void insert(ItemStack existing, ItemStack newStack, int offset) {
            int at = indexOf(existing);
            if (at < 0) {
                throw new IllegalArgumentException("Itemstack " + existing + " does not exist in the tab's list");
            }
            stacks.add(at + offset, newStack);
        }
    }
}
