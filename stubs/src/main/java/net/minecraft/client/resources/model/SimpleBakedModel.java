// Stand-in for the host's SimpleBakedModel: a model with a fixed list of quads per face.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final TextureAtlasSprite particleIcon;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces, TextureAtlasSprite particleIcon) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = new EnumMap<>(culledFaces);
        this.particleIcon = particleIcon;
    }

    /** A full cube with one quad per face, all on one sprite. */
    public static SimpleBakedModel cube(TextureAtlasSprite sprite) {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.values()) {
            faces.put(dir, List.of(new BakedQuad(new int[32], -1, dir, sprite, true)));
        }
        return new SimpleBakedModel(List.of(), faces, sprite);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    /**
     * Fixed true here; the game's SimpleBakedModel returns the ambient-occlusion flag it was built
     * with.
     */
    @Override
    public boolean useAmbientOcclusion() {
        return true;
    }

    /**
     * Fixed true here; the game's model returns the gui3d flag given at construction.
     */
    @Override
    public boolean isGui3d() {
        return true;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }
}
