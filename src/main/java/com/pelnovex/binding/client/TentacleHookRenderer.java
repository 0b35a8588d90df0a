package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.entity.TentacleHookEntity;
import com.pelnovex.binding.item.TentacleGrappleItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the line of a tentacle grapple as a writhing tentacle tube running from the hook
 * to the owner's hand, capped with a bulb and barbs at the hook, with a pulsing glow along
 * the line. A taut line writhes and sags less. Built with {@link TentacleMesh} using the
 * {@link EldritchTentacleRenderer} skin and glow textures.
 */
public class TentacleHookRenderer extends EntityRenderer<TentacleHookEntity> {
    private static final int SEGMENTS = 24;
    private static final int BARBS = 3;

    public TentacleHookRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(TentacleHookEntity hook, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Player player = hook.playerOwner();
        // Without an owner there is no hand to reach, so nothing is drawn, not even the name tag.
        if (player == null) {
            return;
        }
        float time = hook.tickCount + pt;
        Vec3 from = hook.getPosition(pt);
        Vec3 to = handPosition(player, pt);
        Vector3f chord = new Vector3f((float) (to.x - from.x), (float) (to.y - from.y), (float) (to.z - from.z));
        float length = chord.length();
        // Below 0.05 blocks there is nothing to draw, and this also keeps the division by length
        // away from zero.
        if (length < 0.05f) {
            return;
        }
        Vector3f fwd = new Vector3f(chord).div(length);
        // side = fwd x +Y. When the line is nearly vertical this collapses, and +X, which is
        // perpendicular to a vertical line, is used instead.
        Vector3f side = new Vector3f(fwd).cross(0, 1, 0);
        if (side.lengthSquared() < 1.0e-4f) {
            side.set(1, 0, 0);
        }
        side.normalize();
        // Completes an orthonormal frame (fwd, side, up) for the writhe offsets.
        Vector3f up = new Vector3f(side).cross(fwd).normalize();
        // States 1 and 2 hold the line taut.
        boolean taut = hook.state() == 1
                || hook.state() == 2;

        // The writhe and sag fade to nothing at both ends of the line.
        List<Vector3f> spine = new ArrayList<>(SEGMENTS + 1);
        float[] radii = new float[SEGMENTS + 1];
        float wiggle = taut ? 0.05f : 0.16f;
        float droop = taut ? 0.01f : 0.06f;
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            // sin(t*PI) is 0 at the hook and the hand and 1 at the midpoint, which pins both ends.
            float taper = Mth.sin(t * Mth.PI);
            // The phase is scaled by length, so the waves per block stay the same however far the
            // hook flies.
            float a = Mth.sin(t * length * 1.3f - time * 0.9f) * taper * wiggle;
            float b = Mth.cos(t * length * 0.9f - time * 0.7f + 1.3f) * taper * wiggle * 0.7f;
            // Points are relative to the hook's rendered position, which is why the spine starts
            // at the origin.
            Vector3f p = new Vector3f(fwd).mul(t * length);
            // The sag scales with length. A slack 10-block line drops 0.6 blocks at its middle; a
            // taut one drops 0.1.
            p.add(side.x * a + up.x * b, side.y * a + up.y * b - taper * droop * length,
                    side.z * a + up.z * b);
            spine.add(p);
            // The radius thickens from 0.05 at the hook to 0.075 at the hand, with a travelling
            // ripple of ±12%.
            radii[i] = Mth.lerp(t, 0.05f, 0.075f) * (1f + 0.12f * Mth.sin(t * length * 2 - time * 0.5f));
        }
        PoseStack.Pose last = pose.last();
        int overlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(EldritchTentacleRenderer.SKIN));
        // V grows by 0.35 per block of line, so the skin keeps its scale as the line stretches.
        TentacleMesh.tube(last, skin, spine, radii, 6, 0xFFFFFFFF, light, overlay, 0, length * 0.35f);

        // --- hook bulb: a fat lure end-cap ---
        List<Vector3f> bulb = new ArrayList<>();
        float[] bulbR = {0.02f, 0.08f, 0.1f, 0.07f, 0.03f};
        for (int i = 0; i < bulbR.length; i++) {
            // Five rings from -0.14 to +0.22 along the line, with the fattest (0.1) at the middle.
            bulb.add(new Vector3f(fwd).mul(-0.14f + i * 0.09f));
        }
        TentacleMesh.tube(last, skin, bulb, bulbR, 6, 0xFFFFFFFF, light, overlay, 0.6f, 0.9f);

        // --- barbs: spin and breathe while flying, flare wide and still once set ---
        float barbOut = taut ? 0.34f : 0.2f + 0.05f * Mth.sin(time * 0.6f);
        for (int k = 0; k < BARBS; k++) {
            // Barbs are spaced 120° apart and spin only while the line is slack.
            float rot = k * Mth.TWO_PI / BARBS + (taut ? 0 : time * 0.08f);
            Vector3f basis = new Vector3f(side).mul(Mth.cos(rot))
                    .add(new Vector3f(up).mul(Mth.sin(rot)));
            List<Vector3f> barb = new ArrayList<>();
            float[] barbR = new float[6];
            for (int i = 0; i < 6; i++) {
                float t = i / 5f;
                // Each barb runs from -0.12 to +0.28 along the line. Its outward reach peaks at t
                // = 2/3, then curls back to about 0.71 of barbOut at the tip.
                Vector3f p = new Vector3f(fwd).mul(-0.12f + t * t * 0.4f);
                p.add(new Vector3f(basis).mul(barbOut * Mth.sin(t * Mth.PI * 0.75f)));
                barb.add(p);
                barbR[i] = Mth.lerp(t, 0.035f, 0.006f);
            }
            TentacleMesh.tube(last, skin, barb, barbR, 5, 0xFFFFFFFF, light, overlay, 0.85f, 1f);
        }

        // --- glow along the line, translucent and pulsing ---
        float glow = 0.5f + 0.5f * Mth.sin(time * 0.25f);
        // Alpha ranges from 0 to 200. The packed colour repeats it in every channel, so the glow's
        // brightness fades along with its alpha.
        int alpha = (int) (200 * glow);
        float[] glowR = radii.clone();
        for (int i = 0; i < glowR.length; i++) {
            // The glow shell is 2% wider than the skin, so it sits just outside it instead of
            // fighting its surface.
            glowR[i] *= 1.02f;
        }
        VertexConsumer glowBuf = buffers.getBuffer(RenderType.eyes(EldritchTentacleRenderer.GLOW));
        TentacleMesh.tube(last, glowBuf, spine, glowR, 6, (alpha << 24) | (alpha << 16) | (alpha << 8) | alpha,
                LightTexture.FULL_BRIGHT, overlay, time * 0.05f, time * 0.05f + length * 0.35f);
        super.render(hook, yaw, pt, pose, buffers, light);
    }

    /** The world-space point of the hand the line leaves the player from. */
    private Vec3 handPosition(Player player, float pt) {
        // +1 for the right side, -1 for the left, flipped when the grapple is in the off hand.
        int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (!(player.getMainHandItem().getItem() instanceof TentacleGrappleItem)) {
            side = -side; // grapple held in the off hand
        }
        // 0 at rest, peaking at attack progress 0.25 and settling back to 0 when the swing ends.
        float swing = Mth.sin(Mth.sqrt(player.getAttackAnim(pt)) * Mth.PI);
        if (entityRenderDispatcher.options.getCameraType().isFirstPerson()
                && player == Minecraft.getInstance().player) {
            // In first person, start from the on-screen hand: a point on the camera's near
            // plane, scaled for the FOV.
            double fovScale = 960.0 / entityRenderDispatcher.options.fov().get();
            Vec3 hand = entityRenderDispatcher.camera.getNearPlane()
                    .getPointOnPlane(side * 0.525f, -0.1f).scale(fovScale)
                    .yRot(swing * 0.5f).xRot(-swing * 0.7f);
            return player.getEyePosition(pt).add(hand);
        }
        // Third person offsets from the eyes using body yaw, not head yaw, so the point follows
        // the arm.
        float yaw = Mth.lerp(pt, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        float scale = player.getScale();
        double lateral = side * 0.35 * scale;
        double forward = 0.8 * scale;
        // Crouching lowers the hand by 3/16 of a block.
        float crouch = player.isCrouching() ? -0.1875f : 0.0f;
        return player.getEyePosition(pt).add(
                -cos * lateral - sin * forward,
                crouch - 0.45 * scale,
                -sin * lateral + cos * forward);
    }

    @Override
    public ResourceLocation getTextureLocation(TentacleHookEntity hook) {
        return EldritchTentacleRenderer.SKIN;
    }
}
