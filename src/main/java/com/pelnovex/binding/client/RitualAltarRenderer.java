/*
 * Draws a ritual altar block entity each frame: the eye on its front plate and the floating
 * offerings always, and the ritual circle and rippling ground blocks only while a ritual runs.
 * render works out two clocks and passes them to each part. Ritual ticks are -1 when idle, and
 * client ticks keep the idle motion going. The halo is drawn inside the offerings' translated
 * pose, so it shares their height. The render bounding box is widened so that the ripple ring,
 * which reaches twelve blocks out, is not culled with the altar.
 */
package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.block.RitualAltarBlock;
import com.pelnovex.binding.block.RitualAltarBlockEntity;
import com.pelnovex.binding.summon.RitualCircle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Renders the ritual altar: the eye on its front plate, the floating offerings
 * and, while a ritual runs, the halo, the ground circles and the rippling
 * blocks around the altar.
 */
public class RitualAltarRenderer implements BlockEntityRenderer<RitualAltarBlockEntity> {

    /**
     * A single-row strip of CELLS frames. drawEye draws cell 0 at the back, cell 1 or 5 for the
     * iris, cell 2 for the pupil and cell 3 or 4 on top.
     */
    private static final ResourceLocation EYE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/ritual_altar_eye.png");
    /**
     * Ring textures picked by tier in drawCircle: the plain circle always, bone from tier 2, void
     * from tier 3.
     */
    private static final ResourceLocation CIRCLE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/ritual_circle.png");
    private static final ResourceLocation CIRCLE_BONE =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/ritual_circle_bone.png");
    private static final ResourceLocation CIRCLE_VOID =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/ritual_circle_void.png");
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/ritual_halo.png");

    /** Cells on the eye spritesheet's single row. */
    private static final int CELLS = 6;

    /** Ring radius of the rippling blocks, plain and built altars. */
    private static final int RIPPLE_MIN = 5, RIPPLE_MAX = 10;
    /**
     * The bounding box in getRenderBoundingBox has to stay wider than the largest maximum here.
     */
    private static final int RIPPLE_MIN_BUILT = 8, RIPPLE_MAX_BUILT = 12;

    /**
     * Half-width in blocks of the bone and void ring quads, so they span 14 blocks; the inner ring
     * uses 4.
     */
    private static final float RING_REACH = 7;

    private final ItemRenderer items;
    private final BlockRenderDispatcher blocks;

    public RitualAltarRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
        this.blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(RitualAltarBlockEntity altar, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = altar.getLevel();
        if (level == null) {
            return;
        }
        // -1 marks "no ritual running" for the offering code.
        boolean running = altar.isRunning();
        // For example, ritual tick 40 at partialTick 0.5 gives 40.5.
        float ticks = running ? altar.getRitualTicks() + partialTick : -1;
        // Keeps counting whether or not a ritual runs, so the bob, spin and shiver still move
        // while idle.
        float time = altar.clientTicks + partialTick;

        drawEye(altar, pose, buffers, partialTick, running, time);
        drawOffering(altar, level, pose, buffers, light, time, ticks);

        if (running) {
            drawCircle(pose, buffers, ticks, time, altar.getTier());
            drawRipples(altar, level, pose, buffers, ticks);
        }
    }

    // ── eye ─────────────────────────────────────────────────────────

    private static void drawEye(RitualAltarBlockEntity altar, PoseStack pose, MultiBufferSource buffers,
                                float pt, boolean running, float time) {
        Direction facing = altar.getBlockState().getValue(RitualAltarBlock.FACING);
        // Horizontal facing vector. For SOUTH, n = (0,0,1) and right = up × n = (1,0,0).
        Vec3 n = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 right = up.cross(n);
        // Just in front of the altar's front plate.
        Vec3 center = new Vec3(0.5, 0.40625, 0.5).add(n.scale(0.3155));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(EYE));
        PoseStack.Pose p = pose.last();

        // Interpolates between the previous and current look values so the iris glides between
        // ticks.
        float lx = Mth.lerp(pt, altar.prevLookX, altar.lookX);
        float ly = Mth.lerp(pt, altar.prevLookY, altar.lookY);

        // Background cell, then iris and pupil layered slightly forward, then the lid on top.
        quad(vc, p, center, right, up, 0.25f, 0.25f, 0, n);
        if (altar.getRolled() > 0) {
            // Rolled eye: only a shivering strip of the iris cell shows.
            float shiver = Mth.sin(time * 2.9f) * 0.012f;
            Vec3 iris = center.add(right.scale(shiver)).add(up.scale(0.078125)).add(n.scale(0.002));
            // Only the v range 0.5625 to 0.75 of cell 5 is drawn, as a strip with half height
            // 0.046875 raised 0.078125, swaying by up to 0.012 sideways.
            quad(vc, p, iris, right, up, 0.25f, 0.046875f, 5, n, 0.5625f, 0.75f);
        } else if (altar.blinking <= 0) {
            // With lx = 1 the iris moves 0.1 to the right; the pupil moves a further 0.015 for a
            // small parallax.
            Vec3 iris = center.add(right.scale(lx * 0.1)).add(up.scale(ly * 0.022)).add(n.scale(0.002));
            quad(vc, p, iris, right, up, 0.25f, 0.25f, running ? 5 : 1, n);
            Vec3 pupil = iris.add(right.scale(lx * 0.015)).add(n.scale(0.002));
            // A running ritual narrows the pupil's half-width from 0.25 to 0.13.
            quad(vc, p, pupil, right, up, running ? 0.13f : 0.25f, 0.25f, 2, n);
        }

        // The closed lid (cell 4) shows only during a blink on an eye that isn't rolled; otherwise
        // cell 3.
        quad(vc, p, center.add(n.scale(0.007)), right, up, 0.25f, 0.25f,
                altar.blinking > 0 && altar.getRolled() <= 0 ? 4 : 3, n);
    }

    /** One strip frame as a textured quad: {@code c} the center, {@code right}/{@code up} scaled by the half sizes. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, Vec3 right, Vec3 up,
                             float hw, float hh, int cell, Vec3 n) {
        quad(vc, pose, c, right, up, hw, hh, cell, n, 0, 1);
    }

    /** Same, but with the frame's v range given explicitly. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 c, Vec3 right, Vec3 up,
                             float hw, float hh, int cell, Vec3 n, float v0, float v1) {
        // Horizontal slice of the strip. For cell 2: u from 2/6 ≈ 0.333 to 3/6 = 0.5.
        float u0 = cell / (float) CELLS, u1 = (cell + 1) / (float) CELLS;
        // Corners run bottom-left, bottom-right, top-right, top-left; the bottom edge takes v1
        // because texture v grows downward.
        eyeVertex(vc, pose, c.add(right.scale(-hw)).add(up.scale(-hh)), u0, v1, n);
        eyeVertex(vc, pose, c.add(right.scale(hw)).add(up.scale(-hh)), u1, v1, n);
        eyeVertex(vc, pose, c.add(right.scale(hw)).add(up.scale(hh)), u1, v0, n);
        eyeVertex(vc, pose, c.add(right.scale(-hw)).add(up.scale(hh)), u0, v0, n);
    }

    /** Full-bright vertex. */
    private static void eyeVertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, Vec3 n) {
        // Full-bright light and no overlay, so the eye looks the same in any world lighting.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    // ── offering ────────────────────────────────────────────────────────

    private void drawOffering(RitualAltarBlockEntity altar, Level level,
                              PoseStack pose, MultiBufferSource buffers,
                              int light, float time, float ticks) {
        List<ItemStack> offerings = altar.getOfferings();
        if (offerings.isEmpty()) {
            return;
        }
        boolean running = ticks >= 0;
        // Base height from offeringHeight, plus a bob of ±0.04 blocks.
        float height = RitualAltarBlockEntity.offeringHeight(ticks)
                + Mth.sin(time * 0.1f) * 0.04f;
        // While running, the spin gains a term that grows with the square of ticks. At tick 150
        // that adds 6·150²/300 = 450 degrees.
        float spin = time * 1.5f
                + (running ? 6 * ticks * ticks / 300f : 0);
        // Heartbeat pulse that speeds up as the ritual goes on; swells the item scale.
        float glow = running ? GlitchOverlay.heartbeat((ticks / 20f)
                * (1 + ticks / 300f)) : 0;

        int n = offerings.size();
        // Several offerings circle the center and draw in as the ritual progresses.
        float progress = running ? Math.min(1, ticks / 300f) : 0;
        // A single offering stays at the center. With three offerings the orbit radius is 0.39
        // when idle and 0.0975 once progress reaches 1 at tick 300.
        float reach = n == 1 ? 0
                : (0.3f + 0.03f * n) * (1 - 0.75f * progress);
        // The heartbeat swells the scale by up to 14% at glow 1.
        float size = (n == 1 ? 1.25f : 0.9f) * (1 + 0.14f * glow);

        // Origin moved to the offering center, so the halo and every item are placed relative to
        // it.
        pose.pushPose();
        pose.translate(0.5, height, 0.5);
        if (running) {
            drawHalo(pose, buffers, ticks, glow);
        }
        for (int i = 0; i < n; i++) {
            // Shared orbit angle in radians, with each item offset by a full turn divided by n.
            // The angle advances with time and spin.
            float around = (time * 0.8f
                    + spin * 0.3f) * Mth.DEG_TO_RAD
                    + i * Mth.TWO_PI / n;
            pose.pushPose();
            // With several offerings, each bobs on its own phase (i·1.3) by up to 0.04.
            pose.translate(Mth.cos(around) * reach,
                    n == 1 ? 0 : Mth.sin(time * 0.12f + i * 1.3f)
                            * 0.04f,
                    Mth.sin(around) * reach);
            // Each item's yaw is offset by 47 degrees per index, so the items don't all face the
            // same way.
            pose.mulPose(Axis.YP.rotationDegrees(spin + i * 47f));
            pose.scale(size, size, size);
            // Full-bright while running, world light otherwise. The index i is the seed for each
            // item.
            items.renderStatic(offerings.get(i), ItemDisplayContext.GROUND,
                    running ? LightTexture.FULL_BRIGHT : light,
                    OverlayTexture.NO_OVERLAY, pose, buffers, level, i);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Camera-facing halo behind the offerings; grows and brightens with
     * {@link RitualClient#phase} and pulses with the heartbeat.
     */
    private static void drawHalo(PoseStack pose, MultiBufferSource buffers, float ticks, float glow) {
        float phase = RitualClient.phase(ticks);
        // For example, at tick 0 phase is 0.1, giving size 0.61 plus glow and alpha
        // (int)(255·0.415) = 105. At phase 1 alpha is 255.
        float size = 0.55f + 0.6f * phase + 0.15f * glow;
        int alpha = (int) (255 * Mth.clamp(0.35f + 0.65f * phase, 0, 1));

        pose.pushPose();
        // Rotates by the camera orientation so the flat quad faces the viewer. The push/pop keeps
        // this rotation off the items drawn afterwards.
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(HALO));
        glowQuad(vc, pose.last(), new float[]{
                        -size, -size, 0, size, -size, 0, size, size, 0, -size, size, 0},
                0, 0, 1, 1, alpha, 0, 0, 1);
        pose.popPose();
    }

    // ── ritual circle ───────────────────────────────────────────────────

    private static void drawCircle(PoseStack pose, MultiBufferSource buffers, float ticks, float time, int tier) {
        // Inner circle fades in from tick 10; higher tiers add the bone and void rings later.
        float lit = Mth.clamp((ticks - 10) / 80f, 0, 1);
        // After tick 275 all rings flare. The product can go above 1, which drawRing clamps.
        float flare = ticks > 275 ? 1.35f : 1;
        // Inner ring: half-width 4 at height 0.03, fully lit from tick 90. The bone ring fades in
        // over ticks 50 to 110 and the void ring over 90 to 150. Their slightly different heights
        // keep the overlapping quads from z-fighting.
        drawRing(pose, buffers, CIRCLE, 4, 0.03f, lit * (0.75f + 0.25f * Mth.sin(time * 0.3f)) * flare);
        if (tier >= 2) {
            float bone = Mth.clamp((ticks - 50) / 60f, 0, 1);
            drawRing(pose, buffers, CIRCLE_BONE, RING_REACH, 0.025f, bone * (0.7f + 0.3f * Mth.sin(time * 0.21f + 1)) * flare);
        }
        if (tier >= 3) {
            float nothing = Mth.clamp((ticks - 90) / 60f, 0, 1);
            drawRing(pose, buffers, CIRCLE_VOID, RING_REACH, 0.02f, nothing * (0.7f + 0.3f * Mth.sin(time * 0.13f + 2)) * flare);
        }
    }

    private static void drawRing(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                                 float r, float y, float glow) {
        // Glow becomes the quad's alpha. A ring is skipped below 3/255, a glow of about 0.0118.
        int c = (int) (255 * Mth.clamp(glow, 0, 1));
        if (c <= 2) {
            return;
        }
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        // Flat square centered on the altar block, reaching r blocks each way, with an upward
        // normal.
        glowQuad(vc, pose.last(), new float[]{
                        0.5f - r, y, 0.5f - r, 0.5f + r, y, 0.5f - r, 0.5f + r, y, 0.5f + r, 0.5f - r, y, 0.5f + r},
                0, 0, 1, 1, c, 0, 1, 0);
    }

    /** A double-sided full-bright quad; four corners as xyz triples, uv rect per call. */
    private static void glowQuad(VertexConsumer vc, PoseStack.Pose p, float[] xyz,
                                 float u0, float v0, float u1, float v1, int alpha,
                                 float nx, float ny, float nz) {
        // Texture corners in the same order as the xyz corners.
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        // The second, reversed pass makes the quad visible from both sides whatever the face
        // culling.
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < 4; k++) {
                int i = side == 0 ? k : 3 - k; // second pass winds the other way
                vc.addVertex(p, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
                        .setColor(255, 255, 255, alpha)
                        .setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(p, nx, ny, nz);
            }
        }
    }

    // ── ritual ripples ─────────────────────────────────────────────────

    /**
     * From tick 90, copies of the ground blocks in a ring around the altar
     * rise and tilt with an outward-moving wave; the plant or other non-solid
     * block on top rides along.
     */
    private void drawRipples(RitualAltarBlockEntity altar, Level level,
                             PoseStack pose, MultiBufferSource buffers, float ticks) {
        if (ticks < 90) {
            return;
        }
        // Time since the ripples began at tick 90. build reaches 1 at tick 300.
        float seconds = (ticks - 90) / 20f;
        float build = Mth.clamp((ticks - 90) / 210f, 0, 1);
        // Amplitude grows from 0.16 to 0.46 blocks and is scaled by 1.6 after tick 275, reaching
        // 0.736 at tick 300.
        float amp = (0.16f + 0.3f * build) * (ticks > 275 ? 1.6f : 1);
        // Fades the wave in over the first 1.5 seconds (30 ticks).
        float fadeIn = Mth.clamp(seconds / 1.5f, 0, 1);
        BlockPos center = altar.getBlockPos();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // One random source, reseeded in renderCopy for each block drawn.
        RandomSource random = RandomSource.create();

        // Built altars have a wider ring.
        boolean built = altar.getTier() >= 2;
        int min = built ? RIPPLE_MIN_BUILT : RIPPLE_MIN;
        int max = built ? RIPPLE_MAX_BUILT : RIPPLE_MAX;
        // Scans a square of side 2·max+1 and keeps cells whose distance from the altar lies in
        // [min, max]. For example, on a plain altar dx=3, dz=4 gives r=5, which is kept.
        for (int dx = -max; dx <= max; dx++) {
            for (int dz = -max; dz <= max; dz++) {
                double r = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (r < min || r > max) {
                    continue;
                }
                float h = wave(r, seconds, amp, min, max) * fadeIn;
                // Cells near the troughs, raised less than 0.04 blocks, are left to the world's
                // own rendering.
                if (h < 0.04f) {
                    continue;
                }
                BlockPos ground = findGround(level, cursor, center.getX() + dx, center.getY(), center.getZ() + dz);
                // Skips columns with no usable ground and blocks that are part of the ritual
                // circle.
                if (ground == null || RitualCircle.isPart(level.getBlockState(ground.above()))) {
                    continue;
                }
                // Tilt the block along the local slope of the wave, clamped to ±16 degrees.
                float slope = (wave(r + 0.15, seconds, amp, min, max) - wave(r - 0.15, seconds, amp, min, max)) / 0.3f * fadeIn;
                float tilt = Mth.clamp(-slope * 28f, -16f, 16f);

                pose.pushPose();
                // Offsets are relative to the altar's block, to the cell's center, raised by the
                // wave height.
                pose.translate(dx + 0.5, ground.getY() - center.getY() + h, dz + 0.5);
                // The axis (-dz/r, 0, dx/r) is horizontal and at right angles to the line from the
                // altar, so the block tilts toward or away from it. r is never zero here because
                // min is at least 5.
                pose.mulPose(Axis.of(new Vector3f((float) (-dz / r), 0, (float) (dx / r))).rotationDegrees(tilt));
                // The tilt turns about the block's bottom center; this shift puts the model's
                // corner back at the origin.
                pose.translate(-0.5, 0, -0.5);
                renderCopy(level, ground, pose, buffers, random);
                BlockPos top = ground.above();
                BlockState topState = level.getBlockState(top);
                // A non-air, non-solid block on top is drawn one block up with the same tilt and
                // lift.
                if (!topState.isAir() && !topState.isSolidRender(level, top)) {
                    pose.translate(0, 1, 0);
                    renderCopy(level, top, pose, buffers, random);
                }
                pose.popPose();
            }
        }
    }

    /**
     * Height of the outward-moving wave at radius {@code r}: sharpened
     * positive sine crests, fading out towards the outer edge.
     */
    private static float wave(double r, float seconds, float amp, int ripple_min, int ripple_max) {
        // The wavelength is 3 blocks and phase drops 5/3 per second, so crests move outward at
        // 3·5/3 = 5 blocks per second.
        double phase = (r - ripple_min) / 3.0 - seconds * (5.0 / 3.0);
        // Negative half-waves are cut to zero and cubing sharpens the crests.
        double crest = Math.max(0, Math.sin(phase * 2.0 * Math.PI));
        // Fades over the outer 2.5 blocks: with max 10, r = 9 gives 0.4 and r = 10 gives 0.
        double edge = Mth.clamp((ripple_max - r) / 2.5, 0, 1);
        return (float) (amp * crest * crest * crest * edge);
    }

    /** First solid block up to five below {@code y}, or null if none or if it is covered by another solid block. */
    private static @Nullable BlockPos findGround(Level level, BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        // Checks six levels, from y itself down to y-5.
        for (int dy = 0; dy >= -5; dy--) {
            cursor.set(x, y + dy, z);
            BlockState state = level.getBlockState(cursor);
            if (state.isSolidRender(level, cursor)) {
                BlockPos above = cursor.above();
                // A copy is returned because cursor is reused for every column.
                return level.getBlockState(above).isSolidRender(level, above) ? null : cursor.immutable();
            }
        }
        return null;
    }

    /** Draws the block at {@code pos} through its baked model with the current pose. */
    private void renderCopy(Level level, BlockPos pos, PoseStack pose, MultiBufferSource buffers,
                            RandomSource random) {
        BlockState state = level.getBlockState(pos);
        if (state.getRenderShape() != RenderShape.MODEL) {
            return; // only blocks with a baked model can be copied
        }
        BakedModel model = blocks.getBlockModel(state);
        // The position-based seed makes the copy pick the same random model variant as the block
        // at that position.
        long seed = state.getSeed(pos);
        random.setSeed(seed);
        for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            // Block render types are mapped to their entity counterparts for the block entity
            // buffers.
            VertexConsumer vc = buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false));
            // Face checks are off (false) so every face is drawn, since the displaced copy's
            // neighbors don't hide it.
            blocks.getModelRenderer().tesselateBlock(level, model, state, pos, pose, vc,
                    false, random, seed, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, type);
        }
    }

    @Override
    public AABB getRenderBoundingBox(RitualAltarBlockEntity altar) {
        // Thirteen blocks sideways covers the widest ripple radius of 12 plus the cell itself.
        return new AABB(altar.getBlockPos()).inflate(13, 4, 13); // covers the ripple ring
    }
}
