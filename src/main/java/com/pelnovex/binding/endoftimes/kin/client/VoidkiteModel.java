package com.pelnovex.binding.endoftimes.kin.client;

import com.pelnovex.binding.endoftimes.kin.VoidkiteEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The kite: a body with a toothed head and jaw, two two-part wings, and a three-part tail.
 * <ul>
 *   <li>Resting, the wings sweep with the beat, the tail sways and the jaw breathes.</li>
 *   <li>Actions are time-animations ({@link #pose}) blended on top of the resting motion rather than replacing it.</li>
 *   <li>Dying, the wings droop and the tail and jaw fall open.</li>
 * </ul>
 */
public class VoidkiteModel extends HierarchicalModel<VoidkiteEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "voidkite"), "main");

    private final ModelPart root;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;

    private final ModelPart rightWing;
    private final ModelPart rightTip;
    private final ModelPart leftWing;
    private final ModelPart leftTip;

    private final ModelPart tail;
    private final ModelPart tailMid;
    private final ModelPart tailEnd;

    /**
     * These names must match the ones given in createBodyLayer, or the lookup fails here.
     */
    public VoidkiteModel(ModelPart root) {
        this.root = root;

        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");

        this.rightWing = body.getChild("right_wing");
        this.rightTip = rightWing.getChild("right_wing_tip");
        this.leftWing = body.getChild("left_wing");
        this.leftTip = leftWing.getChild("left_wing_tip");

        this.tail = body.getChild("tail");
        this.tailMid = tail.getChild("tail_mid");
        this.tailEnd = tailMid.getChild("tail_end");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Offsets are in pixels, with y pointing down. The body box spans z -6 to 6, and the head
        // and tail hang from its two faces.
        PartDefinition body = root.addOrReplaceChild(
                "body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5F, -1.5F, -6F, 5F, 3F, 12F)
                        .texOffs(106, 0).addBox(-1.5F, -2.5F, -4F, 3F, 1F, 8F),
                PartPose.offset(0F, 19.2F, 0F)
        );

        // The head sits at z -6, the body's front face. Each tooth is a one-pixel cube shrunk 0.28
        // on every side, leaving about 0.44 pixels.
        PartDefinition head = body.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(0, 24).addBox(-3F, -1.5F, -4F, 6F, 1.5F, 4F)
                        .texOffs(60, 24).addBox(-2.5F, -2.1F, -3.2F, 1F, 0.6F, 1F)
                        .texOffs(64, 24).addBox(-1.17F, -2.1F, -2.8F, 1F, 0.6F, 1F)
                        .texOffs(68, 24).addBox(0.16F, -2.1F, -2.8F, 1F, 0.6F, 1F)
                        .texOffs(72, 24).addBox(1.49F, -2.1F, -3.2F, 1F, 0.6F, 1F)
                        .texOffs(76, 24).addBox(-2.7F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F))
                        .texOffs(80, 24).addBox(-1.6F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F))
                        .texOffs(84, 24).addBox(-0.5F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F))
                        .texOffs(88, 24).addBox(0.6F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F))
                        .texOffs(92, 24).addBox(1.7F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F))
                        .texOffs(96, 24).addBox(2.8F, 0F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.28F)),
                PartPose.offset(0F, 0F, -6F)
        );

        // The jaw hinges at the head's origin and rests 0.08 rad open, which resetPose restores
        // every frame.
        head.addOrReplaceChild(
                "jaw",
                CubeListBuilder.create()
                        .texOffs(20, 24).addBox(-3F, 0F, -4F, 6F, 1F, 4F)
                        .texOffs(100, 24).addBox(-2.2F, -1F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.30F))
                        .texOffs(104, 24).addBox(-1.1F, -1F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.30F))
                        .texOffs(108, 24).addBox(0F, -1F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.30F))
                        .texOffs(112, 24).addBox(1.1F, -1F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.30F))
                        .texOffs(116, 24).addBox(2.2F, -1F, -3.9F, 1F, 1F, 1F, new CubeDeformation(-0.30F)),
                PartPose.offsetAndRotation(0F, 0F, 0F, 0.08F, 0F, 0F)
        );

        // The wing root sits on the body's side at x -2.5, and the tip hangs from the wing box's
        // far end at x -8. The left wing mirrors this with x and yRot negated.
        PartDefinition rightWing = body.addOrReplaceChild(
                "right_wing",
                CubeListBuilder.create()
                        .texOffs(34, 0).addBox(-8F, -0.5F, -1F, 8F, 1F, 10F),
                PartPose.offsetAndRotation(-2.5F, -0.5F, -3F, 0F, 0.14F, 0F)
        );
        rightWing.addOrReplaceChild(
                "right_wing_tip",
                CubeListBuilder.create()
                        .texOffs(52, 15).addBox(-10F, -0.5F, 0F, 10F, 1F, 5F, new CubeDeformation(-0.05F)),
                PartPose.offsetAndRotation(-8F, 0F, -0.5F, 0F, 0.50F, 0F)
        );

        PartDefinition leftWing = body.addOrReplaceChild(
                "left_wing",
                CubeListBuilder.create()
                        .texOffs(70, 0).addBox(0F, -0.5F, -1F, 8F, 1F, 10F),
                PartPose.offsetAndRotation(2.5F, -0.5F, -3F, 0F, -0.14F, 0F)
        );
        leftWing.addOrReplaceChild(
                "left_wing_tip",
                CubeListBuilder.create()
                        .texOffs(82, 15).addBox(0F, -0.5F, 0F, 10F, 1F, 5F, new CubeDeformation(-0.05F)),
                PartPose.offsetAndRotation(8F, 0F, -0.5F, 0F, -0.50F, 0F)
        );

        // Each tail segment is offset by the previous box's length of 8, so the three chain end to
        // end.
        PartDefinition tail = body.addOrReplaceChild(
                "tail",
                CubeListBuilder.create()
                        .texOffs(0, 15).addBox(-0.5F, -0.5F, 0F, 1F, 1F, 8F),
                PartPose.offset(0F, 0F, 6F)
        );
        PartDefinition tailMid = tail.addOrReplaceChild(
                "tail_mid",
                CubeListBuilder.create()
                        .texOffs(18, 15).addBox(-0.5F, -0.5F, 0F, 1F, 1F, 8F, new CubeDeformation(-0.1F)),
                PartPose.offset(0F, 0F, 8F)
        );
        tailMid.addOrReplaceChild(
                "tail_end",
                CubeListBuilder.create()
                        .texOffs(36, 15).addBox(-0.5F, -0.5F, 0F, 1F, 1F, 7F, new CubeDeformation(-0.2F))
                        .texOffs(40, 24).addBox(-2.6F, -0.5F, 4F, 2F, 1F, 3F, new CubeDeformation(-0.2F))
                        .texOffs(50, 24).addBox(0.6F, -0.5F, 4F, 2F, 1F, 3F, new CubeDeformation(-0.2F)),
                PartPose.offset(0F, 0F, 8F)
        );

        // These texture dimensions must match the skin and the texOffs used above.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(VoidkiteEntity kite, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch) {
        // The partial tick is recovered as the fraction ageInTicks carries past tickCount.
        float partialTick = ageInTicks - kite.tickCount;
        // Dying runs from 0 to 1 over 14 ticks and then holds. For example, a deathTime of 7 gives
        // 0.5.
        float dying = kite.deathTime > 0 ? Math.min(1F, (kite.deathTime + partialTick) / 14F) : 0F;

        // Scaling the id offsets the clock, so kites side by side do not move in step.
        pose(ageInTicks + (kite.getId() * 11F), kite.beat(partialTick), kite.action(), kite.actionTime(partialTick), dying);
    }

    /**
     * The pose proper. {@code action} and {@code t} (its ticks) choose the motion to blend in, {@code beat} how hard
     * the wings are worked, and {@code dying} how far the death has progressed; {@code age} is the phased clock every
     * motion draws from, so the creatures never move in lockstep.
     */
    public void pose(float age, float beat, byte action, float t, float dying) {
        // Every motion below adds to the rotations, so they must start from the rest pose each
        // frame, or they would pile up across frames.
        root.getAllParts().forEach(ModelPart::resetPose);

        // The resting motion, present in all of the behaviours: the wings sweep, harder with the beat, and the tail sways.
        wave(rightWing, rightTip, -1F, age, beat);
        wave(leftWing, leftTip, +1F, age, beat);

        // The three segments share one frequency but lag in phase and grow in amplitude, so the
        // sway travels down the tail.
        tail.yRot  += Mth.sin(age * 0.09F) * 0.12F;
        tailMid.yRot += Mth.sin(age * 0.09F - 0.8F) * 0.18F;
        tailEnd.yRot += Mth.sin(age * 0.09F - 1.6F) * 0.24F;

        // The 0.05 offset keeps the tail pitched between 0 and 0.1 rad, never above level.
        tail.xRot  += 0.05F + Mth.sin(age * 0.07F) * 0.05F;
        tailMid.xRot += Mth.sin(age * 0.07F - 0.9F) * 0.07F;
        tailEnd.xRot += Mth.sin(age * 0.07F - 1.8F) * 0.09F;

        jaw.xRot += 0.04F + Mth.sin(age * 0.11F) * 0.03F;

        body.y += Mth.sin(age * 0.08F) * 0.40F;

        switch (action) {
            // Wings close forward around the jaw over 20 ticks.
            case 1 -> cup(ease(Math.min(1F, t / 20F)), age);
            case 2 -> {
                // Held closed, the wings quivering and the jaw a little wider.
                cup(1F, age);

                rightWing.zRot += Mth.sin(age * 1.7F) * 0.05F;
                leftWing.zRot  -= Mth.sin(age * 1.7F) * 0.05F;

                jaw.xRot += 0.2F;
            }
            case 3 -> {
                // Snapping shut over 2 ticks: the cup releases, the jaw closes and the wings swing back.
                float shut = ease(Math.min(1F, t / 2F));

                cup(1F - shut, age);
                jaw.xRot -= 0.08F * shut;

                // Action 4 starts from this same 0.2 swing at t 0, so the wings do not jump when
                // it follows.
                rightWing.yRot += 0.2F * shut;
                leftWing.yRot  -= 0.2F * shut;
            }
            case 4 -> {
                // The swept-back wings return to rest over 12 ticks.
                float back = 1F - ease(Math.min(1F, t / 12F));

                rightWing.yRot += 0.2F * back;
                leftWing.yRot  -= 0.2F * back;
            }
            case 5 -> {
                // Thrashing: jaw wide, wings, tips and tail flailing out of phase.
                jaw.xRot += 0.5F;

                rightWing.zRot += Mth.sin(age * 1.3F) * 0.6F;
                // The left wing is 1.1 rad out of phase with the right, so the flailing is not
                // symmetric.
                leftWing.zRot  -= Mth.sin(age * 1.3F + 1.1F) * 0.6F;
                rightTip.zRot  += Mth.sin(age * 1.9F) * 0.5F;
                leftTip.zRot   -= Mth.sin(age * 1.9F + 0.7F) * 0.5F;

                tail.yRot += Mth.sin(age * 1.1F) * 0.5F;
                tailMid.yRot += Mth.sin(age * 1.1F - 0.8F) * 0.6F;
            }
            default -> {}
        }

        // Dying: the wings and tips droop and the tail and jaw fall, growing over the first 14 ticks of death.
        if (dying > 0F) {
            rightWing.zRot -= 0.9F * dying;
            leftWing.zRot  += 0.9F * dying;
            rightTip.zRot  -= 0.7F * dying;
            leftTip.zRot   += 0.7F * dying;
            tail.xRot += 0.5F * dying;
            jaw.xRot  += 0.4F * dying;
        }
    }

    private static void wave(ModelPart wing, ModelPart tip, float side, float age, float beat) {
        // The rate runs from 0.16 at beat 0 to 0.30 at beat 1, and the wing's amplitude from 0.10
        // to 0.38 rad. The tip lags the wing by 0.9 rad.
        float rate = 0.16F + 0.14F * beat;

        // The side sign, -1 for right and +1 for left, mirrors the sweep across the body.
        wing.zRot -= side * Mth.sin(age * rate) * (0.10F + 0.28F * beat);
        tip.zRot -= side * Mth.sin(age * rate - 0.9F) * (0.18F + 0.36F * beat);
    }

    /**
     * The wings folded forward around the mouth, scaled by {@code f}: the jaw dropped, the wings swung in and down at their
     * roots, the tips turned in as well, and the body pitched with a slight shiver.
     */
    private void cup(float f, float age) {
        jaw.xRot += 0.9F * f;

        rightWing.yRot -= 0.55F * f;
        leftWing.yRot += 0.55F * f;

        rightWing.zRot += 0.35F * f;
        leftWing.zRot -= 0.35F * f;

        rightTip.zRot += 0.5F * f;
        leftTip.zRot -= 0.5F * f;
        rightTip.yRot -= 0.3F * f;
        leftTip.yRot += 0.3F * f;

        body.xRot -= 0.25F * f;

        body.zRot += Mth.sin(age * 2.1F) * 0.03F * f;
        tail.xRot += 0.2F * f;
    }

    private static float ease(float x) {
        // This is smoothstep: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        // Callers clamp to at most 1.
        return x * x * (3F - 2F * x);
    }
}
