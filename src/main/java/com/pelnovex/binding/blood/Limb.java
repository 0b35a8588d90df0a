package com.pelnovex.binding.blood;

/**
 * The parts a player's body can lose whole: the head and the four limbs. Like {@link Organ}s,
 * each owns one bit of the missing-limbs mask (see {@link Limbs}).
 */
public enum Limb {
    HEAD("head"),
    LEFT_ARM("left_arm"),
    RIGHT_ARM("right_arm"),
    LEFT_LEG("left_leg"),
    RIGHT_LEG("right_leg");

    public final String id;
    /**
     * This limb's single-bit mask. Bits follow declaration order (HEAD is 1, RIGHT_LEG 16), so
     * reordering the constants changes what stored masks mean.
     */
    public final int bit;

    Limb(String id) {
        this.id = id;
        this.bit = 1 << ordinal();
    }

    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }

    public boolean isLeg() {
        return this == LEFT_LEG || this == RIGHT_LEG;
    }

    public String nameKey() {
        return "limb.binding." + id;
    }
}
