package com.pelnovex.binding.thrall.client;

import com.pelnovex.binding.thrall.ThrallEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The thrall: a humanoid body, so it wears armour, holds items and carries an elytra like a player,
 * with a corpse's slack in it: the head hangs a little and the arms drift, out of step, while it
 * stands.
 */
public class ThrallModel extends HumanoidModel<ThrallEntity> {
    public static final ModelLayerLocation LAYER = layer("main");
    public static final ModelLayerLocation INNER_ARMOR = layer("inner_armor");
    public static final ModelLayerLocation OUTER_ARMOR = layer("outer_armor");

    public ThrallModel(ModelPart root) {
        super(root);
    }

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "thrall"), name);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The armour shell, grown by {@code deformation} around the body like a player's. */
    public static LayerDefinition createArmorLayer(CubeDeformation deformation) {
        MeshDefinition mesh = HumanoidModel.createMesh(deformation, 0.0F);
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(ThrallEntity thrall, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(thrall, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The slack of the dead: a hanging head and arms that drift out of step.
        this.head.xRot += 0.12F;
        this.rightArm.zRot += Mth.sin(ageInTicks * 0.05F) * 0.04F;
        this.leftArm.zRot -= Mth.sin(ageInTicks * 0.05F + 1.3F) * 0.04F;
        this.hat.copyFrom(this.head);
    }
}
