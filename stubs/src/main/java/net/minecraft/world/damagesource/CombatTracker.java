// Stand-in for Minecraft's CombatTracker: the damage a living entity took lately, for its death message.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final List<CombatEntry> entries = new ArrayList<>();
    private final LivingEntity mob;
    private int lastDamageTime;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        entries.add(new CombatEntry(source, damage));
        lastDamageTime = mob.tickCount;
    }

    public Component getDeathMessage() {
        if (entries.isEmpty()) return Component.translatable("death.attack.generic", mob.getDisplayName());
        // Unlike Minecraft, the type's death message type is ignored, so no fall or game-design
        // message variants appear.
        return entries.get(entries.size() - 1).source().getLocalizedDeathMessage(mob);
    }

    public void recheckStatus() {
        if (!entries.isEmpty() && mob.tickCount - lastDamageTime > (mob.isAlive() ? 100 : 300)) entries.clear();
    }

    public record CombatEntry(DamageSource source, float damage) {
    }
}
