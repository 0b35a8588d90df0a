/*
 * Builds and animates a hound mesh whose snout points along -Z. createBodyLayer defines the part
 * tree on a 64x64 texture: body, waist, hips and a three-part tail, neck, head, jaw and tongue,
 * and four leg chains ending in flat claw planes. The constructor looks those parts up by the same
 * names, so the two must stay in step. setupAnim first resets every part to its baked pose and
 * then adds offsets, so each frame depends only on its inputs and the entity's state. While the
 * entity reports framed, walk, age and head angles come from its frame accessors instead of the
 * arguments.
 */
package com.pelnovex.binding.outer.client;

import com.pelnovex.binding.outer.HoundEntity;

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
 * The hound's body. The snout is built along local -Z. While the hound is framed, the
 * animation reads the entity's frame values; otherwise it uses the usual client values.
 */
public class HoundModel extends HierarchicalModel<HoundEntity> {
    /**
     * HoundRenderer passes this key to bakeLayer, and the constructor expects the part names that
     * createBodyLayer produces.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "anglehound"), "main");
    /**
     * The order fixes the array indices: 0 and 1 are front legs hung on body, 2 and 3 are hind
     * legs hung on hips. Indices 0 and 3 form one diagonal pair and 1 and 2 the other, which
     * setupAnim's phase choice relies on.
     */
    private static final String[] LEGS = {"right_front", "left_front", "right_hind", "left_hind"};

    private final ModelPart root, body, waist, hips, neck, head, jaw, tongue, tongueTip;
    private final ModelPart tail, tail2, tail3;
    /**
     * These three arrays are indexed in LEGS order, so legs[i], shins[i] and feet[i] are one limb.
     */
    private final ModelPart[] legs = new ModelPart[4];
    private final ModelPart[] shins = new ModelPart[4];
    private final ModelPart[] feet = new ModelPart[4];

    public HoundModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        waist = body.getChild("waist");
        hips = waist.getChild("hips");
        neck = body.getChild("neck");
        head = neck.getChild("head");
        jaw = head.getChild("jaw");
        tongue = jaw.getChild("tongue");
        tongueTip = tongue.getChild("tongue_tip");
        tail = hips.getChild("tail");
        tail2 = tail.getChild("tail2");
        tail3 = tail2.getChild("tail3");
        for (int i = 0; i < 4; i++) {
            // Front legs hang on body and hind legs on hips, matching where createBodyLayer
            // attaches them. A wrong host makes getChild fail.
            ModelPart host = i < 2 ? body : hips;
            legs[i] = host.getChild(LEGS[i] + "_leg");
            shins[i] = legs[i].getChild(LEGS[i] + "_shin");
            feet[i] = shins[i].getChild(LEGS[i] + "_foot");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body pivot sits 12 units down from the model origin, and setupAnim lowers body.y
        // from there for the walking bob.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.5F, -3.0F, -6.0F, 5.0F, 6.0F, 6.0F)
                .texOffs(50, 30).addBox(-1.0F, 3.0F, -5.0F, 2.0F, 1.0F, 4.0F)
                .texOffs(18, 12).addBox(-0.5F, -4.0F, -5.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(18, 14).addBox(-0.5F, -4.0F, -3.0F, 1.0F, 1.0F, 1.0F)
                .texOffs(18, 16).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 1.0F, 1.0F),
                PartPose.offset(0.0F, 12.0F, 0.0F));

        // The waist is a child of body and the hips are a child of waist, so scaling the waist for
        // breathing carries the hips, hind legs and tail with it.
        PartDefinition waist = body.addOrReplaceChild("waist", CubeListBuilder.create()
                .texOffs(46, 16).addBox(-1.5F, -2.0F, 0.0F, 3.0F, 3.0F, 4.0F)
                .texOffs(60, 16).addBox(-0.5F, -3.0F, 1.5F, 1.0F, 1.0F, 1.0F),
                PartPose.offset(0.0F, -0.5F, 0.0F));
        PartDefinition hips = waist.addOrReplaceChild("hips", CubeListBuilder.create()
                .texOffs(46, 8).addBox(-2.0F, -2.5F, 0.0F, 4.0F, 4.0F, 4.0F)
                .texOffs(60, 18).addBox(-0.5F, -3.5F, 1.5F, 1.0F, 1.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 4.0F));

        // The tail hangs off the hips in three segments, each a little thinner than the last.
        PartDefinition tail = hips.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(14, 26).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.10F)),
                PartPose.offsetAndRotation(0.0F, -1.5F, 3.5F, -0.55F, 0.0F, 0.0F));
        // Each tail segment is offset along Z by the length of its parent's box (5), so it starts
        // at the parent's tip. tail3 bends back up by +0.75 rad after two downward bends.
        PartDefinition tail2 = tail.addOrReplaceChild("tail2", CubeListBuilder.create()
                .texOffs(26, 26).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.20F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, -0.5F, 0.0F, 0.0F));
        tail2.addOrReplaceChild("tail3", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(-0.28F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, 0.75F, 0.0F, 0.0F));

        // Each limb is a chain of leg, shin, foot and a flat claw plane.
        PartDefinition rightHindLeg = hips.addOrReplaceChild("right_hind_leg", CubeListBuilder.create()
                .texOffs(40, 23).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offsetAndRotation(-1.800F, 0.0F, 2.500F, -0.3799F, 0.0000F, 2.6869F));
        // Each limb child is offset along Y by roughly its parent's box height: shin at 5.3935
        // below a 5-tall leg, foot at 10.3441 below a 10-tall shin, and claws at 7, the foot's
        // height.
        PartDefinition rightHindShin = rightHindLeg.addOrReplaceChild("right_hind_shin", CubeListBuilder.create()
            .texOffs(22, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.20F)),
            PartPose.offsetAndRotation(0.0000F, 5.3935F, 0.0000F, 0.1757F, 0.0000F, -2.6451F));
        PartDefinition rightHindFoot = rightHindShin.addOrReplaceChild("right_hind_foot", CubeListBuilder.create()
            .texOffs(22, 11).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(0.15F)),
            PartPose.offsetAndRotation(0.0000F, 10.3441F, 0.0000F, -0.8372F, 0.0000F, -0.0701F));
        // The claws box has zero height and only its DOWN face, so it draws as a single flat quad.
        rightHindFoot.addOrReplaceChild("right_hind_claws", CubeListBuilder.create()
            .texOffs(20, 32).addBox(-1.5F, 0.0F, -3.5F, 3.0F, 0.0F, 4.0F, EnumSet.of(Direction.DOWN)),
            PartPose.offsetAndRotation(0.0000F, 7.0000F, 0.0000F, 0.3231F, 0.1200F, 0.0925F));

        // The left limbs mirror the right: X offsets are negated and the Y and Z rotations flip
        // sign, while the X rotations stay the same.
        PartDefinition leftHindLeg = hips.addOrReplaceChild("left_hind_leg", CubeListBuilder.create()
                .texOffs(48, 23).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F),
                PartPose.offsetAndRotation(1.800F, 0.0F, 2.500F, -0.3799F, 0.0000F, -2.6869F));
        PartDefinition leftHindShin = leftHindLeg.addOrReplaceChild("left_hind_shin", CubeListBuilder.create()
            .texOffs(26, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 10.0F, 1.0F, new CubeDeformation(0.20F)),
            PartPose.offsetAndRotation(0.0000F, 5.3935F, 0.0000F, 0.1757F, 0.0000F, 2.6451F));
        PartDefinition leftHindFoot = leftHindShin.addOrReplaceChild("left_hind_foot", CubeListBuilder.create()
            .texOffs(26, 11).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(0.15F)),
            PartPose.offsetAndRotation(0.0000F, 10.3441F, 0.0000F, -0.8372F, 0.0000F, 0.0701F));
        leftHindFoot.addOrReplaceChild("left_hind_claws", CubeListBuilder.create()
            .texOffs(50, 35).addBox(-1.5F, 0.0F, -3.5F, 3.0F, 0.0F, 4.0F, EnumSet.of(Direction.DOWN)),
            PartPose.offsetAndRotation(0.0000F, 7.0000F, 0.0000F, 0.3231F, -0.1200F, -0.0925F));

        // The neck is anchored at the body's front face (z = -6), and its box runs to z = -4,
        // where the head is attached.
        PartDefinition neck = body.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(38, 30).addBox(-1.0F, -1.0F, -4.0F, 2.0F, 2.0F, 4.0F)
                .texOffs(40, 19).addBox(-0.5F, -2.0F, -4.0F, 1.0F, 1.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -0.5F, -6.0F, 0.32F, 0.0F, 0.0F));
        // The muzzle box reaches z = -8, making the head the frontmost part. The zero-width lip
        // planes and the front plane each keep only one face.
        PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 26).addBox(-2.0F, -2.5F, -2.5F, 4.0F, 3.0F, 3.0F)
                .texOffs(46, 0).addBox(-1.5F, -1.5F, -8.0F, 3.0F, 2.0F, 6.0F)
                .texOffs(30, 18).addBox(-1.4F, 0.5F, -7.5F, 0.0F, 2.0F, 5.0F, EnumSet.of(Direction.WEST))
                .texOffs(0, 19).addBox(1.4F, 0.5F, -7.5F, 0.0F, 2.0F, 5.0F, EnumSet.of(Direction.WEST))
                .texOffs(40, 17).addBox(-1.5F, 0.5F, -7.9F, 3.0F, 2.0F, 0.0F, EnumSet.of(Direction.NORTH)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -4.0F, -0.18F, 0.0F, 0.0F));
        PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(0, 12).addBox(-1.5F, 0.0F, -6.5F, 3.0F, 1.0F, 6.0F)
                .texOffs(10, 19).addBox(-1.1F, -2.0F, -6.0F, 0.0F, 2.0F, 5.0F, EnumSet.of(Direction.WEST))
                .texOffs(20, 19).addBox(1.1F, -2.0F, -6.0F, 0.0F, 2.0F, 5.0F, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(0.0F, 0.5F, -1.5F, 0.22F, 0.0F, 0.0F));
        // The tongue sits near the front of the jaw, and its tip is chained 4 units further along
        // -Z, the tongue's own length.
        PartDefinition tongue = jaw.addOrReplaceChild("tongue", CubeListBuilder.create()
                .texOffs(10, 32).addBox(-0.5F, -0.5F, -4.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(-0.15F)),
                PartPose.offsetAndRotation(0.0F, -0.2F, -5.5F, 0.50F, 0.0F, 0.0F));
        tongue.addOrReplaceChild("tongue_tip", CubeListBuilder.create()
                .texOffs(56, 23).addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(-0.2F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -4.0F, 0.6F, 0.0F, 0.0F));

        PartDefinition rightFrontLeg = body.addOrReplaceChild("right_front_leg", CubeListBuilder.create()
                .texOffs(38, 9).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.offsetAndRotation(-2.200F, -1.000F, -4.000F, -0.6179F, 0.0000F, 2.7234F));
        PartDefinition rightFrontShin = rightFrontLeg.addOrReplaceChild("right_front_shin", CubeListBuilder.create()
            .texOffs(30, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(0.20F)),
            PartPose.offsetAndRotation(0.0000F, 6.0415F, 0.0000F, -0.3108F, 0.0000F, -2.6168F));
        PartDefinition rightFrontFoot = rightFrontShin.addOrReplaceChild("right_front_foot", CubeListBuilder.create()
            .texOffs(38, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 8.0F, 1.0F, new CubeDeformation(0.15F)),
            PartPose.offsetAndRotation(0.0000F, 8.7687F, 0.0000F, -0.6470F, 0.0000F, 0.0225F));
        rightFrontFoot.addOrReplaceChild("right_front_claws", CubeListBuilder.create()
            .texOffs(20, 36).addBox(-1.5F, 0.0F, -3.5F, 3.0F, 0.0F, 4.0F, EnumSet.of(Direction.DOWN)),
            PartPose.offsetAndRotation(0.0000F, 8.0000F, 0.0000F, 0.4180F, 0.2927F, 0.0802F));

        PartDefinition leftFrontLeg = body.addOrReplaceChild("left_front_leg", CubeListBuilder.create()
                .texOffs(30, 10).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F),
                PartPose.offsetAndRotation(2.200F, -1.000F, -4.000F, -0.6179F, 0.0000F, -2.7234F));
        PartDefinition leftFrontShin = leftFrontLeg.addOrReplaceChild("left_front_shin", CubeListBuilder.create()
            .texOffs(34, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(0.20F)),
            PartPose.offsetAndRotation(0.0000F, 6.0415F, 0.0000F, -0.3108F, 0.0000F, 2.6168F));
        PartDefinition leftFrontFoot = leftFrontShin.addOrReplaceChild("left_front_foot", CubeListBuilder.create()
            .texOffs(42, 0).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 8.0F, 1.0F, new CubeDeformation(0.15F)),
            PartPose.offsetAndRotation(0.0000F, 8.7687F, 0.0000F, -0.6470F, 0.0000F, -0.0225F));
        leftFrontFoot.addOrReplaceChild("left_front_claws", CubeListBuilder.create()
            .texOffs(34, 36).addBox(-1.5F, 0.0F, -3.5F, 3.0F, 0.0F, 4.0F, EnumSet.of(Direction.DOWN)),
            PartPose.offsetAndRotation(0.0000F, 8.0000F, 0.0000F, 0.4180F, -0.2927F, -0.0802F));

        // 64x64 is the texture size the texOffs values above are laid out for.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(HoundEntity hound, float limbSwing, float limbSwingAmount, float ageInTicks,
                         float netHeadYaw, float headPitch) {
        // Resetting first stops the += offsets below from piling up across frames. It also ensures
        // that the multiplications in the fold step scale the baked rotations.
        root.getAllParts().forEach(ModelPart::resetPose);
        boolean framed = hound.framed();
        float walk = framed ? hound.frameWalk() : limbSwing;
        // Capping at 1 keeps stride swing, lift and body bob at or below full amplitude however
        // fast the source reports.
        float amount = Math.min(1f, framed ? hound.frameWalkSpeed() : limbSwingAmount);
        float age = framed ? hound.frameAge() : ageInTicks;
        // The head yaw is taken relative to the body and wrapped to [-180, 180). For example, head
        // 170 and body -170 give 340, which wraps to -20 degrees instead of a near-full turn.
        float yaw = (framed ? Mth.wrapDegrees(hound.frameHeadYaw() - hound.frameBodyYaw()) : netHeadYaw)
                * Mth.DEG_TO_RAD;
        float pitch = (framed ? hound.frameHeadPitch() : headPitch) * Mth.DEG_TO_RAD;
        // This offset is derived from the entity id, so hounds with different ids are out of step
        // in their tail, tongue and head-tilt cycles.
        float seed = hound.getId() * 1.73f;

        // Breathing: the waist swells and shrinks sideways.
        waist.xScale = 1.0f + 0.06f * Mth.sin(age * 0.31f);
        // Diagonal leg pairs move together; raised legs bend and lower the body.
        float bob = 0f;
        for (int i = 0; i < 4; i++) {
            // Legs 0 and 3 share one phase and legs 1 and 2 run π behind, so cos is positive for
            // at most one pair at a time. At walk = 0 and amount = 1, legs 0 and 3 get swing 0 and
            // lift 1, while legs 1 and 2 get lift 0.
            float phase = walk * 0.8f + (i == 0 || i == 3 ? 0f : (float) Math.PI);
            float swing = Mth.sin(phase) * 0.50f * amount;
            float lift = Math.max(0f, Mth.cos(phase)) * amount;
            // Front legs take the opposite swing sign from the hind legs.
            legs[i].xRot += i < 2 ? -swing : swing;
            shins[i].xRot += lift * 0.55f;
            feet[i].xRot -= lift * 0.35f;
            bob += lift;
        }
        // bob is the sum of both lifts in the raised pair, at most 2 × amount, so the body drops
        // by no more than 0.7 units.
        body.y -= bob * 0.35f;
        // The yaw is split evenly between neck and head so the turn is spread along the chain. The
        // head also nods at twice the stride frequency (1.6 against 0.8).
        neck.yRot += yaw * 0.5f;
        head.yRot += yaw * 0.5f;
        head.xRot += pitch * 0.7f + Mth.sin(walk * 1.6f) * 0.08f * amount;
        // Every 53 ticks (offset per entity) the head tilts for 5 ticks, alternating sides.
        float beat = (age + seed * 37.0f) % 53.0f;
        if (beat < 5.0f) {
            float side = (((int) ((age + seed * 37.0f) / 53.0f)) & 1) == 0 ? 1.0f : -1.0f;
            head.zRot += 0.50f * side;
            head.yRot += 0.25f * side;
        }
        // The idle jaw opening swings between 0 and 0.08 rad.
        jaw.xRot += 0.08f * (0.5f + 0.5f * Mth.sin(age * 0.35f));
        // Bite: the jaw opens over 2 ticks, snaps shut past closed, then eases back by tick 10.
        float b = hound.sinceBite();
        if (b >= 0f && b < 10f) {
            float open = b < 2f ? 0.95f * b / 2f
                       : b < 3.5f ? 0.95f - 1.2f * ((b - 2f) / 1.5f)
                       : -0.25f * (1f - (b - 3.5f) / 6.5f);
            jaw.xRot += open;
            // The head pulls back up to -0.20 rad as the jaw opens. It then jumps to +0.15 and
            // decays linearly to 0 by b = 10.
            head.xRot += b < 2f ? -0.20f * (b / 2f) : 0.15f * (1f - Math.min(1f, (b - 2f) / 8f));
            // The tongue only counter-rotates while the jaw is open past neutral, because the
            // overshoot phase is clamped out.
            tongue.xRot -= Math.max(0f, open) * 0.8f;
        }
        tongue.xRot += Mth.sin(age * 0.2f) * 0.15f;
        tongue.yRot += Mth.sin(age * 0.13f + seed) * 0.25f;
        tongueTip.xRot += Mth.sin(age * 0.2f + 1.0f) * 0.3f;
        // stepped makes the tail snap between three poses instead of swaying smoothly. tail2 runs
        // on the same wave delayed by 1.1 rad, so the motion travels down the tail.
        tail.yRot += stepped(Mth.sin(age * 0.09f + seed)) * 0.35f;
        tail2.yRot += stepped(Mth.sin(age * 0.09f + seed - 1.1f)) * 0.40f;
        tail3.xRot += stepped(Mth.sin(age * 0.13f + seed * 2.0f)) * 0.30f;
        // While not fully unfolded, legs draw in, the neck bends down, the tail tucks and the jaw drops.
        float fold = 1.0f - hound.unfolded();
        if (fold > 0f) {
            for (int i = 0; i < 4; i++) {
                // These lines multiply the baked splay angles restored by resetPose, so their
                // effect is proportional to each limb's rest angle rather than a fixed offset.
                legs[i].zRot *= 1.0f - 0.35f * fold;
                shins[i].zRot *= 1.0f + 0.20f * fold;
            }
            neck.xRot += 0.70f * fold;
            tail.xRot -= 0.90f * fold;
            jaw.xRot += 0.60f * fold;
        }
    }

    /** Quantizes a wave to -1, 0 or 1. */
    private static float stepped(float s) {
        // Values of exactly ±0.33 map to 0, so the middle pose covers the band from -0.33 to 0.33
        // inclusive.
        return s > 0.33f ? 1.0f : s < -0.33f ? -1.0f : 0.0f;
    }
}
