package com.pelnovex.binding.backofsky;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The waylights of a Whorl copy. A player coming within three blocks of an unlit waylight
 * lights it, unless the Gauntlet holds it back; the last lit waylight is where a waking
 * player is placed.
 */
public final class Waylights {

    private Waylights() {
    }

    /** Lights every unlit waylight the player stands near, in an open copy. */
    static void check(ServerPlayer player, ServerLevel realm, int copy) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(copy);
        // Nothing lights without a copy record whose state is open.
        if (c == null || !c.state().open()) return;

        BlockPos centre = WhorlLayout.centre(copy);
        for (int i = 0; i < WhorlShape.WAYLIGHTS.size(); i++) {
            if (c.lit(i)) continue;
            WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(i);
            // bx and bz are offsets from the copy's centre, while by is an absolute height.
            BlockPos at = new BlockPos(centre.getX() + w.bx(), w.by(), centre.getZ() + w.bz());
            if (player.position().distanceToSqr(Vec3.atCenterOf(at)) > 9.0) continue; // within 3 blocks
            // While the Gauntlet holds waylight i, each check that finds the player in range runs
            // waylightWaits instead of lighting it.
            if (Gauntlet.waits(c, i)) {
                Gauntlet.waylightWaits(player, realm);
            } else {
                light(realm, data, c, i);
                player.displayClientMessage(
                    Component.translatable("message.binding.backofsky.waylight")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
            }
        }
    }

    /** Marks waylight n lit and shows it: block state, sound, particles and the sky payload. */
    public static void light(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c, int n) {
        // Block, sound, particles and payload follow only when data.light accepts the change.
        if (!data.light(c, n)) return;
        WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(n);
        BlockPos centre = WhorlLayout.centre(c.k);
        BlockPos at = new BlockPos(centre.getX() + w.bx(), w.by(), centre.getZ() + w.bz());
        BlockState s = realm.getBlockState(at);
        // The record is marked lit even when the block there is no longer a waylight; only then is
        // the block state left as it is.
        if (s.is(WhorlBlocks.WAYLIGHT.get())) {
            realm.setBlock(at, s.setValue(WaylightBlock.LIT, true), Block.UPDATE_ALL);
        }
        realm.playSound(null, at, WhorlSounds.WAYLIGHT.get(), SoundSource.BLOCKS, 2.0f, 1.0f);
        realm.sendParticles(WhorlParticles.MOTE.get(), at.getX() + 0.5, at.getY() + 1.2, at.getZ() + 0.5,
            40, 0.3, 1.5, 0.3, 0.04);
        realm.sendParticles(ParticleTypes.END_ROD,
            at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 12, 0.15, 0.6, 0.15, 0.02);
        // send the sky payload to the players of this copy
        WhorlSkyPayload.toCopy(realm, c.k, 10, at);
    }

    /**
     * Where a waking player is placed: the save spot of the last lit waylight, or the brim of
     * the copy when none is lit.
     */
    static Vec3 wakeAt(int copy, @Nullable WhorlCopies.Copy c) {
        // A null copy is treated as having no lit waylight.
        int n = c == null ? -1 : c.lastLit();
        if (n < 0) return BackOfSky.brim(copy, 0.0);
        WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(n);
        BlockPos centre = WhorlLayout.centre(copy);
        // The save spot sx, sy, sz is separate from the block position; sy is absolute, and sx and
        // sz are offsets from the centre.
        return new Vec3(centre.getX() + w.sx(), w.sy(), centre.getZ() + w.sz());
    }

    /** The yaw to face on waking; 0 when no waylight is lit. */
    static float wakeYaw(@Nullable WhorlCopies.Copy c) {
        int n = c == null ? -1 : c.lastLit();
        return n < 0 ? 0.0f : WhorlShape.WAYLIGHTS.get(n).yaw();
    }

    /** Sends the player home with the go-home message. */
    static void goHome(ServerPlayer player) {
        BackOfSky.liftHome(player, "message.binding.backofsky.go_home");
    }

}
