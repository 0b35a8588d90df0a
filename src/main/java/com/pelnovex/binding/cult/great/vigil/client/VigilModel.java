package com.pelnovex.binding.cult.great.vigil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.cult.great.vigil.VigilEntity;
import com.pelnovex.binding.cult.great.vigil.VigilMotion;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** The vigil: a robed body with two arms, a head with a mask of twelve eyes, and three globes
    circling the head. The pose state is kept in {@link Pose}, filled from the entity each frame. */
public class VigilModel extends HierarchicalModel<VigilEntity> {
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "vigil"), "main");
    public static final ModelLayerLocation FRAME_LAYER =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "vigil_frame"), "main");
    public static final ModelLayerLocation GLOBE_LAYER =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "vigil_globe"), "main");

    /** The eye shapes: {width, height, tilt angle} on the mask. Eye 0 is the large one. */
    private static final float[][] EYE = {
        {5.0F, 3.0F, 0.0F},
        {3.0F, 2.0F, -0.28F}, {3.0F, 2.0F, 0.28F},
        {2.0F, 2.0F, 0.12F}, {2.0F, 2.0F, 0.45F}, {2.0F, 2.0F, -0.45F},
        {3.0F, 2.0F, 0.22F}, {3.0F, 2.0F, -0.22F},
        {2.0F, 2.0F, -0.1F}, {2.0F, 2.0F, -0.35F},
        {2.0F, 2.0F, 0.3F},  {2.0F, 2.0F, 0.5F}};

    /** The order in which the eyes blink, open and shut. */
    private static final int[] WAVE = {3, 2, 5, 10, 11, 9, 4, 1, 6, 8, 7, 0};

    /** The globes' orbit: its radius and how far they rise and fall on it. */
    private static final float ORBIT_R = 21.6F;
    private static final float ORBIT_RISE = 3.0857143F;
    /** Past this death time the hurt overlay is no longer drawn. */
    private static final float DEATH_RED = 10.0F;

    /** Every per-entity number a pose reads, in one place: the entity's state is read in
        {@link #prepareMobModel(VigilEntity, float, float, float)}, the age and walk in
        {@link #setupAnim(VigilEntity, float, float, float, float, float)}, and {@link #apply(Pose)} poses from it. */
    public static final class Pose {
        /** Age in ticks, staggered by entity id. */
        public float t;
        /** Walking phase and amount (0..1) as the animator supplies them. */
        public float walk;
        public float amount;
        /** The hunt pose, 0 at rest and 1 when hunting. */
        public float hunt;
        /** The running action and its age in ticks (fractional). */
        public byte action;
        public float time;
        /** Enraged: the globes shiver. */
        public boolean enraged;
        /** The put-out eyes: one bit per eye, twelve bits. */
        public int eyesOut;
        /** The globes at home: bit mask, and each globe's grown scale (1 = whole). */
        public int globes = 7;
        public final float[] grown = {1F, 1F, 1F};
        /** The orbit angle, the look target, and whether the look is fixed on it. */
        public float orbit;
        public float lookX, lookY;
        public boolean fixed;
        /** Ticks since the last flick, and the hurt flash (0..1). */
        public float flick = 100F;
        public float hurt;
        /** Death progress in ticks; negative while it stands. */
        public float death = -1F;
    }

    private final ModelPart root, skirt, hem, body, head, spire, mask, orbit, gate;
    private final ModelPart rightArm, leftArm, rightFore, leftFore, rightHand, leftHand;
    private final ModelPart[] eyes = new ModelPart[12], whites = new ModelPart[12], irises = new ModelPart[12],
        lids = new ModelPart[12], wounds = new ModelPart[12];
    private final ModelPart[] globes = new ModelPart[3];
    private final ModelPart[] fingersR = new ModelPart[4], fingersL = new ModelPart[4];

    /** The kept pose: allocated once, filled each frame in prepareMobModel and setupAnim. */
    private final Pose pose = new Pose();

    public VigilModel(ModelPart root) {
        this.root = root;
        skirt = root.getChild("skirt");
        hem = skirt.getChild("hem");
        body = root.getChild("body");
        head = body.getChild("head");
        spire = head.getChild("spire");
        mask = head.getChild("mask");
        orbit = head.getChild("orbit");
        gate = body.getChild("gate");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        rightFore = rightArm.getChild("right_fore");
        leftFore = leftArm.getChild("left_fore");
        rightHand = rightFore.getChild("right_hand");
        leftHand = leftFore.getChild("left_hand");
        // Each child name must exist in the baked layer, or the model cannot be built.
        for (int i = 0; i < 12; i++) {
            eyes[i] = mask.getChild("eye" + i);
            whites[i] = eyes[i].getChild("white" + i);
            irises[i] = eyes[i].getChild("iris" + i);
            lids[i] = eyes[i].getChild("lid" + i);
            wounds[i] = eyes[i].getChild("wound" + i);
        }
        for (int i = 0; i < 3; i++) globes[i] = orbit.getChild("globe" + i);
        for (int i = 0; i < 4; i++) {
            fingersR[i] = rightHand.getChild("fingerr" + i);
            fingersL[i] = leftHand.getChild("fingerl" + i);
        }
    }

    @Override
    public ModelPart root() {
        return root;
    }

    public ModelPart body() {
        return body;
    }

    public ModelPart gate() {
        return gate;
    }

    public ModelPart mask() {
        return mask;
    }

    @Override
    public void prepareMobModel(VigilEntity vigil, float walk, float amount, float partialTicks) {
        super.prepareMobModel(vigil, walk, amount, partialTicks);
        // One Pose serves every entity drawn with this model, so each field read in apply() must
        // be rewritten here or in setupAnim every frame.
        Pose p = pose;
        p.hunt = vigil.huntPose(partialTicks);
        p.action = vigil.action();
        p.time = vigil.actionTime(partialTicks);
        p.enraged = vigil.isEnraged();
        p.eyesOut = vigil.eyesOut();
        p.globes = vigil.globesHome();
        for (int i = 0; i < 3; i++) p.grown[i] = VigilClient.grown(vigil, i, partialTicks);
        // The angle comes from the level rather than the entity.
        p.orbit = (float) VigilEntity.orbitAngle(vigil.level(), partialTicks);
        float[] look = VigilClient.look(vigil, partialTicks);
        p.lookX = look[0];
        p.lookY = look[1];
        p.fixed = look[2] > 0.5F;
        p.flick = (vigil.tickCount - vigil.flickAt()) + partialTicks;
        // The remaining hurt ticks divided by 10 give a flash near 1 when fresh, fading to 0.
        p.hurt = vigil.hurtTime > 0 ? (vigil.hurtTime - partialTicks) / 10.0F : 0.0F;
        // While standing this stays at -1, which is what every death check in apply() tests
        // against.
        p.death = vigil.deathTime > 0 || vigil.isDeadOrDying() ? vigil.deathTime + partialTicks : -1.0F;
    }

    @Override
    public void setupAnim(VigilEntity entity, float walk, float walkAmount, float age, float netYaw, float netPitch) {
        Pose p = pose;
        // Staggering by id % 53 keeps neighbouring vigils out of step. For example, id 60 shifts
        // the age by 7 * 3.1 = 21.7 ticks.
        p.t = age + (entity.getId() % 53) * 3.1F;
        p.walk = walk;
        p.amount = walkAmount;
        apply(p);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vertices, int light, int overlay, int colour) {
        // Late in the death the red hurt overlay is dropped.
        super.renderToBuffer(pose, vertices, light, this.pose.death > DEATH_RED ? OverlayTexture.NO_OVERLAY : overlay, colour);
    }

    /** Poses every part from the given pose state. */
    public void apply(Pose p) {
        // Wipe every part back with visibility on: composed poses only ever add, and the client
        // reuses one model across entities.
        root.getAllParts().forEach(part -> {
            part.resetPose();
            part.visible = true;
        });
        // The walk amount is capped at 1 and the hunt clamped to 0..1 before they scale any
        // rotation.
        float t = p.t, walk = p.walk, amount = Math.min(1F, p.amount), hunt = Mth.clamp(p.hunt, 0, 1);
        float bow = VigilMotion.bow(p.action, p.time) * Mth.DEG_TO_RAD;

        // Base posture, always, with the action's bow on the body.
        body.xRot += bow + Mth.sin(t * 0.045F) * 0.012F;
        body.zRot += Mth.sin(t * 0.031F) * 0.008F;
        // The skirt sways with the step and, faintly, on its own.
        skirt.xRot += Mth.sin(walk * 0.4F) * 0.03F * amount - 0.03F * amount;
        skirt.zRot += Mth.sin(walk * 0.4F + 1.2F) * 0.025F * amount + Mth.sin(t * 0.027F) * 0.006F;
        hem.xRot += Mth.sin(walk * 0.4F + 0.6F) * 0.02F * amount;
        // Slow idle sway of head, spire and gate.
        head.xRot += Mth.sin(t * 0.045F + 0.8F) * 0.01F;
        spire.zRot += Mth.sin(t * 0.05F) * 0.02F;
        gate.xRot += Mth.sin(t * 0.045F + 0.4F) * 0.01F;

        restArms(t, hunt);
        fingers(t, 0F);
        float[] lid = blinks(p, t, hunt);

        // The running action's pose, blended over the rest pose.
        switch (p.action) {
            case 1 -> wake(p.time);
            case 2 -> gaze(p.time, bow);
            // The arms open over ticks 6..18, hold until 24, and close again by tick 38.
            case 3 -> gateArms(p.time < 18 ? Mth.clamp((p.time - 6) / 12F, 0, 1)
                : 1 - Mth.clamp((p.time - 24) / 14F, 0, 1));
            case 4 -> hour(p.time);
            case 5 -> blind(p.time, t);
            case 6 -> gateArms(1 - Mth.clamp(p.time / 30F, 0, 1));
            case 7 -> gateArms(Mth.clamp(p.time / 30F, 0, 1));
            default -> { // no action: a recent flick plays
                if (p.flick < 12F) flick(p.flick);
            }
        }
        // Hurt flinches body and head back; dying slumps and shuts the eyes.
        if (p.hurt > 0) {
            body.xRot -= p.hurt * 0.06F;
            head.xRot -= p.hurt * 0.10F;
        }
        // Death is layered over whatever the action left. Shut lids are merged into the blink
        // lids, never reopening one.
        if (p.death >= 0) die(p.death, lid);

        eyes(p, t, lid);
        globes(p, t, bow);
    }

    // ---- Rest pose ----

    /** Both arms lowered and bent, hands before the waist, raised a little while hunting, with a
        breath on the shoulders. */
    private void restArms(float t, float hunt) {
        float breath = Mth.sin(t * 0.045F) * 0.02F;
        rightArm.xRot += -0.18F - 0.12F * hunt + breath;
        leftArm.xRot += -0.18F - 0.12F * hunt + breath;
        rightArm.zRot += -0.3F + 0.12F * hunt;
        leftArm.zRot += 0.3F - 0.12F * hunt;
        rightFore.xRot += -1.05F + 0.25F * hunt;
        leftFore.xRot += -1.05F + 0.25F * hunt;
        rightFore.zRot += -0.25F;
        leftFore.zRot += 0.25F;
        rightHand.xRot += 0.25F;
        leftHand.xRot += 0.25F;
    }

    /** The fingers of both hands: curled at {@code open == 0}, spread open at {@code open == 1}. */
    private void fingers(float t, float open) {
        for (int f = 0; f < 4; f++) {
            float flutter = Mth.sin(t * 0.07F + f * 1.3F) * 0.04F;
            fingersR[f].xRot = (0.45F + flutter) * (1 - open) - 0.10F * open;
            fingersL[f].xRot = (0.45F - flutter) * (1 - open) - 0.10F * open;
            // Fanning out as the hand opens, mirrored left and right.
            fingersR[f].zRot += -(f - 1.5F) * 0.12F * open;
            fingersL[f].zRot += (f - 1.5F) * 0.12F * open;
        }
    }

    // ---- Postures, by blend ----

    private void arms(float k, float rax, float raz, float raf,
                      float lax, float laz, float laf) {
        // k = 0 leaves the current pose and k = 1 replaces it. Passing one side's current values,
        // as hour() and flick() do, leaves that side unchanged. The forearm roll always blends
        // toward 0.
        rightArm.xRot = Mth.lerp(k, rightArm.xRot, rax);
        rightArm.zRot = Mth.lerp(k, rightArm.zRot, raz);
        rightFore.xRot = Mth.lerp(k, rightFore.xRot, raf);
        rightFore.zRot = Mth.lerp(k, rightFore.zRot, 0);
        leftArm.xRot = Mth.lerp(k, leftArm.xRot, lax);
        leftArm.zRot = Mth.lerp(k, leftArm.zRot, laz);
        leftFore.xRot = Mth.lerp(k, leftFore.xRot, laf);
        leftFore.zRot = Mth.lerp(k, leftFore.zRot, 0);
    }

    /** Waking: the arms lift outward and the hands open, settling back at the end. */
    private void wake(float time) {
        // The rise spans ticks 0..8 and the fall spans ticks 22..30.
        float k = VigilMotion.ease(time / 8) * (1 - VigilMotion.ease((time - 30F + 8F) / 8F));
        arms(k, -0.25F, 0.55F, -0.5F, -0.25F, -0.55F, -0.5F);
        body.xRot -= 0.06F * k;
        head.xRot -= 0.08F * k;
        fingers(0, k);
    }

    /** Gazing: both arms raised high, hands turned out and open, the head tipped back. */
    private void gaze(float time, float bow) {
        // The rise spans ticks 0..16 and the fall spans ticks 70..84. The lower of the two wins.
        float k = Math.min(VigilMotion.ease(time / 16F), 1 - VigilMotion.ease((time - 70F) / 14F));
        arms(k, -2.3F + bow * 0.2F, -0.5F, -0.9F, -2.3F + bow * 0.2F, 0.5F, -0.9F);
        rightHand.zRot += 0.4F * k;
        leftHand.zRot -= 0.4F * k;
        fingers(0, k);
        head.xRot -= VigilMotion.tip((byte) 2, time) * Mth.DEG_TO_RAD;
    }

    /** Marking an hour: the left arm raises and its forearm turns over. */
    private void hour(float time) {
        // The rise spans ticks 0..6 and the fall ticks 14..20. The half turn below runs over ticks
        // 2..8.
        float k = VigilMotion.ease(time / 6) * (1 - VigilMotion.ease((time - 20F + 6F) / 6F));
        arms(k, rightArm.xRot, rightArm.zRot, rightFore.xRot, -1.2F, -0.15F, -0.3F);
        float turn = VigilMotion.ease((time - 2) / 6F);
        leftFore.yRot += Mth.PI * turn * k;
        for (int f = 0; f < 4; f++) fingersL[f].xRot -= 0.35F * k;
    }

    /** A flick: the right hand snaps out and is withdrawn. */
    private void flick(float elapsed) {
        // The hand goes out over 3 ticks and back over 9, which is the 12-tick window apply()
        // plays it in.
        float k = elapsed < 3 ? VigilMotion.ease(elapsed / 3) : 1 - VigilMotion.ease((elapsed - 3) / 9F);
        arms(k, -1.6F, 0.45F, -0.3F, leftArm.xRot, leftArm.zRot, leftFore.xRot);
        for (int f = 0; f < 4; f++) fingersR[f].xRot -= 0.4F * k;
    }

    /** The gate pose: both arms spread outward together, the body leaning back. */
    private void gateArms(float k) {
        k = VigilMotion.ease(k);
        // Both arms flung wide, elbows slightly bent, hands open.
        arms(k, 0.2F, 1.3F, -0.2F, 0.2F, -1.3F, -0.2F);
        body.xRot -= 0.35F * k;
        head.xRot -= 0.2F * k;
        fingers(0, k);
    }

    /** Blinded: the arms rise over the head, body and head tremble, then the arms come down. */
    private void blind(float time, float t) {
        // The rise spans ticks 0..8 and the fall ticks 76..100, matching the reopening of the eyes
        // from tick 76.
        float k = Math.min(VigilMotion.ease(time / 8), 1 - VigilMotion.ease((time - 76F) / 24F));
        // Both raised above the head.
        arms(k, -2.6F, -0.45F, -1.2F, -2.6F, 0.45F, -1.2F);
        body.zRot += Mth.sin(t * 0.9F) * 0.03F * k;
        head.yRot += Mth.sin(t * 0.7F) * 0.12F * k;
        head.xRot -= VigilMotion.tip((byte) 5, time) * Mth.DEG_TO_RAD;
        // The hands are half open at full blend and fully open when it ends.
        fingers(0, 1 - k * 0.5F);
    }

    /** Dying: body and head slump forward, the arms hang slack, and the eyes shut in a wave. */
    private void die(float death, float[] lid) {
        float k = VigilMotion.ease(death / 30F);
        body.xRot += 0.45F * k;
        head.xRot += 0.30F * k;
        arms(k, 0.10F, -0.15F, -0.10F, 0.10F, 0.15F, -0.10F);
        fingers(0, 0);

        for (int n = 0; n < 12; n++) {
            // Eye n on the wave starts shutting at death tick 3n and is shut 4 ticks later. The
            // last eye is shut at tick 37.
            float shut = Mth.clamp((death - n * 3) / 4F, 0, 1);
            lid[WAVE[n]] = Math.max(lid[WAVE[n]], shut);
        }
    }

    // ---- The eyes and the globes ----

    /** The lid closure of each eye: a blink on the wave, held open while the eyes are fixed, opening
        in turn while waking and closing in turn at the end of a blinding. */
    private float[] blinks(Pose p, float t, float hunt) {
        // A new array is made each frame because die() and eyes() write into it.
        float[] lid = new float[12];
        float interval = Mth.lerp(hunt, 60F, 40F);
        boolean still = VigilMotion.eyesFixed(p.action, p.time) || p.action == 2;
        for (int k = 0; k < 12; k++) {
            int i = WAVE[k];
            // Java's % keeps the sign of a negative left side, so adding interval and taking %
            // again keeps phase in 0..interval. For example, t = 1, k = 2, interval 60 gives -4,
            // then 56. Each eye on the wave starts its blink 2.5 ticks after the one before.
            float phase = ((t - k * 2.5F) % interval + interval) % interval;
            // A triangle blink: the lid closes over phase 0..2.5, is fully shut at 2.5, and is
            // open again at 5.
            lid[i] = still ? 0F : phase < 5F ? 1F - Math.abs(phase - 2.5F) / 2.5F : 0F;
            // Waking and blinding override both the blink and the hold: eye k on the wave opens
            // over 2 ticks from time k * 0.6, so the last one is open at 8.6.
            if (p.action == 1) {
                float open = Mth.clamp((p.time - k * 0.6F) / 2F, 0, 1); // they wake across the face
                lid[i] = 1 - open;
            } else if (p.action == 5) {
                // During a blinding every lid stays shut until tick 76, then eye k reopens from 76
                // + k * 1.8. The check in eyes() shows put-out eyes again on that same schedule.
                float open = Mth.clamp((p.time - 76F - k * 1.8F) / 2F, 0, 1);
                lid[i] = 1 - open;
            }
        }
        return lid;
    }

    private void eyes(Pose p, float t, float[] lid) {
        boolean stare = VigilMotion.eyesFixed(p.action, p.time);
        // While staring, the eyes widen.
        float watch = stare ? 1F + 0.14F * VigilMotion.ease((p.time - 8) / 6F) : 1F;
        for (int k = 0; k < 12; k++) {
            int i = WAVE[k];
            boolean out = (p.eyesOut & 1 << i) != 0;
            // This matches the reopening times in blinks(), so a put-out eye reappears as its lid
            // lifts.
            if (p.action == 5 && p.time >= 76F + k * 1.8F) out = false;
            whites[i].visible = !out;
            // The thresholds hide the iris under a nearly shut lid and the lid over a nearly open
            // eye.
            irises[i].visible = !out && lid[i] < 0.95F;
            lids[i].visible = !out && lid[i] > 0.02F;
            wounds[i].visible = out;
            lids[i].yScale = Mth.clamp(lid[i], 0.02F, 1F);
            // Put-out eyes keep the scale that resetPose restored, so the stare never widens a
            // wound.
            if (!out) {
                eyes[i].yScale = watch;
                eyes[i].xScale = watch;
            }

            // The look: the target turned into each eye's own tilted frame, with a wander when the
            // look is not fixed.
            float vx = p.lookX, vy = p.lookY;
            if (!p.fixed) {
                vx = Mth.clamp(vx * 0.6F + Mth.sin(t * 0.05F + i * 1.7F) * 0.6F, -1F, 1F);
                vy = Mth.clamp(vy * 0.6F + Mth.sin(t * 0.043F + i * 2.3F) * 0.6F, -1F, 1F);
            }
            float w = EYE[i][0], h = EYE[i][1];
            float ca = Mth.cos(EYE[i][2]), sa = Mth.sin(EYE[i][2]);
            float ox = Mth.clamp(vx, -1F, 1F), oy = Mth.clamp(vy, -1F, 1F);
            // This turns the look into the eye's tilted frame by minus the tilt angle.
            float lx = ox * ca + oy * sa, ly = -ox * sa + oy * ca;
            // Iris travel is half of (size minus iris size). Eye 0 (5 by 3, iris 3) moves ±1
            // across and not at all vertically. A 3 by 2 eye (iris 1) moves ±1 and ±0.5.
            float eye = w >= 5 ? 3 : 1;
            irises[i].x = Mth.clamp(lx, -1, 1) * (w - eye) / 2F;
            irises[i].y = Mth.clamp(ly, -1, 1) * (h - eye) / 2F;
        }
    }

    private void globes(Pose p, float t, float bow) {
        // This reads the final pitches, so the globes must be posed after hurt and death have been
        // added. That is why globes() runs last in apply().
        orbit.xRot = -body.xRot - head.xRot; // kept level through the body's and head's pitch
        float burn = p.enraged ? 0.6F : 0F;
        // When dying, the globes fall to a fixed rest height.
        float floor = p.death >= 0 ? 19 - orbitHeight() : 0F;
        for (int i = 0; i < 3; i++) {
            ModelPart globe = globes[i];
            boolean home = (p.globes & 1 << i) != 0;
            globe.visible = home;
            if (!home) continue;
            double a = p.orbit + i * Math.PI * 2 / 3;
            globe.x = (float) Math.cos(a) * ORBIT_R;
            // Using 2a makes each globe rise and fall twice per lap.
            globe.y = (float) Math.sin(a * 2) * ORBIT_RISE;
            globe.z = (float) Math.sin(a) * ORBIT_R;
            // Face outward along the radius, turned toward facing forward as the hunt rises.
            float forward = (float) -a - Mth.HALF_PI;
            // wrapDegrees gives the short signed way back to yaw 0, and 0.8 * hunt of it is added.
            // For example, a = 0 gives forward = -90°, and at hunt 1 the yaw is -90° + 72° = -18°.
            globe.yRot = forward
                + Mth.wrapDegrees(-forward * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * 0.8F * Mth.clamp(p.hunt, 0, 1);
            globe.xRot = Mth.sin(t * 0.2F + i) * 0.05F * burn;
            float s = p.grown[i];
            // The scale is held at 0.01 or above, so a globe that has not grown is never scaled to
            // zero.
            globe.xScale = globe.yScale = globe.zScale = Math.max(0.01F, s); // kept above zero
            if (p.action == 5) {
                // Lifted during the blinding, settling back at its end.
                globe.y += 14.0F * VigilMotion.ease(p.time / 10F) * (1 - VigilMotion.ease((p.time - 76F) / 16F));
            }
            if (p.death >= 0) {
                float fall = VigilMotion.ease(p.death / 14F);
                // The bounce is |sin| scaled by 6, dying out linearly by death tick 30 and
                // weighted by fall.
                globe.y = Mth.lerp(fall, globe.y, floor) - Math.abs(Mth.sin(p.death * 0.5F)) * 6F
                    * Math.max(0F, 1 - p.death / 30F) * fall; // bouncing as they land
                globe.x *= 1 + fall * 0.4F; // spreading outward as they fall
                globe.z *= 1 + fall * 0.4F;
            }
        }
    }

    /** The height of the orbit pivot in model space, carried through the head's and body's pitch. */
    private float orbitHeight() {
        float hx = head.xRot, bx = body.xRot;
        // Only the head's and body's pitches are carried through, first the head about its pivot,
        // then the body.
        float y = orbit.y * Mth.cos(hx) - orbit.z * Mth.sin(hx);
        float z = orbit.y * Mth.sin(hx) + orbit.z * Mth.cos(hx);
        y = head.y + y;
        z = head.z + z;
        return body.y + y * Mth.cos(bx) - z * Mth.sin(bx);
    }
}
