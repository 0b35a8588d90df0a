// Stand-in for the host's ParticleEngine: the particle providers by type, and the live particles it ticks.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    @Nullable
    private ClientLevel level;

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        register(type, sprites -> (options, lvl, x, y, z, xd, yd, zd) -> {
            TextureSheetParticle particle = sprite.createParticle(options, lvl, x, y, z, xd, yd, zd);
            if (particle != null) {
                particle.pickSprite(sprites);
            }
            return particle;
        });
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet(BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null || level == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    /**
     * Adds at once to one shared list capped at 16384 in total, dropping the oldest. The real
     * engine queues new particles until the next tick and caps each render type's queue
     * separately.
     */
    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) {
            particles.removeFirst();
        }
        particles.add(particle);
    }

    public void tick() {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle particle = it.next();
            particle.tick();
            if (!particle.isAlive()) {
                it.remove();
            }
        }
    }

    /** Draws the live particles, one buffer per particle render type; returns the vertices drawn. */
    public int render(Camera camera, float partialTick) {
        Map<ParticleRenderType, BufferBuilder> builders = new LinkedHashMap<>();
        for (Particle particle : particles) {
            ParticleRenderType type = particle.getRenderType();
            if (type == ParticleRenderType.NO_RENDER) {
                continue;
            }
            BufferBuilder builder = builders.computeIfAbsent(type,
                    t -> Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE));
            particle.render(builder, camera, partialTick);
        }
        int vertices = 0;
        for (BufferBuilder builder : builders.values()) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                vertices += mesh.vertexCount();
                BufferUploader.drawWithShader(mesh);
            }
        }
        return vertices;
    }

    public List<Particle> getParticles() {
        return particles;
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }

    public void clearParticles() {
        particles.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A particle type's sprites, named after the type with a frame number. */
    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        MutableSpriteSet(@Nullable ResourceLocation name) {
            ResourceLocation base = name == null ? ResourceLocation.withDefaultNamespace("missingno") : name;
            // Always builds eight frames, the type's name plus "_0" to "_7", fetched from the
            // particle atlas when the set is built. The real set is filled on resource reload from
            // the type's particle definition, with however many textures that lists.
            for (int i = 0; i < 8; i++) {
                sprites.add(Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_PARTICLES).apply(base.withSuffix("_" + i)));
            }
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // A lifetime of 0 is treated as 1 here, where the real set divides by the lifetime as
            // given. For example, age 3 and lifetime 6 give frame 3 * 7 / 6 = 3.
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.get(random.nextInt(sprites.size()));
        }
    }
}
