package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.spoils.StarcallerItem;
import com.pelnovex.binding.spoils.StarcallerPhases;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client visuals for the Starcaller: the first-person draw pose, the
 * light at its tip for each draw phase (see {@link StarcallerPhases}),
 * and particles at the tip of other players drawing it.
 */
public final class StarcallerClient {
    private StarcallerClient() {}

    /** The tip point in item-model coordinates, read through the
     *  first-person display transform. */
    private static final Vector3f TIP = new Vector3f(0.20625f, 0.85625f, 0.5f);

    /**
     * The draw phase the held stack should show: 0 when not drawing,
     * up to 4.
     */
    static int phase(LivingEntity user, ItemStack stack) {
        // This is an identity check: a copy of the stack held elsewhere shows phase 0.
        if (user == null || !user.isUsingItem() || user.getUseItem() != stack) {
            return 0;
        }
        int pulled = stack.getUseDuration(user) - user.getUseItemRemainingTicks();
        // Non-players always count as ready; players need their star ready.
        boolean named = !(user instanceof Player p) || FirstdarkClient.starReady(p);
        return StarcallerPhases.phase(pulled, named);
    }

    /**
     * Item-property value: the draw phase scaled to 0-1.
     */
    static float phaseProperty(ItemStack stack, ClientLevel level,
                               LivingEntity holder, int seed) {
        return phase(holder, stack) / 4f;
    }

    /**
     * Cancels the vanilla hand render while drawing and renders the
     * draw pose and the tip light instead.
     */
    static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ItemStack stack = event.getItemStack();
        // Bail out unless this very hand is mid-draw with the event's stack; vanilla then renders
        // as usual.
        if (player == null || !(stack.getItem() instanceof StarcallerItem) || !player.isUsingItem()
                || player.getUsedItemHand() != event.getHand()
                || player.getUseItemRemainingTicks() <= 0 || player.getUseItem() != stack) {
            return;
        }
        int phase = phase(player, stack);
        if (phase <= 0) {
            return; // no phase yet: vanilla renders the hand
        }
        // Cancelled only after a phase is known, so an early draw never leaves the hand blank.
        event.setCanceled(true);
        float partial = event.getPartialTick();

        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean right = arm == HumanoidArm.RIGHT;
        // d mirrors every x offset and every y/z rotation for the left hand.
        int d = right ? 1 : -1;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(d * 0.56f, -0.52f + event.getEquipProgress() * -0.6f, -0.72f);
        pose.translate(d * -0.2785682f, 0.18344387f, 0.15731531f);
        pose.mulPose(Axis.XP.rotationDegrees(-13.935f));
        pose.mulPose(Axis.YP.rotationDegrees(d * 35.3f));
        pose.mulPose(Axis.ZP.rotationDegrees(d * -9.785f));

        // Same interpolated pull and power curve as the vanilla bow: 10 ticks gives (0.25 + 1) / 3
        // ≈ 0.42, and power caps at 1 from 20 ticks.
        float pull = stack.getUseDuration(player)
                - (player.getUseItemRemainingTicks() - partial + 1);
        float power = pull / 20.0F;
        power = Math.min(1.0F, (power * power + power * 2.0F) / 3.0F);
        if (power > 0.1F) {
            float slide = Mth.sin((pull - 0.1F) * 1.3F) * (power - 0.1F);
            pose.translate(0.0F, slide * 0.004F, 0.0F);
        }
        pose.translate(0.0F, 0.0F, power * 0.04F);
        pose.scale(1.0F, 1.0F, 1.0F + power * 0.2F);
        pose.mulPose(Axis.YN.rotationDegrees(d * 45.0F));

        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                player, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, event.getMultiBufferSource(),
                event.getPackedLight());

        // Map the model's tip through the first-person display
        // transform to find where it sits in view space.
        pose.translate(d * 1.13f / 16.0f, 0.2f, 0.070625f);
        pose.mulPose(new org.joml.Quaternionf().rotationXYZ(0.0f, -Mth.HALF_PI, 0.43633232f));
        pose.scale(0.68f, 0.68f, 0.68f);
        pose.translate(-0.5f, -0.5f, -0.5f);
        // TIP is copied because transformPosition writes its result into the vector it is called
        // on.
        Vector3f tip = pose.last().pose().transformPosition(new Vector3f(TIP));
        // Popped before tipLight, so the light is built in the event's base pose and the tip is
        // expressed in that space.
        pose.popPose();

        tipLight(event, tip, phase, player.tickCount + partial);
    }

    /**
     * The phase's light at the tip: camera-facing quads that grow and
     * multiply with the phase.
     */
    private static void tipLight(RenderHandEvent event, Vector3f tip, int phase, float age) {
        VertexConsumer vc = event.getMultiBufferSource()
                .getBuffer(com.pelnovex.binding.oldone.client.Glow.type(CalledStarRenderer.TEXTURE));
        boolean pack = com.pelnovex.binding.oldone.client.Glow.pack();
        PoseStack pose = event.getPoseStack();
        // Inverts a copy; the pose stack's own matrix is left unchanged.
        Matrix4f back = new Matrix4f(pose.last().pose()).invert();

        float flicker = 0.85f + 0.15f * Mth.sin(age * 1.7f) * Mth.sin(age * 0.73f + 1.0f);
        // These tables are indexed by phase - 1, so phase must be 1 to 4. onRenderHand only calls
        // this for phases above 0.
        float base = new float[]{0.060f, 0.085f, 0.115f, 0.160f}[phase - 1] * flicker;
        float alpha = new float[]{0.70f, 0.80f, 0.90f, 1.0f}[phase - 1];
        // Cool-white for the early phases, warm from phase 3 on.
        float r = phase >= 3 ? 1.0f : 0.86f;
        float g = phase >= 3 ? 0.93f : 0.90f;
        float b = phase >= 3 ? 0.78f : 1.0f;

        // A wider, dimmer violet underglow, drawn before the core quad.
        facing(vc, pose.last(), back, tip, base * 1.9f, 0.0f, alpha * 0.45f, 0.62f, 0.48f, 1.0f, 0.0f, 0.5f, pack);
        facing(vc, pose.last(), back, tip, base, 0.0f, alpha, r, g, b, 0.0f, 0.5f, pack);
        // A larger, slowly turning quad from phase 2.
        if (phase >= 2) {
            facing(vc, pose.last(), back, tip, base * (1.6f + 0.4f * phase), age * 0.05f,
                    alpha * 0.9f, r, g, b, 0.5f, 0.5f, pack);
        }
        // A counter-turning halo at phase 4.
        if (phase >= 4) {
            facing(vc, pose.last(), back, tip, base * 2.4f, -age * 0.08f + 0.4f,
                    alpha * 0.6f * flicker, 1.0f, 0.86f, 0.62f, 0.5f, 0.5f, pack);
        }
    }

    /** A camera-facing quad around {@code at}, rotated by {@code turn};
     *  its view-space corners are mapped back through {@code back}. */
    private static void facing(VertexConsumer vc, PoseStack.Pose pose, Matrix4f back,
                               Vector3f at, float size, float turn, float alpha,
                               float r, float g, float b, float u0, float v0, boolean pack) {
        float c = Mth.cos(turn) * size;
        float s = Mth.sin(turn) * size;
        // At turn 0 the corners are (±size, ±size): a square of side 2 × size, rotated about its
        // centre by turn.
        float[][] corners = {{-c + s, -s - c}, {c + s, s - c}, {c - s, s + c}, {-c - s, -s + c}};
        // Each quad samples one 0.5 × 0.5 quarter of the texture, with its corner at (u0, v0).
        float[][] uv = {{u0, v0 + 0.5f}, {u0 + 0.5f, v0 + 0.5f}, {u0 + 0.5f, v0}, {u0, v0}};
        for (int i = 0; i < 4; i++) {
            // Corners are offset only in x and y at the tip's depth, so the quad faces the view
            // before it is mapped back.
            Vector3f p = back.transformPosition(new Vector3f(at.x + corners[i][0], at.y + corners[i][1], at.z));
            com.pelnovex.binding.oldone.client.Glow.vertex(vc, pose, p.x, p.y, p.z, r, g, b, alpha, uv[i][0], uv[i][1], pack);
        }
    }

    /** Particles at the tip of players drawing the bow in the rendered
     *  world, more of them as the phase climbs. */
    static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        for (Player p : mc.level.players()) {
            if (!p.isUsingItem() || !(p.getUseItem().getItem() instanceof StarcallerItem)) {
                continue;
            }
            // The local player in third person still gets particles.
            if (p == mc.player && mc.options.getCameraType().isFirstPerson()) {
                continue; // first person is drawn by onRenderHand
            }
            // Skips players more than 64 blocks away; squared distances avoid a square root.
            if (p.distanceToSqr(mc.player) > 64.0 * 64.0) {
                continue;
            }
            int phase = phase(p, p.getUseItem());
            // Phases 1 and 2 emit on that player's even ticks, phase 3 and up on every tick.
            if (phase <= 0 || p.tickCount % (phase >= 3 ? 1 : 2) != 0) {
                continue;
            }
            // Approximate tip: ahead of the eyes, on the drawing hand's
            // side, a little below eye level.
            Vec3 look = p.getLookAngle();
            Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
            // True when the drawing hand is on the right side: main hand with a right main arm, or
            // off hand with a left main arm.
            boolean right = (p.getUsedItemHand() == InteractionHand.MAIN_HAND)
                    == (p.getMainArm() == HumanoidArm.RIGHT);
            Vec3 at = p.getEyePosition().add(look.scale(0.85)).add(side.scale(right ? 0.12 : -0.12)).add(0, -0.12, 0);
            RandomSource r = p.getRandom();
            for (int i = 0; i < phase; i++) {
                // Jitter spread grows with phase, reaching ±0.5 at phase 4. The velocity points
                // back toward the tip, so particles drift inward.
                double jx = (r.nextDouble() - 0.5) * 0.25 * phase;
                double jy = (r.nextDouble() - 0.5) * 0.25 * phase;
                double jz = (r.nextDouble() - 0.5) * 0.25 * phase;
                // At phase 4, every other particle is a firework spark.
                mc.level.addParticle(phase >= 4 && (i % 2 == 0)
                                ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                        at.x + jx, at.y + jy, at.z + jz,
                        -jx * 0.12, -jy * 0.12, -jz * 0.12);
            }
        }
    }
}
