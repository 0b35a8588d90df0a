/*
 * Builds and animates a crawler whose body is a toothed lower jaw carrying a hinged upper jaw, a
 * tongue and eight jointed legs. The constructor finds parts by the names createBodyLayer gives
 * them (body, upper_jaw, tongue, leg0 to leg7, each with thigh and shin), so the two must change
 * together. Each frame setupAnim resets every part to its baked pose, then adds offsets for gait,
 * fidget, hiss, leap and death, plus body bob and jaw opening.
 */
package com.pelnovex.binding.viscera.crawlers.client;

import com.pelnovex.binding.viscera.crawlers.MouthcrawlerEntity;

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

public class MouthcrawlerModel extends HierarchicalModel<MouthcrawlerEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "mouthcrawler"), "main");

    /** Hip positions along the body and their sideways yaw, front to back. */
    private static final float[] HIP_Z = {-3.5F, -1.5F, 0.5F, 2.5F};
    /**
     * Indexed by i % 4 like HIP_Z and multiplied by the leg's side, so front and hind legs yaw 0.8
     * rad in opposite directions.
     */
    private static final float[] SPREAD = {0.8F, 0.28F, -0.28F, -0.8F};
    /** Resting thigh lift; the knee bends the shin back the other way. */
    private static final float THIGH_UP = 0.87F;
    /**
     * Radians relative to the thigh, with the opposite sign to the thigh's lift.
     */
    private static final float KNEE = 2.1F;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart upperJaw;
    private final ModelPart tongue;
    /**
     * Legs 0 to 3 sit on the +x side (side 1) and 4 to 7 on the -x side; i % 4 picks the
     * front-to-back slot.
     */
    private final ModelPart[] hips = new ModelPart[8];
    private final ModelPart[] thighs = new ModelPart[8];
    private final ModelPart[] shins = new ModelPart[8];

    public MouthcrawlerModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.upperJaw = body.getChild("upper_jaw");
        this.tongue = body.getChild("tongue");
        for (int i = 0; i < 8; i++) {
            hips[i] = body.getChild("leg" + i);
            thighs[i] = hips[i].getChild("thigh");
            shins[i] = thighs[i].getChild("shin");
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Texture is 64x64.
        CubeListBuilder lower = CubeListBuilder.create()
                .texOffs(0, 24).addBox(-4, -3, -5, 8, 3, 9)   // neck
                .texOffs(0, 36).addBox(-3, 0, -4, 6, 1, 7);   // chest plate
        for (int i = 0; i < 5; i++) // lower teeth, front row
            lower.texOffs(56, 2).addBox(-3.5F + i * 1.5F, -5, -5, 1, 2, 1);
        for (int iz = 0; iz < 4; iz++) {
            lower.texOffs(56, 2).addBox(3, -5, -3.5F + iz * 1.6F, 1, 2, 1); // right flank
            lower.texOffs(56, 2).addBox(-4, -5, -3.5F + iz * 1.6F, 1, 2, 1); // left flank
        }
        // Every other part hangs from body, so moving body in setupAnim moves the whole creature.
        PartDefinition body = root.addOrReplaceChild("body", lower, PartPose.offset(0, 18, 0));

        CubeListBuilder up = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5, -3, -10, 10, 3, 10) // bottom plate
                .texOffs(0, 13).addBox(-4.5F, -5, -9.5F, 9, 2, 9)   // top plate
                .texOffs(0, 44).addBox(-3.5F, -6, -8.5F, 7, 1, 7)   // roof shell
                .texOffs(40, 6).addBox(0.5F, -7, -6, 2, 1, 2)       // dome on the roof
                .texOffs(48, 6).addBox(-2.5F, -7, -3.5F, 1, 1, 1)   // rivet
                .texOffs(52, 2).addBox(-5, 0, -10, 1, 3, 1)  // front corners
                .texOffs(52, 2).addBox(4, 0, -10, 1, 3, 1);
        // Tooth 1 takes the texture at u=60 and tooth 2 is only 1 tall.
        for (int i = 0; i < 5; i++) // upper front teeth; one discoloured, one short
            up.texOffs(i == 1 ? 60 : 48, 2).addBox(-3.5F + i * 1.5F, 0, -10, 1, i == 2 ? 1 : 2, 1);
        // Tall and short teeth alternate in opposite order on the two walls, so the sides don't
        // match.
        for (int i = 0; i < 5; i++) { // upper side teeth
            float z = -8.5F + i * 1.5F;
            up.texOffs(i == 3 ? 60 : 48, 2).addBox(4, 0, z, 1, i % 2 == 0 ? 2 : 1, 1);
            up.texOffs(i == 2 ? 60 : 48, 2).addBox(-5, 0, z, 1, i % 2 == 1 ? 2 : 1, 1);
        }
        for (int i = 0; i < 4; i++) // inner row of small teeth…
            up.texOffs(52, 6).addBox(-2.75F + i * 1.5F, 0, -8.5F, 1, 1, 1);
        for (int i = 0; i < 2; i++) { // …and the short teeth along the inner side walls
            up.texOffs(52, 6).addBox(2.5F, 0, -6.5F + i * 2.5F, 1, 1, 1);
            up.texOffs(52, 6).addBox(-3.5F, 0, -6.5F + i * 2.5F, 1, 1, 1);
        }
        // Its boxes run z -10..0 from this pivot, so the negative xRot set in setupAnim lifts the
        // front.
        body.addOrReplaceChild("upper_jaw",
                up, PartPose.offset(0, -3, 4)); // hinged at the back, rotates open

        // Tongue: 4 wide (-2..2), 6 long (-6..0), 1 tall from y=-1.
        body.addOrReplaceChild("tongue", CubeListBuilder.create().texOffs(34, 24).addBox(-2, -1, -6, 4, 1, 6),
                PartPose.offset(0, -3, 2.5F));

        // Each hip is an empty part holding position and yaw; the shin pivots at the thigh's outer
        // end (x = side * 6), and boxes start at 0 or minus their length so they extend outward on
        // each side.
        for (int i = 0; i < 8; i++) {
            int side = i < 4 ? 1 : -1, pair = i % 4;
            PartDefinition hip = body.addOrReplaceChild("leg" + i, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(side * 4F, -1.5F, HIP_Z[pair], 0, side * SPREAD[pair], 0));
            // Left-side legs use mirrored UVs.
            PartDefinition thigh = hip.addOrReplaceChild("thigh", CubeListBuilder.create()
                            .texOffs(40, 0).mirror(side < 0).addBox(side > 0 ? 0 : -6, -0.5F, -0.5F, 6, 1, 1),
                    PartPose.rotation(0, 0, -side * THIGH_UP));
            // mirror(false) keeps the knee cube, centred on the shin's pivot, unmirrored.
            thigh.addOrReplaceChild("shin", CubeListBuilder.create()
                                    .texOffs(36, 15).mirror(side < 0).addBox(side > 0 ? 0 : -13, -0.5F, -0.5F, 13, 1, 1).mirror(false)
                                                .texOffs(40, 2).addBox(-1, -1, -1, 2, 2, 2),         // knee joint
                    PartPose.offsetAndRotation(side * 6F, 0, 0, 0, 0, side * KNEE));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(MouthcrawlerEntity c, float walkPos, float walkSpeed, float age, float yaw, float pitch) {
        // Everything below uses += or -=, so without this reset the rotations would pile up frame
        // after frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        final float t = age + c.getId() * 7F;
        final float gait = walkPos * 1.35F;
        // walkSpeed 0.5 gives 0.7; from about 0.71 up it caps at 1.
        final float speed = Math.min(1F, walkSpeed * 1.4F);
        // age minus its integer part is the partial tick; as hissAnim goes from 20 down to 1 the
        // argument runs from near 0 to near pi, so hiss peaks at 1 when hissAnim is 10.
        final float hiss = c.hissAnim > 0 ? Mth.sin((20 - c.hissAnim + (age - (int) age)) / 20F * (float) Math.PI) : 0;
        final boolean leaping = c.isLeaping();
        final boolean dying = c.deathTime > 0;

        for (int i = 0; i < 8; i++) {
            int side = i < 4 ? 1 : -1, pair = i % 4;
            // Alternating gait: neighbouring legs, and legs facing each other, swing half a stride apart.
            float phase = (pair + (side > 0 ? 0 : 1)) % 2 == 0 ? 0 : (float) Math.PI;
            hips[i].yRot += side * Mth.cos(gait + phase) * 0.5F * speed;
            // Max keeps only the negative half of the sine, so a leg lifts up to 0.7 rad at full
            // speed during one half of the stride.
            thighs[i].zRot -= side * Math.max(0, -Mth.sin(gait + phase)) * 0.7F * speed; // lifts in time with the stride
            thighs[i].zRot -= side * Mth.sin(t * 0.21F + i * 1.9F) * 0.035F; // idle fidget
            shins[i].zRot += side * Mth.sin(t * 0.17F + i * 2.3F) * 0.03F;
            if (hiss > 0) { // standoff
                thighs[i].zRot -= side * hiss * 0.35F;
                shins[i].zRot += side * hiss * 0.3F;
            }
            if (leaping) { // tuck in, front legs forward and hind legs back
                hips[i].yRot += side * (pair < 2 ? 0.45F : -0.45F);
                thighs[i].zRot -= side * 0.45F;
                shins[i].zRot -= side * 0.6F;
            }
            if (dying) { // legs splay
                thighs[i].zRot -= side * 0.6F;
                shins[i].zRot += side * 0.9F;
            }
        }

        // Bob twice per gait cycle up to 0.6 at full speed, up to 2 units from hiss, and a slow
        // 0.15 sway.
        body.y += Math.abs(Mth.sin(gait)) * 0.6F * speed + hiss * 2.0F + Mth.sin(t * 0.1F) * 0.15F;
        body.zRot = Mth.cos(gait) * 0.04F * speed;

        // Idle jaw sway, plus chatter, hiss, leap, bite and death poses.
        float open = 0.07F + Mth.sin(t * 0.09F) * 0.04F;
        if (c.chatterAnim > 0)
            open += 0.14F + 0.14F * Mth.sin(t * 2.7F) * Math.min(1, c.chatterAnim / 6F);
        open += hiss * (0.75F + Mth.sin(t * 3.1F) * 0.06F);
        if (leaping) open = Math.max(open, 1.0F); // agape
        // attackTime comes from the model base class; sin(sqrt(a) * pi) peaks at a = 0.25, adding
        // 1.1, and is 0 again at a = 1.
        if (attackTime > 0) open += Mth.sin(Mth.sqrt(attackTime) * (float) Math.PI) * 1.1F;
        // Assigned last, so it overrides every term above.
        if (dying) open = 0.55F; // jaw drops slack
        upperJaw.xRot = -open;
        // The wiggle scales with open, so a nearly closed mouth holds the tongue almost still.
        tongue.xRot = -open * 0.35F + Mth.sin(t * 0.33F) * 0.08F * open; // follows the jaw as it opens
        tongue.yRot = Mth.sin(t * 0.27F) * 0.3F * Math.min(1, open);
    }
}
