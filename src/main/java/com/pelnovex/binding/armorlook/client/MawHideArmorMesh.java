/*
 * Defines the shapes for a two-layer armor look and the part lists that go with them. outer() and
 * inner() each start from LookArmorModel.baseMesh with the game's outer or inner armor
 * deformation. Each hangs named pieces under groups made by LookArmorModel.group for a body part
 * and an equipment slot, then returns a 64x64 LayerDefinition. OUTER_PARTS and INNER_PARTS give
 * LookArmorModel name paths whose last segment matches a part added by outer() or inner(), so a
 * renamed part must be renamed in these paths too.
 */
package com.pelnovex.binding.armorlook.client;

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

public final class MawHideArmorMesh {
	/**
	 * Each path starts with the root group name its part was added under. The first list names
	 * exactly the ten single-face vein planes from outer(). The second gives each of the six
	 * collar spikes a SPLAY Motion, with a third value of 1.0 for right-hand parts and -1.0 for
	 * left-hand ones. The third list picks the two back collar spikes, the back vein and the spine
	 * teeth.
	 */
	public static final LookArmorModel.Parts OUTER_PARTS = new LookArmorModel.Parts(
		List.of(new String[]{"head", "helmet", "crown_vein"}, new String[]{"head", "helmet", "temple_vein_right"},
			new String[]{"head", "helmet", "temple_vein_left"}, new String[]{"body", "chestplate", "chest_vein_right"},
			new String[]{"body", "chestplate", "chest_vein_left"}, new String[]{"body", "chestplate", "back_vein"},
			new String[]{"right_arm", "chestplate", "arm_vein_right"}, new String[]{"left_arm", "chestplate", "arm_vein_left"},
			new String[]{"right_leg", "boots", "boot_vein_right"}, new String[]{"left_leg", "boots", "boot_vein_left"}),
		List.of(
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_front_right"}, LookArmorModel.Kind.SPLAY, 1.0F, 0.58F),
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_front_outer_right"}, LookArmorModel.Kind.SPLAY,
				1.0F, 4.06F),
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_back_right"}, LookArmorModel.Kind.SPLAY,
				1.0F, 2.9F),
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_front_left"}, LookArmorModel.Kind.SPLAY,
				-1.0F, 1.88F),
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_front_outer_left"}, LookArmorModel.Kind.SPLAY,
				-1.0F, 5.36F),
			new LookArmorModel.Motion(new String[]{"body", "chestplate", "collar_back_left"}, LookArmorModel.Kind.SPLAY,
				-1.0F, 4.2F)),
		List.of(new String[]{"body", "chestplate", "collar_back_right"}, new String[]{"body", "chestplate", "collar_back_left"},
			new String[]{"body", "chestplate", "back_vein"}, new String[]{"body", "chestplate", "spine_teeth"}),
		LookArmorModel.Glow.STEADY
	);

	/**
	 * The only single-face planes inner() builds are the two thigh veins, and both are listed
	 * here; the motion list and the third list are empty.
	 */
	public static final LookArmorModel.Parts INNER_PARTS = new LookArmorModel.Parts(
		List.of(new String[]{"right_leg", "leggings", "thigh_vein_right"}, new String[]{"left_leg", "leggings", "thigh_vein_left"}),
		List.of(),
		List.of(),
		LookArmorModel.Glow.STEADY
	);

	/**
	 * Everything is static, so no instance is ever needed.
	 */
	private MawHideArmorMesh() {
	}

	/**
	 * The head, body and both arms are grouped under HEAD or CHEST, and the legs under FEET. Parts
	 * are added with addOrReplaceChild, so reusing a name under the same parent replaces the
	 * earlier piece.
	 */
	public static LayerDefinition outer() {
		// Apart from inner() passing the inner deformation, both builders start their mesh the
		// same way.
		MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
		PartDefinition root = mesh.getRoot();

		var head = LookArmorModel.group(root, "head", EquipmentSlot.HEAD);
		// Four 1x2x1 fangs sit 1.8 apart along x, from -3.3 to 2.1. The shared deformation trims
		// 0.1 per side in x and z and 0.2 per side in y, so each fang is 0.8 wide and 1.6 tall.
		head.addOrReplaceChild("upper_fangs", CubeListBuilder.create()
			.texOffs(52, 37).addBox(-3.3F, -5.0F, -5.6F, 1, 2, 1, new CubeDeformation(-0.1F, -0.2F, -0.1F))
			.texOffs(60, 39).addBox(-1.5F, -5.0F, -5.6F, 1, 2, 1, new CubeDeformation(-0.1F, -0.2F, -0.1F))
			.texOffs(60, 42).addBox(0.3F, -5.0F, -5.6F, 1, 2, 1, new CubeDeformation(-0.1F, -0.2F, -0.1F))
			.texOffs(6, 47).addBox(2.1F, -5.0F, -5.6F, 1, 2, 1, new CubeDeformation(-0.1F, -0.2F, -0.1F)), PartPose.ZERO);
		// Each tooth sits 0.8 further along +x than a fang (-2.5 against -3.3) and 0.2 further
		// toward +z. This places the three teeth in the gaps between the four fang columns.
		head.addOrReplaceChild("inner_teeth", CubeListBuilder.create()
			.texOffs(56, 39).addBox(-2.5F, -4.6F, -5.4F, 1, 1, 1, new CubeDeformation(-0.15F, 0.0F, -0.2F))
			.texOffs(59, 51).addBox(-0.7F, -4.6F, -5.4F, 1, 1, 1, new CubeDeformation(-0.15F, 0.0F, -0.2F))
			.texOffs(59, 53).addBox(1.1F, -4.6F, -5.4F, 1, 1, 1, new CubeDeformation(-0.15F, 0.0F, -0.2F)), PartPose.ZERO);
		// The box is centred on its pivot in x and z, so the pose offset puts it at the mouth
		// corner. A z-rotation of -0.13963 rad (about 8 degrees) then tilts it about that point.
		head.addOrReplaceChild("corner_fang_right", CubeListBuilder.create()
			.texOffs(52, 32).addBox(-0.5F, -0.4F, -0.5F, 1, 4, 1, new CubeDeformation(0.0F, -0.4F, 0.0F)),
			PartPose.offsetAndRotation(-3.4F, -4.8F, -5.2F, 0.0F, 0.0F, -0.13963F));
		// The x offset and z-rotation flip sign, and mirror() flips the texture. Each deformation
		// value is 0.02 larger, so this copy grows 0.04 along every axis. The same 0.02 step
		// recurs in every left-hand copy below that carries a deformation.
		head.addOrReplaceChild("corner_fang_left", CubeListBuilder.create()
			.mirror().texOffs(52, 32).addBox(-0.5F, -0.4F, -0.5F, 1, 4, 1, new CubeDeformation(0.02F, -0.38F, 0.02F)),
			PartPose.offsetAndRotation(3.4F, -4.8F, -5.2F, 0.0F, 0.0F, 0.13963F));
		// The two cheek fangs are 1.8 apart in y. The second's larger x trim of 0.45 per side
		// leaves it 1.1 wide, against 1.3 for the first.
		head.addOrReplaceChild("side_fangs_right", CubeListBuilder.create()
			.texOffs(50, 52).addBox(-3.85F, -2.35F, -5.65F, 2, 1, 1, new CubeDeformation(-0.35F, -0.15F, -0.15F))
			.texOffs(50, 54).addBox(-3.95F, -0.55F, -5.65F, 2, 1, 1, new CubeDeformation(-0.45F, -0.15F, -0.15F)), PartPose.ZERO);
		// The x ranges mirror the right side, so -3.85..-1.85 becomes 1.85..3.85. mirror() stays
		// on for the second box as well, because the builder keeps the flag for later addBox
		// calls.
		head.addOrReplaceChild("side_fangs_left", CubeListBuilder.create()
			.mirror().texOffs(50, 52).addBox(1.85F, -2.35F, -5.65F, 2, 1, 1, new CubeDeformation(-0.33F, -0.13F, -0.13F))
			.texOffs(50, 54).addBox(1.95F, -0.55F, -5.65F, 2, 1, 1, new CubeDeformation(-0.43F, -0.13F, -0.13F)), PartPose.ZERO);
		// The scutes step 2.6 along z from -4.0. Each 3-deep box loses 0.4 per side, leaving it
		// 2.2 deep with a 0.4 gap to the next: scute0 spans -3.6..-1.4 and scute1 starts at -1.0.
		head.addOrReplaceChild("scute0", CubeListBuilder.create()
			.texOffs(44, 45).addBox(-2.0F, -9.75F, -4.0F, 4, 1, 3, new CubeDeformation(0.0F, -0.15F, -0.4F)), PartPose.ZERO);
		head.addOrReplaceChild("scute1", CubeListBuilder.create()
			.texOffs(44, 41).addBox(-2.5F, -9.75F, -1.4F, 5, 1, 3, new CubeDeformation(0.0F, -0.15F, -0.4F)), PartPose.ZERO);
		// Only the rear scute is also narrowed in x, from 5 to 4.6.
		head.addOrReplaceChild("scute2", CubeListBuilder.create()
			.texOffs(0, 43).addBox(-2.5F, -9.75F, 1.2F, 5, 1, 3, new CubeDeformation(-0.2F, -0.15F, -0.4F)), PartPose.ZERO);
		// Each vein segment has zero depth and only the listed face, so it draws as one flat quad.
		// The segments join end to end in y and shift one unit sideways from one to the next.
		head.addOrReplaceChild("crown_vein", CubeListBuilder.create()
			.texOffs(60, 32).addBox(0.0F, -8.0F, 5.08F, 1, 3, 0, EnumSet.of(Direction.SOUTH))
			.texOffs(62, 51).addBox(1.0F, -5.0F, 5.08F, 1, 2, 0, EnumSet.of(Direction.SOUTH))
			.texOffs(61, 32).addBox(0.0F, -3.0F, 5.08F, 1, 3, 0, EnumSet.of(Direction.SOUTH)), PartPose.ZERO);
		// These planes stand at x = -5.08 and show only WEST, the side counterpart of the crown
		// vein's plane at z = 5.08.
		head.addOrReplaceChild("temple_vein_right", CubeListBuilder.create()
			.texOffs(63, 31).addBox(-5.08F, -8.0F, 1.0F, 0, 3, 1, EnumSet.of(Direction.WEST))
			.texOffs(62, 34).addBox(-5.08F, -5.0F, 2.0F, 0, 3, 1, EnumSet.of(Direction.WEST))
			.texOffs(56, 51).addBox(-5.08F, -2.0F, 1.0F, 0, 2, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);
		// The left temple vein has two segments where the right one has three. It starts one unit
		// lower in y and two units further toward -z.
		head.addOrReplaceChild("temple_vein_left", CubeListBuilder.create()
			.texOffs(56, 51).addBox(5.08F, -7.0F, -1.0F, 0, 2, 1, EnumSet.of(Direction.EAST))
			.texOffs(62, 34).addBox(5.08F, -5.0F, 0.0F, 0, 3, 1, EnumSet.of(Direction.EAST)), PartPose.ZERO);

		var body = LookArmorModel.group(root, "body", EquipmentSlot.CHEST);
		// An 11x2x7 box needs a 36x9 texture area, so starting at (16, 32) it reaches x 52 and y
		// 41, inside the 64x64 sheet.
		body.addOrReplaceChild("torc", CubeListBuilder.create()
			.texOffs(16, 32).addBox(-5.5F, 0.5F, -3.5F, 11, 2, 7, new CubeDeformation(-0.2F, -0.4F, -0.1F)), PartPose.ZERO);
		// The collar spikes pivot at their pose offsets on y = 2.0, and all lean -0.24435 rad
		// (about 14 degrees) about x.
		body.addOrReplaceChild("collar_front_right", CubeListBuilder.create()
			.texOffs(56, 32).addBox(-0.5F, -0.3F, -0.5F, 1, 3, 1, new CubeDeformation(-0.1F, -0.3F, -0.1F)),
			PartPose.offsetAndRotation(-1.3F, 2.0F, -3.4F, -0.24435F, 0.0F, 0.0F));
		body.addOrReplaceChild("collar_front_outer_right", CubeListBuilder.create()
			.texOffs(10, 47).addBox(-0.5F, -0.1F, -0.5F, 1, 2, 1, new CubeDeformation(-0.1F, -0.1F, -0.1F)),
			PartPose.offsetAndRotation(-3.5F, 2.0F, -3.3F, -0.24435F, 0.0F, 0.0F));
		// A y-rotation of π turns the back spikes round to face +z. The left one uses -π, which
		// gives the same orientation.
		body.addOrReplaceChild("collar_back_right", CubeListBuilder.create()
			.texOffs(58, 48).addBox(-0.5F, 0.0F, -0.5F, 1, 2, 1, new CubeDeformation(-0.1F, 0.0F, -0.1F)),
			PartPose.offsetAndRotation(-1.6F, 2.0F, 3.4F, -0.24435F, 3.14159F, 0.0F));
		body.addOrReplaceChild("collar_front_left", CubeListBuilder.create()
			.mirror().texOffs(56, 32).addBox(-0.5F, -0.3F, -0.5F, 1, 3, 1, new CubeDeformation(-0.08F, -0.28F, -0.08F)),
			PartPose.offsetAndRotation(1.3F, 2.0F, -3.4F, -0.24435F, 0.0F, 0.0F));
		body.addOrReplaceChild("collar_front_outer_left", CubeListBuilder.create()
			.mirror().texOffs(10, 47).addBox(-0.5F, -0.1F, -0.5F, 1, 2, 1, new CubeDeformation(-0.08F, -0.08F, -0.08F)),
			PartPose.offsetAndRotation(3.5F, 2.0F, -3.3F, -0.24435F, 0.0F, 0.0F));
		body.addOrReplaceChild("collar_back_left", CubeListBuilder.create()
			.mirror().texOffs(58, 48).addBox(-0.5F, 0.0F, -0.5F, 1, 2, 1, new CubeDeformation(-0.08F, 0.02F, -0.08F)),
			PartPose.offsetAndRotation(1.6F, 2.0F, 3.4F, -0.24435F, -3.14159F, 0.0F));
		// The chest veins sit at z = -3.08 facing NORTH, and the back vein at +3.08 facing SOUTH.
		// Here the segments step from x -3 to -1 while running down from y 3 to 11.
		body.addOrReplaceChild("chest_vein_right", CubeListBuilder.create()
			.texOffs(63, 53).addBox(-3.0F, 3.0F, -3.08F, 1, 2, 0, EnumSet.of(Direction.NORTH))
			.texOffs(14, 47).addBox(-2.0F, 5.0F, -3.08F, 1, 3, 0, EnumSet.of(Direction.NORTH))
			.texOffs(15, 47).addBox(-1.0F, 8.0F, -3.08F, 1, 3, 0, EnumSet.of(Direction.NORTH)), PartPose.ZERO);
		body.addOrReplaceChild("chest_vein_left", CubeListBuilder.create()
			.texOffs(62, 48).addBox(3.0F, 4.0F, -3.08F, 1, 3, 0, EnumSet.of(Direction.NORTH))
			.texOffs(60, 55).addBox(2.0F, 7.0F, -3.08F, 1, 2, 0, EnumSet.of(Direction.NORTH)), PartPose.ZERO);
		body.addOrReplaceChild("back_vein", CubeListBuilder.create()
			.texOffs(60, 55).addBox(1.0F, 2.0F, 3.08F, 1, 2, 0, EnumSet.of(Direction.SOUTH))
			.texOffs(62, 48).addBox(0.0F, 4.0F, 3.08F, 1, 3, 0, EnumSet.of(Direction.SOUTH))
			.texOffs(59, 32).addBox(1.0F, 7.0F, 3.08F, 1, 4, 0, EnumSet.of(Direction.SOUTH)), PartPose.ZERO);
		// The four spine teeth are spaced 2.4 in y (1.55, 3.95, 6.35, 8.75). The z trim grows 0.2,
		// 0.3, 0.4 per side, so the 2-deep teeth come out 1.6, 1.4 and 1.2 deep. The last tooth is
		// a 1x1x1 cube with no z trim.
		body.addOrReplaceChild("spine_teeth", CubeListBuilder.create()
			.texOffs(56, 36).addBox(-0.5F, 1.55F, 2.8F, 1, 1, 2, new CubeDeformation(-0.05F, -0.05F, -0.2F))
			.texOffs(58, 45).addBox(-0.5F, 3.95F, 2.7F, 1, 1, 2, new CubeDeformation(-0.05F, -0.05F, -0.3F))
			.texOffs(0, 47).addBox(-0.5F, 6.35F, 2.6F, 1, 1, 2, new CubeDeformation(-0.05F, -0.05F, -0.4F))
			.texOffs(56, 55).addBox(-0.5F, 8.75F, 3.0F, 1, 1, 1, new CubeDeformation(-0.05F, -0.05F, 0.0F)), PartPose.ZERO);

		// Both arm groups use the CHEST slot, like the body.
		var rightArm = LookArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);
		// The mantle is the parent of the top plate and the flap, so any pose applied to it
		// carries both along.
		var mantleRight = rightArm.addOrReplaceChild("mantle_right", CubeListBuilder.create()
			.texOffs(16, 41).addBox(-5.1F, -4.25F, -3.5F, 7, 2, 7, new CubeDeformation(-0.2F, -0.25F, 0.0F)), PartPose.ZERO);
		mantleRight.addOrReplaceChild("mantle_top_right", CubeListBuilder.create()
			.texOffs(28, 50).addBox(-4.4F, -5.0F, -3.0F, 5, 1, 6, new CubeDeformation(-0.2F, 0.0F, -0.4F)), PartPose.ZERO);
		// The flap pivots at (-4.9, -2.5, 0) and tilts 0.17453 rad (10 degrees) about z. Its fangs
		// are added with PartPose.ZERO, so they take on this tilt. They start at y 3.6, just above
		// the flap box's bottom at 3.9.
		var flapRight = mantleRight.addOrReplaceChild("mantle_flap_right", CubeListBuilder.create()
			.texOffs(0, 32).addBox(-1.0F, -0.1F, -3.5F, 1, 4, 7, new CubeDeformation(0.0F, -0.1F, -0.1F)),
			PartPose.offsetAndRotation(-4.9F, -2.5F, 0.0F, 0.0F, 0.0F, 0.17453F));
		flapRight.addOrReplaceChild("mantle_fangs_right", CubeListBuilder.create()
			.texOffs(50, 49).addBox(-1.1F, 3.6F, -2.7F, 1, 2, 1, new CubeDeformation(-0.1F, -0.2F, -0.1F))
			.texOffs(54, 49).addBox(-1.1F, 3.5F, 1.7F, 1, 2, 1, new CubeDeformation(-0.1F, -0.3F, -0.1F)), PartPose.ZERO);
		rightArm.addOrReplaceChild("arm_vein_right", CubeListBuilder.create()
			.texOffs(62, 54).addBox(-4.08F, 6.0F, 0.0F, 0, 2, 1, EnumSet.of(Direction.WEST))
			.texOffs(58, 50).addBox(-4.08F, 8.0F, -1.0F, 0, 3, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		var leftArm = LookArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);
		// This box spans -1.9..5.1, the right mantle's -5.1..1.9 reflected across x = 0.
		var mantleLeft = leftArm.addOrReplaceChild("mantle_left", CubeListBuilder.create()
			.mirror().texOffs(16, 41).addBox(-1.9F, -4.25F, -3.5F, 7, 2, 7, new CubeDeformation(-0.18F, -0.23F, 0.02F)), PartPose.ZERO);
		mantleLeft.addOrReplaceChild("mantle_top_left", CubeListBuilder.create()
			.mirror().texOffs(28, 50).addBox(-0.6F, -5.0F, -3.0F, 5, 1, 6, new CubeDeformation(-0.18F, 0.02F, -0.38F)), PartPose.ZERO);
		// The pivot and tilt flip sign, and the box moves from x -1..0 to 0..1, so it still
		// extends away from the body to 5.9.
		var flapLeft = mantleLeft.addOrReplaceChild("mantle_flap_left", CubeListBuilder.create()
			.mirror().texOffs(0, 32).addBox(0.0F, -0.1F, -3.5F, 1, 4, 7, new CubeDeformation(0.02F, -0.08F, -0.08F)),
			PartPose.offsetAndRotation(4.9F, -2.5F, 0.0F, 0.0F, 0.0F, -0.17453F));
		flapLeft.addOrReplaceChild("mantle_fangs_left", CubeListBuilder.create()
			.mirror().texOffs(50, 49).addBox(0.1F, 3.6F, -2.7F, 1, 2, 1, new CubeDeformation(-0.08F, -0.18F, -0.08F))
			.texOffs(54, 49).addBox(0.1F, 3.5F, 1.7F, 1, 2, 1, new CubeDeformation(-0.08F, -0.28F, -0.08F)), PartPose.ZERO);
		// These planes stand at x = 4.08, the right arm vein's -4.08 with the sign flipped.
		leftArm.addOrReplaceChild("arm_vein_left", CubeListBuilder.create()
			.mirror().texOffs(62, 54).addBox(4.08F, 6.0F, 0.0F, 0, 2, 1, EnumSet.of(Direction.WEST))
			.texOffs(58, 50).addBox(4.08F, 8.0F, -1.0F, 0, 3, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		var rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
		// A 7x2x7 box needs a 28x9 texture area, so (0, 50) reaches x 28 and y 59, within the
		// sheet.
		rightLeg.addOrReplaceChild("cuff_right", CubeListBuilder.create()
			.texOffs(0, 50).addBox(-3.5F, 5.5F, -3.5F, 7, 2, 7, new CubeDeformation(-0.1F, -0.1F, -0.1F)), PartPose.ZERO);
		// The boot vein planes stand at x = -2.98, with two 2-tall segments from y 7.4 to 11.4.
		rightLeg.addOrReplaceChild("boot_vein_right", CubeListBuilder.create()
			.texOffs(63, 54).addBox(-2.98F, 7.4F, 0.0F, 0, 2, 1, EnumSet.of(Direction.WEST))
			.texOffs(50, 55).addBox(-2.98F, 9.4F, 1.0F, 0, 2, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		var leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
		leftLeg.addOrReplaceChild("cuff_left", CubeListBuilder.create()
			.mirror().texOffs(0, 50).addBox(-3.5F, 5.5F, -3.5F, 7, 2, 7, new CubeDeformation(-0.08F, -0.08F, -0.08F)), PartPose.ZERO);
		leftLeg.addOrReplaceChild("boot_vein_left", CubeListBuilder.create()
			.mirror().texOffs(63, 54).addBox(2.98F, 7.4F, 0.0F, 0, 2, 1, EnumSet.of(Direction.WEST))
			.texOffs(50, 55).addBox(2.98F, 9.4F, 1.0F, 0, 2, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		// Every texOffs above, together with its box's texture area, has to stay inside this 64x64
		// size.
		return LayerDefinition.create(mesh, 64, 64);
	}

	/**
	 * Builds the inner layer, which holds only leg pieces grouped under the LEGS slot.
	 */
	public static LayerDefinition inner() {
		MeshDefinition mesh = LookArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
		PartDefinition root = mesh.getRoot();

		var rightLeg = LookArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
		// After the per-side trims, the 4x4x1 knee pad renders 3.6 wide, 3.2 tall and 0.8 deep, in
		// front of the leg at z -3.1.
		rightLeg.addOrReplaceChild("knee_pad_right", CubeListBuilder.create()
			.texOffs(0, 32).addBox(-2.0F, 3.8F, -3.1F, 4, 4, 1, new CubeDeformation(-0.2F, -0.4F, -0.1F)), PartPose.ZERO);
		// Two 3-tall segments run from y 0 to 6 on the plane x = -2.48, shifted one unit in z
		// between them.
		rightLeg.addOrReplaceChild("thigh_vein_right", CubeListBuilder.create()
			.texOffs(10, 31).addBox(-2.48F, 0.0F, -1.0F, 0, 3, 1, EnumSet.of(Direction.WEST))
			.texOffs(11, 31).addBox(-2.48F, 3.0F, 0.0F, 0, 3, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		var leftLeg = LookArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
		leftLeg.addOrReplaceChild("knee_pad_left", CubeListBuilder.create()
			.mirror().texOffs(0, 32).addBox(-2.0F, 3.8F, -3.1F, 4, 4, 1, new CubeDeformation(-0.18F, -0.38F, -0.08F)), PartPose.ZERO);
		// This is the right thigh vein reflected to x = 2.48, with the texture mirrored.
		leftLeg.addOrReplaceChild("thigh_vein_left", CubeListBuilder.create()
			.mirror().texOffs(10, 31).addBox(2.48F, 0.0F, -1.0F, 0, 3, 1, EnumSet.of(Direction.WEST))
			.texOffs(11, 31).addBox(2.48F, 3.0F, 0.0F, 0, 3, 1, EnumSet.of(Direction.WEST)), PartPose.ZERO);

		// Uses the same 64x64 texture size as outer().
		return LayerDefinition.create(mesh, 64, 64);
	}
}
