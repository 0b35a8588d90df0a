/*
 * Builds the two armor layer meshes for one armor set and lists, by name path, which of their
 * parts get extra handling. outer() and inner() each start from SpoilArmorModel.baseMesh with the
 * outer or inner armor deformation. They attach parts under per-limb groups from
 * SpoilArmorModel.group for an equipment slot, nesting children through the PartDefinition each
 * addOrReplaceChild returns, and finish with a 128×128-texture LayerDefinition. The static Parts
 * and Extra lists name those parts by child-name paths, limb first, so they only match while names
 * and nesting in the builders stay the same. The OUTER_ lists go with outer() and the INNER_ lists
 * with inner().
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
 * Holds only static data and the two layer factories; nothing here keeps state between calls.
 */
public final class FirstdarkArmorMesh {
    /**
     * Three path lists in the order SpoilArmorModel.Parts takes them; the middle one is empty.
     * Each path gives the limb, then the slot name (helmet, chestplate, boots), which pairs with
     * HEAD, CHEST and FEET in outer(), then nested children down to the target part. The first
     * list ends on tips, mouths, orbit stars, the core and the star shells. The third list ends on
     * the yoke and the pipes, so each pipe and its own mouth land in different lists.
     */
    public static final SpoilArmorModel.Parts OUTER_PARTS = new SpoilArmorModel.Parts(
            List.of(
                    new String[]{"head", "helmet", "shard_centre", "shard_centre_tip"},
                    new String[]{"head", "helmet", "shard_right", "shard_right_tip"},
                    new String[]{"head", "helmet", "shard_left", "shard_left_tip"},
                    new String[]{"head", "helmet", "shard_outer_right", "shard_outer_right_tip"},
                    new String[]{"head", "helmet", "shard_outer_left", "shard_outer_left_tip"},
                    new String[]{"head", "helmet", "orbit", "orbit_star0"},
                    new String[]{"head", "helmet", "orbit", "orbit_star1"},
                    new String[]{"head", "helmet", "orbit", "orbit_star2"},
                    new String[]{"head", "helmet", "stars_a"},
                    new String[]{"head", "helmet", "stars_b"},
                    new String[]{"head", "helmet", "stars_c"},
                    new String[]{"body", "chestplate", "core"},
                    new String[]{"body", "chestplate", "pipe_centre", "mouth_centre"},
                    new String[]{"body", "chestplate", "pipe_inner_right", "mouth_inner_right"},
                    new String[]{"body", "chestplate", "pipe_inner_left", "mouth_inner_left"},
                    new String[]{"body", "chestplate", "pipe_outer_right", "mouth_outer_right"},
                    new String[]{"body", "chestplate", "pipe_outer_left", "mouth_outer_left"},
                    new String[]{"body", "chestplate", "stars_a"},
                    new String[]{"body", "chestplate", "stars_b"},
                    new String[]{"body", "chestplate", "stars_c"},
                    new String[]{"right_arm", "chestplate", "stars_a_right_arm"},
                    new String[]{"right_arm", "chestplate", "stars_b_right_arm"},
                    new String[]{"right_arm", "chestplate", "stars_c_right_arm"},
                    new String[]{"left_arm", "chestplate", "stars_a_left_arm"},
                    new String[]{"left_arm", "chestplate", "stars_b_left_arm"},
                    new String[]{"left_arm", "chestplate", "stars_c_left_arm"},
                    new String[]{"right_leg", "boots", "stars_a_right_boot"},
                    new String[]{"right_leg", "boots", "stars_b_right_boot"},
                    new String[]{"right_leg", "boots", "stars_c_right_boot"},
                    new String[]{"left_leg", "boots", "stars_a_left_boot"},
                    new String[]{"left_leg", "boots", "stars_b_left_boot"},
                    new String[]{"left_leg", "boots", "stars_c_left_boot"}
            ),
            List.of(),
            List.of(
                    new String[]{"body", "chestplate", "yoke"},
                    new String[]{"body", "chestplate", "pipe_centre"},
                    new String[]{"body", "chestplate", "pipe_inner_right"},
                    new String[]{"body", "chestplate", "pipe_inner_left"},
                    new String[]{"body", "chestplate", "pipe_outer_right"},
                    new String[]{"body", "chestplate", "pipe_outer_left"}
            )
    );

    /**
     * The leggings layer fills only the first list: clasp_core plus nine star shells, three on the
     * body and three per leg. The belt, clasp, knees and hip veils end no path here.
     */
    public static final SpoilArmorModel.Parts INNER_PARTS = new SpoilArmorModel.Parts(
            List.of(
                    new String[]{"body", "leggings", "clasp_core"},
                    new String[]{"body", "leggings", "stars_a"},
                    new String[]{"body", "leggings", "stars_b"},
                    new String[]{"body", "leggings", "stars_c"},
                    new String[]{"right_leg", "leggings", "stars_a_right_leg"},
                    new String[]{"right_leg", "leggings", "stars_b_right_leg"},
                    new String[]{"right_leg", "leggings", "stars_c_right_leg"},
                    new String[]{"left_leg", "leggings", "stars_a_left_leg"},
                    new String[]{"left_leg", "leggings", "stars_b_left_leg"},
                    new String[]{"left_leg", "leggings", "stars_c_left_leg"}
            ),
            List.of(),
            List.of()
    );

    /**
     * Each entry pairs a part path with a Way and two floats. The first float is 1.0 everywhere
     * except the left-side veil chains, which use -1.0. Down a veil chain the second float drops
     * by 0.45 per segment, as in the right arm veil's 0.6, 0.15 and -0.3. Each left chain starts
     * 1.3 above its right twin (0.6 versus 1.9). The a, b and c star shells of every group get
     * rising values, such as 0.9, 2.6 and 4.3 on the head.
     */
    public static final List<FirstdarkArmorModel.Extra> OUTER_EXTRA = List.of(
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "orbit"}, FirstdarkArmorModel.Way.SPIN, 1.0f, 0.0f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "veil_right"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, 0.0f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "veil_right", "veil_right_mid"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, -0.45f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "veil_left"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.3f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "veil_left", "veil_left_mid"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 0.85f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "stars_a"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 0.9f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "stars_b"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.6f),
            new FirstdarkArmorModel.Extra(new String[]{"head", "helmet", "stars_c"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 4.3f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "chestplate", "core"}, FirstdarkArmorModel.Way.BREATHE, 1.0f, 0.0f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "chestplate", "stars_a"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 0.3f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "chestplate", "stars_b"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.2f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "chestplate", "stars_c"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 4.1f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "veil_arm_right"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, 0.6f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "veil_arm_right", "veil_arm_right_mid"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, 0.15f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "veil_arm_right", "veil_arm_right_mid", "veil_arm_right_tip"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, -0.3f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "stars_a_right_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 0.7f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "stars_b_right_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.0f),
            new FirstdarkArmorModel.Extra(new String[]{"right_arm", "chestplate", "stars_c_right_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 3.3f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "veil_arm_left"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.9f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "veil_arm_left", "veil_arm_left_mid"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.45f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "veil_arm_left", "veil_arm_left_mid", "veil_arm_left_tip"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.0f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "stars_a_left_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 1.9f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "stars_b_left_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 3.0f),
            new FirstdarkArmorModel.Extra(new String[]{"left_arm", "chestplate", "stars_c_left_arm"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 4.1f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "boots", "heel_veil_right"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, 0.2f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "boots", "heel_veil_right", "heel_veil_right_mid"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, -0.25f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "boots", "stars_a_right_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 0.5f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "boots", "stars_b_right_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.0f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "boots", "stars_c_right_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 3.5f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "boots", "heel_veil_left"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.5f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "boots", "heel_veil_left", "heel_veil_left_mid"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.05f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "boots", "stars_a_left_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 1.6f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "boots", "stars_b_left_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.8f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "boots", "stars_c_left_boot"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 4.0f)
    );
    /**
     * Same pattern for the leggings layer: the right hip veil steps 0.4, -0.05, -0.5 and the left
     * one 1.7, 1.25, 0.8, again 0.45 apart and 1.3 higher on the left. clasp_core uses BREATHE
     * with 1.0 as its second float, where the chest core has 0.0.
     */
    public static final List<FirstdarkArmorModel.Extra> INNER_EXTRA = List.of(
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "clasp_core"}, FirstdarkArmorModel.Way.BREATHE, 1.0f, 1.0f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_right"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, 0.4f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_right", "hip_veil_right_mid"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, -0.05f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_right", "hip_veil_right_mid", "hip_veil_right_tip"}, FirstdarkArmorModel.Way.RIPPLE, 1.0f, -0.5f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_left"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.7f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_left", "hip_veil_left_mid"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 1.25f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "hip_veil_left", "hip_veil_left_mid", "hip_veil_left_tip"}, FirstdarkArmorModel.Way.RIPPLE, -1.0f, 0.8f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "stars_a"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 1.1f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "stars_b"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.5f),
            new FirstdarkArmorModel.Extra(new String[]{"body", "leggings", "stars_c"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 3.9f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "leggings", "stars_a_right_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 0.2f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "leggings", "stars_b_right_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 1.8f),
            new FirstdarkArmorModel.Extra(new String[]{"right_leg", "leggings", "stars_c_right_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 3.4f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "leggings", "stars_a_left_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 1.4f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "leggings", "stars_b_left_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 2.7f),
            new FirstdarkArmorModel.Extra(new String[]{"left_leg", "leggings", "stars_c_left_leg"}, FirstdarkArmorModel.Way.TWINKLE, 1.0f, 4.0f)
    );

    /**
     * Static holder only; the private constructor blocks instances.
     */
    private FirstdarkArmorMesh() {}

    /**
     * Builds the outer armor layer: helmet, chest and arm pieces, and boots. The PartDefinition
     * returned by each addOrReplaceChild is kept when the part needs children, and that nesting is
     * what the paths in OUTER_PARTS and OUTER_EXTRA spell out. addOrReplaceChild replaces a child
     * of the same name, so names must stay unique under one parent; stars_a to stars_c repeat only
     * under different groups.
     */
    public static LayerDefinition outer() {
        // Passes the outer armor deformation to the shared base mesh, where inner() passes the
        // inner one.
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.OUTER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // Helmet pieces hang off the head group for the HEAD slot; every path to them begins head,
        // helmet.
        PartDefinition headHelmet = SpoilArmorModel.group(root, "head", EquipmentSlot.HEAD);

        // Band around the head: the box spans -5.5 to 5.5 on x and z and y -7.1 to -5.1. Shrinking
        // by 0.2 on x and z and 0.4 vertically leaves a thin ring from y -6.7 to -5.5.
        headHelmet.addOrReplaceChild("circlet", CubeListBuilder.create().texOffs(24, 64).addBox(-5.5f, -7.1f, -5.5f, 11.0f, 2.0f, 11.0f, new CubeDeformation(-0.20f, -0.40f, -0.20f)), PartPose.ZERO);

        // Centre shard: a 1×4×1 box rising from its pivot (y -4 to 0), tilted back about x by
        // -0.20944 rad, about -12°. Its tip is placed at y -4, the exact top of this box.
        PartDefinition shardCentre = headHelmet.addOrReplaceChild("shard_centre", CubeListBuilder.create().texOffs(124, 64).addBox(-0.5f, -4.0f, -0.5f, 1.0f, 4.0f, 1.0f), PartPose.offsetAndRotation(0.0f, -8.8f, 1.6f, -0.20944f, 0.0f, 0.0f));
        // The tip rises 3 more units in the shard's own rotated frame, so any rotation of the
        // parent carries it along.
        shardCentre.addOrReplaceChild("shard_centre_tip", CubeListBuilder.create().texOffs(122, 74).addBox(-0.5f, -3.0f, -0.5f, 1.0f, 3.0f, 1.0f), PartPose.offset(0.0f, -4.0f, 0.0f));

        // Side shard: the box runs y -3.75 to 0.25, but the -0.25 vertical deformation trims it to
        // -3.5 to 0, which is why its tip sits at -3.5. It leans about -10° on x and -20° on z.
        PartDefinition shardRight = headHelmet.addOrReplaceChild("shard_right",  CubeListBuilder.create().texOffs(124, 69).addBox(-0.5f, -3.75f, -0.5f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.0f, -0.25f, 0.0f)), PartPose.offsetAndRotation(-2.20f, -8.70f, 1.40f, -0.17453f, 0.0f, -0.34907f));
        // Same trim on the tip: -2.75 to 0.25 becomes -2.5 to 0.
        shardRight.addOrReplaceChild("shard_right_tip",  CubeListBuilder.create().texOffs(76, 75).addBox(-0.5f, -2.75f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, -0.25f, 0.0f)), PartPose.offset(0.0f, -3.5f, 0.0f));

        // Left twin of shard_right: the x offset and z rotation are negated, and it reuses the
        // same UV region with mirror(). Its deformation is 0.02 larger on every axis than the
        // right one's. The left-side pieces below repeat this, apart from the star shells.
        PartDefinition shardLeft  = headHelmet.addOrReplaceChild("shard_left",  CubeListBuilder.create().texOffs(124, 69).mirror().addBox(-0.5f, -3.75f, -0.5f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.02f, -0.23f, 0.02f)), PartPose.offsetAndRotation(2.20f, -8.70f, 1.40f, -0.17453f, 0.0f, 0.34907f));
        shardLeft.addOrReplaceChild("shard_left_tip",  CubeListBuilder.create().texOffs(76, 75).mirror().addBox(-0.5f, -2.75f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.02f, -0.23f, 0.02f)), PartPose.offset(0.0f, -3.5f, 0.0f));

        // Outer shard: a shorter 3-unit box trimmed to y -2.5 to 0, leaning outward about 42° on z
        // and -8° on x, with its tip at -2.5.
        PartDefinition shardOuterRight = headHelmet.addOrReplaceChild("shard_outer_right", CubeListBuilder.create().texOffs(80, 75).addBox(-0.5f, -2.75f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, -0.25f, 0.0f)), PartPose.offsetAndRotation(-3.90f, -8.30f, 1.10f, -0.13963f, 0.0f, -0.73304f));
        shardOuterRight.addOrReplaceChild("shard_outer_right_tip", CubeListBuilder.create().texOffs(118, 75).addBox(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f), PartPose.offset(0.0f, -2.5f, 0.0f));

        PartDefinition shardOuterLeft  = headHelmet.addOrReplaceChild("shard_outer_left",  CubeListBuilder.create().texOffs(80, 75).mirror().addBox(-0.5f, -2.75f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.02f, -0.23f, 0.02f)), PartPose.offsetAndRotation(3.90f, -8.30f, 1.10f, -0.13963f, 0.0f, 0.73304f));
        // shard_outer_right_tip has no deformation, yet this tip still takes the 0.02 left-side
        // growth on all three axes.
        shardOuterLeft.addOrReplaceChild("shard_outer_left_tip",  CubeListBuilder.create().texOffs(118, 75).mirror().addBox(-0.5f, -2.0f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(0.02f, 0.02f, 0.02f)), PartPose.offset(0.0f, -2.5f, 0.0f));

        // Empty pivot with no cubes, only a position above the head at (0, -12.6, 1.4). The three
        // stars are placed around it, and OUTER_EXTRA gives SPIN to this node rather than to the
        // stars.
        PartDefinition orbit = headHelmet.addOrReplaceChild("orbit", CubeListBuilder.create(), PartPose.offset(0.0f, -12.6f, 1.4f));
        // The stars lie on a circle of radius 5.2 in the x–z plane, 120° apart. 5.2·cos120° = -2.6
        // and 5.2·sin120° ≈ 4.5033 give (5.2, 0), (-2.6, 4.5033) and (-2.6, -4.5033). Each 1-unit
        // cube is shrunk 0.1 per side to 0.8.
        orbit.addOrReplaceChild("orbit_star0", CubeListBuilder.create().texOffs(68, 75).addBox(-0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f, new CubeDeformation(-0.10f, -0.10f, -0.10f)), PartPose.offset(5.2f, 0.0f, 0.0f));
        orbit.addOrReplaceChild("orbit_star1", CubeListBuilder.create().texOffs(72, 75).addBox(-0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f, new CubeDeformation(-0.10f, -0.10f, -0.10f)), PartPose.offset(-2.6f, 0.0f, 4.5033f));
        orbit.addOrReplaceChild("orbit_star2", CubeListBuilder.create().texOffs(8, 83).addBox(-0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f, new CubeDeformation(-0.10f, -0.10f, -0.10f)), PartPose.offset(-2.6f, 0.0f, -4.5033f));

        // A zero-depth box built with only the NORTH face, so it renders as one 3×4 plane hanging
        // from its pivot at the back of the head. It is tilted about 28° on x and 8° on z.
        PartDefinition veilRight = headHelmet.addOrReplaceChild("veil_right", CubeListBuilder.create().texOffs(112, 75).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(-2.30f, -5.80f, 5.20f, 0.48869f, 0.0f, 0.13963f));
        // The lower segment hangs at y 4, the bottom edge of the 4-tall parent plane, so the two
        // stay joined when the parent rotates.
        veilRight.addOrReplaceChild("veil_right_mid", CubeListBuilder.create().texOffs(124, 78).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 4.0f, 0.0f));

        // Mirror of veil_right with x and z rotation negated, but it uses its own UV region
        // instead of mirror().
        PartDefinition veilLeft  = headHelmet.addOrReplaceChild("veil_left",  CubeListBuilder.create().texOffs(115, 75).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 4.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(2.30f, -5.80f, 5.20f, 0.48869f, 0.0f, -0.13963f));
        veilLeft.addOrReplaceChild("veil_left_mid", CubeListBuilder.create().texOffs(124, 81).addBox(-1.5f, 0.0f, 0.0f, 3.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 4.0f, 0.0f));

        // Three concentric shells around the 8×8×8 head box, grown by 1.03, 1.06 and 1.09. Each
        // sits 0.03 outside the previous one, so no two share a surface. Each has its own UV
        // region and its own TWINKLE entry.
        headHelmet.addOrReplaceChild("stars_a", CubeListBuilder.create().texOffs(64, 0).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, new CubeDeformation(1.03f, 1.03f, 1.03f)), PartPose.ZERO);
        headHelmet.addOrReplaceChild("stars_b", CubeListBuilder.create().texOffs(0, 32).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, new CubeDeformation(1.06f, 1.06f, 1.06f)), PartPose.ZERO);
        headHelmet.addOrReplaceChild("stars_c", CubeListBuilder.create().texOffs(64, 32).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, new CubeDeformation(1.09f, 1.09f, 1.09f)), PartPose.ZERO);

        // Chest pieces use the body group with the CHEST slot; both arm groups below are also tied
        // to CHEST.
        PartDefinition bodyChestplate = SpoilArmorModel.group(root, "body", EquipmentSlot.CHEST);

        // Ring and glass use PartPose.ZERO with absolute coordinates. After deformation the ring
        // spans z -3.7 to -3.0, and the glass spans -4.05 to -3.6, in front of it.
        bodyChestplate.addOrReplaceChild("core_ring", CubeListBuilder.create().texOffs(112, 64).addBox(-2.5f, 2.0f, -3.85f, 5.0f, 5.0f, 1.0f, new CubeDeformation(-0.30f, -0.30f, -0.15f)), PartPose.ZERO);
        bodyChestplate.addOrReplaceChild("core_glass", CubeListBuilder.create().texOffs(112, 70).addBox(-2.0f, 2.5f, -4.325f, 4.0f, 4.0f, 1.0f, new CubeDeformation(-0.40f, -0.40f, -0.275f)), PartPose.ZERO);
        // Unlike the ring and glass, the core box is centred on its own pivot at (0, 4.5, -4.1),
        // so rotation of this part happens about the gem's centre.
        bodyChestplate.addOrReplaceChild("core", CubeListBuilder.create().texOffs(112, 82).addBox(-1.0f, -1.0f, -0.60f, 2.0f, 2.0f, 1.0f, new CubeDeformation(-0.20f, -0.20f, -0.25f)), PartPose.offset(0.0f, 4.5f, -4.1f));
        // Bar across the back, spanning y 6.0 to 7.4 and z 3.2 to 4.6 after deformation. The pipes
        // below are pivoted at z 3.9, inside that depth.
        bodyChestplate.addOrReplaceChild("yoke", CubeListBuilder.create().texOffs(76, 83).addBox(-6.5f, 5.7f, 2.90f, 13.0f, 2.0f, 2.0f, new CubeDeformation(-0.10f, -0.30f, -0.30f)), PartPose.ZERO);

        // Tallest pipe: its box runs y -19 to 0 above a pivot at y 8.6, so its top reaches y -10.4
        // in body space. Its mouth is placed at -19, the box top.
        PartDefinition pipeCentre = bodyChestplate.addOrReplaceChild("pipe_centre", CubeListBuilder.create().texOffs(0, 64).addBox(-1.0f, -19.0f, -1.0f, 2.0f, 19.0f, 2.0f), PartPose.offset(0.0f, 8.6f, 3.9f));
        // Mouth: a 2×1×2 box shrunk 0.4 on x and z and 0.44 vertically, leaving a 1.2×0.12×1.2 cap
        // from y -0.12 to 0 that sits on the pipe top.
        pipeCentre.addOrReplaceChild("mouth_centre", CubeListBuilder.create().texOffs(16, 79).addBox(-1.0f, -0.56f, -1.0f, 2.0f, 1.0f, 2.0f, new CubeDeformation(-0.40f, -0.44f, -0.40f)), PartPose.offset(0.0f, -19.0f, 0.0f));

        // The inner pipes are 17 tall, but the -0.25 vertical deformation trims y -16.75 to 0.25
        // down to -16.5 to 0, matching the mouth offset of -16.5. They splay outward about 7° on
        // z.
        PartDefinition pipeInnerRight = bodyChestplate.addOrReplaceChild("pipe_inner_right", CubeListBuilder.create().texOffs(8, 64).addBox(-1.0f, -16.75f, -1.0f, 2.0f, 17.0f, 2.0f, new CubeDeformation(0.0f, -0.25f, 0.0f)), PartPose.offsetAndRotation(-2.6f, 8.4f, 3.9f, 0.0f, 0.0f, -0.12217f));
        pipeInnerRight.addOrReplaceChild("mouth_inner_right", CubeListBuilder.create().texOffs(76, 79).addBox(-1.0f, -0.56f, -1.0f, 2.0f, 1.0f, 2.0f, new CubeDeformation(-0.40f, -0.44f, -0.40f)), PartPose.offset(0.0f, -16.5f, 0.0f));

        // Left inner pipe: the same box reflected through x 0, with the 0.02 left-side growth on
        // its deformation and on its mouth's.
        PartDefinition pipeInnerLeft   = bodyChestplate.addOrReplaceChild("pipe_inner_left",  CubeListBuilder.create().texOffs(8, 64).mirror().addBox(-1.0f, -16.75f, -1.0f, 2.0f, 17.0f, 2.0f, new CubeDeformation(0.02f, -0.23f, 0.02f)), PartPose.offsetAndRotation(2.6f, 8.4f, 3.9f, 0.0f, 0.0f, 0.12217f));
        pipeInnerLeft.addOrReplaceChild("mouth_inner_left", CubeListBuilder.create().texOffs(76, 79).mirror().addBox(-1.0f, -0.56f, -1.0f, 2.0f, 1.0f, 2.0f, new CubeDeformation(-0.38f, -0.42f, -0.38f)), PartPose.offset(0.0f, -16.5f, 0.0f));

        // Outer pipes use the same trim: the 13-tall box from -12.75 to 0.25 becomes -12.5 to 0,
        // with the mouth at -12.5 and a tilt of about 15°.
        PartDefinition pipeOuterRight  = bodyChestplate.addOrReplaceChild("pipe_outer_right", CubeListBuilder.create().texOffs(16, 64).addBox(-1.0f, -12.75f, -1.0f, 2.0f, 13.0f, 2.0f, new CubeDeformation(0.0f, -0.25f, 0.0f)), PartPose.offsetAndRotation(-5.0f, 8.1f, 3.9f, 0.0f, 0.0f, -0.2618f));
        pipeOuterRight.addOrReplaceChild("mouth_outer_right", CubeListBuilder.create().texOffs(16, 82).addBox(-1.0f, -0.56f, -1.0f, 2.0f, 1.0f, 2.0f, new CubeDeformation(-0.40f, -0.44f, -0.40f)), PartPose.offset(0.0f, -12.5f, 0.0f));

        PartDefinition pipeOuterLeft = bodyChestplate.addOrReplaceChild("pipe_outer_left", CubeListBuilder.create().texOffs(16, 64).mirror().addBox(-1.0f, -12.75f, -1.0f, 2.0f, 13.0f, 2.0f, new CubeDeformation(0.02f, -0.23f, 0.02f)), PartPose.offsetAndRotation(5.0f, 8.1f, 3.9f, 0.0f, 0.0f, 0.2618f));
        pipeOuterLeft.addOrReplaceChild("mouth_outer_left", CubeListBuilder.create().texOffs(16, 82).mirror().addBox(-1.0f, -0.56f, -1.0f, 2.0f, 1.0f, 2.0f, new CubeDeformation(-0.38f, -0.42f, -0.38f)), PartPose.offset(0.0f, -12.5f, 0.0f));

        // Torso shells repeat the head's 1.03, 1.06 and 1.09 steps around the 8×12×4 body box.
        bodyChestplate.addOrReplaceChild("stars_a", CubeListBuilder.create().texOffs(80, 16).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(1.03f, 1.03f, 1.03f)), PartPose.ZERO);
        bodyChestplate.addOrReplaceChild("stars_b", CubeListBuilder.create().texOffs(16, 48).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(1.06f, 1.06f, 1.06f)), PartPose.ZERO);
        bodyChestplate.addOrReplaceChild("stars_c", CubeListBuilder.create().texOffs(80, 48).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(1.09f, 1.09f, 1.09f)), PartPose.ZERO);

        // Right arm group, again under the CHEST slot.
        PartDefinition rightArmChestplate = SpoilArmorModel.group(root, "right_arm", EquipmentSlot.CHEST);

        // Shoulder plate spanning x -5.1 to 1.9, with its step and lame as children so they follow
        // its pose. pauldron_left below spans -1.9 to 5.1, the same box reflected through x 0.
        PartDefinition pauldronRight = rightArmChestplate.addOrReplaceChild("pauldron_right", CubeListBuilder.create().texOffs(84, 74).addBox(-5.1f, -4.20f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.30f, -0.30f, 0.0f)), PartPose.ZERO);
        pauldronRight.addOrReplaceChild("pauldron_step_right", CubeListBuilder.create().texOffs(52, 77).addBox(-4.7f, -5.45f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.40f, -0.45f, -0.10f)), PartPose.ZERO);
        // Hanging side plate, pivoted at the outer edge (x -4.8) and swung about 14° on z.
        pauldronRight.addOrReplaceChild("pauldron_lame_right", CubeListBuilder.create().texOffs(68, 64).addBox(-1.0f, -0.40f, -3.5f, 1.0f, 4.0f, 7.0f, new CubeDeformation(0.0f, -0.40f, -0.20f)), PartPose.offsetAndRotation(-4.8f, -2.5f, 0.0f, 0.0f, 0.0f, 0.24435f));

        // Three-segment single-face veil down the back of the arm, tilted about 24° on x. Each
        // child hangs at the previous segment's bottom edge, first y 4 and then y 3.
        PartDefinition veilArmRight = rightArmChestplate.addOrReplaceChild("veil_arm_right", CubeListBuilder.create().texOffs(122, 70).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 4.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(-3.0f, -2.5f, 3.4f, 0.41888f, 0.0f, 0.10472f));
        PartDefinition veilArmRightMid = veilArmRight.addOrReplaceChild("veil_arm_right_mid", CubeListBuilder.create().texOffs(126, 74).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 4.0f, 0.0f));
        veilArmRightMid.addOrReplaceChild("veil_arm_right_tip", CubeListBuilder.create().texOffs(118, 82).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 3.0f, 0.0f));

        // Wrist band from y 6.2 to 9.2, shrunk 0.2 on x and z.
        rightArmChestplate.addOrReplaceChild("bracer_right", CubeListBuilder.create().texOffs(84, 64).addBox(-4.5f, 6.20f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.20f, 0.0f, -0.20f)), PartPose.ZERO);

        // Arm shells wrap a 4×12×4 arm box at x -3 to 1; the left arm uses -1 to 3. Both sides
        // keep the same 1.03, 1.06 and 1.09 growth, without the left side's extra 0.02.
        rightArmChestplate.addOrReplaceChild("stars_a_right_arm", CubeListBuilder.create().texOffs(104, 16).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.03f, 1.03f, 1.03f)), PartPose.ZERO);
        rightArmChestplate.addOrReplaceChild("stars_b_right_arm", CubeListBuilder.create().texOffs(40, 48).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.06f, 1.06f, 1.06f)), PartPose.ZERO);
        rightArmChestplate.addOrReplaceChild("stars_c_right_arm", CubeListBuilder.create().texOffs(104, 48).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.09f, 1.09f, 1.09f)), PartPose.ZERO);

        // Left arm group under CHEST; its pieces mirror the right arm's with x offsets and z
        // rotations negated.
        PartDefinition leftArmChestplate = SpoilArmorModel.group(root, "left_arm", EquipmentSlot.CHEST);

        PartDefinition pauldronLeft  = leftArmChestplate.addOrReplaceChild("pauldron_left",  CubeListBuilder.create().texOffs(84, 74).mirror().addBox(-1.9f, -4.20f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.28f, -0.28f, 0.02f)), PartPose.ZERO);
        pauldronLeft.addOrReplaceChild("pauldron_step_left",  CubeListBuilder.create().texOffs(52, 77).mirror().addBox(-1.3f, -5.45f, -3.0f, 6.0f, 2.0f, 6.0f, new CubeDeformation(-0.38f, -0.43f, -0.08f)), PartPose.ZERO);
        pauldronLeft.addOrReplaceChild("pauldron_lame_left",  CubeListBuilder.create().texOffs(68, 64).mirror().addBox(0.0f, -0.40f, -3.5f, 1.0f, 4.0f, 7.0f, new CubeDeformation(0.02f, -0.38f, -0.18f)), PartPose.offsetAndRotation(4.8f, -2.5f, 0.0f, 0.0f, 0.0f, -0.24435f));

        PartDefinition veilArmLeft = leftArmChestplate.addOrReplaceChild("veil_arm_left", CubeListBuilder.create().texOffs(122, 70).mirror().addBox(-1.0f, 0.0f, 0.0f, 2.0f, 4.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(3.0f, -2.5f, 3.4f, 0.41888f, 0.0f, -0.10472f));
        PartDefinition veilArmLeftMid = veilArmLeft.addOrReplaceChild("veil_arm_left_mid", CubeListBuilder.create().texOffs(126, 74).mirror().addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 4.0f, 0.0f));
        veilArmLeftMid.addOrReplaceChild("veil_arm_left_tip", CubeListBuilder.create().texOffs(118, 82).mirror().addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 3.0f, 0.0f));

        leftArmChestplate.addOrReplaceChild("bracer_left", CubeListBuilder.create().texOffs(84, 64).mirror().addBox(-2.5f, 6.20f, -3.5f, 7.0f, 3.0f, 7.0f, new CubeDeformation(-0.18f, 0.02f, -0.18f)), PartPose.ZERO);

        leftArmChestplate.addOrReplaceChild("stars_a_left_arm", CubeListBuilder.create().texOffs(104, 16).mirror().addBox(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.03f, 1.03f, 1.03f)), PartPose.ZERO);
        leftArmChestplate.addOrReplaceChild("stars_b_left_arm", CubeListBuilder.create().texOffs(40, 48).mirror().addBox(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.06f, 1.06f, 1.06f)), PartPose.ZERO);
        leftArmChestplate.addOrReplaceChild("stars_c_left_arm", CubeListBuilder.create().texOffs(104, 48).mirror().addBox(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(1.09f, 1.09f, 1.09f)), PartPose.ZERO);

        // Boots hang from the leg groups with the FEET slot, so their paths read right_leg or
        // left_leg, then boots.
        PartDefinition rightLegBoots = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.FEET);
        // Ankle ring from y 5.6 to 7.6; the toe plate below sits at the front bottom, y 10.8 to
        // 12.8 at z -3.7.
        rightLegBoots.addOrReplaceChild("ankle_cuff_right", CubeListBuilder.create().texOffs(24, 77).addBox(-3.5f, 5.6f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.30f, -0.40f, -0.30f)), PartPose.ZERO);
        rightLegBoots.addOrReplaceChild("toe_right", CubeListBuilder.create().texOffs(112, 79).addBox(-2.5f, 10.8f, -3.7f, 5.0f, 2.0f, 1.0f, new CubeDeformation(-0.10f, 0.0f, 0.0f)), PartPose.ZERO);

        // Two-segment veil behind the heel, pivoted at (0, 7, 3.2) and tilted about 32° on x, with
        // the mid segment hung at y 3, the parent's bottom. Both legs use the same pivot and
        // rotation because it sits at x 0 of each leg.
        PartDefinition heelVeilRight = rightLegBoots.addOrReplaceChild("heel_veil_right",  CubeListBuilder.create().texOffs(120, 82).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(0.0f, 7.0f, 3.2f, 0.55851f, 0.0f, 0.0f));
        heelVeilRight.addOrReplaceChild("heel_veil_right_mid",  CubeListBuilder.create().texOffs(122, 82).addBox(-1.0f, 0.0f, 0.0f, 2.0f, 2.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 3.0f, 0.0f));

        // Boot shells use 0.93, 0.96 and 0.99: 0.1 below the head and chest shells, with the same
        // 0.03 spacing.
        rightLegBoots.addOrReplaceChild("stars_a_right_boot", CubeListBuilder.create().texOffs(64, 16).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.93f, 0.93f, 0.93f)), PartPose.ZERO);
        rightLegBoots.addOrReplaceChild("stars_b_right_boot", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.96f, 0.96f, 0.96f)), PartPose.ZERO);
        rightLegBoots.addOrReplaceChild("stars_c_right_boot", CubeListBuilder.create().texOffs(64, 48).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.99f, 0.99f, 0.99f)), PartPose.ZERO);

        PartDefinition leftLegBoots = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.FEET);
        leftLegBoots.addOrReplaceChild("ankle_cuff_left", CubeListBuilder.create().texOffs(24, 77).mirror().addBox(-3.5f, 5.6f, -3.5f, 7.0f, 2.0f, 7.0f, new CubeDeformation(-0.28f, -0.38f, -0.28f)), PartPose.ZERO);
        leftLegBoots.addOrReplaceChild("toe_left", CubeListBuilder.create().texOffs(112, 79).mirror().addBox(-2.5f, 10.8f, -3.7f, 5.0f, 2.0f, 1.0f, new CubeDeformation(-0.08f, 0.02f, 0.02f)), PartPose.ZERO);

        PartDefinition heelVeilLeft = leftLegBoots.addOrReplaceChild("heel_veil_left",  CubeListBuilder.create().texOffs(120, 82).mirror().addBox(-1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offsetAndRotation(0.0f, 7.0f, 3.2f, 0.55851f, 0.0f, 0.0f));
        heelVeilLeft.addOrReplaceChild("heel_veil_left_mid",  CubeListBuilder.create().texOffs(122, 82).mirror().addBox(-1.0f, 0.0f, 0.0f, 2.0f, 2.0f, 0.0f, EnumSet.of(Direction.NORTH)), PartPose.offset(0.0f, 3.0f, 0.0f));

        leftLegBoots.addOrReplaceChild("stars_a_left_boot", CubeListBuilder.create().texOffs(64, 16).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.93f, 0.93f, 0.93f)), PartPose.ZERO);
        leftLegBoots.addOrReplaceChild("stars_b_left_boot", CubeListBuilder.create().texOffs(0, 48).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.96f, 0.96f, 0.96f)), PartPose.ZERO);
        leftLegBoots.addOrReplaceChild("stars_c_left_boot", CubeListBuilder.create().texOffs(64, 48).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.99f, 0.99f, 0.99f)), PartPose.ZERO);

        // All texOffs regions in this layer are laid out on a 128×128 texture.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Builds the leggings layer from the inner armor deformation, with the LEGS slot on the body
     * and both legs. Its part names are the ones INNER_PARTS and INNER_EXTRA point at.
     */
    public static LayerDefinition inner() {
        MeshDefinition mesh = SpoilArmorModel.baseMesh(LayerDefinitions.INNER_ARMOR_DEFORMATION);
        PartDefinition root = mesh.getRoot();

        // Every leggings path begins with the limb name and then leggings.
        PartDefinition bodyLeggings = SpoilArmorModel.group(root, "body", EquipmentSlot.LEGS);

        // Belt ring from y 7 to 9 around the waist, trimmed 0.2 on x and z and 0.3 vertically.
        bodyLeggings.addOrReplaceChild("belt", CubeListBuilder.create().texOffs(0, 64).addBox(-5.0f, 7.0f, -3.0f, 10.0f, 2.0f, 6.0f, new CubeDeformation(-0.20f, -0.30f, -0.20f)), PartPose.ZERO);
        bodyLeggings.addOrReplaceChild("clasp", CubeListBuilder.create().texOffs(32, 64).addBox(-1.5f, 6.50f, -3.5f, 3.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, -0.30f, -0.15f)), PartPose.ZERO);
        // Clasp gem centred on its own pivot at (0, 8, -3.55), like the chest core, so rotation
        // acts about its centre. The z box from -0.55 to 0.45, shrunk 0.35, leaves a 0.3-thick
        // gem.
        bodyLeggings.addOrReplaceChild("clasp_core", CubeListBuilder.create().texOffs(66, 64).addBox(-0.5f, -0.5f, -0.55f, 1.0f, 1.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, -0.35f)), PartPose.offset(0.0f, 8.0f, -3.55f));

        // The hip veil is a zero-width box drawing only the WEST face: a 4×3 plane in the y–z
        // plane at the side of the hip, tipped about 10° on z. The mid and tip segments hang at y
        // 4 and then y 3 below it.
        PartDefinition hipVeilRight = bodyLeggings.addOrReplaceChild("hip_veil_right", CubeListBuilder.create().texOffs(48, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 4.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offsetAndRotation(-4.75f, 8.4f, 0.2f, 0.0f, 0.0f, 0.17453f));
        PartDefinition hipVeilRightMid = hipVeilRight.addOrReplaceChild("hip_veil_right_mid", CubeListBuilder.create().texOffs(54, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 3.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offset(0.0f, 4.0f, 0.0f));
        hipVeilRightMid.addOrReplaceChild("hip_veil_right_tip", CubeListBuilder.create().texOffs(57, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 3.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offset(0.0f, 3.0f, 0.0f));

        // Left hip veil: x and z rotation negated, no mirror(), its own UV region, and the same
        // WEST face as the right one.
        PartDefinition hipVeilLeft = bodyLeggings.addOrReplaceChild("hip_veil_left", CubeListBuilder.create().texOffs(51, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 4.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offsetAndRotation(4.75f, 8.4f, 0.2f, 0.0f, 0.0f, -0.17453f));
        PartDefinition hipVeilLeftMid = hipVeilLeft.addOrReplaceChild("hip_veil_left_mid", CubeListBuilder.create().texOffs(60, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 3.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offset(0.0f, 4.0f, 0.0f));
        hipVeilLeftMid.addOrReplaceChild("hip_veil_left_tip", CubeListBuilder.create().texOffs(63, 61).addBox(0.0f, 0.0f, -1.5f, 0.0f, 3.0f, 3.0f, EnumSet.of(Direction.WEST)), PartPose.offset(0.0f, 3.0f, 0.0f));

        // Body shells at 0.53, 0.56 and 0.59 and leg shells at 0.43, 0.46 and 0.49, each set again
        // 0.03 apart. They reuse the UV regions of the outer layer's chest and boot shells.
        bodyLeggings.addOrReplaceChild("stars_a", CubeListBuilder.create().texOffs(80, 16).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(0.53f, 0.53f, 0.53f)), PartPose.ZERO);
        bodyLeggings.addOrReplaceChild("stars_b", CubeListBuilder.create().texOffs(16, 48).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(0.56f, 0.56f, 0.56f)), PartPose.ZERO);
        bodyLeggings.addOrReplaceChild("stars_c", CubeListBuilder.create().texOffs(80, 48).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, new CubeDeformation(0.59f, 0.59f, 0.59f)), PartPose.ZERO);

        PartDefinition rightLegLeggings = SpoilArmorModel.group(root, "right_leg", EquipmentSlot.LEGS);
        // Knee plate on the front of the leg, from y 2.4 to 5.4, thinned 0.15 on z; knee_left adds
        // the usual 0.02.
        rightLegLeggings.addOrReplaceChild("knee_right", CubeListBuilder.create().texOffs(40, 64).addBox(-1.5f, 2.40f, -3.15f, 3.0f, 3.0f, 1.0f, new CubeDeformation(0.0f, 0.0f, -0.15f)), PartPose.ZERO);
        rightLegLeggings.addOrReplaceChild("stars_a_right_leg", CubeListBuilder.create().texOffs(64, 16).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.43f, 0.43f, 0.43f)), PartPose.ZERO);
        rightLegLeggings.addOrReplaceChild("stars_b_right_leg", CubeListBuilder.create().texOffs(0, 48).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.46f, 0.46f, 0.46f)), PartPose.ZERO);
        rightLegLeggings.addOrReplaceChild("stars_c_right_leg", CubeListBuilder.create().texOffs(64, 48).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.49f, 0.49f, 0.49f)), PartPose.ZERO);

        PartDefinition leftLegLeggings = SpoilArmorModel.group(root, "left_leg", EquipmentSlot.LEGS);
        leftLegLeggings.addOrReplaceChild("knee_left", CubeListBuilder.create().texOffs(40, 64).mirror().addBox(-1.5f, 2.40f, -3.15f, 3.0f, 3.0f, 1.0f, new CubeDeformation(0.02f, 0.02f, -0.13f)), PartPose.ZERO);
        leftLegLeggings.addOrReplaceChild("stars_a_left_leg", CubeListBuilder.create().texOffs(64, 16).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.43f, 0.43f, 0.43f)), PartPose.ZERO);
        leftLegLeggings.addOrReplaceChild("stars_b_left_leg", CubeListBuilder.create().texOffs(0, 48).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.46f, 0.46f, 0.46f)), PartPose.ZERO);
        leftLegLeggings.addOrReplaceChild("stars_c_left_leg", CubeListBuilder.create().texOffs(64, 48).mirror().addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, new CubeDeformation(0.49f, 0.49f, 0.49f)), PartPose.ZERO);

        // Same 128×128 texture size as outer().
        return LayerDefinition.create(mesh, 128, 128);
    }
}
