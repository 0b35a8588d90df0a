package com.pelnovex.binding.unwoken.great.dreamherd.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the Dreamherd ({@link DreamherdModel#LAYER}) and of its thrown hook
 * ({@link DreamherdModel#HOOK_LAYER}). The Dreamherd is a hooded shepherd nearly four blocks tall:
 * long two-jointed legs under a robe's skirt (four panels and the small hands that clutch at its
 * hem), a body with a neck and hooded head, faces pressing out of the robe, a sleeping lamb carried
 * against its chest, and arms whose right hand grips the crook, with the hook and its bells at the
 * crook's end. The hook layer is the hook, one link of its rope and one of the rope's bells.
 */
public final class DreamherdLayers {
    private DreamherdLayers() {}

    public static LayerDefinition dreamherd() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Legs from the hip (y -2) to the ground (y 24): thigh and shin.
        for (String side : new String[] {"right", "left"}) {
            float x = side.equals("right") ? -3.5F : 3.5F;
            PartDefinition leg = root.addOrReplaceChild(side + "_leg",
                    CubeListBuilder.create().texOffs(0, 80).addBox(-2F, 0F, -2F, 4F, 13F, 4F),
                    PartPose.offset(x, -2F, 0F));
            leg.addOrReplaceChild(side + "_shin",
                    CubeListBuilder.create().texOffs(16, 80).addBox(-1.5F, 0F, -1.5F, 3F, 13F, 3F)
                            .texOffs(28, 80).addBox(-2F, 11F, -4F, 4F, 2F, 6F),
                    PartPose.offset(0F, 13F, 0F));
        }
        // The robe's skirt, its four panels and the hands at its hem.
        PartDefinition skirt = root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(0, 40).addBox(-8F, 0F, -6F, 16F, 14F, 12F),
                PartPose.offset(0F, -2F, 0F));
        skirt.addOrReplaceChild("panel_front",
                CubeListBuilder.create().texOffs(56, 40).addBox(-6F, 0F, -0.5F, 12F, 12F, 1F),
                PartPose.offset(0F, 12F, -6F));
        skirt.addOrReplaceChild("panel_back",
                CubeListBuilder.create().texOffs(56, 40).addBox(-6F, 0F, -0.5F, 12F, 12F, 1F),
                PartPose.offset(0F, 12F, 6F));
        skirt.addOrReplaceChild("panel_right",
                CubeListBuilder.create().texOffs(82, 40).addBox(-0.5F, 0F, -5F, 1F, 12F, 10F),
                PartPose.offset(-8F, 12F, 0F));
        skirt.addOrReplaceChild("panel_left",
                CubeListBuilder.create().texOffs(82, 40).addBox(-0.5F, 0F, -5F, 1F, 12F, 10F),
                PartPose.offset(8F, 12F, 0F));
        for (int i = 0; i < 3; i++) {
            skirt.addOrReplaceChild("hemhandf" + i,
                    CubeListBuilder.create().texOffs(104, 40).addBox(-1F, 0F, -1F, 2F, 3F, 1F),
                    PartPose.offset(-4F + i * 4F, 22F, -6.5F));
            skirt.addOrReplaceChild("hemhandb" + i,
                    CubeListBuilder.create().texOffs(104, 40).addBox(-1F, 0F, 0F, 2F, 3F, 1F),
                    PartPose.offset(-4F + i * 4F, 22F, 6.5F));
        }

        // The body from the hip up 20, the neck and hooded head on top.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-7F, -20F, -5F, 14F, 20F, 10F),
                PartPose.offset(0F, -2F, 0F));
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(48, 0).addBox(-2F, -5F, -2F, 4F, 5F, 4F),
                PartPose.offset(0F, -20F, -1F));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(64, 0).addBox(-4.5F, -9F, -5F, 9F, 9F, 9F),
                PartPose.offset(0F, -5F, 0F));
        head.addOrReplaceChild("hood_peak",
                CubeListBuilder.create().texOffs(100, 0).addBox(-2F, -4F, -2F, 4F, 4F, 4F),
                PartPose.offsetAndRotation(0F, -9F, 1F, -0.4F, 0F, 0F));
        // Faces pressing out of the robe's front.
        for (int i = 0; i < 4; i++) {
            body.addOrReplaceChild("face" + i,
                    CubeListBuilder.create().texOffs(100, 12).addBox(-1.5F, -2F, -0.5F, 3F, 4F, 1F),
                    PartPose.offset(i % 2 == 0 ? -3.5F : 3.5F, -15F + (i / 2) * 7F, -5.3F));
        }
        // The lamb, asleep against its chest.
        PartDefinition lamb = body.addOrReplaceChild("lamb", CubeListBuilder.create(),
                PartPose.offset(0F, -9F, -7F));
        PartDefinition torso = lamb.addOrReplaceChild("lamb_torso",
                CubeListBuilder.create().texOffs(0, 100).addBox(-3F, -2.5F, -4F, 6F, 5F, 8F),
                PartPose.ZERO);
        torso.addOrReplaceChild("lamb_head",
                CubeListBuilder.create().texOffs(28, 100).addBox(-2F, -2F, -4F, 4F, 4F, 4F),
                PartPose.offset(0F, -1F, -4F));
        for (int i = 0; i < 4; i++) {
            torso.addOrReplaceChild("lamb_leg" + i,
                    CubeListBuilder.create().texOffs(44, 100).addBox(-0.75F, 0F, -0.75F, 1.5F, 4F, 1.5F),
                    PartPose.offset(i % 2 == 0 ? -2F : 2F, 2.5F, i < 2 ? -3F : 3F));
        }

        // The arms: upper, fore, and hands; the right one grips the crook.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(0, 64).addBox(-3F, -1F, -2F, 3F, 12F, 4F),
                PartPose.offset(-7F, -18F, 0F));
        PartDefinition rightFore = rightArm.addOrReplaceChild("right_forearm",
                CubeListBuilder.create().texOffs(14, 64).addBox(-1.5F, 0F, -1.5F, 3F, 11F, 3F),
                PartPose.offset(-1.5F, 11F, 0F));
        PartDefinition rightHand = rightFore.addOrReplaceChild("right_hand",
                CubeListBuilder.create().texOffs(26, 64).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F),
                PartPose.offset(0F, 11F, 0F));
        PartDefinition leftArm = body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(0, 64).mirror().addBox(0F, -1F, -2F, 3F, 12F, 4F),
                PartPose.offset(7F, -18F, 0F));
        PartDefinition leftFore = leftArm.addOrReplaceChild("left_forearm",
                CubeListBuilder.create().texOffs(14, 64).mirror().addBox(-1.5F, 0F, -1.5F, 3F, 11F, 3F),
                PartPose.offset(1.5F, 11F, 0F));
        // The left arm cradles the lamb: two of its limbs hang over the forearm.
        for (int i = 0; i < 2; i++) {
            leftFore.addOrReplaceChild("lamb_arm" + i,
                    CubeListBuilder.create().texOffs(44, 100).addBox(-0.75F, 0F, -0.75F, 1.5F, 4F, 1.5F),
                    PartPose.offset(-1F, 4F + i * 2F, -2F));
        }
        for (int i = 0; i < 3; i++) {
            rightHand.addOrReplaceChild("fingerr" + i,
                    CubeListBuilder.create().texOffs(40, 64).addBox(-0.5F, 0F, -0.5F, 1F, 4F, 1F),
                    PartPose.offset(-1F + i, 3F, -1F));
            leftFore.addOrReplaceChild("fingerl" + i,
                    CubeListBuilder.create().texOffs(40, 64).addBox(-0.5F, 0F, -0.5F, 1F, 4F, 1F),
                    PartPose.offset(-1F + i, 11F, -1F));
        }
        // The crook, held upright in the right hand, with the hook and its bells at its top.
        PartDefinition crook = rightHand.addOrReplaceChild("crook",
                CubeListBuilder.create().texOffs(120, 0).addBox(-0.5F, -44F, -0.5F, 1F, 56F, 1F),
                PartPose.offset(0F, 1.5F, 0F));
        PartDefinition hook = crook.addOrReplaceChild("crook_hook",
                CubeListBuilder.create().texOffs(64, 20).addBox(-0.5F, -5F, -5F, 1F, 1F, 5F)
                        .addBox(-0.5F, -5F, -5F, 1F, 4F, 1F),
                PartPose.offset(0F, -44F, 0F));
        for (int i = 0; i < 3; i++) {
            hook.addOrReplaceChild("hookbell" + i,
                    CubeListBuilder.create().texOffs(80, 20).addBox(-1F, 0F, -1F, 2F, 2F, 2F),
                    PartPose.offset(0F, -4F, -1.5F - i * 1.5F));
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** The thrown hook, a rope link one block long along +Y, and a bell on the rope. */
    public static LayerDefinition hook() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("hook",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-0.5F, -1F, -0.5F, 1F, 7F, 1F)
                        .addBox(-0.5F, 5F, -4F, 1F, 1F, 4F)
                        .addBox(-0.5F, 2F, -4F, 1F, 3F, 1F),
                PartPose.ZERO);
        root.addOrReplaceChild("cord",
                CubeListBuilder.create().texOffs(8, 0).addBox(-0.25F, 0F, -0.25F, 0.5F, 16F, 0.5F),
                PartPose.ZERO);
        root.addOrReplaceChild("cordbell",
                CubeListBuilder.create().texOffs(12, 0).addBox(-1F, 0F, -1F, 2F, 2F, 2F),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }
}
