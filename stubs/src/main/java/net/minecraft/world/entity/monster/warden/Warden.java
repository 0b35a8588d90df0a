// Stand-in for Minecraft's Warden: a warden that keeps anger per entity.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    private final Map<UUID, Integer> anger = new HashMap<>();

    public Warden(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Anger adds up here with no cap or decay, unlike the game's warden, whose anger fades over
     * time.
     */
    public void increaseAngerAt(Entity entity, int amount) { anger.merge(entity.getUUID(), amount, Integer::sum); }

    public int getAngerLevel(Entity entity) { return anger.getOrDefault(entity.getUUID(), 0); }

    public void clearAnger(Entity entity) {
        anger.remove(entity.getUUID());
        if (getTarget() == entity) setTarget(null);
    }
}
