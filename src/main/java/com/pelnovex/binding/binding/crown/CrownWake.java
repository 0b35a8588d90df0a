/*
 * Plays the Crown's wake as a single server-side burst at a base position. It plays three sounds
 * there, then, for each spire offset in BindingStructure, sends a 15-point dust arc in that
 * spire's Kind colour from above the spire to the crown point CROWN_HEIGHT over the base. Bursts
 * of light at the crown point and near the base follow. Finally it sends a title, naming tier 7,
 * to every player in a 24-block box. It keeps no state, so each call replays the whole effect.
 */
package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.binding.TableTier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** The Crown's wake — sounds, light drawn in from each spire, and a title for nearby players. */
public final class CrownWake {
    /** Height above the base where the gathered light burns. */
    public static final double CROWN_HEIGHT = 3.4;

    /**
     * Static helper only.
     */
    private CrownWake() {}

    /**
     * pos is the structure's base; the spire positions are offsets from its centre.
     */
    public static void wake(ServerLevel level, BlockPos pos) {
        final double cx = pos.getX() + 0.5, cy = pos.getY(), cz = pos.getZ() + 0.5;
        level.playSound(null, pos, CrownSounds.WAKE.get(), SoundSource.BLOCKS, 2.5f, 1.0f);
        level.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.4f, 0.8f);
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2f, 0.6f);
        // Each spire sends an arc of its colour to the crown point.
        for (int i = 0; i < com.pelnovex.binding.multiblock.BindingStructure.SPIRES.size(); i++) {
            BlockPos sp = com.pelnovex.binding.multiblock.BindingStructure.SPIRES.get(i);
            int col = com.pelnovex.binding.multiblock.BindingStructure.SPIRE_KINDS.get(i).colour();
            net.minecraft.core.particles.DustParticleOptions d = new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(((col >> 16) & 0xFF) / 255f, ((col >> 8) & 0xFF) / 255f, (col & 0xFF) / 255f), 1.1f);
            // The arc starts 1.6 above the spire's block position, offset from the base centre.
            double sx = cx + sp.getX(), sy = cy + sp.getY() + 1.6, sz = cz + sp.getZ();
            // k runs from 0 to 14 inclusive, giving 15 points: the first at the spire and the last
            // at the crown point.
            for (int k = 0; k <= 14; k++) {
                // t steps by 1/14, about 0.071, from 0 to 1.
                double t = k / 14.0;
                // The sine is 0 at both ends and peaks mid-path; at t = 0.5 the point sits 0.9
                // above the straight line.
                double lift = Math.sin(t * Math.PI) * 0.9;  // a small upward arc along the path
                // Linear interpolation from the spire start to (cx, cy + CROWN_HEIGHT, cz), with
                // the lift added to y only.
                level.sendParticles(d, sx + (cx - sx) * t, sy + (cy + CROWN_HEIGHT - sy) * t + lift, sz + (cz - sz) * t,
                        1, 0.02, 0.02, 0.02, 0.0);
            }
        }
        // The gathered light at the crown point and around the base.
        level.sendParticles(ParticleTypes.END_ROD, cx, cy + CROWN_HEIGHT, cz, 80, 0.2, 0.2, 0.2, 0.18);
        // A wider, slower spread around the base at 1.2 high, 0.8 across.
        level.sendParticles(ParticleTypes.END_ROD, cx, cy + 1.2, cz, 40, 0.8, 0.3, 0.8, 0.05);
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.3f), 1.6f),
                cx, cy + CROWN_HEIGHT, cz, 60, 1.1, 0.25, 1.1, 0);
        // Title with the tier name for players within 24 blocks.
        Component title = TableTier.name(7).withStyle(s -> s.withColor(TableTier.color(7)));
        Component sub = Component.translatable("message.binding.crowned.subtitle").withStyle(ChatFormatting.GRAY);
        // inflate(24) grows the box on every axis, so the area is a cube, not a sphere.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(24))) {
            // Timings in ticks: 15 to fade in, 70 to stay, 30 to fade out.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(15, 70, 30));
            // The subtitle is sent first so it is already set when the title packet makes the
            // title appear.
            p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
            p.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }
}
