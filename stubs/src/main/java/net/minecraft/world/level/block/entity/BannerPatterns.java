// Stand-in for Minecraft's BannerPatterns: the keys of the built-in banner patterns.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BannerPatterns {
    private static final List<ResourceKey<BannerPattern>> ALL = new ArrayList<>();

    /**
     * Only twelve of Minecraft's built-in pattern keys are declared, so any other built-in pattern
     * has no key in this stub.
     */
    public static final ResourceKey<BannerPattern> BASE = create("base");
    public static final ResourceKey<BannerPattern> BORDER = create("border");
    public static final ResourceKey<BannerPattern> CURLY_BORDER = create("curly_border");
    public static final ResourceKey<BannerPattern> CIRCLE_MIDDLE = create("circle");
    public static final ResourceKey<BannerPattern> RHOMBUS_MIDDLE = create("rhombus");
    public static final ResourceKey<BannerPattern> STRAIGHT_CROSS = create("straight_cross");
    public static final ResourceKey<BannerPattern> GRADIENT = create("gradient");
    public static final ResourceKey<BannerPattern> GRADIENT_UP = create("gradient_up");
    public static final ResourceKey<BannerPattern> GLOBE = create("globe");
    public static final ResourceKey<BannerPattern> FLOWER = create("flower");
    public static final ResourceKey<BannerPattern> TRIANGLES_BOTTOM = create("triangles_bottom");
    public static final ResourceKey<BannerPattern> STRIPE_TOP = create("stripe_top");

    private BannerPatterns() {
    }

    private static ResourceKey<BannerPattern> create(String name) {
        ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN, ResourceLocation.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }

    /** Every built-in pattern key, for whoever fills the pattern registry. */
    public static List<ResourceKey<BannerPattern>> keys() {
        return Collections.unmodifiableList(ALL);
    }

    /** The pattern a built-in key stands for. */
    public static BannerPattern pattern(ResourceKey<BannerPattern> key) {
        ResourceLocation id = key.location();
        return new BannerPattern(id, "block." + id.getNamespace() + ".banner." + id.getPath());
    }
}
