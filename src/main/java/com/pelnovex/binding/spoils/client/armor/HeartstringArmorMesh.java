/*
 * Builds the geometry of the heartstring suit as two layer definitions on a 64 by 64 texture.
 * outer() adds jaw, cheek, rib, heart, spine, shoulder, sinew and claw cubes for the helmet,
 * chestplate and boots, and inner() adds a clasp, kneecaps and thigh bands for the leggings. Each
 * starts from SpoilArmorModel.baseMesh with the vanilla outer or inner armour deformation, then
 * hangs its cubes under groups made by SpoilArmorModel.group for each body part and slot.
 * OUTER_PARTS names paths into the outer tree, so those names must stay in step with the children
 * built in outer().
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
 * The heartstring suit, layered: a jawed helmet, a ribbed chestplate with a beating heart
 * and a spine, shoulder blades and sinew on the arms, clawed boots, and kneecapped leggings.
 */
public final class HeartstringArmorMesh {
    private HeartstringArmorMesh() {}

    /**
     * The heart path appears both in the first list and as a BEAT motion with values 1.0 and 2.61,
     * and the three vertebrae fill the last list. Each path runs through body and chestplate to a
     * child name used in outer(), so renaming the heart or a vertebra there means changing it here
     * too.
     */
    public static final SpoilArmorModel.Parts OUTER_PARTS = new SpoilArmorModel.Parts(
            List.<String[]>of(
                    new String[]{"body", "chestplate", "heart"}),
            List.of(new SpoilArmorModel.Motion(
                    new String[]{"body", "chestplate", "heart"}, SpoilArmorModel.Kind.BEAT, 1.0f, 2.61f)),
            List.of(
                    new String[]{"body", "chestplate", "vertebra0"},
                    new String[]{"body", "chestplate", "vertebra1"},
                    new String[]{"body", "chestplate", "vertebra2"}));

    /**
     * All three lists are empty, so no cube in the inner layer is given a path or a motion.
     */
    public static final SpoilArmorModel.Parts INNER_PARTS = new SpoilArmorModel.Parts(
            List.of(), List.of(), List.of());

    public static LayerDefinition outer() {
        // The outer armour deformation goes to baseMesh here, while inner() passes the inner one.
        // The cubes added below carry their own CubeDeformation instead.
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // Helmet cubes hang under the head group tagged HEAD. With PartPose.ZERO, their box
        // coordinates are measured from that group's pivot.
        PartDefinition headHelmet = SpoilArmorModel.group(root, "head", EquipmentSlot.HEAD);
        // Jaw and teeth forward of the face.
        headHelmet.addOrReplaceChild("upper_jaw", CubeListBuilder.create()
                        .texOffs(0, 50).addBox(-4.0F, -5.7F, -6.3F, 8.0F, 2.0F, 2.0F,
                                new CubeDeformation(0.0F, -0.3F, -0.4F)),
                PartPose.ZERO);
        // A negative CubeDeformation shrinks a box by twice its value on that axis. Each 1 by 3 by
        // 1 fang therefore draws at 1 by 2.2 by 0.9. texOffs(58, 48) claims a texture patch
        // 2*(1+1)=4 wide and 1+3=4 tall, which ends at 62 by 52, inside the 64 by 64 sheet.
        headHelmet.addOrReplaceChild("fangs", CubeListBuilder.create()
                        .texOffs(58, 48).addBox(-3.3F, -4.4F, -5.75F, 1.0F, 3.0F, 1.0F,
                                new CubeDeformation(0.0F, -0.4F, -0.05F))
                        .texOffs(20, 49).addBox(2.3F, -4.4F, -5.75F, 1.0F, 3.0F, 1.0F,
                                new CubeDeformation(0.0F, -0.4F, -0.05F)),
                PartPose.ZERO);
        // The incisors sit between the fangs, at x -1.3 to -0.3 and 0.3 to 1.3 against the fangs
        // at -3.3 and 2.3, and they are one unit shorter.
        headHelmet.addOrReplaceChild("incisors", CubeListBuilder.create()
                        .texOffs(58, 55).addBox(-1.3F, -4.4F, -5.75F, 1.0F, 2.0F, 1.0F,
                                new CubeDeformation(0.0F, -0.4F, -0.15F))
                        .texOffs(48, 56).addBox(0.3F, -4.4F, -5.75F, 1.0F, 2.0F, 1.0F,
                                new CubeDeformation(0.0F, -0.4F, -0.15F)),
                PartPose.ZERO);
        // Cheekbones either side of the jaw.
        headHelmet.addOrReplaceChild("cheek_right", CubeListBuilder.create()
                        .texOffs(26, 41).addBox(-5.9F, -4.5F, -5.8F, 2.0F, 5.0F, 2.0F,
                                new CubeDeformation(-0.3F, -0.3F, -0.2F)),
                PartPose.ZERO);
        // The left cheek is the right box reflected across x (3.9 to 5.9 against -5.9 to -3.9). It
        // uses a texture patch of its own rather than a mirrored one.
        headHelmet.addOrReplaceChild("cheek_left", CubeListBuilder.create()
                        .texOffs(0, 43).addBox(3.9F, -4.5F, -5.8F, 2.0F, 5.0F, 2.0F,
                                new CubeDeformation(-0.3F, -0.3F, -0.2F)),
                PartPose.ZERO);

        // Ribs, heart and spine hang off the body group tagged CHEST, and OUTER_PARTS reaches the
        // heart and vertebrae through this group.
        PartDefinition bodyChestplate = SpoilArmorModel.group(root, "body", EquipmentSlot.CHEST);
        // Breastbone down the front.
        bodyChestplate.addOrReplaceChild("sternum", CubeListBuilder.create()
                        .texOffs(0, 32).addBox(-1.0F, -0.8F, -5.45F, 2.0F, 8.0F, 3.0F,
                                new CubeDeformation(-0.2F, -0.2F, -0.45F)),
                PartPose.ZERO);
        // Three pairs of ribs either side of the breastbone.
        bodyChestplate.addOrReplaceChild("rib0_right", CubeListBuilder.create()
                        .texOffs(32, 57).addBox(-4.9F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.1F, 0.0F, 0.0F)),
                PartPose.offsetAndRotation(-0.8F, 1.2F, -4.45F, 0.0F, 0.0F, 0.20944F));
        // Each left rib reuses the right rib's texture patch, flipped by mirror(). It reaches
        // toward +x from a pivot at +0.8 instead of toward -x from -0.8, and it takes the opposite
        // roll. Its deformation is the right rib's plus 0.02 on every axis.
        bodyChestplate.addOrReplaceChild("rib0_left", CubeListBuilder.create()
                        .texOffs(32, 57).mirror().addBox(-0.1F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.08F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(0.8F, 1.2F, -4.45F, 0.0F, 0.0F, -0.20944F));
        bodyChestplate.addOrReplaceChild("rib1_right", CubeListBuilder.create()
                        .texOffs(0, 58).addBox(-4.9F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.1F, 0.0F, 0.0F)),
                PartPose.offsetAndRotation(-0.8F, 3.8F, -4.45F, 0.0F, 0.0F, 0.17453F));
        bodyChestplate.addOrReplaceChild("rib1_left", CubeListBuilder.create()
                        .texOffs(0, 58).mirror().addBox(-0.1F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.08F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(0.8F, 3.8F, -4.45F, 0.0F, 0.0F, -0.17453F));
        // Rows sit 2.6 apart (y 1.2, 3.8, 6.4), and the roll eases from 0.20944 to 0.13963, so the
        // lower ribs lie flatter.
        bodyChestplate.addOrReplaceChild("rib2_right", CubeListBuilder.create()
                        .texOffs(12, 58).addBox(-4.9F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.1F, 0.0F, 0.0F)),
                PartPose.offsetAndRotation(-0.8F, 6.4F, -4.45F, 0.0F, 0.0F, 0.13963F));
        bodyChestplate.addOrReplaceChild("rib2_left", CubeListBuilder.create()
                        .texOffs(12, 58).mirror().addBox(-0.1F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F,
                                new CubeDeformation(-0.08F, 0.02F, 0.02F)),
                PartPose.offsetAndRotation(0.8F, 6.4F, -4.45F, 0.0F, 0.0F, -0.13963F));
        // The heart's pivot at (2.5, 3.6, -3.3) is the point its pose turns and scales about. Its
        // box spans -2 to 2 in x and -1.8 to 2.2 in y around that pivot, so a change of scale
        // stays centred on the heart.
        PartDefinition heart = bodyChestplate.addOrReplaceChild("heart", CubeListBuilder.create()
                        .texOffs(26, 48).addBox(-2.0F, -1.8F, -1.0F, 4.0F, 4.0F, 2.0F,
                                new CubeDeformation(-0.4F, -0.2F, -0.3F)),
                PartPose.offset(2.5F, 3.6F, -3.3F));
        // The aorta is a child of the heart, so it follows every change to the heart's pose. Its
        // pivot sits 1.6 above the heart pivot, and it is tilted by -0.34907 about z.
        heart.addOrReplaceChild("aorta", CubeListBuilder.create()
                        .texOffs(52, 56).addBox(-0.5F, -1.65F, -0.5F, 1.0F, 2.0F, 1.0F,
                                new CubeDeformation(0.0F, -0.25F, 0.0F)),
                PartPose.offsetAndRotation(-0.4F, -1.6F, 0.0F, 0.0F, 0.0F, -0.34907f));
        // Spine down the back: each vertebra a body and a spinous process behind it.
        bodyChestplate.addOrReplaceChild("vertebra0", CubeListBuilder.create()
                        .texOffs(48, 48).addBox(-1.5F, -1.0F, -0.5F, 3.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.3F, -0.2F, -0.4F))
                        .texOffs(0, 54).addBox(-1.0F, -1.1F, 0.75F, 2.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.4F, -0.4F, -0.35F)),
                PartPose.offset(0.0F, 1.2F, 3.0F));
        // Vertebrae repeat the same two boxes 3.2 apart (y 1.2, 4.4, 7.6) at z 3.0, each with its
        // own texture patches. The second box starts at z 0.75, so it stands out behind the first.
        bodyChestplate.addOrReplaceChild("vertebra1", CubeListBuilder.create()
                        .texOffs(48, 52).addBox(-1.5F, -1.0F, -0.5F, 3.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.3F, -0.2F, -0.4F))
                        .texOffs(8, 54).addBox(-1.0F, -1.1F, 0.75F, 2.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.4F, -0.4F, -0.35F)),
                PartPose.offset(0.0F, 4.4F, 3.0F));
        bodyChestplate.addOrReplaceChild("vertebra2", CubeListBuilder.create()
                        .texOffs(38, 53).addBox(-1.5F, -1.0F, -0.5F, 3.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.3F, -0.2F, -0.4F))
                        .texOffs(16, 54).addBox(-1.0F, -1.1F, 0.75F, 2.0F, 2.0F, 2.0F,
                                new CubeDeformation(-0.4F, -0.4F, -0.35F)),
                PartPose.offset(0.0F, 7.6F, 3.0F));

        // Shoulders: shoulder blades and a sinew band over the chestplate's arms.
        PartDefinition rightArmChestplate = SpoilArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // The scapula is held in a variable because the ridge and acromion are added as its
        // children and move with it.
        PartDefinition scapulaRight = rightArmChestplate.addOrReplaceChild("scapula_right", CubeListBuilder.create()
                        .texOffs(10, 32).addBox(-4.9F, -4.5F, -3.5F, 6.0F, 2.0F, 7.0F,
                                new CubeDeformation(-0.2F, -0.4F, -0.2F)),
                PartPose.ZERO);
        // The ridge pivots at x -2.0, y -4.1 and is turned 0.43633 about y. The left ridge negates
        // both the x offset and the angle.
        scapulaRight.addOrReplaceChild("scapula_ridge_right", CubeListBuilder.create()
                        .texOffs(10, 41).addBox(-0.5F, -1.0F, -3.5F, 1.0F, 1.0F, 7.0F,
                                new CubeDeformation(0.0F, 0.0F, -0.3F)),
                PartPose.offsetAndRotation(-2.0F, -4.1F, 0.0F, 0.0F, 0.43633f, 0.0F));
        scapulaRight.addOrReplaceChild("acromion_right", CubeListBuilder.create()
                        .texOffs(38, 48).addBox(-5.6F, -5.05F, -1.5F, 2.0F, 2.0F, 3.0F,
                                new CubeDeformation(-0.3F, -0.05F, -0.1F)),
                PartPose.ZERO);
        // The sinew band is a sibling of the scapula rather than its child, one unit tall at y 3
        // to 4 of the arm.
        rightArmChestplate.addOrReplaceChild("sinew_right", CubeListBuilder.create()
                        .texOffs(36, 32).addBox(-4.5F, 3.0F, -3.5F, 7.0F, 1.0F, 7.0F,
                                new CubeDeformation(-0.2F, 0.0F, -0.2F)),
                PartPose.ZERO);

        PartDefinition leftArmChestplate = SpoilArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        // The left plate starts at x -1.1 instead of -4.9, so its 6-wide box spans -1.1 to 4.9,
        // mirroring the right's -4.9 to 1.1. It uses the same texture patch flipped, with the
        // deformation raised by 0.02 per axis.
        PartDefinition scapulaLeft = leftArmChestplate.addOrReplaceChild("scapula_left", CubeListBuilder.create()
                        .texOffs(10, 32).mirror().addBox(-1.1F, -4.5F, -3.5F, 6.0F, 2.0F, 7.0F,
                                new CubeDeformation(-0.18F, -0.38F, -0.18F)),
                PartPose.ZERO);
        scapulaLeft.addOrReplaceChild("scapula_ridge_left", CubeListBuilder.create()
                        .texOffs(10, 41).mirror().addBox(-0.5F, -1.0F, -3.5F, 1.0F, 1.0F, 7.0F,
                                new CubeDeformation(0.02F, 0.02F, -0.28F)),
                PartPose.offsetAndRotation(2.0F, -4.1F, 0.0F, 0.0F, -0.43633f, 0.0F));
        scapulaLeft.addOrReplaceChild("acromion_left", CubeListBuilder.create()
                        .texOffs(38, 48).mirror().addBox(3.6F, -5.05F, -1.5F, 2.0F, 2.0F, 3.0F,
                                new CubeDeformation(-0.28F, -0.03F, -0.08F)),
                PartPose.ZERO);
        leftArmChestplate.addOrReplaceChild("sinew_left", CubeListBuilder.create()
                        .texOffs(36, 32).mirror().addBox(-2.5F, 3.0F, -3.5F, 7.0F, 1.0F, 7.0F,
                                new CubeDeformation(-0.18F, 0.02F, -0.18F)),
                PartPose.ZERO);

        PartDefinition rightLegBoots = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // Two claws at the toe of each boot, a spur at the heel.
        rightLegBoots.addOrReplaceChild("claws_right", CubeListBuilder.create()
                        .texOffs(58, 52).addBox(-2.3F, 11.9F, -4.6F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F, 0.0F, -0.2F))
                        .texOffs(32, 54).addBox(0.9F, 11.9F, -4.6F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F, 0.0F, -0.2F)),
                PartPose.ZERO);
        // The spur pivots at y 11.2, z 2.9 and is pitched by -0.43633. Both spurs use the same
        // pitch, since reflecting across x leaves a turn about x unchanged.
        rightLegBoots.addOrReplaceChild("heel_spur_right", CubeListBuilder.create()
                        .texOffs(24, 54).addBox(-0.5F, -0.5F, -0.3F, 1.0F, 1.0F, 3.0F,
                                new CubeDeformation(0.0F, 0.0F, -0.3F)),
                PartPose.offsetAndRotation(0.0F, 11.2F, 2.9F, -0.43633f, 0.0F, 0.0F));
        rightLegBoots.addOrReplaceChild("ankle_sinew_right", CubeListBuilder.create()
                        .texOffs(36, 40).addBox(-3.5F, 6.4F, -3.5F, 7.0F, 1.0F, 7.0F,
                                new CubeDeformation(-0.3F, 0.0F, -0.3F)),
                PartPose.ZERO);
        PartDefinition leftLegBoots = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        // Once called, mirror() stays set on the builder, so the second claw box is mirrored too
        // even without a mirror() call of its own.
        leftLegBoots.addOrReplaceChild("claws_left", CubeListBuilder.create()
                        .texOffs(58, 52).mirror().addBox(1.3F, 11.9F, -4.6F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.02F, 0.02F, -0.18F))
                        .texOffs(32, 54).addBox(-1.9F, 11.9F, -4.6F, 1.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.02F, 0.02F, -0.18F)),
                PartPose.ZERO);
        leftLegBoots.addOrReplaceChild("heel_spur_left", CubeListBuilder.create()
                        .texOffs(24, 54).mirror().addBox(-0.5F, -0.5F, -0.3F, 1.0F, 1.0F, 3.0F,
                                new CubeDeformation(0.02F, 0.02F, -0.28F)),
                PartPose.offsetAndRotation(0.0F, 11.2F, 2.9F, -0.43633f, 0.0F, 0.0F));
        leftLegBoots.addOrReplaceChild("ankle_sinew_left", CubeListBuilder.create()
                        .texOffs(36, 40).mirror().addBox(-3.5F, 6.4F, -3.5F, 7.0F, 1.0F, 7.0F,
                                new CubeDeformation(-0.28F, 0.02F, -0.28F)),
                PartPose.ZERO);

        // Texture coordinates are computed as fractions of this 64 by 64 size, so the texture
        // sheet has to match it.
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition inner() {
        // Only LEGS groups are added to this mesh, which starts from the inner deformation rather
        // than the outer one used in outer().
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // The clasp is the only cube on the body in this layer, sitting low on the front at y 6.8
        // to 9.8.
        PartDefinition bodyLeggings = SpoilArmorModel.group(root, "body", EquipmentSlot.LEGS);
        bodyLeggings.addOrReplaceChild("clasp", CubeListBuilder.create()
                .texOffs(34, 32).addBox(-1.5F, 6.8F, -3.3F, 3.0F, 3.0F, 1.0F,
                        new CubeDeformation(-0.1F, -0.4F, -0.1F)), PartPose.ZERO);

        PartDefinition rightLegLeggings = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        // The kneecap is 4 by 4 by 1, shrunk by 0.4 on x and y, so it draws at 3.2 by 3.2 and
        // keeps its full depth.
        rightLegLeggings.addOrReplaceChild("patella_right", CubeListBuilder.create()
                .texOffs(24, 32).addBox(-2.0F, 4.0F, -3.3F, 4.0F, 4.0F, 1.0F,
                        new CubeDeformation(-0.4F, -0.4F, 0.0F)), PartPose.ZERO);
        rightLegLeggings.addOrReplaceChild("thigh_sinew_right", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-3.0F, 1.8F, -3.0F, 6.0F, 1.0F, 6.0F,
                        new CubeDeformation(-0.3F, 0.0F, -0.3F)), PartPose.ZERO);
        // The left leg repeats the right leg's cubes with mirror() on the same texture patches and
        // the deformation raised by 0.02 per axis, as the outer layer's left pieces do.
        PartDefinition leftLegLeggings = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        leftLegLeggings.addOrReplaceChild("patella_left", CubeListBuilder.create()
                .texOffs(24, 32).mirror().addBox(-2.0F, 4.0F, -3.3F, 4.0F, 4.0F, 1.0F,
                        new CubeDeformation(-0.38F, -0.38F, 0.02F)), PartPose.ZERO);
        leftLegLeggings.addOrReplaceChild("thigh_sinew_left", CubeListBuilder.create()
                .texOffs(0, 32).mirror().addBox(-3.0F, 1.8F, -3.0F, 6.0F, 1.0F, 6.0F,
                        new CubeDeformation(-0.28F, 0.02F, -0.28F)), PartPose.ZERO);

        return LayerDefinition.create(mesh, 64, 64);
    }
}
