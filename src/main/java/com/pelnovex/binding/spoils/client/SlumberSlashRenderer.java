package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.SlumberSlashEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The slumber slash: a glowing crescent built from the entity's frame vectors, drawn
 *  as a bright core with a dimmer violet layer behind it, fading out over its life. */
public class SlumberSlashRenderer extends EntityRenderer<SlumberSlashEntity> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/spoils/slumber_slash.png");

    /* Core tint (R, G, B) and the violet layer's tint (HR, HG, HB). */
    public static final float R = 0.86f;
    public static final float G = 0.80f;
    public static final float B = 1.00f;
    public static final float HR = 0.52f;
    public static final float HG = 0.34f;
    public static final float HB = 0.92f;

    private static final int SEGMENTS = 20;

    public SlumberSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SlumberSlashEntity entity, float entityYaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        float fade = entity.fade(partialTicks);
        if (fade >= 1f) return;

        float t = entity.tickCount + partialTicks;
        // Brightens quickly at spawn, then fades out.
        float alpha = (1f - fade) * (1f - fade) * Mth.clamp(0.55f + t * 0.45f, 0f, 1f) * (t < 1.5f ? 1.25f : 1f);
        // Size starts at 60% and is full from t = 2. Unfaded alpha starts at 0.55 × 1.25 ≈ 0.69,
        // is full from t = 1, and carries the 1.25 boost until t = 1.5.
        float grow = Mth.clamp(0.6f + t * 0.2f, 0f, 1f);

        Vec3[] frame = entity.frame();
        VertexConsumer vc = buffers.getBuffer(Glow.type(TEXTURE));
        // frame[0], frame[1] and frame[2] are used as dir, side and up, and Glow.pack() selects
        // the additive flag.
        crescent(vc, pose.last(), frame[0], frame[1], frame[2], grow, alpha, Glow.pack());

        super.render(entity, entityYaw, partialTicks, pose, buffers, light);
    }

    /**
     * The crescent: sweeping {@code k} from one tip to the other, the centre line runs
     * along {@code side}, bows out along {@code up} in the middle and trails back along
     * {@code -dir} toward the tips; the thickness falls to points at both ends. Each
     * segment emits a bright core panel, a dimmer violet panel set back behind it, and a
     * faint trailing panel.
     */
    static void crescent(VertexConsumer vc, PoseStack.Pose pose, Vec3 dir, Vec3 side, Vec3 up, float grow, float alpha, boolean additive) {
        // At full growth the tips are 2.6 apart and the middle bows 0.45 along up.
        float reach = 1.3f * grow;   // half the tip-to-tip span
        float bow = 0.45f * grow;    // how far the middle bows out along up

        for (int i = 0; i < SEGMENTS; i++) {
            // k steps from -1 to 1; with 20 segments each step is 0.1.
            float k0 = -1f + 2f * i / SEGMENTS;
            float k1 = -1f + 2f * (i + 1) / SEGMENTS;
            float t0 = thickness(k0);
            float t1 = thickness(k1);

            Vec3 c0 = centre(dir, side, up, k0, reach, bow);
            Vec3 c1 = centre(dir, side, up, k1, reach, bow);
            // v maps k onto 0..1 from tip to tip.
            float v0 = (k0 + 1f) * 0.5f;
            float v1 = (k1 + 1f) * 0.5f;

            // Main blade panel.
            Vec3 core0 = c0.add(up.scale(0.10 * t0));
            Vec3 core1 = c1.add(up.scale(0.10 * t1));
            // The blade reaches 0.10·t above and 0.50·t below the centre line, so it is 0.6 tall
            // mid-arc.
            Vec3 edge0 = c0.add(up.scale(-0.50 * t0));
            Vec3 edge1 = c1.add(up.scale(-0.50 * t1));
            quad(vc, pose, core0, core1, edge1, edge0, v0, v1, alpha, R, G, B, additive);

            // Dimmer violet layer set back behind the blade.
            Vec3 depth0 = dir.scale(-0.22);
            Vec3 depth1 = dir.scale(-0.22);
            quad(vc, pose, core0.add(depth0).add(up.scale(0.08 * t0)), core1.add(depth1).add(up.scale(0.08 * t1)),
                    edge1.add(depth1), edge0.add(depth0), v0, v1, alpha * 0.40f, HR, HG, HB, additive);

            // Faint trailing panel behind the centre line.
            quad(vc, pose, c0, c1, c1.add(dir.scale(-0.80 * t1)), c0.add(dir.scale(-0.80 * t0)),
                    v0, v1, alpha * 0.30f, R, G, B, additive);
        }
    }

    /**
     * k = 0 gives the bow along up alone. k = ±1 gives ±reach along side and 0.30 back along dir.
     */
    private static Vec3 centre(Vec3 dir, Vec3 side, Vec3 up, float k, float reach, float bow) {
        // Tips at either end along side, trailing back along dir; the middle bows out along up.
        return side.scale(k * reach)
                .add(up.scale(bow * (1f - k * k)))
                .add(dir.scale(-0.30f * k * k));
    }

    /**
     * k = 0 gives 1, k = ±0.5 gives 0.75^0.6 ≈ 0.84, and k = ±1 gives 0. The max keeps pow off
     * negative bases.
     */
    private static float thickness(float k) {
        // Full width mid-arc, pinched to a point at each tip.
        return (float) Math.pow(Math.max(0f, 1f - k * k), 0.6);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float v0, float v1, float alpha, float r, float g, float blu, boolean additive) {
        Glow.vertex(vc, pose, (float) a.x, (float) a.y, (float) a.z, r, g, blu, alpha, v0, 0f, additive);
        Glow.vertex(vc, pose, (float) b.x, (float) b.y, (float) b.z, r, g, blu, alpha, v1, 0f, additive);
        Glow.vertex(vc, pose, (float) c.x, (float) c.y, (float) c.z, r, g, blu, alpha, v1, 1f, additive);
        Glow.vertex(vc, pose, (float) d.x, (float) d.y, (float) d.z, r, g, blu, alpha, v0, 1f, additive);
    }

    @Override
    public ResourceLocation getTextureLocation(SlumberSlashEntity entity) {
        return TEXTURE;
    }
}
