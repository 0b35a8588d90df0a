// Stand-in for NeoForge's DeferredSpawnEggItem: a spawn egg whose entity type is looked up when used.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

public class DeferredSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor,
                                int highlightColor, Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    /**
     * This stub ignores the stack, unlike vanilla's spawn egg, which first reads an entity id from
     * the stack's entity data and falls back to the default type only without one.
     */
    @Override
    public EntityType<?> getType(ItemStack stack) {
        return typeSupplier.get();
    }

    protected EntityType<? extends Mob> getDefaultType() {
        return typeSupplier.get();
    }
}
