// Stand-in for the host's HierarchicalModel: an entity model drawn from one root part tree.
package net.minecraft.client.model;

import java.util.Optional;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() {
        this(RenderType::entityCutoutNoCull);
    }

    public HierarchicalModel(Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
    }

    /**
     * No keyframe animation helpers here, unlike the real class, which animates parts from
     * animation states.
     */
    public abstract ModelPart root();

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root().render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public Optional<ModelPart> getAnyDescendantWithName(String name) {
        if (name.equals("root")) {
            return Optional.of(root());
        }
        return findChild(root(), name);
    }

    private static Optional<ModelPart> findChild(ModelPart part, String name) {
        if (part.hasChild(name)) {
            return Optional.of(part.getChild(name));
        }
        return part.getAllParts().skip(1).filter(p -> p.hasChild(name)).findFirst().map(p -> p.getChild(name));
    }
}
