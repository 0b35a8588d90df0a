/*
 * Defines the broodling's part tree and its procedural animation. createBodyLayer builds the
 * geometry: a body with a knot head, three mouths and two legs, each leg a thigh, shin, cannon and
 * hoof chain. The constructor looks up those parts by the same names, so any renamed part must
 * change in both places. setupAnim resets every part to its rest pose and then adds a phase-offset
 * two-leg gait, a body bob and roll, a tuck while airborne, a swaying knot and gaping mouths, the
 * last two pushed further by attackTime.
 */
package com.pelnovex.binding.oldone.mother.client;

import com.pelnovex.binding.oldone.mother.BroodlingEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class BroodlingModel extends HierarchicalModel<BroodlingEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "broodling"), "main");

    /**
     * Also sets how many mouthN parts the constructor looks up, so it must match the mouths built
     * in createBodyLayer.
     */
    private static final int MOUTHS = 3;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart knot;
    private final ModelPart[] mouths = new ModelPart[MOUTHS];
    /**
     * Index 0 is the right leg and index 1 the left, matching the side arrays in both the
     * constructor and createBodyLayer.
     */
    private final ModelPart[] thighs = new ModelPart[2];
    private final ModelPart[] shins = new ModelPart[2];
    private final ModelPart[] cannons = new ModelPart[2];

    /**
     * Each getChild call throws if the name is absent from the baked layer, so a mismatch fails
     * here rather than during rendering.
     */
    public BroodlingModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.knot = body.getChild("knot");
        for (int i = 0; i < MOUTHS; i++)
            mouths[i] = body.getChild("mouth" + i);
        String[] side = {"right", "left"};
        for (int i = 0; i < 2; i++) {
            thighs[i] = body.getChild(side[i] + "_leg");
            shins[i] = thighs[i].getChild(side[i] + "_shin");
            cannons[i] = shins[i].getChild(side[i] + "_cannon");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Offset 13 places the body's centre thirteen model units down from the root.
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3f, -2.5f, -2.5f, 6f, 5f, 5f),
                PartPose.offset(0f, 13f, 0f));

        // Knot head sitting on top of the body.
        body.addOrReplaceChild("knot",
                CubeListBuilder.create()
                        .texOffs(22, 0).addBox(-2f, -4f, -2f, 4f, 4f, 4f),
                PartPose.offsetAndRotation(0f, -2.3f, -0.3f, -0.08f, 0f, 0f));

        // Three mouths: one in front, one turned out on each side.
        body.addOrReplaceChild("mouth0",
                CubeListBuilder.create()
                        .texOffs(20, 18).addBox(-1.5f, -1.5f, -0.5f, 3f, 3f, 1f),
                PartPose.offset(0f, 0.3f, -2.6f));
        // The side mouths are yawed about 1.3 and -1.4 radians, turning them roughly sideways.
        body.addOrReplaceChild("mouth1",
                CubeListBuilder.create()
                        .texOffs(28, 18).addBox(-1.5f, -1.5f, -0.5f, 3f, 3f, 1f),
                PartPose.offsetAndRotation(3f, -0.5f, -0.6f, 0f, 1.3f, 0f));
        body.addOrReplaceChild("mouth2",
                CubeListBuilder.create()
                        .texOffs(36, 18).addBox(-1.5f, -1.5f, -0.5f, 3f, 3f, 1f),
                PartPose.offsetAndRotation(-3f, 0.2f, 0.4f, 0f, -1.4f, 0f));

        String[] side = {"right", "left"};
        for (int i = 0; i < 2; i++) {
            // sgn mirrors x offsets and roll angles: -1 for the right leg, +1 for the left.
            float sgn = i == 0 ? -1f : 1f;
            PartDefinition thigh = body.addOrReplaceChild(side[i] + "_leg",
                    CubeListBuilder.create()
                            .texOffs(i * 12, 10).addBox(-1.5f, 0f, -1.5f, 3f, 4f, 3f),
                    PartPose.offsetAndRotation(sgn * 2f, 1.5f, 0.5f, -0.4f, 0f, -sgn * 0.1f));
            PartDefinition shin = thigh.addOrReplaceChild(side[i] + "_shin",
                    CubeListBuilder.create()
                            .texOffs(24 + i * 8, 10).addBox(-1f, 0f, -1f, 2f, 3f, 2f),
                    PartPose.offsetAndRotation(0f, 3.8f, 0f, 1.1f, 0f, sgn * 0.12f));
            PartDefinition cannon = shin.addOrReplaceChild(side[i] + "_cannon",
                    CubeListBuilder.create()
                            .texOffs(40 + i * 8, 10).addBox(-1f, 0f, -1f, 2f, 3f, 2f,
                                    new CubeDeformation(-0.25f)),
                    PartPose.offsetAndRotation(0f, 2.8f, 0f, -1.25f, 0f, -sgn * 0.04f));
            cannon.addOrReplaceChild(side[i] + "_hoof",
                    CubeListBuilder.create()
                            .texOffs(i * 10, 18).addBox(-1f, 0f, -1.5f, 2f, 1f, 3f),
                    PartPose.offsetAndRotation(0f, 2.8f, 0f, 0.55f, 0f, 0f));
        }
        // Texture offsets above assume a 64 by 32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    ModelPart body() {
        return body;
    }

    ModelPart knot() {
        return knot;
    }

    @Override
    public void setupAnim(BroodlingEntity young, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Two-legged gait from the reset pose; legs tuck while airborne.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Swing strength reaches its cap of 1 once limbSwingAmount is about 0.71.
        float amount = Math.min(1f, limbSwingAmount * 1.4f);
        for (int i = 0; i < 2; i++) {
            // The left leg runs half a cycle behind the right.
            float phase = limbSwing * 1.1f + (i == 0 ? 0f : Mth.PI);
            // lift is the positive half of the sine, so each leg bends shin and cannon only during
            // its forward half-cycle.
            float lift = Math.max(0f, Mth.sin(phase));
            thighs[i].xRot += Mth.cos(phase) * 0.7f * amount - lift * 0.3f * amount;
            shins[i].xRot += lift * 0.7f * amount;
            cannons[i].xRot -= lift * 0.35f * amount;
        }
        // Model y points down, so subtracting raises the body; the absolute sine bobs it twice per
        // stride, up to 0.9 units at full swing.
        body.y -= Math.abs(Mth.sin(limbSwing * 1.1f)) * 0.9f * amount;
        body.zRot += Mth.sin(limbSwing * 1.1f) * 0.1f * amount;
        // The tuck applies only when the broodling is neither on the ground nor in water, so
        // swimming keeps the plain gait.
        if (!young.onGround() && !young.isInWater()) {
            for (int i = 0; i < 2; i++) {
                thighs[i].xRot += 0.6f;
                shins[i].xRot += 0.5f;
            }
            body.xRot -= 0.25f;
        }
        // The knot sways; it dips and the mouths flare while the broodling attacks.
        knot.zRot += Mth.sin(ageInTicks * 0.21f) * 0.08f;
        // attackTime, inherited from the model base class, tips the knot forward by up to 0.25
        // radians.
        knot.xRot += Mth.sin(ageInTicks * 0.17f + 1f) * 0.06f - 0.25f * attackTime;
        for (int i = 0; i < MOUTHS; i++) {
            // Gapes now and then, widest while it attacks.
            float gape = Math.max(0f, Mth.sin(ageInTicks * 0.25f + i * 2.1f)) + attackTime * 1.4f;
            // Scales are set outright rather than added; a gape capped at 1.5 gives scales from
            // 0.8 closed to 1.4 fully open.
            mouths[i].xScale = mouths[i].yScale = 0.8f + 0.4f * Math.min(1.5f, gape);
        }
    }
}
