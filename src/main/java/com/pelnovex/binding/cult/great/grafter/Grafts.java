package com.pelnovex.binding.cult.great.grafter;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * the eight slots a grafted mob carries: three tools, two raw arms and three plates.
 * packed 4 bits per slot: bit 3 = present, bit 2 = fresh, bits 0-1 = cuts worked
 */
public final class Grafts {

    private Grafts() {}

    // slot indices
    public static final int CLEAVER = 0;
    public static final int SAW = 1;
    public static final int NEEDLE = 2;
    public static final int RAW0 = 3;
    public static final int RAW1 = 4;
    public static final int PLATE_CHEST = 5;
    public static final int PLATE_SHOULDER = 6;
    public static final int PLATE_THIGH = 7;
    public static final int SLOTS = 8;
    // cuts a seam takes; a fresh graft takes fewer
    public static final int STEPS = 4;
    public static final int FRESH_STEPS = 2;

    // what each slot is called - the serialised name and the lang key stem
    private static final String[] NAMES =
            {"cleaver", "saw", "needle", "raw0", "raw1", "plate_chest", "plate_shoulder", "plate_thigh"};
    // seam anchors in the mob's frame: x towards its left, y up from the feet, z forward
    private static final double[][] SEAMS = {
        {-0.415, 3.1, 0.0},
        {0.419, 3.1, 0.0},
        {-0.708, 2.34, 0.315},
        {0.713, 2.37, 0.249},
        {-0.586, 2.08, -0.24},
        {0.0, 2.46, 0.793},
        {0.656, 3.22, 0.512},
        {-0.406, 1.19, 0.225},
    };
    public static final double SEAM_REACH = 0.62;
    public static final double ARROW_REACH = 0.75;

    // the state a new assembly starts in: the three tools and the chest plate, none fresh, no cuts
    public static final int MADE_WITH = with(with(with(with(0, CLEAVER, true, false, 0), SAW, true, false, 0),
            NEEDLE, true, false, 0), PLATE_CHEST, true, false, 0);

    /**
     * slot 7's present bit is bit 31, the sign bit; the mask drops the sign extension from >>.
     */
    public static boolean present(int packed, int slot) { return ((packed >> (slot * 4)) & 8) != 0; }

    public static boolean fresh(int packed, int slot) { return ((packed >> (slot * 4)) & 4) != 0; }

    public static int cut(int packed, int slot) { return (packed >> (slot * 4)) & 3; }

    /**
     * the cuts a seam takes, fewer when it is fresh
     */
    public static int steps(int packed, int slot) {
        return fresh(packed, slot) ? FRESH_STEPS : STEPS;
    }

    /**
     * stitches still in a seam, scaled from the cuts worked against the seam's steps.
     * always floored at 1 - a present seam has a stitch in it
     */
    public static int stitchesLeft(int packed, int slot) {
        int steps = steps(packed, slot);
        int cutNotches = cut(packed, slot);
        // e.g. steps 4, cut 3 gives 4 - 3 = 1; fresh steps 2, cut 1 gives 4 - 2 = 2; fresh with
        // cut 2 or 3 would go to 0 or below and clamps to 1.
        return Mth.clamp(4 - (int) Math.floor(cutNotches * 4.0 / steps), 1, 4);
    }

    public static int with(int packed, int slot, boolean present, boolean fresh, int cut) {
        // an absent slot is the whole nibble 0, dropping fresh and cut; cut is clamped to 0-3 so
        // it cannot reach the fresh or present bits.
        int bits = present ? 8 | (fresh ? 4 : 0) | Mth.clamp(cut, 0, 3) : 0;
        return (packed & ~(0xF << (slot * 4))) | (bits << (slot * 4));
    }

    public static int without(int packed, int slot) {
        return with(packed, slot, false, false, 0);
    }

    /**
     * these tests rely on slot order: tools 0-2, raw arms 3-4, plates 5-7; the arm test counts the
     * tools as arms too.
     */
    public static boolean isArm(int slot) { return slot <= RAW1; }

    public static boolean isTool(int slot) { return slot <= NEEDLE; }

    public static boolean isRaw(int slot) { return slot == RAW0 || slot == RAW1; }

    public static boolean isPlate(int slot) { return slot >= PLATE_CHEST; }

    public static String name(int slot) { return NAMES[slot]; }

    public static int byName(String name) {
        // -1 for a name that matches no slot, including null.
        for (int i = 0; i < 8; i++) if (NAMES[i].equals(name)) return i;
        return -1;
    }

    public static Component displayName(int slot) {
        return Component.translatable("graft.binding.grafter." + NAMES[slot]);
    }

    public static int count(int packed) {
        int n = 0;
        for (int i = 0; i < 8; i++) if (present(packed, i)) n++;
        return n;
    }

    public static int plates(int packed) {
        int n = 0;
        for (int i = PLATE_CHEST; i < 8; i++) if (present(packed, i)) n++;
        return n;
    }

    /**
     * the first of the given slots that is empty, or -1
     */
    public static int firstEmpty(int packed, int... slots) {
        // slots are tried in the order given; no slots, or all of them full, gives -1.
        for (int slot : slots) if (!present(packed, slot)) return slot;
        return -1;
    }

    public static Vec3 local(int slot) {
        double[] s = SEAMS[slot];
        return new Vec3(s[0], s[1], s[2]);
    }

    /**
     * the seam's position in the world for a mob standing at the given feet position and yaw
     */
    public static Vec3 seam(int slot, Vec3 feet, float yaw) {
        double[] s = SEAMS[slot];
        float rad = yaw * Mth.DEG_TO_RAD;
        // yaw 0 faces +z with left at +x; yaw 90 faces -x with left at +z.
        double fx = -Mth.sin(rad), fz = Mth.cos(rad);
        double lx = fz, lz = -fx;   // mob-left
        return new Vec3(feet.x + lx * s[0] + fx * s[2], feet.y + s[1], feet.z + lz * s[0] + fz * s[2]);
    }
}
