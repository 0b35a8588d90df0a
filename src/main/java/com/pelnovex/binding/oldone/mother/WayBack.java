/*
 * Stores a player's point of entry into the Womb in their persistent data under one key, then
 * teleports them back there later. remember writes the level id, position and facing unless the
 * player is already in the Womb. sendBack reads the record, falls back to the overworld spawn when
 * needed, deletes the record and moves the player.
 */
package com.pelnovex.binding.oldone.mother;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where each player came into the Womb from, so they can be sent back to it.
 */
public final class WayBack {

    private static final String KEY = "binding_womb_back";

    private WayBack() {}

    public static void remember(ServerPlayer player) {
        // Returning early keeps any earlier record instead of replacing it with a spot inside the
        // Womb.
        if (WombRealm.isWomb(player.level())) return; // not a place to go back to
        CompoundTag tag = new CompoundTag();
        tag.putString("level", player.level().dimension().location().toString());
        tag.putDouble("x", player.getX());
        tag.putDouble("y", player.getY());
        tag.putDouble("z", player.getZ());
        tag.putFloat("yaw", player.getYRot());
        tag.putFloat("pitch", player.getXRot());
        player.getPersistentData().put(KEY, tag);
    }

    public static boolean has(ServerPlayer player) {
        return player.getPersistentData().contains(KEY);
    }

    public static void forget(ServerPlayer player) {
        player.getPersistentData().remove(KEY);
    }

    /** Where the player came in from, or the overworld's spawn if that is not known. */
    public static void sendBack(ServerPlayer player) {
        // getCompound gives an empty tag when the key is absent, and the isEmpty check below
        // treats that as nothing remembered.
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        ServerLevel to = null;
        Vec3 at = null;
        float yaw = player.getYRot();
        float pitch = player.getXRot();

        if (!tag.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("level"));
            if (id != null) {
                to = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            }
            at = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            yaw = tag.getFloat("yaw");
            pitch = tag.getFloat("pitch");
        }
        // at is always set when a record exists, so this falls back when there is no record, the
        // level id does not parse or names no loaded level, or the saved level is a Womb. The
        // stored facing is still used when a record existed.
        if (to == null || at == null || WombRealm.isWomb(to)) {
            to = player.server.overworld();
            // The fallback spot is the top of the motion-blocking heightmap, ignoring leaves, at
            // the world spawn, centred on the block.
            BlockPos spawn = to.getSharedSpawnPos();
            at = Vec3.atBottomCenterOf(
                    to.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn));
        }

        // With the record deleted, a second sendBack without a new remember goes to the overworld
        // spawn.
        forget(player);
        // moved clear of any wound's mouth at the destination
        at = WombWoundEntity.clearOfMouth(to, at,
                player.getDimensions(Pose.STANDING).makeBoundingBox(at));
        // The player is dismounted before the move, and fall distance and speed are cleared so the
        // player arrives still, with no earlier fall counted.
        player.stopRiding();
        player.teleportTo(to, at.x, at.y, at.z, yaw, pitch);
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** The level the player came from, if one is remembered. */
    @Nullable
    public static ResourceKey<Level> level(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        ResourceLocation id = tag.isEmpty() ? null
                : ResourceLocation.tryParse(tag.getString("level"));
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }
}
