package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Silver Key, forged above an altar.
 *
 * The key is spawned as an item entity suspended above the altar (no gravity, cannot be
 * picked up) and forms over FORM_TICKS ticks with orbiting particles. When forming ends,
 * gravity returns, a sound and particle burst play, and nearby players get a message.
 * A key that falls below the floor of the End of Times is moved to the nearest eyeball's rift.
 */
public class SilverKeyItem extends Item {
    private static final String FORMING = "binding_key_forming";
    private static final int FORM_TICKS = 80;
    private static final Vector3f VIOLET = new Vector3f(0.62f, 0.35f, 1f);
    private static final Vector3f GOLD = new Vector3f(1f, 0.8f, 0.3f);

    public SilverKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.silver_key.tooltip").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("item.binding.silver_key.hint").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Spawns the key suspended above the altar, frozen and unpluckable, and marks it to form
     * over FORM_TICKS ticks. Returns false if the altar position is not loaded.
     */
    public static boolean forge(ServerLevel level, BlockPos altar) {
        if (!level.isLoaded(altar)) return false;
        ItemEntity key = new ItemEntity(level, altar.getX() + 0.5, altar.getY() + 3.2, altar.getZ() + 0.5,
                new ItemStack(OldOneItems.SILVER_KEY.get()));
        key.setDeltaMovement(Vec3.ZERO);
        key.setNoGravity(true);
        key.setPickUpDelay(Short.MAX_VALUE);                       // unpluckable while it forms
        key.setUnlimitedLifetime();                                // never despawns
        key.getPersistentData().putInt(FORMING, FORM_TICKS);
        level.addFreshEntity(key);
        level.playSound(null, key.getX(), key.getY(), key.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0f, 1.6f);
        return true;
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Forming and the void rescue only run on the server.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // Re-assert unlimited lifetime each tick; a -32768 age is the "never age" sentinel,
        // so leave it intact.
        if (entity.getAge() != -32768) {
            entity.setUnlimitedLifetime();
        }
        CompoundTag data = entity.getPersistentData();
        // getInt yields 0 when the tag is absent, so keys that never went through forge, or have
        // finished forming, skip this block.
        int forming = data.getInt(FORMING);
        if (forming > 0) {
            // form sees the value before the decrement, so left runs from FORM_TICKS down to 1 and
            // never reaches 0.
            form(level, entity, forming);
            data.putInt(FORMING, forming - 1);
            // The counter is at 1 here, so formed() runs exactly once, on the 80th forming tick.
            if (forming == 1) {                                    // last forming tick
                data.remove(FORMING);
                formed(level, entity);
            }
        }

        // In the End of Times, a key that falls near the bottom of the world is moved onto the
        // rift spot of the nearest eyeball so it is not lost in the void.
        if (level.dimension() == ModDimensions.END_OF_TIMES
                && entity.getY() < level.getMinBuildHeight() + 2) {
            // best stays null when no eyeball is returned, and the key is then left where it is.
            VoidTerrain.Eyeball best = null;
            double bestD = Double.MAX_VALUE;
            for (VoidTerrain.Eyeball eye : VoidTerrain.eyeballsNear(
                    entity.getBlockX(), entity.getBlockZ(), VoidTerrain.seed(level.getSeed()), 1)) {
                double d = eye.center().distToCenterSqr(entity.position());
                if (d < bestD) { bestD = d; best = eye; }
            }
            if (best != null) {
                Vec3 spot = best.riftSpot();
                entity.teleportTo(spot.x, spot.y + 0.3, spot.z);
                // Clears the fall speed so the key does not keep dropping after it is moved.
                entity.setDeltaMovement(Vec3.ZERO);
            }
        }
        // False lets the normal item-entity tick run after this.
        return false;
    }

    /** The forming: an orbiting cloud of particles that tightens around the suspended key. */
    private static void form(ServerLevel level, ItemEntity key, int left) {
        // With left = 80 the radius is 2.95; with left = 1, f = 0.0125 and the radius is about
        // 0.38.
        double f = left / (double) FORM_TICKS;                     // 1 at the start, shrinking toward 0
        double radius = 0.35 + 2.6 * f;
        for (int k = 0; k < 3; k++) {
            // Each tick the angle advances 0.33 rad, and the three particles sit 120 degrees
            // apart.
            double a = (FORM_TICKS - left) * 0.33 + k * Math.PI * 2 / 3;
            // The three particles start 0.6 below, level with and 0.6 above the 0.25 base, and all
            // converge on 0.25 as f shrinks.
            double bob = 0.25 + (k - 1) * 0.6 * f + Math.sin(a * 0.5) * 0.3 * f;
            level.sendParticles(new DustParticleOptions(k == 1 ? GOLD : VIOLET, 1.1f),
                    key.getX() + Math.cos(a) * radius, key.getY() + bob, key.getZ() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
        // With FORM_TICKS = 80 this fires at left = 80, 60, 40 and 20, giving four bursts.
        if (left % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, key.getX(), key.getY() + 0.25, key.getZ(), 3, 0.2, 0.2, 0.2, 0.01);
        }
    }

    /** Forming done: gravity returns, it becomes pickable, effects flare and nearby players are told. */
    private static void formed(ServerLevel level, ItemEntity key) {
        key.setNoGravity(false);
        key.setPickUpDelay(10);
        level.playSound(null, key.getX(), key.getY(), key.getZ(), OldOneSounds.KEY_FORGE.get(), SoundSource.BLOCKS, 2.5f, 1.0f);
        level.sendParticles(ParticleTypes.END_ROD, key.getX(), key.getY() + 0.25, key.getZ(), 30, 0.3, 0.3, 0.3, 0.08);
        level.sendParticles(new DustParticleOptions(GOLD, 1.4f), key.getX(), key.getY() + 0.25, key.getZ(), 20, 0.4, 0.4, 0.4, 0);
        for (ServerPlayer p : level.players()) {
            // 256 is 16 blocks squared.
            if (p.distanceToSqr(key) < 256) {
                p.displayClientMessage(Component.translatable("message.binding.silver_key.formed")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
            }
        }
    }
}
