package com.pelnovex.binding.unwoken.great.sleepless.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the Sleepless ({@link SleeplessModel#LAYER}) and of the pin it drives
 * through its victims ({@link SleeplessModel#PIN_LAYER}). The Sleepless is a gaunt, hooded watcher
 * under three blocks tall on bird-like legs (thigh and shin of ten pixels, as the model's leg solver
 * assumes, and two-toed feet), a skirt of six hanging strips, a quilled back with two ragged wings,
 * two great needles crossed on its back, and long arms: the right hand holds a great needle and a
 * fan of three, both hands have three fingers. Its head has two wide eyes and four pins through
 * each side. The pin is one long needle standing through the victim, with its head and eye.
 */
public final class SleeplessLayers {
    private SleeplessLayers() {}

    /** The hip, above the ground (y 24) by the legs' length and the feet. */
    private static final float HIP = 3F;

    public static LayerDefinition sleepless() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        leg(root, "right", "r", -3F);
        leg(root, "left", "l", 3F);

        PartDefinition skirt = root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(0, 40).addBox(-5F, 0F, -3.5F, 10F, 4F, 7F),
                PartPose.offset(0F, HIP, 0F));
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI * 2 / 6;
            skirt.addOrReplaceChild("strip" + i,
                    CubeListBuilder.create().texOffs(34, 40).addBox(-1F, 0F, -0.25F, 2F, 10F, 0.5F),
                    PartPose.offsetAndRotation((float) Math.sin(a) * 4.5F, 4F, -(float) Math.cos(a) * 3.2F,
                            0F, (float) -a, 0F));
        }

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4.5F, -14F, -3F, 9F, 14F, 6F),
                PartPose.offset(0F, HIP, 0F));
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(30, 0).addBox(-1.5F, -4F, -1.5F, 3F, 4F, 3F),
                PartPose.offset(0F, -14F, -1F));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(42, 0).addBox(-3.5F, -7F, -4F, 7F, 7F, 7F),
                PartPose.offset(0F, -4F, 0F));
        head.addOrReplaceChild("eye_right",
                CubeListBuilder.create().texOffs(70, 0).addBox(-1F, -1F, -0.5F, 2F, 2F, 1F),
                PartPose.offset(-1.7F, -4F, -4.1F));
        head.addOrReplaceChild("eye_left",
                CubeListBuilder.create().texOffs(70, 0).mirror().addBox(-1F, -1F, -0.5F, 2F, 2F, 1F),
                PartPose.offset(1.7F, -4F, -4.1F));
        for (int i = 0; i < 4; i++) {
            head.addOrReplaceChild("pin_right" + i,
                    CubeListBuilder.create().texOffs(76, 0).addBox(-4F, -0.25F, -0.25F, 4F, 0.5F, 0.5F),
                    PartPose.offsetAndRotation(-3.5F, -6F + i * 1.5F, -2F + i, 0F, 0F, 0.2F - i * 0.1F));
            head.addOrReplaceChild("pin_left" + i,
                    CubeListBuilder.create().texOffs(76, 0).addBox(0F, -0.25F, -0.25F, 4F, 0.5F, 0.5F),
                    PartPose.offsetAndRotation(3.5F, -6F + i * 1.5F, -2F + i, 0F, 0F, -0.2F + i * 0.1F));
        }
        body.addOrReplaceChild("hood",
                CubeListBuilder.create().texOffs(0, 20).addBox(-4.5F, -9F, -1F, 9F, 9F, 6F),
                PartPose.offset(0F, -12F, 0F));
        for (int i = 0; i < 10; i++) {
            body.addOrReplaceChild("quill" + i,
                    CubeListBuilder.create().texOffs(86, 0).addBox(-0.25F, -5F, -0.25F, 0.5F, 5F, 0.5F),
                    PartPose.offsetAndRotation(-3.6F + (i % 5) * 1.8F, -12F + (i / 5) * 4F, 3F, -0.6F, 0F, 0F));
        }
        body.addOrReplaceChild("wing_right",
                CubeListBuilder.create().texOffs(0, 56).addBox(-12F, 0F, 0F, 12F, 14F, 0.5F),
                PartPose.offsetAndRotation(-2F, -13F, 3.2F, 0F, 0.4F, 0F));
        body.addOrReplaceChild("wing_left",
                CubeListBuilder.create().texOffs(0, 56).mirror().addBox(0F, 0F, 0F, 12F, 14F, 0.5F),
                PartPose.offsetAndRotation(2F, -13F, 3.2F, 0F, -0.4F, 0F));
        PartDefinition crossed = body.addOrReplaceChild("crossed", CubeListBuilder.create(),
                PartPose.offset(0F, -8F, 3.8F));
        crossed.addOrReplaceChild("great0",
                CubeListBuilder.create().texOffs(90, 0).addBox(-0.5F, -12F, -0.5F, 1F, 24F, 1F),
                PartPose.rotation(0F, 0F, 0.6F));
        crossed.addOrReplaceChild("great1",
                CubeListBuilder.create().texOffs(90, 0).addBox(-0.5F, -12F, -0.5F, 1F, 24F, 1F),
                PartPose.rotation(0F, 0F, -0.6F));

        PartDefinition rightHand = arm(body, "right", "r", -4.5F);
        arm(body, "left", "l", 4.5F);
        rightHand.addOrReplaceChild("great_needle",
                CubeListBuilder.create().texOffs(90, 0).addBox(-0.5F, -4F, -0.5F, 1F, 20F, 1F),
                PartPose.offsetAndRotation(0F, 2F, -1F, 1.5F, 0F, 0F));
        for (int i = 0; i < 3; i++) {
            rightHand.addOrReplaceChild("fan" + i,
                    CubeListBuilder.create().texOffs(96, 0).addBox(-0.25F, 0F, -0.25F, 0.5F, 7F, 0.5F),
                    PartPose.offsetAndRotation(0.5F, 2F, 0F, 0F, 0F, -0.3F + i * 0.3F));
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** A leg of thigh, shin and a two-toed foot, from the hip at {@code x}. */
    private static void leg(PartDefinition root, String side, String s, float x) {
        PartDefinition leg = root.addOrReplaceChild(side + "_leg",
                CubeListBuilder.create().texOffs(0, 80).addBox(-1.5F, 0F, -1.5F, 3F, 10F, 3F),
                PartPose.offset(x, HIP, 0F));
        PartDefinition shin = leg.addOrReplaceChild(side + "_shin",
                CubeListBuilder.create().texOffs(12, 80).addBox(-1F, 0F, -1F, 2F, 10F, 2F),
                PartPose.offset(0F, 10F, 0F));
        PartDefinition foot = shin.addOrReplaceChild(side + "_foot",
                CubeListBuilder.create().texOffs(20, 80).addBox(-1.5F, 0F, -2F, 3F, 1F, 3F),
                PartPose.offset(0F, 10F, 0F));
        for (int i = 0; i < 2; i++) {
            foot.addOrReplaceChild("toe" + s + i,
                    CubeListBuilder.create().texOffs(32, 80).addBox(-0.5F, 0F, -3F, 1F, 1F, 3F),
                    PartPose.offset(-0.8F + i * 1.6F, 0F, -2F));
        }
    }

    /** A long arm of upper arm, fore and a three-fingered hand; returns the hand. */
    private static PartDefinition arm(PartDefinition body, String side, String s, float x) {
        boolean right = side.equals("right");
        PartDefinition arm = body.addOrReplaceChild(side + "_arm",
                CubeListBuilder.create().texOffs(40, 80).addBox(right ? -2F : 0F, -1F, -1F, 2F, 11F, 2F),
                PartPose.offset(x, -13F, 0F));
        PartDefinition fore = arm.addOrReplaceChild(side + "_fore",
                CubeListBuilder.create().texOffs(48, 80).addBox(-0.75F, 0F, -0.75F, 1.5F, 11F, 1.5F),
                PartPose.offset(right ? -1F : 1F, 10F, 0F));
        PartDefinition hand = fore.addOrReplaceChild(side + "_hand",
                CubeListBuilder.create().texOffs(56, 80).addBox(-1F, 0F, -1F, 2F, 2F, 2F),
                PartPose.offset(0F, 11F, 0F));
        for (int i = 0; i < 3; i++) {
            hand.addOrReplaceChild("finger" + s + i,
                    CubeListBuilder.create().texOffs(64, 80).addBox(-0.25F, 0F, -0.25F, 0.5F, 4F, 0.5F),
                    PartPose.offset(-0.7F + i * 0.7F, 2F, -0.5F));
        }
        return hand;
    }

    /** The pin: a great needle standing through its victim, head and eye at the top. */
    public static LayerDefinition pin() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("pin",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-0.5F, -32F, -0.5F, 1F, 34F, 1F)
                        .texOffs(4, 0).addBox(-1.5F, -35F, -1F, 3F, 3F, 2F),
                PartPose.offset(0F, 24F, 0F));
        return LayerDefinition.create(mesh, 16, 64);
    }
}
