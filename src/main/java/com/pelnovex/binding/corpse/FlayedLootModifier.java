package com.pelnovex.binding.corpse;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * When a knife kill has been recorded (see {@link Flaying}), this injects the corpse stack into the
 * kill's loot. For ordinary mobs the corpse replaces the loot; bosses keep their loot as well.
 */
public class FlayedLootModifier extends LootModifier {

    /**
     * The codec carries only the loot conditions; codec() hands back this same object through the
     * registered holder.
     */
    public static final MapCodec<FlayedLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, FlayedLootModifier::new));

    public FlayedLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A null result means this roll has no matching knife kill, so the loot passes through
        // untouched.
        ItemStack corpse = Flaying.corpseFor(context);
        if (corpse == null) {
            return generatedLoot;
        }
        // Anything but a boss drops the corpse and nothing else.
        if (!(context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof Entity victim)
                || !victim.getType().is(Tags.EntityTypes.BOSSES)) {
            // A missing or non-entity victim counts as a non-boss, so its loot is cleared too.
            generatedLoot.clear();
        }
        // The corpse is added to the same list that was passed in.
        generatedLoot.add(corpse);
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return Flaying.FLAYED.get();
    }
}
