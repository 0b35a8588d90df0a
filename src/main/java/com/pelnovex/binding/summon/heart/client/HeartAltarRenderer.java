/*
 * Draws a heart altar block entity each frame. render works out beat timing, squeeze, throes, tear
 * and glow from the running rite, the idle clock or the tear state, and pushes them into the
 * single HeartMesh. It then draws the mesh's solid, cradle and glow layers and the offerings in
 * the altar's rotated frame. The floor arteries are drawn afterwards in an unrotated frame, and
 * only while the rite runs. Every layer goes through MeshSink adapters: sink uses the block's
 * packed light, and glowSink draws fullbright and recolours channels when Glow.pack() is on.
 */
package com.pelnovex.binding.summon.heart.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.summon.heart.HeartAltarBlockEntity;
import com.pelnovex.binding.summon.heart.HeartRite;
import com.pelnovex.binding.viscera.heart.client.MeshSink;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Renders the altar: the beating heart, its rib cradle with their glow layers, the offerings
 * placed in it, and while the rite runs the glowing arteries on the floor.
 */
public class HeartAltarRenderer implements BlockEntityRenderer<HeartAltarBlockEntity> {

    /**
     * Each id resolves through texture() to binding:textures/entity/heart_altar/<name>.png.
     */
    private static final ResourceLocation HEART = texture("heart");
    private static final ResourceLocation HEART_GLOW = texture("heart_glow");
    private static final ResourceLocation RIB = texture("rib");
    private static final ResourceLocation RIB_GLOW = texture("rib_glow");
    private static final ResourceLocation PULSE = texture("artery_pulse");

    /** Scale of each offered item. */
    private static final float OFFERING_SCALE = 0.36F;
    /** Depth an offering starts falling from. */
    private static final float FALL = -0.7F;
    /** Depth an offering settles at. */
    private static final float RESTING = 0.15F;
    /** Depth offerings sink to as the rite progresses. */
    private static final float SWALLOWED = 0.85F;
    /** Ticks an offering takes to settle. */
    private static final float FALL_TICKS = 12.0F;

    /**
     * One mesh per renderer, shared by every altar it draws, so update must run before each
     * altar's draw calls.
     */
    private final HeartMesh heart = new HeartMesh();
    private final ItemRenderer items;

    public HeartAltarRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/heart_altar/" + name + ".png");
    }

    @Override
    public void render(HeartAltarBlockEntity altar, float partialTicks, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        Level level = altar.getLevel();
        // Continuous clock for spin and idle beats; partialTicks smooths it between game ticks.
        float spin = altar.clientTicks + partialTicks;
        boolean live = altar.isRunning();
        // Rite time is capped at 300 ticks and is 0 when idle, so every HeartRite curve sees a
        // value in 0 to 300.
        float ritual = live ? Math.min(300.0F, altar.getRitualTicks() + partialTicks) : 0.0F;

        // Beat timing comes from the rite while it runs, from the idle clock otherwise.
        float period;
        float sinceBeat;
        float squeeze;
        float throes = 0.0F;
        float tear = 0.0F;
        byte state = altar.tear();
        if (live) {
            period = HeartRite.period(ritual);
            sinceBeat = HeartRite.sinceBeat(ritual);
            squeeze = HeartRite.squeeze(ritual, true);
            throes = HeartRite.throes(ritual);
        } else {
            // Idle beats are quicker with a whole cage: at spin 100 and period 34, sinceBeat is
            // 100 % 34 = 66.
            period = altar.cageWhole() ? 34.0F : 46.0F;
            sinceBeat = spin % Math.round(period);
            squeeze = HeartRite.squeeze(0.0F, false);
        }
        // 1 = tearing, 2 = healing.
        if (state == 1) {
            tear = HeartRite.tearing(altar.tearAge(partialTicks));
            // Tearing overrides the beat with a fixed 40-tick period and a small squeeze, even
            // during a live rite.
            period = 40.0F;
            sinceBeat = spin % period;
            squeeze = 0.04F;
        } else if (state == 2) {
            tear = HeartRite.healing(altar.tearAge(partialTicks));
            squeeze = 0.06F;
        }

        float glow = state != 0
                ? 0.8F // fixed glow while torn or healing
                : HeartRite.glow(ritual, live, altar.cageWhole());

        // Must come before the draw calls below, which read the state set here.
        heart.update(spin, sinceBeat, period, squeeze, throes, tear, glow);

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Translating first makes the yaw turn around the block's centre instead of its corner.
        pose.mulPose(Axis.YP.rotation(altar.yaw(partialTicks)));

        PoseStack.Pose p = pose.last();

        // Solid layers take the world's packed light, while the eyes glow layers below are drawn
        // fullbright.
        heart.drawSolid(sink(buffers.getBuffer(RenderType.entityCutoutNoCull(HEART)), p, packedLight));
        heart.drawCradle(sink(buffers.getBuffer(RenderType.entityCutoutNoCull(RIB)), p, packedLight));

        heart.drawGlow(glowSink(buffers.getBuffer(RenderType.eyes(HEART_GLOW)), p));
        heart.drawCradleGlow(glowSink(buffers.getBuffer(RenderType.eyes(RIB_GLOW)), p));

        // Runs while the rotated pose is still pushed, so offerings turn with the altar.
        offerings(altar, ritual, live, partialTicks, pose, buffers, packedLight, level);

        pose.popPose();

        if (live) {
            // The arteries are not rotated with the altar.
            pose.pushPose();
            pose.translate(0.5, 0.0, 0.5);
            // The arteries use the capped rite time, so their pulse matches the heart's beat.
            ArteryGlow.draw(glowSink(buffers.getBuffer(RenderType.eyes(PULSE)), pose.last()), ritual);
            pose.popPose();
        }
    }

    private void offerings(HeartAltarBlockEntity altar, float ritual, boolean live, float partialTicks,
                           PoseStack pose, MultiBufferSource buffers, int packedLight, Level level) {
        List<ItemStack> fed = altar.getOfferings();
        float[] spot = new float[6];
        for (int i = 0; i < fed.size(); i++) {
            float age = altar.fedAge(i, partialTicks);
            // Smoothstep of the fall: at age 6, t = 0.5 and s = 0.5, so the drop is -0.7 + 0.5 ×
            // 0.85 = -0.275.
            float t = Mth.clamp(age / FALL_TICKS, 0.0F, 1.0F);
            float s = t * t * (3.0F - 2.0F * t);
            float drop = Mth.lerp(s, FALL, RESTING);
            // During a rite the settled depth is pulled further toward 0.85 by the rite's
            // progress.
            if (live) drop = Mth.lerp(HeartRite.progress(ritual), drop, SWALLOWED);

            // The mesh fills spot with six floats; 0 to 2 are the position, and 3 and 5 give the
            // facing used below.
            heart.offeringSpot(i, drop, spot);
            pose.pushPose();
            pose.translate(spot[0], spot[1], spot[2]);
            // Turn the item to face along the spot's direction, then tilt it.
            pose.mulPose(Axis.YP.rotation((float) Mth.atan2(spot[3], spot[5])));
            // The tilt grows with the index, for example 0.65 rad for the third item, and the roll
            // alternates sign, so the items don't line up.
            pose.mulPose(Axis.XP.rotation(0.45F + 0.1F * i));
            pose.mulPose(Axis.ZP.rotation(0.3F * ((i % 2 == 0) ? 1.0F : -1.0F)));
            pose.scale(OFFERING_SCALE, OFFERING_SCALE, OFFERING_SCALE);
            // The index serves as the render seed, so each offering keeps a stable look.
            items.renderStatic(fed.get(i), ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                    pose, buffers, level, i);
            pose.popPose();
        }
    }

    static MeshSink sink(VertexConsumer vc, PoseStack.Pose pose, int packedLight) {
        // The vertex position and normal are transformed by the pose, while the colour, UV and
        // light pass straight through.
        return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /** Fullbright sink; colours are adjusted through {@link Glow} when {@code Glow.pack()} is on. */
    static MeshSink glowSink(VertexConsumer vc, PoseStack.Pose pose) {
        // Without the pack, the vertices are unchanged apart from fullbright light.
        if (!Glow.pack()) return sink(vc, pose, LightTexture.FULL_BRIGHT);
        return (x, y, z, u, v, argb, nx, ny, nz) -> vc.addVertex(pose, x, y, z)
                .setColor(forPack(argb))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    private static int forPack(int argb) {
        // The unsigned shift keeps alpha in 0 to 255; only the colour channels are remapped, so
        // 0xFF808080 keeps alpha 255 and maps 128 on each channel.
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(int c) {
        // The curve works on 0 to 1, and the result is scaled back and masked to eight bits.
        return Math.round(Glow.forPack(c / 255.0F) * 255.0F) & 0xFF;
    }

    @Override
    public AABB getRenderBoundingBox(HeartAltarBlockEntity altar) {
        // Wide enough to cover the arteries on the floor around the altar.
        BlockPos pos = altar.getBlockPos();
        // Reaches 5.2 blocks from the block's centre sideways, past the artery tips at 4.6, and
        // one block above the altar.
        return new AABB(pos).inflate(4.7, 0.0, 4.7).expandTowards(0.0, 1.0, 0.0);
    }
}
