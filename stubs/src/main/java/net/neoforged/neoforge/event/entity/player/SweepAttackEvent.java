// Stand-in for NeoForge's SweepAttackEvent: posted when a player's attack is checked for a sweep.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final Entity target;
    private final boolean vanillaSweep;
    private boolean sweeping;

    public SweepAttackEvent(Player player, Entity target, boolean vanillaSweep) {
        super(player);
        this.target = target;
        this.vanillaSweep = vanillaSweep;
        this.sweeping = vanillaSweep;
    }

    public Entity getTarget() {
        return target;
    }

    public boolean isVanillaSweep() {
        return vanillaSweep;
    }

    public boolean isSweeping() {
        return sweeping;
    }

    public void setSweeping(boolean sweeping) {
        this.sweeping = sweeping;
    }
}
