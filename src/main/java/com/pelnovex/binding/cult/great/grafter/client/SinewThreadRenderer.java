package com.pelnovex.binding.cult.great.grafter.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.cult.great.grafter.GrafterEntity;
import com.pelnovex.binding.cult.great.grafter.SinewThread;
import com.pelnovex.binding.oldone.client.Glow;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <p>A cord of stretched sinew. While flying it runs from the needle back to the Grafter's
 * hand; once pinned it runs between the two entities it holds, or to a knot; otherwise it
 * runs from its entity to the Grafter's chest. Endpoints are read live each frame.</p>
 */
public class SinewThreadRenderer extends EntityRenderer<SinewThread> {

    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/sinew_thread.png");
    private static final RenderType GLOW = RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding",
            "textures/entity/grafter/sinew_thread_glow.png"));

    public SinewThreadRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(SinewThread thread) {
        return TEXTURE;
    }

    @Override
    public boolean shouldRender(SinewThread thread, Frustum frustum, double x, double y, double z) {
        // The cord can reach far outside the entity's own box, so never cull it.
        return true;
    }

    @Override
    public void render(SinewThread thread, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Endpoints are made relative to this position, because the pose is already at the
        // thread's interpolated location.
        Vec3 origin = thread.getPosition(partialTick);
        Vec3 start;
        Vec3 end;
        float sag;
        boolean knot = false;
        boolean needle = false;
        Entity from = thread.from();
        Entity to = thread.to();
        GrafterEntity owner = thread.owner();
        // State 0 is flying, 1 is pinned, and any other value is tethered to the owner's chest.
        switch (thread.state()) {
            case 0 -> {
                start = origin;
                if (owner != null) {
                    end = owner.needleHandAt(partialTick);
                } else {
                    // Without an owner, trail behind the needle instead.
                    end = origin.subtract(thread.getDeltaMovement().normalize().scale(1.5));
                }
                sag = 0.12F;
                needle = true;
            }
            case 1 -> {
                if (from == null) {
                    return;
                }
                start = middle(from, partialTick);
                if (to != null) {
                    end = middle(to, partialTick);
                } else {
                    // The knot end is lifted 0.08 above the knot point.
                    end = thread.knot().add(0.0, 0.08, 0.0);
                    knot = true;
                }
                double d = start.distanceTo(end);
                // The sag shrinks as the ends part: a distance of 1 gives 0.5, and 3 or more gives
                // none.
                sag = (float) Math.max(0.0, (3.0 - d) * 0.25);
            }
            default -> {
                if (from == null || owner == null) {
                    return;
                }
                start = middle(from, partialTick);
                end = owner.chestAt(partialTick);
                sag = 0.05F;
            }
        }
        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose pose0 = pose.last();
        Vec3 relStart = start.subtract(origin);
        Vec3 relEnd = end.subtract(origin);
        // The lit, textured cord is drawn first, at the entity's light.
        SinewCord.cord(body, pose0, relStart, relEnd, sag, light, false, 1.0F);
        // A thinner full-bright glow cord over the lit one.
        float glow = Glow.pack() ? Glow.forPack(0.28F) : 0.28F;
        SinewCord.cord(buffers.getBuffer(GLOW), pose0, relStart, relEnd, sag, LightTexture.FULL_BRIGHT, true, glow);
        if (knot) {
            // The knot sits on the lifted end of a pinned cord.
            SinewCord.knot(body, pose0, relEnd, light);
        }
        if (needle) {
            // relStart is zero here, since in state 0 start is the origin itself.
            SinewCord.needle(body, pose0, relStart, thread.getDeltaMovement(), light);
        }
        super.render(thread, yaw, partialTick, pose, buffers, light);
    }

    /** Halfway up an entity's bounding box. */
    private static Vec3 middle(Entity e, float partialTick) {
        // getPosition gives the base of the box, so half the height is added.
        return e.getPosition(partialTick).add(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    /** Sag for a cord of the given length, clamped to 0..0.6. */
    public static float sagFor(double len) {
        // For example, a length of 2 gives 0.25, and a length of 0 gives 0.75, clamped to 0.6.
        return (float) Mth.clamp((3.0 - len) * 0.25, 0.0, 0.6);
    }
}
