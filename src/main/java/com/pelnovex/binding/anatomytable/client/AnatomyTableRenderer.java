package com.pelnovex.binding.anatomytable.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.anatomytable.AnatomyStructure;
import com.pelnovex.binding.anatomytable.AnatomyTableBlock;
import com.pelnovex.binding.anatomytable.AnatomyTableBlockEntity;
import com.pelnovex.binding.client.TentacleMesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Renders the anatomy table by tier: the displayed body on the slab, veins from the
 * corners down the legs (tier 2+), pulses rising up the structure's columns (tier 3+),
 * and a heartbeat plus an expanding ring on the floor (tier 4+). All animation is
 * driven by the block entity's beat phase.
 */
public class AnatomyTableRenderer implements BlockEntityRenderer<AnatomyTableBlockEntity> {

    private static final ResourceLocation VEIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/anatomy_table/vein.png");
    private static final ResourceLocation RING =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/anatomy_table/pulse_ring.png");
    /** Column bands use the artery block texture from the block atlas. */
    private static final ResourceLocation ARTERY =
            ResourceLocation.fromNamespaceAndPath("binding", "block/artery_side");
    private static final float SLAB_TOP = 0.9375f;
    private static final float MAX_LENGTH = 1.3f;
    private static final float MAX_WIDTH = 0.95f;
    private static final float LEG = 0.395f;
    private static final float LEG_INSIDE = 0.3125f;
    private static final float VEIN_RADIUS = 0.028f;

    public AnatomyTableRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AnatomyTableBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Rendering is skipped while the block entity has no level.
        if (level == null) {
            return;
        }
        BlockState state = be.getBlockState();
        int tier = state.getValue(AnatomyTableBlock.TIER);
        // partialTick is added so the animation moves smoothly between game ticks.
        float phase = AnatomyTableBlockEntity.beatPhase(level.getGameTime(), be.getBlockPos()) + partialTick;
        // Below tier 4 beat stays 0, so the body does not pulse.
        float beat = tier >= 4 ? beat(phase) : 0f;

        Entity display = be.displayEntity();
        if (display != null) {
            renderBody(display, state.getValue(AnatomyTableBlock.FACING), beat, pose, buffers, light);
        }
        if (tier >= 2) {
            renderVeins(phase, pose, buffers, light);
        }
        if (tier >= 3) {
            renderColumnPulses(level, be.getBlockPos(), phase, pose, buffers);
        }
        if (tier >= 4) {
            renderRing(phase, pose, buffers, light);
        }
    }

    // -- cadence -----------------------------------------------------------------

    /** Two kicks: one at phase 0, a weaker second one 7 ticks later. */
    static float beat(float phase) {
        // At phase 8.5 the first kick has decayed to about 0.1, while the second is at its peak of
        // 0.55. The max lets the later, weaker kick win.
        return Math.max(kick(phase), 0.55f * kick(phase - 7f));
    }

    /** Rises over the first 1.5 ticks, then decays exponentially. */
    private static float kick(float t) {
        if (t < 0f) {
            return 0f;
        }
        // Both branches give 1 at t = 1.5, so the kick is continuous. At t = 4.5 it is exp(-1),
        // about 0.37.
        return t < 1.5f ? t / 1.5f : (float) Math.exp(-(t - 1.5f) / 3.0f);
    }

    // -- body ------------------------------------------------------------------

    /** Scales the body to fit the slab's top face, turned to the block's facing. */
    private void renderBody(Entity display, Direction facing, float beat, PoseStack pose,
                            MultiBufferSource buffers, int light) {
        // This shrinks the body to fit but never enlarges it. A body of length 2.6 gets scale 0.5
        // unless its width needs less.
        float scale = Math.min(1f, Math.min(MAX_LENGTH / CorpseDisplay.length(display),
                MAX_WIDTH / CorpseDisplay.width(display)));
        pose.pushPose();
        pose.translate(0.5f, SLAB_TOP, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
        // This is applied after fitting, so the heartbeat swells the body by at most 1.4%.
        scale *= 1f + 0.014f * beat;
        pose.scale(scale, scale, scale);
        CorpseDisplay.layOut(pose, display);
        CorpseDisplay.draw(display, pose, buffers, light);
        pose.popPose();
    }

    // -- veins ----------------------------------------------------------------

    private void renderVeins(float phase, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(VEIN));
        PoseStack.Pose last = pose.last();
        // How far the pulse has travelled along the 25-tick vein (>1 = resting).
        float travel = phase / 25f;
        int col = 0;
        for (BlockPos off : AnatomyStructure.CORNERS) {
            int sx = off.getX();
            int sz = off.getZ();
            for (int s = 0; s < 2; s++) {
                List<Vector3f> path = veinPath(sx, sz, s == 0, col);
                // The pulse: a triangular bulge of the radius sweeping along the path.
                float[] radii = new float[path.size()];
                for (int i = 0; i < radii.length; i++) {
                    // Every path has 8 points (4 lifted plus 4 climbing), so this never divides by
                    // zero.
                    float t = (float) i / (radii.length - 1);
                    // The bulge is nonzero only within 0.2 of travel along the path and peaks at
                    // travel. Once travel passes 1 the vein rests until the next beat.
                    float bulge = travel <= 1f ? Math.max(0f, 1f - Math.abs(t - travel) * 5f) : 0f;
                    radii[i] = VEIN_RADIUS * (s == 0 ? 1f : 0.8f) * (1f + 0.55f * bulge);
                }
                // Pure white so the texture lands untinted.
                TentacleMesh.tube(last, vc, path, radii, 6, -1,
                        light, OverlayTexture.NO_OVERLAY, 0f, 2f);
                col++;
            }
        }
    }

    /** Path of one vein: from the corner down to the floor, then up the inside of the leg. */
    private static List<Vector3f> veinPath(int sx, int sz, boolean alongX, int col) {
        // For sx = 1 this is the block's edge at x = 1.
        float hx = 0.5f + sx * 0.5f;
        float hz = 0.5f + sz * 0.5f;
        float ax = alongX ? 1f : 0f;   // run-direction unit components
        float az = alongX ? 0f : 1f;
        float topY = alongX ? 0.36f : 0.56f;
        // { across (left/right of the run), out (away from the corner), y }
        float[][] lift = {
                {0.16f, 0.40f, alongX ? 0.24f : 0.44f},
                {-0.03f, 0.36f, alongX ? 0.2f : 0.38f},
                {-0.09f, 0.24f, 0.07f},
                {-0.12f, 0.10f, 0.035f},
        };
        List<Vector3f> pts = new ArrayList<>();
        for (float[] p : lift) {
            // Offsets are multiplied by sx and sz, so one lift table is mirrored to every corner.
            pts.add(new Vector3f(hx + sx * (ax * p[0] + az * p[1]), p[2],
                    hz + sz * (az * p[0] + ax * p[1])));
        }
        // Small sideways offset per vein so they don't all climb identically.
        float dir = (col % 3 - 1) * 0.012f;
        float bx = alongX ? LEG_INSIDE : LEG;
        float bz = alongX ? LEG : LEG_INSIDE;
        pts.add(new Vector3f(0.5f + sx * (alongX ? 0.36f : 0.43f), 0.05f,
                0.5f + sz * (alongX ? 0.43f : 0.36f)));
        pts.add(new Vector3f(0.5f + sx * bx + az * dir, topY * 0.5f, 0.5f + sz * bz + ax * dir));
        pts.add(new Vector3f(0.5f + sx * bx, topY, 0.5f + sz * bz));
        pts.add(new Vector3f(0.5f + sx * LEG_INSIDE, topY + 0.06f,
                0.5f + sz * LEG_INSIDE));
        return pts;
    }

    // -- column pulses -----------------------------------------------------------

    private void renderColumnPulses(Level level, BlockPos pos, float phase,
                                    PoseStack pose, MultiBufferSource buffers) {
        float travel = phase / 14f;   // one trip up per 14 ticks
        // Pulses run only during the first 14 ticks after each beat.
        if (travel >= 1f) {
            return;
        }
        // The swell breathes a little as it rolls up the column.
        float puff = 0.06f * Mth.sin(travel * Mth.PI);
        // The centre runs from 0.1 to 1.9. With half = 0.16 the band reaches -0.06 to 2.06, and
        // band() clamps it back to the column.
        float centre = 0.1f + travel * 1.8f;   // rises through the two-block column
        float half = 0.16f;
        // Resolved once per frame, not per column.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(ARTERY);

        for (BlockPos off : AnatomyStructure.COLUMNS) {
            // Light is sampled beside whichever column block the band centre is in.
            BlockPos col = pos.offset(off).above(centre >= 1f ? 1 : 0);
            // Brightest light beside the column at the band's height, block light at least 7.
            int block = 7;
            int sky = 0;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int c = LevelRenderer.getLightColor(level, col.relative(dir));
                block = Math.max(block, LightTexture.block(c));
                sky = Math.max(sky, LightTexture.sky(c));
            }
            int blockLight = LightTexture.pack(block, sky);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
            PoseStack.Pose last = pose.last();
            float x = off.getX();
            float z = off.getZ();
            // Both halves end at 0.004 rather than 0, so even the thin ends sit just outside the
            // column's faces.
            band(last, vc, sprite, x, z, centre - half, centre, 0.004f, puff, blockLight);
            band(last, vc, sprite, x, z, centre, centre + half, puff, 0.004f, blockLight);
        }
    }

    /**
     * Draws a four-sided band around a column from {@code y0} to {@code y1}, flaring
     * from half-extent {@code e0} to {@code e1}. Bands crossing a whole-block height
     * are split there so the texture's V stays within one block.
     */
    private static void band(PoseStack.Pose last, VertexConsumer vc, TextureAtlasSprite sprite,
                             float x, float z, float y0, float y1, float e0, float e1, int light) {
        // This keeps the band inside the two-block column. A band clamped flat is dropped.
        y0 = Mth.clamp(y0, 0f, 2f);
        y1 = Mth.clamp(y1, 0f, 2f);
        if (y1 - y0 < 0.001f) {
            return;
        }
        // This is the next whole height above y0. For y0 = 0.9 and y1 = 1.2 the band splits at 1
        // into 0.9–1 and 1–1.2, with em interpolated so the flare stays continuous across the
        // seam.
        float seam = (float) Math.floor(y0) + 1f;
        if (seam < y1 - 0.001f) {
            float em = Mth.lerp((seam - y0) / (y1 - y0), e0, e1);
            band(last, vc, sprite, x, z, y0, seam, e0, em, light);
            band(last, vc, sprite, x, z, seam, y1, em, e1, light);
            return;
        }
        float base = (float) Math.floor(y0);
        // V is flipped, so the sprite's bottom edge sits at each whole block height. For y0 = 1.2,
        // base = 1 and V is sprite.getV(0.8).
        float v0 = sprite.getV(1f - (y0 - base));   // bottom of the band
        float v1 = sprite.getV(1f - (y1 - base));   // top of the band
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        // One quad per horizontal side.
        for (Direction face : Direction.Plane.HORIZONTAL) {
            float nx = face.getStepX();
            float nz = face.getStepZ();
            // This tangent is the normal turned a quarter in the horizontal plane.
            float tx = nz;
            float tz = -nx;
            float cx = x + 0.5f;
            float cz = z + 0.5f;
            // The corners are pushed out by the same 0.5 + e as the face, so the four quads meet
            // in a closed square.
            float p0x = cx + nx * (0.5f + e0);
            float p0z = cz + nz * (0.5f + e0);
            float p1x = cx + nx * (0.5f + e1);
            float p1z = cz + nz * (0.5f + e1);
            // Keep this vertex order for all four faces; reversing it flips which side each quad
            // faces.
            vertex(last, vc, p0x - tx * (0.5f + e0), y0, p0z - tz * (0.5f + e0), u0, v0, nx, nz, light);
            vertex(last, vc, p0x + tx * (0.5f + e0), y0, p0z + tz * (0.5f + e0), u1, v0, nx, nz, light);
            vertex(last, vc, p1x + tx * (0.5f + e1), y1, p1z + tz * (0.5f + e1), u1, v1, nx, nz, light);
            vertex(last, vc, p1x - tx * (0.5f + e1), y1, p1z - tz * (0.5f + e1), u0, v1, nx, nz, light);
        }
    }

    private static void vertex(PoseStack.Pose last, VertexConsumer vc, float x, float y, float z,
                               float u, float v, float nx, float nz, int light) {
        // A colour of -1 is opaque white.
        vc.addVertex(last, x, y, z).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, nx, 0f, nz);
    }

    // -- ring -------------------------------------------------------------------

    private void renderRing(float phase, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = phase / 30f;        // expands and fades over 30 ticks
        if (t >= 1f) {
            return;
        }
        // Eases out: fast at first, slow towards the end.
        float ease = 1f - (1f - t) * (1f - t);
        // The outer radius peaks at 3.3 + 0.28 = 3.58 around the block centre, so the ring reaches
        // from x = -3.08 to 4.08. That stays inside the 3.5 inflation in getRenderBoundingBox;
        // keep the two in step.
        float rc = 0.8f + ease * 2.5f;
        float band = 0.18f + 0.10f * t;
        float rIn = rc - band;
        float rOut = rc + band;
        // Alpha starts at 70 and falls with the square of the remaining time. It drops to 1 or
        // below once t passes about 0.83, so the last 5 ticks draw nothing.
        int alpha = (int) (70f * (1f - t) * (1f - t));
        if (alpha <= 1) {
            return;
        }
        // Block light at least 10 so the ring stays visible in the dark.
        int blockLight = LightTexture.pack(Math.max(LightTexture.block(light), 10), LightTexture.sky(light));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(RING));
        PoseStack.Pose last = pose.last();
        // U runs to 8 around the circumference, tiling the texture; white tint, alpha fades.
        int argb = (alpha << 24) | 0xFFFFFF;
        int segs = 48;
        float y = 0.012f;             // just above the block's base
        for (int i = 0; i < segs; i++) {
            float a0 = i * Mth.TWO_PI / segs;
            float a1 = (i + 1) * Mth.TWO_PI / segs;
            float cos0 = Mth.cos(a0);
            float sin0 = Mth.sin(a0);
            float cos1 = Mth.cos(a1);
            float sin1 = Mth.sin(a1);
            float u0 = (float) i / segs * 8f;
            float u1 = (float) (i + 1) / segs * 8f;
            ring(last, vc, 0.5f + cos0 * rIn, y, 0.5f + sin0 * rIn, u0, 0f, argb, blockLight);
            ring(last, vc, 0.5f + cos1 * rIn, y, 0.5f + sin1 * rIn, u1, 0f, argb, blockLight);
            ring(last, vc, 0.5f + cos1 * rOut, y, 0.5f + sin1 * rOut, u1, 1f, argb, blockLight);
            ring(last, vc, 0.5f + cos0 * rOut, y, 0.5f + sin0 * rOut, u0, 1f, argb, blockLight);
        }
    }

    private static void ring(PoseStack.Pose last, VertexConsumer vc, float x, float y, float z,
                             float u, float v, int argb, int light) {
        vc.addVertex(last, x, y, z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, 0f, 1f, 0f);
    }

    // -- cull/view -----------------------------------------------------------------

    @Override
    public AABB getRenderBoundingBox(AnatomyTableBlockEntity be) {
        int tier = be.getBlockState().getValue(AnatomyTableBlock.TIER);
        AABB box = new AABB(be.getBlockPos());
        // Higher tiers draw veins, column pulses and the ring outside the block itself.
        if (tier >= 3) {
            // Tiers 3 and up extend 2 blocks higher for the column pulses and out to 3.5 for the
            // ring.
            return box.inflate(3.5, 0.5, 3.5).expandTowards(0, 2, 0);
        }
        // A body at most 1.3 long, centred on the block, overhangs by 0.15, which is inside 0.6.
        // Veins need 1.5.
        return box.inflate(tier >= 2 ? 1.5 : 0.6);
    }

    public int getViewDistance() {
        return 96;
    }
}
