package com.pelnovex.binding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.fleshtier.HeartIdolBlock;
import com.pelnovex.binding.fleshtier.HeartIdolBlockEntity;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.spoils.SpoilsItems;

import java.util.List;

import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The angled, slowly turning book, the items circling it, and from tier 4 a beam while charged;
 * higher tiers add tethers, veins and a crown.
 */
public class BindingTableRenderer implements BlockEntityRenderer<BindingTableBlockEntity> {
    private static final Material BOOK_TEXTURE = new Material(TextureAtlas.LOCATION_BLOCKS,
            ResourceLocation.withDefaultNamespace("entity/enchanting_table_book"));

    /** The book's tint while charged, by tier. */
    private static final int[] BOOK_TINT = {
            0xFFC9A0FF, 0xFFC9A0FF, 0xFFA8D8FF, 0xFFE59CFF,
            0xFFFFD08A, 0xFFA8FFB8, 0xFFFF9EA8, 0xFFFFEDB8
    };

    private static final int BEAM_COLOR = 0xFFB070FF;
    private static final int ELDRITCH_BEAM_COLOR = 0xFF4BD27A;

    /** The beam's colour at tier 6. */
    private static final int FLESH_BEAM_COLOR = 0xFFD0303F;

    // ─── The crown (tier 7) ─────────────────────────────────────────────────────────────────
    // Beam colour, thread texture, and the band's height and radius around the table.
    private static final int CROWN_BEAM_COLOR = 0xFFFFD98A;
    private static final ResourceLocation CROWN_THREAD =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/crown_thread.png");
    private static final float CROWN_Y = 3.4F;
    private static final float CROWN_R = 0.95F;

    private static final int THROB_TINT = 0xFFFFD2D6;

    private static final ResourceLocation VEIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/flesh_vein.png");
    private static final ResourceLocation VEIN_GLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/flesh_vein_glow.png");

    /** The book's tint while uncharged. */
    private static final int SPENT_TINT = 0xFF8C8794;

    private static final ResourceLocation TETHER =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/tentacle_tether.png");
    private static final ResourceLocation BEAM_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");

    private final BookModel bookModel;
    private final ItemRenderer itemRenderer;

    /** Cached stacks so we never allocate one per frame. */
    private final ItemStack crystal = new ItemStack(ModItems.RESONANT_CRYSTAL.get());

    private final ItemStack core = new ItemStack(ModItems.ECLIPSE_CORE.get());

    // The spires' items, each floated over its own spire in the crown.
    private final ItemStack irisglass = new ItemStack(SpoilsItems.IRISGLASS_SHARD.get());
    private final ItemStack fathom = new ItemStack(SpoilsItems.FATHOM_LENS.get());
    private final ItemStack heartstring = new ItemStack(SpoilsItems.HEARTSTRING.get());

    public BindingTableRenderer(BlockEntityRendererProvider.Context context) {
        this.bookModel = new BookModel(context.bakeLayer(ModelLayers.BOOK));
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(BindingTableBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        int tier = be.getTier();
        float time = be.time + partialTick;
        boolean charged = be.getCharge() > 0;

        // From tier 6 the book throbs with the beat of the fullest Heart Idol.
        float s6beat = 0f;
        // All layers that read the world are skipped while the level is null.
        if (tier >= 6 && be.getLevel() != null) {
            s6beat = HeartIdolBlockEntity.beat(
                    be.getLevel().getGameTime(), partialTick, fullestHeart(be));
        }

        renderBook(be, tier, charged, s6beat, time, partialTick, poseStack, buffers, packedLight, packedOverlay);

        // Tier 3+: four circling crystals.
        if (tier >= 3) {
            // Crystals circle at radius 0.95, taking about 180 ticks per turn.
            renderOrbit(crystal, 4, 0.95f, 1.25f, time * 0.035f, time, poseStack, buffers, be);
        }

        // Tier 4+: four circling eclipse cores, and the beam while charged.
        if (tier >= 4) {
            // Cores circle further out and the other way, faster, 0.4 rad ahead. The +40 shifts
            // their bob and spin so they do not move in step with the crystals.
            renderOrbit(core, 4, 1.45f, 1.7f, -time * 0.05f + 0.4f, time + 40, poseStack, buffers, be);
            if (be.getLevel() != null && charged) {
                poseStack.pushPose();
                // The beam starts one block up and is 256 blocks tall, with a core radius of 0.15
                // and a glow radius of 0.2.
                BeaconRenderer.renderBeaconBeam(poseStack, buffers, BEAM_TEXTURE, partialTick, 1.0f,
                        be.getLevel().getGameTime(), 1, 256,
                        tier >= 7 ? CROWN_BEAM_COLOR
                                : tier >= 6 ? FLESH_BEAM_COLOR
                                : tier >= 5 ? ELDRITCH_BEAM_COLOR
                                : BEAM_COLOR,
                        0.15f, 0.2f);
                poseStack.popPose();
            }
        }

        // Tier 5+: tethers from the tentacle idols to the book.
        if (tier >= 5 && be.getLevel() != null) {
            renderTethers(be, time, poseStack, buffers);
        }

        // Tier 6+: veins from the Heart Idols to the book, each carrying a bead at its Idol's rate.
        if (tier >= 6 && be.getLevel() != null) {
            renderVeins(be, partialTick, poseStack, buffers, packedLight);
        }

        // Tier 7: the crown.
        if (tier >= 7 && be.getLevel() != null) {
            renderCrown(be, time, poseStack, buffers);
        }
    }

    // ─── Tier 7 ─── The crown ───────────────────────────────────────────────────────────────

    /**
     * A turning coloured band above the table with a flat ring and a coronet of points, a thread
     * from each spire up to the band with a bright bead sliding along it, and each spire's item
     * floating over it. The brightness follows how much charge the Idols hold.
     */
    private void renderCrown(BindingTableBlockEntity be, float time, PoseStack poseStack, MultiBufferSource buffers) {
        boolean pack = Glow.pack();
        // Brightness runs from 0.55 with no charge to 1.0 once the Idols hold 16 or more in total,
        // so the crown dims but never goes dark. A total of 8 gives 0.55 + 0.45 × 0.5 = 0.775.
        float fed = 0.55f + 0.45f * Math.min(1f, feeding(be) / 16f);
        VertexConsumer vc = buffers.getBuffer(Glow.type(CROWN_THREAD));
        PoseStack.Pose pose = poseStack.last();
        float spin = time * 0.004f;

        // The upright band, and the flat ring around it.
        int segs = 48;
        for (int s = 0; s < segs; s++) {
            float a0 = spin + s * Mth.TWO_PI / segs;
            float a1 = spin + (s + 1) * Mth.TWO_PI / segs;
            // The colour is taken at the segment's unspun bearing, so the colour pattern is
            // carried round with the band. Its spots also drift on their own through the time term
            // in ringColour.
            float[] c0 = ringColour(a0 - spin, time);
            float[] c1 = ringColour(a1 - spin, time);
            float x0 = 0.5f + Mth.cos(a0) * CROWN_R;
            float z0 = 0.5f + Mth.sin(a0) * CROWN_R;
            float x1 = 0.5f + Mth.cos(a1) * CROWN_R;
            float z1 = 0.5f + Mth.sin(a1) * CROWN_R;
            float band = 0.07f;
            quad(vc, pose, x0, CROWN_Y - band, z0, x1, CROWN_Y - band, z1, x1, CROWN_Y + band, z1,
                    x0, CROWN_Y + band, z0, c0, c1, 0.9f * fed, pack);
            float inner = 0.87f;
            float outer = 1.03f;
            quad(vc, pose,
                    0.5f + Mth.cos(a0) * inner, CROWN_Y, 0.5f + Mth.sin(a0) * inner,
                    0.5f + Mth.cos(a1) * inner, CROWN_Y, 0.5f + Mth.sin(a1) * inner,
                    0.5f + Mth.cos(a1) * outer, CROWN_Y, 0.5f + Mth.sin(a1) * outer,
                    0.5f + Mth.cos(a0) * outer, CROWN_Y, 0.5f + Mth.sin(a0) * outer,
                    c0, c1, 0.55f * fed, pack);
        }

        // A coronet point on the band above each spire's bearing.
        for (int i = 0; i < BindingStructure.SPIRES.size(); i++) {
            BlockPos spire = BindingStructure.SPIRES.get(i);
            // This is the spire's bearing from its offset relative to the table. Adding spin keeps
            // each point fixed on the band as the band turns.
            float angle = (float) Mth.atan2(spire.getZ(), spire.getX()) + spin;
            float[] c = ringColour(angle - spin, time);
            // The tip is drawn at 35% of the base colour, so each point fades toward its top.
            float[] tip = {c[0] * 0.35f, c[1] * 0.35f, c[2] * 0.35f};
            float cx = 0.5f + Mth.cos(angle) * CROWN_R;
            float cz = 0.5f + Mth.sin(angle) * CROWN_R;
            float base = 3.43f;
            float top = CROWN_Y + 0.42f + 0.05f * Mth.sin(time * 0.08f + i * 1.9f);
            float w = 0.075f;
            float ax = -Mth.sin(angle) * w;
            float az = Mth.cos(angle) * w;
            float rx = Mth.cos(angle) * w;
            float rz = Mth.sin(angle) * w;
            // Corners b and c coincide at the tip, so each quad is really a triangle. Two of them
            // cross, one along the band and one across it, so the point shows from every side.
            quad(vc, pose, cx - ax, base, cz - az, cx, top, cz, cx, top, cz, cx + ax, base, cz + az, c, tip,
                    0.85f * fed, pack);
            quad(vc, pose, cx - rx, base, cz - rz, cx, top, cz, cx, top, cz, cx + rx, base, cz + rz, c, tip,
                    0.85f * fed, pack);
        }

        // A curved thread from each spire up to its point on the band, in the spire's colour.
        int steps = 16;
        for (int i = 0; i < BindingStructure.SPIRES.size(); i++) {
            BlockPos spire = BindingStructure.SPIRES.get(i);
            int c = BindingStructure.SPIRE_KINDS.get(i).colour();
            // The spire colour is unpacked from 0xRRGGBB into 0–1 channels. For example, 0xFF8040
            // becomes 1.0, 0.50, 0.25.
            float[] rgb = {(c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f};
            Vector3f start = new Vector3f(spire.getX() + 0.5f, spire.getY() + 1.62f, spire.getZ() + 0.5f);
            float angle = (float) Mth.atan2(spire.getZ(), spire.getX()) + spin;
            Vector3f end = new Vector3f(0.5f + Mth.cos(angle) * CROWN_R, CROWN_Y, 0.5f + Mth.sin(angle) * CROWN_R);
            Vector3f mid = new Vector3f(start).add(end).mul(0.5f).add(0f, 1.25f, 0f);
            // The bead runs from 0 to 1.6 along the thread, but the thread ends at 1. It is unseen
            // for the last part of each pass, which lasts about 133 ticks. The i × 0.37 term
            // staggers the spires.
            float bead = (time * 0.012f + i * 0.37f) % 1.6f;
            Vector3f prev = null;
            float prevT = 0f;
            for (int s = 0; s <= steps; s++) {
                float t = s / (float) steps;
                float u = 1 - t;
                Vector3f p = new Vector3f(start).mul(u * u)
                        .add(new Vector3f(mid).mul(2 * u * t))
                        .add(new Vector3f(end).mul(t * t));
                if (prev != null) {
                    // The glow is 0.3 along the whole thread and rises to 1.2 at the bead. It
                    // falls back to 0.3 within 1/7 of the thread's length on either side.
                    float glow0 = 0.3f + 0.9f * Math.max(0f, 1f - Math.abs(prevT - bead) * 7f);
                    float glow1 = 0.3f + 0.9f * Math.max(0f, 1f - Math.abs(t - bead) * 7f);
                    thread(vc, pose, prev, p, 0.045f, rgb, glow0 * fed, glow1 * fed, pack);
                }
                prev = p;
                prevT = t;
            }
        }

        // Each spire's item, bobbing and turning above it.
        for (int i = 0; i < BindingStructure.SPIRES.size(); i++) {
            BlockPos spire = BindingStructure.SPIRES.get(i);
            ItemStack stack = switch (BindingStructure.SPIRE_KINDS.get(i)) {
                case IRISGLASS -> irisglass;
                case FATHOM -> fathom;
                default -> heartstring;
            };
            poseStack.pushPose();
            // Each spire bobs ±0.07 with its own phase, 1.9 blocks above the spire's base.
            poseStack.translate(spire.getX() + 0.5f, spire.getY() + 1.9f + Mth.sin(time * 0.06f + i * 1.3f) * 0.07f,
                    spire.getZ() + 0.5f);
            poseStack.mulPose(Axis.YP.rotation(time * 0.03f + i));
            poseStack.scale(0.5f, 0.5f, 0.5f);
            // 0xF000F0 is full block and sky light, so the items ignore the surrounding darkness.
            // The seed is offset by 17 × i so each spire's item gets its own seed.
            itemRenderer.renderStatic(stack, ItemDisplayContext.GROUND, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, be.getLevel(), (int) be.getBlockPos().asLong() + 17 * i);
            poseStack.popPose();
        }
    }

    /** Charge summed across the tentacle and Heart Idols — the crown's brightness. */
    private static int feeding(BindingTableBlockEntity be) {
        int sum = 0;
        // Both Idol kinds count toward the total. An empty list adds nothing.
        for (int c : TentacleIdolBlock.idolCharges(be.getLevel(), be.getBlockPos())) sum += c;
        for (int c : HeartIdolBlock.idolCharges(be.getLevel(), be.getBlockPos())) sum += c;
        return sum;
    }

    /**
     * A turning gradient around the band: three colour spots (gold, viridian, poppy) sweeping
     * over a gold base.
     */
    private static float[] ringColour(float azimuth, float time) {
        final float[][] S = {
                {1.00f, 0.88f, 0.54f},
                {0.37f, 0.88f, 0.69f},
                {0.94f, 0.29f, 0.37f}
        };
        float[] out = {1.00f, 0.80f, 0.32f};
        for (int i = 0; i < 3; i++) {
            float spot = time * 0.020f + i * Mth.TWO_PI / 3f;
            // wrapDegrees gives the shortest angle between the segment and the spot. Dividing by
            // 60 means a spot reaches ±60° and has no effect beyond that.
            float d = Mth.wrapDegrees((azimuth - spot) * Mth.RAD_TO_DEG) / 60f;
            float w = Math.max(0f, 1f - d * d);
            // Each spot blends up to 80% of its colour in, weighted by 1 − d². The spots are
            // applied in turn, so later spots partly cover earlier ones.
            for (int j = 0; j < 3; j++) out[j] = out[j] * (1f - w * 0.80f) + S[i][j] * w * 0.80f;
        }
        return out;
    }

    /** A glow quad; c0 colours the a and d corners, c1 the b and c corners. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float[] c0, float[] c1, float alpha, boolean pack) {
        Glow.vertex(vc, pose, ax, ay, az, c0[0] * alpha, c0[1] * alpha, c0[2] * alpha, 1f, 0f, 0f, pack);
        Glow.vertex(vc, pose, bx, by, bz, c1[0] * alpha, c1[1] * alpha, c1[2] * alpha, 1f, 0f, 1f, pack);
        Glow.vertex(vc, pose, cx, cy, cz, c1[0] * alpha, c1[1] * alpha, c1[2] * alpha, 1f, 1f, 1f, pack);
        Glow.vertex(vc, pose, dx, dy, dz, c0[0] * alpha, c0[1] * alpha, c0[2] * alpha, 1f, 1f, 0f, pack);
    }

    /**
     * A thread from a to b as two ribbons at right angles of the given half-width, its colour
     * fading from glowA at a to glowB at b.
     */
    private static void thread(VertexConsumer vc, PoseStack.Pose pose, Vector3f a, Vector3f b,
                               float width, float[] rgb, float glowA, float glowB, boolean pack) {
        Vector3f axis = new Vector3f(b).sub(a);
        // A zero-length segment has no direction. Normalizing it would give NaN, so it is skipped.
        if (axis.lengthSquared() < 1.0e-6f) return;
        axis.normalize();
        Vector3f side = new Vector3f(axis).cross(0f, 1f, 0f);
        // A vertical segment is parallel to the up vector, which makes the cross product zero. In
        // that case the x axis is used as the side instead.
        if (side.lengthSquared() < 1.0e-4f) side.set(1f, 0f, 0f);
        side.normalize().mul(width);
        Vector3f up = new Vector3f(side).cross(axis).normalize().mul(width);
        float[] ca = {rgb[0] * glowA, rgb[1] * glowA, rgb[2] * glowA};
        float[] cb = {rgb[0] * glowB, rgb[1] * glowB, rgb[2] * glowB};
        // The two ribbons are at right angles, so the thread keeps its width from any viewing
        // angle.
        for (Vector3f off : new Vector3f[] {side, up}) {
            quad(vc, pose,
                    a.x - off.x, a.y - off.y, a.z - off.z, b.x - off.x, b.y - off.y, b.z - off.z,
                    b.x + off.x, b.y + off.y, b.z + off.z, a.x + off.x, a.y + off.y, a.z + off.z,
                    ca, cb, 1f, pack);
        }
    }

    /** The highest charge among the Heart Idols, which sets the book's throb. */
    private static int fullestHeart(BindingTableBlockEntity be) {
        // This keeps the largest charge, not the sum. The result is 0 when no Idol holds charge.
        int fullest = 0;
        for (int c : HeartIdolBlock.idolCharges(be.getLevel(), be.getBlockPos()))
            fullest = Math.max(fullest, c);
        return fullest;
    }

    /**
     * Tier 6 — veins from each Heart Idol to the book, arched upward. On a charged Idol's vein a
     * glowing bead slides toward the book at the Idol's beat period, and the vein swells where the
     * bead is and on each beat. An uncharged Idol's vein is dull and flatter, with no bead.
     */
    private void renderVeins(BindingTableBlockEntity be, float partialTick,
                             PoseStack poseStack, MultiBufferSource buffers, int light) {
        long now = be.getLevel().getGameTime();
        int segs = 12;

        // Build every vein's path first, so the glow pass below can slice each bead back out of
        // the lit tube's own points.
        java.util.List<java.util.List<Vector3f>> paths = new java.util.ArrayList<>();
        java.util.List<float[]> radii = new java.util.ArrayList<>();
        float[] fill = new float[BindingStructure.HEART_IDOLS.size()];
        int[] charge = new int[fill.length];
        for (int i = 0; i < fill.length; i++) {
            BlockPos rel = BindingStructure.HEART_IDOLS.get(i);
            charge[i] = HeartIdolBlock.charge(
                    be.getLevel().getBlockState(be.getBlockPos().offset(rel)));
            int period = HeartIdolBlockEntity.period(charge[i]);
            // floorMod keeps the cycle in [0, 1). For example, with a period of 40 at game time
            // 100, the cycle is (20 + partialTick) / 40, about 0.5, so fill is 0.8.
            float cycle = (Math.floorMod(now, period) + partialTick) / period;
            fill[i] = cycle * 1.6f; // the bead's position along the vein; past the end it is hidden

            float beat = HeartIdolBlockEntity.beat(now, partialTick, charge[i]);
            // signum sends the start 0.12 toward the table and the end 0.30 out from the book's
            // centre on the Idol's side. This stays true whatever the Idol's distance.
            float ox = Math.signum(rel.getX()), oz = Math.signum(rel.getZ());
            Vector3f start = new Vector3f(rel.getX() + 0.5f - ox * 0.12f, 0.80f, rel.getZ() + 0.5f - oz * 0.12f);
            Vector3f end = new Vector3f(0.5f + ox * 0.30f, 0.74f, 0.5f + oz * 0.30f);
            Vector3f mid = new Vector3f(start).add(end).mul(0.5f)
                    .add(0f, (charge[i] > 0 ? 0.36f : 0.18f) + beat * 0.05f, 0f);

            java.util.List<Vector3f> pts = new java.util.ArrayList<>(segs + 1);
            float[] rads = new float[segs + 1];
            for (int s = 0; s <= segs; s++) {
                float t = s / (float) segs;
                float u = 1 - t;
                Vector3f p = new Vector3f(start).mul(u * u)
                        .add(new Vector3f(mid).mul(2 * u * t))
                        .add(new Vector3f(end).mul(t * t));
                // The swelling spans 0.2 of the vein's length on each side of the bead.
                float bulge = charge[i] > 0 ? Math.max(0f, 1f - Math.abs(t - fill[i]) * 5f) : 0f;
                // The tube tapers from 0.055 at the Idol to 0.038 at the book. It widens up to 12%
                // on the beat and adds up to 0.022 at the bead.
                rads[s] = Mth.lerp(t, 0.055f, 0.038f) * (1f + beat * 0.12f) + bulge * 0.022f;
                pts.add(p);
            }
            paths.add(pts);
            radii.add(rads);
        }

        // The lit tubes, greyed for uncharged Idols, then a full-bright pass over each bead.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(VEIN));
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < paths.size(); i++) {
            TentacleMesh.tube(pose, vc, paths.get(i), radii.get(i), 6,
                    charge[i] > 0 ? 0xFFFFFFFF : 0xFF8C7A7C, light, OverlayTexture.NO_OVERLAY, 0f, 1f);
        }

        VertexConsumer glow = buffers.getBuffer(RenderType.eyes(VEIN_GLOW));
        for (int i = 0; i < paths.size(); i++) {
            // Once fill passes 1.05, the bead has left the vein and is not drawn. That covers
            // roughly the last third of each cycle.
            if (charge[i] <= 0 || fill[i] > 1.05f) continue;
            List<Vector3f> path = paths.get(i);
            float[] rads = radii.get(i);
            // Up to five of the vein's points centred on the bead, slightly fatter than the vein.
            int centre = Math.round(Mth.clamp(fill[i], 0f, 1f) * segs);
            int from = Math.max(0, centre - 2);
            int to = Math.min(segs, centre + 2);
            // This is a copy, so the path list itself is left unchanged.
            List<Vector3f> seg = new java.util.ArrayList<>(path.subList(from, to + 1));
            float[] segR = new float[seg.size()];
            for (int s = 0; s < seg.size(); s++) segR[s] = rads[from + s] * 1.08f;
            // The glow brightens with the Idol's charge.
            int level = 40 + 30 * charge[i];
            // Red is the level, green is a fifth of it and blue a sixth. Charge 3, for example,
            // gives level 130, which is 0xFF821A15.
            int a = 0xFF000000 | (level << 16) | ((level / 5) << 8) | (level / 6);
            TentacleMesh.tube(pose, glow, seg, segR, 6, a, 0xF000F0, OverlayTexture.NO_OVERLAY, 0f, 1f);
        }
    }

    /**
     * Tier 5 — swaying tethers from each tentacle idol to the book. Fed idols make them brighter
     * with charge; unfed ones leave a dim flicker.
     */
    private void renderTethers(BindingTableBlockEntity be, float time, PoseStack poseStack, MultiBufferSource buffers) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(TETHER));
        PoseStack.Pose pose = poseStack.last();
        int segs = 14;

        for (int i = 0; i < BindingStructure.IDOLS.size(); i++) {
            BlockPos rel = BindingStructure.IDOLS.get(i);
            int charge = TentacleIdolBlock.charge(be.getLevel().getBlockState(be.getBlockPos().offset(rel)));

            // Charge 4 gives alpha 192, and charge 2 gives 136. Unfed tethers flicker between 24
            // and 48.
            float pulse = charge / 4f;
            // Charged: alpha from 80 upward with charge. Unfed: a dim flicker.
            int alpha = charge > 0
                    ? (int) (80 + 112 * pulse)
                    : (int) (24 + 24 * Math.max(0f, Mth.sin(time * 0.37f + i * 2.1f)));
            // The alpha goes in the top byte over white, so the texture keeps its own colours.
            int argb = (alpha << 24) | 0xFFFFFF;

            Vector3f start = new Vector3f(rel.getX() + 0.5f, rel.getY() + 0.8f, rel.getZ() + 0.5f);
            Vector3f end = new Vector3f(0.5f, 1.45f, 0.5f);
            Vector3f mid = new Vector3f(start).add(end).mul(0.5f).add(0f, 1.30f, 0f);
            // This is the horizontal direction across the tether, and it is used for the sideways
            // sway.
            Vector3f side = new Vector3f(end).sub(start).cross(0f, 1f, 0f).normalize();

            java.util.List<Vector3f> path = new java.util.ArrayList<>(segs + 1);
            float[] radii = new float[segs + 1];
            for (int s = 0; s <= segs; s++) {
                float f = s / (float) segs;
                float u = 1 - f;
                Vector3f p = new Vector3f(start).mul(u * u)
                        .add(new Vector3f(mid).mul(2 * u * f))
                        .add(new Vector3f(end).mul(f * f));
                // The sin(f·π) factor is zero at both ends, so the tether sways in the middle
                // while staying attached at the idol and at the book.
                float sway = Mth.sin(time * 0.09f + i * 1.7f - f * 7f) * 0.22f * Mth.sin(f * Mth.PI);
                p.add(new Vector3f(side).mul(sway))
                        .add(0f, Mth.cos(time * 0.07f + i + f * 5f) * 0.08f * Mth.sin(f * Mth.PI), 0f);
                path.add(p);
                radii[s] = Mth.lerp(f, 0.13f, 0.03f);
            }

            // The texture scrolls along the tether over time. Each idol is offset by 0.25 so they
            // do not scroll in step.
            TentacleMesh.tube(pose, vc, path, radii, 6, argb, 0xF000F0,
                    OverlayTexture.NO_OVERLAY, time * 0.02f + i * 0.25f, time * 0.02f + i * 0.25f + 1f);
        }
    }

    private void renderBook(BindingTableBlockEntity be, int tier, boolean charged, float s6beat, float time,
                             float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                             int light, int overlay) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0.75, 0.5);
        // The book swells with the beat, up to +4.5% at its peak.
        float s6swell = s6beat > 0f ? 1f + s6beat * 0.045f : 1f;
        // A gentle bob, lifted a little higher from tier 3.
        poseStack.translate(0, 0.1f + Mth.sin(time * 0.1f) * 0.01f + (tier >= 3 ? 0.08f : 0f), 0);
        // The scale is skipped when there is no swell.
        if (s6swell != 1f) poseStack.scale(s6swell, s6swell, s6swell);

        // Present the angled face to the player, like the vanilla plinth book.
        float rotDelta = BindingTableBlockEntity.wrap(be.rot - be.oRot);
        float rot = be.oRot + rotDelta * partialTick;
        poseStack.mulPose(Axis.YP.rotation(-rot));
        poseStack.mulPose(Axis.ZP.rotationDegrees(80f));

        float flip = Mth.lerp(partialTick, be.oFlip, be.flip);
        // The two page positions are half a cycle apart and mapped to −0.3 to 1.3. Clamping to 0–1
        // then holds each page still at either end for part of the flip.
        float flipA = Mth.frac(flip + 0.25f) * 1.6f - 0.3f;
        float flipB = Mth.frac(flip + 0.75f) * 1.6f - 0.3f;
        float open = Mth.lerp(partialTick, be.oOpen, be.open);
        bookModel.setupAnim(time, Mth.clamp(flipA, 0.0f, 1.0f), Mth.clamp(flipB, 0.0f, 1.0f), open);

        VertexConsumer consumer = BOOK_TEXTURE.buffer(buffers, RenderType::entitySolid);
        // Tinted by tier while charged; uncharged, the spent tint.
        int tint = charged ? BOOK_TINT[Math.min(tier, BOOK_TINT.length - 1)] : SPENT_TINT;
        // The beat blends it toward the throb tint, up to 60%.
        if (charged && s6beat > 0f) {
            // This blend applies only while charged. An uncharged book stays at the spent tint
            // even on the beat.
            tint = net.minecraft.util.FastColor.ARGB32.lerp(s6beat * 0.6f, tint, THROB_TINT);
        }
        // Tier 3+ while charged: it glows fullbright on its own, like the beacon beam.
        bookModel.renderToBuffer(poseStack, consumer, (tier >= 3 && charged) ? 0xF000F0 : light, overlay, tint);
        poseStack.popPose();
    }

    private void renderOrbit(ItemStack stack, int count, float radius, float baseY, float angle,
                             float time, PoseStack poseStack, MultiBufferSource buffers, BindingTableBlockEntity be) {
        for (int i = 0; i < count; i++) {
            // Items are spaced evenly around the circle.
            float a = angle + i * Mth.TWO_PI / count;
            poseStack.pushPose();
            poseStack.translate(0.5 + Mth.cos(a) * radius,
                    baseY + Mth.sin(time * 0.08f + i * 1.7f) * 0.08f,
                    0.5 + Mth.sin(a) * radius);
            poseStack.mulPose(Axis.YP.rotation(time * 0.06f + i));
            poseStack.scale(0.55f, 0.55f, 0.55f);
            itemRenderer.renderStatic(stack, ItemDisplayContext.GROUND, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, be.getLevel(), (int) be.getBlockPos().asLong() + i);
            poseStack.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(BindingTableBlockEntity be) {
        // At tier 7 the box reaches 5 blocks across and 4 more upward, to cover the spires, the
        // crown at about 3.9 blocks and the floating items. Tiers 5 and 6 need 4 across and 3 up
        // for the tethers and veins.
        AABB box = be.getTier() >= 7
                ? new AABB(be.getBlockPos()).inflate(5, 1, 5).expandTowards(0, 4, 0)
                : new AABB(be.getBlockPos()).inflate(be.getTier() >= 5 ? 4 : 2, be.getTier() >= 5 ? 3 : 1, be.getTier() >= 5 ? 4 : 2);
        // The whole point is to see the beam from anywhere.
        return be.getTier() >= 4 ? box.expandTowards(0, 256, 0) : box;
    }

    @Override
    public boolean shouldRenderOffScreen(BindingTableBlockEntity be) {
        // From tier 4 the beam can be in view while the table is not, so off-screen culling is
        // turned off.
        return be.getTier() >= 4;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
