package com.pelnovex.binding.cult.great.grafter.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.cult.great.grafter.GrafterEntity;
import com.pelnovex.binding.cult.great.grafter.GrafterTints;
import com.pelnovex.binding.cult.great.grafter.Grafts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * The grafter: a stooped butcher with grafted arms. Each graft slot can be shown or hidden,
 * shows only the stitches it still has, and may be drawn with a tint.
 */
public class GrafterModel extends HierarchicalModel<GrafterEntity> {

    /**
     * Model layer id used to register and bake this model's geometry; the namespace and path must
     * match the registered layer definition.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "grafter"), "main");

    /**
     * Leg segment lengths in model units, used by legs() to work out how far the hips drop.
     */
    private static final float THIGH = 12f;
    private static final float SHIN  = 12f;

    private static final float HUNCH = 0.34f;

    private final ModelPart root;

    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart mantle;
    private final ModelPart cape;
    private final ModelPart apron;
    private final ModelPart belt;
    private final ModelPart rightLeg, leftLeg;
    private final ModelPart rightShin, leftShin;
    private final ModelPart rightFoot, leftFoot;
    private final ModelPart rightArm, leftArm;
    private final ModelPart rightFore, leftFore;
    private final ModelPart rightHand, leftHand;
    /**
     * Indexed 0..2 in the order of the cape_flap names; the flap loop uses the index as a phase
     * offset.
     */
    private final ModelPart[] flaps;        // cape_flap0..2
    private final ModelPart[] fingersR;
    private final ModelPart[] fingersL;

    /** Everything the animator reads. */
    public static final class Pose {
        /**
         * Adding a field here means adding it to set() too, or apply() with a foreign Pose will
         * not copy it.
         */
        public float t;            // tick + seed phase
        public float walk;
        public float amount;
        public float headYaw;
        public float headPitch;

        public float hunt;         // 0..1 hunt lowering
        public byte action;        // current action id, 0 = none
        public float time;
        /**
         * Bitset read through Grafts; renderToBuffer and renderSeam also read tints and grafts
         * from the model's own copy of this object.
         */
        public int grafts = Grafts.MADE_WITH;
        public int tints;
        public int shedSlot = -1;
        public int claws;
        public boolean enraged;
        public float hurt;         // 0..1 flinch, <=0 none
        public float death = -1f;  // <0 alive, else deathTime+partial

        void set(Pose o) {
            t = o.t;
            walk = o.walk;
            amount = o.amount;
            headYaw = o.headYaw;
            headPitch = o.headPitch;
            hunt = o.hunt;
            action = o.action;
            time = o.time;
            grafts = o.grafts;
            tints = o.tints;
            shedSlot = o.shedSlot;
            claws = o.claws;
            enraged = o.enraged;
            hurt = o.hurt;
            death = o.death;
        }
    }

    /**
     * All per-slot arrays are indexed by graft slot 0..7; slots 0..4 also index the up/fore aim
     * vectors.
     */
    private final ModelPart[] graft = new ModelPart[8];
    private final ModelPart[] graftFore = new ModelPart[8];
    private final ModelPart[][] stitches = new ModelPart[8][4];
    private final ModelPart[] seamParts = new ModelPart[8];
    // part paths from the root down to each seam / graft, for drawing them on their own
    private final List<List<ModelPart>> seamChains = new ArrayList<>();
    /**
     * Filled in slot order by the constructor, so list index equals slot. Each chain starts at a
     * direct child of root, which renderChain relies on.
     */
    private final List<List<ModelPart>> graftChains = new ArrayList<>();
    private final List<ModelPart> headChain;
    private final ModelPart[][] rawFingers = new ModelPart[2][3];
    private final Pose pose = new Pose();

    public GrafterModel(ModelPart root) {
        this.root = root;
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg  = root.getChild("left_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftShin  = leftLeg.getChild("left_shin");
        this.rightFoot = rightShin.getChild("right_foot");
        this.leftFoot  = leftShin.getChild("left_foot");
        this.apron = root.getChild("apron");
        this.body = root.getChild("body");
        this.belt = body.getChild("belt");
        this.mantle = body.getChild("mantle");
        this.cape = body.getChild("cape");
        this.flaps = new ModelPart[] {
            cape.getChild("cape_flap0"), cape.getChild("cape_flap1"), cape.getChild("cape_flap2") };
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.jaw  = head.getChild("jaw");
        this.rightArm  = body.getChild("right_arm");
        this.leftArm   = body.getChild("left_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.leftFore  = leftArm.getChild("left_fore");
        this.rightHand = rightFore.getChild("right_hand");
        this.leftHand  = leftFore.getChild("left_hand");
        this.fingersR = new ModelPart[] {
            rightHand.getChild("finger_r0"), rightHand.getChild("finger_r1"), rightHand.getChild("finger_r2") };
        this.fingersL = new ModelPart[] {
            leftHand.getChild("finger_l0"), leftHand.getChild("finger_l1"), leftHand.getChild("finger_l2") };
        // Slots 0..4 get a graftFore only if Grafts.isArm is true for them; pointArms() and the
        // rawFingers lookup below need forearms at those slots.
        for (int slot = 0; slot < 8; slot++) {
            String name = Grafts.name(slot);
            // slot 7 hangs off the right leg, every other graft off the body
            ModelPart parent = slot == 7 ? rightLeg : body;
            ModelPart g = Grafts.isArm(slot) ? parent.getChild("arm_" + name) : parent.getChild(name);
            graft[slot] = g;
            if (Grafts.isArm(slot)) {
                graftFore[slot] = g.getChild("fore_" + name);
            }
            ModelPart seam = g.getChild("seam_" + name);
            seamParts[slot] = seam;
            for (int i = 0; i < 4; i++) {
                stitches[slot][i] = seam.getChild(name + "_s" + i);
            }
            // The graft chain is [parent, graft] and the seam chain is [parent, graft, seam],
            // copied so later adds to chain do not change it.
            List<ModelPart> chain = new ArrayList<>();
            chain.add(parent);
            chain.add(g);
            graftChains.add(List.copyOf(chain));
            chain.add(seam);
            seamChains.add(List.copyOf(chain));
        }
        for (int i = 0; i < 3; i++) {
            // Needs forearms on slots 3 and 4; graftFore is left null for non-arm slots, so this
            // lookup assumes both are arm grafts.
            rawFingers[0][i] = graftFore[3].getChild("hand_raw0").getChild("raw0_finger" + i);
            rawFingers[1][i] = graftFore[4].getChild("hand_raw1").getChild("raw1_finger" + i);
        }
        this.headChain = List.of(body, neck, head);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void prepareMobModel(GrafterEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        Pose p = pose;
        p.hunt = entity.huntPose(partialTick);
        p.action = entity.action();
        p.time = entity.actionTime(partialTick);
        p.grafts = entity.grafts();
        p.tints = entity.tints();
        p.shedSlot = entity.shedSlot();
        p.claws = entity.claws();
        p.enraged = entity.isEnraged();
        // Flinch strength falls from 1 toward 0 as hurtTime counts down. For example hurtTime 10
        // and partialTick 0.5 give (10 - 0.5) / 10 = 0.95.
        p.hurt = entity.hurtTime > 0 ? (entity.hurtTime - partialTick) / 10f : 0f;
        // Any value >= 0 means dying. The isDeadOrDying check still starts the death pose on the
        // first tick, when deathTime is 0 and the value is just partialTick.
        p.death = (entity.deathTime > 0 || entity.isDeadOrDying()) ? entity.deathTime + partialTick : -1f;
    }

    @Override
    public void setupAnim(GrafterEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        Pose p = pose;
        // A per-entity phase offset of 0 to 161.2 ticks (ids 0..52 times 3.1), so several grafters
        // nearby do not breathe and twitch in step.
        p.t = ageInTicks + (entity.getId() % 53) * 3.1f;
        p.walk = limbSwing;
        p.amount = limbSwingAmount;
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        apply(p);
    }

    public Pose pose() {
        return pose;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int colour) {
        // tinted grafts are left out of the main pass and drawn afterwards with their tint
        boolean[] tinted = new boolean[8];
        // Only slots 3..7 can be drawn tinted; slots 0..2 always render in the main pass with the
        // plain colour.
        for (int slot : new int[] { 3, 4, 5, 6, 7 }) {
            if (graft[slot].visible && GrafterTints.get(this.pose.tints, slot) != 0) {
                tinted[slot] = true;
                // Hidden for the main pass so it is not drawn twice; visibility is restored before
                // its tinted draw below.
                graft[slot].visible = false;
            }
        }
        root.render(pose, vc, light, overlay, colour);
        for (int slot = 0; slot < 8; slot++) {
            if (tinted[slot]) {
                graft[slot].visible = true;
                int tint = GrafterTints.COLOURS[GrafterTints.get(this.pose.tints, slot)];
                // The tint index from GrafterTints.get selects a colour from COLOURS, which is
                // multiplied channel by channel into the incoming colour.
                renderChain(graftChains.get(slot), pose, vc, light, overlay, FastColor.ARGB32.multiply(colour, tint));
            }
        }
    }

    public void renderSeam(int slot, PoseStack pose, VertexConsumer vc, int light, int overlay, int colour) {
        // Draws only while the graft is visible or its slot is still present in the pose's grafts
        // bitset.
        if (!graft[slot].visible && !isTintedHidden(slot)) {
            return;
        }
        renderChain(seamChains.get(slot), pose, vc, light, overlay, colour);
    }

    private boolean isTintedHidden(int slot) {
        return Grafts.present(pose.grafts, slot);
    }

    public void renderHead(PoseStack pose, VertexConsumer vc, int light, int overlay, int colour) {
        renderChain(headChain, pose, vc, light, overlay, colour);
    }

    /** Applies the transforms of every part along the chain, then renders its last part. */
    private void renderChain(List<ModelPart> chain, PoseStack pose, VertexConsumer vc, int light, int overlay,
                             int colour) {
        pose.pushPose();
        // Root and every part but the last apply only their transforms. render() then applies the
        // last part's own transform and draws it with its children.
        root.translateAndRotate(pose);
        for (int i = 0; i < chain.size() - 1; i++) {
            chain.get(i).translateAndRotate(pose);
        }
        chain.get(chain.size() - 1).render(pose, vc, light, overlay, colour);
        pose.popPose();
    }

    /** Poses every part from the given pose snapshot. */
    public void apply(Pose p) {
        // Copies a foreign snapshot into the model's own pose, because the render methods read
        // tints and grafts from that field and not from p.
        if (p != pose) pose.set(p);
        root.getAllParts().forEach(part -> {
            // Every animation step below adds to the baked rest pose. Without this reset the
            // offsets would pile up from frame to frame, and hidden parts would stay hidden.
            part.resetPose();
            part.visible = true;
        });

        float t = p.t;
        // The walk amount is capped at 1 so fast movement does not push the stride past full
        // amplitude.
        float k = Math.min(1f, p.amount);
        // Half the limb-swing rate. One full stride cycle of w is one left-right step pair.
        float w = p.walk * 0.5f;
        float hunt = Mth.clamp(p.hunt, 0f, 1f);
        // the enraged grafter twitches more
        float nerve = p.enraged ? 1.4f : 1f;

        // Visibility is set right after the reset; the render methods read graft[].visible later.
        grafts(p);

        // ----- torso: lean, slow breathing, a slight swagger with the stride -----
        float breathe = Mth.sin(t * 0.06f);             // slow breathing
        body.xRot += hunt * 0.10f + breathe * 0.015f + k * 0.05f;
        body.zRot += Mth.sin(w) * 0.05f * k;
        body.yRot += Mth.sin(w) * 0.06f * k;
        body.y += Math.abs(Mth.cos(w)) * 0.8f * k;
        // the mantle rises and falls with the breath
        mantle.y -= breathe * 0.25f;
        // the neck dips slightly with the hunt pose
        neck.xRot += -hunt * 0.08f;

        // ----- legs: stride with bent knees -----------------------------------
        float gait = 0.45f * k, kneeGait = 0.6f * k;
        float hurry = 0.08f + hunt * 0.10f;
        float rt = Mth.cos(w) * gait, lt = Mth.cos(w + Mth.PI) * gait;
        float rsw = hurry * 1.5f + Math.max(0f, Mth.sin(w)) * kneeGait;
        float lsw = hurry * 1.5f + Math.max(0f, Mth.sin(w + Mth.PI)) * kneeGait;
        // Thighs lean back by hurry and swing by the gait. Shins bend by 1.5 times hurry plus the
        // forward half of the stride only, so knees never hyperextend.
        legs(-hurry + rt, rsw, -hurry + lt, lsw);
        // the apron swings with the stride
        apron.xRot += Math.max(-rt, -lt) * 0.4f + Math.max(0f, Math.max(rt, lt)) * 0.1f - 0.05f * k;
        // cape hangs heavy and streams back at speed, three flaps with opposed gusts
        cape.xRot += 0.08f * k + 0.10f * hunt * k + Mth.sin(t * 0.05f) * 0.02f;
        for (int i = 0; i < flaps.length; i++) {
            flaps[i].xRot += Mth.sin(w * 2f + i * 1.7f) * 0.12f * k + Mth.sin(t * 0.08f + i * 2f) * 0.03f;
            flaps[i].zRot += Mth.cos(w + i) * 0.05f * k;
        }

        // ----- arms: swing with the stride --------------------------------------
        float armSw = -Mth.cos(w) * 0.35f * k, offAmp = -Mth.cos(w + Mth.PI) * 0.35f * k;
        rightArm.xRot += armSw - hunt * 0.30f + breathe * 0.02f;
        leftArm.xRot  += offAmp - hunt * 0.25f + breathe * 0.02f;
        // the hunt pose spreads the arms slightly
        rightArm.zRot += hunt * 0.10f;
        leftArm.zRot  -= hunt * 0.10f;
        rightFore.xRot += -hunt * 0.35f - Math.max(0f, -armSw) * 0.4f;
        leftFore.xRot  += -hunt * 0.30f - Math.max(0f, -offAmp) * 0.4f;
        for (int i = 0; i < 3; i++) {
            fingersR[i].xRot += hunt * -0.25f + Mth.sin(t * 0.13f + i) * 0.05f;
            fingersL[i].xRot += hunt * -0.25f + Mth.sin(t * 0.12f + i * 1.3f) * 0.05f;
        }

        // ----- head: follows the look direction ---------------------------------
        head.yRot += p.headYaw * 0.017453292f * 0.7f;
        // 0.017453292 is pi/180, converting degrees to radians. For example a 30 degree head yaw
        // turns the head by 0.5236 * 0.7, about 0.367 rad.
        head.xRot += p.headPitch * 0.017453292f * 0.6f;
        // the jaw hangs slightly open and works with the breath
        jaw.xRot += 0.04f + Math.max(0f, breathe) * 0.06f;

        // Must run before the action switch: actions blend with toward() from the rest aim it
        // leaves in up/fore.
        restGrafts(p, t, hunt, k, nerve);

        // ----- per-action overrides ---------------------------------------------
        float time = p.time;
        switch (p.action) {
            case 1  -> call(time, t);
            case 2  -> flense(time, t);
            case 3  -> saw(time, t);
            case 4  -> stitch(time);
            case 5  -> claw(time, p.claws);
            case 6  -> shove(time);
            case 7  -> sew(time, t);
            case 8  -> shield(time);
            case 9  -> shed(time, t, p.shedSlot);
            case 10 -> reel(time, t);
            case 11 -> look(time, t);
            // Reaches full stoop at tick 30 and never eases out while action 12 lasts.
            case 12 -> hunch(Mth.clamp(time / 30f, 0f, 1f));
            default -> { }
        }

        // hurt flinch and death pose, applied last
        if (p.hurt > 0f) flinch(p.hurt);
        if (p.death >= 0f) die(p.death);
    }

    /** Hides missing grafts and shows only the stitches each one still has. */
    private void grafts(Pose p) {
        for (int i = 0; i < 8; i++) {
            boolean present = Grafts.present(p.grafts, i);
            graft[i].visible = present;
            int stitched = present ? Grafts.stitchesLeft(p.grafts, i) : 0;
            // Stitches appear in this order as the count rises. With 2 left, stitches 1 and 3
            // show; 0 shows none, and counts of 4 or more show all.
            int[] order = { 1, 3, 2, 0 }; // order in which stitches are shown
            for (int s = 0; s < 4; s++) {
                stitches[i][order[s]].visible = s < stitched;
            }
        }
    }

    /** Bends the legs and drops the hips so the feet stay on the ground. */
    private void legs(float rt, float rsw, float lt, float lsw) {
        rightLeg.xRot += rt;
        rightShin.xRot += rsw;
        leftLeg.xRot += lt;
        leftShin.xRot += lsw;
        // Cancels the thigh and shin rotations the foot inherits, so the foot stays level.
        rightFoot.xRot -= rt + rsw;
        leftFoot.xRot -= lt + lsw;
        float rAdj = THIGH * Mth.cos(rt) + SHIN * Mth.cos(rt + rsw);
        float lAdj = THIGH * Mth.cos(lt) + SHIN * Mth.cos(lt + lsw);
        // Drops the hips by how much shorter the taller leg stands vertically, so its foot stays
        // on the ground. At rest (thigh -0.08, knee 0.12) that leg is 11.962 + 11.990 = 23.952
        // tall, so sit is about 0.048.
        float sit = (THIGH + SHIN) - Math.max(rAdj, lAdj);
        rightLeg.y += sit;
        leftLeg.y += sit;
        body.y += sit;
        apron.y += sit;
    }

    private static final float[] UP_CLEAVER = {-0.30f, -1.00f,  0.35f};
    private static final float[] FORE_CLEAVER = { 0.05f, -0.35f, -1.00f};
    private static final float[] UP_SAW = { 0.45f, -0.90f,  0.55f};
    private static final float[] FORE_SAW = { 0.25f,  0.55f,  1.00f};
    private static final float[] UP_NEEDLE = {-0.55f,  0.50f, -0.35f};
    private static final float[] FORE_NEEDLE = { 0.25f,  0.10f, -1.00f};
    private static final float[] UP_RAW0 = { 0.80f,  0.55f, -0.15f};
    private static final float[] FORE_RAW0 = { 0.20f,  1.00f, -0.30f};
    private static final float[] UP_RAW1 = {-0.70f,  0.40f,  0.50f};
    private static final float[] FORE_RAW1 = {-0.20f,  1.00f,  0.15f};

    // act-specific targets (a different held pose, not a transformation of the rest aim)
    private static final float[] UP_CLEAVER_HUNT = {-0.25f, -1.00f,  0.20f};
    private static final float[] FORE_CLEAVER_HUNT = { 0.05f, -0.55f, -1.00f};
    private static final float[] UP_CLEAVER_RAISED = {-0.15f, -1.00f,  0.55f};
    private static final float[] FORE_CLEAVER_RAISED = { 0.0f,  -1.00f,  0.50f};
    private static final float[] UP_CLEAVER_DOWN   = {-0.10f, -0.55f, -1.00f};
    private static final float[] FORE_CLEAVER_DOWN = { 0.00f,  0.35f, -1.00f};
    private static final float[] UP_SAW_RAISED     = { 0.35f, -1.00f,  0.10f};
    private static final float[] FORE_SAW_RAISED   = { 0.45f, -0.85f,  0.35f};
    private static final float[] UP_SAW_SWEEP0     = { 0.80f, -0.35f,  0.60f};
    private static final float[] FORE_SAW_SWEEP0   = { 0.90f,  0.20f,  0.50f};
    private static final float[] UP_SAW_SWEEP1     = { 0.10f, -0.35f,  1.00f};
    private static final float[] FORE_SAW_SWEEP1   = { 0.00f,  0.25f,  1.00f};
    private static final float[] UP_SAW_SWEEP2     = {-0.60f, -0.30f,  0.80f};
    private static final float[] FORE_SAW_SWEEP2   = {-0.95f,  0.25f,  0.45f};
    // needle throw: cocked back, then flung forward
    private static final float[] UP_NEEDLE_COCKED = {-0.65f, -0.30f,  0.55f};
    private static final float[] FORE_NEEDLE_COCKED = {-0.10f, -0.95f,  0.35f};
    private static final float[] UP_NEEDLE_FLUNG  = {-0.30f, -0.15f, -1.00f};
    private static final float[] FORE_NEEDLE_FLUNG= { 0.05f,  0.20f, -1.00f};
    // the needle held low for sewing
    private static final float[] UP_NEEDLE_SEW   = {-0.40f,  0.45f, -0.75f};
    private static final float[] FORE_NEEDLE_SEW = { 0.55f, -0.35f, -0.70f};
    // claw draw and swipe targets (cocked back, then across)
    private static final float[] UP_RAW0_DRAWN = { 0.95f, -0.25f,  0.35f};
    private static final float[] FORE_RAW0_DRAWN = { 0.55f, -0.70f,  0.45f};
    private static final float[] UP_RAW0_SWIPE = { 0.55f,  0.30f, -0.85f};
    private static final float[] FORE_RAW0_SWIPE = {-0.35f,  0.55f, -0.80f};
    private static final float[] UP_RAW1_DRAWN = {-0.95f, -0.20f,  0.50f};
    private static final float[] FORE_RAW1_DRAWN = {-0.50f, -0.70f,  0.50f};
    private static final float[] UP_RAW1_SWIPE = {-0.50f,  0.30f, -0.80f};
    private static final float[] FORE_RAW1_SWIPE = { 0.35f,  0.55f, -0.80f};
    // death: every grafted arm hangs limp
    private static final float[] UP_LIMP = {0f,  1f,  0.10f};
    private static final float[] FORE_LIMP = {0f,  1f, -0.05f};

    /**
     * Aim vectors per arm model 0..4, rebuilt by restGrafts every frame and then blended by the
     * actions.
     */
    private final float[][] up = new float[5][3]; // cleaver, saw, needle, claw_0, claw_1
    private final float[][] fore = new float[5][3];
    /**
     * Static scratch matrices shared by all instances; pointArms fills both before reading them.
     */
    private static final org.joml.Matrix3f M1 = new org.joml.Matrix3f();
    private static final org.joml.Matrix3f M2 = new org.joml.Matrix3f();

    private void setArm(int m, float[] u, float[] f) {
        System.arraycopy(u, 0, up[m], 0, 3);
        System.arraycopy(f, 0, fore[m], 0, 3);
    }

    /**
     * Linear blend of the current aim toward a target: a = 0 leaves it unchanged and a = 1 snaps
     * to the target. Calls stack, so a later call at 1 overrides an earlier one.
     */
    private void toward(int m, float[] u, float[] f, float a) {
        for (int i = 0; i < 3; i++) {
            up[m][i] = Mth.lerp(a, up[m][i], u[i]);
            fore[m][i] = Mth.lerp(a, fore[m][i], f[i]);
        }
    }

    /** Turn the 5 arm models from (up, fore) vectors into rotations of the arm and its forearm. */
    private void pointArms() {
        for (int m = 0; m <= 4; m++) {
            aim(M1, up[m]);
            setRot(graft[m], M1);
            aim(M2, fore[m]);
            // the forearm inherits the upper rotation; only its difference is applied
            M1.transpose().mul(M2);
            // setRot replaces the baked rotations of these parts and does not add to them.
            setRot(graftFore[m], M1);
        }
    }

    /** Rotation pointing the part along the given direction. */
    private static void aim(org.joml.Matrix3f out, float[] d) {
        float l = Mth.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        // A zero-length direction has no aim; identity leaves the part unrotated.
        if (l < 1e-5f) { out.identity(); return; }
        float x = d[0] / l, y = d[1] / l, z = d[2] / l;
        // With pitch and yaw both 0 the result is identity, so the part's rest direction is +y.
        // For example UP_LIMP (0, 1, 0.1) hangs almost straight from the rest pose.
        float pitch = (float) Math.asin(Mth.clamp(z, -1f, 1f));
        float yaw = (float) Mth.atan2(-x, y);
        out.rotationZYX(yaw, 0f, pitch);
    }

    /** Decomposes the matrix into the part's Euler angles. */
    private static void setRot(ModelPart part, org.joml.Matrix3f r) {
        // The clamp keeps rounding just past plus or minus 1 from making asin return NaN.
        part.yRot = (float) -Math.asin(Mth.clamp(r.m02, -1f, 1f));
        part.xRot = (float) Mth.atan2(r.m12, r.m22);
        part.zRot = (float) Mth.atan2(r.m01, r.m00);
    }

    private void restGrafts(Pose p, float t, float hunt, float op, float nerve) {
        // setArm resets each aim from its constant every frame, because toward() mixes into the
        // up/fore fields in place.
        setArm(0, UP_CLEAVER, FORE_CLEAVER);
        toward(0, UP_CLEAVER_HUNT, FORE_CLEAVER_HUNT, hunt);
        setArm(1, UP_SAW, FORE_SAW);
        setArm(2, UP_NEEDLE, FORE_NEEDLE);
        setArm(3, UP_RAW0, FORE_RAW0);
        setArm(4, UP_RAW1, FORE_RAW1);

        // idle sewing: when calm and not acting, the needle arm sews for part of a 240-tick cycle
        if (hunt < 0.5f && p.action == 0) {
            // The sewing window is ph 0.70..0.95 of a 240-tick cycle, ticks 168..228. Within it a
            // sine bump rises from 0 to 1 and back.
            float ph = (t % 240f) / 240f;
            float w = ph > 0.70f && ph < 0.95f
                    ? Mth.sin((ph - 0.70f) / 0.25f * Mth.PI) : 0f;
            // Fades out with walking and with hunt. Since hunt < 0.5 here, the hunt factor stays
            // positive; at full walk speed w is 0.
            w *= (1f - op) * (1f - hunt * 2f);
            if (w > 0f) {
                toward(2, UP_NEEDLE_SEW, FORE_NEEDLE_SEW, w);
                float dance = Mth.sin(t * 0.5f) * 0.12f * w;
                fore[2][2] += dance;
                head.yRot -= 0.35f * w;   // and the grafter watches it work
                head.xRot += 0.25f * w;
            }
        }

        // (1) grafts twitch, fresh ones harder
        for (int m = 0; m <= 4; m++) {
            // Example amplitudes: calm and not fresh 0.02; fresh 0.044; enraged, fully hunting and
            // fresh 0.07 * 1.4 * 2.2 = about 0.216.
            float amp = (0.02f + 0.05f * hunt) * nerve * (Grafts.fresh(p.grafts, m) ? 2.2f : 1f);
            // a short jerk at the start of each beat, in a hashed direction
            float beat = t / (13f + m * 3f);
            float fl = (float) Math.floor(beat);
            float frac = beat - fl;
            float shake = frac < 0.12f ? Mth.sin(frac / 0.12f * Mth.PI) : 0f;
            // hash of the beat index keeps one jerk direction for a whole beat. Centring on 0.5
            // makes it signed.
            up[m][0] += (hash(fl + m * 7) - 0.5f) * shake * amp * 4f + Mth.sin(t * 0.07f + m) * amp * 0.5f;
            up[m][2] += (hash(fl + m * 11) - 0.5f) * shake * amp * 4f;
            fore[m][1] += Mth.sin(t * 0.09f + m * 2f) * amp;
            // (2) sway with the stride
            up[m][2] += Mth.sin(p.walk * 0.5f + m) * 0.08f * op;
        }

        // (3) the claws twitch and wander
        for (int i = 0; i < 3; i++) {
            rawFingers[0][i].xRot += Mth.sin(t * 0.2f + i * 1.7f) * 0.12f + hunt * 0.2f;
            rawFingers[1][i].xRot += Mth.sin(t * 0.18f + i * 2.1f + 1f) * 0.12f + hunt * 0.2f;
        }

        pointArms();
    }

    // ----- the calls ------------------------------------------------------

    /** Call: torso and arms wrench up and the jaw opens wide. */
    private void call(float time, float t) {
        // graded on/off (it is continuous with the rest pose when the call completes)
        float a = time < 8f ? smooth(time / 8f) : time < 30f ? 1f : 1f - smooth((time - 30f) / 10f);
        // a tremble while the call is held
        float tr = (time >= 12f && time < 30f) ? Mth.sin(t * 2.9f) * 0.04f : 0f;

        body.xRot -= a * 0.38f;
        neck.xRot -= a * (0.55f + tr);
        head.xRot -= a * 0.35f;
        jaw.xRot += a * 0.75f;
        rightArm.zRot += a * (1.25f + tr);
        leftArm.zRot -= a * (1.25f + tr);
        rightArm.xRot -= a * 0.35f;
        leftArm.xRot -= a * 0.35f;
        rightFore.xRot -= a * 0.5f;
        leftFore.xRot -= a * 0.5f;
        toward(0, UP_CLEAVER_RAISED, FORE_CLEAVER_RAISED, a);
        toward(1, UP_SAW_RAISED, FORE_SAW_RAISED, a);
        toward(3, UP_RAW0_DRAWN, FORE_RAW0_DRAWN, a);
        toward(4, UP_RAW1_DRAWN, FORE_RAW1_DRAWN, a);
        pointArms();
    }

    // ----- the strikes ----------------------------------------------------

    /** Cleaver up, overhead, down. Timing-gated: 8 wind / 12 hold (windup tell) / 3 cleave. */
    private void flense(float time, float t) {
        float wind, cleave;
        // Cleave c*c starts slowly and speeds up over ticks 20..23. After tick 30 both weights
        // ease back to 0 over 10 ticks.
        if (time < 8f) { wind = smooth(time / 8f); cleave = 0f; }
        else if (time < 20f) { wind = 1f; cleave = 0f; }
        else if (time < 23f) { wind = 1f; float c = (time - 20f) / 3f; cleave = c * c; } // accelerating
        else if (time < 30f) { wind = 1f; cleave = 1f; }
        else { float r = 1f - smooth((time - 23f - 7f) / 10f); wind = r; cleave = r; }
        // the held cleaver trembles with effort
        float tremble = (time >= 8f && time < 20f) ? Mth.sin(t * 3.3f) * 0.05f : 0f;

        toward(0, UP_CLEAVER_RAISED, FORE_CLEAVER_RAISED, wind);
        // Added between the two blends so that a full cleave lerps the tremble away.
        fore[0][0] += tremble;
        toward(0, UP_CLEAVER_DOWN, FORE_CLEAVER_DOWN, cleave);

        // lean back while winding up, then drive the weight forward through the cleave
        body.xRot += -0.14f * wind * (1f - cleave) + 0.32f * cleave;
        neck.xRot -= 0.15f * cleave;
        rightArm.xRot -= 0.45f * wind;
        leftArm.xRot -= 0.45f * wind;
        rightFore.xRot -= 0.35f * wind;
        leftFore.xRot -= 0.35f * wind;
        // the jaw drops as the cleaver lands
        jaw.xRot += 0.35f * cleave;
        pointArms();
    }

    /** Saw raised, swept across in three stages, then returned. */
    private void saw(float time, float t) {
        float raise = smooth(Mth.clamp(time / 8f, 0f, 1f));
        // The sweep runs over ticks 17..22. The return (full) starts after tick 24 and lasts 10
        // ticks; between them the saw holds SWEEP2.
        float sweep = Mth.clamp((time - 18f + 1f) / 5f, 0f, 1f);
        float full = time > 24f ? smooth(Mth.clamp((time - 20f - 4f) / 10f, 0f, 1f)) : 0f;
        // the build-up hum of the blade before it bites
        float hum = time < 18f ? Mth.sin(t * 4f) * 0.03f * raise : 0f;

        toward(1, UP_SAW_RAISED, FORE_SAW_RAISED, raise);
        fore[1][0] += hum;
        if (sweep > 0f) {
            if (sweep < 0.5f) {
                // Each half snaps to its start pose and then blends to the next, so during the
                // sweep the raised aim is replaced entirely.
                toward(1, UP_SAW_SWEEP0, FORE_SAW_SWEEP0, 1f);
                toward(1, UP_SAW_SWEEP1, FORE_SAW_SWEEP1, sweep * 2f);
            } else {
                toward(1, UP_SAW_SWEEP1, FORE_SAW_SWEEP1, 1f);
                toward(1, UP_SAW_SWEEP2, FORE_SAW_SWEEP2, (sweep - 0.5f) * 2f);
            }
        }
        toward(1, UP_SAW, FORE_SAW, full);
        // The twist runs from -0.25 to +0.25 across the sweep and unwinds with the return.
        float twist = sweep > 0f ? (sweep - 0.5f) * 0.5f * (1f - full) : 0f;
        body.yRot += twist;
        body.xRot += 0.12f * raise * (1f - full);
        head.yRot += 0.6f * raise * (1f - full);
        pointArms();
    }

    /** Needle cocked, flung, recovered. */
    private void stitch(float time) {
        float cock = smooth(Mth.clamp(time / 6f, 0f, 1f));
        // Cock over ticks 0..6, fling over 16..19, recover over 21..30.
        float fling = Mth.clamp((time - 18f + 2f) / 3f, 0f, 1f);
        float full = time > 21f ? smooth((time - 18f - 3f) / 9f) : 0f;

        toward(2, UP_NEEDLE_COCKED, FORE_NEEDLE_COCKED, cock);
        toward(2, UP_NEEDLE_FLUNG, FORE_NEEDLE_FLUNG, fling);
        toward(2, UP_NEEDLE, FORE_NEEDLE, full);

        // the body turns with the throw
        body.yRot += -0.25f * cock * (1f - fling) + 0.20f * fling * (1f - full);
        leftArm.xRot -= 0.4f * cock * (1f - full);
        pointArms();
    }

    /** Rake: claws drawn, swiped across, recovered. */
    private void claw(float time, int claws) {
        float draw = smooth(Mth.clamp(time / 6f, 0f, 1f));
        // Draw over ticks 0..6, swipe over 14..18, recover over 19..28. Bit 1 drives model 3 and
        // bit 2 drives model 4.
        float swipe = Mth.clamp((time - 17f + 3f) / 4f, 0f, 1f);
        float full = time > 19f ? smooth((time - 17f - 2f) / 9f) : 0f;

        if ((claws & 1) != 0) {
            toward(3, UP_RAW0_DRAWN, FORE_RAW0_DRAWN, draw);
            toward(3, UP_RAW0_SWIPE, FORE_RAW0_SWIPE, swipe);
            toward(3, UP_RAW0, FORE_RAW0, full);
        }
        if ((claws & 2) != 0) {
            toward(4, UP_RAW1_DRAWN, FORE_RAW1_DRAWN, draw);
            toward(4, UP_RAW1_SWIPE, FORE_RAW1_SWIPE, swipe);
            toward(4, UP_RAW1, FORE_RAW1, full);
        }
        // the fingers curl while drawn and open at the swipe
        for (int i = 0; i < 3; i++) {
            rawFingers[0][i].xRot += 0.60f * draw * (1f - swipe);
            rawFingers[1][i].xRot += 0.60f * draw * (1f - swipe);
        }
        // Leans toward the swiping side. With both bits set the two terms cancel, and with neither
        // the body does not lean.
        body.zRot += ((claws & 1) != 0 ? 0.08f : 0f) * draw * (1f - full)
                - ((claws & 2) != 0 ? 0.08f : 0f) * draw * (1f - full);
        pointArms();
    }

    /** Knockback: both hands brought in and thrust forward. */
    private void shove(float time) {
        // Gather over ticks 0..8, thrust over 14..17, recover over 20..30. Only the body arms
        // move, so the graft aims keep the rest pose.
        float harden = smooth(Mth.clamp(time / 8f, 0f, 1f));
        float thrust = Mth.clamp((time - 17f + 3f) / 3f, 0f, 1f);
        float full = time > 20f ? smooth((time - 17f - 3f) / 10f) : 0f;
        float gather = harden * (1f - thrust), throw_ = thrust * (1f - full);

        rightArm.xRot += 0.55f * gather - 1.45f * throw_;
        leftArm.xRot += 0.55f * gather - 1.45f * throw_;
        rightFore.xRot += -1.1f * gather + 0.25f * throw_;
        leftFore.xRot += -1.1f * gather + 0.25f * throw_;
        rightArm.zRot += 0.25f * gather - 0.1f * throw_;
        leftArm.zRot -= 0.25f * gather - 0.1f * throw_;
        // the whole weight drives forward through the jolt
        body.xRot += -0.1f * gather + 0.25f * throw_;
        jaw.xRot += 0.3f * throw_;
    }

    /** Sew: bent over the work, the needle arm stitching with a slow pull. */
    private void sew(float time, float t) {
        // Slumps over ticks 0..10, holds to 50 and rises over 50..62. The needle pull stops at
        // tick 50.
        float slump = time < 10f ? smooth(time / 10f)
                : time < 50f ? 1f
                : 1f - smooth((time - 50f) / 12f);
        float work = time < 10f ? 0f : Mth.clamp((time - 10f) / 12f, 0f, 1f);

        // bent low over the work for the whole of it
        body.xRot += 0.50f * slump - 0.25f * work * slump;
        neck.xRot += 0.25f * slump;
        rightArm.xRot -= (0.55f + 0.20f * work) * slump;
        leftArm.xRot -= (0.55f + 0.20f * work) * slump;
        rightFore.xRot -= (0.60f + 0.30f * work) * slump;
        leftFore.xRot -= (0.60f + 0.30f * work) * slump;
        rightArm.zRot += 0.3f * slump * work;
        leftArm.zRot -= 0.3f * slump * work;
        // a long pull-stroke of the needle
        float pull = Mth.sin(t * 0.7f) * slump * (time < 50f ? 1f : 0f);
        toward(2, UP_NEEDLE_SEW, FORE_NEEDLE_SEW, slump);
        fore[2][1] += pull * 0.3f;
        fore[2][2] += pull * 0.2f;
        pointArms();
    }

    /** Shield: needle aimed forward, then both arms haul. */
    private void shield(float time) {
        // The needle aim holds only before tick 19, then drops straight back to rest.
        float tuck = smooth(Mth.clamp(time / 8f, 0f, 1f)) * (time < 19f ? 1f : 0f);
        float held = time < 16f ? 0f : time < 44f ? 1f : 1f - smooth((time - 44f) / 10f);
        toward(2, UP_NEEDLE_FLUNG, FORE_NEEDLE_FLUNG, tuck);
        // both arms raised, hauling alternately
        float brace = Mth.sin(time * 0.6f) * held;
        rightArm.xRot -= (1.0f + 0.3f * brace) * held;
        leftArm.xRot -= (1.0f - 0.3f * brace) * held;
        rightFore.xRot -= 0.6f * held;
        leftFore.xRot -= 0.6f * held;
        body.xRot -= 0.12f * held;
        pointArms();
    }

    /** Shedding a graft: head thrown back, one arm raised and held out. */
    private void shed(float time, float t, int slot) {
        // Rises over ticks 0..4, holds to 10, falls over 10..26.
        float k = time < 4f ? smooth(time / 4f)
                : 1f - smooth(Mth.clamp((time - 10f) / 16f, 0f, 1f));
        // convulsions while the pose is held
        float conv = Mth.sin(t * 2.7f) * 0.04f * k;

        body.xRot -= 0.28f * k;
        neck.xRot -= 0.35f * k;
        jaw.xRot += 0.6f * k;
        // the arm opposite the shed graft's side is raised
        boolean rightShed = slot == 0 || slot == 2 || slot == 4 || slot == 7;
        if (slot < 0) rightShed = false;
        ModelPart sArm = rightShed ? leftArm : rightArm;
        ModelPart sFore = rightShed ? leftFore : rightFore;
        float sign = rightShed ? -1f : 1f;
        sArm.xRot -= 1.9f * k;
        sArm.zRot += sign * 0.6f * k;
        sFore.xRot -= 0.9f * k;
        body.zRot += -sign * 0.15f * k + conv;
    }

    /** The reel a graft-loss gives: head rolling, arms thrown up, jaw open. */
    private void reel(float time, float t) {
        // Rises over ticks 0..5, holds to 18, falls over 18..36.
        float k = time < 5f ? smooth(time / 5f)
                : 1f - smooth(Mth.clamp((time - 18f) / 18f, 0f, 1f));
        body.xRot -= 0.32f * k;
        head.yRot += Mth.sin(t * 1.3f) * 0.4f * k;
        rightArm.xRot -= 1.3f * k;
        leftArm.xRot -= 1.3f * k;
        rightArm.zRot += 0.5f * k;
        leftArm.zRot -= 0.5f * k;
        jaw.xRot += 0.5f * k;
    }

    /** Look: leaning forward, head swaying as it peers around. */
    private void look(float time, float t) {
        // Rises over ticks 0..10, holds to 40, falls over 40..50.
        float k = time < 10f ? smooth(time / 10f)
                : 1f - smooth(Mth.clamp((time - 40f) / 10f, 0f, 1f));
        body.xRot += 0.38f * k;
        neck.xRot += 0.30f * k;
        head.zRot += Mth.sin(t * 0.21f) * 0.18f * k;
        head.xRot += Mth.sin(t * 0.9f) * 0.04f * k;
        rightArm.xRot -= 0.3f * k;
        leftArm.xRot -= 0.3f * k;
    }

    /** A gradual extra stoop. */
    private void hunch(float k) {
        body.xRot += 0.20f * k;
    }

    // ----- beats ----------------------------------------------------------

    /** A hit rolls the head; decays as hurtTime winds down. */
    private void flinch(float h) {
        // Squared, so the flinch drops off quickly: 0.95 becomes about 0.90 and 0.5 becomes 0.25.
        float s = h * h;
        head.zRot += s * 0.35f;
        body.xRot -= s * 0.10f;
        jaw.xRot += s * 0.30f;
    }

    /** Death: sinks to the knees, slumps forward, and the grafted arms hang limp. */
    private void die(float d) {
        float n = smooth(Mth.clamp(d / 25f, 0f, 1f));       // onto the knees
        // Begins at tick 20, before the kneel (ticks 0..25) is done, and completes at tick 50.
        float s = smooth(Mth.clamp((d - 20f) / 30f, 0f, 1f)); // then the slow slump forward

        // thighs forward, shins folded back
        rightLeg.xRot -= 1.25f * n;
        leftLeg.xRot -= 1.25f * n;
        rightShin.xRot += 2.20f * n;
        leftShin.xRot += 2.20f * n;
        rightFoot.xRot -= 0.90f * n;
        leftFoot.xRot -= 0.90f * n;
        // the hips drop to kneeling height
        float lift = 9.5f * n;
        rightLeg.y += lift;
        leftLeg.y += lift;
        body.y += lift;
        apron.y += lift;
        // then the torso slumps forward
        body.xRot += 0.75f * s;
        neck.xRot += 0.40f * s;
        jaw.xRot += 0.50f * n;
        // arms hang
        rightArm.xRot -= 0.30f * n;
        leftArm.xRot -= 0.30f * n;
        // At 0.8 the arms keep a fifth of their previous aim instead of hanging fully straight.
        for (int m = 0; m <= 4; m++) toward(m, UP_LIMP, FORE_LIMP, n * 0.8f);
        pointArms();
    }

    private static float smooth(float x) {
        // Clamped, so callers can pass raw ramps past either end and get 0 or 1. Example: 0.25
        // gives 0.15625 and 0.5 gives 0.5.
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Cheap stable hash to a 0..1 float, for seeded graft jitter. */
    private static float hash(float n) {
        // The fractional part of a large scaled sine gives a value from 0 to below 1 that is the
        // same for the same n.
        float s = Mth.sin(n * 12.9898f) * 43758.5453f;
        return s - (float) Math.floor(s);
    }
}
