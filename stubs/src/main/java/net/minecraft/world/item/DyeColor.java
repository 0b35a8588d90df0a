// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their RGB values.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE(0xF9FFFE),
    ORANGE(0xF9801D),
    MAGENTA(0xC74EBD),
    LIGHT_BLUE(0x3AB3DA),
    YELLOW(0xFED83D),
    LIME(0x80C71F),
    PINK(0xF38BAA),
    GRAY(0x474F52),
    LIGHT_GRAY(0x9D9D97),
    CYAN(0x169C9C),
    PURPLE(0x8932B8),
    BLUE(0x3C44AA),
    BROWN(0x835432),
    GREEN(0x5E7C16),
    RED(0xB02E26),
    BLACK(0x1D1D21);

    private final int textureDiffuseColor;

    DyeColor(int rgb) {
        this.textureDiffuseColor = 0xFF000000 | rgb;
    }

    public int getId() {
        return ordinal();
    }

    /** The colour things of this dye show on a map. */
    public net.minecraft.world.level.material.MapColor getMapColor() {
        return switch (this) {
            case WHITE -> net.minecraft.world.level.material.MapColor.SNOW;
            case ORANGE -> net.minecraft.world.level.material.MapColor.COLOR_ORANGE;
            case MAGENTA -> net.minecraft.world.level.material.MapColor.COLOR_MAGENTA;
            case LIGHT_BLUE -> net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE;
            case YELLOW -> net.minecraft.world.level.material.MapColor.COLOR_YELLOW;
            case LIME -> net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GREEN;
            case PINK -> net.minecraft.world.level.material.MapColor.COLOR_PINK;
            case GRAY -> net.minecraft.world.level.material.MapColor.COLOR_GRAY;
            case LIGHT_GRAY -> net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY;
            case CYAN -> net.minecraft.world.level.material.MapColor.COLOR_CYAN;
            case PURPLE -> net.minecraft.world.level.material.MapColor.COLOR_PURPLE;
            case BLUE -> net.minecraft.world.level.material.MapColor.COLOR_BLUE;
            case BROWN -> net.minecraft.world.level.material.MapColor.COLOR_BROWN;
            case GREEN -> net.minecraft.world.level.material.MapColor.COLOR_GREEN;
            case RED -> net.minecraft.world.level.material.MapColor.COLOR_RED;
            case BLACK -> net.minecraft.world.level.material.MapColor.COLOR_BLACK;
        };
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }

    public static DyeColor byId(int id) {
        DyeColor[] all = values();
        return id >= 0 && id < all.length ? all[id] : WHITE;
    }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return fallback;
    }

    @Override
    public String getSerializedName() {
        return getName();
    }
}
