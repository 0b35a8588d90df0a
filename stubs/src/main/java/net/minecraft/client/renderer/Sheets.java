// Stand-in for the host's Sheets: the sheet atlases and the sign materials of each wood type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.WoodType;

public final class Sheets {
    public static final ResourceLocation SIGN_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/signs.png");
    public static final ResourceLocation CHEST_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/chest.png");
    public static final Map<WoodType, Material> SIGN_MATERIALS = new HashMap<>();
    public static final Map<WoodType, Material> HANGING_SIGN_MATERIALS = new HashMap<>();

    private Sheets() {
    }

    public static void addWoodType(WoodType woodType) {
        ResourceLocation name = ResourceLocation.parse(woodType.name());
        SIGN_MATERIALS.put(woodType, new Material(SIGN_SHEET, name.withPrefix("entity/signs/")));
        HANGING_SIGN_MATERIALS.put(woodType, new Material(SIGN_SHEET, name.withPrefix("entity/signs/hanging/")));
    }

    public static Material getSignMaterial(WoodType woodType) {
        // An unknown wood type gets a material that is made and stored on first use. The real
        // getter only reads the map that is filled at class load and by addWoodType.
        return SIGN_MATERIALS.computeIfAbsent(woodType,
                w -> new Material(SIGN_SHEET, ResourceLocation.parse(w.name()).withPrefix("entity/signs/")));
    }

    public static Material getHangingSignMaterial(WoodType woodType) {
        return HANGING_SIGN_MATERIALS.computeIfAbsent(woodType,
                w -> new Material(SIGN_SHEET, ResourceLocation.parse(w.name()).withPrefix("entity/signs/hanging/")));
    }

    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentItemSheet() {
        return RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }
}
