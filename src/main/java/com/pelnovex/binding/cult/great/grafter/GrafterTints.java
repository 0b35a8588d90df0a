package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * the tint a grafted piece takes from the kind of mob it came from.
 * packed 3 bits per tinted slot into a single int
 */
public final class GrafterTints {

    // indices into COLOURS
    public static final int PALE = 0;
    public static final int RUDDY = 1;
    public static final int ROTTEN = 2;
    public static final int GREY = 3;
    public static final int BROWN = 4;
    public static final int PINK = 5;
    public static final int DARK = 6;
    public static final int SALLOW = 7;

    private GrafterTints() {}

    /**
     * ARGB, one per tint index
     */
    public static final int[] COLOURS = {
        0xFFF2DCCC,  // pale
        0xFFE0A690,  // ruddy
        0xFFA8C08E,  // rotten
        0xFFAFAFAF,  // grey
        0xFFA67A56,  // brown
        0xFFEAAAA6,  // pink
        0xFF6E6268,  // dark
        0xFFD6C28A   // sallow
    };

    /**
     * the tint for a mob, keyed by its kind
     */
    public static int of(LivingEntity mob) {
        // husk is checked before zombie because every husk is also a zombie; swapping the two
        // lines would make husks rotten instead of sallow.
        if (mob instanceof Husk) return SALLOW;
        if (mob instanceof Zombie) return ROTTEN;
        if (mob instanceof AbstractSkeleton || mob instanceof UnwokenEntity) return GREY;
        if (mob instanceof Pig || mob instanceof AbstractPiglin) return PINK;
        if (mob instanceof Wolf || mob instanceof Spider || mob instanceof EnderMan) return DARK;
        if (mob instanceof Player || mob instanceof AbstractVillager || mob instanceof AbstractIllager
                || mob instanceof Witch) return (mob.getId() & 1) == 0 ? PALE : RUDDY; // split by entity id parity
        if (mob instanceof CultistEntity) return RUDDY;
        // fallback by shape: height 1.8 against width 0.6 gives 1.8 > 0.96, so pale; a squat mob
        // falls to brown.
        return mob.getBbHeight() > mob.getBbWidth() * 1.6f ? PALE : BROWN;   // tall and narrow vs. squat
    }

    /**
     * 3 for upright, arm-bearing kinds (or anything shaped like one), 4 for the rest
     */
    public static byte kindOf(LivingEntity mob) {
        boolean upright = mob instanceof Player || mob instanceof AbstractVillager || mob instanceof AbstractIllager
                || mob instanceof Witch || mob instanceof Zombie || mob instanceof AbstractSkeleton
                || mob instanceof AbstractPiglin || mob instanceof CultistEntity || mob instanceof UnwokenEntity
                || mob instanceof EnderMan
                || (mob.getBbHeight() >= 1.5f && mob.getBbWidth() <= 0.9f && mob.getBbHeight() > mob.getBbWidth() * 2.0f);
        return upright ? (byte) 3 : (byte) 4;
    }

    /**
     * the tint a slot bears in the packed tints - PALE for a slot that carries no tint
     */
    public static int get(int packed, int slot) {
        int idx = index(slot);
        // three bits per index, indices 0-4, so only bits 0-14 are ever read; the chest plate's
        // tint sits in bits 12-14.
        return idx < 0 ? PALE : (packed >> (idx * 3)) & 7;
    }

    public static int with(int packed, int slot, int colour) {
        int idx = index(slot);
        if (idx < 0) return packed;
        // colour is masked to three bits so an out-of-range value cannot spill into the next
        // slot's tint; a slot with no index returns packed unchanged.
        return (packed & ~(7 << (idx * 3))) | ((colour & 7) << (idx * 3));
    }

    // only the raw arms and the plates carry a tint; the tool slots have none
    private static int index(int slot) {
        return switch (slot) {
            case Grafts.RAW0 -> 0;
            case Grafts.RAW1 -> 1;
            // the index order differs from slot order, and packed values depend on it; changing
            // this mapping shifts the meaning of every existing packed int.
            case Grafts.PLATE_CHEST -> 4;
            case Grafts.PLATE_SHOULDER -> 2;
            case Grafts.PLATE_THIGH -> 3;
            default -> -1;
        };
    }
}
