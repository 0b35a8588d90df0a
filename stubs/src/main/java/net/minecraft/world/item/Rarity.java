// Stand-in for Minecraft's Rarity: how rare an item is, shown by the colour of its name.
package net.minecraft.world.item;

import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.util.StringRepresentable;

public enum Rarity implements StringRepresentable {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    /**
     * An unknown name makes valueOf throw here, whereas Minecraft's codec returns a decode error.
     */
    public static final com.mojang.serialization.Codec<Rarity> CODEC = com.mojang.serialization.Codec.STRING.xmap(
            s -> valueOf(s.toUpperCase(Locale.ROOT)), Rarity::getSerializedName);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }

    public UnaryOperator<Style> getStyleModifier() {
        return style -> style.withColor(color);
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
