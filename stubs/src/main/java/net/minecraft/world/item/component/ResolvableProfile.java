// Stand-in for Minecraft's ResolvableProfile: a player head's owner by name and/or id.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
    public static final com.mojang.serialization.Codec<ResolvableProfile> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("name").forGetter(ResolvableProfile::name),
                    net.minecraft.core.UUIDUtil.CODEC.optionalFieldOf("id").forGetter(ResolvableProfile::id)
            ).apply(i, ResolvableProfile::new));
    public boolean isResolved() {
        return name.isPresent() && id.isPresent();
    }
}
