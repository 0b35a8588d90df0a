// Stand-in for Minecraft's Unbreakable: marks a stack that takes no wear.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
    public static final com.mojang.serialization.Codec<Unbreakable> CODEC = com.mojang.serialization.Codec.BOOL
            .optionalFieldOf("show_in_tooltip", true).codec().xmap(Unbreakable::new, Unbreakable::showInTooltip);
}
