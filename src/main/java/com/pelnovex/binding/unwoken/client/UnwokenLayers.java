/*
 * Builds the part trees the Unwoken model bakes for each rank. One private builder lays down the
 * shared robed frame from three sizes. It hands back the mesh, the body and the right hand in a
 * small record, so each rank's method can hang its own tool on them before wrapping the mesh in a
 * 64 by 64 texture layer. Every part is placed by an offset from its parent, so the sizes chosen
 * at the top flow through the hip height, the arms and hands, the skirt and its panels, and the
 * leg length.
 */
package com.pelnovex.binding.unwoken.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the three Unwoken ranks for {@link UnwokenModel}. All share the robed frame
 * the model requires (a body with head and arms, a skirt, two legs) with hands, fingers, the robe's
 * four panels, small wings of cloth at the shoulders and bells sewn on the robe and cuffs. The
 * acolyte carries its needle; the priest, taller, a crook with its hook and a hanging lantern; the
 * bellwarden, broad, a mallet and a belfry frame on its back hung with bells.
 */
public final class UnwokenLayers {
    private UnwokenLayers() {}

    /** The parts extras hang from. */
    private record Frame(MeshDefinition mesh, PartDefinition body, PartDefinition rightHand,
                         float torso, float width) {}

    /**
     * Smallest rank: legs 13 put the hip at y 11, and a trunk of 14 puts the shoulders at y -3
     * with the head above them. The needle hangs from the hand's lower face (y 2), a pixel
     * forward, and runs 10 pixels down.
     */
    public static LayerDefinition acolyte() {
        Frame f = frame(13F, 14F, 8F);
        f.rightHand().addOrReplaceChild("needle",
                CubeListBuilder.create().texOffs(60, 0).addBox(-0.5F, 0F, -0.5F, 1F, 10F, 1F),
                PartPose.offset(0F, 2F, -1F));
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    /**
     * Legs 15 put the hip at y 9. The crook's shaft reaches 22 pixels above the hand and 8 below
     * it. The hook is a child of the crook, rooted at the shaft's top, and the lantern is a child
     * of the hook, so both move with the crook.
     */
    public static LayerDefinition priest() {
        Frame f = frame(15F, 16F, 8F);
        PartDefinition crook = f.rightHand().addOrReplaceChild("crook",
                CubeListBuilder.create().texOffs(60, 0).addBox(-0.5F, -22F, -0.5F, 1F, 30F, 1F),
                PartPose.offset(0F, 2F, -1F));
        // The hook is two boxes: a bar running 4 pixels toward negative z, and a 3-pixel drop at
        // its far end; the lantern hangs at z -3.5, under that drop.
        PartDefinition hook = crook.addOrReplaceChild("crook_hook",
                CubeListBuilder.create().texOffs(52, 32).addBox(-0.5F, -3F, -4F, 1F, 1F, 4F)
                        .addBox(-0.5F, -3F, -4F, 1F, 3F, 1F),
                PartPose.offset(0F, -22F, 0F));
        hook.addOrReplaceChild("lantern",
                CubeListBuilder.create().texOffs(52, 38).addBox(-1.5F, 0F, -1.5F, 3F, 4F, 3F),
                PartPose.offset(0F, 0F, -3.5F));
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition bellwarden() {
        // Same legs as the priest but a trunk of 18 and a width of 14, so the legs stand at width
        // / 4 = 3.5 either side.
        Frame f = frame(15F, 18F, 14F);
        f.rightHand().addOrReplaceChild("mallet",
                CubeListBuilder.create().texOffs(0, 48).addBox(-0.5F, 0F, -0.5F, 1F, 14F, 1F)
                        .texOffs(4, 48).addBox(-2.5F, 14F, -3F, 5F, 4F, 6F),
                PartPose.offset(0F, 2F, -1F));
        // The belfry frame is placed from the saved trunk and width: y is -18 + 4 = -14 and z is
        // 14 * 0.2 + 2 = 4.8, clear of the back face at 2.5. Its uprights rise 14 pixels from
        // there, past the top of the trunk, and the crossbar caps them at -15.
        PartDefinition frame = f.body().addOrReplaceChild("frame",
                CubeListBuilder.create().texOffs(28, 48)
                        .addBox(-6F, -14F, 0F, 1F, 14F, 1F)
                        .addBox(5F, -14F, 0F, 1F, 14F, 1F)
                        .addBox(-6F, -15F, 0F, 12F, 1F, 1F),
                PartPose.offset(0F, -f.torso() + 4F, f.width() * 0.2F + 2F));
        // Three bells hang under the crossbar at x -3.5, 0 and 3.5. Each needs its own name, since
        // a child added under a name already taken replaces the earlier one.
        for (int i = 0; i < 3; i++) {
            frame.addOrReplaceChild("belfry" + i,
                    CubeListBuilder.create().texOffs(56, 48).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F),
                    PartPose.offset(-3.5F + i * 3.5F, -14F, 0.5F));
        }
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    /**
     * The robed frame: legs of {@code legs} pixels from the ground (y 24), a trunk of {@code torso}
     * above the hip, {@code width} wide.
     */
    private static Frame frame(float legs, float torso, float width) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Everything below is measured from the hip; with the ground at y 24, legs of 13 give a
        // hip of 11.
        float hip = 24F - legs;
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-width / 2, -torso, -2.5F, width, torso, 5F),
                PartPose.offset(0F, hip, 0F));
        body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4F, -8F, -4F, 8F, 8F, 8F),
                PartPose.offset(0F, -torso, 0F));
        // Each arm box starts a pixel above its pivot and is torso - 2 long, so it ends at torso -
        // 3, exactly where the hand is offset. Changing one without the other opens a gap or an
        // overlap.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-3F, -1F, -1.5F, 3F, torso - 2F, 3F),
                PartPose.offset(-width / 2, -torso + 1.5F, 0F));
        PartDefinition leftArm = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).mirror().addBox(0F, -1F, -1.5F, 3F, torso - 2F, 3F),
                PartPose.offset(width / 2, -torso + 1.5F, 0F));
        // The hand's x of -1.5 centres it on the arm box, which runs from -3 to 0; the left hand
        // mirrors this at +1.5.
        PartDefinition rightHand = rightArm.addOrReplaceChild("right_hand",
                CubeListBuilder.create().texOffs(52, 16).addBox(-1.5F, 0F, -1.5F, 3F, 2F, 3F),
                PartPose.offset(-1.5F, torso - 3F, 0F));
        PartDefinition leftHand = leftArm.addOrReplaceChild("left_hand",
                CubeListBuilder.create().texOffs(52, 16).mirror().addBox(-1.5F, 0F, -1.5F, 3F, 2F, 3F),
                PartPose.offset(1.5F, torso - 3F, 0F));
        // Three fingers per hand sit at x -1, 0 and 1 on the hand's lower face, a pixel forward.
        for (int i = 0; i < 3; i++) {
            rightHand.addOrReplaceChild("fingerr" + i,
                    CubeListBuilder.create().texOffs(52, 22).addBox(-0.25F, 0F, -0.25F, 0.5F, 3F, 0.5F),
                    PartPose.offset(-1F + i, 2F, -1F));
            leftHand.addOrReplaceChild("fingerl" + i,
                    CubeListBuilder.create().texOffs(52, 22).addBox(-0.25F, 0F, -0.25F, 0.5F, 3F, 0.5F),
                    PartPose.offset(-1F + i, 2F, -1F));
        }
        // Cloth wings at the shoulders.
        body.addOrReplaceChild("wing_right",
                CubeListBuilder.create().texOffs(0, 32).addBox(-6F, 0F, 0F, 6F, 8F, 0.5F),
                PartPose.offset(-2F, -torso + 1F, 2.6F));
        // Both wings sit at z 2.6, a tenth behind the trunk's back face at 2.5, so they don't cut
        // into it; the left box extends toward +x and mirrors the right's texture.
        body.addOrReplaceChild("wing_left",
                CubeListBuilder.create().texOffs(0, 32).mirror().addBox(0F, 0F, 0F, 6F, 8F, 0.5F),
                PartPose.offset(2F, -torso + 1F, 2.6F));
        // The robe's skirt and its four panels.
        PartDefinition skirt = root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(16, 32).addBox(-width / 2 - 0.5F, 0F, -3F, width + 1F, legs * 0.6F, 6F),
                PartPose.offset(0F, hip, 0F));
        // The skirt hangs 0.6 of the leg length from the hip, and the panels hang from its hem for
        // 0.4 of it less a pixel. So drop + panel = legs - 1, and the panels stop a pixel above
        // the ground for any leg length: with legs 13 that is 7.8 + 4.2 = 12.
        float drop = legs * 0.6F;
        float panel = legs * 0.4F - 1F;
        skirt.addOrReplaceChild("panel_front",
                CubeListBuilder.create().texOffs(36, 40).addBox(-width / 2, 0F, -0.25F, width, panel, 0.5F),
                PartPose.offset(0F, drop, -3F));
        skirt.addOrReplaceChild("panel_back",
                CubeListBuilder.create().texOffs(36, 40).addBox(-width / 2, 0F, -0.25F, width, panel, 0.5F),
                PartPose.offset(0F, drop, 3F));
        // The side panels sit at ±(width / 2 + 0.5), on the skirt's side faces, since the skirt is
        // a pixel wider than the trunk.
        skirt.addOrReplaceChild("panel_right",
                CubeListBuilder.create().texOffs(36, 46).addBox(-0.25F, 0F, -2.5F, 0.5F, panel, 5F),
                PartPose.offset(-width / 2 - 0.5F, drop, 0F));
        skirt.addOrReplaceChild("panel_left",
                CubeListBuilder.create().texOffs(36, 46).addBox(-0.25F, 0F, -2.5F, 0.5F, panel, 5F),
                PartPose.offset(width / 2 + 0.5F, drop, 0F));
        // Bells sewn on the robe (front, right, left, back) and the cuffs.
        float[][] sides = { { 0F, -2.8F }, { -width / 2 - 0.3F, 0F }, { width / 2 + 0.3F, 0F }, { 0F, 2.8F } };
        String[] names = { "bellf", "bellr", "belll", "bellb" };
        // Each side gets two bells, 1.5 either side of centre and 3 pixels above the hip. For
        // front (s 0) and back (s 3) the spread runs along x, and the side's z puts them 0.3
        // outside the faces at ±2.5. For right and left the roles swap. The names keep all eight
        // parts distinct, such as bellf0 and bellb1.
        for (int s = 0; s < 4; s++) {
            for (int i = 0; i < 2; i++) {
                float along = -1.5F + i * 3F;
                boolean across = s == 0 || s == 3;
                body.addOrReplaceChild(names[s] + i,
                        CubeListBuilder.create().texOffs(60, 16).addBox(-0.75F, 0F, -0.75F, 1.5F, 1.5F, 1.5F),
                        PartPose.offset(across ? along : sides[s][0], -3F, across ? sides[s][1] : along));
            }
        }
        // Cuff bells sit a pixel above the hand's top (torso - 4), centred on the arm and a tenth
        // in front of its face at z -1.5.
        rightArm.addOrReplaceChild("cuffbellr0",
                CubeListBuilder.create().texOffs(60, 16).addBox(-0.75F, 0F, -0.75F, 1.5F, 1.5F, 1.5F),
                PartPose.offset(-1.5F, torso - 4F, -1.6F));
        leftArm.addOrReplaceChild("cuffbelll0",
                CubeListBuilder.create().texOffs(60, 16).addBox(-0.75F, 0F, -0.75F, 1.5F, 1.5F, 1.5F),
                PartPose.offset(1.5F, torso - 4F, -1.6F));
        // The legs, from the hip to the ground.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-1.5F, 0F, -1.5F, 3F, legs, 3F),
                PartPose.offset(-width / 4, hip, 0F));
        // Both legs stand a quarter of the width out from centre (±2 for the acolyte) and run the
        // full leg length, so they reach y 24.
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-1.5F, 0F, -1.5F, 3F, legs, 3F),
                PartPose.offset(width / 4, hip, 0F));
        // Torso and width travel with the parts so a rank can place extras against the trunk, as
        // the bellwarden's belfry does.
        return new Frame(mesh, body, rightHand, torso, width);
    }
}
