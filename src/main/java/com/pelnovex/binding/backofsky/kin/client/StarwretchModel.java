/*
 * Builds and animates a hierarchical entity model for StarwretchEntity. createBodyLayer defines a
 * named part tree on a 64 by 64 texture, and the constructor looks the same names back up into
 * typed arrays, so a name changed in one place must change in the other. Each frame, setupAnim
 * resets every part to its rest pose, and then pose writes angles and offsets chosen by the
 * entity's state byte, state ticks and heat. The static heatColour and groupHeat helpers, together
 * with glowGroup and the CORE, LIMBS and ENDS indices, support drawing one colour group at a time
 * with its own heat colour.
 */
package com.pelnovex.binding.backofsky.kin.client;

import com.pelnovex.binding.backofsky.kin.StarwretchEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Model of the Starwretch: a forward-leaning body on two legs, two long
 * taloned arms hung from the shoulders, and a head crowned with a fan of
 * shards.
 *
 * The model also provides the heat colour ramp and per-group visibility
 * used by the glow passes.
 */
public class StarwretchModel extends HierarchicalModel<StarwretchEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "starwretch"), "main");

    /** Body lean, and its negation for the head. */
    private static final float LEAN  = 0.62f;
    /** Rest pitches of the thigh and the shin. */
    private static final float THIGH = -0.95f;
    /**
     * THIGH plus SHIN is 0.5, so at rest pose sets the foot pitch to -0.5, the same value addLeg
     * builds the foot with.
     */
    private static final float SHIN  =  1.45f;

    /**
     * These indices pick an exponent in PACE for groupHeat and the parts glowGroup keeps; a value
     * outside 0 to 2 makes groupHeat throw, while glowGroup hides every part for it unless it is
     * negative.
     */
    public static final int CORE  = 0;   // body and head
    public static final int LIMBS = 1;   // arms, forearms, legs, shins
    public static final int ENDS  = 2;   // hands, talons and feet

    /** Heat-ramp control points, dark cold to white hot. */
    private static final float[][] HEAT = {
            { 0.42f, 0.07f, 0.03f }, { 0.70f, 0.16f, 0.04f }, { 0.92f, 0.36f, 0.08f },
            { 1.00f, 0.62f, 0.22f }, { 1.00f, 0.88f, 0.58f }, { 1.00f, 0.99f, 0.95f } };

    /** Exponent applied to the heat per colour group; higher values warm
     *  later. */
    private static final float[] PACE = { 1.0f, 1.35f, 1.8f };

    /**
     * Kept for root(), the part HierarchicalModel renders through and collects all parts from.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    /**
     * Its length is the number of consecutive shardN children on the head, which is nine for
     * createBodyLayer's layer.
     */
    private final ModelPart[] shards;          // [0] long spine, the rest shorter
    /**
     * Side arrays use index 0 for the left parts and 1 for the right, matching the sides array in
     * the constructor.
     */
    private final ModelPart[] arms      = new ModelPart[2];
    private final ModelPart[] forearms  = new ModelPart[2];
    private final ModelPart[] hands     = new ModelPart[2];
    /**
     * Indexed [side][k]; talon k sits at x = 0.8k - 0.8 on the hand, so k = 1 is the middle one.
     */
    private final ModelPart[][] talons  = new ModelPart[2][3];
    private final ModelPart[][] tips    = new ModelPart[2][3];
    private final ModelPart[] legs      = new ModelPart[2];
    private final ModelPart[] shins     = new ModelPart[2];
    private final ModelPart[] feet      = new ModelPart[2];

    public StarwretchModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        // Probes shard0, shard1 and so on until a name is missing; a gap in the numbering ends the
        // count, so any shard past the gap is never animated or hidden.
        int n = 0;
        while (head.hasChild("shard" + n)) n++;
        this.shards = new ModelPart[n];
        for (int i = 0; i < n; i++) shards[i] = head.getChild("shard" + i);
        String[] sides = { "left", "right" };
        // Arms hang under body and legs under root, so body lean and sink reach the arms through
        // the hierarchy, but they reach the legs only through pose's own leg updates.
        for (int s = 0; s < 2; s++) {
            arms[s] = body.getChild(sides[s] + "_arm");
            forearms[s] = arms[s].getChild(sides[s] + "_forearm");
            hands[s] = forearms[s].getChild(sides[s] + "_hand");
            for (int k = 0; k < 3; k++) {
                talons[s][k] = hands[s].getChild(sides[s] + "_talon" + k);
                tips[s][k] = talons[s][k].getChild(sides[s] + "_talon" + k + "_tip");
            }
            legs[s] = root.getChild(sides[s] + "_leg");
            shins[s] = legs[s].getChild(sides[s] + "_shin");
            feet[s] = shins[s].getChild(sides[s] + "_foot");
        }
    }

    /**
     * Body and legs are both placed at y 10, z 2.5, so the thighs pivot at the hull's own pivot
     * point.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Leaning hull.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0f, -11.0f, -3.0f, 8.0f, 11.0f, 6.0f)
                // belly slab
                .texOffs(0, 17).addBox(-3.0f, -1.0f, -2.5f, 6.0f, 3.0f, 5.0f)
                // shoulders
                .texOffs(22, 17).addBox(-3.5f, -12.5f, -0.5f, 7.0f, 4.0f, 4.0f)
                // back spines
                .texOffs(28, 25).addBox(-0.7f, -13.5f, 2.0f, 1.4f, 2.6f, 1.8f)
                .texOffs(36, 25).addBox(-0.6f, -9.5f, 2.8f, 1.2f, 2.2f, 1.6f)
                .texOffs(38, 13).addBox(-0.5f, -5.8f, 2.8f, 1.0f, 1.8f, 1.4f),
                PartPose.offsetAndRotation(0.0f, 10.0f, 2.5f, LEAN, 0.0f, 0.0f));

        // Head, pitched back against the body lean.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(44, 20).addBox(-2.0f, -2.6f, -2.0f, 4.0f, 3.0f, 4.0f)
                .texOffs(56, 28).addBox(-1.0f, -3.5f, -1.0f, 2.0f, 2.0f, 2.0f),
                PartPose.offsetAndRotation(0.0f, -10.5f, -2.5f, -LEAN, 0.0f, 0.0f));

        // Shards fanned out from one point on top of the head.
        head.addOrReplaceChild("shard0", CubeListBuilder.create()
                .texOffs(44, 11).addBox(-0.6f, -6.5f, -0.6f, 1.2f, 6.5f, 1.2f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.10f, 0.0f, 0.0f));
        // Every shard pivots at the same point 2.2 above the head origin and differs only in size,
        // texture and tilt, so the fan comes from the rotations alone.
        head.addOrReplaceChild("shard1", CubeListBuilder.create()
                .texOffs(52, 11).addBox(-0.5f, -5.0f, -0.5f, 1.0f, 5.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.05f, 0.0f, 0.55f));
        head.addOrReplaceChild("shard2", CubeListBuilder.create()
                .texOffs(56, 11).addBox(-0.5f, -5.0f, -0.5f, 1.0f, 5.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.05f, 0.0f, -0.55f));
        head.addOrReplaceChild("shard3", CubeListBuilder.create()
                .texOffs(60, 11).addBox(-0.45f, -4.4f, -0.45f, 0.9f, 4.4f, 0.9f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.60f, 0.0f, 0.05f));
        head.addOrReplaceChild("shard4", CubeListBuilder.create()
                .texOffs(60, 17).addBox(-0.5f, -4.8f, -0.5f, 1.0f, 4.8f, 1.0f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, -0.55f, 0.0f, 0.0f));
        head.addOrReplaceChild("shard5", CubeListBuilder.create()
                .texOffs(60, 23).addBox(-0.4f, -3.6f, -0.4f, 0.8f, 3.6f, 0.8f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.40f, 0.0f, 1.00f));
        head.addOrReplaceChild("shard6", CubeListBuilder.create()
                .texOffs(44, 27).addBox(-0.4f, -3.5f, -0.4f, 0.8f, 3.5f, 0.8f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, 0.35f, 0.0f, -1.00f));
        head.addOrReplaceChild("shard7", CubeListBuilder.create()
                .texOffs(48, 27).addBox(-0.35f, -3.2f, -0.35f, 0.7f, 3.2f, 0.7f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, -0.70f, 0.0f, 0.85f));
        head.addOrReplaceChild("shard8", CubeListBuilder.create()
                .texOffs(52, 27).addBox(-0.35f, -3.3f, -0.35f, 0.7f, 3.3f, 0.7f),
                PartPose.offsetAndRotation(0.0f, -2.2f, 0.0f, -0.65f, 0.0f, -0.85f));

        // Arms: upper arm, forearm, hand and three two-segment talons.
        addArm(body, "left",  4.6f, -0.12f);
        // The right arm mirrors the left: the x offset and roll change sign, and pose later
        // rebuilds these rolls as -side * spread with spread 0.12.
        addArm(body, "right", -4.6f, 0.12f);

        // Legs: thigh, shin and foot.
        addLeg(root, "left", 2.6f);
        addLeg(root, "right", -2.6f);

        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Each child's y offset is close to or equal to its parent box's length (10.2 into the 11-long
     * arm, 11 into the forearm, 2.9 into the 3-long talon), so every joint sits at the end of the
     * segment above it.
     */
    private static void addArm(PartDefinition body, String p, float px, float outRot) {
        PartDefinition arm = body.addOrReplaceChild(p + "_arm", CubeListBuilder.create()
                .texOffs(28, 0).addBox(-1.0f, -0.8f, -1.0f, 2.0f, 11.0f, 2.0f)
                // shoulder cuff
                .texOffs(0, 25).addBox(-1.6f, -1.6f, -1.5f, 3.2f, 2.6f, 3.0f),
                PartPose.offsetAndRotation(px, -9.5f, -0.5f, -0.97f, 0.0f, outRot));
        PartDefinition forearm = arm.addOrReplaceChild(p + "_forearm", CubeListBuilder.create()
                .texOffs(36, 0).addBox(-0.8f, 0.0f, -0.8f, 1.6f, 11.0f, 1.6f),
                PartPose.offsetAndRotation(0.0f, 10.2f, 0.0f, -0.35f, 0.0f, 0.0f));
        PartDefinition hand = forearm.addOrReplaceChild(p + "_hand", CubeListBuilder.create()
                .texOffs(28, 13).addBox(-1.2f, 0.0f, -1.0f, 2.4f, 1.5f, 2.0f),
                PartPose.offsetAndRotation(0.0f, 11.0f, 0.0f, 0.2f, 0.0f, 0.0f));
        for (int k = 0; k < 3; k++) {
            // fan gives -0.12, 0 and 0.12 for k = 0, 1, 2, the same rolls pose computes from (k -
            // 1) * 0.12 when claw is 0.
            float fan = (k - 1) * 0.12f;
            PartDefinition talon = hand.addOrReplaceChild(p + "_talon" + k, CubeListBuilder.create()
                    .texOffs(28, 30).addBox(-0.35f, 0.0f, -0.35f, 0.7f, 3.0f, 0.7f),
                    PartPose.offsetAndRotation(0.8f * k - 0.8f, 1.3f, -0.3f, -0.35f, 0.0f, fan));
            talon.addOrReplaceChild(p + "_talon" + k + "_tip", CubeListBuilder.create()
                    .texOffs(32, 30).addBox(-0.25f, 0.0f, -0.25f, 0.5f, 2.2f, 0.5f),
                    PartPose.offsetAndRotation(0.0f, 2.9f, 0.0f, -0.75f, 0.0f, 0.0f));
        }
    }

    /**
     * The shin and foot start 8 and 9 units down, the lengths of the thigh and shin boxes.
     */
    private static void addLeg(PartDefinition root, String p, float px) {
        PartDefinition leg = root.addOrReplaceChild(p + "_leg", CubeListBuilder.create()
                .texOffs(44, 0).addBox(-1.3f, 0.0f, -1.3f, 2.6f, 8.0f, 2.6f),
                PartPose.offsetAndRotation(px, 10.0f, 2.5f, THIGH, 0.0f, 0.0f));
        PartDefinition shin = leg.addOrReplaceChild(p + "_shin", CubeListBuilder.create()
                .texOffs(56, 0).addBox(-0.9f, 0.0f, -0.9f, 1.8f, 9.0f, 1.8f),
                PartPose.offsetAndRotation(0.0f, 8.0f, 0.0f, SHIN, 0.0f, 0.0f));
        shin.addOrReplaceChild(p + "_foot", CubeListBuilder.create()
                .texOffs(14, 25).addBox(-1.3f, -0.5f, -3.2f, 2.6f, 1.2f, 4.0f)
                // two toes
                .texOffs(52, 17).addBox(-1.1f, -0.2f, -4.6f, 0.6f, 0.8f, 1.6f)
                .texOffs(52, 17).addBox(0.5f, -0.2f, -4.6f, 0.6f, 0.8f, 1.6f),
                PartPose.offsetAndRotation(0.0f, 9.0f, 0.0f, -0.5f, 0.0f, 0.0f));
    }

    /** Writes the heat ramp colour at h (clamped to 0..1) into out. */
    public static void heatColour(float h, float[] out) {
        // Scales h onto the five segments between the six control points: h = 0.5 gives x = 2.5, i
        // = 2, f = 0.5, so the result is halfway between the third and fourth points, about (0.96,
        // 0.49, 0.15).
        float x = Mth.clamp(h, 0.0f, 1.0f) * (HEAT.length - 1);
        // At h = 1 the cast gives 5; capping i at 4 keeps HEAT[i + 1] in range, and f becomes 1,
        // so the last point is returned exactly.
        int i = Math.min(HEAT.length - 2, (int) x);
        float f = x - i;
        // out needs at least three entries; only the first three are written.
        for (int c = 0; c < 3; c++) out[c] = Mth.lerp(f, HEAT[i][c], HEAT[i + 1][c]);
    }

    /** How warm the given colour group reads at a given heat. */
    public static float groupHeat(float heat, int group) {
        // At heat 0 and 1 all groups agree, and in between larger exponents lag: heat 0.5 gives
        // 0.5 for CORE, about 0.39 for LIMBS and about 0.29 for ENDS.
        return (float) Math.pow(Mth.clamp(heat, 0.0f, 1.0f), PACE[group]);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(StarwretchEntity wretch, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // pose adds to body and leg y and to shard pitch, and this method then adds to the head
        // angles, so without this reset those values would build up every frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // The fraction of ageInTicks beyond tickCount is passed on, so state ticks and heat are
        // interpolated between ticks.
        float partialTick = ageInTicks - wretch.tickCount;
        // Adding id * 7 to the age shifts every sine phase, so separate entities do not breathe or
        // twitch in step.
        pose(wretch.state(), wretch.stateTicks(partialTick), ageInTicks + wretch.getId() * 7.0f,
                limbSwing, limbSwingAmount, wretch.heat(partialTick));
        if (wretch.state() == 2) {
            // Head follows the look direction only in this state.
            head.yRot += Mth.clamp(netHeadYaw, -50.0f, 50.0f) * Mth.DEG_TO_RAD * 0.6f;
            head.xRot += headPitch * Mth.DEG_TO_RAD * 0.3f;
        }
    }

    /**
     * Smoothstep on a clamped input: 0.25 maps to 0.15625, 0.5 to 0.5, and anything past 1 stays
     * at 1, so each timed pose holds its end values once t passes its duration.
     */
    private static float ease(float s) {
        s = Mth.clamp(s, 0.0f, 1.0f);
        return s * s * (3.0f - 2.0f * s);
    }

    /**
     * Starts from rest values, lets the state override some of them, then writes them to the
     * parts; t is ticks spent in the state and age drives the periodic motions. Every listed state
     * sets amount to 0, which removes the walk wave from the legs.
     */
    public void pose(byte state, float t, float age, float walk, float amount, float heat) {
        amount = Mth.clamp(amount, 0.0f, 1.0f);
        float lean = LEAN;
        float sink = 0.0f;
        float reach = -0.35f;     // arm pitch, relative to the world
        float spread = 0.12f;
        float elbow = -0.35f;     // forearm pitch
        float claw = 0.0f;        // + flex in, - spread
        float look = 0.0f;        // head pitch offset
        float fold = 0.0f;        // leg fold (knee bend)
        float legsBack = 0.0f;

        // Heat adds an irregular jitter that grows with its square.
        float jitter = heat * heat;
        // Because jitter is heat squared, twitch is 0 at heat 0 and a quarter of its full size at
        // heat 0.5.
        float twitch = jitter * (0.06f * Mth.sin(age * 1.7f) * Mth.sin(age * 0.53f)
                + 0.04f * Mth.sin(age * 2.9f + 1.0f));
        // Heat also raises the breathing frequency, from 0.05 to 0.11 radians per tick of age.
        float breathe = Mth.sin(age * Mth.lerp(heat, 0.05f, 0.11f));

        switch (state) {
            case 1 -> {
                // Rises from a deep crouch into the rest stance.
                float k = ease(t / 24.0f);
                lean = Mth.lerp(k, 1.35f, LEAN);
                sink = Mth.lerp(k, 7.0f, 0.0f);
                reach = Mth.lerp(k, -1.45f, -0.35f);
                elbow = Mth.lerp(k, -0.10f, -0.35f);
                spread = Mth.lerp(k, 0.35f, 0.12f);
                claw = Mth.lerp(k, 0.6f, 0.0f);
                look = Mth.lerp(k, -0.5f, 0.0f);
                fold = Mth.lerp(k, 1.0f, 0.0f);
                amount = 0.0f;
            }
            case 3 -> {
                // Leans further in, arms raised forward and spread.
                float k = ease(t / 12.0f);
                lean = Mth.lerp(k, LEAN, 0.95f);
                sink = 3.0f * k;
                reach = Mth.lerp(k, -0.35f, 0.75f);
                spread = Mth.lerp(k, 0.12f, 0.45f);
                elbow = Mth.lerp(k, -0.35f, -0.90f);
                claw = 0.7f * k;
                look = -0.35f * k;
                fold = 0.55f * k;
                lean += 0.02f * k * Mth.sin(age * 3.3f);
                amount = 0.0f;
            }
            case 4 -> {
                // Lunges forward, arms swept back, legs drawn back.
                float k = ease(t / 4.0f);
                // State 4 starts from the values state 3 ends on (lean 0.95, reach 0.75, spread
                // 0.45, elbow -0.90), so moving from state 3 to state 4 causes no jump in these
                // angles.
                lean = Mth.lerp(k, 0.95f, 1.4f);
                reach = Mth.lerp(k, 0.75f, -1.85f);
                spread = Mth.lerp(k, 0.45f, 0.30f);
                elbow = Mth.lerp(k, -0.90f, -0.15f);
                // claw is fixed at 0.9 from the first tick, while sink and fold keep their rest
                // value 0.
                claw = 0.9f;
                look = -0.7f * k;
                // At a full lunge, legsBack raises the thigh by 1.2 radians and bends the shin
                // back by 1.1.
                legsBack = k;
                amount = 0.0f;
            }
            case 5 -> {
                // Straightens up and winds the arms far back.
                float k = ease(t / 20.0f);
                lean = Mth.lerp(k, LEAN, 0.05f);
                // State 6 starts from these end values (lean 0.05, reach -2.95, spread -0.12,
                // elbow -0.75).
                reach = Mth.lerp(k, -0.35f, -2.95f);
                spread = Mth.lerp(k, 0.12f, -0.12f);
                elbow = Mth.lerp(k, -0.35f, -0.75f);
                claw = -0.5f * k;
                look = Mth.lerp(k, 0.0f, -0.45f);
                sink = -1.5f * k;
                lean += 0.025f * k * Mth.sin(age * 1.4f);
                amount = 0.0f;
            }
            case 6 -> {
                // Swings forward over two ticks, then eases back to rest
                // from tick 4 over eight ticks.
                float go = ease(t / 2.0f);
                // back stays 0 until tick 4 and reaches 1 at tick 12; t = 3 gives go 1 and back 0
                // (lean 1.2), and t = 8 gives back 0.5 and lean about 0.91.
                float back = ease((t - 4.0f) / 8.0f);
                lean = Mth.lerp(back, Mth.lerp(go, 0.05f, 1.2f), LEAN);
                reach = Mth.lerp(back, Mth.lerp(go, -2.95f, -0.55f), -0.35f);
                spread = Mth.lerp(back, Mth.lerp(go, -0.12f, 0.20f), 0.12f);
                elbow = Mth.lerp(back, Mth.lerp(go, -0.75f, -0.10f), -0.35f);
                claw = Mth.lerp(back, 0.3f, 0.0f);
                sink = Mth.lerp(back, 3.0f * go, 0.0f);
                fold = Mth.lerp(back, 0.5f * go, 0.0f);
                amount = 0.0f;
            }
            default -> {
                // Rest stance: breathing, walk-driven lean and heat jitter.
                lean = LEAN + 0.04f * breathe + 0.08f * amount;
                look = twitch * 2.0f - 0.10f * amount;
                claw = 0.15f * jitter * Mth.sin(age * 2.3f);
                sink = 0.4f * breathe;
            }
        }

        // Body leans forward; the head cancels the lean.
        body.xRot = lean;
        // Adds to the rest y of 10 restored by the reset, so a positive sink moves the body down.
        body.y += sink;
        body.zRot = (1.0f - heat) * 0.04f * Mth.sin(age * 0.07f) + twitch * 0.5f;
        // The head is a child of body, so subtracting lean keeps the head level in the world
        // before look and twitch are added.
        head.xRot = -lean + look + twitch;
        head.zRot = twitch * 1.3f;

        // Each shard flutters at its own rate with the heat.
        for (int i = 0; i < shards.length; i++) {
            // Each shard gets frequency 2.1 + 0.37i and phase i on top of its rest tilt, so no two
            // shards flutter in step.
            shards[i].xRot += jitter * 0.05f * Mth.sin(age * (2.1f + i * 0.37f) + i);
        }

        for (int s = 0; s < 2; s++) {
            float side = (s == 0) ? 1.0f : -1.0f;
            // Arms swing with the walk only in state 2.
            float armSwing = (state == 2)
                    ? 0.35f * Mth.cos(walk * 0.55f + (s == 0 ? Mth.PI : 0.0f)) * amount : 0.0f;
            // Subtracting lean makes reach relative to the world: at rest, -0.35 minus 0.62 gives
            // -0.97, the pitch addArm builds in. The left arm's swing has the same phase as the
            // right leg's wave.
            arms[s].xRot = reach - lean + armSwing;
            // At rest this gives -0.12 for left and 0.12 for right, addArm's rolls, plus a small
            // breathing sway.
            arms[s].zRot = -side * spread + side * 0.03f * breathe;
            forearms[s].xRot = elbow;
            hands[s].xRot = 0.2f - claw * 0.2f;
            for (int k = 0; k < 3; k++) {
                // Only the middle talon, k = 1, takes the twitch.
                talons[s][k].xRot = -0.35f - 0.3f * claw + (k == 1 ? twitch : 0.0f);
                // A positive claw widens the fan: claw 0.9 gives plus or minus 0.435, against 0.12
                // at rest. A negative claw leaves the fan alone and instead bends the tips, so
                // claw -0.5 sets them to -1.0.
                talons[s][k].zRot = (k - 1) * (0.12f + 0.35f * Math.max(0.0f, claw));
                tips[s][k].xRot = -0.75f - 0.5f * Math.max(0.0f, -claw);
            }
            float wave = Mth.cos(walk * 0.55f + (s == 0 ? 0.0f : Mth.PI)) * amount;
            // Walk wave, knee fold and lunge draw-back; the foot stays level.
            legs[s].xRot = THIGH - 0.50f * fold + wave * 0.6f + 1.2f * legsBack;
            // The shin bends further only while wave is negative, so the extra knee bend comes on
            // one half of each stride.
            shins[s].xRot = SHIN + 0.70f * fold + Math.max(0.0f, -wave) * 0.5f - 1.1f * legsBack;
            // Thigh, shin and foot are chained, so their pitches add up; negating the sum keeps
            // the foot level, and at rest this gives -0.5, as in addLeg.
            feet[s].xRot = -(legs[s].xRot + shins[s].xRot);
            // Legs hang from root, not from body, so they need sink added separately to stay at
            // the hip.
            legs[s].y += sink;
        }
    }

    /**
     * Hides every part outside the given colour group; a negative group
     * shows all parts. The shards are drawn only when all parts are shown.
     */
    public void glowGroup(int group) {
        // skipDraw suppresses only a part's own boxes while its children still render, so every
        // part in each chain gets its own flag.
        boolean all = group < 0;
        body.skipDraw = !all && group != CORE;
        head.skipDraw = !all && group != CORE;
        // Any non-negative group hides the shards, CORE included.
        for (ModelPart part : shards) part.skipDraw = !all;
        for (int s = 0; s < 2; s++) {
            arms[s].skipDraw     = !all && group != LIMBS;
            forearms[s].skipDraw = !all && group != LIMBS;
            legs[s].skipDraw     = !all && group != LIMBS;
            shins[s].skipDraw    = !all && group != LIMBS;
            hands[s].skipDraw    = !all && group != ENDS;
            feet[s].skipDraw     = !all && group != ENDS;
            for (int k = 0; k < 3; k++) {
                talons[s][k].skipDraw = !all && group != ENDS;
                tips[s][k].skipDraw   = !all && group != ENDS;
            }
        }
    }
}
