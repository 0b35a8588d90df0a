// Stand-in for NeoForge's Capabilities: the capabilities the mod asks blocks for.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /** A block's items: any block entity that is a Container offers them, from every side. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.create(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"),
                (blockEntity, side) -> blockEntity instanceof Container container ? new InvWrapper(container) : null);

        private ItemHandler() {
        }
    }
}
