package com.pelnovex.binding.unwoken.great.dreamherd.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Dreamherd procedural animator. Poses the whole rig from a {@link Pose} snapshot. */
public class DreamherdModel extends HierarchicalModel<DreamherdEntity> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "dreamherd"), "main");
    /** Layer of the standalone hook model. */
    public static final ModelLayerLocation HOOK_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "dreamherd_hook"), "main");

    /** Snapshot of everything the animator needs, filled from the entity state. */
    public static final class Pose {
        public float t;                 // age in ticks + per-drone phase
        public float walk;              // limbSwing
        public float amount;            // limbSwingAmount
        public float headYaw;           // degrees
        public float headPitch;         // degrees
        public float herd = 1f;         // 0=awake .. 1=full herd
        public byte action;
        public float actionTime;
        public int verses = 3;
        public boolean dreaming;        // lying asleep
        public boolean enraged;
        public boolean hookOut;
        public float hurt;
        public float death = -1f;       // >= 0 while dying
    }

    /**
     * A single Pose is reused on every frame. prepareMobModel and setupAnim each fill only their
     * own fields, so any field neither one writes keeps its last value.
     */
    private final Pose pose = new Pose();

    /**
     * getChild is used for the parts the rig must have. Parts found through find() are optional,
     * may be null, and are null-checked wherever they are used.
     */
    public DreamherdModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        skirt = root.getChild("skirt");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
        rightShin = rightLeg.getChild("right_shin");
        leftShin = leftLeg.getChild("left_shin");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        rightForearm = rightArm.getChild("right_forearm");
        leftForearm = leftArm.getChild("left_forearm");
        rightHand = rightForearm.getChild("right_hand");
        panelFront = find("panel_front");
        panelBack = find("panel_back");
        panelRight = find("panel_right");
        panelLeft = find("panel_left");
        crook = find("crook");
        hook = find("crook_hook");
        lamb = find("lamb");
        lambTorso = find("lamb_torso");
        lambHead = find("lamb_head");
        peak = find("hood_peak");
        fingersRight = numbered("fingerr");
        fingersLeft = numbered("fingerl");
        bells = numbered("hookbell");
        faces = numbered("face");
        // Front hem hands come before back ones. robe() derives each hand's phase offset from its
        // index, so this order shapes the sway.
        List<ModelPart> hands = new ArrayList<>(List.of(numbered("hemhandf")));
        hands.addAll(List.of(numbered("hemhandb")));
        hemHands = hands.toArray(new ModelPart[0]);
        lambLegs = numbered("lamb_leg");
        lambArms = numbered("lamb_arm");
    }

    @Nullable private final ModelPart panelFront, panelBack, panelRight, panelLeft;
    @Nullable private final ModelPart crook, hook, lamb, lambTorso, lambHead, peak;
    private final ModelPart root, body, neck, head, skirt, rightLeg, leftLeg, rightShin, leftShin;
    private final ModelPart rightArm, leftArm, rightForearm, leftForearm, rightHand;
    private final ModelPart[] fingersRight, fingersLeft, bells, faces, hemHands, lambLegs, lambArms;

    @Nullable
    private ModelPart find(String name) {
        return getAnyDescendantWithName(name).orElse(null);
    }

    /**
     * Scans name0, name1, and so on, and stops at the first missing index. A gap cuts off every
     * later part, and a missing name0 gives an empty array.
     */
    private ModelPart[] numbered(String name) {
        List<ModelPart> parts = new ArrayList<>();
        for (int i = 0; getAnyDescendantWithName(name + i).isPresent(); i++)
            parts.add(getAnyDescendantWithName(name + i).get());
        return parts.toArray(new ModelPart[0]);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    private float spin;

    /** The current spin in radians (rotation about Y); 0 when not spinning. */
    public float spin() {
        return spin;
    }

    @Override
    public void prepareMobModel(DreamherdEntity drone, float limbSwing, float limbSwingAmount, float partial) {
        super.prepareMobModel(drone, limbSwing, limbSwingAmount, partial);
        Pose p = pose;
        p.herd = drone.herdPose(partial);
        p.action = drone.action();
        p.actionTime = drone.actionTime(partial);
        p.verses = drone.verses();
        p.dreaming = drone.dreaming();
        p.enraged = drone.enraged();
        p.hookOut = drone.hookOut();
        // Divides by 10, so a hurtTime of 10 maps to about 1 and the recoil fades to 0 as hurtTime
        // counts down. For example, hurtTime 5 at partial 0.5 gives 0.45.
        p.hurt = drone.hurtTime > 0 ? (drone.hurtTime - partial) / 10f : 0f;
        // -1 means not dying. apply only runs the death pose for values >= 0, so the pose begins
        // once deathTime reaches 1.
        p.death = drone.deathTime > 0 ? drone.deathTime + partial : -1f;
    }

    @Override
    public void setupAnim(DreamherdEntity drone, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        Pose p = pose;
        // The precedence is (id % 97) * 3.1, so drones are spread over 0 to about 300 ticks of
        // phase. For example, id 200 gives 6 * 3.1 = 18.6 ticks added to the age.
        p.t = ageInTicks + drone.getId() % 97 * 3.1f;   // per-drone phase from the entity id
        p.walk = limbSwing;
        p.amount = limbSwingAmount;
        p.headYaw = netHeadYaw;
        p.headPitch = headPitch;
        apply(p);
    }

    /** Pose the whole rig from a snapshot. */
    public void apply(Pose p) {
        // Every part goes back to its default pose first because most of the rig is then changed
        // with `+=`. Without this reset, the offsets would pile up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        spin = 0f;
        // Only the visibility is changed here, and crookEnd still walks through the hook's
        // transform either way.
        if (hook != null) hook.visible = !p.hookOut;   // hidden while the hook is thrown out

        final float t = p.t;
        // Capped at 1 so no walk term goes past its full amplitude.
        final float amount = Math.min(1f, p.amount);
        // Clamping keeps herd and awake in [0,1], so they always sum to 1 as blend weights.
        final float herd = Mth.clamp(p.herd, 0f, 1f);
        final float awake = 1f - herd;
        final float w = p.walk * 0.42f;
        final float a = p.actionTime;

        // ---- Body lean & bounce; anger leans a little more.
        body.xRot += herd * 0.34f + awake * (0.10f + 0.08f * amount) + (p.enraged ? awake * 0.06f : 0f);
        neck.xRot += herd * 0.25f + awake * 0.06f;
        head.xRot += herd * 0.12f - awake * 0.14f;            // chin up when awake
        final float stepSway = Mth.sin(w) * 0.05f * amount;   // gentle weight-shift roll
        body.zRot += stepSway + herd * Mth.sin(t * 0.035f) * 0.04f;
        // abs(cos) bobs twice per stride cycle, once on each footfall.
        final float bob = Math.abs(Mth.cos(w)) * amount * (herd * 0.7f + awake * 1.2f);
        body.y += bob;
        skirt.y += bob * 0.8f;

        // Awake head twitch: each beat (shorter when enraged) the head snaps from the previous
        // hashed offset to a new one and holds there.
        float twitchYaw = 0f, twitchRoll = 0f;
        if (awake > 0f) {
            // Beats are 11 ticks long when enraged and 19 when calm. snapTo reaches 1 at one sixth
            // of the beat, so a twitch settles in about 1.8 or 3.2 ticks and then holds until the
            // next beat.
            final float beat = t / (p.enraged ? 11f : 19f);
            final float k = (float) Math.floor(beat);
            final float f = beat - k;
            final float snapTo = smooth(Mth.clamp(f * 6f, 0f, 1f));   // snap in over the first sixth of the beat
            twitchRoll = Mth.lerp(snapTo, hash(k - 1f) - 0.5f, hash(k) - 0.5f) * 0.36f;
            // Keys k+7 and k+8 give yaw its own hash sequence, separate from roll. Each offset is
            // within ±0.5, so yaw stays within ±0.13 rad and roll within ±0.18 rad.
            twitchYaw = Mth.lerp(snapTo, hash(k + 7f) - 0.5f, hash(k + 8f) - 0.5f) * 0.26f;
        }
        // 0.017453292 converts degrees to radians. The head follows 30% of the look yaw in full
        // herd and 90% when awake.
        head.yRot += p.headYaw * 0.017453292f * (0.3f + 0.6f * awake) + awake * twitchYaw;
        head.xRot += p.headPitch * 0.017453292f * 0.5f * awake;
        head.zRot += herd * (Mth.sin(t * 0.021f + 0.6f) * 0.12f) + awake * twitchRoll;

        // ---- Stride: legs swing from the hip, shins bend with the step.
        final float stride = herd * 0.42f + awake * 0.6f;
        rightLeg.xRot += Mth.cos(w) * stride * amount;
        // The left leg is offset by π so it swings opposite the right.
        leftLeg.xRot += Mth.cos(w + (float) Math.PI) * stride * amount;
        rightShin.xRot += (0.30f + 0.35f * Mth.sin(w)) * amount;
        leftShin.xRot += (0.30f + 0.35f * Mth.sin(w + (float) Math.PI)) * amount;

        // ---- Arms: base pose blended between herd and awake; the actions below override it.
        float rX = herd * (-0.45f - body.xRot * 0.6f) + awake * (-0.70f + Mth.cos(w) * 0.12f * amount);
        float rZ = herd * 0.14f + awake * 0.16f;
        float rF = herd * -0.35f + awake * -0.50f;
        float lX = herd * (-0.95f - body.xRot * 0.5f + Mth.sin(t * 0.04f) * 0.05f)
                + awake * (-0.35f + Mth.cos(w + (float) Math.PI) * 0.20f * amount);
        float lZ = herd * -0.20f + awake * -0.26f;
        float lF = herd * -0.25f + awake * -0.45f;
        rightArm.xRot = rX;
        rightArm.zRot = rZ;
        rightForearm.xRot = rF;
        leftArm.xRot = lX;
        leftArm.zRot = lZ;
        leftForearm.xRot = lF;

        // ---- Action overlays (drive rightArm / leftArm / crook / lean) ----
        float crookLean = herd * Mth.sin(w) * 0.2f * amount + awake * 0.32f;
        float crookRoll = 0f;
        boolean conducting = false;
        float faceUp = 0f;   // tilts the faces up
        float bellSwing = 0f, bellShake = 0f;
        float lie = p.dreaming ? 1f : 0f;   // 1 = lying down
        float crouch = 0f;   // bends the legs and lowers the body

        switch (p.action) {
            case 1 -> {
                // raise the crook overhead and tremble while held, then release after 24 ticks
                final float snap = a < 24f ? smooth(Mth.clamp(a / 6f, 0f, 1f))
                        : 1f - smooth(Mth.clamp((a - 24f) / 6f, 0f, 1f));
                final float s = a < 24f ? snap * (Mth.sin(t * 2.7f) * 0.030f + Mth.sin(t * 4.1f + 1f) * 0.020f) : 0f;
                body.xRot += -snap * 0.42f + s;
                neck.xRot -= snap * 0.30f;
                head.xRot -= snap * 0.35f;
                head.zRot += s * 2f;
                rightArm.xRot = Mth.lerp(snap, rightArm.xRot, -2.65f);
                rightArm.zRot = Mth.lerp(snap, rightArm.zRot, 0.30f);
                rightForearm.xRot = Mth.lerp(snap, rightForearm.xRot, -0.15f);
                leftArm.xRot = Mth.lerp(snap, leftArm.xRot, -0.25f);
                leftArm.zRot = Mth.lerp(snap, leftArm.zRot, -1.25f);
                crookLean = Mth.lerp(snap, crookLean, 0f);
                crookRoll = Mth.sin(t * 2.5f) * 0.12f * snap;   // faint tremble in the crook
                bellShake = snap;
                faceUp = snap * 0.6f;
            }
            case 2 -> {
                final int verses = Math.max(1, p.verses);
                // verses is at least 1, so end = 24 + 40·verses. For example, 3 verses end at 144
                // and the pose has faded out by 156.
                final float end = 24 + verses * 40, in = smooth(Mth.clamp(a / 12f, 0f, 1f)) * (1f - smooth(Mth.clamp((a - end) / 12f, 0f, 1f)));
                // Chant: the crook arm holds level, the free hand conducts one circle per 40-tick verse,
                // and the head nods up once per verse.
                rightArm.xRot = Mth.lerp(in, rightArm.xRot, -0.12f - body.xRot);    // level in world space: arm rotation is body-relative
                // Arm angles are relative to the body, so subtracting body.xRot in the line above
                // targets a fixed angle against the root.
                rightArm.zRot = Mth.lerp(in, rightArm.zRot, 0.24f);
                rightForearm.xRot = Mth.lerp(in, rightForearm.xRot, -0.20f);
                crookLean = Mth.lerp(in, crookLean, 0f);
                body.xRot -= in * 0.12f;
                neck.xRot -= in * 0.20f;
                head.xRot -= in * 0.50f;
                faceUp = in;
                // One full conducting circle per 40 ticks of song. For example, song 10 gives a
                // phase of π/2.
                final float song = Math.max(0f, a - 24f), phase = song / 40f * (float) Math.PI * 2f;
                final float verse = (a >= 24f && a < end) ? 1f : 0f;
                final float conduct = in * smooth(Mth.clamp(song / 8f, 0f, 1f));        // conducting eases in over the first beats
                leftArm.xRot = Mth.lerp(in, leftArm.xRot, -1.3f - body.xRot * 0.5f + Mth.cos(phase) * 0.25f * conduct);
                leftArm.zRot = Mth.lerp(in, leftArm.zRot, -0.35f + Mth.sin(phase) * 0.38f * conduct);
                leftForearm.xRot = Mth.lerp(in, leftForearm.xRot, -0.55f + Mth.sin(phase + 1f) * 0.15f * conduct);
                body.zRot += Mth.sin(phase) * 0.08f * conduct;
                head.zRot += Mth.sin(phase + 0.5f) * 0.16f * conduct;
                final float peak = 0.55f;                                            // where in the verse the nod peaks
                final float frac = (song % 40f) / 40f;                               // 0..1 through the current verse
                // The nod peaks 22 of 40 ticks into the verse. At frac 0.35 or 0.75 the bump is
                // exp(-1), about 0.37 of the full nod.
                head.xRot -= verse * 0.18f * bump((frac - peak) * 5f);
                bellSwing = conduct * Mth.sin(phase);
                conducting = true;
            }
            case 3 -> {   // wind up over the shoulder, then hurl
                final float wind = smooth(Mth.clamp(a / 14f, 0f, 1f));
                final float cast = snap(Mth.clamp((a - 20f) / 5f, 0f, 1f));
                rightArm.xRot = Mth.lerp(wind, rightArm.xRot, -2.7f);
                rightArm.zRot = Mth.lerp(wind, rightArm.zRot, 0.35f);
                rightForearm.xRot = Mth.lerp(wind, rightForearm.xRot, -0.3f);
                crookLean = Mth.lerp(wind, crookLean, -0.95f);  // bell up over the shoulder
                body.yRot += wind * 0.35f;
                body.xRot -= wind * 0.12f;
                leftArm.xRot = Mth.lerp(wind, leftArm.xRot, -1.45f - body.xRot);
                leftArm.zRot = Mth.lerp(wind, leftArm.zRot, -0.05f);
                leftForearm.xRot = Mth.lerp(wind, leftForearm.xRot, 0f);
                bellShake = wind * (1f - cast);
                // These lerps start from the wound-up values set above, so the cast blends out of
                // the wind pose. They must stay after the wind lerps.
                rightArm.xRot = Mth.lerp(cast, rightArm.xRot, -1.35f - body.xRot);
                rightArm.zRot = Mth.lerp(cast, rightArm.zRot, 0.10f);
                crookLean = Mth.lerp(cast, crookLean, 1.25f);
                body.yRot += cast * -0.60f;
                body.xRot += cast * 0.36f;
                leftArm.xRot = Mth.lerp(cast, leftArm.xRot, -0.60f);
                leftArm.zRot = Mth.lerp(cast, leftArm.zRot, -0.45f);
            }
            case 4 -> {
                // crook held out forward while the free hand pulls back and forth
                final float pull = 0.5f + 0.5f * Mth.sin(a * 0.8f);
                rightArm.xRot = -1.2f - body.xRot;
                rightArm.zRot = 0.12f;
                rightForearm.xRot = -0.2f;
                crookLean = 1.20f;
                body.xRot -= 0.28f;
                leftArm.xRot = -1.35f + 0.9f * pull - body.xRot * 0.5f;
                leftArm.zRot = -0.12f;
                leftForearm.xRot = -0.3f - 0.5f * pull;
                bellShake = 0.4f;
            }
            case 5 -> {      // ease back from the held-out crook to the base pose
                final float back = smooth(Mth.clamp(a / 14f, 0f, 1f));
                // The start values match the held pose in action 4, so easing back begins where
                // that action left the arm and crook.
                rightArm.xRot = Mth.lerp(back, -1.2f - body.xRot, rightArm.xRot);
                crookLean = Mth.lerp(back, 1.20f, crookLean);
            }
            case 6, 12 -> {   // two-handed overhead strike; action 12 is the faster variant
                final boolean pull = p.action == 12;
                // Action 6 raises over 0–17, strikes over 20–22.5 and returns over 29–38. Action
                // 12 runs 6 ticks earlier. The return spans endAt - hitAt - 7 = 9 ticks, and that
                // span must stay positive.
                final float hitAt = pull ? 16f : 22f, endAt = pull ? 32f : 38f;
                final float up = smooth(Mth.clamp(a / (hitAt - 5f), 0f, 1f));
                final float down = snap(Mth.clamp((a - (hitAt - 2f)) / 2.5f, 0f, 1f)); // the strike completes just before the hit
                final float back = smooth(Mth.clamp((a - (hitAt + 7f)) / (endAt - hitAt - 7f), 0f, 1f));
                final float held = up * (1f - back);
                final float shiver = Mth.sin(t * 2.3f) * 0.030f * up * (1f - down); // trembles while raised
                // both hands raise overhead, then swing down for the strike
                rightArm.xRot = Mth.lerp(held, rightArm.xRot, Mth.lerp(down, -2.95f, -0.75f) - body.xRot * 0.3f + shiver);
                rightArm.zRot = Mth.lerp(held, rightArm.zRot, -0.12f);
                rightForearm.xRot = Mth.lerp(held, rightForearm.xRot, -0.10f);
                leftArm.xRot = Mth.lerp(held, leftArm.xRot, Mth.lerp(down, -2.8f, -0.85f) - body.xRot * 0.3f - shiver);
                leftArm.zRot = Mth.lerp(held, leftArm.zRot, 0.28f);
                leftForearm.xRot = Mth.lerp(held, leftForearm.xRot, -0.15f);
                body.xRot += held * Mth.lerp(down, -0.32f, 0.62f);   // lean back in the raise, forward into the strike
                head.xRot += held * Mth.lerp(down, -0.30f, 0.35f);
                crookLean = Mth.lerp(held, crookLean, Mth.lerp(down, -0.55f, 1.42f));
                bellShake = up * (1f - down) * 0.6f;  // bells rattle while raised
                crouch = held * down * 0.5f;          // weight into the strike
            }
            case 7 -> {          // crouch, wind to one side, then spin through
                final float seat = smooth(Mth.clamp(a / 12f, 0f, 1f));
                final float cast = smooth(Mth.clamp((a - 16f) / 8f, 0f, 1f));
                final float relax = smooth(Mth.clamp((a - 16f - 8f) / 8f, 0f, 1f));
                final float hold = seat * (1f - relax);
                crouch = hold;
                body.xRot += hold * 0.28f;
                body.yRot += hold * Mth.lerp(cast, 0.75f, -0.30f);
                rightArm.xRot = Mth.lerp(hold, rightArm.xRot, -0.95f);
                rightArm.zRot = Mth.lerp(hold, rightArm.zRot, 0.95f);
                rightForearm.xRot = Mth.lerp(hold, rightForearm.xRot, -0.20f);
                leftArm.xRot = Mth.lerp(hold, leftArm.xRot, -0.80f);
                leftArm.zRot = Mth.lerp(hold, leftArm.zRot, -0.70f);
                crookLean = Mth.lerp(hold, crookLean, 1.4507964f);
                // Uses the same 16 to 24 tick curve as cast above, so the spin lines up with the
                // swing through.
                spin = spinOf(p.action, a);
                bellShake = hold * 0.4f;
            }
            case 8 -> {          // kneel, then lie down
                final float knees = smooth(Mth.clamp(a / 14f, 0f, 1f));
                crouch = knees;
                // Kneeling completes at tick 14. Lying down overlaps it from tick 12 and completes
                // at tick 30.
                lie = smooth(Mth.clamp((a - 12f) / 18f, 0f, 1f));
                body.xRot += knees * 0.3f;
                head.xRot += knees * 0.25f;
                crookLean = Mth.lerp(knees, crookLean, 0f);
            }
            case 9 -> {          // rise from lying and reel on the feet
                lie = 1f - smooth(Mth.clamp(a / 10f, 0f, 1f));
                final float reel = smooth(Mth.clamp((a - 4f) / 10f, 0f, 1f))
                        * (1f - smooth(Mth.clamp((a - 58f) / 12f, 0f, 1f)));
                body.zRot += Mth.sin(a * 0.16f) * 0.26f * reel;
                body.xRot += reel * (0.20f + Mth.sin(a * 0.11f + 1f) * 0.10f);
                head.zRot += Mth.sin(a * 0.13f + 1f) * 0.42f * reel;
                head.xRot += reel * 0.30f;
                rightArm.xRot = Mth.lerp(reel, rightArm.xRot, 0.05f - body.xRot * 0.5f);
                rightArm.zRot = Mth.lerp(reel, rightArm.zRot, 0.18f);
                crookLean = Mth.lerp(reel, crookLean, 0.55f);
                leftArm.xRot = Mth.lerp(reel, leftArm.xRot, -2.35f);
                leftArm.zRot = Mth.lerp(reel, leftArm.zRot, 0.40f);
                leftForearm.xRot = Mth.lerp(reel, leftForearm.xRot, -1.25f);
                bellShake = reel * 0.30f;
                crouch = reel * 0.25f;
            }
            case 10 -> {
                lie = 1f - smooth(Mth.clamp(a / 16f, 0f, 1f));                  // sit up from lying
                // At a = 0 crouch is 1, so this starts fully crouched. The stand-up runs from tick
                // 8 to tick 24 while lie clears over ticks 0 to 16.
                crouch = 1f - smooth(Mth.clamp((a - 8f) / 16f, 0f, 1f));        // and stand up from the crouch
            }
            case 11 -> {           // lift the free hand to the face and tremble
                // Rises in 4 ticks, holds until tick 16, and releases by tick 24.
                final float k = a < 16f ? smooth(Mth.clamp(a / 4f, 0f, 1f)) : 1f - smooth(Mth.clamp((a - 16f) / 8f, 0f, 1f));
                final float shake = Mth.sin(t * 3.1f) * 0.06f * k;         // fast tremble
                body.xRot += k * 0.30f + shake;
                head.xRot += k * 0.45f;
                leftArm.xRot = Mth.lerp(k, leftArm.xRot, -2.3f);        // to the face
                leftArm.zRot = Mth.lerp(k, leftArm.zRot, 0.35f);
                leftForearm.xRot = Mth.lerp(k, leftForearm.xRot, -1.2f);
                bellShake = k * 0.50f;
            }
            default -> { }
        }

        // If an action is running, that action's own lie value wins, even while dreaming.
        if (p.dreaming && p.action == 0) lie = 1f;   // asleep with no action: fully lying
        // Runs after the actions because they set crouch. It adds on top of the stride, so legs
        // bend from their walk angle.
        if (crouch > 0f) {
            rightLeg.xRot -= crouch * 0.75f;
            leftLeg.xRot -= crouch * 0.55f;
            rightShin.xRot += crouch * 1.25f;
            leftShin.xRot += crouch * 1.0f;
            body.y += crouch * 6.5f;
            skirt.y += crouch * 6f;
        }

        // ---- Hurt recoil ----
        if (p.hurt > 0f) {
            body.xRot -= p.hurt * 0.14f;
            head.xRot -= p.hurt * 0.22f;
        }
        if (p.death >= 0f) {                     // death: kneel, drop the crook, then lie down
            final float knees = smooth(Mth.clamp(p.death / 18f, 0f, 1f));
            crouch = Math.max(crouch, knees);
            // Assigned rather than added, so stride and crouch leg angles are dropped while dying.
            // body.y and skirt.y blend from their current height toward the crouched one.
            rightLeg.xRot = -knees * 0.75f;
            leftLeg.xRot = -knees * 0.55f;
            rightShin.xRot = knees * 1.25f;
            leftShin.xRot = knees * 1.0f;
            body.y = knees * 6.5f + body.y * (1f - knees);
            skirt.y = knees * 6f + skirt.y * (1f - knees);
            final float fall = smooth(Mth.clamp((p.death - 8f) / 14f, 0f, 1f));
            rightArm.xRot = Mth.lerp(fall, rightArm.xRot, 0.10f);
            crookLean = Mth.lerp(fall, crookLean, 1.45f);
            head.xRot += knees * 0.4f;
            // The death fall lies down from tick 18 to 36, after the crook drops over ticks 8 to
            // 22. max keeps any lie already set.
            lie = Math.max(lie, smooth(Mth.clamp((p.death - 18f) / 18f, 0f, 1f)));
        }

        // ---- Lying on the side ----
        if (lie > 0f) lieDown(t, lie, p.death >= 0f);

        // ---- Crook + bells hang off the posed crook hand ----
        if (crook != null) {
            // Summing the pitch chain and subtracting it cancels the body and arm pitch. This
            // makes crookLean act against the root rather than the hand. It runs after lieDown so
            // that it sees the final arm angles.
            final float armWorld = body.xRot + rightArm.xRot + rightForearm.xRot;
            crook.xRot = -armWorld + crookLean;
            crook.zRot = -rightArm.zRot + crookRoll;
        }
        hangBells(t, w, amount, herd, bellSwing, bellShake, lie);
        robe(t, w, amount, lie);
        faces(t, faceUp, conducting);
        sleeper(t, w, amount, herd, lie);
        fingers(t, herd, awake, p.action);
    }

    /** Lays the drone on its side for sleep and the death fall. {@code root.zRot} rolls the whole
     *  rig, so the pose composes on top of the posed joints. */
    private void lieDown(float t, float lie, boolean dying) {
        // With a 0.06 rate the breath takes about 105 ticks per cycle, and it is scaled by lie.
        final float breath = dying ? 0f : Mth.sin(t * 0.06f) * 0.025f * lie;   // slow breathing, none when dying
        // A full lie is a quarter turn of the whole rig about Z, -π/2.
        root.zRot -= lie * (float) Math.PI / 2f;    // roll onto its side
        root.x += lie * 8f;
        root.y += lie * 16.5f;                      // down to the floor
        rightLeg.xRot = Mth.lerp(lie, rightLeg.xRot, -1.30f);
        leftLeg.xRot = Mth.lerp(lie, leftLeg.xRot, -1.05f);
        rightShin.xRot = Mth.lerp(lie, rightShin.xRot, 1.90f);
        leftShin.xRot = Mth.lerp(lie, leftShin.xRot, 1.65f);
        body.xRot = Mth.lerp(lie, body.xRot, 0.42f);
        body.y = Mth.lerp(lie, body.y, 1.5f);
        skirt.y = Mth.lerp(lie, skirt.y, 1f);
        body.xScale = 1f + breath;
        body.zScale = 1f + breath;
        neck.xRot = Mth.lerp(lie, neck.xRot, -0.15f);
        head.xRot = Mth.lerp(lie, head.xRot, 0.35f);
        head.zRot = Mth.lerp(lie, head.zRot, -0.38f);
        head.yRot = Mth.lerp(lie, head.yRot, 0f);
        rightArm.xRot = Mth.lerp(lie, rightArm.xRot, -1.35f);   // crook arm reaches out in front
        rightArm.zRot = Mth.lerp(lie, rightArm.zRot, -0.30f);
        rightForearm.xRot = Mth.lerp(lie, rightForearm.xRot, -0.45f);
        leftArm.xRot = Mth.lerp(lie, leftArm.xRot, -1.00f);
        leftArm.zRot = Mth.lerp(lie, leftArm.zRot, 0.45f);
        leftForearm.xRot = Mth.lerp(lie, leftForearm.xRot, -0.70f);
    }

    /** Bells hang plumb off the crook and sway with phase-offset walk motion. */
    private void hangBells(float t, float w, float amount, float herd, float swing, float shake, float lie) {
        if (crook == null) return;
        // Runs after the crook is posed and cancels the whole pitch chain, crook included, so
        // bells hang plumb. root.zRot is part of the roll, which keeps them hanging while the rig
        // lies on its side.
        final float crookWorld = body.xRot + rightArm.xRot + rightForearm.xRot + crook.xRot;
        final float crookRoll = rightArm.zRot + crook.zRot + root.zRot;
        for (int i = 0; i < bells.length; i++) {
            final ModelPart bell = bells[i];
            final float walkSwing = Mth.sin(w * 2f + i * 0.9f) * 0.45f * amount + Mth.sin(t * 0.09f + i) * 0.07f;
            final float rattle = shake * (Mth.sin(t * 3.3f + i * 1.7f) * 0.55f);
            bell.xRot = -crookWorld + (walkSwing + rattle) * (1f - lie)
                    + swing * 0.35f * Mth.cos(i * 1.3f);   // conducting tilt
            bell.zRot = -crookRoll + (Mth.cos(w * 2f + i * 1.3f) * 0.30f * amount + rattle * 0.8f) * (1f - lie)
                    + swing * 0.55f;
        }
    }

    /** Robe: the panels and hem hands sway with the walk. */
    private void robe(float t, float w, float amount, float lie) {
        // Scaled by (1 - lie), so the walk swing is gone once fully lying.
        final float swing = Mth.cos(w) * amount * (1f - lie);   // no walk swing while lying
        if (panelFront != null) panelFront.xRot += -0.04f * amount - Math.abs(swing) * 0.14f
                + Mth.sin(t * 0.05f) * 0.015f - lie * 0.20f;
        if (panelBack != null) panelBack.xRot += 0.07f * amount + Math.abs(swing) * 0.10f + lie * 0.25f;
        if (panelRight != null) panelRight.zRot += swing * 0.06f + 0.03f * amount;
        if (panelLeft != null) panelLeft.zRot += swing * 0.06f - 0.03f * amount;
        for (int i = 0; i < hemHands.length; i++) {
            final ModelPart h = hemHands[i];
            h.xRot += Mth.sin(w * 2f + i * 0.7f) * 0.28f * amount + Mth.sin(t * 0.06f + i * 1.9f) * 0.06f + lie * 0.4f;
            h.zRot += Mth.cos(w * 2f + i * 1.1f) * 0.12f * amount;
        }
    }

    /** Faces breathe, tilt up by {@code up} and bob while conducting; the hood peak sways. */
    private void faces(float t, float up, boolean conducting) {
        for (int i = 0; i < faces.length; i++) {
            final ModelPart f = faces[i];
            final float breath = Mth.sin(t * 0.05f + i * 1.7f) * 0.04f;
            f.xScale = 1f + breath;
            f.yScale = 1f + breath;
            f.xRot -= up * 0.28f
                    + (conducting ? Mth.sin(t * 0.16f + i) * 0.05f : 0f);  // sing bob while conducting
        }
        if (peak != null) peak.xRot += Mth.sin(t * 0.03f) * 0.03f;
    }

    /** The carried lamb: sways with the walk, breathes, and counters the body lean. No-op when the
     *  model has no lamb; walk motion fades out while lying. */
    private void sleeper(float t, float w, float amount, float herd, float lie) {
        if (lamb == null) return;
        final float step = 1f - lie;            // walk motion fades as the body lies down
        final float breath = Mth.sin(t * 0.045f) * 0.03f;
        lamb.zRot += Mth.sin(w) * 0.04f * amount * step;            // lamb sways while walking
        if (lambTorso != null) {
            lambTorso.xRot += Mth.cos(w) * 0.10f * amount * step + Mth.sin(t * 0.03f) * 0.03f
                    - body.xRot * 0.5f * step;          // half-counters the body lean
            lambTorso.zRot += Mth.sin(w + 0.4f) * 0.06f * amount * step;
            lambTorso.zScale = 1f + breath;          // breathing via scale
            lambTorso.xScale = 1f + breath * 0.6f;
        }
        if (lambHead != null) {
            lambHead.xRot += Mth.sin(w + 1.1f) * 0.12f * amount * step;   // head bobs off-phase with the body
        }
        for (int i = 0; i < lambLegs.length; i++)
            lambLegs[i].xRot += Mth.sin(w + i * 0.5f) * 0.14f * amount * step - body.xRot * 0.6f * step
                    + Mth.sin(t * 0.04f + i) * 0.02f;          // sleeping twitch
        for (int i = 0; i < lambArms.length; i++) {
            lambArms[i].xRot += Mth.sin(w + 1.6f + i * 0.6f) * 0.20f * amount * step
                    + Mth.sin(t * 0.05f + i * 2f) * 0.03f;
            lambArms[i].zRot += Mth.cos(w + i) * 0.08f * amount * step;
        }
    }

    /** Fingers: the right hand folds around the grip, the left fingers curl or splay. */
    private void fingers(float t, float herd, float awake, byte action) {
        // the left hand clutches during actions 9 and 11
        final boolean clutch = action == 9 || action == 11;
        for (int i = 0; i < fingersRight.length; i++)
            fingersRight[i].xRot += -0.9f - i * 0.1f;                     // folded around the grip
        for (int i = 0; i < fingersLeft.length; i++) {
            final ModelPart f = fingersLeft[i];
            final float sway = Mth.sin(t * 0.06f + i * 1.3f) * 0.08f;
            f.xRot += herd * (0.95f + sway) + awake * (0.25f + i * 0.1f) + (clutch ? 0.9f : 0f);
            // (i - 1) centers the splay on finger 1. Finger 0 tilts -0.35 and finger 2 tilts +0.35
            // when fully awake, and a clutch cuts that to 30%.
            f.zRot += awake * (i - 1) * 0.35f * (clutch ? 0.3f : 1f);     // awake splay
        }
    }

    /** Spin angle about Y for the spinning action (7) at {@code a}; 0 otherwise or once finished. */
    public static float spinOf(byte action, float a) {
        if (action != 7) return 0f;
        final float go = smooth(Mth.clamp((a - 16f) / 8f, 0f, 1f));
        // Once the ease reaches 1, the angle would be a full 2π turn, which looks the same as 0.
        // Returning 0 there leaves no visible jump.
        return go >= 1f ? 0f : go * (float) (Math.PI * 2);
    }

    /** Position of the crook's end in model space under the current pose. */
    public Vec3 crookEnd() {
        final PoseStack ps = new PoseStack();
        root.translateAndRotate(ps);
        body.translateAndRotate(ps);
        rightArm.translateAndRotate(ps);
        rightForearm.translateAndRotate(ps);
        rightHand.translateAndRotate(ps);
        if (crook != null) crook.translateAndRotate(ps);
        if (hook != null) hook.translateAndRotate(ps);
        final Vector3f pp = ps.last().pose().transformPosition(0f, -0.05f, 0f, new Vector3f());
        return new Vec3(pp.x, pp.y, pp.z);
    }

    /**
     * Smoothstep, which expects x in [0,1], so every caller clamps first. For example,
     * smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float x) {
        return x * x * (3f - 2f * x);
    }

    /** Ease-out snap: fast start, soft settle. */
    private static float snap(float x) {
        // For example, snap(0.5) = 0.75, so three quarters of the move is done by halfway.
        return 1f - (1f - x) * (1f - x);
    }

    /**
     * Bell curve that is 1 at 0 and about 0.37 at ±1.
     */
    private static float bump(float x) {
        return (float) Math.exp(-x * x);
    }

    /** Deterministic [0,1] hash of a beat index, so a twitch is stable across frames and
     *  re-rolled per beat with no stored state. */
    private static float hash(float k) {
        // k is truncated to int before multiplying. Java int multiplication wraps on overflow, so
        // the mixing stays deterministic for any beat index.
        int n = (int) k * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        // Keeps 16 bits and divides by 65535, so both 0 and 1 can be returned.
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535f;
    }
}
