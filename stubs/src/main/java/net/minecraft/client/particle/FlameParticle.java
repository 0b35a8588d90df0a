// Stand-in for the host's FlameParticle: a slow rising flame that shrinks and is always lit.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class FlameParticle extends TextureSheetParticle {
    FlameParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        friction = 0.96F;
        xd = xd * 0.01 + xSpeed;
        yd = yd * 0.01 + ySpeed;
        zd = zd * 0.01 + zSpeed;
        this.x += (random.nextFloat() - random.nextFloat()) * 0.05F;
        this.y += (random.nextFloat() - random.nextFloat()) * 0.05F;
        this.z += (random.nextFloat() - random.nextFloat()) * 0.05F;
        lifetime = (int) (8.0 / (random.nextDouble() * 0.8 + 0.2)) + 4;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public void move(double dx, double dy, double dz) {
        setBoundingBox(getBoundingBox().move(dx, dy, dz));
        setLocationFromBoundingbox();
    }

    @Override
    public float getQuadSize(float partialTick) {
        float f = (age + partialTick) / lifetime;
        return quadSize * (1.0F - f * f * 0.5F);
    }

    @Override
    protected int getLightColor(float partialTick) {
        float f = Math.max(0.0F, Math.min(1.0F, (age + partialTick) / lifetime));
        int packed = super.getLightColor(partialTick);
        int block = Math.min(240, (packed & 0xFF) + (int) (f * 15.0F * 16.0F));
        return block | (packed >> 16 & 0xFF) << 16;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            FlameParticle particle = new FlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
            particle.pickSprite(sprite);
            return particle;
        }
    }

    public static class SmallFlameProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public SmallFlameProvider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            FlameParticle particle = new FlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
            particle.pickSprite(sprite);
            particle.scale(0.5F);
            return particle;
        }
    }
}
