/*
 * Defines and animates the broodtree model. createBodyLayer builds a mesh on a 128x128 texture
 * with a body carrying a trunk (with knot, maw and hinged jaw), four small mouths and two legs
 * jointed thigh, shin, cannon and hoof. The constructor looks up parts by the same child names, so
 * the names in both places must stay in step. Each frame setupAnim resets every part to its baked
 * pose and then adds walk, bob, sway, breathing, mouth swelling and jaw motion, plus either the
 * death pose or the current action. flare and act share action timings built from the easing
 * helpers bell and smooth, and body() and trunk() let the renderer follow the trunk's frame.
 */
package com.pelnovex.binding.outer.client;

import com.pelnovex.binding.outer.YoungEntity;
import com.pelnovex.binding.outer.YoungMotion;

import java.util.EnumSet;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The broodtree: a two-legged body carrying an upright trunk with a hinged maw, and four small mouths on the body.
 */
public class YoungModel extends HierarchicalModel<YoungEntity> {

    /**
     * Key the renderer uses to bake this layer; the same location must be registered together with
     * createBodyLayer.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "broodtree"), "main");

    /**
     * Must match the mouth0 to mouth3 children defined in createBodyLayer, because a larger value
     * makes the constructor ask for a child the layer never defines.
     */
    private static final int MOUTH_COUNT = 4;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart trunk;
    private final ModelPart maw;
    private final ModelPart mawJaw;
    private final ModelPart[] mouths = new ModelPart[MOUTH_COUNT];
    /**
     * The same index means the same side in all three arrays, and the walk loop starts leg 1 half
     * a cycle behind leg 0.
     */
    private final ModelPart[] thighs = new ModelPart[2]; // [0] right leg, [1] left leg
    private final ModelPart[] shins = new ModelPart[2];
    private final ModelPart[] cannons = new ModelPart[2];

    /**
     * The lookups follow the hierarchy (jaw under maw, maw under trunk, trunk under body, shin
     * under thigh). The knot and hooves are not kept, so they only move with their parents.
     */
    public YoungModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.trunk = body.getChild("trunk");
        this.maw = trunk.getChild("maw");
        this.mawJaw = maw.getChild("maw_jaw");
        for (int i = 0; i < MOUTH_COUNT; i++) {
            mouths[i] = body.getChild("mouth" + i);
        }
        // This order makes index 0 the right side, which is the leg that action 3 raises.
        String[] side = { "right", "left" };
        for (int i = 0; i < 2; i++) {
            thighs[i] = body.getChild(side[i] + "_leg");
            shins[i] = thighs[i].getChild(side[i] + "_shin");
            cannons[i] = shins[i].getChild(side[i] + "_cannon");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(36, 0).addBox(-8.0F, -7.0F, -5.5F, 16.0F, 9.0F, 11.0F)
                        .texOffs(36, 49).addBox(-6.0F, 2.0F, -4.5F, 12.0F, 2.0F, 8.0F),
                PartPose.offset(0.0F, -1.0F, 1.5F));

        // The trunk rises from the top of the body, tipped slightly forward; the knot caps its top.
        PartDefinition trunk = body.addOrReplaceChild("trunk",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -24.0F, -4.0F, 10.0F, 24.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, -7.0F, -1.0F, -0.0600F, 0.0F, 0.0F));
        // The trunk box spans y from -24 to 0, so offsetting the knot by -24 seats it on the
        // trunk's top face.
        trunk.addOrReplaceChild("knot",
                CubeListBuilder.create()
                        .texOffs(76, 49).addBox(-4.0F, -3.0F, -3.5F, 8.0F, 3.0F, 7.0F),
                PartPose.offset(0.0F, -24.0F, 0.0F));

        // The maw: upper lip with side cheeks and single-faced inner planes; the jaw hinges below it.
        PartDefinition maw = trunk.addOrReplaceChild("maw",
                CubeListBuilder.create()
                        .texOffs(0, 50).addBox(-4.5F, -3.0F, -3.5F, 9.0F, 3.0F, 4.0F)
                        .texOffs(58, 40).addBox(-5.0F, -1.5F, -3.2F, 1.0F, 4.0F, 3.0F)
                        .texOffs(26, 50).addBox(4.0F, -1.5F, -3.2F, 1.0F, 4.0F, 3.0F)
                        .texOffs(58, 47).addBox(-3.5F, 0.0F, -3.0F, 7.0F, 2.0F, 0.0F, EnumSet.of(Direction.NORTH))
                        .texOffs(42, 59).addBox(-3.5F, -1.0F, 0.0F, 7.0F, 5.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                PartPose.offsetAndRotation(0.0F, -5.1003F, -6.8181F, 0.05F, 0.0F, 0.0F));
        // The jaw pivots at the maw origin with a 0.1 rad rest tilt. setupAnim adds its drift to
        // this base after the reset.
        maw.addOrReplaceChild("maw_jaw",
                CubeListBuilder.create()
                        .texOffs(0, 57).addBox(-4.5F, 0.0F, -3.5F, 9.0F, 3.0F, 4.0F)
                        .texOffs(0, 64).addBox(-3.5F, -2.0F, -3.0F, 7.0F, 2.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1F, 0.0F, 0.0F));

        // Four small mouths set into the body.
        body.addOrReplaceChild("mouth0",
                CubeListBuilder.create().texOffs(56, 59).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 2.0F),
                PartPose.offsetAndRotation(5.5F, -3.0F, -7.0F, 0.0F, 0.5F, 0.0F));
        body.addOrReplaceChild("mouth1",
                CubeListBuilder.create().texOffs(66, 59).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 2.0F),
                PartPose.offsetAndRotation(-6.0F, -4.0F, -6.0F, 0.0F, -0.6F, 0.0F));
        body.addOrReplaceChild("mouth2",
                CubeListBuilder.create().texOffs(76, 59).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 2.0F),
                PartPose.offset(0.0F, -2.0F, -7.5F));
        // At x 7 with a yaw of 1.9 rad, this mouth faces out of the body's side instead of forward
        // like the others.
        body.addOrReplaceChild("mouth3",
                CubeListBuilder.create().texOffs(86, 59).addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 2.0F),
                PartPose.offsetAndRotation(7.0F, -2.0F, 1.5F, 0.0F, 1.9F, 0.0F));

        // Legs: thigh -> shin -> cannon -> hoof, each joint bent in the idle pose; the left side mirrors the right.
        PartDefinition rightLeg = body.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(90, 0).addBox(-4.5F, 0.0F, -4.5F, 9.0F, 11.0F, 9.0F)
                        .texOffs(72, 20).addBox(-4.5F, 4.0F, -4.5F, 9.0F, 9.0F, 9.0F, new CubeDeformation(0.7F)),
                PartPose.offsetAndRotation(-6.0F, -1.0F, 0.0F, -0.4033F, 0.0F, 0.0950F));
        PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin",
                CubeListBuilder.create()
                        .texOffs(108, 20).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 9.0F, 5.0F, new CubeDeformation(0.2F)),
                PartPose.offsetAndRotation(0.0F, 11.4673F, 0.0F, 1.1455F, 0.0F, -0.1697F));
        PartDefinition rightCannon = rightShin.addOrReplaceChild("right_cannon",
                CubeListBuilder.create()
                        .texOffs(72, 38).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 7.0F, 4.0F)
                        .texOffs(106, 57).addBox(-2.0F, 3.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.6F)),
                PartPose.offsetAndRotation(0.0F, 8.8459F, 0.0F, -1.2888F, 0.0F, 0.0470F));
        rightCannon.addOrReplaceChild("right_hoof",
                CubeListBuilder.create()
                        .texOffs(36, 40).addBox(-2.5F, 0.0F, -3.5F, 5.0F, 3.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.5481F, 0.0701F, 0.0739F));
        // Mirroring negates the x offset and the y and z rotations, while x rotations and joint
        // offsets stay the same, so the walk's xRot changes act the same on both legs.
        PartDefinition leftLeg = body.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(36, 20).addBox(-4.5F, 0.0F, -4.5F, 9.0F, 11.0F, 9.0F)
                        .texOffs(0, 32).addBox(-4.5F, 4.0F, -4.5F, 9.0F, 9.0F, 9.0F, new CubeDeformation(0.7F)), // mirrors right_leg.
                PartPose.offsetAndRotation(6.0F, -1.0F, 0.0F, -0.4033F, 0.0F, -0.0950F));
        PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin",
                CubeListBuilder.create()
                        .texOffs(108, 34).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 9.0F, 5.0F, new CubeDeformation(0.2F)), // mirrors right_shin.
                PartPose.offsetAndRotation(0.0F, 11.4673F, 0.0F, 1.1455F, 0.0F, 0.1697F));
        PartDefinition leftCannon = leftShin.addOrReplaceChild("left_cannon",
                CubeListBuilder.create()
                        .texOffs(88, 38).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 7.0F, 4.0F)
                        .texOffs(26, 59).addBox(-2.0F, 3.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.6F)), // mirrors right_cannon.
                PartPose.offsetAndRotation(0.0F, 8.8459F, 0.0F, -1.2888F, 0.0F, -0.0470F));
        leftCannon.addOrReplaceChild("left_hoof",
                CubeListBuilder.create()
                        .texOffs(106, 48).addBox(-2.5F, 0.0F, -3.5F, 5.0F, 3.0F, 6.0F), // mirrors right_hoof.
                PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.5481F, -0.0701F, -0.0739F));

        // Every texOffs must fit inside 128x128. For example, the left shin at (108, 34) with a
        // 5x9x5 box uses u up to 108 + 2*(5+5) = 128 and v up to 34 + 5 + 9 = 48.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * Package-private so the renderer can apply body then trunk transforms; read them only after
     * setupAnim has posed the parts.
     */
    ModelPart body() {
        return body;
    }

    ModelPart trunk() {
        return trunk;
    }

    @Override
    public void setupAnim(YoungEntity young, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Restores the baked pose first so the += and -= steps below do not build up from frame to
        // frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        float age = ageInTicks; // tickCount + partial tick
        // Capped at 1 so fast movement cannot overdrive the stride. A standstill gives 0, which
        // switches off every walk term.
        float walk = Math.min(1.0F, limbSwingAmount);

        // Walk cycle: the two legs run half a stride apart; the lifting leg folds at shin and cannon.
        float step = limbSwing * 0.45F;
        for (int leg = 0; leg < 2; leg++) {
            // Leg 1 is offset by pi so the legs alternate: when leg 0's phase is pi/2, leg 1's is
            // 3pi/2.
            float phase = step + (leg == 0 ? 0.0F : (float) Math.PI);
            // Keeps only the positive half of the sine, so a leg folds only during its lifting
            // half. At phase 3pi/2 push is 0 and the cos term is 0 too, leaving that leg at rest.
            float push = Math.max(0.0F, Mth.sin(phase));
            // The swing plus a forward pull while lifting. At phase pi/2 with walk 1, the thigh
            // gets -0.25, the shin +0.5 and the cannon -0.3.
            thighs[leg].xRot += Mth.cos(phase) * 0.40F * walk - push * 0.25F * walk;
            shins[leg].xRot += push * 0.5F * walk;
            cannons[leg].xRot -= push * 0.30F * walk;
        }

        // The body bobs twice per stride.
        body.y -= Math.abs(Mth.sin(step)) * 1.2F * walk;

        // The trunk sways with the stride plus a slow idle drift.
        trunk.zRot += Mth.sin(step) * 0.07F * walk + Mth.sin(age * 0.031F) * 0.025F;
        // A slow pitch drift that runs even at a standstill. Its rate differs from the roll
        // drift's 0.031, so the two never line up in a repeating pattern.
        trunk.xRot += Mth.sin(age * 0.047F) * 0.02F;

        // Breathing.
        trunk.xScale = trunk.zScale = 1.0F + 0.025F * Mth.sin(age * 0.09F);

        // The small mouths gape out of phase with each other.
        for (int i = 0; i < MOUTH_COUNT; i++) {
            // An offset of i*1.7 rad staggers the mouths. Clamping at 0 holds each mouth at 0.85
            // scale for half its cycle and peaks at 0.85 + 0.35 = 1.2.
            float swell = Math.max(0.0F, Mth.sin(age * 0.13F + i * 1.7F));
            mouths[i].xScale = mouths[i].yScale = 0.85F + 0.35F * swell;
        }

        // Idle jaw motion; the action or the death pose adds to it.
        float drift = 0.10F + 0.06F * Mth.sin(age * 0.07F);

        // Death: the trunk rears back and the jaw drops.
        if (young.deathTime > 0) {
            // Ramps from 0 to 1 over the first 20 death ticks. At deathTime 10, k is 0.5, so the
            // trunk rears 0.175 rad and the jaw opens 0.3 further.
            float k = Math.min(1.0F, young.deathTime / 20.0F);
            trunk.xRot += 0.35F * k;
            drift += 0.6F * k;
        } else {
            // Runs only while alive. It may also pose the trunk, legs and body before returning
            // the jaw's extra opening.
            drift += act(young, age);
        }

        // The final jaw angle is the 0.1 rest tilt plus drift. Idle drift alone ranges from 0.04
        // to 0.16.
        mawJaw.xRot += drift;
    }

    /** How strongly the current action flares the trunk's ropes. */
    static float flare(YoungEntity young, float partialTick) {
        // Uses the same curves and timings as act's cases 1, 2 and 6, so the ropes flare in step
        // with the trunk pose; all other actions give 0.
        float t = young.actionTime(partialTick);
        return switch (young.action()) {
        case 1 -> 0.6F * (1.0F - YoungMotion.risen(t));
        case 2 -> bell(t, 0.0F, 8.0F, 30.0F, 40.0F);
        case 6 -> bell(t, 0.0F, 20.0F, 32.0F, 40.0F);
        default -> 0.0F;
        };
    }

    /** Poses the body for the current action and returns how far it opens the jaw. */
    private float act(YoungEntity young, float age) {
        // setupAnim receives only ageInTicks, so the partial tick is recovered by subtracting the
        // whole tick count.
        float t = young.actionTime(age - young.tickCount); // age - tickCount is the partial tick
        return switch (young.action()) {
        // Each term is scaled by 1 - risen(t), the same factor the renderer uses for sinking, so
        // the wobble and jaw fade as the body comes up.
        case 1 -> {
            float rise = 1.0F - YoungMotion.risen(t);
            trunk.zRot += Mth.sin(t * 0.6F) * 0.18F * rise;
            trunk.xRot += Mth.sin(t * 0.45F + 1.0F) * 0.12F * rise;
            yield 0.5F * rise;
        }
        case 2 -> {
            // r holds at 1 from tick 8 to 30. The chatter term is scaled by r as well, so it
            // vanishes at both ends.
            float r = bell(t, 0.0F, 8.0F, 30.0F, 40.0F);
            trunk.xRot += 0.35F * r;
            yield 0.95F * r + Mth.sin(t * 1.3F) * 0.08F * r;
        }
        case 3 -> {
            // Raise the right leg, then stamp it down and recover.
            float crouch = t < 16.0F ? smooth(t / 16.0F) : (t < 20.0F ? 1.0F - smooth((t - 16.0F) / 4.0F) : 0.0F);
            float upright = t >= 20.0F ? 1.0F - smooth((t - 20.0F) / 16.0F) : 0.0F;
            // Only the right leg (index 0) is raised. The thigh lifts, the shin folds and the
            // cannon tucks in proportion.
            thighs[0].xRot -= 1.05F * crouch;
            shins[0].xRot += 1.1F * crouch;
            cannons[0].xRot -= 0.5F * crouch;
            trunk.xRot += 0.3F * crouch - 0.18F * upright;
            body.y -= 2.0F * crouch;
            yield 0.4F * crouch + 0.3F * upright;
        }
        case 4 -> {
            // With holdStart equal to holdEnd, the windup peaks only at tick 8 and is gone by 17.
            // The second bell pitches the trunk forward between ticks 8 and 28.
            float windup = bell(t, 0.0F, 8.0F, 8.0F, 17.0F);
            trunk.yRot -= 0.3F * windup;
            trunk.xRot -= 0.12F * bell(t, 8.0F, 13.0F, 15.0F, 28.0F);
            // bell already returns 0 outside 13 to 92, so the range test only skips the call. When
            // not holding, the jaw stays shut.
            float conv = young.isHolding() && t > 13.0F && t < 92.0F
                    ? bell(t, 13.0F, 28.0F, 88.0F, 92.0F) : 0.0F;
            // While holding, the jaw works open and shut.
            yield conv > 0.0F ? conv * (0.5F + 0.45F * Math.abs(Mth.sin((t - 28.0F) * (float) Math.PI / 14.0F)))
                    : 0.0F;
        }
        case 5 -> {
            // Rises over 12 ticks and falls over 4. Past tick 16, smooth clamps to 1, so brace is
            // 0 and only the backward kick is left, fading over 10 ticks.
            float brace = t < 12.0F ? smooth(t / 12.0F) : 1.0F - smooth((t - 12.0F) / 4.0F);
            trunk.xRot += 0.14F * brace - (t >= 12.0F ? 0.2F * (1.0F - smooth((t - 12.0F) / 10.0F)) : 0.0F);
            yield 0.7F * bell(t, 0.0F, 12.0F, 13.0F, 22.0F);
        }
        case 6 -> {
            // Holds from tick 20 to 32 and ends by 40. The thighs splay by equal and opposite z
            // angles.
            float arch = bell(t, 0.0F, 20.0F, 32.0F, 40.0F);
            trunk.xRot += 0.45F * arch;
            thighs[0].zRot += 0.15F * arch;
            thighs[1].zRot -= 0.15F * arch;
            yield 0.9F * arch;
        }
        // Action 0, and any number not listed, poses nothing and leaves the jaw at its idle drift.
        default -> 0.0F;
        };
    }

    /** Eases from 0 to 1 between {@code in} and {@code holdStart}, holds until {@code holdEnd}, eases back to 0 at {@code out}. */
    private static float bell(float t, float in, float holdStart, float holdEnd, float out) {
        // Returns 0 at both ends. Equal in and holdStart, or equal holdEnd and out, never divide
        // by zero, because those branches cannot be reached. For example, bell(35, 0, 8, 30, 40)
        // gives 1 - smooth(0.5) = 0.5.
        if (t <= in || t >= out) {
            return 0.0F;
        }
        return t < holdStart ? smooth((t - in) / (holdStart - in))
                : (t <= holdEnd ? 1.0F : 1.0F - smooth((t - holdEnd) / (out - holdEnd)));
    }

    /** Smoothstep on the clamped input: {@code f²(3-2f)}. */
    private static float smooth(float f) {
        // Clamping pins out-of-range inputs to the end values. For example, smooth(0.25) = 0.0625
        // * 2.5 = 0.15625 and smooth(0.5) = 0.5.
        f = Mth.clamp(f, 0.0F, 1.0F);
        return f * f * (3.0F - 2.0F * f);
    }
}
