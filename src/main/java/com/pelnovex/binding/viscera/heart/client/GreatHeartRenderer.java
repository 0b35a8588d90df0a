/*
 * Draws a great heart block entity each frame. It reads the entity's beat, hurt and dying timers,
 * turns the struck spot and the camera position into the heart's own rotated frame, and passes
 * them with the nearby vessel ends to a GreatHeartShape. The shape then emits a solid mesh and a
 * glow mesh through MeshSink adapters over the game's vertex buffers. One shape instance serves
 * every heart this renderer draws, so `update` runs just before both draw calls for the same
 * heart. Vessel ends come from a scan of surrounding blocks, cached per block entity in a weak
 * map.
 */
package com.pelnovex.binding.viscera.heart.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.heart.GreatHeartBlockEntity;
import com.pelnovex.binding.viscera.heart.GreatHearts;
import com.pelnovex.binding.viscera.heart.HeartVessels;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GreatHeartRenderer implements BlockEntityRenderer<GreatHeartBlockEntity> {

    private static final ResourceLocation TEXTURE = texture("great_heart");
    private static final ResourceLocation GLOW = texture("great_heart_glow");

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/" + name + ".png");
    }

    /**
     * Cached vessel ends, the `clientTicks` value when they were measured, and the yaw they were
     * measured for.
     */
    private record Ends(float[][] ends, int measured, float yaw) {}

    // Vessel ends are re-measured when the yaw changes or after this many ticks.
    private static final int REMEASURE = 100;

    private final GreatHeartShape shape = new GreatHeartShape();
    /**
     * Weak keys let block entities that are no longer referenced fall out of the cache without
     * explicit removal.
     */
    private final Map<GreatHeartBlockEntity, Ends> ends = new WeakHashMap<>();

    public GreatHeartRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GreatHeartBlockEntity heart, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = heart.getLevel();
        if (level == null) return;
        BlockPos pos = heart.getBlockPos();

        float yaw = heart.yaw();
        float time = heart.clientTicks + partialTick;
        // Scales the hurt counter by 12 and never goes below zero, so a counter of 12 gives 1 and
        // 6 gives 0.5.
        float hurt = Math.max(0f, heart.hurt - partialTick) / 12f;                    // flinch, decays fast
        // Ramps from 0 to 1 over 36 ticks once the dying counter is positive; for example, dying =
        // 18 at partialTick 0 gives 0.5.
        float dying = heart.dying > 0 ? Mth.clamp((heart.dying + partialTick) / 36f, 0f, 1f) : 0f;
        // Capped at period + 3, so the beat phase stops advancing a few ticks after a full period.
        float since = Math.min(heart.sinceBeat + partialTick, heart.period + 3f);     // hold through the settle

        // Where the player hit it, in the heart's own frame.
        int part = heart.hurtPart;
        // `hurtPart` indexes a 3×3×3 grid as x = part % 3, y = part / 3 % 3, z = part / 9, each
        // shifted by -1 to centre on the core. Half the face step moves the point onto the struck
        // face, so part 13 struck from above gives (0, 0.5, 0).
        Direction face = Direction.from3DDataValue(heart.hurtFace);
        float[] hit = toHeart(part % 3 - 1 + face.getStepX() * .5f,
            part / 3 % 3 - 1 + face.getStepY() * .5f,
            part / 9 - 1 + face.getStepZ() * .5f, yaw);
        // Camera position relative to the block centre, rotated into the heart frame on the next
        // line.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(Vec3.atCenterOf(pos));
        float[] look = toHeart((float) eye.x, (float) eye.y, (float) eye.z, yaw);

        shape.update(time, since, heart.period, hurt, hit[0], hit[1], hit[2], dying, heart.healthFraction(),
            vessels(heart, level, yaw), look[0], look[1], look[2]);

        pose.pushPose();
        // Moves the origin to the block centre, so the shake, the yaw and the mesh are all about
        // the middle of the block.
        pose.translate(0.5f, 0.5f, 0.5f);

        // It shakes when hit, and harder as it dies; the recoil pushes it back from the struck face.
        float shudder = 0.05f * hurt + 0.09f * dying;
        if (shudder > 0f) {
            // The recoil is quadratic in hurt: at hurt 1 it moves 0.10 blocks against the face
            // direction, and at hurt 0.5 it moves only 0.025.
            float recoil = -0.10f * hurt * hurt;
            pose.translate(face.getStepX() * recoil + Mth.sin(time * 2.9f) * shudder,
                face.getStepY() * recoil + Mth.sin(time * 3.7f + 1f) * shudder,
                face.getStepZ() * recoil + Mth.sin(time * 3.1f + 2f) * shudder);
        }
        // Turn the model to the heart's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(yaw));

        PoseStack.Pose p = pose.last();
        // Block light is floored at 11 so the body never goes dark; damage and dying flash it white.
        int lit = LightTexture.pack(Math.max(11, LightTexture.block(light)), LightTexture.sky(light));
        // The overlay switches on while hurt is above 0.55. While dying it blinks through bit 2 of
        // the integer time: on for ticks 0–1, off for ticks 2–3, and so on.
        int flash = OverlayTexture.pack(0f, hurt > 0.55f || dying > 0f && ((int) time & 2) == 0);

        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        shape.drawSolid(sink(solid, p, lit, flash));

        // The glow layer is drawn at full brightness.
        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
        shape.drawGlow(sink(glow, p, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY));

        pose.popPose();
    }

    private static float[] toHeart(float x, float y, float z, float yaw) {
        return HeartVessels.toHeart(x, y, z, yaw);
    }

    /** Vessel end positions, cached per heart until the yaw changes or REMEASURE ticks pass. */
    private float[][] vessels(GreatHeartBlockEntity heart, Level level, float yaw) {
        // Reuses the cache only if the yaw matches exactly, fewer than REMEASURE ticks have
        // passed, and clientTicks has not fallen behind the stored tick. A counter that went
        // backwards forces a rescan.
        Ends cached = ends.get(heart);
        if (cached != null && cached.yaw() == yaw && heart.clientTicks - cached.measured() < REMEASURE
            && heart.clientTicks >= cached.measured()) {
            return cached.ends();
        }

        BlockPos core = heart.getBlockPos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Both lambdas share the one mutable cursor, which is set again on every lookup.
        HeartVessels.Cells cells = (x, y, z) -> {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            if (GreatHearts.isPart(state)) return 1;
            // 1 = heart body, 2 = solid cover, 0 = open.
            return (!state.isAir() && state.isSolidRender(level, cursor)) ? 2 : 0;
        };
        // Arteries aligned with the given axis count as sockets.
        HeartVessels.Sockets sockets = (x, y, z, axis) -> {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            // Compares the artery's axis by ordinal against the axis index that HeartVessels
            // passes in.
            return state.is(VisceraBlocks.ARTERY.get())
                && state.getValue(BlockStateProperties.AXIS).ordinal() == axis;
        };

        // The scan result replaces any earlier entry for this heart, together with the tick and
        // yaw it was taken at.
        float[][] found = HeartVessels.ends(cells, sockets, core.getX(), core.getY(), core.getZ(), yaw);
        ends.put(heart, new Ends(found, heart.clientTicks, yaw));
        return found;
    }

    private static MeshSink sink(VertexConsumer vc, PoseStack.Pose pose, int light, int overlay) {
        // Each mesh vertex is transformed by the current pose and gets the same light and overlay
        // values.
        return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(pose, x, y, z)
            .setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(GreatHeartBlockEntity heart) {
        // The vessels reach well past the block, so the heart must still draw when its own block
        // is off screen.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    // Large enough to cover the vessels reaching out from the body.
    @Override
    public AABB getRenderBoundingBox(GreatHeartBlockEntity heart) {
        // Inflating by 14 on every side gives a culling box 29 blocks wide, centred on the heart's
        // block.
        return new AABB(heart.getBlockPos()).inflate(14d);
    }
}
