/*
 * A block used for the parts of the crown structure. Each instance is fixed to one Kind when it is
 * constructed, and that Kind decides both its outline and its particle colour. The block has an
 * ACTIVE flag, and animateTick, which runs on the client, emits particles only while the flag is
 * set. The crownstone gives off sparse motes above itself. The three spires give off a denser dust
 * column and, for some kinds, one extra particle type. The same Kind colours are read by CrownWake
 * for the light arcs it sends from each spire.
 */
package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.block.AltarPartBlock;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/** A part of the crown structure; shows particles while active. */
public class CrownPartBlock extends Block {
    /** The four parts, each with its own particle colour. */
    public enum Kind {
        /**
         * Colours are packed as 0xRRGGBB and unpacked into 0–1 floats wherever they are used.
         */
        CROWNSTONE  (0xFFD447),
        IRISGLASS   (0xFFE08A),
        FATHOM      (0x5FE0B0),
        HEARTSTRING (0xF04A5E);

        private final int colour;
        Kind(int colour) { this.colour = colour; }
        public int colour() { return colour; }
        /** The three spires; the crownstone is a full block. */
        public boolean spire() { return this != CROWNSTONE; }
    }

    /**
     * The same property object as AltarPartBlock's, so a state change made through either
     * reference affects this block.
     */
    public static final BooleanProperty ACTIVE = AltarPartBlock.ACTIVE;

    /**
     * Sizes are in sixteenths of a block: the foot is 14×5×14 and the shaft is 7 wide, running
     * from height 5 to 16.
     */
    private static final VoxelShape SPIRE = Shapes.or(
            Block.box(1, 0, 1, 15, 5, 15),     // foot
            Block.box(4.5, 5, 4.5, 11.5, 16, 11.5));  // the shaft rising from the foot
    private final Kind kind;

    /**
     * Every placed part starts inactive.
     */
    public CrownPartBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    public Kind kind() { return kind; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ACTIVE must be declared here, otherwise the setValue in the constructor would find no
        // such property on the state.
        builder.add(ACTIVE);
    }

    // Spires use the narrower foot-and-shaft shape; the crownstone is a full block.
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Vanilla collision falls back to this outline as well, so the spires are also narrower to
        // walk into.
        return kind.spire() ? SPIRE : Shapes.block();
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Inactive parts stay silent; everything below this line assumes ACTIVE is true.
        if (!state.getValue(ACTIVE)) return;
        // x and z are the block's centre column and y is its bottom face.
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        int c = kind.colour();
        // For example, 0xFF8000 unpacks to (1.0, 0.502, 0.0).
        Vector3f col = new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
        // On average one mote every 10 ticks, placed within ±0.5 horizontally just above the top
        // face, drifting upward.
        if (!kind.spire()) {
            // The stone stands alone — soft motes drift above it.
            if (random.nextInt(10) == 0) level.addParticle(new DustParticleOptions(col, 0.6f),
                    x + (random.nextDouble() - 0.5), y + 1.05, z + (random.nextDouble() - 0.5), 0, 0.02, 0);
            // The crownstone stops here, so the switch below only ever sees spire kinds.
            return;
        }
        // Every spire: a 1-in-2 chance each tick of dust within ±0.25 horizontally, 1.1 to 1.6
        // above the base.
        if (random.nextInt(2) == 0) level.addParticle(new DustParticleOptions(col, 0.8f),
                x + (random.nextDouble() - 0.5) * 0.5, y + 1.1 + random.nextDouble() * 0.5,
                z + (random.nextDouble() - 0.5) * 0.5, 0, 0.02, 0);
        switch (kind) {
            // About one end-rod spark every 4 ticks at 1.5 above the base.
            case IRISGLASS -> { if (random.nextInt(4) == 0) level.addParticle(ParticleTypes.END_ROD,
                    x + (random.nextDouble() - 0.5) * 0.3, y + 1.5, z + (random.nextDouble() - 0.5) * 0.3, 0, 0.015, 0); }
            // About one bubble pop every 4 ticks, 1.2 to 1.6 above the base.
            case FATHOM    -> { if (random.nextInt(4) == 0) level.addParticle(ParticleTypes.BUBBLE_POP,
                    x + (random.nextDouble() - 0.5) * 0.4, y + 1.2 + random.nextDouble() * 0.4,
                    z + (random.nextDouble() - 0.5) * 0.4, 0, 0.02, 0); }
            // About one blood drip every 6 ticks, with no motion.
            case HEARTSTRING -> { if (random.nextInt(6) == 0)
                    level.addParticle((ParticleOptions) ModParticles.BLOOD_DRIP.get(),
                            x + (random.nextDouble() - 0.5) * 0.35, y + 0.9, z + (random.nextDouble() - 0.5) * 0.35, 0, 0, 0); }
            // Only CROWNSTONE would reach this, and it already returned above.
            default -> { }
        }
    }
}
