// Stand-in for Minecraft's GameEventTags: the keys of the game events tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's GameEventTags has more keys than these three.
 */
public final class GameEventTags {
    public static final TagKey<GameEvent> IGNORE_VIBRATIONS_SNEAKING = create("ignore_vibrations_sneaking");
    public static final TagKey<GameEvent> VIBRATIONS = create("vibrations");
    public static final TagKey<GameEvent> WARDEN_CAN_LISTEN = create("warden_can_listen");

    private GameEventTags() {
    }

    private static TagKey<GameEvent> create(String name) {
        return TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace(name));
    }
}
