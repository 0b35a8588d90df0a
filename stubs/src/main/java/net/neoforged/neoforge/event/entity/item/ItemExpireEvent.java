// Stand-in for NeoForge's ItemExpireEvent: posted when an item entity reaches its age limit; extra life keeps it.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class ItemExpireEvent extends EntityEvent {
    private final ItemEntity item;
    private int extraLife;

    public ItemExpireEvent(ItemEntity entity, int extraLife) {
        super(entity);
        this.item = entity;
        this.extraLife = extraLife;
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void setExtraLife(int extraLife) {
        this.extraLife = extraLife;
    }

    @Override
    public ItemEntity getEntity() {
        return item;
    }

    public void addExtraLife(int ticks) {
        extraLife += ticks;
    }
}
