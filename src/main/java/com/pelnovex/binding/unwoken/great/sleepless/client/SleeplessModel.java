package com.pelnovex.binding.unwoken.great.sleepless.client;

import com.pelnovex.binding.unwoken.great.sleepless.SleeplessEntity;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Sleepless drawn to life: a procedural idle, the prowling walk cycle, twitching small parts
 * (quills, pins, strips, fans, eyes), head-jerks on their own clock, and the action animations
 * driven by the entity's action timer.
 *
 * <p>The motion layers read values from a {@link Pose}; {@link #setupAnim} feeds it from the
 * entity and {@link #apply} realises it on the parts.
 */
public class SleeplessModel extends HierarchicalModel<SleeplessEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "sleepless"), "main");
    public static final ModelLayerLocation PIN_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "sleepless_pin"), "main");

    /** Thigh and shin lengths, in model pixels. */
    private static final float THIGH = 10.0F;
    private static final float SHIN = 10.0F;

    /** Per-frame inputs the motion layers blend from.  Head angles are in degrees. */
    public static final class Pose {
        public float t;        // animation clock
        public float walk;     // walk pace
        public float amount;   // walk amplitude 0..1
        public float headYaw;
        public float headPitch;
        public float hunt;           // 1 prowling/crouched, 0 standing
        public byte action;
        public float time;
        public boolean pinStuck;
        public boolean enraged;
        public float hurt;           // remaining hurt flinch 0..1
        /** Ticks since death began, or negative while alive. */
        public float death = -1;
    }

    // ---- model parts ------------------------------------------------------
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart skirt;
    private final ModelPart hood;
    private final ModelPart crossed;
    private final ModelPart greatHand;      // the great needle held in right_hand
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart rightShin;
    private final ModelPart leftShin;
    private final ModelPart rightFoot;
    private final ModelPart leftFoot;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightFore;
    private final ModelPart leftFore;
    private final ModelPart rightHand;
    private final ModelPart leftHand;
    private final ModelPart wingRight;
    private final ModelPart wingLeft;
    private final ModelPart eyeRight;
    private final ModelPart eyeLeft;
    private final ModelPart great0; // the crossed great needles carried on the body
    private final ModelPart great1;
    private final ModelPart[] strips;
    private final ModelPart[] quills;
    private final ModelPart[] fan;          // needles fanned in the right hand
    private final ModelPart[] fingersRight;
    private final ModelPart[] fingersLeft;
    private final ModelPart[] pinsRight;
    private final ModelPart[] pinsLeft;
    private final ModelPart[] toes;

    private final Pose pose = new Pose();

    /**
     * Every child name must exist in the layer, or construction fails.
     */
    public SleeplessModel(ModelPart root) {
        this.root = root;
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.rightShin = rightLeg.getChild("right_shin");
        this.leftShin = leftLeg.getChild("left_shin");
        this.rightFoot = rightShin.getChild("right_foot");
        this.leftFoot = leftShin.getChild("left_foot");
        this.skirt = root.getChild("skirt");
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.hood = body.getChild("hood");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightFore = rightArm.getChild("right_fore");
        this.leftFore = leftArm.getChild("left_fore");
        this.rightHand = rightFore.getChild("right_hand");
        this.leftHand = leftFore.getChild("left_hand");
        this.greatHand = rightHand.getChild("great_needle");
        this.crossed = body.getChild("crossed");
        this.great0 = crossed.getChild("great0");
        this.great1 = crossed.getChild("great1");
        this.wingRight = body.getChild("wing_right");
        this.wingLeft = body.getChild("wing_left");
        this.eyeRight = head.getChild("eye_right");
        this.eyeLeft = head.getChild("eye_left");
        this.strips = numbered(skirt, "strip", 6);
        this.quills = numbered(body, "quill", 10);
        this.fan = numbered(rightHand, "fan", 3);
        this.fingersRight = numbered(rightHand, "fingerr", 3);
        this.fingersLeft = numbered(leftHand, "fingerl", 3);
        this.pinsRight = numbered(head, "pin_right", 4);
        this.pinsLeft = numbered(head, "pin_left", 4);
        // The toes are stored interleaved: right 0, left 0, right 1, left 1.
        List<ModelPart> t = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            t.add(rightFoot.getChild("toer" + i));
            t.add(leftFoot.getChild("toel" + i));
        }
        this.toes = t.toArray(new ModelPart[0]);
    }

    private ModelPart[] numbered(ModelPart parent, String prefix, int n) {
        ModelPart[] a = new ModelPart[n];
        for (int i = 0; i < n; i++) a[i] = parent.getChild(prefix + i);
        return a;
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void prepareMobModel(SleeplessEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        // This runs before setupAnim and fills the entity-driven fields. setupAnim fills the
        // clock, walk and head angles, then applies the pose.
        Pose p = pose;
        p.hunt = entity.huntPose(partialTick);
        p.action = entity.action();
        p.time = entity.actionTime(partialTick);
        p.pinStuck = entity.pinStuck();
        p.enraged = entity.isEnraged();
        // The flinch fades from the hurt timer in tenths. For example, hurtTime 5 at partialTick
        // 0.5 gives 0.45.
        p.hurt = entity.hurtTime > 0 ? (entity.hurtTime - partialTick) / 10.0f : 0.0f;
        // -1 marks alive. Once dying, the value counts up smoothly with the partial tick, and any
        // value of 0 or more triggers die().
        p.death = entity.deathTime <= 0 && !entity.isDeadOrDying()
                ? -1.0f
                : entity.deathTime + partialTick;
    }

    @Override
    public void setupAnim(SleeplessEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        Pose p = pose;
        // The offset is id % 61 × 2.7, from 0 to 162 ticks, so each entity's idle, jerks and
        // twitches start at a different phase.
        p.t = ageInTicks + entity.getId() % 61 * 2.7f;  // salt the clock so no two Sleepless move alike
        p.walk = limbSwing;
        p.amount = limbSwingAmount;
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        apply(p);
    }

    /**
     * Realise a pose.  The idle is always running; the walk cycle layers on with movement;
     * at most one action layer blends in by its timer, and death overrides on top.
     */
    public void apply(Pose p) {
        // Every layer below adds onto the part angles with +=, so the pose must be reset each
        // frame or the rotations would pile up across frames. Visibility is restored too, because
        // actions and death hide the fan, pins, great needles and even the root.
        root.getAllParts().forEach(part -> {
            part.resetPose();
            part.visible = true;
        });
        // The hand-held great needle shows only while pin() turns it on.
        greatHand.visible = false;

        float t = p.t;
        // Caps the walk amplitude at 1 so fast movement does not overswing.
        float amount = Math.min(1.0f, p.amount);
        float w = p.walk * 0.55f;                 // slow its stride
        float hunt = Mth.clamp(p.hunt, 0, 1);
        float prowl = 1 - hunt;
        float nerves = p.enraged ? 1.5f : 1.0f;

        // ================= idle spine =========================================
        // Upright and loose when still; a predator hugging the floor when it moves.
        float stoop = prowl * 0.20f + hunt * (0.42f + 0.12f * amount);
        body.xRot += stoop + Mth.sin(t * 0.07f) * 0.02f;
        body.zRot += Mth.sin(w) * 0.06f * amount + Mth.sin(t * 0.045f) * 0.02f;
        body.yRot += Mth.sin(w) * 0.08f * amount;

        // The neck takes back three quarters of the stoop, keeping the head nearer level.
        neck.xRot += -stoop * 0.75f;

        // ================= legs ===============================================
        // Hip/knee angles bend the chain; the ground clamp lowers hips and body so the
        // lower foot stays on the floor.
        float bend = prowl * 0.12f + hunt * 0.38f;
        float strideR = Mth.cos(w) * (0.55f + 0.35f * hunt) * amount;
        float strideL = Mth.cos(w + (float) Math.PI) * (0.55f + 0.35f * hunt) * amount;
        // The knee bends only on the positive half of the stride wave, lifting the leg as it
        // swings.
        float kneeR = bend * 1.6f + Math.max(0, Mth.sin(w)) * (0.5f + 0.7f * hunt) * amount;
        float kneeL = bend * 1.6f + Math.max(0, Mth.sin(w + (float) Math.PI)) * (0.5f + 0.7f * hunt) * amount;
        legs(-bend + strideR, kneeR, -bend + strideL, kneeL);

        // Each strip swings from its hip in a wave along the row; the rear ones trail further
        // when hunting.
        for (int i = 0; i < strips.length; i++) {
            ModelPart s = strips[i];
            // Strips 0–1 are the front, 2–3 trail by half and 4–5 fully. The front pair lifts
            // instead when hunting.
            float back = i >= 4 ? 1.0f : i >= 2 ? 0.5f : 0.0f;
            s.xRot += (Mth.sin(w * 2 + i * 1.3f) * 0.18f + 0.25f * hunt * back) * amount
                    - (i < 2 ? 0.2f * amount * hunt : 0)
                    + Mth.sin(t * 0.09f + i * 2.1f) * 0.04f;
            s.zRot += Mth.cos(w + i * 0.9f) * 0.08f * amount + Mth.sin(t * 0.11f + i) * 0.03f;
        }
        skirt.xRot += stoop * 0.35f;

        // ================= forelimbs ==========================================
        float swingR = -Mth.cos(w) * 0.45f * amount;
        float swingL = -Mth.cos(w + (float) Math.PI) * 0.45f * amount;
        rightArm.xRot += -stoop * 0.6f + swingR - hunt * 0.35f;   // reaches forward when hunting
        leftArm.xRot += -stoop * 0.6f + swingL - hunt * 0.25f;
        rightArm.zRot += 0.08f + hunt * 0.12f;
        leftArm.zRot -= 0.08f + hunt * 0.12f;
        rightFore.xRot += -0.20f - hunt * 0.35f - Math.max(0, -swingR) * 0.6f;  // lift on the swing
        leftFore.xRot += -0.20f - hunt * 0.30f - Math.max(0, -swingL) * 0.6f;

        // These layers read hunt and nerves but not the stride.
        fingers(t, hunt, nerves);
        head(p, t, hunt, nerves);
        twitches(t, nerves, p.hurt);

        // vestigial wings convulse on their own clock
        wingRight.zRot += 0.05f + Mth.sin(t * 0.13f) * 0.04f + hunt * 0.25f * amount;
        wingLeft.zRot -= 0.05f + Mth.sin(t * 0.12f + 1f) * 0.04f + hunt * 0.25f * amount;
        wingRight.xRot += 0.10f + 0.30f * hunt * amount;
        wingLeft.xRot += 0.10f + 0.30f * hunt * amount;

        // ================= actions ============================================
        switch (p.action) {
            case 1 -> scream(p.time, t);
            case 2 -> stab(p.time, t);
            case 3 -> throwNeedles(p.time, t);
            case 4 -> pin(p.time, t, p.pinStuck);
            case 5 -> hush(p.time, t);
            // Progress is the action time over that action's length, clamped to 0..1.
            case 6, 11 -> pour(Mth.clamp(p.time / SleeplessMotion.length(p.action), 0, 1), t);
            // Hides the whole model. The reset at the top shows it again once the action changes.
            case 7 -> root.visible = false;
            // The same melt run backwards over 12 ticks, rebuilding from the floor.
            case 8 -> pour(1 - Mth.clamp(p.time / 12.0f, 0, 1), t);
            case 9 -> reel(p.time, t);
            case 10 -> dash(p.time);
            default -> {}
        }

        // Death runs last so it overrides any action still set.
        if (p.death >= 0) die(p.death, t);
    }

    // ============================ motion layers ================================

    /** Legs that refuse to float: solve the hip height so the lower foot rests on the floor. */
    private void legs(float thighR, float kneeR, float thighL, float kneeL) {
        rightLeg.xRot += thighR;
        rightShin.xRot += kneeR;
        leftLeg.xRot += thighL;
        leftShin.xRot += kneeL;
        // keep the feet (and the toes riding them) flat
        rightFoot.xRot -= thighR + kneeR;
        leftFoot.xRot -= thighL + kneeL;
        // whose foot reaches lower picks the correction
        float reachR = THIGH * Mth.cos(thighR) + SHIN * Mth.cos(thighR + kneeR);
        float reachL = THIGH * Mth.cos(thighL) + SHIN * Mth.cos(thighL + kneeL);
        // 20 is THIGH + SHIN, the reach of a fully straight leg, so a straight stance gives a drop
        // of 0. For example, thigh -0.3 and knee 0.5 reach 10·cos(-0.3) + 10·cos(0.2) ≈ 19.35,
        // which lowers the hips by 0.65. The longer-reaching leg wins, so the lower foot touches
        // the floor and the other lifts.
        float drop = 20.0f - Math.max(reachR, reachL);
        rightLeg.y += drop;
        leftLeg.y += drop;
        body.y += drop;
        skirt.y += drop;   // carry the hem down with the hips
    }

    /** Fingers curl and flex in sets of three; enraged it flexes faster. */
    private void fingers(float t, float hunt, float nerves) {
        for (int i = 0; i < 3; i++) {
            float flexR = Mth.sin(t * 0.21f * nerves + i * 1.9f) * 0.12f;
            float flexL = Mth.sin(t * 0.19f * nerves + i * 2.3f + 1f) * 0.12f;
            fingersRight[i].xRot += 0.35f + hunt * 0.25f + flexR;
            fingersRight[i].zRot += (i - 1) * 0.22f * (0.6f + hunt);   // spread on the hunt
            fingersLeft[i].xRot += 0.35f + hunt * 0.25f + flexL;
            fingersLeft[i].zRot -= (i - 1) * 0.22f * (0.6f + hunt);
        }
        // the needle fan opens on the hunt
        for (int i = 0; i < 3; i++) fan[i].zRot += (i - 1) * 0.08f * hunt;
    }

    /** The head jerks on its own clock: a snap to a new random angle, then a hold. */
    private void head(Pose p, float t, float hunt, float nerves) {
        float period = (11.0f - 4.0f * hunt) / nerves;   // faster when it hunts or rages
        float k = t / period;
        float f = (float) Math.floor(k);
        // The snap fills the first seventh of each period and holds for the rest. Standing calm
        // gives a period of 11 ticks, so the snap takes about 1.6 ticks. Hunting and enraged gives
        // (11 - 4) / 1.5 ≈ 4.7 ticks.
        float snapTo = smooth(Mth.clamp((k - f) * 7.0f, 0, 1));
        // Each jerk blends from the previous slot's target to this slot's, so a snap always starts
        // where the last hold ended. Yaw uses f+5/f+6 and pitch f+11/f+12, which keep the three
        // axes uncorrelated while staying continuous.
        float jerkRoll = Mth.lerp(snapTo, hash(f - 1) - 0.5f, hash(f) - 0.5f) * 0.5f;
        float jerkYaw = Mth.lerp(snapTo, hash(f + 5) - 0.5f, hash(f + 6) - 0.5f) * 0.35f;
        float jerkPitch = Mth.lerp(snapTo, hash(f + 11) - 0.5f, hash(f + 12) - 0.5f) * 0.2f;

        // a slow searching sweep while standing, plus the entity's own look angles, softened
        float sweep = (1f - hunt) * Mth.sin(t * 0.035f) * 0.55f;
        head.yRot += p.headYaw * ((float) Math.PI / 180f) * 0.8f + jerkYaw + sweep;
        head.xRot += p.headPitch * ((float) Math.PI / 180f) * 0.8f + jerkPitch;
        head.zRot += jerkRoll;
        neck.zRot += jerkRoll * 0.3f;

        // a fine constant tremor of the head
        head.xRot += Mth.sin(t * 1.7f) * 0.012f * nerves;
        head.zRot += Mth.sin(t * 2.3f + 1f) * 0.012f * nerves;
    }

    /** Quills and pins each shiver on their own clock; eyes bulge; a hit jolts the body. */
    private void twitches(float t, float nerves, float hurt) {
        // The quiver amplitude is 0.03 calm and 0.045 enraged, and a fresh hit adds up to 0.25.
        float shake = 0.03f * nerves + hurt * 0.25f;   // shakes harder when struck
        for (int i = 0; i < quills.length; i++) {
            quills[i].xRot += Mth.sin(t * 0.9f + i * 2.7f) * shake;
            quills[i].zRot += Mth.cos(t * 1.1f + i * 1.9f) * shake;
        }
        for (int i = 0; i < pinsRight.length; i++) {
            pinsRight[i].zRot += Mth.sin(t * 1.3f + i * 1.7f) * shake * 0.6f;
            pinsLeft[i].zRot += Mth.sin(t * 1.25f + i * 2.1f + 0.5f) * shake * 0.6f;
        }
        // eyes bulge slightly on their own slow clock
        float bulge = 0.12f * Mth.sin(t * 0.31f) + hurt * 0.3f;
        eyeRight.z -= bulge;
        eyeLeft.z -= bulge;
        if (hurt > 0) {
            // Squared so the jolt falls off fast. Half the hurt time left gives a quarter of the
            // jolt.
            float jolt = hurt * hurt;
            head.zRot += jolt * 0.55f;
            head.xRot -= jolt * 0.25f;
            body.xRot -= jolt * 0.18f;
            rightArm.zRot += jolt * 0.4f;
            leftArm.zRot -= jolt * 0.4f;
        }
    }

    // ============================ the actions ==================================

    /** Rear back and scream: head thrown up, arms out wide, fingers and wings spread, quills shaking. */
    private void scream(float time, float t) {
        // Up rises over ticks 0–8, holds until 30, and falls by 40. The quake runs only from 10 to
        // 30.
        float up = time < 8 ? smooth(time / 8)
                : time < 30 ? 1
                : 1 - smooth((time - 30) / 10);
        float shaking = time >= 10 && time < 30 ? 1f : 0f;
        float quake = shaking * (Mth.sin(t * 3.1f) * 0.05f + Mth.sin(t * 4.7f) * 0.03f);

        body.xRot = Mth.lerp(up, body.xRot, -0.30f + quake);
        neck.xRot = Mth.lerp(up, neck.xRot, -0.50f);
        head.xRot = Mth.lerp(up, head.xRot, -0.55f + quake * 2);
        head.yRot *= 1 - up;
        head.zRot = Mth.lerp(up, head.zRot, quake * 3);
        // arms out wide, fingers spread
        rightArm.xRot = Mth.lerp(up, rightArm.xRot, -0.15f);
        leftArm.xRot = Mth.lerp(up, leftArm.xRot, -0.15f);
        rightArm.zRot = Mth.lerp(up, rightArm.zRot, 2.3f + quake);
        leftArm.zRot = Mth.lerp(up, leftArm.zRot, -2.3f - quake);
        rightFore.xRot = Mth.lerp(up, rightFore.xRot, -0.30f);
        leftFore.xRot = Mth.lerp(up, leftFore.xRot, -0.30f);
        for (int i = 0; i < 3; i++) {
            fingersRight[i].zRot += up * (i - 1) * 0.4f;
            fingersLeft[i].zRot -= up * (i - 1) * 0.4f;
        }
        // the vestigial wings flare
        wingRight.zRot += up * 1.25f;
        wingLeft.zRot -= up * 1.25f;
        wingRight.yRot += up * 0.4f;
        wingLeft.yRot -= up * 0.4f;
        // the quills along the back quiver
        for (ModelPart q : quills) q.xRot += quake * 4f;
    }

    /** Draw the right arm back, then thrust it forward in a lunge. */
    private void stab(float time, float t) {
        // Draw rises over ticks 0–10, holds until 21, then drops to 0 as the thrust peaks. The
        // thrust rises over 18–21 and eases back by 32.
        float draw = time < 18 ? smooth(Mth.clamp(time / 10f, 0, 1))
                : time < 21 ? 1 : 0;
        float thrust = time < 18 ? 0 : time < 21 ? smooth((time - 18) / 3)
                : 1 - smooth(Mth.clamp((time - 21) / 11f, 0, 1));
        float quiver = time > 14 && time < 18 ? Mth.sin(t * 3.7f) * 0.06f : 0;

        // the wind-up: right arm back, shins crouched, weight set
        body.xRot += draw * 0.25f;
        body.yRot += draw * 0.35f;
        rightArm.xRot = Mth.lerp(draw, rightArm.xRot, 0.9f + quiver);
        rightArm.zRot = Mth.lerp(draw, rightArm.zRot, 0.35f);
        rightFore.xRot = Mth.lerp(draw, rightFore.xRot, -1.30f);
        leftArm.xRot = Mth.lerp(draw, leftArm.xRot, -1.35f);
        leftFore.xRot = Mth.lerp(draw, leftFore.xRot, -0.2f);
        rightLeg.xRot -= draw * 0.35f;
        rightShin.xRot += draw * 0.5f;
        leftShin.xRot += draw * 0.35f;

        // the thrust
        body.xRot += thrust * 0.35f;
        body.yRot -= thrust * 0.30f;
        // The thrust lerps come after the wind-up lerps, so at full thrust they replace the
        // drawn-back arm entirely.
        rightArm.xRot = Mth.lerp(thrust, rightArm.xRot, -1.75f);
        rightArm.zRot = Mth.lerp(thrust, rightArm.zRot, 0.05f);
        rightFore.xRot = Mth.lerp(thrust, rightFore.xRot, 0.0f);  // arm straightens
        leftArm.xRot = Mth.lerp(thrust, leftArm.xRot, 0.60f);
        rightLeg.xRot -= thrust * 0.70f;   // lunge
        rightShin.xRot += thrust * 0.30f;
        leftLeg.xRot += thrust * 0.50f;
        // the needle fan closes up and tips into line with the strike
        for (int i = 0; i < 3; i++) {
            // Scales away up to 80% of the hunt spread that fingers() gave the fan.
            fan[i].zRot *= 1 - Math.max(draw, thrust) * 0.8f;
            fan[i].xRot -= draw * (1 - thrust) * 1.2f;
        }
    }

    /** Cock the right arm overhead with the needle fan spread, then whip it down and throw. */
    private void throwNeedles(float time, float t) {
        // Cock rises over ticks 0–9 and holds until 18. The whip snaps in over 16–18 and eases out
        // by 28.
        float cock = time < 16 ? smooth(Mth.clamp(time / 9f, 0, 1))
                : time < 18 ? 1 : 0;
        float whip = time < 16 ? 0 : time < 18 ? smooth((time - 16) / 2)
                : 1 - smooth(Mth.clamp((time - 18) / 10f, 0, 1));
        float quiver = time > 10 && time < 16 ? Mth.sin(t * 4.1f) * 0.05f : 0;

        // the wind-up: right arm raised back, left arm forward, spine arched back
        body.xRot -= cock * 0.28f;
        body.yRot += cock * 0.45f;
        rightArm.xRot = Mth.lerp(cock, rightArm.xRot, -2.75f + quiver);
        rightArm.zRot = Mth.lerp(cock, rightArm.zRot, 0.25f);
        rightFore.xRot = Mth.lerp(cock, rightFore.xRot, -1.35f);
        leftArm.xRot = Mth.lerp(cock, leftArm.xRot, -1.50f);
        leftArm.zRot = Mth.lerp(cock, leftArm.zRot, -0.1f);
        leftFore.xRot = Mth.lerp(cock, leftFore.xRot, 0.0f);
        for (int i = 0; i < 3; i++) {
            fan[i].zRot += cock * (i - 1) * 0.45f;   // fan spreads
        }

        // the throw: right arm sweeps down and across
        body.xRot += whip * 0.3f;
        body.yRot -= whip * 0.4f;
        rightArm.xRot = Mth.lerp(whip, rightArm.xRot, -1.10f);
        rightArm.zRot = Mth.lerp(whip, rightArm.zRot, -0.25f);
        rightFore.xRot = Mth.lerp(whip, rightFore.xRot, -0.10f);
        leftArm.xRot = Mth.lerp(whip, leftArm.xRot, 0.35f);

        // the thrown needles are gone from the hand for a while, then show again
        boolean empty = time >= 17 && time < 25;
        for (ModelPart needle : fan) needle.visible = !empty;
    }

    /** The great needle: reach for it, raise it two-handed, then drive it down and crouch over it.
     *  If it stays stuck it is not seen again; otherwise it returns to the hand and then to its
     *  place on the body. */
    private void pin(float time, float t, boolean stuck) {
        float raise = time >= 8 && time < 24 ? smooth(Mth.clamp((time - 8) / 7f, 0, 1)) : 0;
        // Reach is 1 - raise between ticks 8 and 24, so as the raise grows the over-shoulder reach
        // hands its weight to the lift.
        float reach = time < 8 ? smooth(time / 8)
                : time < 24 ? 1 - raise : 0;              // reach back, then hand over to the raise
        // Drive snaps in over ticks 24–26, holds until 36, and releases by 46.
        float drive = time < 24 ? 0 : time < 26 ? smooth((time - 24) / 2)
                : time < 36 ? 1 : 1 - smooth(Mth.clamp((time - 36) / 10f, 0, 1));
        float quiver = time > 16 && time < 24 ? Mth.sin(t * 3.3f) * 0.05f
                + Mth.sin(t * 5.1f) * 0.02f : 0;

        // Stuck, the needle leaves the hand at tick 27 and never returns. Otherwise it is in the
        // hand from 8 to 43 and back on the body from 43, so it is never shown in both places or
        // missing between them.
        greatHand.visible = time >= 8 && (time < 27 || !stuck && time < 43);  // the needle in hand
        great0.visible = time < 8 || !stuck && time >= 43;  // the needle on the body

        // the reach: right hand up over the shoulder to draw the needle
        rightArm.xRot = Mth.lerp(reach, rightArm.xRot, -2.90f);
        rightArm.zRot = Mth.lerp(reach, rightArm.zRot, -0.35f);
        rightFore.xRot = Mth.lerp(reach, rightFore.xRot, -1.2f);
        head.yRot += reach * 0.3f;

        // the lift: two-handed, arms high
        float high = time < 24 ? raise : time < 26 ? 1 - drive : 0;
        body.xRot = Mth.lerp(high, body.xRot, -0.12f + quiver);
        rightArm.xRot = Mth.lerp(high, rightArm.xRot, -2.55f + quiver);
        rightArm.zRot = Mth.lerp(high, rightArm.zRot, -0.3f);
        leftArm.xRot = Mth.lerp(high, leftArm.xRot, -2.55f + quiver);
        leftArm.zRot = Mth.lerp(high, leftArm.zRot, 0.3f);
        rightFore.xRot = Mth.lerp(high, rightFore.xRot, -0.3f);
        leftFore.xRot = Mth.lerp(high, leftFore.xRot, -0.3f);
        neck.xRot = Mth.lerp(high, neck.xRot, -0.25f);
        head.xRot = Mth.lerp(high, head.xRot, -0.2f + quiver * 2);

        // the drive: bent over, arms down and forward, neck down
        body.xRot = Mth.lerp(drive, body.xRot, 0.95f);
        rightArm.xRot = Mth.lerp(drive, rightArm.xRot, -0.95f);
        leftArm.xRot = Mth.lerp(drive, leftArm.xRot, -0.95f);
        rightArm.zRot = Mth.lerp(drive, rightArm.zRot, -0.3f);
        leftArm.zRot = Mth.lerp(drive, leftArm.zRot, 0.3f);
        rightFore.xRot = Mth.lerp(drive, rightFore.xRot, -0.3f);
        leftFore.xRot = Mth.lerp(drive, leftFore.xRot, -0.3f);
        neck.xRot = Mth.lerp(drive, neck.xRot, -0.6f);
        // The grip turns the needle 2.45 as the arms rise and holds it whenever the drive is above
        // 0. The drive then turns it toward -0.15. When the drive ends at tick 46, the grip falls
        // back to 0.
        float grip = Mth.lerp(Math.max(high, drive > 0 ? 1 : 0), 0, 2.45f);
        greatHand.xRot = Mth.lerp(drive, grip, -0.15f);  // needle point turned down into the drive
        legsBend(drive * 0.9f);
    }

    /** One finger to the lips: bow, crouch a little, then straighten. */
    private void hush(float time, float t) {
        // Lean rises over ticks 0–8 and holds, since the release clamp stays at 0 until tick 21.
        // It is gone by 30.
        float lean = time < 16 ? smooth(Mth.clamp(time / 8f, 0, 1))
                : 1 - smooth(Mth.clamp((time - 21) / 9f, 0, 1));
        // The right arm lowers over ticks 17–27, while the lean still holds.
        float down = time < 16 ? 0 : smooth(Mth.clamp((time - 17) / 10f, 0, 1));

        body.xRot = Mth.lerp(lean, body.xRot, 0.75f);   // bowing
        neck.xRot = Mth.lerp(lean, neck.xRot, -0.45f);
        head.zRot = Mth.lerp(lean, head.zRot, 0.35f);   // head cocked
        head.yRot *= 1 - lean;
        // left hand brought to the mouth, one finger up
        leftArm.xRot = Mth.lerp(lean, leftArm.xRot, -2.1f);
        leftArm.zRot = Mth.lerp(lean, leftArm.zRot, 0.35f);
        leftFore.xRot = Mth.lerp(lean, leftFore.xRot, -1.9f);
        fingersLeft[0].xRot = Mth.lerp(lean, fingersLeft[0].xRot, 1.4f);
        fingersLeft[1].xRot = Mth.lerp(lean, fingersLeft[1].xRot, -0.1f);
        fingersLeft[2].xRot = Mth.lerp(lean, fingersLeft[2].xRot, 1.4f);
        // right arm raised, lowering as the gesture ends
        rightArm.xRot = Mth.lerp(lean, rightArm.xRot, -1.9f + down * 1.0f);
        rightFore.xRot = Mth.lerp(lean, rightFore.xRot, -0.5f);
        // Hidden for the whole gesture.
        fan[0].visible = false;    // only the middle needle stays in the fingers
        fan[2].visible = false;
        legsBend(lean * 0.4f);
    }

    /** Curl up and melt flat into the floor; run backwards it rebuilds from the floor. */
    private void pour(float k, float t) {
        float f = smooth(Mth.clamp(k, 0, 1));
        // curl up first
        body.xRot = Mth.lerp(Math.min(1, f * 1.6f), body.xRot, 1.25f);
        neck.xRot = Mth.lerp(f, neck.xRot, -0.2f);
        rightArm.xRot = Mth.lerp(Math.min(1, f * 1.8f), rightArm.xRot, -1.1f);
        leftArm.xRot = Mth.lerp(Math.min(1, f * 1.8f), leftArm.xRot, -1.1f);
        rightArm.zRot = Mth.lerp(f, rightArm.zRot, -0.15f);
        leftArm.zRot = Mth.lerp(f, leftArm.zRot, 0.15f);
        legsBend(f);
        // then melt: the whole model squashes flat
        float s = 1 - 0.9f * f;                           // vertical collapse
        root.yScale = s;
        root.xScale = 1 - 0.5f * f;
        root.zScale = 1 - 0.3f * f;
        // keep it on the floor as it flattens
        root.y = 24 * (1 - s);
        root.z = -16 * f;
        // the body keeps shuddering as it melts
        body.zRot += Mth.sin(t * 2.9f) * 0.08f * f;
    }

    /** Reel and sway, arms raised over the head, pins shivering, knees giving a little. */
    private void reel(float time, float t) {
        // Eases in over 6 ticks, holds, and eases out over ticks 42–50.
        float k = time < 6 ? smooth(time / 6)
                : time > 42 ? 1 - smooth((time - 42) / 8f) : 1.0f;
        float sway = Mth.sin(t * 0.35f) * 0.30f;
        body.zRot = Mth.lerp(k, body.zRot, sway);
        body.xRot = Mth.lerp(k, body.xRot, 0.30f + Mth.sin(t * 0.21f) * 0.10f);
        head.zRot = Mth.lerp(k, head.zRot, -sway * 1.5f);
        head.xRot = Mth.lerp(k, head.xRot, 0.35f);
        // hands raised toward the head
        rightArm.xRot = Mth.lerp(k, rightArm.xRot, -2.35f);
        leftArm.xRot = Mth.lerp(k, leftArm.xRot, -2.35f);
        rightArm.zRot = Mth.lerp(k, rightArm.zRot, -0.45f);
        leftArm.zRot = Mth.lerp(k, leftArm.zRot, 0.45f);
        rightFore.xRot = Mth.lerp(k, rightFore.xRot, -1.9f);
        leftFore.xRot = Mth.lerp(k, leftFore.xRot, -1.9f);
        // even the pins shiver
        for (int i = 0; i < pinsRight.length; i++) {
            pinsRight[i].zRot += k * Mth.sin(t * 2.9f + i) * 0.25f;
            pinsLeft[i].zRot += k * Mth.sin(t * 3.1f + i * 1.3f) * 0.25f;
        }
        legsBend(k * (0.35f + Mth.sin(t * 0.35f + 1) * 0.15f));
    }

    /** Crouch, then spring forward: body low and long, arms swept back. */
    private void dash(float time) {
        // The crouch snaps to 0 at tick 4, the moment the dash pose takes full weight.
        float crouch = time < 4 ? smooth(time / 4) : 0f;
        // Full stretch from tick 4 to 9, easing back by 12.
        float fly = time < 4 ? 0 : time < 9 ? 1 : 1 - smooth((time - 9) / 3f);
        legsBend(crouch * 0.8f);
        body.xRot = Mth.lerp(fly, body.xRot, 0.95f);    // body angled into the dash
        neck.xRot = Mth.lerp(fly, neck.xRot, -0.8f);
        rightArm.xRot = Mth.lerp(fly, rightArm.xRot, 0.9f);   // arms swept back
        leftArm.xRot = Mth.lerp(fly, leftArm.xRot, 0.9f);
        rightLeg.xRot += fly * -0.9f;
        leftLeg.xRot += fly * 0.8f;
        leftShin.xRot += fly * 0.6f;
    }

    /** Death: it drops to its knees, then slumps forward with its arms hanging.
     *
     *  Legs and body are reset and written absolute, so the stoop and walk layered on earlier
     *  do not carry into the fall. */
    private void die(float d, float t) {
        // The knees land by tick 20. The slump overlaps them, running from tick 14 to tick 38.
        float k = smooth(Mth.clamp(d / 20f, 0, 1));        // first to its knees
        float slump = smooth(Mth.clamp((d - 14) / 24f, 0, 1)); // then slumps forward

        // Only legs, body and skirt are reset. The arms, neck and wings are overwritten with
        // absolute values below, and the head keeps its look angles, faded out by k.
        rightLeg.resetPose();
        leftLeg.resetPose();
        rightShin.resetPose();
        leftShin.resetPose();
        body.resetPose();
        skirt.resetPose();
        // folded at the knee: thigh forward, shin tucked back underneath
        float thigh = -1.45f * k;
        float knee = 2.9f * k;
        rightLeg.xRot = thigh;
        leftLeg.xRot = thigh + 0.1f * k;
        rightShin.xRot = knee;
        leftShin.xRot = knee - 0.1f * k;
        rightFoot.xRot = -(thigh + knee) + 0.6f * k;       // feet kept flattish, the trailing
        leftFoot.xRot = -(thigh + knee) + 0.6f * k;        // ends tipped up
        // lower onto the ground, capped so it never sinks into it
        float drop = 20f - Math.max(10 * Mth.cos(thigh) + 10 * Mth.cos(thigh + knee), 0f);
        drop = Math.min(drop, 17.5f);
        rightLeg.y += drop;
        leftLeg.y += drop;
        body.y += drop;
        skirt.y += drop;

        // the slump
        body.xRot = 0.1f + slump * 0.55f;
        neck.xRot = 0.15f + slump * 0.7f;
        head.xRot = slump * 0.35f;
        head.yRot *= 1 - k;
        head.zRot = slump * 0.12f;
        // arms hang
        rightArm.xRot = -0.2f * (1 - slump);
        leftArm.xRot = -0.2f * (1 - slump);
        rightArm.zRot = 0.1f;
        leftArm.zRot = -0.1f;
        rightFore.xRot = -0.1f;
        leftFore.xRot = -0.1f;
        // wings fold in
        wingRight.zRot = 0;
        wingLeft.zRot = 0;
        // the needles drop out one after another: the fan first, then the pins in turn
        for (ModelPart needle : fan) needle.visible = d < 6;
        for (int i = 0; i < pinsRight.length; i++) {
            pinsRight[i].visible = d < 12 + i * 5;
            pinsLeft[i].visible = d < 14.5f + i * 5f;
        }
        greatHand.visible = false;
    }

    /** Bend both legs at hip and knee, keeping the feet flat, and lower the body to stay grounded. */
    private void legsBend(float k) {
        // A bend of 0 or less leaves the legs alone.
        if (k <= 0) return;
        float thigh = -0.55f * k;
        float knee = 1.1f * k;
        rightLeg.xRot += thigh;
        leftLeg.xRot += thigh;
        rightShin.xRot += knee;
        leftShin.xRot += knee;
        rightFoot.xRot -= thigh + knee;
        leftFoot.xRot -= thigh + knee;
        float before = 20.0f;
        // how far the bent right leg reaches down now
        float after = THIGH * Mth.cos(rightLeg.xRot)
                + SHIN * Mth.cos(rightLeg.xRot + rightShin.xRot);
        // Subtracts how far rightLeg.y already sits below 3.0, so a drop applied earlier by legs()
        // is not applied twice. Only the extra depth is added. The right leg alone decides the
        // drop, and it reads the leg's accumulated angle, stride included.
        float drop = Math.max(0, before - after) - (rightLeg.y - 3.0f);
        // A shallower bend than the current stance yields a negative drop and leaves the height
        // alone.
        if (drop > 0) {   // only lower, never raise
            rightLeg.y += drop;
            leftLeg.y += drop;
            body.y += drop;
            skirt.y += drop;
        }
    }

    /**
     * Clamps first, so callers may pass progress outside 0..1. Returns 0 at 0, 1 at 1, and 0.5 at
     * 0.5.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Integer hash of the truncated key, giving 0..1 inclusive. The same whole number always gives
     * the same value, which keeps a held head angle steady from frame to frame. The cast truncates
     * toward zero, so a key between -1 and 1 maps to the same slot as 0. Overflow in the
     * multiplies wraps, as Java int arithmetic does.
     */
    private static float hash(float k) {
        int n = (int) k * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFF) / (float) 0xFFFF;
    }
}
