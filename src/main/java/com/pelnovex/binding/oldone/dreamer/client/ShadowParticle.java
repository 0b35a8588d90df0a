package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.dreamer.DreamerEntity;
import com.pelnovex.binding.oldone.dreamer.DreamerShape;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The shadow cast on the floor under one of a dreamer's hands. It follows the
 * spot below that hand while the hand is hanging, and fades in and out with it.
 */
public class ShadowParticle extends TextureSheetParticle {
    /**
     * Compared by identity in follows(), so a shadow belongs only to the exact entity instance it
     * was spawned for.
     */
    private final DreamerEntity d;
    private final int hand;
    private float size, shade;
    private float sizeO, shadeO;

    protected ShadowParticle(ClientLevel level, double x, double y, double z,
                             DreamerEntity d, int hand, SpriteSet sprites) {
        super(level, x, y, z);
        this.d = d;
        this.hand = hand;
        this.hasPhysics = false;
        this.gravity = 0;
        this.zd = 0;
        this.yd = 0;
        this.xd = 0;
        // A hard cap in ticks, on top of follow() ending the particle once the hand stops hanging.
        this.lifetime = 62;
        this.setColor(0.0F, 0.02F, 0.01F);
        // render() draws with the lerped shade as alpha, not with this field.
        this.alpha = 0.0F;
        this.pickSprite(sprites);
        // Take the floor spot now so the first frame already has somewhere to draw
        follow();
        // Copying the fresh values into the previous ones keeps the first frame from interpolating
        // out of the spawn point or from a zero size.
        xo = this.x; yo = this.y; zo = this.z;
        sizeO = size; shadeO = shade;
    }

    boolean follows(DreamerEntity entity) {
        return d == entity;
    }

    /** Whether the hand is in one of the hanging acts and inside its shadow window. */
    static boolean hanging(DreamerEntity d, int hand) {
        // The pose's z component carries the act number. Only acts 2 and 4 hang.
        int act = Math.round(d.armPose(hand).z);
        if (act != 2 && act != 4) return false;
        float age = d.armAge(hand, 0);
        // Past end(act) + 3 the fade in follow() is already zero, so the window closes when the
        // shadow has fully faded.
        return age > 8.0F && age < end(act) + 3;
    }

    /** The age at which the shadow starts fading out for the given act. */
    private static int end(int act) {
        return act == 2 ? 42 : 42;
    }

    /** Updates the rendered spot. Returns false once the hand is done hanging. */
    private boolean follow() {
        // Leaves size and shade untouched and returns false, so tick() removes the particle.
        if (d.isRemoved() || !hanging(d, hand)) return false;
        int act = Math.round(d.armPose(hand).z);
        float age = d.armAge(hand, 0);

        Vec3 wrist = new Vec3(d.armPos[hand].x, d.armPos[hand].y, d.armPos[hand].z);
        Vec3 spot = DreamerShape.spot(wrist, d.armDir(hand));
        // Drop it to the floor under the spot
        double ground = DreamerRenderer.groundUnder(level, spot.x, wrist.y, spot.z, d.water);
        // This height drives both the size and the shade below.
        double height = wrist.y - ground;

        // Fades in over ages 8 to 16 and out over end to end + 3. For example, age 12 gives 0.5.
        float fade = Glow.smoothstep(8.0F, 16.0F, age)
                * (1F - Glow.smoothstep(end(act), end(act) + 3.0F, age));

        // The 0.02 lift keeps the quad from z-fighting with the floor surface.
        setPos(spot.x, ground + 0.02, spot.z);
        // A palm held high pools a wide smear, near plumb a tight spot.
        size = (float) Mth.clamp(3.0 + height * 0.35, 3.4, 7.0);
        // Below 0.2 there is no shadow. Height 0.2 gives about 0.94 and height 12 or more gives
        // 0.6, both scaled by fade, so a higher hand casts a fainter shadow.
        shade = height < 0.2 ? 0 : (float) (0.6 + 0.35 * (1 - Mth.clamp(height / 12.0, 0, 1))) * fade;
        return true;
    }

    @Override
    public void tick() {
        // Saved before follow() changes them, so render() can interpolate between ticks.
        xo = x; yo = y; zo = z; sizeO = size; shadeO = shade;
        // The age check comes first, so follow() is skipped once the lifetime is spent.
        if (age++ >= lifetime || !follow()) {
            this.remove();
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float pt) {
        Vec3 cam = camera.getPosition();
        float x = (float) (Mth.lerp(pt, xo, this.x) - cam.x);
        float y = (float) (Mth.lerp(pt, yo, this.y) - cam.y);
        float z = (float) (Mth.lerp(pt, zo, this.z) - cam.z);
        float s = Mth.lerp(pt, sizeO, size);
        float a = Mth.lerp(pt, shadeO, shade);
        // Nearly invisible shadows are skipped.
        if (a <= 0.01F) return;

        float u0 = getU0(), u1 = getU1(), v0 = getV0(), v1 = getV1();
        // Light is sampled at the particle position, just above the floor.
        int light = getLightColor(pt);

        // The floor shadow, flat on the spot it follows, drawn from both sides
        vertex(buffer, x - s, y, z - s, u0, v0, a, light);
        vertex(buffer, x - s, y, z + s, u0, v1, a, light);
        vertex(buffer, x + s, y, z + s, u1, v1, a, light);
        vertex(buffer, x + s, y, z - s, u1, v0, a, light);
        vertex(buffer, x + s, y, z - s, u1, v0, a, light);
        vertex(buffer, x + s, y, z + s, u1, v1, a, light);
        vertex(buffer, x - s, y, z + s, u0, v1, a, light);
        vertex(buffer, x - s, y, z - s, u0, v0, a, light);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v, float a, int light) {
        buffer.addVertex(x, y, z).setUv(u, v).setColor(rCol, gCol, bCol, a).setLight(light);
    }

    @Override
    public AABB getRenderBoundingBox(float pt) {
        // Covers the whole flat quad, which is far wider than the particle's position
        return new AABB(x - size, y - 0.1, z - size, x + size, y + 0.1, z + size);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            // dx carries the owner's entity id, dy which of its hands this is
            Entity e = level.getEntity((int) Math.round(dx));
            int h = (int) Math.round(dy);
            // Only hands 0 and 1 are accepted. Another hand, or an id that isn't a dreamer on this
            // client, gives no particle.
            if (e instanceof DreamerEntity d && h >= 0 && h <= 1) {
                return new ShadowParticle(level, x, y, z, d, h, sprites);
            }
            return null;
        }
    }
}
