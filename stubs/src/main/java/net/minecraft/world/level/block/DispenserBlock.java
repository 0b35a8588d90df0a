// Stand-in for Minecraft's DispenserBlock: a dispenser, and the table of items it shoots as projectiles.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;
    private static final Set<Item> PROJECTILES = new LinkedHashSet<>();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    @Override
    protected MapCodec<? extends DispenserBlock> codec() {
        return simpleCodec(DispenserBlock::new);
    }

    /** Marks the item as one a dispenser shoots as its projectile. */
    public static void registerProjectileBehavior(ItemLike item) {
        // Minecraft maps each item to a projectile dispense behaviour. This stub only records the
        // item in a set, and the block has no block entity and dispenses nothing.
        PROJECTILES.add(item.asItem());
    }

    public static boolean shootsAsProjectile(ItemLike item) {
        return PROJECTILES.contains(item.asItem());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }
}
