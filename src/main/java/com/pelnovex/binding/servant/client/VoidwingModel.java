package com.pelnovex.binding.servant.client;

import com.pelnovex.binding.servant.VoidwingEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Voidwing: a long, low body on four legs with a saddle, a neck and an eyeless head, a tail,
 * and two great jointed wings. The wings beat with the entity's flap phase and strength, fold along
 * its sides on the ground, tuck in a dive and spread in the idle stretch; the legs walk on the
 * ground and hang in the air, and the whole wing curls up during the arrival drop.
 */
public class VoidwingModel extends HierarchicalModel<VoidwingEntity> {
    /** VoidwingRenderer bakes this layer; createBodyLayer supplies its mesh. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "voidwing"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart tail;
    private final ModelPart rightWing;
    private final ModelPart rightWingTip;
    private final ModelPart leftWing;
    private final ModelPart leftWingTip;
    private final ModelPart[] legs;
    /** setupAnim receives no partial tick, so prepareMobModel stores it here. */
    private float partialTick;

    public VoidwingModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        this.tail = body.getChild("tail");
        this.rightWing = body.getChild("right_wing");
        this.rightWingTip = rightWing.getChild("right_wing_tip");
        this.leftWing = body.getChild("left_wing");
        this.leftWingTip = leftWing.getChild("left_wing_tip");
        this.legs = new ModelPart[] {
                root.getChild("right_front_leg"), root.getChild("left_front_leg"),
                root.getChild("right_hind_leg"), root.getChild("left_hind_leg") };
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body's pivot is the saddle, 22 pixels above the ground (the renderer's seat).
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6f, -3f, -12f, 12f, 9f, 24f)
                        .texOffs(0, 33).addBox(-4f, -4f, -3f, 8f, 1f, 7f),  // the saddle
                PartPose.offset(0f, 2f, 0f));
        PartDefinition neck = body.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(72, 0).addBox(-2.5f, -2.5f, -10f, 5f, 5f, 10f),
                PartPose.offsetAndRotation(0f, 0f, -12f, -0.35f, 0f, 0f));
        neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(72, 15).addBox(-3.5f, -3f, -9f, 7f, 6f, 9f),
                PartPose.offsetAndRotation(0f, 0f, -10f, 0.35f, 0f, 0f));
        body.addOrReplaceChild("tail",
                CubeListBuilder.create().texOffs(72, 30).addBox(-1.5f, -1.5f, 0f, 3f, 3f, 18f),
                PartPose.offsetAndRotation(0f, 1f, 12f, -0.15f, 0f, 0f));

        PartDefinition rightWing = body.addOrReplaceChild("right_wing",
                CubeListBuilder.create().texOffs(0, 42).addBox(-20f, -1f, -4f, 20f, 2f, 8f)
                        .texOffs(0, 52).addBox(-20f, 0f, 4f, 20f, 0f, 14f),
                PartPose.offset(-6f, -2f, -4f));
        rightWing.addOrReplaceChild("right_wing_tip",
                CubeListBuilder.create().texOffs(0, 70).addBox(-22f, -0.5f, -2f, 22f, 1f, 4f)
                        .texOffs(0, 76).addBox(-22f, 0f, 2f, 22f, 0f, 14f),
                PartPose.offset(-20f, 0f, 0f));
        PartDefinition leftWing = body.addOrReplaceChild("left_wing",
                CubeListBuilder.create().texOffs(0, 42).mirror().addBox(0f, -1f, -4f, 20f, 2f, 8f)
                        .texOffs(0, 52).mirror().addBox(0f, 0f, 4f, 20f, 0f, 14f),
                PartPose.offset(6f, -2f, -4f));
        leftWing.addOrReplaceChild("left_wing_tip",
                CubeListBuilder.create().texOffs(0, 70).mirror().addBox(0f, -0.5f, -2f, 22f, 1f, 4f)
                        .texOffs(0, 76).mirror().addBox(0f, 0f, 2f, 22f, 0f, 14f),
                PartPose.offset(20f, 0f, 0f));

        // Legs from under the body (y 8) to the ground (y 24).
        leg(root, "right_front_leg", -4f, -8f);
        leg(root, "left_front_leg", 4f, -8f);
        leg(root, "right_hind_leg", -4f, 8f);
        leg(root, "left_hind_leg", 4f, 8f);
        return LayerDefinition.create(mesh, 128, 128);
    }

    private static void leg(PartDefinition root, String name, float x, float z) {
        root.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(100, 50).addBox(-1.5f, 0f, -1.5f, 3f, 16f, 3f),
                PartPose.offset(x, 8f, z));
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void prepareMobModel(VoidwingEntity wing, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(wing, limbSwing, limbSwingAmount, partialTick);
        this.partialTick = partialTick;
    }

    @Override
    public void setupAnim(VoidwingEntity wing, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        float pt = partialTick;
        float flap = wing.flap(pt);
        float beat = wing.beat(pt);
        float fold = wing.fold(pt);
        float tuck = wing.tuck(pt);
        float air = wing.air(pt);
        float stretch = wing.stretch(pt);
        // During the arrival drop the wings are held half-spread and the body curls.
        float arriving = 1f - wing.arrival(pt);

        // The head looks about, a little.
        neck.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.5f;
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5f;
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.5f;

        // The wingbeat: the shoulder swings with the phase, the tip lags behind it.
        float stroke = Mth.sin(flap) * (0.2f + 0.8f * beat);
        float lag = Mth.sin(flap - 0.9f) * (0.15f + 0.6f * beat);
        // Folded: the wings lie back along the sides, their tips doubled over.
        float spread = (1f - fold) * (1f - tuck * 0.7f);
        float zShoulder = -stroke * spread - 0.1f * (1f - spread) + 0.5f * stretch - 0.3f * arriving;
        float yShoulder = (1f - spread) * 1.2f + 0.25f * tuck;
        float zTip = -lag * spread + (1f - spread) * 2.6f - 0.4f * stretch;
        rightWing.zRot += zShoulder;
        leftWing.zRot -= zShoulder;
        rightWing.yRot -= yShoulder;
        leftWing.yRot += yShoulder;
        rightWingTip.zRot += -zTip;
        leftWingTip.zRot -= -zTip;
        // The body rises and falls against the beat in the air.
        body.y -= Mth.cos(flap) * 0.8f * beat * air;
        body.xRot += 0.25f * arriving;

        // The tail trails and sways.
        tail.yRot += Mth.sin(ageInTicks * 0.08f) * 0.12f;
        tail.xRot += 0.2f * air;

        // On the ground the legs walk; in the air they hang back.
        float walk = limbSwing * 0.6662f;
        float amount = Math.min(1f, limbSwingAmount) * (1f - air);
        for (int i = 0; i < 4; i++) {
            float phase = (i == 0 || i == 3) ? 0f : Mth.PI;
            legs[i].xRot += Mth.cos(walk + phase) * 1.2f * amount + 0.9f * air;
        }
    }
}
