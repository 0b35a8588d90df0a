package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.servant.VoidwingEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Stores and restores the position a player had before entering the dream, and returns items and
 * voidwings left in an arena to its pool.
 */
public final class WayBack {

    private static final String KEY = "binding_dreamer_back";

    private WayBack() {}

    /**
     * Overwrites any position saved earlier under the same key. The level is stored as its id
     * string and parsed back in send.
     */
    public static void save(ServerPlayer player, ResourceKey<Level> level, Vec3 at, float yaw, float pitch) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Level", level.location().toString());
        tag.putDouble("X", at.x);
        tag.putDouble("Y", at.y);
        tag.putDouble("Z", at.z);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        player.getPersistentData().put(KEY, tag);
    }

    public static boolean has(ServerPlayer player) { return player.getPersistentData().contains(KEY); }

    public static void forget(ServerPlayer player) { player.getPersistentData().remove(KEY); }

    @Nullable public static Vec3 where(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        // getCompound yields an empty tag when nothing is saved, so this returns null in that
        // case. Only X is checked; Y and Z are assumed to have been saved with it.
        return tag.contains("X") ? new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")) : null;
    }

    /**
     * Teleports the player to the saved position. A missing or unknown level, or one that is a hall, falls
     * back to the overworld spawn, so the player never stays stuck inside the dream.
     */
    public static void send(ServerPlayer player, @Nullable String messageKey) {
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        ServerLevel level = null;
        Vec3 pos = null;
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        if (tag.contains("Level")) {
            // A malformed id gives null here, and getLevel gives null for a dimension the server
            // does not have. Both lead to the overworld fallback below.
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Level"));
            level = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            pos = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
            yaw = tag.getFloat("Yaw");
            pitch = tag.getFloat("Pitch");
        }
        // After this block pos is never null. Either the saved level was found and pos was read
        // with it, or the fallback sets pos.
        if (level == null || SunkenHall.isHall(level)) {
            level = player.server.overworld();
            BlockPos spawn = level.getSharedSpawnPos();
            // The top of the spawn column, ignoring leaves, so the player lands on the surface and
            // not inside terrain.
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
            pos = Vec3.atBottomCenterOf(top);
        }
        // Cleared before teleporting, so a saved position is used only once.
        forget(player);
        player.stopRiding();
        // Fall distance is reset on both sides of the teleport, and velocity is zeroed, so no
        // momentum or fall damage carries over from before the jump.
        player.resetFallDistance();
        player.teleportTo(level, pos.x, pos.y, pos.z, yaw, pitch);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        if (messageKey != null) player.displayClientMessage(say(messageKey), false);
    }

    /**
     * Moves every item lying in the arena to the rim of its pool and sends the voidwings there home.
     * The chunk at the rim is loaded first so the copies can be spawned.
     */
    static void giveBack(ServerLevel hall, HallData.Arena arena) {
        ServerLevel pool = hall.getServer().getLevel(arena.poolLevel);
        if (pool == null) return;
        // Loads the rim chunk so the copies spawned below are added to a loaded chunk.
        pool.getChunkAt(BlockPos.containing(arena.rim));
        // The arena box grows by 8 blocks on every side, so items just outside it are caught too.
        for (ItemEntity item : hall.getEntitiesOfClass(ItemEntity.class, SunkenHall.box(arena.k).inflate(8))) {
            ItemEntity back = new ItemEntity(pool, arena.rim.x, arena.rim.y + 0.3, arena.rim.z, item.getItem().copy());
            // Pops each item up at 0.1 with a sideways drift of at most ±0.05 on x and z.
            back.setDeltaMovement((hall.random.nextDouble() - 0.5) * 0.1, 0.1, (hall.random.nextDouble() - 0.5) * 0.1);
            // Returned items never despawn at the rim.
            back.setUnlimitedLifetime();
            back.setTarget(item.getTarget());
            pool.addFreshEntity(back);
            item.discard();
        }
        for (VoidwingEntity wing : hall.getEntitiesOfClass(VoidwingEntity.class, SunkenHall.box(arena.k).inflate(8))) {
            wing.comeHome(pool, arena.rim);
        }
    }

    /** A translatable message in dark green italics. */
    static Component say(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC);
    }
}
