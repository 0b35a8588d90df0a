package com.pelnovex.binding.blood;

import com.pelnovex.binding.registry.ModItems;

import net.minecraft.world.item.Item;

/**
 * The vital organs a player can lose, grouped by kind. Each organ can be replaced with its Eldritch counterpart.
 */
public enum Organ {
    LEFT_EYE("left_eye", Kind.EYE, 4F),
    RIGHT_EYE("right_eye", Kind.EYE, 4F),
    LEFT_LUNG("left_lung", Kind.LUNG, 6F),
    RIGHT_LUNG("right_lung", Kind.LUNG, 6F),
    HEART("heart", Kind.HEART, 8F),
    LIVER("liver", Kind.LIVER, 6F),
    LEFT_KIDNEY("left_kidney", Kind.KIDNEY, 5F),
    RIGHT_KIDNEY("right_kidney", Kind.KIDNEY, 5F);

    public final String id;
    public final Kind kind;
    public final float damage;
    /** This organ's single-bit mask in the missing/eldritch bitsets. */
    public final int bit;

    Organ(String id, Kind kind, float damage) {
        this.id = id;
        this.kind = kind;
        this.damage = damage;
        // Bits follow declaration order, so LEFT_EYE is 1 and HEART is 1 << 4 = 16. Reordering or
        // inserting constants changes what stored bitsets mean, and an int holds at most 32
        // organs.
        this.bit = 1 << ordinal();
    }

    /** The kind of organ; left and right organs share one. */
    public enum Kind {
        EYE, LUNG, HEART, LIVER, KIDNEY;

        public Item item() {
            return switch (this) {
                case EYE -> ModItems.EYE.get();
                case LUNG -> ModItems.LUNG.get();
                case HEART -> ModItems.HEART.get();
                case LIVER -> ModItems.LIVER.get();
                case KIDNEY -> ModItems.KIDNEY.get();
            };
        }
    }

    public String nameKey() {
        return "organ.binding." + id;
    }

    /** Loss message key shared by all organs of this kind. */
    public String lossKey() {
        // Both sides share one key: LEFT_KIDNEY and RIGHT_KIDNEY both give
        // "organ.binding.kidney.loss".
        return "organ.binding." + kind.name().toLowerCase() + ".loss";
    }

    public static String eldritchGiftKey(Kind kind) {
        return "organ.binding.eldritch." + kind.name().toLowerCase() + ".gift";
    }

    /** The organ with this bit index, or null for an out-of-range index. */
    public static Organ byIndex(int index) {
        Organ[] values = Organ.values();
        // The index is the ordinal, which is also the bit position, so byIndex(4) is HEART.
        return index < 0 || index >= values.length ? null : values[index];
    }
}
