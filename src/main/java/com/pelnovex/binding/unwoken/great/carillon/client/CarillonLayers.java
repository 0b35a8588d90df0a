package com.pelnovex.binding.unwoken.great.carillon.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the Carillon ({@link CarillonModel#LAYER}) and of the bell it throws
 * ({@link FallenBellModel#LAYER}). The Carillon is a walking belfry four and a half blocks tall on
 * six jointed legs: a hull hung with six masks, six cords with bells, four hems of four bells, four
 * hanging arms with bells, a stair of eight steps and two clawed arms; on top the belfry, with four
 * posts (heads and arms), four candles, the great bell and its clapper between them (at 2.3 to 3.45
 * blocks, where the bell part is) and the roof, with its four eave bells and four crown arms holding
 * bells up. The thrown bell is two halves that burst apart.
 */
public final class CarillonLayers {
    private CarillonLayers() {}

    public static LayerDefinition carillon() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Six legs round the hip (y 6), each a thigh and a shin down to the ground (y 24).
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI * 2 / 6 + Math.PI / 6;
            float x = (float) Math.sin(a) * 9F, z = (float) Math.cos(a) * 9F;
            PartDefinition leg = root.addOrReplaceChild("leg" + i,
                    CubeListBuilder.create().texOffs(0, 96).addBox(-1.5F, 0F, -1.5F, 3F, 10F, 3F),
                    PartPose.offsetAndRotation(x, 6F, z, 0F, (float) a, 0F));
            leg.addOrReplaceChild("shin" + i,
                    CubeListBuilder.create().texOffs(12, 96).addBox(-1F, 0F, -1F, 2F, 8F, 2F),
                    PartPose.offset(0F, 10F, 0F));
        }

        // The hull: from the hip up 14.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-11F, -14F, -9F, 22F, 14F, 18F),
                PartPose.offset(0F, 6F, 0F));
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI * 2 / 6;
            body.addOrReplaceChild("mask" + i,
                    CubeListBuilder.create().texOffs(80, 0).addBox(-2.5F, -3F, -0.5F, 5F, 6F, 1F),
                    PartPose.offsetAndRotation((float) Math.sin(a) * 10F, -9F, -(float) Math.cos(a) * 9.5F,
                            0F, (float) -a, 0F));
            PartDefinition cord = body.addOrReplaceChild("cord" + i,
                    CubeListBuilder.create().texOffs(92, 0).addBox(-0.5F, 0F, -0.5F, 1F, 6F, 1F),
                    PartPose.offset((float) Math.sin(a + 0.5) * 11F, -2F, (float) Math.cos(a + 0.5) * 9F));
            cord.addOrReplaceChild("cord_bell" + i,
                    CubeListBuilder.create().texOffs(96, 0).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F),
                    PartPose.offset(0F, 6F, 0F));
        }
        String[] hems = {"front", "left", "back", "right"};
        for (int s = 0; s < 4; s++) {
            float yaw = (float) (-s * Math.PI / 2);
            float hx = s == 1 ? 11F : s == 3 ? -11F : 0F;
            float hz = s == 0 ? -9F : s == 2 ? 9F : 0F;
            PartDefinition hem = body.addOrReplaceChild("hem_" + hems[s],
                    CubeListBuilder.create().texOffs(0, 32).addBox(-10F, 0F, -0.5F, 20F, 3F, 1F),
                    PartPose.offsetAndRotation(hx, 0F, hz, 0F, yaw, 0F));
            for (int j = 0; j < 4; j++) {
                hem.addOrReplaceChild("hbell" + (s * 4 + j),
                        CubeListBuilder.create().texOffs(96, 0).addBox(-1F, 0F, -1F, 2F, 2F, 2F),
                        PartPose.offset(-7.5F + j * 5F, 3F, 0F));
            }
            // a hanging arm at each corner, holding a bell
            float cx = (s == 0 || s == 3) ? -11F : 11F, cz = s < 2 ? -9F : 9F;
            PartDefinition hang = body.addOrReplaceChild("hang_arm" + s,
                    CubeListBuilder.create().texOffs(44, 32).addBox(-1F, 0F, -1F, 2F, 8F, 2F),
                    PartPose.offset(cx, -12F, cz));
            PartDefinition hand = hang.addOrReplaceChild("hang_hand" + s,
                    CubeListBuilder.create().texOffs(52, 32).addBox(-1.5F, 0F, -1.5F, 3F, 2F, 3F),
                    PartPose.offset(0F, 8F, 0F));
            hand.addOrReplaceChild("hang_bell" + s,
                    CubeListBuilder.create().texOffs(64, 32).addBox(-2F, 0F, -2F, 4F, 4F, 4F),
                    PartPose.offset(0F, 2F, 0F));
        }
        // The stair winds up the hull's back.
        for (int k = 0; k < 8; k++) {
            body.addOrReplaceChild("stair" + k,
                    CubeListBuilder.create().texOffs(0, 40).addBox(-2F, -0.5F, -1.5F, 4F, 1F, 3F),
                    PartPose.offset(-9F + k * 2.5F, -1.5F - k * 1.6F, 10F));
        }
        arm(body, "right", "r", -12F);
        arm(body, "left", "l", 12F);

        // The belfry stands on the hull (y -8 from the root, -14 in the hull).
        PartDefinition belfry = body.addOrReplaceChild("belfry",
                CubeListBuilder.create().texOffs(0, 48).addBox(-11F, -1F, -9F, 22F, 1F, 18F),
                PartPose.offset(0F, -14F, 0F));
        for (int s = 0; s < 4; s++) {
            float px = (s == 0 || s == 3) ? -9.5F : 9.5F, pz = s < 2 ? -7.5F : 7.5F;
            PartDefinition post = belfry.addOrReplaceChild("post" + s,
                    CubeListBuilder.create().texOffs(80, 48).addBox(-1F, -23F, -1F, 2F, 23F, 2F),
                    PartPose.offset(px, -1F, pz));
            post.addOrReplaceChild("posthead" + s,
                    CubeListBuilder.create().texOffs(88, 48).addBox(-2F, -4F, -2F, 4F, 4F, 4F),
                    PartPose.offset(0F, -12F, px < 0 ? -1.2F : 1.2F));
            post.addOrReplaceChild("postarm" + s + "r",
                    CubeListBuilder.create().texOffs(104, 48).addBox(-4F, -0.5F, -0.5F, 4F, 1F, 1F),
                    PartPose.offset(-1F, -8F, 0F));
            post.addOrReplaceChild("postarm" + s + "l",
                    CubeListBuilder.create().texOffs(104, 48).addBox(0F, -0.5F, -0.5F, 4F, 1F, 1F),
                    PartPose.offset(1F, -8F, 0F));
            belfry.addOrReplaceChild("candle" + s,
                    CubeListBuilder.create().texOffs(116, 48).addBox(-0.5F, -3F, -0.5F, 1F, 3F, 1F),
                    PartPose.offset(px * 0.8F, -1F, pz * 0.6F));
        }
        // The great bell hangs from the top of the belfry, from 2.3 to 3.45 blocks up.
        PartDefinition bell = belfry.addOrReplaceChild("bell",
                CubeListBuilder.create().texOffs(0, 64)
                        .addBox(-6F, 0F, -6F, 12F, 4F, 12F)
                        .addBox(-8F, 4F, -8F, 16F, 14F, 16F),
                PartPose.offset(0F, -22F, 0F));
        bell.addOrReplaceChild("clapper",
                CubeListBuilder.create().texOffs(64, 64).addBox(-1F, 0F, -1F, 2F, 14F, 2F)
                        .addBox(-2F, 14F, -2F, 4F, 3F, 4F),
                PartPose.offset(0F, 2F, 0F));
        PartDefinition roof = belfry.addOrReplaceChild("roof",
                CubeListBuilder.create().texOffs(0, 20).addBox(-12F, -3F, -10F, 24F, 3F, 20F),
                PartPose.offset(0F, -24F, 0F));
        for (int s = 0; s < 4; s++) {
            float ex = s == 1 ? 11F : s == 3 ? -11F : 0F, ez = s == 0 ? -9F : s == 2 ? 9F : 0F;
            roof.addOrReplaceChild("eave_bell" + s,
                    CubeListBuilder.create().texOffs(96, 0).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F),
                    PartPose.offset(ex, 0F, ez));
            float cx = (s == 0 || s == 3) ? -8F : 8F, cz = s < 2 ? -6F : 6F;
            PartDefinition crownArm = roof.addOrReplaceChild("crown_arm" + s,
                    CubeListBuilder.create().texOffs(80, 80).addBox(-1F, -7F, -1F, 2F, 7F, 2F),
                    PartPose.offset(cx, -3F, cz));
            PartDefinition crownFore = crownArm.addOrReplaceChild("crown_fore" + s,
                    CubeListBuilder.create().texOffs(88, 80).addBox(-0.75F, -6F, -0.75F, 1.5F, 6F, 1.5F),
                    PartPose.offset(0F, -7F, 0F));
            PartDefinition crownHand = crownFore.addOrReplaceChild("crown_hand" + s,
                    CubeListBuilder.create().texOffs(96, 80).addBox(-1.5F, -2F, -1.5F, 3F, 2F, 3F),
                    PartPose.offset(0F, -6F, 0F));
            crownHand.addOrReplaceChild("crown_bell" + s,
                    CubeListBuilder.create().texOffs(108, 80).addBox(-2F, -4F, -2F, 4F, 4F, 4F),
                    PartPose.offset(0F, -2F, 0F));
            for (int i = 0; i < 3; i++) {
                crownHand.addOrReplaceChild("crown_finger" + s + i,
                        CubeListBuilder.create().texOffs(124, 80).addBox(-0.25F, -3F, -0.25F, 0.5F, 3F, 0.5F),
                        PartPose.offset(-1F + i, -2F, 0F));
            }
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** A long clawed arm from the hull's side, with a three-fingered hand. */
    private static void arm(PartDefinition body, String side, String s, float x) {
        PartDefinition arm = body.addOrReplaceChild(side + "_arm",
                CubeListBuilder.create().texOffs(100, 96).addBox(-1.5F, -1F, -1.5F, 3F, 14F, 3F),
                PartPose.offset(x, -12F, -2F));
        PartDefinition hand = arm.addOrReplaceChild(side + "_hand",
                CubeListBuilder.create().texOffs(112, 96).addBox(-2F, 0F, -2F, 4F, 3F, 4F),
                PartPose.offset(0F, 13F, 0F));
        for (int i = 0; i < 3; i++) {
            hand.addOrReplaceChild("finger" + s + i,
                    CubeListBuilder.create().texOffs(124, 96).addBox(-0.5F, 0F, -0.5F, 1F, 4F, 1F),
                    PartPose.offset(-1.2F + i * 1.2F, 3F, -1F));
        }
    }

    /** The thrown bell: two halves, split down the middle, that burst apart when it breaks. */
    public static LayerDefinition fallenBell() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("fallen_left",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(0F, -30F, -7F, 7F, 6F, 14F)
                        .addBox(0F, -24F, -11F, 11F, 24F, 22F),
                PartPose.offset(0F, 24F, 0F));
        root.addOrReplaceChild("fallen_right",
                CubeListBuilder.create().texOffs(0, 0).mirror()
                        .addBox(-7F, -30F, -7F, 7F, 6F, 14F)
                        .addBox(-11F, -24F, -11F, 11F, 24F, 22F),
                PartPose.offset(0F, 24F, 0F));
        return LayerDefinition.create(mesh, 128, 64);
    }
}
