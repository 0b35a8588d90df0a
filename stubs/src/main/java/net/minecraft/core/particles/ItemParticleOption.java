// Stand-in for Minecraft's ItemParticleOption: a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    /**
     * Unlike Minecraft, which refuses an empty stack here, this stub accepts one.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item.copy();
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
