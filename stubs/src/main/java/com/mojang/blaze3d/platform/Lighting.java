// Stand-in for the host's Lighting: which light setup was asked for last.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private static String current = "level";

    private Lighting() {
    }

    public static void setupForEntityInInventory() {
        current = "entity_in_inventory";
    }

    public static void setupFor3DItems() {
        current = "3d_items";
    }

    public static void setupForFlatItems() {
        current = "flat_items";
    }

    public static String current() {
        return current;
    }
}
