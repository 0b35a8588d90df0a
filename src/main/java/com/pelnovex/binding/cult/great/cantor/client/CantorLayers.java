package com.pelnovex.binding.cult.great.cantor.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layout of the Cantor for {@link CantorModel#LAYER}: a hunched, bearded giant some three
 * and a half blocks tall, with jointed legs and arms, a neck, a head with a hanging jaw and the
 * throat beneath it, and a staff in the right hand whose crook and hook carry the lure line. The
 * optional parts the model animates by name are here too: beard chains ({@code beard0_0}, …),
 * fingers, rags, kelp, the fish tangled in it, the wrap's tail and the lure's fin.
 */
public final class CantorLayers {
    private CantorLayers() {}

    public static LayerDefinition cantor() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The hip stands 20 pixels above the ground (y 24).
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-10f, -22f, -6f, 20f, 22f, 12f),
                PartPose.offsetAndRotation(0f, 4f, 0f, 0.25f, 0f, 0f));
        body.addOrReplaceChild("belly",
                CubeListBuilder.create().texOffs(0, 34).addBox(-8f, -4f, -3f, 16f, 10f, 6f),
                PartPose.offset(0f, -8f, -6f));
        body.addOrReplaceChild("hump",
                CubeListBuilder.create().texOffs(64, 0).addBox(-8f, -6f, -2f, 16f, 10f, 8f),
                PartPose.offset(0f, -20f, 4f));
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(64, 18).addBox(-3f, -6f, -3f, 6f, 6f, 6f),
                PartPose.offsetAndRotation(0f, -21f, -3f, -0.4f, 0f, 0f));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(88, 18).addBox(-5f, -9f, -8f, 10f, 9f, 10f),
                PartPose.offset(0f, -5f, -1f));
        PartDefinition jaw = head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(88, 37).addBox(-4.5f, 0f, -7.5f, 9f, 3f, 9f),
                PartPose.offset(0f, 0f, 0f));
        jaw.addOrReplaceChild("throat",
                CubeListBuilder.create().texOffs(64, 30).addBox(-3.5f, 0f, -4f, 7f, 6f, 7f),
                PartPose.offset(0f, 2f, -2f));
        head.addOrReplaceChild("eye_right",
                CubeListBuilder.create().texOffs(120, 0).addBox(-1f, -1f, -0.5f, 2f, 2f, 1f),
                PartPose.offset(-2.5f, -5f, -8.1f));
        head.addOrReplaceChild("eye_left",
                CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1f, -1f, -0.5f, 2f, 2f, 1f),
                PartPose.offset(2.5f, -5f, -8.1f));
        // The beard: four chains of three strands hanging from the jaw.
        for (int i = 0; i < 4; i++) {
            PartDefinition link = jaw;
            float x = -3f + i * 2f;
            for (int k = 0; k < 3; k++) {
                link = link.addOrReplaceChild("beard" + i + "_" + k,
                        CubeListBuilder.create().texOffs(120, 4).addBox(-0.5f, 0f, -0.5f, 1f, 4f, 1f),
                        k == 0 ? PartPose.offset(x, 3f, -6.5f) : PartPose.offset(0f, 4f, 0f));
            }
        }

        root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(0, 50).addBox(-11f, 0f, -7f, 22f, 10f, 14f),
                PartPose.offset(0f, 4f, 0f));
        for (int i = 0; i < 4; i++) {
            body.addOrReplaceChild("rag" + i,
                    CubeListBuilder.create().texOffs(72, 50).addBox(-2f, 0f, -0.5f, 4f, 9f, 1f),
                    PartPose.offset(-7.5f + i * 5f, 0f, 6.2f));
        }
        for (int i = 0; i < 3; i++) {
            body.addOrReplaceChild("kelp" + i,
                    CubeListBuilder.create().texOffs(84, 50).addBox(-0.5f, 0f, -0.5f, 1f, 12f, 1f),
                    PartPose.offset(-9f + i * 9f, -18f, -6.3f));
        }
        for (int i = 0; i < 2; i++) {
            body.addOrReplaceChild("fish" + i,
                    CubeListBuilder.create().texOffs(90, 50).addBox(-1f, -1.5f, -3f, 2f, 3f, 6f),
                    PartPose.offset(i == 0 ? -10.5f : 10.5f, -12f + i * 5f, 0f));
        }
        body.addOrReplaceChild("wrap_tail",
                CubeListBuilder.create().texOffs(100, 50).addBox(-1.5f, 0f, -0.5f, 3f, 14f, 1f),
                PartPose.offset(6f, -20f, 6.5f));

        leg(root, "right", -5f);
        leg(root, "left", 5f);

        PartDefinition rightHand = arm(body, "right", -11f);
        arm(body, "left", 11f);

        // The staff, gripped in the right hand: a pole to the ground, a crook on top, the hook, the line and the lure.
        PartDefinition staff = rightHand.addOrReplaceChild("staff",
                CubeListBuilder.create().texOffs(0, 74).addBox(-1f, -30f, -1f, 2f, 52f, 2f),
                PartPose.offset(0f, 2f, 0f));
        PartDefinition crook = staff.addOrReplaceChild("staff_crook",
                CubeListBuilder.create().texOffs(8, 74).addBox(-1f, -2f, -8f, 2f, 2f, 8f),
                PartPose.offset(0f, -30f, 0f));
        PartDefinition hook = crook.addOrReplaceChild("staff_hook",
                CubeListBuilder.create().texOffs(28, 74).addBox(-1f, 0f, -1f, 2f, 4f, 2f),
                PartPose.offset(0f, -1f, -8f));
        PartDefinition line = hook.addOrReplaceChild("lure_line",
                CubeListBuilder.create().texOffs(36, 74).addBox(-0.5f, 0f, -0.5f, 1f, 12f, 1f),
                PartPose.offset(0f, 4f, 0f));
        PartDefinition lure = line.addOrReplaceChild("lure",
                CubeListBuilder.create().texOffs(40, 74).addBox(-2.5f, 0f, -2.5f, 5f, 5f, 5f),
                PartPose.offset(0f, 12f, 0f));
        lure.addOrReplaceChild("lure_fin",
                CubeListBuilder.create().texOffs(60, 74).addBox(0f, -2f, 0f, 0f, 4f, 4f),
                PartPose.offset(0f, 2.5f, 2.5f));

        return LayerDefinition.create(mesh, 128, 128);
    }

    /** A leg of thigh, shin and foot, from the hip at {@code x}. */
    private static void leg(PartDefinition root, String side, float x) {
        PartDefinition leg = root.addOrReplaceChild(side + "_leg",
                CubeListBuilder.create().texOffs(0, 96).addBox(-3f, 0f, -3f, 6f, 10f, 6f),
                PartPose.offset(x, 4f, 0f));
        PartDefinition shin = leg.addOrReplaceChild(side + "_shin",
                CubeListBuilder.create().texOffs(24, 96).addBox(-2.5f, 0f, -2.5f, 5f, 8f, 5f),
                PartPose.offset(0f, 10f, 0f));
        shin.addOrReplaceChild(side + "_foot",
                CubeListBuilder.create().texOffs(44, 96).addBox(-3f, 0f, -5f, 6f, 2f, 7f),
                PartPose.offset(0f, 8f, 0f));
    }

    /** An arm of upper arm, forearm and hand from the shoulder at {@code x}; returns the hand. */
    private static PartDefinition arm(PartDefinition body, String side, float x) {
        PartDefinition arm = body.addOrReplaceChild(side + "_arm",
                CubeListBuilder.create().texOffs(64, 96).addBox(-2.5f, -1f, -2.5f, 5f, 12f, 5f),
                PartPose.offset(x, -19f, 0f));
        PartDefinition forearm = arm.addOrReplaceChild(side + "_forearm",
                CubeListBuilder.create().texOffs(84, 96).addBox(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.offset(0f, 11f, 0f));
        PartDefinition hand = forearm.addOrReplaceChild(side + "_hand",
                CubeListBuilder.create().texOffs(100, 96).addBox(-2f, 0f, -2f, 4f, 3f, 4f),
                PartPose.offset(0f, 11f, 0f));
        if (side.equals("left")) {
            // The free hand's four long fingers, which it splays when it calls.
            for (int i = 0; i < 4; i++) {
                hand.addOrReplaceChild("finger" + i,
                        CubeListBuilder.create().texOffs(116, 96).addBox(-0.5f, 0f, -0.5f, 1f, 5f, 1f),
                        PartPose.offset(-1.5f + i, 3f, -1f));
            }
        }
        return hand;
    }
}
