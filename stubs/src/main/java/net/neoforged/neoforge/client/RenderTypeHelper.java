// Stand-in for NeoForge's RenderTypeHelper: maps a block's chunk render type to the one used for it as an entity/item.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType == RenderType.translucent() ? RenderType.translucent() : Sheets.cutoutBlockSheet();
    }
}
