package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * What the taker holds of a player's, kept in the player's persisted data, and the glow on
 * whatever it gives back.
 */
public final class Taken {

    /**
     * Compound list of saved item stacks, kept inside the "PlayerPersisted" tag that kept()
     * creates on demand.
     */
    private static final String KEY = "binding_taken";
    /** Set once the taker has given something back. */
    private static final String SPARED = "binding_taker_spared";

    /** How long a returned item glows and sheds embers. */
    private static final int SHINE_TICKS = 20 * 60;
    private static final Vector3f EMBER = new Vector3f(1.0F, 0.74F, 0.34F);

    /**
     * An item entity that was given back, and the game time at which its glow and embers stop.
     */
    private record Shining(ItemEntity item, long until) {}
    /**
     * Held only in memory and never saved; tick() removes entries and clear() empties it.
     */
    private static final List<Shining> SHINING = new ArrayList<>();

    private Taken() {}

    /** Saves a taken item into the player's persisted data. */
    static void keep(ServerPlayer player, ItemStack stack) {
        CompoundTag data = kept(player);
        // getList hands back a detached empty list when the key is absent, so the put below is
        // what stores the first entry.
        ListTag list = data.getList(KEY, Tag.TAG_COMPOUND);
        list.add(stack.save(player.registryAccess()));
        data.put(KEY, list);
    }

    /** Drops everything the taker holds back out at {@code at}, glowing. */
    public static void giveBack(ServerPlayer player, ServerLevel level, Vec3 at) {
        CompoundTag data = kept(player);
        if (!data.contains(KEY, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = data.getList(KEY, Tag.TAG_COMPOUND);
        // The key is removed before anything spawns, so a second call finds nothing. The list read
        // above stays usable locally.
        data.remove(KEY);
        RandomSource random = level.random;
        int given = 0;
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), list.getCompound(i));
            // Entries that parse to an empty stack are dropped for good and don't count towards
            // given.
            if (stack.isEmpty()) {
                continue;
            }
            // Sideways speed is in [-0.1, 0.1) on x and z, and upward speed in [0.25, 0.35): a
            // small upward pop.
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack,
                    random.nextDouble() * 0.2 - 0.1, 0.25 + random.nextDouble() * 0.1, random.nextDouble() * 0.2 - 0.1);
            // 20 ticks, one second, before anyone can pick it up.
            item.setPickUpDelay(20);
            item.setUnlimitedLifetime();
            item.setGlowingTag(true);
            level.addFreshEntity(item);
            // For example, at game time 5000 the glow lasts until 5000 + 1200 = 6200.
            SHINING.add(new Shining(item, level.getGameTime() + SHINE_TICKS));
            given++;
        }
        // If nothing could be returned, the player isn't marked spared and there is no sound,
        // message or trigger, though the stored list is already gone.
        if (given == 0) {
            return;
        }
        data.putBoolean(SPARED, true);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.6F, 0.7F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5F, 1.5F);
        level.sendParticles(new DustParticleOptions(EMBER, 1.3F), at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.03);
        player.displayClientMessage(Component.translatable("message.binding.taker.returned")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        ModTriggers.fire(player, "hope_regained");
    }

    /** How many things the taker holds. */
    static int count(Player player) {
        return kept(player).getList(KEY, Tag.TAG_COMPOUND).size();
    }

    /** True once the taker has given something back to this player. */
    static boolean spared(Player player) {
        // Reads without creating "PlayerPersisted", unlike kept().
        CompoundTag data = player.getPersistentData();
        return data.contains("PlayerPersisted", Tag.TAG_COMPOUND)
                && data.getCompound("PlayerPersisted").getBoolean(SPARED);
    }

    static void unspare(Player player) {
        // The check keeps the call from creating an empty "PlayerPersisted" tag for a player who
        // was never spared.
        if (spared(player)) kept(player).remove(SPARED);
    }

    // --- a returned item keeps glowing for SHINE_TICKS ----------------------------------------

    static void tick() {
        Iterator<Shining> it = SHINING.iterator();
        while (it.hasNext()) {
            Shining s = it.next();
            ItemEntity item = s.item();
            // A removed item, or one no longer in a server level, leaves the list without its glow
            // being switched off.
            if (item.isRemoved() || !(item.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            long now = level.getGameTime();
            // The glow also ends once the item's chunk stops ticking entities, so it isn't unloaded
            // and saved still glowing.
            if (now >= s.until() || !level.isPositionEntityTicking(item.blockPosition())) {
                item.setGlowingTag(false);
                it.remove();
                continue;
            }
            // One ember every 8 ticks. Adding the entity id spreads items across different ticks
            // rather than all puffing at once.
            if ((now + item.getId()) % 8 == 0) {
                level.sendParticles(new DustParticleOptions(EMBER, 0.7F),
                        item.getX(), item.getY() + 0.35, item.getZ(), 1, 0.15, 0.15, 0.15, 0.01);
            }
        }
    }

    static void clear() {
        // Run as the server stops, before the world is saved, so no item is saved still glowing.
        for (Shining s : SHINING) s.item().setGlowingTag(false);
        SHINING.clear();
    }

    /**
     * Creates the "PlayerPersisted" compound if it is missing, so callers can always write into
     * the result.
     */
    private static CompoundTag kept(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
