// Stand-in for NeoForge's AnvilUpdateEvent: posted when the anvil's inputs change; a listener may set the output and cost.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private ItemStack output;
    private long cost;
    private int materialCost;
    private final @Nullable Player player;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, @Nullable Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.output = ItemStack.EMPTY;
        this.cost = cost;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    public String getName() {
        return name;
    }

    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(int materialCost) {
        this.materialCost = materialCost;
    }

    public @Nullable Player getPlayer() {
        return player;
    }
}
