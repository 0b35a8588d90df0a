// Stand-in for NeoForge's LootModifierManager: the global loot modifiers the server read from data, in the order the lists name them.
package net.neoforged.neoforge.common.loot;

import java.util.Collection;
import java.util.List;

public class LootModifierManager {
    private final List<IGlobalLootModifier> modifiers;

    public LootModifierManager(List<IGlobalLootModifier> modifiers) {
        this.modifiers = List.copyOf(modifiers);
    }

    public Collection<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }
}
