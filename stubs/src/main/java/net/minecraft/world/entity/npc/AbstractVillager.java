// Stand-in for Minecraft's AbstractVillager: a trading villager with a small inventory.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    private int unhappyCounter;
    private boolean trading;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public SimpleContainer getInventory() { return inventory; }

    public int getUnhappyCounter() { return unhappyCounter; }

    public void setUnhappyCounter(int counter) { this.unhappyCounter = counter; }

    /**
     * This is a plain flag here; the game's villager counts as trading while it has a trading
     * player.
     */
    public boolean isTrading() { return trading; }

    public void setTrading(boolean trading) { this.trading = trading; }

    @Override
    public void tick() {
        super.tick();
        if (unhappyCounter > 0) unhappyCounter--;
    }
}
