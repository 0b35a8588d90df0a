package com.pelnovex.binding.oldone.dreamer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.oldone.dreamer.DreamerEntity;
import com.pelnovex.binding.oldone.dreamer.DreamerShape;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Draws the dreamer as a procedural mesh, rebuilt every frame from the
 * entity's interpolated state.
 */
public class DreamerRenderer extends EntityRenderer<DreamerEntity> {

    static final ResourceLocation SKIN = tex("tentacle");
    static final ResourceLocation VEINS = tex("tentacle_glow");
    static final ResourceLocation SUCKER = tex("sucker");
    static final ResourceLocation CRUST = tex("barnacle");
    static final ResourceLocation WEED = tex("weed");
    static final ResourceLocation LID = tex("lid");
    static final ResourceLocation EYE = tex("eye");
    static final ResourceLocation IRIS = tex("eye_glow");
    static final ResourceLocation CORD = tex("cord");
    static final ResourceLocation KNOT = tex("knot");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding",
                "textures/entity/dreamer/" + name + ".png");
    }

    // Scratch state reused for every frame.
    private final MassPose pose = new MassPose();

    public DreamerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn.
        this.shadowRadius = 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(DreamerEntity entity) {
        return SKIN;
    }

    /**
     * Each layer of the mesh gets its own buffer, since each has its own
     * texture and render type.
     */
    private static RenderType type(int layer) {
        // Layers 6 and 7 use the eyes type and so draw at full brightness. Any layer number above
        // 8 falls to the knot glow.
        return switch (layer) {
            case 0 -> RenderType.entityCutoutNoCull(SKIN);
            case 1 -> RenderType.entityCutoutNoCull(SUCKER);
            case 2 -> RenderType.entityCutoutNoCull(CRUST);
            case 3 -> RenderType.entityCutoutNoCull(WEED);
            case 4 -> RenderType.entityCutoutNoCull(LID);
            case 5 -> RenderType.entityCutoutNoCull(EYE);
            case 6 -> RenderType.eyes(IRIS);
            case 7 -> RenderType.eyes(VEINS);
            case 8 -> Glow.type(CORD);
            default -> Glow.type(KNOT);
        };
    }

    @Override
    public void render(DreamerEntity d, float yaw, float pt, PoseStack stack,
                       MultiBufferSource buffers, int packedLight) {
        // No centre yet: nothing to draw.
        if (d.centre().equals(BlockPos.ZERO)) {
            return;
        }

        pose.cam = entityRenderDispatcher.camera.getPosition();
        pose.pack = Glow.pack();

        // lightUp runs after shapeOf because it reads the shaped eye positions and the grip and
        // dir values shapeOf fills.
        MassMesh.Mass mass = shapeOf(d, pt, pose);
        lightUp(d.level(), pose, mass);

        // Build and draw every layer of the mesh.
        MassMesh.draw(pose, mass, stack.last(), d.getPosition(pt),
                layer -> buffers.getBuffer(type(layer)));
        super.render(d, yaw, pt, stack, buffers, packedLight);
    }

    /**
     * Interpolates the entity's state for this frame into {@code m}, then
     * shapes the mass and aims the eyes.
     */
    static MassMesh.Mass shapeOf(DreamerEntity d, float pt, MassPose m) {
        BlockPos o = d.centre();
        m.ox = o.getX();
        m.floor = o.getY();
        m.oz = o.getZ();
        m.water = Mth.lerp(pt, d.waterO, d.water);
        m.time = d.time(pt);
        // Period of 120 time units: at time 30 breath is 1.
        m.breath = Math.sin(m.time * 2 * Math.PI / 120.0);
        m.phase = d.phase();
        m.mode = d.mode();
        m.modeAge = d.modeAge(pt);
        m.action = d.action();
        m.actionAge = d.actionAge(pt);

        // Yaw interpolates the shortest way round.
        Vector3f aOld = d.poseAO;
        Vector3f aNew = d.poseA;
        Vector3f bOld = d.poseBO;
        Vector3f bNew = d.poseB;
        m.up = Mth.lerp(pt, aOld.x, aNew.x);
        m.reach = Mth.lerp(pt, aOld.y, aNew.y);
        // The radian delta is wrapped in degrees and converted back. For example, old 3.0 and new
        // -3.0 gives a delta of about 0.28, not -6.0, so pt 0.5 yields about 3.14. The result is
        // not wrapped back into ±π.
        m.yaw = aOld.z + Mth.wrapDegrees((aNew.z - aOld.z) * (180f / (float) Math.PI))
                * ((float) Math.PI / 180f) * pt;
        m.pitch = Mth.lerp(pt, bOld.x, bNew.x);
        m.slump = Mth.lerp(pt, bOld.y, bNew.y);
        m.sink = Mth.lerp(pt, bOld.z, bNew.z);
        m.lid = Mth.lerp(pt, d.lidO, d.lid);

        // A flinch fades over eight ticks, on whichever part was hit.
        int what = d.flinchWhat();
        // At age 4 the flinch is 0.5, and from age 8 it is 0.
        float fl = Math.max(0, 1 - d.flinchAge(pt) / 8f);
        m.flinch = what == 0 ? fl : 0;
        for (int n = 0; n < MassPose.LESSERS; n++) {
            m.lesserRisen[n] = Mth.lerp(pt, d.lesserRiseO[n], d.lesserRise[n]);
            m.lesserSink[n] = Mth.lerp(pt, d.lesserSinkO[n], d.lesserSink[n]);
            m.lesserLid[n] = Mth.lerp(pt, d.lesserLidO[n], d.lesserLid[n]);
            m.lesserFlinch[n] = what == 1 + n ? fl : 0;
        }

        for (int h = 0; h < 2; h++) {
            Vector3f from = d.armPosO[h];
            Vector3f to = d.armPos[h];
            m.grip[h] = new Vec3(
                    Mth.lerp(pt, from.x, to.x),
                    Mth.lerp(pt, from.y, to.y),
                    Mth.lerp(pt, from.z, to.z));
            m.dir[h] = d.armDir(h);
            m.palm[h] = d.armPalm(h);
            Vector3f ap = d.armPose(h);
            m.curl[h] = ap.x;
            m.spread[h] = ap.y;
            // The third component carries an action number and is rounded to an int.
            m.act[h] = Math.round(ap.z);
            m.armFlinch[h] = what == 9 + h ? fl : 0;
        }
        m.cut = d.cutMask();
        m.lastCut = d.lastCut;
        m.cutAge = d.cutAge(pt);
        m.cordBright = d.mode() == 0 ? 1 : 1 - MassMesh.Glow01.smooth(0, 60, d.modeAge(pt));

        // Anger rises with each phase, while listening and in eye states 3
        // and 5, and pulses during action 1.
        float anger = 0.18f + 0.22f * (d.phase() - 1);
        if (d.listening() != null) {
            anger += 0.2f;
        }
        if (d.eye() == 3 || d.eye() == 5) {
            anger += 0.45f;
        }
        if (d.action() == 1) {
            // The pulse adds between 0 and 0.15.
            anger += 0.15f * (0.5f + 0.5f * Mth.sin(d.actionAge(pt) * 0.35f));
        }
        m.anger = Mth.clamp(anger, 0, 1);

        // Gazes are aimed after shaping, from the eye positions the shape
        // gives; with nothing to watch, the eyes wander.
        MassMesh.Mass mass = MassMesh.shape(m);
        Entity gaze = d.gazing();
        Entity heard = d.listening();
        // The gaze is an offset from the eye to the target's eyes, not normalised.
        m.gaze = gaze != null
                ? gaze.getEyePosition(pt).subtract(mass.great.eye)
                : roll(mass.great.look, m.time, 0);
        for (int n = 0; n < MassPose.LESSERS; n++) {
            DreamerShape.Spine s = mass.lesser[n];
            // An absent lesser keeps its previous gaze entry untouched.
            if (s != null) {
                m.lesserGaze[n] = heard != null
                        ? heard.getEyePosition(pt).subtract(s.eye)
                        : roll(s.look, m.time, n + 1);
            }
        }
        return mass;
    }

    // An idle wander around a look direction, in bursts.
    private static Vec3 roll(Vec3 look, double time, int k) {
        // The per-eye offset k keeps the eyes from wandering in step.
        double t = time * 0.035 + k * 0.7;
        // The swing is full while the slow sine is above 0.2, and a quarter otherwise.
        double burst = Math.sin(t * 0.37) > 0.2 ? 1.0 : 0.25;
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // A vertical look has no horizontal side, so world X is used.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        return look
                .add(side.scale(Math.sin(t * 2.3) * 0.45 * burst))
                .add(up.scale(Math.cos(t * 1.7) * 0.25 * burst));
    }

    // Block light sampled around each part, never below a floor value.
    private static void lightUp(Level level, MassPose m, MassMesh.Mass mass) {
        DreamerShape.Spine g = mass.great;

        // The great mass: in front of its eye and beside its body. The eye
        // itself is never darker than 12.
        m.greatLight = light(level, 9, g.eye.add(g.look.scale(3.5)),
                g.point(Math.min(g.wet + 3, g.n - 1)).add(0, 1, 4));
        m.eyeLight = Math.max(12, m.greatLight);

        // Each lesser: in front of its eye.
        for (int n = 0; n < MassPose.LESSERS; n++) {
            DreamerShape.Spine s = mass.lesser[n];
            if (s != null) {
                m.lesserLight[n] = light(level, 8, s.eye.add(s.look.scale(1.5)));
            }
        }

        // Each hand: above its grip and above the spot it reaches toward.
        for (int h = 0; h < 2; h++) {
            m.armLight[h] = light(level, 8,
                    m.grip[h].add(0, 1.5, 0),
                    DreamerShape.spot(m.grip[h], m.dir[h]).add(0, 1, 0));
        }
    }

    /** The brightest block light among the points, no lower than
     *  {@code floor}. */
    static int light(Level level, int floor, Vec3... at) {
        // The floor is the starting value, so only brighter samples raise it.
        int best = floor;
        for (Vec3 v : at) {
            best = Math.max(best, level.getBrightness(LightLayer.BLOCK, BlockPos.containing(v)));
        }
        // The result is capped at 15, even when the floor is higher.
        return Math.min(15, best);
    }

    /**
     * The top of the first collision shape found walking down from
     * {@code from}, never below {@code water}; {@code water} when there is
     * none above it.
     */
    static double groundUnder(Level level, double x, double from, double z, double water) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The walk stops once a block's top, y + 1, is at or below water. For water at 62.5 and
        // from at 70.2, y runs 70 down to 62.
        for (int y = Mth.floor(from); y + 1 > water; y--) {
            at.set(Mth.floor(x), y, Mth.floor(z));
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            if (!shape.isEmpty()) {
                // For example, a bottom slab at y = 62 gives 62.5 and a full block there gives 63.
                // Shapes lower than water are lifted to it.
                return Math.max(water, y + shape.max(Direction.Axis.Y));
            }
        }
        return water;
    }

    @Override
    public boolean shouldRender(DreamerEntity entity, Frustum frustum, double x, double y, double z) {
        // An entity still at the zero centre is skipped before the frustum test.
        return !entity.centre().equals(BlockPos.ZERO) && super.shouldRender(entity, frustum, x, y, z);
    }
}
