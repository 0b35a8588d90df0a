/*
 * Poses a many-part hierarchical model each frame entirely in code. prepareMobModel copies the
 * entity's interpolated state into one reused Pose: sleep, start gesture, action and its time,
 * stroke count, hand, broken amount, stair and crown-bell sizes, and death and hurt progress.
 * setupAnim adds age, walk and head angles, then calls apply. apply resets every part and layers
 * changes on in a fixed order: idle and walk motion, the action switch, the broken slump, the hurt
 * jolt, the bell and small-bell swings, and finally death. renderBell draws just the bell with the
 * rotations the last apply left behind.
 */
package com.pelnovex.binding.unwoken.great.carillon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.unwoken.great.carillon.CarillonEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Great Carillon, posed entirely in code: six legs under a body that
 * carries a belfry with its bell, masks, hanging arms, cords and bells,
 * and a roof crowned by four arms holding bells.
 */
public class CarillonModel extends HierarchicalModel<CarillonEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "carillon"), "main");

    /** Per-frame drive for the animation — filled in prepareMobModel and setupAnim. */
    public static final class Pose {
        /**
         * Animation clock in ticks, offset per entity in setupAnim so that separate instances do
         * not move in step.
         */
        public float t;
        /**
         * Limb swing phase; apply multiplies it by 0.6662 to get the stride angle w.
         */
        public float walk;
        /**
         * Limb swing amount; apply caps it at 1 before scaling any walk motion.
         */
        public float amount;
        public float headYaw;
        public float headPitch;
        /**
         * 1 is fully asleep and 0 fully awake; apply clamps it and blends each sleeping pose
         * against its awake counterpart with it.
         */
        public float sleep = 1F;
        /**
         * Any negative value means no start gesture; apply treats 0 to 1 as the rise and hold, and
         * 1 to 2.5 as the ease back.
         */
        public float start = -1F;
        /**
         * Selects a branch of the action switch in apply; a code without a case adds nothing.
         */
        public int action;
        /**
         * Stroke count for action 1, spaced 13 ticks apart by toll.
         */
        public int strokes = 1;
        /**
         * Which of the four crown arms action 2 moves; apply clamps it to 0..3.
         */
        public int hand;
        /**
         * Ticks since the current action began; each action branch derives its phases from this
         * value.
         */
        public float actionTime;
        public float broken;
        public float crack;
        /**
         * Eight stair sizes; apply clamps each to 0..1 and hides a stair whose size is 0.02 or
         * less.
         */
        public final float[] steps = {1, 1, 1, 1, 1, 1, 1, 1};
        /**
         * Four crown-bell sizes, clamped and hidden under the same rule as the stairs.
         */
        public final float[] crownBells = {1, 1, 1, 1};
        /**
         * Death progress from 0 to 1 over 50 ticks.
         */
        public float death;
        /**
         * Hurt fade from 1 to 0 over 10 ticks; stays 0 once death has begun.
         */
        public float hurt;
    }

    private final ModelPart root;
    private final ModelPart body, belfry, bell, clapper, roof;
    private final ModelPart rightArm, leftArm, rightHand, leftHand;
    /**
     * Legs and shins share indices; gait and death treat legs 0-2 and 3-5 as two groups.
     */
    private final ModelPart[] legs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];
    private final ModelPart[] masks = new ModelPart[6];
    private final ModelPart[] hems = new ModelPart[4];
    /**
     * Four bells per hem, stored at index hem*4+j, so hem 2 owns slots 8 to 11.
     */
    private final ModelPart[] hemBells = new ModelPart[16];
    private final ModelPart[] stairs = new ModelPart[8];
    private final ModelPart[] fingersR = new ModelPart[3];
    private final ModelPart[] fingersL = new ModelPart[3];
    private final ModelPart[] hangArms = new ModelPart[4];
    private final ModelPart[] hangHands = new ModelPart[4];
    private final ModelPart[] hangBells = new ModelPart[4];
    private final ModelPart[] cords = new ModelPart[6];
    private final ModelPart[] cordBells = new ModelPart[6];
    private final ModelPart[] posts = new ModelPart[4];
    private final ModelPart[] postHeads = new ModelPart[4];
    /**
     * Two arms per post: even slots hold the right arm and odd slots the left.
     */
    private final ModelPart[] postArms = new ModelPart[8];
    private final ModelPart[] candles = new ModelPart[4];
    private final ModelPart[] crownArms = new ModelPart[4];
    private final ModelPart[] crownFores = new ModelPart[4];
    private final ModelPart[] crownHands = new ModelPart[4];
    private final ModelPart[] crownBells = new ModelPart[4];
    /**
     * Three fingers per crown hand, stored at index hand*3+i.
     */
    private final ModelPart[] crownFingers = new ModelPart[12];
    private final ModelPart[] eaveBells = new ModelPart[4];

    /**
     * The single Pose carries state from prepareMobModel to setupAnim, so prepareMobModel must run
     * first for each entity drawn with this model.
     */
    private final Pose pose = new Pose();

    /**
     * Resolves every part by child name once. The layer must provide each name under the parent
     * used here. Legs hang off root, not body, so body sway and sinking leave them in place.
     */
    public CarillonModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        belfry = body.getChild("belfry");
        bell = belfry.getChild("bell");
        clapper = bell.getChild("clapper");
        roof = belfry.getChild("roof");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        rightHand = rightArm.getChild("right_hand");
        leftHand = leftArm.getChild("left_hand");
        for (int i = 0; i < 6; i++) {
            legs[i] = root.getChild("leg" + i);
            shins[i] = legs[i].getChild("shin" + i);
            masks[i] = body.getChild("mask" + i);
            cords[i] = body.getChild("cord" + i);
            cordBells[i] = cords[i].getChild("cord_bell" + i);
        }
        // This order fixes hems[0] as front and hems[2] as back, which the hem flare code relies
        // on.
        String[] hemNames = {"front", "left", "back", "right"};
        for (int s = 0; s < 4; s++) {
            hems[s] = body.getChild("hem_" + hemNames[s]);
            for (int j = 0; j < 4; j++)
                hemBells[s * 4 + j] = hems[s].getChild("hbell" + (s * 4 + j));
            hangArms[s] = body.getChild("hang_arm" + s);
            hangHands[s] = hangArms[s].getChild("hang_hand" + s);
            hangBells[s] = hangHands[s].getChild("hang_bell" + s);
            posts[s] = belfry.getChild("post" + s);
            postHeads[s] = posts[s].getChild("posthead" + s);
            // The r arm of post s goes to slot 2s and the l arm to slot 2s+1.
            postArms[s * 2] = posts[s].getChild("postarm" + s + "r");
            postArms[s * 2 + 1] = posts[s].getChild("postarm" + s + "l");
            candles[s] = belfry.getChild("candle" + s);
            crownArms[s] = roof.getChild("crown_arm" + s);
            crownFores[s] = crownArms[s].getChild("crown_fore" + s);
            crownHands[s] = crownFores[s].getChild("crown_hand" + s);
            crownBells[s] = crownHands[s].getChild("crown_bell" + s);
            for (int i = 0; i < 3; i++)
                crownFingers[s * 3 + i] = crownHands[s].getChild("crown_finger" + s + i);
            eaveBells[s] = roof.getChild("eave_bell" + s);
        }
        for (int k = 0; k < 8; k++) stairs[k] = body.getChild("stair" + k);
        for (int i = 0; i < 3; i++) {
            fingersR[i] = rightHand.getChild("fingerr" + i);
            fingersL[i] = leftHand.getChild("fingerl" + i);
        }
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void prepareMobModel(CarillonEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        Pose p = pose;
        p.sleep = entity.sleepPose(partialTick);
        p.start = entity.startPose(partialTick);
        p.action = entity.action();
        p.actionTime = entity.actionTime(partialTick);
        p.strokes = entity.strokes();
        p.hand = entity.throwingHand();
        p.broken = entity.brokenPose(partialTick);
        p.crack = entity.crackGlow(partialTick);
        for (int k = 0; k < 8; k++) p.steps[k] = entity.stepSize(k, partialTick);
        for (int k = 0; k < 4; k++) p.crownBells[k] = entity.crownBellSize(k, partialTick);
        // For example, deathTime 25 with partialTick 0.5 gives 25.5/50 = 0.51; from 50 ticks on
        // the value stays capped at 1.
        p.death = entity.deathTime > 0 ? Math.min(1F, (entity.deathTime + partialTick) / 50F) : 0F;
        // Counts down rather than up. For example, hurtTime 5 with partialTick 0.5 gives 4.5/10 =
        // 0.45. A dying entity gets no hurt jolt.
        p.hurt = entity.hurtTime > 0 && entity.deathTime == 0
                ? Math.max(0F, (entity.hurtTime - partialTick) / 10F) : 0F;
    }

    @Override
    public void setupAnim(CarillonEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        Pose p = pose;
        // Offsets the clock by entity id. Id 90 gives 90 % 89 = 1, a shift of 3.3 ticks; ids that
        // differ by a multiple of 89 share a phase.
        p.t = ageInTicks + (entity.getId() % 89) * 3.3F;
        p.walk = limbSwing;
        p.amount = limbSwingAmount;
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        apply(p);
    }

    /**
     * Render just the belfry's bell, resting where the last animation
     * left it.
     */
    public void renderBell(PoseStack stack, VertexConsumer buffer, int light, int overlay, int colour) {
        stack.pushPose();
        // Applies the parent transforms in hierarchy order, root then body then belfry, so the
        // bell lands where it would in a full render; bell.render adds its own transform and
        // clapper.
        root.translateAndRotate(stack);
        body.translateAndRotate(stack);
        belfry.translateAndRotate(stack);
        bell.render(stack, buffer, light, overlay, colour);
        stack.popPose();
    }

    /**
     * Every part is reset to its rest pose first. This keeps the += steps relative to the layer's
     * defaults instead of piling up from frame to frame. Later stages lerp or overwrite earlier
     * arm and bell values, so the order of stages matters.
     */
    public void apply(Pose p) {
        root.getAllParts().forEach(ModelPart::resetPose);
        float t = p.t;
        float amount = Math.min(1F, p.amount);
        // Scales the walk phase into the stride angle shared by the legs, hems, bells and arm
        // drift.
        float w = p.walk * 0.6662F;
        float sleep = Mth.clamp(p.sleep, 0F, 1F);
        float awake = 1F - sleep;
        float broken = Mth.clamp(p.broken, 0F, 1F);
        float snap = 0F;       // the start gesture: quick rise, hold, then ease back
        float hold = 0F;
        if (p.start >= 0F) {
            // Rise over the first 0.2 of start, then ease back over 1.5. For example, start 0.1
            // gives smooth(0.5) = 0.5, and start 1.75 gives 1 - smooth(0.5) = 0.5.
            snap = p.start < 1F ? smooth(Mth.clamp(p.start / 0.2F, 0F, 1F))
                    : 1F - smooth(Mth.clamp((p.start - 1F) / 1.5F, 0F, 1F));
            hold = p.start < 1F ? 1F : 0F;
        }
        // Shiver while the start gesture is held.
        float tremble = hold * snap * (Mth.sin(t * 2.9F) * 0.02F + Mth.sin(t * 4.3F + 1F) * 0.012F);
        // Weight of the idle and walking swing of the small bells.
        float bells = (1F - snap) * (1F - broken);
        float jangle = 0F;     // extra rattling of the bells from actions and hurt

        // ── body: rocks with its steps, sways when it sleeps ──
        float stepSway = Mth.sin(w) * 0.035F * amount * (1F + sleep * 0.6F);
        body.zRot += stepSway + Mth.sin(t * 0.031F) * 0.02F * sleep + tremble;
        body.xRot += 0.03F * sleep + 0.05F * awake * amount;
        // Uses the absolute cosine, so the offset is never negative and peaks twice per stride
        // cycle.
        body.y += Math.abs(Mth.cos(w)) * amount * (0.4F * sleep + 0.9F * awake);

        // ── legs: a wider stride awake, a shuffle asleep ──
        float gait = sleep * 0.32F + awake * 0.62F;
        for (int i = 0; i < 6; i++) {
            // Odd legs run half a cycle behind even ones, and legs 3-5 lag a further 0.4 rad.
            float ph = w + (i % 2 == 0 ? 0F : Mth.PI) + (i >= 3 ? 0.4F : 0F);
            legs[i].xRot += Mth.cos(ph) * gait * amount;
            // The shin bends only in the half of the cycle where sin(ph) is negative, and is
            // otherwise left at rest.
            shins[i].xRot += Math.max(0F, -Mth.sin(ph)) * 0.55F * amount;
            legs[i].zRot += Mth.sin(t * 0.05F + i) * 0.02F;
        }

        // ── bronze masks ──
        for (int k = 0; k < 6; k++) {
            ModelPart m = masks[k];
            // Asleep the masks loll; awake they twitch between held random tilts.
            float loll = Mth.sin(t * 0.021F + k * 1.7F) * 0.14F;
            // Mask k holds each tilt for 13+k ticks. The factor 5 confines the blend to the first
            // fifth of each beat. For example, k=0 at t=27.6 gives beat 2.123, fraction 0.123*5 =
            // 0.615, and smooth gives about 0.67.
            float beat = t / (13F + k);  // one rigid tilt, held then snapping to the next
            float n = (float) Math.floor(beat);
            float f = smooth(Mth.clamp((beat - n) * 5F, 0F, 1F));
            float twitch = Mth.lerp(f, hash(n + k * 7) - 0.5F, hash(n + 1 + k * 7) - 0.5F) * 0.5F;
            m.zRot += sleep * loll + awake * twitch * (1F - snap);
            m.xRot += sleep * (0.12F + Mth.sin(t * 0.04F + k) * 0.04F) - snap * 0.3F;
            // Only masks 0 and 1 follow head yaw, capped at ±0.5 rad before the 0.6 scale, so they
            // turn at most 0.3 rad.
            if (k < 2) m.yRot += awake * Mth.clamp(p.headYaw * Mth.DEG_TO_RAD, -0.5F, 0.5F) * 0.6F;
        }

        // ── stairs: scale in and out with their step sizes ──
        for (int k = 0; k < 8; k++) {
            ModelPart s = stairs[k];
            float size = Mth.clamp(p.steps[k], 0F, 1F);
            // Scales all three axes equally, so a stair grows from its pivot.
            s.visible = size > 0.02F;
            s.zScale = size;
            s.yScale = size;
            s.xScale = size;
            s.xRot += Mth.sin(t * 0.045F + k * 0.9F) * 0.03F; // barely, but never still
        }

        // The hands drift even through sleep.
        float driftR = Mth.sin(t * 0.047F) * 0.05F + Mth.cos(w) * 0.05F * amount;
        float driftL = Mth.sin(t * 0.043F + 1.7F) * 0.05F + Mth.cos(w + Mth.PI) * 0.05F * amount;
        // Awake, the claws shift to a new random grip every few ticks.
        float beatA = t / 9F;
        float kA = (float) Math.floor(beatA);
        float fA = smooth(Mth.clamp((beatA - kA) * 4F, 0F, 1F));
        float clawR = Mth.lerp(fA, hash(kA + 3), hash(kA + 4)) * 0.35F;
        float clawL = Mth.lerp(fA, hash(kA + 11), hash(kA + 12)) * 0.35F;
        // The arms are children of body, so subtracting body.xRot keeps the sleeping arms at a
        // fixed world pitch however the body tilts at this point.
        float rx = sleep * (-Mth.PI / 2F - body.xRot + driftR)
                + awake * (-1.25F - clawR + Mth.cos(w) * 0.12F * amount);
        float lx = sleep * (-Mth.PI / 2F - body.xRot + driftL)
                + awake * (-1.1F - clawL + Mth.cos(w + Mth.PI) * 0.12F * amount);
        float rz = awake * (0.18F + clawR * 0.4F);
        float lz = -awake * (0.2F + clawL * 0.4F);
        // At full snap the arms reach the raised targets exactly; as snap eases back they return
        // to the pose computed above.
        if (snap > 0F) {  // the arms go up, and come back to this
            rx = Mth.lerp(snap, rx, -2.7F);
            lx = Mth.lerp(snap, lx, -2.6F);
            rz = Mth.lerp(snap, rz, 0.55F);
            lz = Mth.lerp(snap, lz, -0.55F);
        }
        rightArm.xRot += rx + tremble * 2F;
        rightArm.zRot += rz;
        leftArm.xRot += lx - tremble * 2F;
        leftArm.zRot += lz;
        for (int i = 0; i < 3; i++) {
            float sway = Mth.sin(t * 0.06F + i * 1.3F) * 0.08F;
            fingersR[i].xRot += sleep * (1.1F + sway)
                    + awake * (0.25F + (i + clawR) * 0.25F) - snap * 0.6F;
            // The outer fingers splay; the middle one stays straight.
            fingersR[i].zRot += awake * (i - 1) * 0.3F;
            fingersL[i].xRot += sleep * (1.1F - sway)
                    + awake * (0.25F + (i + clawL) * 0.25F) - snap * 0.6F;
            fingersL[i].zRot -= awake * (i - 1) * 0.3F;
        }

        // ── suspended arms: swing with the walk, drift when idle ──
        for (int k = 0; k < 4; k++) {
            hangArms[k].xRot += Mth.sin(t * 0.05F + k * 1.9F) * 0.06F
                    + Mth.sin(w + k) * 0.12F * amount + snap * 0.2F;
            hangArms[k].zRot += Mth.cos(t * 0.043F + k) * 0.05F
                    + snap * (k % 2 == 0 ? 0.5F : -0.5F);
        }

        // ── hem: flares with the stride ──
        float swing = Mth.cos(w) * amount;
        // Only front and back flare with the absolute swing; the side hems (1 and 3) swing in
        // opposite directions.
        hems[0].xRot += -0.05F * amount - Math.abs(swing) * 0.1F + Mth.sin(t * 0.05F) * 0.015F - snap * 0.1F;
        hems[2].xRot += 0.05F * amount + Math.abs(swing) * 0.08F + snap * 0.1F;
        hems[1].xRot += swing * 0.05F;
        hems[3].xRot -= swing * 0.05F;

        // ── posts: heads nod, arms sway ──
        for (int k = 0; k < 4; k++) {
            postHeads[k].zRot += Mth.sin(t * 0.027F + k * 2.1F) * 0.07F * (sleep + broken);
            postHeads[k].xRot += 0.1F * broken - snap * 0.25F;
            postArms[k * 2].zRot += Mth.sin(t * 0.04F + k) * 0.02F;
            postArms[k * 2 + 1].zRot -= Mth.sin(t * 0.04F + k + 1F) * 0.02F;
        }

        // ── bell: slow idle rock, rattled by the start gesture ──
        float bellX = (Mth.sin(t * 0.042F) * 0.035F + Mth.sin(w * 0.5F) * 0.05F * amount) * (1F - broken) + snap * Mth.sin(t * 1.3F) * 0.12F;
        float bellZ = Mth.cos(t * 0.037F) * 0.025F * (1F - broken);

        // ── crown-arms: idle sway, sagging when broken ──
        for (int k = 0; k < 4; k++) {
            crownArms[k].xRot += Mth.sin(t * 0.035F + k * 1.6F) * 0.05F - snap * 0.25F + broken * 0.35F;
            crownFores[k].xRot += Mth.sin(t * 0.05F + k) * 0.06F + broken * 0.3F;
            // Each crown-bell scales with its current size and hides when gone.
            float size = Mth.clamp(p.crownBells[k], 0F, 1F);
            ModelPart b = crownBells[k];
            b.visible = size > 0.02F;
            b.zScale = size;
            b.yScale = size;
            b.xScale = size;
        }

        // ── actions ──
        float lean = 0F;              // extra body pitch for whole-body moves
        int action = p.action;
        float at = p.actionTime;
        switch (action) {
            case 1, 8 -> {
                // Toll: the arms lift while the bell swings through its strokes.
                boolean waking = action == 8;
                // Action 8 is a single toll after a 30-tick wind-up. Action 1 uses a 24-tick
                // wind-up and the entity's stroke count.
                float[] toll = toll(p, at, waking ? 30 : 24, waking ? 1 : p.strokes);
                bellX = toll[0]; lean = toll[1]; jangle = toll[2]; bells *= toll[3];
                float up = toll[4]; // how far the arms are lifted
                // The lerps override the idle arm pose by the lift amount; subtracting body.xRot
                // cancels the body's pitch, but not the lean added after the switch.
                rightArm.xRot = Mth.lerp(up, rightArm.xRot, -0.45F - body.xRot);
                leftArm.xRot = Mth.lerp(up, leftArm.xRot, -0.4F - body.xRot);
                rightArm.zRot = Mth.lerp(up, rightArm.zRot, 1.45F);
                leftArm.zRot = Mth.lerp(up, leftArm.zRot, -1.45F);
                for (int i = 0; i < 3; i++) {
                    fingersR[i].xRot = Mth.lerp(up, fingersR[i].xRot, 0.15F);
                    fingersL[i].xRot = Mth.lerp(up, fingersL[i].xRot, 0.15F);
                    fingersR[i].zRot = Mth.lerp(up, fingersR[i].zRot, (i - 1) * 0.45F);
                    fingersL[i].zRot = Mth.lerp(up, fingersL[i].zRot, -(i - 1) * 0.45F);
                }
                for (ModelPart m : masks) m.xRot -= up * 0.3F;
                for (ModelPart h : hangArms) h.xRot -= up * 0.35F;
            }
            case 2 -> {
                int k = Mth.clamp(p.hand, 0, 3);
                // Wind-up runs over ticks 0-16. At tick 16 wind drops to 0 while fling jumps to 1,
                // so the arm whips from +0.75 to -0.9 rad in one step. Fling then eases back over
                // 10 ticks; at tick 21 it is 1 - smooth(0.5) = 0.5.
                float wind = at < 16 ? smooth(at / 16F) : 0F;
                float fling = at >= 16 ? 1F - smooth(Mth.clamp((at - 16) / 10F, 0F, 1F)) : 0F;
                crownArms[k].xRot += 0.75F * wind - 0.9F * fling;
                crownFores[k].xRot += 0.9F * wind - 0.5F * fling;
                for (int i = 0; i < 3; i++)
                    crownFingers[k * 3 + i].xRot -= 0.6F * fling;
                lean -= 0.03F * wind;
            }
            case 3 -> {
                // The shake envelope rises over 20 ticks and falls over the next 14.
                float k = at < 20 ? smooth(at / 20F) : 1F - smooth(Mth.clamp((at - 20) / 14F, 0F, 1F));
                body.zRot += Mth.sin(t * 2.9F) * 0.045F * k;
                body.xRot += Mth.sin(t * 3.7F + 1F) * 0.03F * k;
                for (int s = 0; s < 8; s++) {
                    stairs[s].xRot += Mth.sin(t * 3.1F + s) * 0.25F * k;
                    stairs[s].zRot += Mth.cos(t * 2.7F + s * 1.3F) * 0.2F * k;
                }
                // Each mask's own x offset shifts its shake phase, so the masks do not rattle in
                // unison.
                for (ModelPart m : masks) m.zRot += Mth.sin(t * 3.3F + m.x) * 0.25F * k;
                jangle = Math.max(jangle, k);
            }
            case 4 -> {
                // Sink down on bent legs, then slam.
                float sink = at < 18 ? smooth(at / 18F) : 0F;
                float slam = at >= 18 ? 1F - smooth(Mth.clamp((at - 18) / 14F, 0F, 1F)) : 0F;
                // Before tick 18 the body sinks up to 3.5 units; at tick 10, sink is about 0.58,
                // giving a drop of 2.04. During ticks 18-21 the two slam terms net to -0.2*slam, a
                // brief rise of 0.2 at tick 18. After tick 21 only +slam remains, about 0.80 at
                // tick 22.
                float drop = sink * 3.5F - slam * 1.2F * (at < 21 ? 1F : 0F) + slam * 1.0F;
                body.y += drop;
                for (int i = 0; i < 6; i++) {
                    legs[i].xRot -= 0.45F * sink + 0.2F * slam;
                    shins[i].xRot += 0.9F * sink + 0.3F * slam;
                    // Legs 0 and 3 splay one way, legs 2 and 5 the other, and the middle legs 1
                    // and 4 stay put.
                    legs[i].zRot += (i % 3 == 0 ? 0.12F : i % 3 == 2 ? -0.12F : 0F) * slam;
                }
                jangle = Math.max(jangle, sink * 0.7F + slam);
            }
            case 5 -> {
                // Arms raised overhead, then snapped down.
                float up = at < 17 ? smooth(at / 17F) : 0F;
                // Subtracting 2 keeps down at 1 for two ticks past tick 17 before it eases out
                // over 13.
                float down = at >= 17 ? 1F - smooth(Mth.clamp((at - 17 - 2) / 13F, 0F, 1F)) : 0F;
                // Over ticks 17-19 this swings armX from overhead (-3.05) down to -0.35.
                float snapDown = at >= 17 ? Mth.clamp((at - 17) / 2F, 0F, 1F) : 0F;
                float armX = up * -3.05F + down * Mth.lerp(snapDown, -3.05F, -0.35F);
                float k = Math.max(up, down);
                rightArm.xRot = Mth.lerp(k, rightArm.xRot, armX - body.xRot);
                leftArm.xRot = Mth.lerp(k, leftArm.xRot, armX - body.xRot);
                rightArm.zRot = Mth.lerp(k, rightArm.zRot, 0.12F);
                leftArm.zRot = Mth.lerp(k, leftArm.zRot, -0.12F);
                lean += -0.08F * up + 0.1F * down * snapDown;
                for (int i = 0; i < 3; i++) {
                    fingersR[i].xRot = Mth.lerp(k, fingersR[i].xRot, -0.2F);
                    fingersL[i].xRot = Mth.lerp(k, fingersL[i].xRot, -0.2F);
                }
            }
            case 6 -> {
                // A rising rattle that ends in a single toll.
                float rise = Mth.clamp(at / 22F, 0F, 1F);
                // Same wind-up length as the rise, so the single stroke lands when the rattle
                // peaks. The bell follows the toll only from tick 14; jangle climbs from 0.4 to 1,
                // then takes the toll's decay.
                float[] toll = toll(p, at, 22, 1);
                if (at >= 14) { bellX = toll[0]; lean = toll[1]; }
                jangle = Math.max(jangle, at < 22 ? 0.4F + 0.6F * rise : toll[2]);
                // Overrides the snap and broken damping so the small bells swing fully during this
                // action.
                bells = 1F;
                body.zRot += Mth.sin(t * 3.1F) * 0.012F * rise;
                for (ModelPart m : masks) m.xRot -= 0.25F * rise;
            }
            default -> { }
        }
        body.xRot += lean;

        // ── broken: slump, breathe, let the arms hang ──
        if (broken > 0F) {
            float breathe = Mth.sin(t * 0.07F) * 0.5F + 0.5F;
            body.y += 2.2F * broken + breathe * 0.25F * broken;
            body.xRot += 0.07F * broken;
            for (int i = 0; i < 6; i++) shins[i].xRot += 0.35F * broken;
            rightArm.xRot = Mth.lerp(broken, rightArm.xRot, -0.12F - body.xRot);
            leftArm.xRot = Mth.lerp(broken, leftArm.xRot, -0.1F - body.xRot);
            rightArm.zRot = Mth.lerp(broken, rightArm.zRot, 0.05F);
            leftArm.zRot = Mth.lerp(broken, leftArm.zRot, -0.05F);
            for (ModelPart m : masks) {
                m.xRot += 0.4F * broken;
                m.zRot *= (1F - broken * 0.5F);
            }
            // Scales the whole pitch, rest angle included, down to 0 when fully broken.
            for (ModelPart h : hangArms) h.xRot *= (1F - broken);
        }

        // ── hurt: a jolt, and the bells shiver ──
        float hurt = Mth.clamp(p.hurt, 0F, 1F);
        if (hurt > 0F) {
            // Squared so the jolt fades faster than the shiver; at hurt 0.5 it is 0.25.
            float jolt = hurt * hurt;
            body.xRot -= 0.05F * jolt;
            body.zRot += Mth.sin(t * 2.3F) * 0.03F * hurt;
            for (ModelPart m : masks) m.xRot -= 0.35F * jolt;
            for (ModelPart h : hangArms) h.zRot += Mth.sin(t * 1.9F + h.x) * 0.2F * hurt;
            bellX += Mth.sin(t * 1.1F) * 0.08F * hurt;
            jangle = Math.max(jangle, 0.8F * hurt);
        }

        bell.xRot += bellX;
        bell.zRot += bellZ;
        // The clapper swings against the bell.
        clapper.xRot += -bellX * 1.25F + Mth.sin(t * 0.09F) * 0.04F * bells + jangle * Mth.sin(t * 1.7F) * 0.15F;
        clapper.zRot += -bellZ * 1.2F;

        // ── small bells: swing with the walk and idle drift; jangle shakes
        //    them hard, each on its own cadence ──
        float shake = jangle * 0.45F;
        for (int i = 0; i < hemBells.length; i++) {
            ModelPart b = hemBells[i];
            b.xRot += bells * (Mth.sin(w * 2F + i * 0.9F) * 0.5F * amount + Mth.sin(t * 0.11F + i) * 0.08F)
                    + Mth.sin(t * 2.3F + i) * shake;
            b.zRot += bells * (Mth.cos(w * 2F + i * 1.7F) * 0.35F * amount)
                    + Mth.cos(t * 2.1F + i * 1.3F) * shake;
        }
        for (int k = 0; k < 6; k++) {
            cords[k].xRot += bells * (Mth.sin(t * 0.07F + k * 1.4F) * 0.08F + Mth.sin(w + k) * 0.2F * amount)
                    + Mth.sin(t * 1.9F + k) * shake * 0.6F;
            cords[k].zRot += bells * Mth.cos(t * 0.06F + k) * 0.06F + Mth.cos(t * 2.2F + k) * shake * 0.5F;
            cordBells[k].xRot += bells * Mth.sin(t * 0.13F + k) * 0.1F + Mth.sin(t * 2.6F + k * 2F) * shake * 0.6F;
        }
        for (int k = 0; k < 4; k++) {
            hangBells[k].xRot += bells * (Mth.sin(t * 0.09F + k) * 0.12F + Mth.sin(w + k * 0.7F) * 0.25F * amount)
                    + Mth.sin(t * 2.4F + k) * shake;
            hangBells[k].zRot += bells * Mth.cos(t * 0.08F + k * 2F) * 0.1F + Mth.cos(t * 2.0F + k) * shake * 0.8F;
            eaveBells[k].xRot += bells * (Mth.sin(t * 0.08F + k * 1.1F) * 0.1F + Mth.sin(w + k) * 0.12F * amount)
                    + Mth.sin(t * 2.2F + k * 1.7F) * shake;
            eaveBells[k].zRot += bells * Mth.cos(t * 0.07F + k * 0.6F) * 0.08F + Mth.cos(t * 1.8F + k) * shake * 0.7F;
            crownBells[k].xRot += bells * Mth.sin(t * 0.1F + k * 1.3F) * 0.14F + Mth.sin(t * 2.5F + k) * shake;
            crownBells[k].zRot += bells * Mth.cos(t * 0.09F + k) * 0.1F + Mth.cos(t * 2.3F + k * 1.9F) * shake * 0.8F;
            // Candles only stretch vertically by up to 4 percent.
            candles[k].yScale = 1F + Mth.sin(t * 0.7F + k * 2.3F) * 0.04F;
        }

        // ── death: the legs give way, the body sinks, the roof slides off
        //    and the bell drops ──
        if (p.death > 0F) {
            float d = smooth(p.death);
            // Squared so the bell trails the rest: at death 0.5, d = smooth(0.5) = 0.5 while fall
            // is 0.25.
            float fall = p.death * p.death; // the bell drops hardest and last
            for (int i = 0; i < 6; i++) {
                // Front legs 0-2 fold one way and back legs 3-5 the other; the i%3 pattern splays
                // the outer legs sideways.
                legs[i].xRot += (i < 3 ? -0.7F : 0.7F) * d;
                legs[i].zRot += (i % 3 == 0 ? 0.6F : i % 3 == 2 ? -0.6F : 0F) * d;
                shins[i].xRot += 0.9F * d;
            }
            body.y += 11F * d;
            body.zRot += 0.22F * d;
            body.xRot += 0.1F * d;
            bell.y += 16F * fall;
            bell.xRot += 0.6F * fall;
            roof.zRot -= 0.3F * d;
            roof.x += 3F * d;
            roof.y += 1.5F * d;
            for (ModelPart m : masks) m.xRot += 0.6F * d;
            for (ModelPart a : crownArms) a.xRot += 1.2F * d;
            rightArm.xRot = Mth.lerp(d, rightArm.xRot, 0.1F);
            leftArm.xRot = Mth.lerp(d, leftArm.xRot, 0.15F);
        }
    }

    /**
     * The toll: a slow wind-up, then strokes every 13 ticks with a decaying
     * ring, the arms lowering after the last one.
     * Returns {bell rock, body lean, bell jangle 0..1, idle bell weight, arms lift}.
     */
    private float[] toll(Pose p, float at, int first, int strokes) {
        // Start tick of the final stroke; for example, first 24 with 3 strokes gives 24 + 2*13 =
        // 50.
        int last = first + (strokes - 1) * 13;
        float swing, lean, jangle, free, up;
        if (at < first) {
            // During the wind-up the idle bell weight falls as the arms rise, so the small bells
            // quiet while the bell is drawn back.
            float wind = smooth(at / first);
            swing = 0.75F * wind; lean = -0.1F * wind; jangle = 0F; free = 1F - wind; up = wind;
        } else {
            // Stroke index, capped at the last stroke. For example, at 40 with first 24, (16/13)
            // gives stroke 1 and since 3.
            int stroke = Math.min(strokes - 1, (int) ((at - first) / 13F));
            float since = at - (first + stroke * 13);
            boolean more = stroke < strokes - 1;
            // A damped cosine ring that starts at 1 on the stroke and decays by a factor of
            // e^-0.12 per tick.
            float ring = Mth.cos(since * 0.9F) * (float) Math.exp(-since * 0.12F);
            swing = -0.55F * ring;
            if (more) { // swing back up before the next stroke
                // From 4 ticks after a stroke, the bell swings back to 0.7 over 9 ticks. It
                // reaches it at since 13, just as the next stroke begins.
                float back = smooth(Mth.clamp((since - 4F) / 9F, 0F, 1F));
                swing = Mth.lerp(back, swing, 0.7F);
            }
            float lurch = (float) Math.exp(-since * 0.25F);
            lean = 0.09F * lurch - (more ? 0.06F * smooth(Mth.clamp((since - 4F) / 9F, 0F, 1F)) : 0F);
            jangle = (float) Math.exp(-since * 0.08F);
            free = 1F;
            float afterLast = at - last;
            // Arms stay at 0.6 until the last stroke, then lower to 0 over 8 ticks. The factor
            // below briefly boosts them toward full lift after each stroke.
            up = afterLast < 0 ? 0.6F : 1F - smooth(Mth.clamp(afterLast / 8F, 0F, 1F));
            up *= 0.6F + 0.4F * (float) Math.exp(-since * 0.3F);
        }
        return new float[]{swing, lean, jangle, free, up};
    }

    /**
     * Smoothstep on a clamped input: 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /**
     * Deterministic pseudo-random value in 0..1 from the integer part of k; the cast truncates the
     * fraction, so equal integer parts give equal results.
     */
    private static float hash(float k) {
        int n = (int) k * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535F;
    }

}
