package com.pelnovex.binding.corpse;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Corpse item: named after its host, tinted in the host's colours, and showing the Anatomy
 * Table tier it needs and whether it holds a brain.
 */
public class CorpseItem extends Item {
    public CorpseItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        CorpseData data = CorpseItems.data(stack);
        return data == null
                ? super.getName(stack)
                : Component.translatable("item.binding.corpse.of", data.typeName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CorpseData data = CorpseItems.data(stack);
        // A missing component, or a type without a corpse kind, gives only the "nobody" line.
        CorpseKinds.Kind kind = data == null ? null : CorpseKinds.get(data.type());
        if (kind == null) {
            tooltip.add(Component.translatable("item.binding.corpse.nobody")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        tooltip.add(needs(kind.tier()));
        tooltip.add(Component.translatable(kind.brain()
                        ? "item.binding.corpse.brain" : "item.binding.corpse.no_brain")
                .withStyle(kind.brain() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.binding.corpse.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** The tier requirement line, in the tier's own colour. */
    public static Component needs(int tier) {
        // The clamp serves two uses: the same t picks the translation keys and indexes
        // TIER_COLOURS.
        int t = Math.max(1, Math.min(4, tier));
        return Component.translatable("item.binding.corpse.needs",
                        Component.translatable("enchantment.level." + t),
                        Component.translatable("item.binding.corpse.tier." + t))
                .withColor(TIER_COLOURS[t - 1]);
    }

    // colours set by hand for some types; the rest come from spawn eggs or the name hash
    private static final Map<EntityType<?>, int[]> OWN_COLOURS = Map.of(
            EntityType.GIANT, new int[]{0xAFAF, 0x799C65},
            EntityType.ILLUSIONER, new int[]{0x135A97, 0x9C9C9C},
            EntityType.ENDERMAN, new int[]{0x161616, 0xE079FA});

    // requirement line colour for each Anatomy Table tier, I to IV
    private static final int[] TIER_COLOURS = {0xD9C2B8, 0xD9826E, 0xCC4A3E, 0xA81E32};

    // colours for a corpse with no host data
    private static final int BARE_FACE = 0xD8CFB8;
    private static final int BARE_EYES = 0x5A1A14;

    public static int tint(ItemStack stack, int layer) {
        // Layer 0 and any layer above 2 stay white, which means untinted.
        if (layer != 1 && layer != 2) {
            return 0xFFFFFFFF; // other layers are not tinted
        }
        CorpseData data = CorpseItems.data(stack);
        int[] colours = data == null
                ? new int[]{BARE_FACE, BARE_EYES}
                : colours(data.type());
        int colour = layer == 1
                ? lift(colours[0])                     // the base colour, lifted if too dark
                : standOut(colours[1], colours[0]);    // the spots, kept distinct from the base
        // The colours here are 24-bit, so the alpha is forced to full.
        return FastColor.ARGB32.opaque(colour);
    }

    private static int[] colours(EntityType<?> type) {
        // Colour sources are tried in order: hand-set colours, then the spawn egg, then the name
        // hash.
        int[] own = OWN_COLOURS.get(type);
        if (own != null) {
            return own;
        }
        SpawnEggItem egg = SpawnEggItem.byId(type);
        // The mask drops the egg colours' alpha, matching the 24-bit values used everywhere else.
        if (egg != null) {
            // the spawn egg's background and spot colours
            return new int[]{egg.getColor(0) & 0xFFFFFF, egg.getColor(1) & 0xFFFFFF};
        }
        int hash = BuiltInRegistries.ENTITY_TYPE.getKey(type).hashCode();
        // Each channel lands in 0x50..0xCF with no carry, since 0x50 + 0x7F = 0xCF.
        int base = 0x505050 + (hash & 0x7F7F7F); // grey, varied by the type's name
        // The spots are the base's complement, each channel 0x2F..0xAF.
        return new int[]{base, ~base & 0xFFFFFF};
    }

    /** Scale a dark colour up until it's comfortably on screen, keeping its hue. Bright
     *  colours pass through untouched. */
    private static int lift(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        // 72 is the floor for the brightest channel.
        if (max >= 72) {
            return rgb;
        }
        if (max == 0) {
            return 0x484848; // pitch black: pure grey
        }
        // Every channel is scaled by the same factor, so the hue holds. For example, 0x201008 has
        // max 32 and k 2.25, giving 0x482412.
        float k = 72f / max;
        return (int) (r * k) << 16 | (int) (g * k) << 8 | (int) (b * k);
    }

    /** If the spots are too close to the background to tell apart, use near-white on a dark
     *  background and near-black on a light one. */
    private static int standOut(int spots, int background) {
        int dr = (spots >> 16 & 0xFF) - (background >> 16 & 0xFF);
        int dg = (spots >> 8 & 0xFF) - (background >> 8 & 0xFF);
        int db = (spots & 0xFF) - (background & 0xFF);
        // Squared RGB distance is compared with 60 squared, which avoids a square root.
        if (dr * dr + dg * dg + db * db >= 60 * 60) {
            return spots; // already distinct
        }
        // Weighted luminance runs from 0 to 255, so below 128 counts as a dark background.
        return luminance(background) < 128 ? 0xD8D0C8 : 0x2A2020;
    }

    private static float luminance(int rgb) {
        return 0.3f * (rgb >> 16 & 0xFF) + 0.59f * (rgb >> 8 & 0xFF) + 0.11f * (rgb & 0xFF);
    }
}
