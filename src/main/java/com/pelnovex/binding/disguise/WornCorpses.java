package com.pelnovex.binding.disguise;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Which corpse a player is wearing, kept as a single attachment, and what wearing it costs:
 * putting it on, taking it off, spending its freshness and rotting away.
 */
public final class WornCorpses {
    /** The corpse power keybind, shown in the wear messages. */
    public static final String KEY = "key.binding.corpse_power";
    /** Number of rot stages; crossing into a new one syncs the skin to everyone. */
    private static final int ROT_STEPS = 8;
    /** Freshness left at which the wearer is warned that the skin is turning. */
    private static final int WARN_AT = 30;

    private WornCorpses() {
    }

    /**
     * Puts a hollow corpse on a living player. Fails when the stack is not a hollow corpse or
     * when a skin is already worn.
     */
    public static boolean wear(ServerPlayer player, ItemStack hollow) {
        // Returns null when the stack carries no corpse data.
        CorpseData corpse = CorpseItems.data(hollow);
        if (corpse == null || !hollow.is(CorpseItems.HOLLOW_CORPSE.get())
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        ItemStack current = worn(player);
        if (!current.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                            "message.binding.disguise.already_wearing", current.getHoverName(),
                            Component.keybind(KEY))
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Only a copy of one is worn; the caller's stack is not shrunk here.
        ItemStack stack = hollow.copyWithCount(1);
        // A max damage of zero or less means no freshness was set; without it the skin would rot
        // on the first spend.
        if (stack.getMaxDamage() <= 0) {
            // No freshness on the stack yet: take the kind's, or 480 for an unknown kind.
            CorpseKinds.Kind kind = CorpseKinds.get(corpse.type());
            stack.set(DataComponents.MAX_DAMAGE, kind != null ? kind.freshness() : 480);
        }
        // Stored before syncing so the payload carries the new stack.
        player.setData(DisguiseRegistry.WORN_CORPSE, stack);
        sync(player, true);
        NeoForge.EVENT_BUS.post(new CorpseEvent.Worn(player, stack));

        ServerLevel level = player.serverLevel();
        sound(player, DisguiseRegistry.PUT_ON.get(), 0.9F);
        level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                player.getX(), player.getY() + player.getBbHeight() * 0.6,
                player.getZ(), 8, 0.3, 0.45, 0.3, 0.05);
        player.displayClientMessage(Component.translatable(
                        "message.binding.disguise.put_on", stack.getHoverName(),
                        Component.keybind(KEY), Component.keybind(KEY))
                .withStyle(ChatFormatting.GRAY), true);
        ModTriggers.fire(player, "skin_deep");
        // Calm the kin right away instead of waiting for the next tick phase.
        DisguiseAi.calmKin(player, corpse);
        return true;
    }

    /**
     * Takes the worn skin off and puts it in the inventory, or drops it when there is no room.
     * Returns a copy of what was worn.
     */
    public static ItemStack takeOff(ServerPlayer player) {
        ItemStack stack = worn(player);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Removed before syncing so everyone is sent an empty stack.
        player.removeData(DisguiseRegistry.WORN_CORPSE);
        sync(player, true);
        NeoForge.EVENT_BUS.post(new CorpseEvent.TakenOff(player, stack));
        sound(player, DisguiseRegistry.TAKE_OFF.get(), 0.9F);
        player.serverLevel().sendParticles(ModParticles.BLOOD_DRIP.get(),
                player.getX(), player.getY() + player.getBbHeight() * 0.7,
                player.getZ(), 5, 0.25, 0.3, 0.25, 0.05);
        // Copied first because adding to the inventory can empty the stack.
        ItemStack given = stack.copy();
        // What does not fit in the inventory is dropped at the player's feet.
        boolean kept = player.getInventory().getFreeSlot() >= 0 && player.getInventory().add(stack);
        if (!kept && !stack.isEmpty()) {
            player.drop(stack, true, false);
        }
        return given;
    }

    /**
     * Spends seconds of the worn skin's freshness; a skin spent to its maximum rots away.
     */
    public static void spend(ServerPlayer player, int seconds) {
        ItemStack stack = worn(player);
        if (stack.isEmpty() || seconds <= 0) {
            return;
        }
        int max = stack.getMaxDamage();
        int before = stack.getDamageValue();
        // Example: max 480, damage 470, spending 10 reaches 480 and the skin rots away.
        int after = before + seconds;
        if (after >= max) {
            rotAway(player, stack);
            return;
        }
        stack.setDamageValue(after);
        // Warn once, when the freshness left first drops to WARN_AT or below.
        if (max - before > WARN_AT && max - after <= WARN_AT) {
            player.displayClientMessage(Component.translatable(
                            "message.binding.disguise.turning", stack.getHoverName())
                    .withStyle(ChatFormatting.DARK_GREEN), true);
        }
        // Everyone is told only when the rot stage changes; otherwise only the wearer.
        sync(player, rotStep(before, max) != rotStep(after, max));
    }

    /**
     * Places the given stack as the worn skin. Pass {@link ItemStack#EMPTY} to clear; clearing
     * when nothing is worn does nothing.
     */
    public static void setWorn(ServerPlayer player, ItemStack stack) {
        // Clearing syncs only when something was actually worn.
        if (stack.isEmpty()) {
            if (!player.hasData(DisguiseRegistry.WORN_CORPSE)) {
                return;
            }
            player.removeData(DisguiseRegistry.WORN_CORPSE);
        } else {
            player.setData(DisguiseRegistry.WORN_CORPSE, stack);
        }
        sync(player, true);
    }

    /**
     * spend() changes the damage on the returned stack and never stores it back, so this must
     * return the attached stack itself.
     */
    public static ItemStack worn(Player player) {
        return player.hasData(DisguiseRegistry.WORN_CORPSE)
                ? player.getData(DisguiseRegistry.WORN_CORPSE) : ItemStack.EMPTY;
    }

    public static boolean isWearing(Entity entity) {
        return disguise(entity) != null;
    }

    /** The corpse a player is wearing, or null. */
    @Nullable
    public static CorpseData disguise(Entity entity) {
        // Null for non-players, an empty slot, or a stack with no corpse data.
        return entity instanceof Player player ? CorpseItems.data(worn(player)) : null;
    }

    /** 0 when just worn, up to 1 when fully rotted. */
    public static float rot(ItemStack stack) {
        int max = stack.getMaxDamage();
        // Example: 120 damage of 480 gives 0.25. The cap keeps it at 1 past the maximum.
        return max <= 0 ? 0 : Math.min(1F, stack.getDamageValue() / (float) max);
    }

    /**
     * Sends the worn skin to the wearer, and also to everyone tracking them when
     * {@code everyone} is set.
     */
    static void sync(ServerPlayer player, boolean everyone) {
        // Nothing is sent to a player without a connection.
        if (player.connection == null) {
            return;
        }
        DisguisePayload payload = new DisguisePayload(player.getId(), worn(player));
        if (everyone) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
        } else {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Sends one viewer what a player is wearing. */
    static void syncTo(net.minecraft.server.level.ServerPlayer about, net.minecraft.server.level.ServerPlayer viewer) {
        PacketDistributor.sendToPlayer(viewer, new DisguisePayload(about.getId(), worn(about)));
    }

    /**
     * Removes the worn skin on death without sound or particles and returns it to be dropped.
     */
    static ItemStack stripForDeath(ServerPlayer player) {
        ItemStack stack = worn(player);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        player.removeData(DisguiseRegistry.WORN_CORPSE);
        // Only the wearer is told here.
        sync(player, false);
        NeoForge.EVENT_BUS.post(new CorpseEvent.TakenOff(player, stack));
        // Returns the attached stack itself, now detached, with its last damage value.
        return stack;
    }

    /** The skin is spent and falls apart. */
    private static void rotAway(ServerPlayer player, ItemStack stack) {
        // Removed before syncing so clients are sent an empty stack.
        player.removeData(DisguiseRegistry.WORN_CORPSE);
        sync(player, true);
        NeoForge.EVENT_BUS.post(new CorpseEvent.RottedAway(player, stack));

        ServerLevel level = player.serverLevel();
        double x = player.getX();
        double y = player.getY() + player.getBbHeight() * 0.55;
        double z = player.getZ();
        sound(player, DisguiseRegistry.ROT_AWAY.get(), 1F);

        // A burst of rotten flesh, blood and flies where the skin was.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.ROTTEN_FLESH)),
                x, y, z, 26, 0.3, 0.5, 0.3, 0.08);
        level.sendParticles(ModParticles.BLOOD_DRIP.get(), x, y, z, 14, 0.35, 0.5, 0.35, 0.05);
        level.sendParticles(DisguiseRegistry.CARRION_FLY.get(), x, y + 0.3, z, 16, 0.5, 0.45, 0.5, 0);
        player.displayClientMessage(Component.translatable(
                        "message.binding.disguise.rotted", stack.getHoverName())
                .withStyle(ChatFormatting.DARK_GREEN), true);
    }

    private static int rotStep(int damage, int max) {
        // Example: with max 480 each stage is 60 damage, so 59 is stage 0 and 60 is stage 1. The
        // cap holds stage 7 at the maximum.
        return max <= 0 ? 0 : Math.min(ROT_STEPS - 1, damage * ROT_STEPS / max);
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume) {
        // The null source player means the wearer hears it too. Pitch varies between 0.9 and 1.1.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, volume, 0.9F + player.getRandom().nextFloat() * 0.2F);
    }
}
