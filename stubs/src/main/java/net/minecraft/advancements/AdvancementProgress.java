// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has met.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria = new LinkedHashSet<>();
    private final Set<String> obtained = new LinkedHashSet<>();

    /** Sets which criteria the advancement has; progress on others is dropped. */
    public void update(Set<String> names) {
        criteria.clear();
        criteria.addAll(names);
        obtained.retainAll(names);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && obtained.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !obtained.isEmpty();
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && obtained.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return obtained.remove(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        Set<String> left = new LinkedHashSet<>(criteria);
        left.removeAll(obtained);
        return left;
    }

    public Iterable<String> getCompletedCriteria() {
        return obtained;
    }
}
