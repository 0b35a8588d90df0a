/*
 * Builds the two geometry layers of one armour set as Minecraft mesh definitions, and pairs each
 * layer with a static table of part paths and motions for SpoilArmorModel. outer() and inner()
 * each start from SpoilArmorModel.baseMesh, hang extra cubes under the per-limb parts that
 * SpoilArmorModel.group returns for an equipment slot, and return a LayerDefinition on a 64x64
 * texture. OUTER_PARTS and INNER_PARTS name those cubes by string paths: the limb, then a slot
 * segment (helmet, chestplate, boots, leggings), then the nested child names. Each path must
 * therefore keep matching the names and nesting passed to addOrReplaceChild. In the motion tables
 * every right-side entry carries 1.0 and every left one -1.0; the last value rises by 0.45 per
 * tentacle segment, and each left value is its right twin's plus 1.3.
 */
package com.pelnovex.binding.spoils.client.armor;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Layer definitions of the Fathom armour, plus the part paths and motions
 * that {@link SpoilArmorModel} uses for each layer.
 */
public final class FathomArmorMesh {

    /**
     * The class has only static members, so no instance is needed.
     */
    private FathomArmorMesh() {}

    /** Part paths and motions of the outer layer (helmet, chestplate, boots). */
    public static final SpoilArmorModel.Parts OUTER_PARTS = new SpoilArmorModel.Parts(
            List.of(
                    new String[] { "head", "helmet", "lens_great" },
                    new String[] { "head", "helmet", "lens_lesser" },
                    new String[] { "head", "helmet", "lens_least" },
                    new String[] { "body", "chestplate", "lens_heart" },
                    new String[] { "right_arm", "chestplate", "tentacle_right", "tentacle_mid_right",
                            "tentacle_tip_right" },
                    new String[] { "left_arm", "chestplate", "tentacle_left", "tentacle_mid_left",
                            "tentacle_tip_left" }),
            List.of(
                    // Helmet gills.
                    new SpoilArmorModel.Motion(new String[] { "head", "helmet", "gill_right" }, SpoilArmorModel.Kind.FLUTTER, 1.0F, 2.61F),
                    new SpoilArmorModel.Motion(new String[] { "head", "helmet", "gill_left" }, SpoilArmorModel.Kind.FLUTTER, -1.0F, 3.91F),

                    // Shoulder tentacles: a swaying base and two curling segments.
                    new SpoilArmorModel.Motion(new String[] { "right_arm", "chestplate", "tentacle_right" }, SpoilArmorModel.Kind.SWAY, 1.0F, 2.32F),
                    new SpoilArmorModel.Motion(new String[] { "right_arm", "chestplate", "tentacle_right", "tentacle_mid_right" }, SpoilArmorModel.Kind.CURL, 1.0F, 2.77F),
                    new SpoilArmorModel.Motion(new String[] { "right_arm", "chestplate", "tentacle_right", "tentacle_mid_right", "tentacle_tip_right" }, SpoilArmorModel.Kind.CURL, 1.0F, 3.22F),
                    // Arm fins.
                    new SpoilArmorModel.Motion(new String[] { "right_arm", "chestplate", "fin_right" }, SpoilArmorModel.Kind.FLUTTER, 1.0F, 0.0F),

                    new SpoilArmorModel.Motion(new String[] { "left_arm", "chestplate", "tentacle_left" }, SpoilArmorModel.Kind.SWAY, -1.0F, 3.62F),
                    new SpoilArmorModel.Motion(new String[] { "left_arm", "chestplate", "tentacle_left", "tentacle_mid_left" }, SpoilArmorModel.Kind.CURL, -1.0F, 4.07F),
                    new SpoilArmorModel.Motion(new String[] { "left_arm", "chestplate", "tentacle_left", "tentacle_mid_left", "tentacle_tip_left" }, SpoilArmorModel.Kind.CURL, -1.0F, 4.52F),
                    new SpoilArmorModel.Motion(new String[] { "left_arm", "chestplate", "fin_left" }, SpoilArmorModel.Kind.FLUTTER, -1.0F, 1.3F),

                    // Ankle fins.
                    new SpoilArmorModel.Motion(new String[] { "right_leg", "boots", "ankle_fin_right" }, SpoilArmorModel.Kind.FLUTTER, 1.0F, 2.32F),
                    new SpoilArmorModel.Motion(new String[] { "left_leg", "boots", "ankle_fin_left" }, SpoilArmorModel.Kind.FLUTTER, -1.0F, 3.62F)),
            List.<String[]>of(new String[] { "body", "chestplate", "dorsal" }));

    /** Part paths and motions of the inner layer (leggings). */
    public static final SpoilArmorModel.Parts INNER_PARTS = new SpoilArmorModel.Parts(
            List.of(
                    new String[] { "body", "leggings", "lens_clasp" },
                    new String[] { "right_leg", "leggings", "hip_tentacle_right", "hip_tentacle_mid_right",
                            "hip_tentacle_tip_right" },
                    new String[] { "left_leg", "leggings", "hip_tentacle_left", "hip_tentacle_mid_left",
                            "hip_tentacle_tip_left" }),
            List.of(
                    // Hip tentacles: a swaying base and two curling segments.
                    new SpoilArmorModel.Motion(new String[] { "right_leg", "leggings", "hip_tentacle_right" }, SpoilArmorModel.Kind.SWAY, 1.0F, 3.19F),
                    new SpoilArmorModel.Motion(new String[] { "right_leg", "leggings", "hip_tentacle_right", "hip_tentacle_mid_right" }, SpoilArmorModel.Kind.CURL, 1.0F, 3.64F),
                    new SpoilArmorModel.Motion(new String[] { "right_leg", "leggings", "hip_tentacle_right", "hip_tentacle_mid_right", "hip_tentacle_tip_right" }, SpoilArmorModel.Kind.CURL, 1.0F, 4.09F),

                    new SpoilArmorModel.Motion(new String[] { "left_leg", "leggings", "hip_tentacle_left" }, SpoilArmorModel.Kind.SWAY, -1.0F, 4.49F),
                    new SpoilArmorModel.Motion(new String[] { "left_leg", "leggings", "hip_tentacle_left", "hip_tentacle_mid_left" }, SpoilArmorModel.Kind.CURL, -1.0F, 4.94F),
                    new SpoilArmorModel.Motion(new String[] { "left_leg", "leggings", "hip_tentacle_left", "hip_tentacle_mid_left", "hip_tentacle_tip_left" }, SpoilArmorModel.Kind.CURL, -1.0F, 5.39F)),
            List.of());

    /**
     * The outer layer: helmet, chestplate and boots.
     */
    public static LayerDefinition outer() {
        // Uses the outer-armour deformation, the one for the layer that draws helmet, chestplate
        // and boots; inner() passes the inner-armour deformation instead.
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // Helmet: three lenses, crown barnacles and two side gills.
        PartDefinition head = SpoilArmorModel.group(root, "head", EquipmentSlot.HEAD);
        // CubeDeformation pushes each face outward by its value, so a negative value shrinks the
        // cube by twice that amount. This 2-deep lens with -0.35 on z spans z -6.3 to -5.0 instead
        // of -6.65 to -4.65, while its 3x3 face keeps full size. addOrReplaceChild replaces any
        // same-named child, so names must stay unique under one parent.
        head.addOrReplaceChild("lens_great",
                CubeListBuilder.create().texOffs(54, 32)
                        .addBox(-3.6F, -7.6F, -6.65F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F, 0.0F, -0.35F)),
                PartPose.ZERO);
        head.addOrReplaceChild("lens_lesser",
                CubeListBuilder.create().texOffs(3, 41)
                        .addBox(0.2F, -8.6F, -5.95F, 3.0F, 3.0F, 1.0F, new CubeDeformation(-0.4F, -0.4F, -0.05F)),
                PartPose.ZERO);
        head.addOrReplaceChild("lens_least",
                CubeListBuilder.create().texOffs(0, 45)
                        .addBox(1.3F, -5.7F, -5.8F, 2.0F, 2.0F, 1.0F, new CubeDeformation(-0.3F, -0.3F, -0.2F)),
                PartPose.ZERO);
        // One part can hold several boxes: each texOffs call sets the UV origin for the addBox
        // calls after it, here 11,41 for the first barnacle and 31,44 for the second. These
        // barnacles are posed at ZERO and appear in no path table.
        head.addOrReplaceChild("crown_barnacles",
                CubeListBuilder.create().texOffs(11, 41)
                        .addBox(-3.5F, -10.6F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F, -0.4F, 0.0F))
                        .texOffs(31, 44)
                        .addBox(0.8F, -10.0F, 1.8F, 2.0F, 1.0F, 2.0F, new CubeDeformation(-0.2F, 0.0F, -0.2F)),
                PartPose.ZERO);
        {
            // The right gill uses this yaw as is and the left one negates it. Mirroring across the
            // body's vertical midplane flips the sign of the x offset, yaw and roll, but leaves
            // pitch unchanged.
            float gillYaw = -0.5236F; // ~30°
            // A zero-width box with only the WEST face listed yields a single 6x5 plane. It runs
            // from y -3 to 3 and 5 units along +z from its pivot at x -5, before the yaw turns it;
            // the FLUTTER entry in OUTER_PARTS addresses it by path.
            head.addOrReplaceChild("gill_right",
                    CubeListBuilder.create().texOffs(45, 27)
                            .addBox(0.0F, -3.0F, 0.0F, 0.0F, 6.0F, 5.0F, EnumSet.of(Direction.WEST)),
                    PartPose.offsetAndRotation(-5.0F, -5.8F, -1.2F, 0.0F, gillYaw, 0.0F));
            // mirror() flips the texture of the boxes that follow, so both gills can share texOffs
            // 45,27. The offset x and the yaw are the right gill's values negated.
            head.addOrReplaceChild("gill_left",
                    CubeListBuilder.create().texOffs(45, 27).mirror()
                            .addBox(0.0F, -3.0F, 0.0F, 0.0F, 6.0F, 5.0F, EnumSet.of(Direction.WEST)),
                    PartPose.offsetAndRotation(5.0F, -5.8F, -1.2F, 0.0F, -gillYaw, 0.0F));
        }

        // Chestplate body: the lens lid, the heart lens in front of it, and the dorsal fin.
        PartDefinition body = SpoilArmorModel.group(root, "body", EquipmentSlot.CHEST);
        // The lid's front face, after the 0.2 shrink on z, is at z -3.6. The heart lens below
        // reaches -4.2, so it stands 0.6 in front. Only the heart appears in OUTER_PARTS; the lid
        // has no path.
        body.addOrReplaceChild("lens_lid",
                CubeListBuilder.create().texOffs(31, 32)
                        .addBox(-3.0F, 1.0F, -3.8F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F, 0.0F, -0.2F)),
                PartPose.ZERO);
        // The heart's 1-deep box with -0.1 on z spans z -4.2 to -3.4.
        body.addOrReplaceChild("lens_heart",
                CubeListBuilder.create().texOffs(54, 37)
                        .addBox(-2.0F, 2.0F, -4.3F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F, 0.0F, -0.1F)),
                PartPose.ZERO);
        // A single plane on the back.
        body.addOrReplaceChild("dorsal",
                CubeListBuilder.create().texOffs(-3, 29)
                        .addBox(0.0F, 0.0F, 0.0F, 0.0F, 11.0F, 3.0F, EnumSet.of(Direction.EAST)),
                PartPose.offset(0.0F, -0.5F, 3.0F));

        // Right arm: barnacles, coil, a three-segment tentacle and a fin.
        PartDefinition rightArm = SpoilArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
        // With -0.3 on y, the first 2-tall barnacle renders 1.4 tall. The second shrinks on all
        // three axes and so comes out smaller.
        rightArm.addOrReplaceChild("barnacles_right",
                CubeListBuilder.create().texOffs(19, 41)
                        .addBox(-4.2F, -4.7F, -2.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F, -0.3F, 0.0F))
                        .texOffs(53, 42)
                        .addBox(-2.6F, -4.55F, 0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F, -0.45F, -0.2F)),
                PartPose.ZERO);
        // The 7x2x7 slab is centred on its own pivot (box from -3.5 to 3.5), so the roll tilts it
        // about its middle rather than a corner. The left coil negates the roll.
        rightArm.addOrReplaceChild("coil_right",
                CubeListBuilder.create().texOffs(3, 32)
                        .addBox(-3.5F, -1.0F, -3.5F, 7.0F, 2.0F, 7.0F, new CubeDeformation(-0.1F, 0.0F, -0.1F)),
                // Tilted 10°.
                PartPose.offsetAndRotation(-1.0F, 1.6F, 0.0F, 0.0F, 0.0F, 0.17453F));
        // The base box spans y -2.9 to 0.1, shrunk by 0.1 to -2.8 to 0.0, so the segment grows
        // upward from its pivot. Its rest pitch is -12° and its roll -18°; the SWAY motion acts on
        // this part.
        PartDefinition tRight = rightArm.addOrReplaceChild("tentacle_right",
                CubeListBuilder.create().texOffs(45, 38)
                        .addBox(-1.0F, -2.9F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F, -0.1F, 0.0F)),
                PartPose.offsetAndRotation(-2.8F, -3.4F, 1.2F, -0.20944F, 0.0F, -0.31416F));
        // The pivot at y -2.8 sits exactly on the top of the shrunk base box, so the middle
        // segment hinges at the base's end. Its box, -2.8 to 0.2 less 0.2 each end, spans -2.6 to
        // 0.0. Poses are relative to the parent, so this -52° roll adds onto the base's -18°.
        PartDefinition tRightMid = tRight.addOrReplaceChild("tentacle_mid_right",
                CubeListBuilder.create().texOffs(31, 39)
                        .addBox(-1.0F, -2.8F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.25F, -0.2F, -0.25F)),
                PartPose.offsetAndRotation(0.0F, -2.8F, 0.0F, -0.13963F, 0.0F, -0.90757F));
        // The pivot at y -2.6 again meets the top of the shrunk middle box. The tip box shrinks by
        // 0.4 to span -2.2 to 0.0. Adding its -68° roll, the rolls sum to roughly -138° at the tip
        // before any CURL motion; pitch also stacks, so the sum is only approximate.
        tRightMid.addOrReplaceChild("tentacle_tip_right",
                CubeListBuilder.create().texOffs(27, 41)
                        .addBox(-0.5F, -2.6F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F, -0.4F, 0.0F)),
                PartPose.offsetAndRotation(0.0F, -2.6F, 0.0F, -0.10472F, 0.0F, -1.18682F));
        // The plane starts at its pivot corner and extends 6 down and 4 back from (-4.1, 4.2,
        // 1.2). It is the part the zero-offset FLUTTER entry in OUTER_PARTS targets.
        rightArm.addOrReplaceChild("fin_right",
                CubeListBuilder.create().texOffs(50, 28)
                        .addBox(0.0F, 0.0F, 0.0F, 0.0F, 6.0F, 4.0F, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(-4.1F, 4.2F, 1.2F, 0.0F, -0.55851F, 0.0F)); // 32°

        // Left arm: the right arm mirrored.
        PartDefinition leftArm = SpoilArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
        // The left barnacles mirror x: the box at -4.2 to -2.2 becomes 2.2 to 4.2, and the one at
        // -2.6 to -0.6 becomes 0.6 to 2.6. Every deformation here is the right one plus 0.02 per
        // axis, so the left cubes come out 0.04 larger along each axis than their right twins.
        leftArm.addOrReplaceChild("barnacles_left",
                CubeListBuilder.create().texOffs(19, 41).mirror()
                        .addBox(2.2F, -4.7F, -2.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.02F, -0.28F, 0.02F))
                        .texOffs(53, 42)
                        .addBox(0.6F, -4.55F, 0.2F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.18F, -0.43F, -0.18F)),
                PartPose.ZERO);
        // Same slab as coil_right, with offset x and roll negated and deformation 0.02 larger per
        // axis.
        leftArm.addOrReplaceChild("coil_left",
                CubeListBuilder.create().texOffs(3, 32).mirror()
                        .addBox(-3.5F, -1.0F, -3.5F, 7.0F, 2.0F, 7.0F, new CubeDeformation(-0.08F, 0.02F, -0.08F)),
                // Tilted 10°.
                PartPose.offsetAndRotation(1.0F, 1.6F, 0.0F, 0.0F, 0.0F, -0.17453F));
        // Only the x offset and the roll are negated. The -12° pitch stays, because a mirror
        // across the midplane leaves rotation about x unchanged.
        PartDefinition tLeft = leftArm.addOrReplaceChild("tentacle_left",
                CubeListBuilder.create().texOffs(45, 38).mirror()
                        .addBox(-1.0F, -2.9F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.02F, -0.08F, 0.02F)),
                PartPose.offsetAndRotation(2.8F, -3.4F, 1.2F, -0.20944F, 0.0F, 0.31416F));
        // The pivot sits at the top of the shrunk base, as on the right: -2.9 + 0.08 is about
        // -2.8.
        PartDefinition tLeftMid = tLeft.addOrReplaceChild("tentacle_mid_left",
                CubeListBuilder.create().texOffs(31, 39).mirror()
                        .addBox(-1.0F, -2.8F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.23F, -0.18F, -0.23F)),
                PartPose.offsetAndRotation(0.0F, -2.8F, 0.0F, -0.13963F, 0.0F, 0.90757F));
        // The roll of 68° is positive here, so the left chain curls the opposite way to the right
        // one by the same amounts.
        tLeftMid.addOrReplaceChild("tentacle_tip_left",
                CubeListBuilder.create().texOffs(27, 41).mirror()
                        .addBox(-0.5F, -2.6F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.02F, -0.38F, 0.02F)),
                PartPose.offsetAndRotation(0.0F, -2.6F, 0.0F, -0.10472F, 0.0F, 1.18682F));
        // The offset x and the yaw are fin_right's values negated; its FLUTTER entry uses the -1.0
        // side value.
        leftArm.addOrReplaceChild("fin_left",
                CubeListBuilder.create().texOffs(50, 28).mirror()
                        .addBox(0.0F, 0.0F, 0.0F, 0.0F, 6.0F, 4.0F, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(4.1F, 4.2F, 1.2F, 0.0F, 0.55851F, 0.0F)); // 32°

        // Boots: an ankle fin and toe barnacles on each foot.
        PartDefinition rightLeg = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // The 5x4 plane hangs from a pivot 7 units down the leg. Its -38° yaw turns it outward,
        // and the FLUTTER motion in OUTER_PARTS moves it.
        rightLeg.addOrReplaceChild("ankle_fin_right",
                CubeListBuilder.create().texOffs(39, 35)
                        .addBox(0.0F, 0.0F, 0.0F, 0.0F, 5.0F, 4.0F, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(-2.9F, 7.0F, 1.2F, 0.0F, -0.66323F, 0.0F)); // 38°
        // The first toe barnacle's z deformation of -0.45 makes its 2-deep box 1.1 deep. Both
        // boxes are posed at ZERO and appear in no path table.
        rightLeg.addOrReplaceChild("toe_barnacles_right",
                CubeListBuilder.create().texOffs(43, 43)
                        .addBox(-2.4F, 10.6F, -4.05F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F, -0.3F, -0.45F))
                        .texOffs(6, 45)
                        .addBox(0.1F, 11.5F, -3.45F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3F, 0.0F, -0.05F)),
                PartPose.ZERO);
        PartDefinition leftLeg = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        // This is the right ankle fin with the offset x and the yaw negated.
        leftLeg.addOrReplaceChild("ankle_fin_left",
                CubeListBuilder.create().texOffs(39, 35).mirror()
                        .addBox(0.0F, 0.0F, 0.0F, 0.0F, 5.0F, 4.0F, EnumSet.of(Direction.WEST)),
                PartPose.offsetAndRotation(2.9F, 7.0F, 1.2F, 0.0F, 0.66323F, 0.0F)); // 38°
        // The box x ranges mirror the right foot's: -2.4 to -0.4 becomes 0.4 to 2.4, and 0.1 to
        // 2.1 becomes -2.1 to -0.1. Deformations are again 0.02 larger.
        leftLeg.addOrReplaceChild("toe_barnacles_left",
                CubeListBuilder.create().texOffs(43, 43).mirror()
                        .addBox(0.4F, 10.6F, -4.05F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.02F, -0.28F, -0.43F))
                        .texOffs(6, 45)
                        .addBox(-2.1F, 11.5F, -3.45F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.28F, 0.02F, -0.03F)),
                PartPose.ZERO);

        // UVs are scaled against a 64x64 texture, so every texOffs above is a pixel position on a
        // sheet of that size.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * The inner layer: leggings with a clasp lens, hip tentacles and thigh coils.
     */
    public static LayerDefinition inner() {
        // Starts from the base mesh with the inner-armour deformation, used for the leggings
        // layer. INNER_PARTS only names parts created below.
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // The leggings slot also owns a body group, which holds only the clasp lens.
        PartDefinition body = SpoilArmorModel.group(root, "body", EquipmentSlot.LEGS);
        // The clasp spans y 7.6 to 9.6 and, after the 0.1 shrink on z, z -3.3 to -2.5.
        body.addOrReplaceChild("lens_clasp",
                CubeListBuilder.create().texOffs(40, 32)
                        .addBox(-1.0F, 7.6F, -3.4F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F, 0.0F, -0.1F)),
                PartPose.ZERO);

        // Each hip carries a three-segment tentacle.
        PartDefinition rightLeg = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        // Unlike the shoulder chain, this one grows downward: the box from y -0.2 to 2.8, shrunk
        // by 0.2, spans 0.0 to 2.6. The SWAY entry in INNER_PARTS acts on this base.
        PartDefinition hipTRight = rightLeg.addOrReplaceChild("hip_tentacle_right",
                CubeListBuilder.create().texOffs(24, 32)
                        .addBox(-1.0F, -0.2F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.2F, -0.2F, -0.2F)),
                PartPose.offsetAndRotation(-2.4F, 0.6F, 0.8F, 0.17453F, 0.0F, 0.38397F));
        // The pivot at y 2.6 meets the bottom of the shrunk base. The middle box, -0.4 to 2.6 less
        // 0.4, spans 0.0 to 2.2.
        PartDefinition hipTRightMid = hipTRight.addOrReplaceChild("hip_tentacle_mid_right",
                CubeListBuilder.create().texOffs(32, 32)
                        .addBox(-1.0F, -0.4F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.4F, -0.4F, -0.4F)),
                PartPose.offsetAndRotation(0.0F, 2.6F, 0.0F, 0.38397F, 0.0F, 0.66323F));
        // The pivot at y 2.2 meets the bottom of the shrunk middle box, and the tip box spans 0.0
        // to 1.8. Rolls of 22°, 38° and 50° and pitches of 10°, 22° and 30° stack through the
        // chain, so the tip hangs roughly 110° rolled at rest.
        hipTRightMid.addOrReplaceChild("hip_tentacle_tip_right",
                CubeListBuilder.create().texOffs(46, 32)
                        .addBox(-0.5F, -0.1F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.05F, -0.1F, -0.05F)),
                PartPose.offsetAndRotation(0.0F, 2.2F, 0.0F, 0.5236F, 0.0F, 0.87266F));
        // The 6x2x6 slab, shrunk by 0.3 on x and z and 0.2 on y, renders 5.4 by 1.6 by 5.4,
        // centred 3.4 units down the leg. It appears in no path table.
        rightLeg.addOrReplaceChild("thigh_coil_right",
                CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-3.0F, -1.0F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.3F, -0.2F, -0.3F)),
                // Tilted 8°.
                PartPose.offsetAndRotation(0.0F, 3.4F, 0.0F, 0.0F, 0.0F, 0.13963F));

        PartDefinition leftLeg = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        // This mirrors hip_tentacle_right: the offset x and the roll are negated, the pitch is
        // kept, and the deformation is 0.02 larger per axis.
        PartDefinition hipTLeft = leftLeg.addOrReplaceChild("hip_tentacle_left",
                CubeListBuilder.create().texOffs(24, 32).mirror()
                        .addBox(-1.0F, -0.2F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.18F, -0.18F, -0.18F)),
                PartPose.offsetAndRotation(2.4F, 0.6F, 0.8F, 0.17453F, 0.0F, -0.38397F));
        // Same hinge as the right side: the pivot at y 2.6 sits at the base's shrunk bottom, here
        // 2.8 - 0.18 = 2.62.
        PartDefinition hipTLeftMid = hipTLeft.addOrReplaceChild("hip_tentacle_mid_left",
                CubeListBuilder.create().texOffs(32, 32).mirror()
                        .addBox(-1.0F, -0.4F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(-0.38F, -0.38F, -0.38F)),
                PartPose.offsetAndRotation(0.0F, 2.6F, 0.0F, 0.38397F, 0.0F, -0.66323F));
        // The roll of -50° makes the left tip curl opposite to the right tip by the same amount.
        hipTLeftMid.addOrReplaceChild("hip_tentacle_tip_left",
                CubeListBuilder.create().texOffs(46, 32).mirror()
                        .addBox(-0.5F, -0.1F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.03F, -0.08F, -0.03F)),
                PartPose.offsetAndRotation(0.0F, 2.2F, 0.0F, 0.5236F, 0.0F, -0.87266F));
        // Mirrored thigh coil: the roll is negated and the deformation is 0.02 larger per axis.
        leftLeg.addOrReplaceChild("thigh_coil_left",
                CubeListBuilder.create().texOffs(0, 32).mirror()
                        .addBox(-3.0F, -1.0F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.28F, -0.18F, -0.28F)),
                // Tilted 8°.
                PartPose.offsetAndRotation(0.0F, 3.4F, 0.0F, 0.0F, 0.0F, -0.13963F));

        // Same 64x64 texture size as the outer layer, so the texOffs values here are positions on
        // a sheet of that size.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
