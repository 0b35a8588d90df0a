// Stand-in for NeoForge's MobDespawnEvent: posted when a mob is checked for despawning.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

public class MobDespawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private Result result;

    public MobDespawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.result = Result.DEFAULT;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public enum Result {
        ALLOW,
        DEFAULT,
        DENY
    }
}
