// Stand-in for Minecraft's BannerBlockEntity: a banner's base colour and pattern layers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    /**
     * Neither save nor load is overridden, so the pattern layers are not saved or loaded, unlike
     * Minecraft's banner.
     */
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, DyeColor.WHITE);
    }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor baseColor) {
        super(BlockEntityType.BANNER, pos, state);
        this.baseColor = baseColor;
    }

    /** Takes the base colour given and the pattern layers the stack carries. */
    public void fromItem(ItemStack stack, DyeColor color) {
        this.baseColor = color;
        BannerPatternLayers layers = stack.get(DataComponents.BANNER_PATTERNS);
        this.patterns = layers != null ? layers : BannerPatternLayers.EMPTY;
        setChanged();
    }

    public DyeColor getBaseColor() {
        return baseColor;
    }

    public BannerPatternLayers getPatterns() {
        return patterns;
    }
}
