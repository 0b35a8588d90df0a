package com.pelnovex.binding.enchant;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnovex.binding.openeye.OpenEye;

import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/**
 * Loot condition that holds only while {@link OpenEye} is open.
 *
 * <p>With {@code hostile} set, the looted entity must also be an {@link Enemy}.</p>
 */
public record OpenEyeCondition(boolean hostile) implements LootItemCondition {

    /**
     * When "hostile" is left out it defaults to false, and any entity, or none, passes.
     */
    public static final MapCodec<OpenEyeCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.BOOL.optionalFieldOf("hostile", false).forGetter(OpenEyeCondition::hostile)
            ).apply(instance, OpenEyeCondition::new));

    /** When set, the condition treats the eye as open. */
    static boolean pretend;

    @Override
    public LootItemConditionType getType() {
        return EnchantSetup.OPEN_EYE.get();
    }

    @Override
    public boolean test(LootContext context) {
        // pretend bypasses only the eye; the hostile requirement still applies.
        if (!pretend && !OpenEye.isOpen(context.getLevel())) return false;
        // If the context has no THIS_ENTITY, instanceof fails, so a hostile condition does not
        // hold.
        return !hostile || context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof Enemy;
    }
}
