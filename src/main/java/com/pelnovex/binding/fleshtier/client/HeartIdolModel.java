package com.pelnovex.binding.fleshtier.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * The heart that rests on a heart idol, as one baked part named {@code heart}, centred on its own
 * origin so {@link HeartIdolRenderer} can turn and pulse it about its middle: a lumpy body of two
 * chambers with the stumps of its great vessels on top.
 */
public final class HeartIdolModel {
    private HeartIdolModel() {}

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("binding", "heart_idol"), "main");

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Model space is Y-down: negative y is up.
        root.addOrReplaceChild("heart", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3F, -2.5F, -2.5F, 6F, 5F, 5F)      // the body
                        .texOffs(0, 10).addBox(-2F, 2.5F, -2F, 4F, 1.5F, 4F)      // the apex
                        .texOffs(22, 0).addBox(-2.5F, -3.5F, -2F, 2F, 1F, 3F)     // left chamber's swell
                        .texOffs(22, 4).addBox(0.5F, -3.5F, -1.5F, 2F, 1F, 3F)    // right chamber's swell
                        .texOffs(16, 10).addBox(-1.5F, -5F, -0.5F, 1.5F, 2F, 1.5F) // aorta
                        .texOffs(16, 14).addBox(0.5F, -4.5F, 0.5F, 1F, 1.5F, 1F),  // vein
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }
}
