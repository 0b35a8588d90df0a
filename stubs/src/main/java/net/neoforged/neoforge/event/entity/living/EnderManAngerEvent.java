// Stand-in for NeoForge's EnderManAngerEvent: posted when an enderman is about to be angered by a player looking at it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class EnderManAngerEvent extends LivingEvent implements ICancellableEvent {
    private final EnderMan enderman;
    private final Player player;

    public EnderManAngerEvent(EnderMan enderman, Player player) {
        super(enderman);
        this.enderman = enderman;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public EnderMan getEntity() {
        return enderman;
    }
}
