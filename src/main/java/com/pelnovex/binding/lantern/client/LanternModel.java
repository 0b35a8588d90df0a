package com.pelnovex.binding.lantern.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * The Lantern of Hope: a 7x7 base, a 5x5 cage between four posts, a cap and
 * a handle on top. Geometry is in pixels of a 64x32 texture, with y growing
 * upward from the base at 0 to the handle at -15.
 */
public class LanternModel extends Model {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "lantern_of_hope"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/lantern_of_hope.png");
    public static final ResourceLocation HALO = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/lantern_of_hope_halo.png");
    /** Height of the model, in pixels. */
    public static final float HEIGHT = 15F;
    /** The cage's vertical center, in pixels. */
    public static final float CAGE_MIDDLE = 5.5F;

    /** The cage's glass box draws only its four side faces. */
    private static final Set<Direction> SIDES = EnumSet.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST);

    private final ModelPart root;
    private final ModelPart cage;

    public LanternModel(ModelPart root) {
        // Cutout draws texels fully or not at all. No culling keeps the glass's back faces, so the
        // far sides show through the near ones.
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        // Must match the part name in createLayer; getChild throws if it is missing.
        this.cage = root.getChild("cage");
    }

    /**
     * The layer's shape: base plates, posts, glass box, cap plates and handle.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // In pixels, upward being negative y: base -1 to 0, plate -2 to -1, posts and glass -9 to
        // -2 (middle -5.5, CAGE_MIDDLE), cap plates -12 to -9, handle up to -15 (HEIGHT). The four
        // posts share one texture offset, as do the two handle sides.
        root.addOrReplaceChild("cage", CubeListBuilder.create()
                .texOffs(20, 0).addBox(-3.5F, -1F, -3.5F, 7F, 1F, 7F)
                .texOffs(28, 12).addBox(-2.5F, -2F, -2.5F, 5F, 1F, 5F)
                .texOffs(48, 0).addBox(2F, -9F, 2F, 1F, 7F, 1F)
                .texOffs(48, 0).addBox(-3F, -9F, 2F, 1F, 7F, 1F)
                .texOffs(48, 0).addBox(2F, -9F, -3F, 1F, 7F, 1F)
                .texOffs(48, 0).addBox(-3F, -9F, -3F, 1F, 7F, 1F)
                .texOffs(0, 0).addBox(-2.5F, -9F, -2.5F, 5F, 7F, 5F, SIDES)
                .texOffs(0, 12).addBox(-3.5F, -10F, -3.5F, 7F, 1F, 7F)
                .texOffs(0, 20).addBox(-2.5F, -11F, -2.5F, 5F, 1F, 5F)
                .texOffs(20, 20).addBox(-1.5F, -12F, -1.5F, 3F, 1F, 3F)
                .texOffs(32, 20).addBox(-1.5F, -14F, -0.5F, 1F, 2F, 1F)
                .texOffs(32, 20).addBox(0.5F, -14F, -0.5F, 1F, 2F, 1F)
                .texOffs(36, 20).addBox(-1.5F, -15F, -0.5F, 3F, 1F, 1F),
                PartPose.ZERO);

        // Must match the texture's 64x32 pixels, or the texOffs UVs land in the wrong place.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Draws just the cage part. */
    public void renderCage(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay) {
        // Cage is root's only child, so this draws the same boxes as renderToBuffer, but without a
        // colour.
        cage.render(poseStack, vertexConsumer, light, overlay);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay, int color) {
        // color tints every vertex of the cage.
        root.render(poseStack, vertexConsumer, light, overlay, color);
    }
}
