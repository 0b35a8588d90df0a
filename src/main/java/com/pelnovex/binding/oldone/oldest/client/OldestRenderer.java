/*
 * Draws the entity each frame. render first skips entities with a negative copy() or a sunk value
 * of 59.5 or more. It then has fill copy entity, tuning and client state into the reused pose
 * field, builds one Frame from it, and emits each layer in ORDER with the stack moved to the body
 * centre. Strikes are drawn after that translate is popped. tearMouth runs the same fill on a
 * fresh Pose with a fixed camera point, so mesh geometry can be turned into world positions
 * without touching the render pose.
 */
package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.oldest.OldestEntity;
import com.pelnovex.binding.oldone.oldest.OldestTuning;
import com.pelnovex.binding.oldone.oldest.RoundTemplate;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders the body: fills one mesh pose from the entity, builds a single Frame from it and
 *  emits every layer in draw order, through Glow for the layers the mesh marks as glowing. */
public class OldestRenderer extends EntityRenderer<OldestEntity> {
    /* One texture per layer texture; type(int) maps layer numbers onto them. */
    static final ResourceLocation BODY       = tex("body");
    static final ResourceLocation STARS      = tex("stars");
    static final ResourceLocation RIM        = tex("rim");
    static final ResourceLocation CORE       = tex("core");
    static final ResourceLocation RAW        = tex("raw");
    static final ResourceLocation EYE        = tex("eye");
    static final ResourceLocation MILK       = tex("milk");
    static final ResourceLocation TEAR       = tex("tear");
    static final ResourceLocation VEIL       = tex("veil");
    static final ResourceLocation BEAM       = tex("beam");
    static final ResourceLocation GREAT      = tex("great_eye");
    static final ResourceLocation GREAT_MILK = tex("great_milk");
    static final ResourceLocation SEAMS      = tex("seams");
    static final ResourceLocation THROAT     = tex("throat");
    static final ResourceLocation GREAT_GLOW = tex("great_glow");
    static final ResourceLocation GLINT      = tex("glint");
    /**
     * Reused on every render call. fill overwrites each field it sets, and only reallocates pipes
     * when its length is not 6. tearMouth builds its own Pose, so it never changes this one.
     */
    private final OldestMesh.Pose pose = new OldestMesh.Pose();

    private static ResourceLocation tex(String name) {
        // For example, tex("great_eye") resolves to binding:textures/entity/oldest/great_eye.png.
        return ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/oldest/" + name + ".png");
    }

    public OldestRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is drawn under the entity.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(OldestEntity entity) {
        // This only names the body texture; each layer picks its own texture through type(int).
        return BODY;
    }

    /** The RenderType for a layer: Glow's type for the self-lit layers, cutout for the solid
     *  shells, translucent for the rest. */
    static RenderType type(int layer) {
        // Any layer number without a case falls to default, which includes layer 11 from ORDER,
        // giving translucent GREAT_MILK. Layers 9 and 16 share Glow.type(BEAM).
        return switch (layer) {
            case 1 -> Glow.type(STARS);
            case 3 -> Glow.type(CORE);
            case 5 -> RenderType.entityCutoutNoCull(EYE);
            case 7 -> RenderType.entityCutoutNoCull(TEAR);
            case 9 -> Glow.type(BEAM);
            case 10 -> RenderType.entityCutoutNoCull(GREAT);
            case 12 -> Glow.type(SEAMS);
            case 13 -> Glow.type(THROAT);
            case 14 -> Glow.type(GREAT_GLOW);
            case 15 -> Glow.type(GLINT);
            case 16 -> Glow.type(BEAM);
            case 0 -> RenderType.entityCutoutNoCull(BODY);
            case 2 -> RenderType.entityTranslucent(RIM);
            case 4 -> RenderType.entityTranslucent(RAW);
            case 6 -> RenderType.entityTranslucent(MILK);
            case 8 -> RenderType.entityTranslucent(VEIL);
            default -> RenderType.entityTranslucent(GREAT_MILK);
        };
    }

    /* Draw order: the cutout layers first, then the translucent and glowing layers over them,
     *  with the beams last. */
    private static final int[] ORDER = {
        0, 5, 7, 10,
        4, 6, 11,
        2, 8, 1, 12, 3, 13, 14, 15,
        9, 16
    };

    @Override
    public void render(OldestEntity o, float yaw, float pt, PoseStack stack, MultiBufferSource buffers, int packedLight) {
        // This is the same negative-copy check that shouldRender makes.
        if (o.copy() < 0) return;
        Vec3 b = o.bodyCentre(pt);
        // Returning here also skips the strikes and super.render, not just the body.
        if (o.sunk(pt) >= 59.5) return;

        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        fill(pose, o, pt, cam);
        // The frame is built once and then shared by every layer emitted below.
        OldestMesh.Frame frame = OldestMesh.frame(pose);

        /* Mesh vertices are relative to the body centre, so move there from the entity's position. */
        double ex = Mth.lerp(pt, o.xOld, o.getX());
        double ey = Mth.lerp(pt, o.yOld, o.getY());
        double ez = Mth.lerp(pt, o.zOld, o.getZ());
        stack.pushPose();
        // For example, an entity interpolated to (100, 64, 200) with its body centre at (100, 80,
        // 200) translates by (0, 16, 0).
        stack.translate(b.x - ex, b.y - ey, b.z - ez);
        // Read after the translate, so both the vertex matrix and the normal transform include the
        // move to the body centre.
        PoseStack.Pose last = stack.last();
        Matrix4f m = last.pose();

        // Glow.pack() as sampled by fill; the same value goes to every glowing vertex this frame.
        boolean pack = pose.pack;
        for (int layer : ORDER) {
            VertexConsumer vc = buffers.getBuffer(type(layer));
            // Whether a layer glows comes from the mesh, not from type(). Glowing vertices go
            // through Glow.vertex and ignore the per-vertex light and normal, while the others get
            // overlay, light and normal written here.
            boolean glow = OldestMesh.glow(layer);
            OldestMesh.emit(frame, layer, (x, y, z, r, g, bl, a, u, v, light, nx, ny, nz) -> {
                if (glow) {
                    Glow.vertex(vc, last, x, y, z, r, g, bl, a, u, v, pack);
                } else {
                    vc.addVertex(m, x, y, z)
                        .setColor(r, g, bl, a)
                        .setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(last, nx, ny, nz);
                }
            });
        }
        // Balances the push above, so OldestStrikes gets the stack at the entity origin and is
        // passed the interpolated entity position instead.
        stack.popPose();

        /* Strikes are drawn after the body translate has been popped. */
        OldestStrikes.render(o, pt, stack, buffers, new Vec3(ex, ey, ez));

        super.render(o, yaw, pt, stack, buffers, packedLight);
    }

    /** The shared animation clock: game time wrapped at 240000 ticks, plus the partial tick. */
    static double clock(OldestEntity o, float pt) {
        // For example, game time 250000 with a partial tick of 0.5 gives 10000.5. The clock drops
        // back by 240000 each time the game time passes a multiple of 240000.
        return o.level().getGameTime() % 240_000L + pt;
    }

    /** Copies the entity's animation state into the mesh's input. Positions, the camera
     *  included, are relative to the body centre. */
    static void fill(OldestMesh.Pose p, OldestEntity o, float pt, Vec3 cam) {
        Vec3 b = o.bodyCentre(pt);
        OldestTuning t = OldestTuning.get();
        p.time = clock(o, pt);
        p.radius = o.radius(pt);
        p.sleep = Mth.lerp(pt, o.sleepShownO, o.sleepShown);
        p.spin = o.spin(pt);
        p.beat = o.beat();
        p.beatAge = o.beatAge(pt);
        p.beatLen = o.beatLength();
        p.mode = o.mode();
        p.modeAge = o.modeAge(pt);
        p.reflex = o.reflex();
        p.reflexAge = o.reflexAge(pt);
        p.reflexArg = o.reflexArg();
        p.twitch = o.twitchSector();
        p.twitchAge = o.twitchAge(pt);
        p.seetheTheta = o.seetheTheta();
        p.seetheAge = o.seetheAge(pt);
        p.raw = o.rawSide();
        p.rawAge = o.rawAge(pt);
        p.rawTicks = t.rawTicks();
        p.choke = o.chokeTear();
        p.chokeAge = o.chokeAge(pt);
        // Reset on every fill so a reused pose keeps no gaze or sweep from an earlier strike.
        // gazeX/Y/Z are written only in the strike 3 branch.
        p.gaze = 0;
        p.gazeEye = -1;
        p.sweep = 0;
        byte strike = o.strike();
        float sa = o.strikeAge(pt);
        if (strike == 3) {
            int end = t.gazeOpen() + t.gazeAim() + t.gazeStare();
            p.gazeEye = o.strikeArg();
            // The gaze ramps from 0 to 1 over gazeOpen ticks and fades over the 16 ticks after
            // end. With open 10, aim 20 and stare 30, end is 60: a strike age of 5 gives 0.5, 30
            // gives 1, 68 gives 0.5, and 76 or more gives 0. Math.max keeps the divisor at least 1
            // when gazeOpen is 0.
            p.gaze = Mth.clamp(sa / Math.max(1.0F, t.gazeOpen()), 0.0F, 1.0F)
                * (1.0F - Mth.clamp((sa - end) / 16f, 0.0F, 1.0F));
            Vec3 g = o.gazeAt();
            p.gazeX = g.x - b.x;
            p.gazeY = g.y - b.y;
            p.gazeZ = g.z - b.z;
        } else if (strike == 2) {
            int end = t.sweepTell() + t.sweepTime();
            // Same shape as the gaze: a ramp over sweepTell ticks, then a 10-tick fade once the
            // strike age passes sweepTell plus sweepTime.
            p.sweep = Mth.clamp(sa / Math.max(1.0F, t.sweepTell()), 0.0F, 1.0F)
                * (1.0F - Mth.clamp((sa - end) / 10f, 0.0F, 1.0F));
        }
        p.flinchTell = t.flinchTell();
        p.startTell = t.startTell();
        p.wordTell = t.wordTell();

        // Each hit becomes {x, y, z, age}, with age in partial ticks. Hit at 1000, now 1004 and pt
        // 0.25 gives 4.25. An empty hit list gives a zero-length array.
        float[][] hits = new float[o.hits.size()][];
        long now = o.level().getGameTime();
        for (int i = 0; i < hits.length; i++) {
            OldestEntity.Hit h = o.hits.get(i);
            hits[i] = new float[] { h.x(), h.y(), h.z(), now - h.at() + pt };
        }
        p.hits = hits;
        p.pack = Glow.pack();
        p.camX = cam.x - b.x;
        p.camY = cam.y - b.y;
        p.camZ = cam.z - b.z;

        p.turnTell = t.turnTell();
        p.turnRoll = t.turnRoll();
        p.keys = o.keysMask();
        p.silent = OldestClient.silent(o);
        if (p.pipes.length != 6) p.pipes = new float[6][4];
        /* Pipe tops relative to the body centre, each with its current chant level. */
        Vec3 c = o.centre();
        for (int i = 0; i < 6; i++) {
            // The block corner under the centre plus the template offset, with 0.5 added to reach
            // the block middle. For example, c.x 10.7, an offset of 3 and b.x 12 give 10 + 3 + 0.5
            // - 12 = 1.5. Height adds 1 to reach the top face of the top block.
            p.pipes[i][0] = (float) (Math.floor(c.x) + RoundTemplate.PIPE[i][0] + 0.5 - b.x);
            p.pipes[i][1] = (float) (Math.floor(c.y) + RoundTemplate.PIPE_TOP[i] + 1.0 - b.y);
            p.pipes[i][2] = (float) (Math.floor(c.z) + RoundTemplate.PIPE[i][1] + 0.5 - b.z);
            p.pipes[i][3] = ChantClient.level(i, pt);
        }
        /* Fixed light levels for the body, the eyes and the veil. */
        p.bodyLight = LightTexture.pack(11, 0);
        p.eyeLight = LightTexture.pack(14, 0);
        p.veilLight = LightTexture.pack(12, 0);
    }

    /** World position of a tear's mouth at parameter u along it. */
    static Vec3 tearMouth(OldestEntity o, int tear, float pt, float u) {
        // Filled separately so the renderer's pose field is left untouched. The camera passed in
        // is a fixed point 20 up and 60 along z from the body centre, and OldestMesh.point is used
        // in place of frame.
        OldestMesh.Pose p = new OldestMesh.Pose();
        fill(p, o, pt, o.bodyCentre(pt).add(0, 20, 60));
        OldestMesh.Frame f = OldestMesh.point(p);
        double[] m = OldestMesh.tearMouth(f, tear, u);
        // The mesh gives an offset from the body centre, so adding that centre back yields a world
        // position.
        return o.bodyCentre(pt).add(m[0], m[1], m[2]);
    }

    @Override
    public boolean shouldRender(OldestEntity entity, Frustum frustum, double x, double y, double z) {
        // Entities with a negative copy() are rejected before the frustum test runs.
        if (entity.copy() < 0) return false;
        return super.shouldRender(entity, frustum, x, y, z);
    }
}
