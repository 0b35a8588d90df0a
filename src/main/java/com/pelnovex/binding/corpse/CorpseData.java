package com.pelnovex.binding.corpse;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * What a Corpse carries of its host: the entity type, and a few appearance fields from the host's
 * save (villager data, colour, variant, size, age and the like) that differ from the defaults.
 */
public record CorpseData(EntityType<?> type, CompoundTag look) {
    /**
     * The type is stored by its registry name. A save with no look reads back as an empty tag.
     */
    public static final Codec<CorpseData> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(CorpseData::type),
            // the look may be absent; it then defaults to an empty tag
            CompoundTag.CODEC.optionalFieldOf("look", new CompoundTag()).forGetter(CorpseData::look))
            .apply(i, CorpseData::new));

    /**
     * Unlike the codec, the network form always writes the look tag, even when it is empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CorpseData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(Registries.ENTITY_TYPE), CorpseData::type,
            ByteBufCodecs.COMPOUND_TAG, CorpseData::look,
            CorpseData::new);

    // the saved fields that are copied into the look when present and not default
    public static final Set<String> LOOK_KEYS = Set.of(
            "VillagerData", "Color", "Sheared", "variant", "Variant", "Type", "type", "RabbitType",
            "MainGene", "HiddenGene", "Size", "Age", "IsBaby", "powered", "PuffState", "CollarColor",
            "HasLeftHorn", "HasRightHorn", "Pumpkin");

    /**
     * Takes a full save, then keeps only LOOK_KEYS that are present and not default. The copies
     * keep the look from sharing tags with the save.
     */
    public static CorpseData of(LivingEntity entity) {
        CompoundTag saved = entity.saveWithoutId(new CompoundTag());
        CompoundTag look = new CompoundTag();
        for (String key : LOOK_KEYS) {
            if (saved.contains(key) && !isDefault(key, saved.get(key))) {
                look.put(key, saved.get(key).copy());
            }
        }
        return new CorpseData(entity.getType(), look);
    }

    /** Whether a saved value is the usual default and need not be kept. Age counts as default
     *  unless negative, so only a baby's age is remembered. */
    private static boolean isDefault(String key, @Nullable Tag value) {
        // Non-numeric values, such as VillagerData or string variants, never count as default and
        // are always kept.
        if (!(value instanceof NumericTag number)) {
            return false;
        }
        return switch (key) {
            case "Sheared", "powered", "PuffState", "IsBaby" -> number.getAsInt() == 0;
            // Horns and the pumpkin count as default when present, so only a 0 (lost or removed)
            // is kept.
            case "HasLeftHorn", "HasRightHorn", "Pumpkin" -> number.getAsInt() != 0;
            case "Age" -> number.getAsInt() >= 0;
            default -> false;
        };
    }

    /** Rebuilds the form. Null if the type can't be created. */
    @Nullable
    public Entity create(Level level) {
        // create can return null for types that cannot be built this way.
        Entity entity = type.create(level);
        if (entity == null) {
            return null;
        }
        if (!look.isEmpty()) {
            try {
                // The look is laid over the fresh entity's own full save before reloading. Fields
                // missing from the look keep the fresh defaults, and the look's keys overwrite
                // matching ones.
                CompoundTag full = entity.saveWithoutId(new CompoundTag());
                full.merge(look);
                entity.load(full);
            } catch (RuntimeException ignored) {
                // a look tag that fails to load still leaves a plain entity
            }
        }
        return entity;
    }

    public Component typeName() {
        return type.getDescription();
    }
}
