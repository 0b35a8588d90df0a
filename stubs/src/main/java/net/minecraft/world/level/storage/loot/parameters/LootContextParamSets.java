// Stand-in for Minecraft's LootContextParamSets: the parameter sets of the kinds of loot roll.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

import static net.minecraft.world.level.storage.loot.parameters.LootContextParams.*;

/**
 * Defines only six sets, none registered under a name as Minecraft's are.
 */
public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(ORIGIN), Set.of(THIS_ENTITY));
    public static final LootContextParamSet GIFT = new LootContextParamSet(Set.of(ORIGIN, THIS_ENTITY), Set.of());
    public static final LootContextParamSet FISHING = new LootContextParamSet(Set.of(ORIGIN, TOOL), Set.of(THIS_ENTITY, ATTACKING_ENTITY));
    public static final LootContextParamSet PIGLIN_BARTER = new LootContextParamSet(Set.of(THIS_ENTITY), Set.of());
    public static final LootContextParamSet ENTITY = new LootContextParamSet(Set.of(THIS_ENTITY, ORIGIN, DAMAGE_SOURCE),
            Set.of(ATTACKING_ENTITY, DIRECT_ATTACKING_ENTITY, LAST_DAMAGE_PLAYER));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(BLOCK_STATE, ORIGIN, TOOL),
            Set.of(THIS_ENTITY, BLOCK_ENTITY, EXPLOSION_RADIUS));

    private LootContextParamSets() {
    }
}
