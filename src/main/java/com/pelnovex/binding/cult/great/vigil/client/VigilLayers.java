package com.pelnovex.binding.cult.great.vigil.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the Vigil's three models: the Vigil itself ({@link VigilModel#LAYER}), a
 * five-block robed watcher with a hem, a spired head whose mask holds twelve eyes (each with its
 * white, iris, lid and wound), an orbit of three globes, a gate in its chest and long arms with
 * four-fingered hands; its gateway ({@link VigilModel#FRAME_LAYER}), one {@code frame} part that
 * the renderer stretches as it opens; and a loose globe ({@link VigilModel#GLOBE_LAYER}).
 */
public final class VigilLayers {
    private VigilLayers() {}

    public static LayerDefinition vigil() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The robe reaches the ground (y 24) from the waist at y -8; there are no legs to see.
        PartDefinition skirt = root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(0, 60).addBox(-9f, 0f, -7f, 18f, 28f, 14f),
                PartPose.offset(0f, -8f, 0f));
        skirt.addOrReplaceChild("hem",
                CubeListBuilder.create().texOffs(0, 104).addBox(-10f, 0f, -8f, 20f, 4f, 16f),
                PartPose.offset(0f, 28f, 0f));

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-8f, -26f, -5f, 16f, 26f, 10f),
                PartPose.offset(0f, -8f, 0f));
        body.addOrReplaceChild("gate",
                CubeListBuilder.create().texOffs(52, 0).addBox(-4f, -7f, -0.5f, 8f, 14f, 1f),
                PartPose.offset(0f, -14f, -5.2f));
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 36).addBox(-6f, -12f, -6f, 12f, 12f, 12f),
                PartPose.offset(0f, -26f, 0f));
        head.addOrReplaceChild("spire",
                CubeListBuilder.create().texOffs(48, 36).addBox(-2f, -14f, -2f, 4f, 14f, 4f),
                PartPose.offset(0f, -12f, 0f));
        PartDefinition mask = head.addOrReplaceChild("mask",
                CubeListBuilder.create().texOffs(64, 16).addBox(-7f, -13f, -1f, 14f, 14f, 1f),
                PartPose.offset(0f, 0f, -6.5f));
        // Twelve eyes in three rows of four over the mask.
        for (int i = 0; i < 12; i++) {
            float x = -4.5f + (i % 4) * 3f;
            float y = -10f + (i / 4) * 4f;
            PartDefinition eye = mask.addOrReplaceChild("eye" + i, CubeListBuilder.create(),
                    PartPose.offset(x, y, -1.1f));
            eye.addOrReplaceChild("white" + i,
                    CubeListBuilder.create().texOffs(96, 0).addBox(-1f, -1f, -0.2f, 2f, 2f, 0.2f),
                    PartPose.ZERO);
            eye.addOrReplaceChild("iris" + i,
                    CubeListBuilder.create().texOffs(100, 0).addBox(-0.5f, -0.5f, -0.3f, 1f, 1f, 0.1f),
                    PartPose.ZERO);
            eye.addOrReplaceChild("lid" + i,
                    CubeListBuilder.create().texOffs(104, 0).addBox(-1.1f, -1.1f, -0.5f, 2.2f, 2.2f, 0.2f),
                    PartPose.ZERO);
            eye.addOrReplaceChild("wound" + i,
                    CubeListBuilder.create().texOffs(110, 0).addBox(-1f, -1f, -0.25f, 2f, 2f, 0.1f),
                    PartPose.ZERO);
        }
        PartDefinition orbit = head.addOrReplaceChild("orbit", CubeListBuilder.create(),
                PartPose.offset(0f, -8f, 0f));
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2 / 3;
            orbit.addOrReplaceChild("globe" + i,
                    CubeListBuilder.create().texOffs(64, 40).addBox(-2f, -2f, -2f, 4f, 4f, 4f),
                    PartPose.offset((float) Math.cos(a) * 11f, 0f, (float) Math.sin(a) * 11f));
        }

        arm(body, "right", "r", -9f);
        arm(body, "left", "l", 9f);
        return LayerDefinition.create(mesh, 128, 128);
    }

    public static LayerDefinition frame() {
        MeshDefinition mesh = new MeshDefinition();
        // An upright gateway 1.6 by 3.2 blocks, standing on the entity's feet.
        mesh.getRoot().addOrReplaceChild("frame",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-13f, -27f, -1f, 2f, 51f, 2f)
                        .addBox(11f, -27f, -1f, 2f, 51f, 2f)
                        .addBox(-13f, -29f, -1f, 26f, 2f, 2f)
                        .texOffs(8, 0).addBox(-11f, -27f, 0f, 22f, 51f, 0f),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition globe() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("globe",
                CubeListBuilder.create().texOffs(0, 0).addBox(-5f, -5f, -5f, 10f, 10f, 10f),
                PartPose.offset(0f, 19f, 0f));
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** A long arm of upper arm, fore and a four-fingered hand. */
    private static void arm(PartDefinition body, String side, String s, float x) {
        PartDefinition arm = body.addOrReplaceChild(side + "_arm",
                CubeListBuilder.create().texOffs(64, 60).addBox(-2f, -1f, -2f, 4f, 16f, 4f),
                PartPose.offset(x, -24f, 0f));
        PartDefinition fore = arm.addOrReplaceChild(side + "_fore",
                CubeListBuilder.create().texOffs(80, 60).addBox(-1.5f, 0f, -1.5f, 3f, 16f, 3f),
                PartPose.offset(0f, 15f, 0f));
        PartDefinition hand = fore.addOrReplaceChild(side + "_hand",
                CubeListBuilder.create().texOffs(92, 60).addBox(-2f, 0f, -1f, 4f, 3f, 2f),
                PartPose.offset(0f, 16f, 0f));
        for (int i = 0; i < 4; i++) {
            hand.addOrReplaceChild("finger" + s + i,
                    CubeListBuilder.create().texOffs(104, 60).addBox(-0.5f, 0f, -0.5f, 1f, 6f, 1f),
                    PartPose.offset(-1.5f + i, 3f, 0f));
        }
    }
}
