// Stand-in for Minecraft's ArmorTrim: the trim pattern and material on a piece of armour, by id.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

/**
 * This holds bare, unchecked ids. Minecraft's record holds registry holders, so an unregistered
 * material or pattern fails to decode there but not here.
 */
public record ArmorTrim(ResourceLocation material, ResourceLocation pattern, boolean showInTooltip) {
    public static final com.mojang.serialization.Codec<ArmorTrim> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString)
                            .fieldOf("material").forGetter(ArmorTrim::material),
                    com.mojang.serialization.Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString)
                            .fieldOf("pattern").forGetter(ArmorTrim::pattern),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(ArmorTrim::showInTooltip)
            ).apply(i, ArmorTrim::new));
    public ArmorTrim(ResourceLocation material, ResourceLocation pattern) {
        this(material, pattern, true);
    }
}
