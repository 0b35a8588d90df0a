// Stand-in for Minecraft's ContextAwarePredicate: a condition on the entity a criterion is checked for.
package net.minecraft.advancements.critereon;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public final class ContextAwarePredicate {
    private final Predicate<Entity> test;
    private final String description;

    public ContextAwarePredicate(Predicate<Entity> test, String description) {
        this.test = test;
        this.description = description;
    }

    public boolean matches(Entity entity) {
        return test.test(entity);
    }

    public String description() {
        return description;
    }
}
