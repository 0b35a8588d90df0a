package com.pelnovex.binding.hex;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A hex totem: a carved post that holds one binding (see {@link HexTotemBlockEntity}). Totems of
 * one owner and binding set at the corners of a ring close a circle that lays the binding on
 * whoever stands inside. GLOW is 0 while the totem stands alone, 1 in a blessing's circle and 2
 * in a curse's.
 */
public class HexTotemBlock extends BaseEntityBlock {

    public static final MapCodec<HexTotemBlock> CODEC = simpleCodec(HexTotemBlock::new);
    public static final IntegerProperty GLOW = IntegerProperty.create("glow", 0, 2);

    /** A post 8 by 8, a little short of a full block. */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 15, 12);

    public HexTotemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(GLOW, 0));
    }

    /** The colour a circle's edges are traced in: the binding's own colour. */
    public static Vector3f edgeColor(Binding binding) {
        int rgb = binding.color();
        return new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GLOW);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HexTotemBlockEntity(pos, state);
    }

    /** The placer owns the totem: only totems of one owner join a circle. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HexTotemBlockEntity totem) {
            totem.setOwner(placer);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.HEX_TOTEM.get(),
                (l, p, s, be) -> HexTotemBlockEntity.serverTick(l, p, s, (HexTotemBlockEntity) be));
    }
}
