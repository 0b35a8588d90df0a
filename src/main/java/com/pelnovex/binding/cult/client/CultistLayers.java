package com.pelnovex.binding.cult.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The baked layouts of the six cultists, one per {@link CultistModel} layer. Each is the same
 * humanoid frame that the model requires ({@code body} with {@code head} and both arms,
 * {@code skirt}, both legs), sized to its entity's box, plus the optional parts the model animates
 * by name: watchful cultists carry blinking {@code eye}s and orbiting {@code globe}s, drowned ones
 * hanging weed {@code dangle}s, flesh-wed ones {@code tentacle} chains; priests add a {@code staff}
 * and a {@code cape}.
 */
public final class CultistLayers {
    private CultistLayers() {}

    /** The parts that extras hang from. */
    private record Frame(MeshDefinition mesh, PartDefinition root, PartDefinition body, PartDefinition head,
                         PartDefinition rightArm, float torso, float width) {}

    public static LayerDefinition watchfulAcolyte() {
        Frame f = frame(14f, 14f, 8f, 8f);
        eyes(f, 2);
        globes(f, 1);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition watchfulPriest() {
        Frame f = frame(14f, 15f, 8f, 8f);
        eyes(f, 3);
        globes(f, 3);
        priest(f, 20f);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition drownedAcolyte() {
        // The squat body: short legs, a wide trunk.
        Frame f = frame(8f, 11f, 12f, 7f);
        dangles(f, 4);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition drownedPriest() {
        Frame f = frame(10f, 12f, 12f, 7f);
        dangles(f, 6);
        priest(f, 16f);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition fleshWedAcolyte() {
        Frame f = frame(13f, 12f, 8f, 7f);
        tentacles(f, 2, 3);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    public static LayerDefinition fleshWedPriest() {
        Frame f = frame(13f, 13f, 8f, 8f);
        tentacles(f, 4, 3);
        priest(f, 18f);
        return LayerDefinition.create(f.mesh(), 64, 64);
    }

    /**
     * The humanoid frame: legs of {@code legs} pixels from the ground (y 24), a trunk of
     * {@code torso} above the hip, {@code width} wide, and a head of {@code headSize}.
     */
    private static Frame frame(float legs, float torso, float width, float headSize) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float hip = 24f - legs;
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-width / 2, -torso, -2f, width, torso, 4f),
                PartPose.offset(0f, hip, 0f));
        PartDefinition head = body.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-headSize / 2, -headSize, -headSize / 2, headSize, headSize, headSize),
                PartPose.offset(0f, -torso, 0f));
        float arm = torso - 1f;
        PartDefinition rightArm = body.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-3f, -1f, -2f, 3f, arm, 4f),
                PartPose.offset(-width / 2, -torso + 2f, 0f));
        body.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).mirror().addBox(0f, -1f, -2f, 3f, arm, 4f),
                PartPose.offset(width / 2, -torso + 2f, 0f));
        // The robe's skirt hangs from the hip over the upper legs.
        root.addOrReplaceChild("skirt",
                CubeListBuilder.create().texOffs(0, 32).addBox(-width / 2 - 0.5f, 0f, -2.5f, width + 1f, legs * 0.7f, 5f),
                PartPose.offset(0f, hip, 0f));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2f, 0f, -2f, 4f, legs, 4f),
                PartPose.offset(-width / 4, hip, 0f));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2f, 0f, -2f, 4f, legs, 4f),
                PartPose.offset(width / 4, hip, 0f));
        return new Frame(mesh, root, body, head, rightArm, torso, width);
    }

    /** A staff held in the right hand and a cape down the back. */
    private static void priest(Frame f, float staff) {
        f.rightArm().addOrReplaceChild("staff",
                CubeListBuilder.create().texOffs(56, 0).addBox(-0.5f, -staff * 0.6f, -0.5f, 1f, staff, 1f),
                PartPose.offset(-1.5f, f.torso() - 2f, -1f));
        f.body().addOrReplaceChild("cape",
                CubeListBuilder.create().texOffs(24, 48).addBox(-f.width() / 2, 0f, 0f, f.width(), f.torso() + 6f, 1f),
                PartPose.offset(0f, -f.torso(), 2f));
    }

    /** Eyes set about the head's face and crown. */
    private static void eyes(Frame f, int n) {
        for (int i = 0; i < n; i++) {
            float x = (i - (n - 1) / 2f) * 2.5f;
            f.head().addOrReplaceChild("eye" + i,
                    CubeListBuilder.create().texOffs(32, 0).addBox(-1f, -1f, -0.5f, 2f, 2f, 1f),
                    PartPose.offset(x, -5f - (i % 2), -4.2f));
        }
    }

    /** Small globes; the model sets their place on their orbit every frame. */
    private static void globes(Frame f, int n) {
        for (int i = 0; i < n; i++) {
            f.body().addOrReplaceChild("globe" + i,
                    CubeListBuilder.create().texOffs(48, 32).addBox(-1.5f, -1.5f, -1.5f, 3f, 3f, 3f),
                    PartPose.offset(0f, -5f, 0f));
        }
    }

    /** Strands of weed hanging from the shoulders and the belt. */
    private static void dangles(Frame f, int n) {
        for (int i = 0; i < n; i++) {
            float x = -f.width() / 2 + 1f + i * (f.width() - 2f) / Math.max(1, n - 1);
            float y = i % 2 == 0 ? -f.torso() + 1f : -2f;
            f.body().addOrReplaceChild("dangle" + i,
                    CubeListBuilder.create().texOffs(48, 40).addBox(-0.5f, 0f, -0.5f, 1f, 6f, 1f),
                    PartPose.offset(x, y, -2.3f));
        }
    }

    /** Chains of {@code segments} tapering pieces growing from the back. */
    private static void tentacles(Frame f, int n, int segments) {
        for (int i = 0; i < n; i++) {
            float x = (i - (n - 1) / 2f) * 2.5f;
            PartDefinition link = f.body().addOrReplaceChild("tentacle" + i,
                    CubeListBuilder.create().texOffs(40, 48).addBox(-1f, 0f, -1f, 2f, 4f, 2f),
                    PartPose.offsetAndRotation(x, -f.torso() + 3f + (i % 2) * 3f, 2f, 0.6f, 0f, (x > 0 ? -0.3f : 0.3f)));
            for (int k = 1; k < segments; k++) {
                link = link.addOrReplaceChild("tentacle" + i + "_" + k,
                        CubeListBuilder.create().texOffs(40, 48).addBox(-0.75f, 0f, -0.75f, 1.5f, 3.5f, 1.5f),
                        PartPose.offset(0f, 3.8f, 0f));
            }
        }
    }
}
