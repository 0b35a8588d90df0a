// Stand-in for NeoForge's Tags: the common ("c" namespace) tags the mod uses.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class Tags {
    private Tags() {
    }

    /**
     * Holds only the bosses tag; NeoForge's class has many more.
     */
    public static final class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = tag("bosses");

        private EntityTypes() {
        }

        private static TagKey<EntityType<?>> tag(String name) {
            return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
