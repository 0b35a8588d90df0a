package com.pelnovex.binding.backofsky.door;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A door's carved threshold stone. Its state is a ring level (0 to 3), a spoke marking and a
 * lit flag; it has no behaviour of its own beyond the plain block.
 */
public class DoorStoneBlock extends Block {
    public static final IntegerProperty RING = IntegerProperty.create("ring", 0, 3);
    public static final EnumProperty<Spoke> SPOKE = EnumProperty.create("spoke", Spoke.class);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public enum Spoke implements net.minecraft.util.StringRepresentable {
        NONE, GLOBE, PEARL, HEART, HUB, MARK;

        /** The spoke for each kind of socket: globe, pearl, heart. */
        public static final Spoke[] OF_SOCKET = {GLOBE, PEARL, HEART};

        @Override
        public String getSerializedName() {
            // The ROOT locale keeps state names such as "globe" the same whatever the default
            // locale's case rules are.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public DoorStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new stone starts at ring 0 with no spoke and unlit.
        registerDefaultState(stateDefinition.any()
                .setValue(RING, 0).setValue(SPOKE, Spoke.NONE).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // All three properties must be added here, since setValue in the constructor fails for a
        // property the state doesn't have.
        builder.add(RING, SPOKE, LIT);
    }
}
