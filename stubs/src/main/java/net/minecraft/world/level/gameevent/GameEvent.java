// Stand-in for Minecraft's GameEvent: a registered kind of happening that listeners (vibrations) can hear, with its reach.
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final int DEFAULT_NOTIFICATION_RADIUS = 16;

    public static final Holder.Reference<GameEvent> BLOCK_ACTIVATE = register("block_activate", 16);
    public static final Holder.Reference<GameEvent> BLOCK_ATTACH = register("block_attach", 16);
    public static final Holder.Reference<GameEvent> BLOCK_CHANGE = register("block_change", 16);
    public static final Holder.Reference<GameEvent> BLOCK_CLOSE = register("block_close", 16);
    public static final Holder.Reference<GameEvent> BLOCK_DEACTIVATE = register("block_deactivate", 16);
    public static final Holder.Reference<GameEvent> BLOCK_DESTROY = register("block_destroy", 16);
    public static final Holder.Reference<GameEvent> BLOCK_DETACH = register("block_detach", 16);
    public static final Holder.Reference<GameEvent> BLOCK_OPEN = register("block_open", 16);
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = register("block_place", 16);
    public static final Holder.Reference<GameEvent> CONTAINER_CLOSE = register("container_close", 16);
    public static final Holder.Reference<GameEvent> CONTAINER_OPEN = register("container_open", 16);
    public static final Holder.Reference<GameEvent> DRINK = register("drink", 16);
    public static final Holder.Reference<GameEvent> EAT = register("eat", 16);
    public static final Holder.Reference<GameEvent> ELYTRA_GLIDE = register("elytra_glide", 16);
    public static final Holder.Reference<GameEvent> ENTITY_DAMAGE = register("entity_damage", 16);
    public static final Holder.Reference<GameEvent> ENTITY_DIE = register("entity_die", 16);
    public static final Holder.Reference<GameEvent> ENTITY_DISMOUNT = register("entity_dismount", 16);
    public static final Holder.Reference<GameEvent> ENTITY_INTERACT = register("entity_interact", 16);
    public static final Holder.Reference<GameEvent> ENTITY_MOUNT = register("entity_mount", 16);
    public static final Holder.Reference<GameEvent> ENTITY_PLACE = register("entity_place", 16);
    public static final Holder.Reference<GameEvent> ENTITY_ACTION = register("entity_action", 16);
    public static final Holder.Reference<GameEvent> EQUIP = register("equip", 16);
    public static final Holder.Reference<GameEvent> EXPLODE = register("explode", 16);
    public static final Holder.Reference<GameEvent> FLAP = register("flap", 16);
    public static final Holder.Reference<GameEvent> FLUID_PICKUP = register("fluid_pickup", 16);
    public static final Holder.Reference<GameEvent> FLUID_PLACE = register("fluid_place", 16);
    public static final Holder.Reference<GameEvent> HIT_GROUND = register("hit_ground", 16);
    public static final Holder.Reference<GameEvent> INSTRUMENT_PLAY = register("instrument_play", 16);
    public static final Holder.Reference<GameEvent> ITEM_INTERACT_FINISH = register("item_interact_finish", 16);
    public static final Holder.Reference<GameEvent> ITEM_INTERACT_START = register("item_interact_start", 16);
    public static final Holder.Reference<GameEvent> JUKEBOX_PLAY = register("jukebox_play", 10);
    public static final Holder.Reference<GameEvent> JUKEBOX_STOP_PLAY = register("jukebox_stop_play", 10);
    public static final Holder.Reference<GameEvent> LIGHTNING_STRIKE = register("lightning_strike", 16);
    public static final Holder.Reference<GameEvent> NOTE_BLOCK_PLAY = register("note_block_play", 16);
    public static final Holder.Reference<GameEvent> PRIME_FUSE = register("prime_fuse", 16);
    public static final Holder.Reference<GameEvent> PROJECTILE_LAND = register("projectile_land", 16);
    public static final Holder.Reference<GameEvent> PROJECTILE_SHOOT = register("projectile_shoot", 16);
    public static final Holder.Reference<GameEvent> SCULK_SENSOR_TENDRILS_CLICKING = register("sculk_sensor_tendrils_clicking", 16);
    public static final Holder.Reference<GameEvent> SHEAR = register("shear", 16);
    public static final Holder.Reference<GameEvent> SHRIEK = register("shriek", 32);
    public static final Holder.Reference<GameEvent> SPLASH = register("splash", 16);
    public static final Holder.Reference<GameEvent> STEP = register("step", 16);
    public static final Holder.Reference<GameEvent> SWIM = register("swim", 16);
    public static final Holder.Reference<GameEvent> TELEPORT = register("teleport", 16);
    public static final Holder.Reference<GameEvent> UNEQUIP = register("unequip", 16);
    /**
     * Only the first resonance event exists here; Minecraft registers one for each of the fifteen
     * signal strengths.
     */
    public static final Holder.Reference<GameEvent> RESONATE_1 = register("resonate_1", 16);

    private static Holder.Reference<GameEvent> register(String name, int radius) {
        return Registry.registerForHolder(BuiltInRegistries.GAME_EVENT, ResourceLocation.withDefaultNamespace(name),
                new GameEvent(radius));
    }

    /** Who or what made a game event happen. */
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity sourceEntity) {
            return new Context(sourceEntity, null);
        }

        public static Context of(@Nullable BlockState affectedState) {
            return new Context(null, affectedState);
        }

        public static Context of(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
