package com.pelnovex.binding.relic;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The bond between a cursed relic and its wearer.
 *
 * <p>Putting a {@linkplain Relic#cursed() cursed} relic on stamps the wearer's
 * name into it ({@link RelicEvents}). The bond breaks when the wearer dies
 * ({@link RelicEvents}) or when it is severed ({@link #sever}).
 */
public final class RelicBond {
    private RelicBond() {
    }

    private static final Vector3f BLOOD_DARK = new Vector3f(0.45f, 0.02f, 0.06f);
    private static final Vector3f ASH = new Vector3f(0.55f, 0.52f, 0.6f);

    /** Every cursed relic the player wears that is bound to them, in worn order. */
    public static List<ItemStack> bound(Player player) {
        List<ItemStack> bound = new ArrayList<>();
        for (ItemStack stack : RelicWear.wornStacks(player)) {
            Relic relic = Relic.of(stack);
            if (relic != null && relic.cursed() && isBoundTo(stack, player)) {
                bound.add(stack);
            }
        }
        return bound;
    }

    /** Frees the player from every bound relic they wear; returns how many were freed. */
    public static int sever(ServerPlayer player) {
        // The list is collected before any bond is removed, because isBoundTo no longer matches a
        // stack once its bond is gone. The returned count also comes from this list.
        List<ItemStack> bound = bound(player);
        // With nothing bound there is no sound, no particles and no advancement trigger.
        if (bound.isEmpty()) {
            return 0;
        }
        for (ItemStack stack : bound) {
            stack.remove(RelicComponents.BOND.get());
            player.sendSystemMessage(Component.translatable(
                            "message.binding.relic.severed", stack.getHoverName())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                RelicSounds.SEVER.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        // ash and smoke rising off the player
        level.sendParticles(new DustParticleOptions(ASH, 1.1f),
                player.getX(), player.getY() + 1.0, player.getZ(),
                30, 0.4, 0.6, 0.4, 0.02);
        level.sendParticles(ParticleTypes.SMOKE,
                player.getX(), player.getY() + 1.0, player.getZ(),
                12, 0.3, 0.5, 0.3, 0.02);
        // This fires once per sever, however many relics were freed.
        ModTriggers.fire(player, "relic_severed");
        return bound.size();
    }

    public static boolean isBoundTo(ItemStack stack, Player player) {
        BondData bond = stack.get(RelicComponents.BOND.get());
        // Ownership is decided by UUID alone. The stored name is only for display, so a relic
        // bound to another player never counts here.
        return bond != null && bond.owner().equals(player.getUUID());
    }

    /**
     * Bind the relic to the player: stamps their name into it and shows them
     * what has happened.
     */
    static void bind(ServerPlayer player, Relic relic, ItemStack stack) {
        // Any existing bond is overwritten. The name is recorded as it is at bind time.
        stack.set(RelicComponents.BOND.get(),
                new BondData(player.getUUID(), player.getGameProfile().getName()));

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                RelicSounds.BIND.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        level.sendParticles(new DustParticleOptions(BLOOD_DARK, 1.0f),
                player.getX(), player.getY() + 1.0, player.getZ(),
                24, 0.3, 0.5, 0.3, 0.0);
        // The translation key is built from the relic id, so every cursed relic needs its own
        // "message.binding.relic.bind.<id>" entry.
        player.sendSystemMessage(Component.translatable("message.binding.relic.bind." + relic.id())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        ModTriggers.fire(player, "relic_bound");
    }

    /** Death breaks the bond: clears it from every bound relic the player wears. */
    static void forget(Player player) {
        // Death clears the bond silently, unlike sever. Relics bound to other players are left as
        // they are.
        for (ItemStack stack : bound(player)) {
            stack.remove(RelicComponents.BOND.get());
        }
    }
}
