// Stand-in for Minecraft's WanderingTrader: a travelling trader that leaves after a while.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    public void setDespawnDelay(int delay) { this.despawnDelay = delay; }

    public int getDespawnDelay() { return despawnDelay; }

    @Override
    public void aiStep() {
        super.aiStep();
        // The delay counts down while trading too, unlike the game's trader, which pauses it
        // during a trade.
        if (!level().isClientSide() && despawnDelay > 0 && --despawnDelay == 0) discard();
    }
}
