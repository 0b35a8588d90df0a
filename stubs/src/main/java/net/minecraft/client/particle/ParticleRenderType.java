// Stand-in for the host's ParticleRenderType: the named ways particles are drawn (sheet opaque, translucent...).
package net.minecraft.client.particle;

/**
 * Here a render type is only a name; the game's also set up drawing state.
 */
public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = Named.of("TERRAIN_SHEET");
    ParticleRenderType PARTICLE_SHEET_OPAQUE = Named.of("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = Named.of("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType PARTICLE_SHEET_LIT = Named.of("PARTICLE_SHEET_LIT");
    ParticleRenderType CUSTOM = Named.of("CUSTOM");
    ParticleRenderType NO_RENDER = Named.of("NO_RENDER");

    default boolean isTranslucent() {
        return true;
    }

    record Named(String name) implements ParticleRenderType {
        static Named of(String name) {
            return new Named(name);
        }

        @Override
        public boolean isTranslucent() {
            return !name.equals("PARTICLE_SHEET_OPAQUE") && !name.equals("TERRAIN_SHEET");
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
