// Stand-in helper for Minecraft's block-state codec: a state saved as its block's name and its property values by name.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A state is saved as its block's Name plus a string value for each property. Loading starts from
 * the block's default state and skips unknown property names and values that don't parse, so a
 * value outside an IntegerProperty's range keeps the default.
 */
final class BlockStateCodec {
    static final Codec<BlockState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(BlockState::getBlock),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of())
                    .forGetter(BlockStateCodec::names))
            .apply(instance, BlockStateCodec::state));

    private BlockStateCodec() {
    }

    private static Map<String, String> names(BlockState state) {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            names.put(e.getKey().getName(), nameOf(e.getKey(), e.getValue()));
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The block's state with the named values that it has; others keep their defaults. */
    private static BlockState state(Block block, Map<String, String> names) {
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(e.getKey());
            if (property != null) {
                state = withNamed(state, property, e.getValue());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withNamed(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(v -> state.setValue(property, v)).orElse(state);
    }
}
