/*
 * Builds the two Irisglass armour layer definitions on a 64×64 texture and names the parts that
 * the animated model reaches. outer() and inner() each start from SpoilArmorModel.baseMesh with
 * the vanilla outer or inner armour inflation. Each then takes a per-slot group under a root part
 * through SpoilArmorModel.group and hangs extra cubes from that group. SpoilArmorLook passes both
 * methods to layer registration as suppliers. OUTER_PARTS finds parts by paths of part names such
 * as head/helmet/great_eye and body/chestplate/gate/hand, so renaming great_eye, gate or hand here
 * has to be matched in those paths.
 */
package com.pelnovex.binding.spoils.client.armor;

import java.util.List;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The Irisglass armour meshes on the humanoid UV sheet. Every extra part is a
 * child of the vanilla root parts, grouped per equipment slot.
 */
public final class IrisglassArmorMesh {

    /** The outer shell's part paths and motions. */
    public static final SpoilArmorModel.Parts OUTER_PARTS = new SpoilArmorModel.Parts(
            List.<String[]>of(new String[] { "head", "helmet", "great_eye" }),
            List.of(
                    // The gate's hand ticks backwards.
                    new SpoilArmorModel.Motion(new String[] { "body", "chestplate", "gate", "hand" },
                            SpoilArmorModel.Kind.TICK_BACK, 1f, 2.19f)),
            List.<String[]>of(new String[] { "body", "chestplate", "gate" }));

    /** The inner shell has no extra paths or motions. */
    public static final SpoilArmorModel.Parts INNER_PARTS = new SpoilArmorModel.Parts(
            List.of(), List.of(), List.of());

    /**
     * Holds only static mesh builders and part tables.
     */
    private IrisglassArmorMesh() {
    }

    /** The outer shell: helmet, chestplate and boots. */
    public static LayerDefinition outer() {
        // Cubes added below without a CubeDeformation are not inflated, and cubes with one take
        // only the deformation given in their own addBox call.
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // The helmet.
        PartDefinition head = SpoilArmorModel.group(root, "head", EquipmentSlot.HEAD);

        // The setting on the brow.
        head.addOrReplaceChild("eye_setting", CubeListBuilder.create()
                .texOffs(28, 52).addBox(-3.0F, -9.5F, -5.7F, 6.0F, 5.0F, 1.0F,
                        new CubeDeformation(0.0F, 0.0F, -0.1F)),
                PartPose.ZERO);

        // In front of it, the Great Eye.
        head.addOrReplaceChild("great_eye", CubeListBuilder.create()
                .texOffs(38, 39).addBox(-2.5F, -8.5F, -6.3F, 5.0F, 3.0F, 1.0F,
                        new CubeDeformation(0.0F, 0.0F, -0.1F)),
                PartPose.ZERO);

        // Three rays above the eye, each a stick reaching out along -Y and
        // tilted back from the face.
        head.addOrReplaceChild("ray_centre", CubeListBuilder.create()
                .texOffs(60, 32).addBox(-0.5F, -5.0F, -0.5F, 1.0F, 5.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -9.3F, -4.4F, -0.48869F, 0.0F, 0.0F));
        // Twin rays flanking it, angled apart around their own bases.
        head.addOrReplaceChild("ray_right", CubeListBuilder.create()
                .texOffs(56, 39).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(-1.9F, -9.2F, -4.4F, -0.48869F, 0.0F, -0.62832F));
        // Mirrors ray_right. The box reuses the texels at (56, 39) flipped, the Z rotation changes
        // sign, and the 0.02 extra inflation follows the left-hand rule described at the left
        // pauldron.
        head.addOrReplaceChild("ray_left", CubeListBuilder.create()
                .texOffs(56, 39).mirror()
                .addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.02F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(1.9F, -9.2F, -4.4F, -0.48869F, 0.0F, 0.62832F));

        // The body: the gate plate with its hand and boss.
        PartDefinition body = SpoilArmorModel.group(root, "body", EquipmentSlot.CHEST);
        // The box spans x and y from −5 to 5 around its pivot, so the pivot (0, 4.5, 3.4) is the
        // plate's centre, and z 0 to 1 puts the plate at z 3.4 to 4.4 on the body's +Z side. At
        // texOffs (0, 32) a 10×10×1 box takes 2·(10+1) = 22 by 1+10 = 11 texels, covering u 0–22
        // and v 32–43, which is why the pauldron starts at v 43.
        PartDefinition gate = body.addOrReplaceChild("gate", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-5.0F, -5.0F, 0.0F, 10.0F, 10.0F, 1.0F),
                PartPose.offset(0.0F, 4.5F, 3.4F));
        // The pivot sits at the gate's centre on its outer face (z = 1), so a rotation of this
        // part swings it about that point. The box runs from y 0.65 up to −4.35, and the −0.15 y
        // deformation trims it to about 0.5 to −4.2.
        gate.addOrReplaceChild("hand", CubeListBuilder.create()
                .texOffs(60, 38).addBox(-0.5F, -4.35F, -0.25F, 1.0F, 5.0F, 1.0F,
                        new CubeDeformation(0.0F, -0.15F, -0.25F)),
                PartPose.offset(0.0F, 0.0F, 1.0F));
        // Centred on the same pivot as the hand, this 2×2 box covers the hand's root. The −0.1 z
        // deformation makes its depth 0 to 0.8, deeper than the hand's trimmed 0 to 0.5.
        gate.addOrReplaceChild("boss", CubeListBuilder.create()
                .texOffs(50, 39).addBox(-1.0F, -1.0F, -0.1F, 2.0F, 2.0F, 1.0F,
                        new CubeDeformation(0.0F, 0.0F, -0.1F)),
                PartPose.offset(0.0F, 0.0F, 1.0F));

        // Right arm: the pauldron with its crown, lame, globes, then the spurs
        // and the cuff.
        PartDefinition rightArm = SpoilArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // The pauldron and most of its children use PartPose.ZERO, so their boxes are given
        // straight in the arm's coordinates. Only the lame has its own pivot. The 7×2×7 box at (0,
        // 43) fills u 0–28 and v 43–52.
        PartDefinition rightCop = rightArm.addOrReplaceChild("pauldron_right", CubeListBuilder.create()
                .texOffs(0, 43).addBox(-5.0F, -4.1F, -3.5F, 7.0F, 2.0F, 7.0F,
                        new CubeDeformation(-0.4F, -0.3F, -0.1F)),
                PartPose.ZERO);
        rightCop.addOrReplaceChild("crown_right", CubeListBuilder.create()
                .texOffs(38, 32).addBox(-4.4F, -4.8F, -3.0F, 5.0F, 1.0F, 6.0F,
                        new CubeDeformation(-0.2F, 0.0F, -0.4F)),
                PartPose.ZERO);
        // The lame pivots at (−4.6, −2.4, 0) and is turned 0.24435 rad (about 14°) about Z. The
        // left twin uses x = +4.6 and −0.24435.
        rightCop.addOrReplaceChild("lame_right", CubeListBuilder.create()
                .texOffs(22, 32).addBox(-1.0F, -0.3F, -3.5F, 1.0F, 4.0F, 7.0F,
                        new CubeDeformation(0.0F, -0.3F, -0.3F)),
                PartPose.offsetAndRotation(-4.6F, -2.4F, 0.0F, 0.0F, 0.0F, 0.24435F));
        rightCop.addOrReplaceChild("globe_right", CubeListBuilder.create()
                .texOffs(42, 52).addBox(-4.4F, -7.4F, -1.9F, 3.0F, 3.0F, 3.0F),
                PartPose.ZERO);
        rightCop.addOrReplaceChild("globelet_right", CubeListBuilder.create()
                .texOffs(56, 44).addBox(-1.8F, -6.3F, 0.5F, 2.0F, 2.0F, 2.0F),
                PartPose.ZERO);
        // Turned 0.43633 rad (25°) about X and −0.5236 rad (−30°) about Y. The left twin flips the
        // Y angle and the x offset.
        rightArm.addOrReplaceChild("spur_right", CubeListBuilder.create()
                .texOffs(54, 52).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 4.0F),
                PartPose.offsetAndRotation(-4.0F, 6.3F, 1.4F, 0.43633F, -0.5236F, 0.0F));
        rightArm.addOrReplaceChild("spurlet_right", CubeListBuilder.create()
                .texOffs(56, 48).addBox(-0.5F, -0.5F, -0.2F, 1.0F, 1.0F, 3.0F,
                        new CubeDeformation(-0.1F, -0.1F, -0.2F)),
                PartPose.offsetAndRotation(-4.0F, 8.4F, 1.1F, 0.2618F, -0.43633F, 0.0F));
        // Placed by its box alone at y 8.4 to 10.4 in arm space. Its 7×2×7 texels fill u 28–56 and
        // v 43–52, beside the pauldron's.
        rightArm.addOrReplaceChild("cuff_right", CubeListBuilder.create()
                .texOffs(28, 43).addBox(-4.5F, 8.4F, -3.5F, 7.0F, 2.0F, 7.0F,
                        new CubeDeformation(-0.2F, -0.4F, -0.2F)),
                PartPose.ZERO);

        // Left arm: the mirror of the right.
        PartDefinition leftArm = SpoilArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        // Each left-hand piece mirrors its right twin. Its x range is reflected (−5..2 becomes
        // −2..5) and it reuses the same texOffs with mirror(). Rotations about Y and Z change
        // sign, and every deformation is 0.02 larger on each axis (−0.4, −0.3, −0.1 becomes −0.38,
        // −0.28, −0.08). Keep all of these when editing either side.
        PartDefinition leftCop = leftArm.addOrReplaceChild("pauldron_left", CubeListBuilder.create()
                .texOffs(0, 43).mirror().addBox(-2.0F, -4.1F, -3.5F, 7.0F, 2.0F, 7.0F,
                        new CubeDeformation(-0.38F, -0.28F, -0.08F)),
                PartPose.ZERO);
        leftCop.addOrReplaceChild("crown_left", CubeListBuilder.create()
                .texOffs(38, 32).mirror().addBox(-0.6F, -4.8F, -3.0F, 5.0F, 1.0F, 6.0F,
                        new CubeDeformation(-0.18F, 0.02F, -0.38F)),
                PartPose.ZERO);
        leftCop.addOrReplaceChild("lame_left", CubeListBuilder.create()
                .texOffs(22, 32).mirror().addBox(0.0F, -0.3F, -3.5F, 1.0F, 4.0F, 7.0F,
                        new CubeDeformation(0.02F, -0.28F, -0.28F)),
                PartPose.offsetAndRotation(4.6F, -2.4F, 0.0F, 0.0F, 0.0F, -0.24435F));
        leftCop.addOrReplaceChild("globe_left", CubeListBuilder.create()
                .texOffs(42, 52).mirror().addBox(1.4F, -7.4F, -1.9F, 3.0F, 3.0F, 3.0F,
                        new CubeDeformation(0.02F, 0.02F, 0.02F)),
                PartPose.ZERO);
        leftCop.addOrReplaceChild("globelet_left", CubeListBuilder.create()
                .texOffs(56, 44).mirror().addBox(-0.2F, -6.3F, 0.5F, 2.0F, 2.0F, 2.0F,
                        new CubeDeformation(0.02F, 0.02F, 0.02F)),
                PartPose.ZERO);
        leftArm.addOrReplaceChild("spur_left", CubeListBuilder.create()
                .texOffs(54, 52).mirror().addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 4.0F,
                        new CubeDeformation(0.02F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(4.0F, 6.3F, 1.4F, 0.43633F, 0.5236F, 0.0F));
        leftArm.addOrReplaceChild("spurlet_left", CubeListBuilder.create()
                .texOffs(56, 48).mirror().addBox(-0.5F, -0.5F, -0.2F, 1.0F, 1.0F, 3.0F,
                        new CubeDeformation(-0.08F, -0.08F, -0.18F)),
                PartPose.offsetAndRotation(4.0F, 8.4F, 1.1F, 0.2618F, 0.43633F, 0.0F));
        leftArm.addOrReplaceChild("cuff_left", CubeListBuilder.create()
                .texOffs(28, 43).mirror().addBox(-2.5F, 8.4F, -3.5F, 7.0F, 2.0F, 7.0F,
                        new CubeDeformation(-0.18F, -0.38F, -0.18F)),
                PartPose.ZERO);

        // Right leg: the heel spur with its rowel, the ankle shard and the
        // ankle cuff.
        PartDefinition rightLeg = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // The box reaches from z 0 to 3 behind the pivot (0, 10.8, 2.9) and is tilted −0.34907 rad
        // (−20°) about X.
        PartDefinition rightSpur = rightLeg.addOrReplaceChild("heel_spur_right", CubeListBuilder.create()
                .texOffs(28, 58).addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 10.8F, 2.9F, -0.34907F, 0.0F, 0.0F));
        // The offset z = 3 puts the rowel's pivot at the spur's far end, so it follows the spur's
        // tilt. The −0.25 deformation shrinks the 2-unit cube to 1.5 on each axis.
        rightSpur.addOrReplaceChild("rowel_right", CubeListBuilder.create()
                .texOffs(36, 58).addBox(-1.0F, -1.0F, -0.45F, 2.0F, 2.0F, 2.0F,
                        new CubeDeformation(-0.25F, -0.25F, -0.25F)),
                PartPose.offset(0.0F, 0.0F, 3.0F));
        // Turned 0.5236 rad (30°) about X and −0.61087 rad (−35°) about Y. The −0.4 z deformation
        // shortens the box to z 0 to 3.6.
        rightLeg.addOrReplaceChild("ankle_shard_right", CubeListBuilder.create()
                .texOffs(54, 57).addBox(-0.5F, -0.5F, -0.4F, 1.0F, 1.0F, 4.0F,
                        new CubeDeformation(0.0F, 0.0F, -0.4F)),
                PartPose.offsetAndRotation(-2.9F, 7.5F, 0.5F, 0.5236F, -0.61087F, 0.0F));
        // The ring sits at y 6.1 to 7.1 in leg space, and the −0.3 x and z deformation narrows it
        // to 6.4 across.
        rightLeg.addOrReplaceChild("ankle_cuff_right", CubeListBuilder.create()
                .texOffs(0, 52).addBox(-3.5F, 6.1F, -3.5F, 7.0F, 1.0F, 7.0F,
                        new CubeDeformation(-0.3F, 0.0F, -0.3F)),
                PartPose.ZERO);

        // Left leg: the mirror.
        PartDefinition leftLeg = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        // The leg pivots are offset 0 in x, so the left spur keeps the right one's pose and
        // differs only by mirror() and the 0.02 inflation.
        PartDefinition leftSpur = leftLeg.addOrReplaceChild("heel_spur_left", CubeListBuilder.create()
                .texOffs(28, 58).mirror().addBox(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 3.0F,
                        new CubeDeformation(0.02F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(0.0F, 10.8F, 2.9F, -0.34907F, 0.0F, 0.0F));
        leftSpur.addOrReplaceChild("rowel_left", CubeListBuilder.create()
                .texOffs(36, 58).mirror().addBox(-1.0F, -1.0F, -0.45F, 2.0F, 2.0F, 2.0F,
                        new CubeDeformation(-0.23F, -0.23F, -0.23F)),
                PartPose.offset(0.0F, 0.0F, 3.0F));
        leftLeg.addOrReplaceChild("ankle_shard_left", CubeListBuilder.create()
                .texOffs(54, 57).mirror().addBox(-0.5F, -0.5F, -0.4F, 1.0F, 1.0F, 4.0F,
                        new CubeDeformation(0.02F, 0.02F, -0.38F)),
                PartPose.offsetAndRotation(2.9F, 7.5F, 0.5F, 0.5236F, 0.61087F, 0.0F));
        leftLeg.addOrReplaceChild("ankle_cuff_left", CubeListBuilder.create()
                .texOffs(0, 52).mirror().addBox(-3.5F, 6.1F, -3.5F, 7.0F, 1.0F, 7.0F,
                        new CubeDeformation(-0.28F, 0.02F, -0.28F)),
                PartPose.ZERO);

        // All extra boxes lie in v 32–64 of this 64×64 sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The inner shell: the belt with its buckle, the tassets and the knee plates. */
    public static LayerDefinition inner() {
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // This body group is tied to EquipmentSlot.LEGS, so the belt and buckle belong to the
        // leggings and not to the chestplate.
        PartDefinition body = SpoilArmorModel.group(root, "body", EquipmentSlot.LEGS);
        // The 10×2×6 box at (12, 32) takes 32 by 8 texels (u 12–44). That leaves room for the
        // tasset at u 0–12, the buckle at u 44–54 and the knee at u 54–62.
        body.addOrReplaceChild("belt", CubeListBuilder.create()
                .texOffs(12, 32).addBox(-5.0F, 7.1F, -3.0F, 10.0F, 2.0F, 6.0F,
                        new CubeDeformation(-0.2F, -0.3F, -0.2F)),
                PartPose.ZERO);
        // After deformation the buckle's z runs from −3.3 to −2.7. That stands it out from the
        // belt's front face, which the −0.2 deformation puts at −2.8.
        body.addOrReplaceChild("buckle", CubeListBuilder.create()
                .texOffs(44, 32).addBox(-2.0F, 6.6F, -3.5F, 4.0F, 3.0F, 1.0F,
                        new CubeDeformation(-0.4F, -0.3F, -0.2F)),
                PartPose.ZERO);

        PartDefinition rightLeg = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        // Pivots at (−2.4, 0.2, 0) on the leg and hangs 0.13963 rad (about 8°) outward about Z.
        // The left twin uses +2.4 and −0.13963.
        rightLeg.addOrReplaceChild("tasset_right", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-0.95F, -0.2F, -2.5F, 1.0F, 5.0F, 5.0F,
                        new CubeDeformation(-0.05F, -0.2F, -0.2F)),
                PartPose.offsetAndRotation(-2.4F, 0.2F, 0.0F, 0.0F, 0.0F, 0.13963F));
        rightLeg.addOrReplaceChild("knee_right", CubeListBuilder.create()
                .texOffs(54, 32).addBox(-1.5F, 4.6F, -3.15F, 3.0F, 3.0F, 1.0F,
                        new CubeDeformation(0.0F, 0.0F, -0.15F)),
                PartPose.ZERO);

        PartDefinition leftLeg = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        leftLeg.addOrReplaceChild("tasset_left", CubeListBuilder.create()
                .texOffs(0, 32).mirror().addBox(-0.05F, -0.2F, -2.5F, 1.0F, 5.0F, 5.0F,
                        new CubeDeformation(-0.03F, -0.18F, -0.18F)),
                PartPose.offsetAndRotation(2.4F, 0.2F, 0.0F, 0.0F, 0.0F, -0.13963F));
        leftLeg.addOrReplaceChild("knee_left", CubeListBuilder.create()
                .texOffs(54, 32).mirror().addBox(-1.5F, 4.6F, -3.15F, 3.0F, 3.0F, 1.0F,
                        new CubeDeformation(0.02F, 0.02F, -0.13F)),
                PartPose.ZERO);

        // The inner shell packs its pieces into v 32–42 of the same 64×64 layout.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
