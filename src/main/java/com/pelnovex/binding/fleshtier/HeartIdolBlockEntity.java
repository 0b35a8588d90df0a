/*
 * Turns an idol's charge into a beat period and plays the beat sound on the client once per period
 * while a player is within 16 blocks. beat gives the 0..1 pulse height for a time within that
 * period.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.block.AltarPartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The idol's heartbeat: a client-side beat sound timed to its charge,
 * quickening the more charge the idol holds.
 */
public class HeartIdolBlockEntity extends BlockEntity {

    /** Game ticks between beats, by charge. */
    private static final int[] PERIOD = {48, 38, 30, 24, 18};

    public HeartIdolBlockEntity(BlockPos pos, BlockState state) {
        super(FleshBlocks.HEART_IDOL_ENTITY.get(), pos, state);
    }

    /**
     * Clamping makes out-of-range charges use the end entries: 0 or less gives 48 ticks, 4 or more
     * gives 18.
     */
    public static int period(int charge) {
        return PERIOD[Mth.clamp(charge, 0, PERIOD.length - 1)];
    }

    /** 0 between beats; a sharp lub and a softer dub per beat, bell-shaped both. */
    public static float beat(long gameTime, float partialTick, int charge) {
        // E.g. charge 2 gives period 30; a strong pulse peaks at t = 2, silence between 4 and 5,
        // and a pulse scaled by 0.65 peaks at t = 7.
        float t = Math.floorMod(gameTime, period(charge)) + partialTick;
        return Math.max(bump(t, 0.0f, 4.0f), 0.65f * bump(t, 5.0f, 4.0f));
    }

    private static float bump(float t, float start, float length) {
        if (t < start || t > start + length) return 0.0f;
        return Mth.sin((t - start) / length * Mth.PI);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, HeartIdolBlockEntity idol) {
        int charge = HeartIdolBlock.charge(state);
        // Beats fall on game ticks divisible by the period, so idols with equal charge beat in
        // step.
        if (Math.floorMod(level.getGameTime(), period(charge)) != 0) return;
        if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16.0, false) == null) return;
        boolean active = state.hasProperty(AltarPartBlock.ACTIVE) && state.getValue(AltarPartBlock.ACTIVE);
        // E.g. charge 4 while active: 0.18 + 0.32 + 0.05 = 0.55.
        float volume = 0.18f + charge * 0.08f + (active ? 0.05f : 0.0f);
        float pitch = 0.85f + charge * 0.05f + level.random.nextFloat() * 0.04f;
        level.playLocalSound(pos, FleshTierSounds.IDOL_BEAT.get(), SoundSource.BLOCKS, volume, pitch, false);
    }
}
