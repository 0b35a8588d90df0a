/*
 * Builds a mesh of body, head with jaw and bell, jointed arms ending in hands, and two-part legs,
 * then poses it each frame from the entity's state byte and its ticks in that state. setupAnim
 * resets every part to its baked pose, then pose picks a few scalar targets for the state (lean,
 * rise, head tilt, arm raise, splay, forearm bend, jaw opening, bell swell) and writes them onto
 * the parts. Some parts are assigned and others are added onto, so the reset must run first. Every
 * branch but the default one zeroes the walk amount. glowOf is a separate curve over the same
 * state timing, read by the renderer's glow layer.
 */
package com.pelnovex.binding.deep.kin.client;

import com.pelnovex.binding.deep.kin.KeenerEntity;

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

/** One model, posed from the entity's animation state and the ticks spent in it.
 *  State 0 is the breathing idle; states 1 to 6 are poses blended in by eased ramps. */
public class KeenerModel extends HierarchicalModel<KeenerEntity> {
    /**
     * Key for the layer built by createBodyLayer; the renderer passes it to bakeLayer to get the
     * root handed to the constructor.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "keener"), "main");

    private static final float LEAN = 0.7F;        // resting forward pitch of the body
    private static final float REST_ARM = -0.5F;   // resting arm angle

    /**
     * Looked up once by name in the constructor; the names and parent chain must match
     * createBodyLayer exactly.
     */
    private final ModelPart root, body, head, jaw, bell;
    /**
     * In every per-side array, index 0 is the left part and index 1 the right.
     */
    private final ModelPart[] arms = new ModelPart[2];
    private final ModelPart[] forearms = new ModelPart[2];
    private final ModelPart[] hands = new ModelPart[2];
    private final ModelPart[] legs = new ModelPart[2];
    private final ModelPart[] shins = new ModelPart[2];

    public KeenerModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.bell = head.getChild("bell");
        String[] sides = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            arms[i] = body.getChild(sides[i] + "_arm");
            forearms[i] = arms[i].getChild(sides[i] + "_forearm");
            hands[i] = forearms[i].getChild(sides[i] + "_hand");
            // Legs hang from root, not body, so the body's lean, bob and sway never move them.
            legs[i] = root.getChild(sides[i] + "_leg");
            shins[i] = legs[i].getChild(sides[i] + "_shin");
        }
    }

    /**
     * UV offsets are read against a 128 by 128 texture, set in the return below.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                // the chest
                .texOffs(0, 0).addBox(-8.0F, -16.0F, -6.0F, 16.0F, 16.0F, 12.0F)
                // the back
                .texOffs(0, 28).addBox(-6.5F, -18.0F, -2.0F, 13.0F, 4.0F, 9.0F)
                // the neck
                .texOffs(56, 43).addBox(-6.0F, -4.0F, -7.0F, 12.0F, 6.0F, 3.0F)
                // small plates along the top and shoulders
                .texOffs(86, 31).addBox(-5.0F, -19.0F, 1.0F, 3.0F, 1.0F, 3.0F)
                .texOffs(86, 35).addBox(2.0F, -19.0F, 3.0F, 2.0F, 1.0F, 2.0F)
                .texOffs(50, 36).addBox(-1.0F, -19.0F, 4.5F, 2.0F, 1.0F, 2.0F)
                .texOffs(86, 38).addBox(5.5F, -16.5F, -1.0F, 2.0F, 1.0F, 2.0F)
                .texOffs(50, 32).addBox(-7.5F, -16.5F, 0.0F, 2.0F, 1.0F, 3.0F)
                // two flat fins
                .texOffs(90, 18).addBox(-4.0F, -18.0F, 6.9F, 0.0F, 9.0F, 4.0F)
                .texOffs(56, 18).addBox(3.5F, -17.0F, 6.9F, 0.0F, 11.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 8.0F, LEAN, 0.0F, 0.0F));

        // The head's baked pitch is -LEAN under a body pitched +LEAN, so at rest the net head
        // pitch is 0; pose keeps this by setting head.xRot to -lean plus rock.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                // the skull
                .texOffs(62, 18).addBox(-3.5F, -4.0F, -6.0F, 7.0F, 6.0F, 7.0F)
                // the brow
                .texOffs(26, 61).addBox(-4.0F, -5.0F, -5.0F, 8.0F, 2.0F, 4.0F)
                // five upper teeth along the mouth
                .texOffs(124, 0).addBox(-2.9F, 2.0F, -5.8F, 0.8F, 1.2F, 0.8F)
                .texOffs(124, 0).addBox(-1.6F, 2.0F, -5.8F, 0.8F, 1.2F, 0.8F)
                .texOffs(124, 0).addBox(-0.3F, 2.0F, -5.8F, 0.8F, 1.2F, 0.8F)
                .texOffs(124, 0).addBox(1.0F, 2.0F, -5.8F, 0.8F, 1.2F, 0.8F)
                .texOffs(124, 0).addBox(2.3F, 2.0F, -5.8F, 0.8F, 1.2F, 0.8F),
                PartPose.offsetAndRotation(0.0F, -15.0F, -6.0F, -LEAN, 0.0F, 0.0F));

        // the jaw, tipped a hair open at rest
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                        .texOffs(62, 52).addBox(-3.5F, 0.0F, -6.5F, 7.0F, 2.0F, 6.5F)
                        // five lower teeth
                        .texOffs(124, 0).addBox(-2.6F, -1.0F, -6.2F, 0.8F, 1.2F, 0.8F)
                        .texOffs(124, 0).addBox(-1.3F, -1.0F, -6.2F, 0.8F, 1.2F, 0.8F)
                        .texOffs(124, 0).addBox(0.0F, -1.0F, -6.2F, 0.8F, 1.2F, 0.8F)
                        .texOffs(124, 0).addBox(1.3F, -1.0F, -6.2F, 0.8F, 1.2F, 0.8F)
                        .texOffs(124, 0).addBox(2.6F, -1.0F, -6.2F, 0.8F, 1.2F, 0.8F),
                PartPose.offsetAndRotation(0.0F, 2.0F, 0.0F, 0.05F, 0.0F, 0.0F));

        // The bell has no baked rotation; its boxes run downward from y 0 at the pivot, so pose's
        // scaling widens it outward and down from the head.
        head.addOrReplaceChild("bell", CubeListBuilder.create()
                .texOffs(50, 61).addBox(-3.0F, 0.0F, -3.0F, 6.0F, 1.0F, 5.0F)
                .texOffs(32, 52).addBox(-4.0F, 1.0F, -3.5F, 8.0F, 2.0F, 7.0F)
                .texOffs(0, 51).addBox(-4.5F, 3.0F, -4.0F, 9.0F, 2.0F, 7.0F)
                .texOffs(90, 60).addBox(-4.0F, 5.0F, -3.5F, 8.0F, 1.0F, 6.0F),
                PartPose.offset(0.0F, 3.5F, -2.0F));

        // long arms hung from the shoulders
        PartDefinition lArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(56, 0).addBox(-3.0F, -2.0F, -3.0F, 6.0F, 12.0F, 6.0F)
                .texOffs(116, 52).addBox(0.5F, -2.5F, -1.0F, 2.0F, 1.0F, 2.0F),
                PartPose.offsetAndRotation(9.0F, -13.0F, -1.0F, -1.2F, 0.0F, -0.12F));
        // The pivot sits at y 10, the lower end of the upper-arm box (y -2 to 10); pose adds its
        // forearm bend onto the baked 0.35.
        PartDefinition lFore = lArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                .texOffs(104, 0).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 10.0F, 5.0F)
                // a flat fin along the forearm
                .texOffs(98, 18).addBox(-0.01F, 1.0F, -2.5F, 0.0F, 8.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.35F, 0.0F, 0.0F));
        // The baked 0.15 equals the value pose lerps from when the arm is far from rest, and
        // equals flat at the rest pose.
        lFore.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(0, 41).addBox(-3.5F, 0.0F, -3.5F, 7.0F, 3.0F, 7.0F)
                        // three fingers
                        .texOffs(50, 28).addBox(-2.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F)
                        .texOffs(50, 28).addBox(-0.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F)
                        .texOffs(50, 28).addBox(1.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.15F, 0.0F, 0.0F));
        // Mirrors the left arm: x offset and zRot are negated.
        PartDefinition rArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(80, 0).addBox(-3.0F, -2.0F, -3.0F, 6.0F, 12.0F, 6.0F)
                .texOffs(116, 55).addBox(-2.5F, -2.5F, -1.0F, 2.0F, 1.0F, 2.0F),
                PartPose.offsetAndRotation(-9.0F, -13.0F, -1.0F, -1.2F, 0.0F, 0.12F));
        PartDefinition rFore = rArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                .texOffs(104, 15).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 10.0F, 5.0F)
                .texOffs(44, 28).addBox(0.01F, 1.0F, -2.5F, 0.0F, 8.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.35F, 0.0F, 0.0F));
        rFore.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(28, 41).addBox(-3.5F, 0.0F, -3.5F, 7.0F, 3.0F, 7.0F)
                        .texOffs(50, 28).addBox(-2.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F)
                        .texOffs(50, 28).addBox(-0.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F)
                        .texOffs(50, 28).addBox(1.5F, 1.0F, -4.6F, 1.0F, 2.0F, 1.2F),
                PartPose.offsetAndRotation(0.0F, 10.0F, 0.0F, 0.15F, 0.0F, 0.0F));

        // short, broad legs
        PartDefinition lLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(98, 30).addBox(-3.0F, 0.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.offset(4.5F, 12.0F, 9.0F));
        // Offset 6 is the bottom of the 6-unit upper-leg box.
        lLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                        .texOffs(86, 42).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 5.0F, 5.0F)
                        // the foot plate
                        .texOffs(90, 52).addBox(-3.0F, 5.0F, -4.5F, 6.0F, 1.0F, 7.0F),
                PartPose.offset(0.0F, 6.0F, 0.0F));
        PartDefinition rLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(62, 31).addBox(-3.0F, 0.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.offset(-4.5F, 12.0F, 9.0F));
        rLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                        .texOffs(106, 42).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 5.0F, 5.0F)
                        .texOffs(0, 60).addBox(-3.0F, 5.0F, -4.5F, 6.0F, 1.0F, 7.0F),
                PartPose.offset(0.0F, 6.0F, 0.0F));

        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(KeenerEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Needed because pose adds onto body.y, jaw.xRot and forearm xRot, and setupAnim adds onto
        // head.yRot; without the reset these would build up every frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // ageInTicks is tickCount plus the partial tick, so this recovers the fraction; ageInTicks
        // 100.4 at tickCount 100 gives 0.4.
        float partial = ageInTicks - entity.tickCount;
        // Adding id times 7 shifts the idle breathing phase per entity; ids 3 and 4 breathe 7
        // ticks apart.
        pose(entity.state(), entity.stateTicks(partial),
                ageInTicks + entity.getId() * 7.0F, limbSwing, limbSwingAmount);
        // the head follows the look target only while idle
        if (entity.state() == 0) {
            // Half the look yaw in radians, added after pose so it stacks on the reset head yaw;
            // 40 degrees gives about 0.35.
            head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.5F;
        }
    }

    /** Smoothstep of {@code t}, clamped to [0, 1]. */
    private static float ease(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Slope is zero at both ends, so ramps start and stop gently; t 0.25 gives 0.15625, t 0.5
        // gives 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /** Poses the whole model from (state, ticks within the state, age, walk position, walk amount).
     *  Every non-idle state suppresses the walk cycle. */
    public void pose(byte state, float t, float age, float walk, float amount) {
        // These defaults are the rest pose; each case overrides only what it changes. Rise is
        // subtracted from body.y, and raise is the arm pitch before the body's lean is removed.
        float lean = LEAN, rise = 0.0F, rock = 0.0F;
        float raise = REST_ARM, splay = 0.0F, stant = 0.0F, maw = 0.0F, bellow = 0.0F;
        // A walk amount of 1.3 is treated as 1.
        amount = Mth.clamp(amount, 0.0F, 1.0F);

        switch (state) {
            case 1 -> { // straightens up, arms raised high, mouth opening
                // Full pose at 16 ticks; at t 8 the ease is 0.5, so lean is halfway from 0.7 to
                // 0.12, about 0.41.
                float s = ease(t / 16.0F);
                lean = Mth.lerp(s, LEAN, 0.12F);
                rise = 3.0F * s;
                raise = Mth.lerp(s, REST_ARM, -3.0F);
                splay = -0.10F * s;
                stant = -0.60F * s;
                rock = -0.25F * s;
                maw = 0.30F * s;
                bellow = 0.12F * s;
                amount = 0.0F;
            }
            case 2 -> { // slams down from the raised pose, then eases back to rest
                // Settle reaches the slam within 2.5 ticks, the slam holds until tick 4, and
                // regard blends to rest by tick 12. The slam starts from state 1's end values for
                // lean, rise, raise, splay, stant, rock and maw. At t 8, settle is 1 and regard
                // 0.5, so lean is 0.9.
                float settle = ease(t / 2.5F), regard = ease((t - 4.0F) / 8.0F);
                lean = Mth.lerp(regard, Mth.lerp(settle, 0.12F, 1.1F), LEAN);
                rise = Mth.lerp(regard, Mth.lerp(settle, 3.0F, -1.0F), 0.0F);
                raise = Mth.lerp(regard, Mth.lerp(settle, -3.0F, -1.0F), REST_ARM);
                splay = Mth.lerp(regard, Mth.lerp(settle, -0.10F, 0.10F), 0.0F);
                stant = Mth.lerp(regard, Mth.lerp(settle, -0.60F, 0.0F), 0.0F);
                rock = Mth.lerp(regard, Mth.lerp(settle, -0.25F, 0.30F), 0.0F);
                maw = Mth.lerp(regard, 0.30F, 0.0F);
                amount = 0.0F;
            }
            // Ends after 24 ticks on the base values that case 4 oscillates around.
            case 3 -> { // slowly rises, head tipped up, arms spread, bell swelling
                float s = ease(t / 24.0F);
                lean = Mth.lerp(s, LEAN, 0.40F);
                rise = 1.5F * s;
                rock = -0.5F * s;
                raise = Mth.lerp(s, REST_ARM, -0.05F);
                splay = 0.45F * s;
                maw = 0.30F * s;
                bellow = 0.45F * s;
                amount = 0.0F;
            }
            case 4 -> { // holds the risen pose with a sway, head turning side to side
                lean = 0.40F + 0.03F * Mth.sin(t * 0.3F);
                rise = 1.5F;
                rock = -0.5F + 0.05F * Mth.sin(t * 0.21F);
                raise = -0.05F;
                splay = 0.45F + 0.04F * Mth.sin(t * 0.3F + 1.0F);
                maw = 0.30F + 0.06F * Mth.sin(t * 2.1F);
                bellow = 0.45F + 0.1F * Mth.sin(t * 0.9F);
                // Assigned outright here; setupAnim adds look yaw only in state 0, so this turn
                // stands. It swings 0.35 radians each way over about 70 ticks.
                head.yRot = 0.35F * Mth.sin(t * 0.09F);
                amount = 0.0F;
            }
            case 5 -> { // drops forward out of the risen pose, then recovers to rest
                // Bow reaches the forward drop in 4 ticks and rec returns to rest between ticks 5
                // and 14. Splay and maw multiply by 1 minus rec because their rest value is 0. The
                // bell deflates on its own 6-tick ramp.
                float bow = ease(t / 4.0F);
                float rec = ease((t - 5.0F) / 9.0F);
                lean = Mth.lerp(rec, Mth.lerp(bow, 0.40F, 1.00F), LEAN);
                rise = Mth.lerp(rec, Mth.lerp(bow, 1.5F, 0.0F), 0.0F);
                rock = Mth.lerp(rec, Mth.lerp(bow, -0.5F, 0.15F), 0.0F);
                raise = Mth.lerp(rec, Mth.lerp(bow, -0.05F, -1.1F), REST_ARM);
                splay = Mth.lerp(bow, 0.45F, -0.05F) * (1.0F - rec);
                maw = Mth.lerp(bow, 0.30F, 0.5F) * (1.0F - rec);
                bellow = Mth.lerp(ease(t / 6.0F), 0.45F, 0.0F);
                amount = 0.0F;
            }
            case 6 -> { // rises and opens up, shudders briefly at the peak, then sinks back
                // s climbs over ticks 0 to 12, holds at 1 until tick 16, then falls to 0 by tick
                // 40; at t 28, fold is 1 and hold 0.5, giving s 0.5.
                float fold = ease(t / 12.0F), hold = ease((t - 16.0F) / 24.0F);
                float s = fold * (1.0F - hold);
                lean = Mth.lerp(s, LEAN, 0.15F);
                rise = 2.5F * s;
                rock = -0.8F * s;
                raise = Mth.lerp(s, REST_ARM, 0.1F);
                splay = 0.60F * s;
                maw = 0.45F * s;
                bellow = 0.60F * s
                        + (t >= 12.0F && t < 16.0F ? 0.05F * Mth.sin((t - 12.0F) * 3.0F) : 0.0F);
                amount = 0.0F;
            }
            default -> { // idle: slow breathing in the bell and lean, the jaw working a little
                // One breath takes about 63 ticks. Maw stays between 0.01 and 0.07, so the jaw
                // only opens further from its baked 0.05.
                bellow = 0.03F * Mth.sin(age * 0.1F);
                lean += 0.02F * Mth.sin(age * 0.1F);
                maw = 0.04F + 0.03F * Mth.sin(age * 0.07F);
            }
        }

        // walk cycle, scaled by how fast the entity moves
        float gait = Mth.cos(walk * 0.55F) * amount;

        body.xRot = lean;
        // Model y grows downward, so rise is subtracted to lift the body. The bob uses the
        // absolute sine, peaking twice per gait cycle.
        body.y += -rise + Math.abs(Mth.sin(walk * 0.55F)) * 0.8F * amount; // bob with each step
        body.zRot = 0.06F * Mth.sin(walk * 0.55F) * amount;                // sway with each step

        // the head cancels the body's lean, then tilts by the pose's look
        head.xRot = -lean + rock;
        // Counter-rotating by 85 percent of rock leaves the bell tilted by only 15 percent of the
        // head's tilt.
        bell.xRot = -rock * 0.85F;
        // Each axis swells by a different share; bellow 0.45 gives x 1.45, z 1.495 and y 1.1125.
        float swell = 1.0F + bellow;
        bell.xScale = swell;
        bell.zScale = 1.0F + bellow * 1.1F;
        bell.yScale = 1.0F + bellow * 0.25F;
        jaw.xRot += maw;

        for (int i = 0; i < 2; i++) {
            // Side flips zRot so both arms splay outward; at splay 0 the left arm gets -0.12, its
            // baked value.
            float side = i == 0 ? 1.0F : -1.0F;
            // Each arm swings opposite its own leg, which uses the other sign of gait below.
            float swing = (i == 0 ? -gait : gait) * 0.55F;
            // Arms are children of the body, so subtracting lean keeps raise independent of body
            // pitch; at rest, -0.5 minus 0.7 gives the baked -1.2.
            arms[i].xRot = raise - lean + swing;
            arms[i].zRot = -side * (0.12F + splay);
            forearms[i].xRot += stant;
            // hand angle that keeps the palm flat when the arm is near its rest angle
            float flat = -(raise + swing + 0.35F + stant);
            // Equals 1 when raise is at REST_ARM and 0 once it is 0.6 or more away; state 3's end
            // raise of -0.05 is 0.45 away, giving 0.25.
            float onGround = Mth.clamp(1.0F - Math.abs(raise - REST_ARM) / 0.6F, 0.0F, 1.0F);
            // At rest (raise -0.5, no swing, stant 0), flat is -(-0.5 + 0.35) = 0.15, so the
            // resting hand matches its baked pose.
            hands[i].xRot = Mth.lerp(onGround, 0.15F, flat);
            legs[i].xRot = (i == 0 ? gait : -gait) * 0.8F;
            // The max clips to 0, so each shin bends only while its leg's gait term is negative.
            shins[i].xRot = Math.max(0.0F, i == 0 ? -gait : gait) * 0.5F;
        }
    }

    /** Glow strength for a state; the renderer uses it as the brightness of the glow layer. */
    public static float glowOf(byte state, float t) {
        // State 3 ramps to 0.6 over the pose's 24 ticks, and state 4 pulses between 0.5 and 1 in
        // step with the bell's sin(t * 0.9). State 5 fades from 1 over 8 ticks. State 6 rises over
        // 12 ticks, then falls over the next 20. States 0 to 2 and any other value give 0.
        return switch (state) {
            case 3 -> 0.6F * ease(t / 24.0F);
            case 4 -> 0.75F + 0.25F * Mth.sin(t * 0.9F);
            case 5 -> 1.0F - ease(t / 8.0F);
            case 6 -> t < 12.0F ? ease(t / 12.0F) : 1.0F - ease((t - 12.0F) / 20.0F);
            default -> 0.0F;
        };
    }
}
