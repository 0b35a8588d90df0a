package com.pelnovex.binding.cult.great.grafter.client;

import com.pelnovex.binding.cult.great.grafter.Grafts;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layout of the grafter for {@link GrafterModel#LAYER}, which {@link GraftPieceRenderer}
 * bakes too: a stooped butcher nearly four blocks tall on long jointed legs (thigh and shin of
 * twelve pixels each, as the model's leg solver assumes), with apron, belt, mantle, a three-flapped
 * cape, a head with a jaw, its own two arms with three fingers each, and the eight graft slots
 * of {@link Grafts}, each a part with a seam of four stitches ({@code <name>_s0..3}): five grafted
 * arms ({@code arm_<name>} with {@code fore_<name>}; the raw ones end in a three-fingered hand)
 * and three plates, the thigh plate on the right leg.
 */
public final class GrafterLayers {
    private GrafterLayers() {}

    /** The hip's height in model space: the ground is at 24, legs are 24 long and the feet 2. */
    private static final float HIP = -2f;

    public static LayerDefinition grafter() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition rightLeg = leg(root, "right", -4f);
        leg(root, "left", 4f);
        root.addOrReplaceChild("apron",
                CubeListBuilder.create().texOffs(0, 100).addBox(-7f, 0f, -0.5f, 14f, 18f, 1f),
                PartPose.offset(0f, HIP, -6.5f));

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-9f, -26f, -6f, 18f, 26f, 12f),
                PartPose.offset(0f, HIP, 0f));
        body.addOrReplaceChild("belt",
                CubeListBuilder.create().texOffs(0, 40).addBox(-9.5f, -3f, -6.5f, 19f, 3f, 13f),
                PartPose.ZERO);
        body.addOrReplaceChild("mantle",
                CubeListBuilder.create().texOffs(60, 0).addBox(-11f, -3f, -7f, 22f, 6f, 14f),
                PartPose.offset(0f, -24f, 0f));
        PartDefinition cape = body.addOrReplaceChild("cape",
                CubeListBuilder.create().texOffs(60, 20).addBox(-9f, 0f, 0f, 18f, 4f, 1f),
                PartPose.offset(0f, -24f, 6.5f));
        for (int i = 0; i < 3; i++) {
            cape.addOrReplaceChild("cape_flap" + i,
                    CubeListBuilder.create().texOffs(60, 26).addBox(-3f, 0f, 0f, 6f, 22f, 1f),
                    PartPose.offset(-6f + i * 6f, 4f, 0f));
        }
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(100, 0).addBox(-3f, -5f, -3f, 6f, 5f, 6f),
                PartPose.offset(0f, -26f, -3f));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(100, 12).addBox(-4f, -8f, -7f, 8f, 8f, 8f),
                PartPose.offset(0f, -4f, 0f));
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(100, 28).addBox(-3.5f, 0f, -6.5f, 7f, 2f, 7f),
                PartPose.ZERO);

        arm(body, "right", "r", -10f);
        arm(body, "left", "l", 10f);

        // The graft slots; slot 7 hangs off the right leg, the others off the body.
        float[][] at = {
                { -7f, -25f, 0f }, { 7f, -25f, 0f }, { -11f, -13f, -5f }, { 11f, -13f, -4f },
                { -9f, -9f, 4f }, { 0f, -15f, -6.5f }, { 10f, -27f, -2f }, { -1f, 4f, -3f } };
        for (int slot = 0; slot < Grafts.SLOTS; slot++) {
            String name = Grafts.name(slot);
            PartDefinition parent = slot == 7 ? rightLeg : body;
            float[] p = at[slot];
            PartDefinition g;
            float seamY;
            if (Grafts.isArm(slot)) {
                g = parent.addOrReplaceChild("arm_" + name,
                        CubeListBuilder.create().texOffs(0, 60).addBox(-2f, 0f, -2f, 4f, 12f, 4f),
                        PartPose.offset(p[0], p[1], p[2]));
                PartDefinition fore = g.addOrReplaceChild("fore_" + name,
                        CubeListBuilder.create().texOffs(16, 60).addBox(-1.5f, 0f, -1.5f, 3f, 12f, 3f),
                        PartPose.offset(0f, 12f, 0f));
                if (slot == Grafts.RAW0 || slot == Grafts.RAW1) {
                    String raw = slot == Grafts.RAW0 ? "raw0" : "raw1";
                    PartDefinition hand = fore.addOrReplaceChild("hand_" + raw,
                            CubeListBuilder.create().texOffs(28, 60).addBox(-1.5f, 0f, -1.5f, 3f, 2f, 3f),
                            PartPose.offset(0f, 12f, 0f));
                    for (int i = 0; i < 3; i++) {
                        hand.addOrReplaceChild(raw + "_finger" + i,
                                CubeListBuilder.create().texOffs(40, 60).addBox(-0.5f, 0f, -0.5f, 1f, 4f, 1f),
                                PartPose.offset(-1f + i, 2f, -1f));
                    }
                } else {
                    // the tool itself at the end of the forearm
                    fore.addOrReplaceChild("tool_" + name,
                            CubeListBuilder.create().texOffs(44, 60).addBox(-0.5f, 0f, -3f, 1f, 8f, 6f),
                            PartPose.offset(0f, 12f, 0f));
                }
                seamY = 0.5f;
            } else {
                g = parent.addOrReplaceChild(name,
                        CubeListBuilder.create().texOffs(60, 60).addBox(-4f, -4f, -1f, 8f, 8f, 2f),
                        PartPose.offset(p[0], p[1], p[2]));
                seamY = -4.5f;
            }
            PartDefinition seam = g.addOrReplaceChild("seam_" + name, CubeListBuilder.create(),
                    PartPose.offset(0f, seamY, 0f));
            for (int i = 0; i < 4; i++) {
                seam.addOrReplaceChild(name + "_s" + i,
                        CubeListBuilder.create().texOffs(80, 60).addBox(-0.5f, -0.5f, -2.5f, 1f, 1f, 5f),
                        PartPose.offset(-1.5f + i, 0f, 0f));
            }
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** A leg of thigh, shin and foot hanging from the hip at {@code x}; returns the thigh. */
    private static PartDefinition leg(PartDefinition root, String side, float x) {
        PartDefinition leg = root.addOrReplaceChild(side + "_leg",
                CubeListBuilder.create().texOffs(0, 80).addBox(-2.5f, 0f, -2.5f, 5f, 12f, 5f),
                PartPose.offset(x, HIP, 0f));
        PartDefinition shin = leg.addOrReplaceChild(side + "_shin",
                CubeListBuilder.create().texOffs(20, 80).addBox(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.offset(0f, 12f, 0f));
        shin.addOrReplaceChild(side + "_foot",
                CubeListBuilder.create().texOffs(36, 80).addBox(-2.5f, 0f, -5f, 5f, 2f, 7f),
                PartPose.offset(0f, 12f, 0f));
        return leg;
    }

    /** The grafter's own arm: upper arm, fore and a three-fingered hand. */
    private static void arm(PartDefinition body, String side, String s, float x) {
        PartDefinition arm = body.addOrReplaceChild(side + "_arm",
                CubeListBuilder.create().texOffs(60, 80).addBox(-2.5f, -1f, -2.5f, 5f, 13f, 5f),
                PartPose.offset(x, -23f, 0f));
        PartDefinition fore = arm.addOrReplaceChild(side + "_fore",
                CubeListBuilder.create().texOffs(80, 80).addBox(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.offset(0f, 12f, 0f));
        PartDefinition hand = fore.addOrReplaceChild(side + "_hand",
                CubeListBuilder.create().texOffs(96, 80).addBox(-2f, 0f, -2f, 4f, 3f, 4f),
                PartPose.offset(0f, 12f, 0f));
        for (int i = 0; i < 3; i++) {
            hand.addOrReplaceChild("finger_" + s + i,
                    CubeListBuilder.create().texOffs(112, 80).addBox(-0.5f, 0f, -0.5f, 1f, 5f, 1f),
                    PartPose.offset(-1.2f + i * 1.2f, 3f, -1f));
        }
    }
}
