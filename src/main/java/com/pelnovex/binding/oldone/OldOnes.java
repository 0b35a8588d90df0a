package com.pelnovex.binding.oldone;

import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.dreamer.Dreamers;
import com.pelnovex.binding.oldone.mother.Mothers;
import com.pelnovex.binding.oldone.yog.SilverKeyItem;
import com.pelnovex.binding.oldone.yog.YogGates;
import com.pelnovex.binding.oldone.yog.YogSothothEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Entry points for the Old Ones: the silver key and the gate it opens, catching falls,
 * lifting the dark near a gate, and the hooks for the Dreamers and the Mothers.
 */
public final class OldOnes {

    /**
     * Holds only static entry points and is never instantiated.
     */
    private OldOnes() {}

    /** How close to a holding gate a player has to be for the dark to be lifted. */
    private static final double LIGHT = 96.0;

    /** How far from a gate a fall can still be caught. */
    private static final double CATCH = 128.0;

    /** Whether the stack is the silver key. */
    public static boolean isGateKey(ItemStack stack) {
        return stack.is(OldOneItems.SILVER_KEY.get());
    }

    /**
     * Turns the silver key in an eye's socket. Refuses, with a message, when there is no
     * eye, on peaceful, while the eye still has eyes open, or when a gate already stands
     * there; otherwise spends the key (outside creative) and opens the gate.
     */
    public static void turnKey(ServerLevel level, @Nullable VoidTerrain.Eyeball eyeball,
                                BlockPos socket, ServerPlayer player, ItemStack key) {
        // Every refusal returns before the key is spent, so a refused turn costs nothing. The null
        // check comes first because every later check reads eyeball.key().
        if (eyeball == null) {
            tell(player, "message.binding.gatekeeper.nothing_turns");
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            tell(player, "message.binding.gatekeeper.peaceful");
            return;
        }
        if (EyeballData.get(level).hasEyes(eyeball.key())) {
            tell(player, "message.binding.gatekeeper.still_looking");
            return;
        }
        // A fading gate still counts as standing here, but it gets its own message.
        YogSothothEntity there = YogGates.at(level, eyeball.key());
        if (there != null) {
            tell(player, there.isFading()
                ? "message.binding.gate.still_falling"
                : "message.binding.gatekeeper.already_open");
            return;
        }

        // The key is spent doing it.
        if (!player.getAbilities().instabuild) key.shrink(1);

        // With a null player the sound reaches everyone nearby, including the one turning the key.
        level.playSound(null, socket, OldOneSounds.YOG_KEY_TURN.get(), SoundSource.BLOCKS, 3.0f, 1.0f);

        // This runs only after the key is spent, so outside creative each open gate costs one key.
        YogSothothEntity.open(level, eyeball, player);
    }

    private static void tell(ServerPlayer player, String key) {
        // Passing true puts the message in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
    }

    /**
     * Hands the player's fall to a nearby gate that knows them.
     *
     * <p>Returns whether this was ours to catch, so the item knows whether to
     * swallow the click.
     */
    public static boolean catchFall(ServerPlayer player) {
        // Only a gate that knows this player's UUID and is within CATCH can take the fall. Any
        // other gate leaves the click to the item.
        YogSothothEntity yog = YogGates.nearKnowing(player.serverLevel(),
                player.position(), CATCH, player.getUUID());
        if (yog == null) return false;
        yog.catchFall(player);
        return true;
    }

    /**
     * Whether the player stands near a holding gate, where the darkness does not
     * touch them.
     */
    public static boolean lightsTheDark(ServerPlayer player) {
        Vec3 at = player.position();
        for (YogSothothEntity yog : YogGates.holding(player.serverLevel())) {
            // Near either the gate's home or its centre counts.
            if (yog.home().distanceToSqr(at) < 96 * 96
                    || yog.gateCentre().distanceToSqr(at) < 96 * 96) return true;
        }
        return false;
    }

    public static boolean forgeKey(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        return SilverKeyItem.forge(level, altar);
    }

    /** Passes a drowning player on to {@link Dreamers#drowning}. */
    public static void drowning(ServerPlayer player) {
        Dreamers.drowning(player);
    }

    /** Called from the altar where the bargain was struck. */
    public static boolean openWomb(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        return Mothers.openWomb(level, altar, celebrant);
    }
}
