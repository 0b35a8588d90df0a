/*
 * Draws the worm as a textured tube that follows a path built from the head position, the look
 * direction and the stored trail. It also draws a revolved mouth with pyramid teeth at the head
 * end, and raises shaded grids of block faces where the head or the body passes through a wall.
 * render samples the path into entity-relative spine rings and builds one rotation frame from the
 * first two rings. The tube and the mouth are drawn inside that frame, while the bulges are drawn
 * in world space offset by the entity position. The static QUAD_RANDOM is reseeded before every
 * model query, so each block face returns the same quads on every frame.
 */
package com.pelnovex.binding.viscera.crawlers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnovex.binding.client.TentacleMesh;
import com.pelnovex.binding.viscera.crawlers.GutwormEntity;
import com.pelnovex.binding.viscera.crawlers.WormTrail;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the gutworm as a tube along its trail with a toothed mouth, and
 * bulges the faces of the blocks it moves through.
 */
public class GutwormRenderer extends EntityRenderer<GutwormEntity> {

    /**
     * Used for the body band, the mouth parts and getTextureLocation.
     */
    private static final ResourceLocation SKIN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutworm.png");
    /**
     * Drawn translucent over a tube 1.2% wider than the skin tube.
     */
    private static final ResourceLocation SHEEN =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutworm_sheen.png");

    /** Body UV band is v 0..0.75. */
    private static final float BODY_V = 0.75F;
    /**
     * UV boxes as {u min, v min, u max, v max}, read by revolve and cone; the mouth boxes sit in
     * the v range 0.75..1, below the body band.
     */
    private static final float[] DISC = {0.0F, 0.75F, 1.0F, 0.828125F};
    private static final float[] FUNNEL = {0.0F, 0.828125F, 1.0F, 0.9375F};
    private static final float[] FANG = {0.0F, 0.9375F, 0.25F, 1.0F};
    private static final float[] TOOTH = {0.25F, 0.9375F, 0.5F, 1.0F};

    /**
     * RINGS is the number of samples along the body, SIDES the segments around the tube, ROUND the
     * segments around each mouth ring.
     */
    private static final int RINGS = 40;
    private static final int SIDES = 12;
    private static final int ROUND = 16;
    /** Distance of the second path point behind the head. */
    private static final float NECK = 0.22F;
    /**
     * The radius eases from HEAD_R at the head to BODY_R after 0.3 blocks of path.
     */
    private static final float HEAD_R = 0.2F;
    private static final float BODY_R = 0.22F;
    /**
     * Period along the body of the knuckle swellings, in blocks; also passed as the footprint
     * width of the head bulge.
     */
    private static final float HAUSTRA = 0.36F;
    /**
     * Fractional radius increase at each knuckle peak.
     */
    private static final float SWELL = 0.12F;
    /** Teeth around the mouth disc. */
    private static final int DISC_TEETH = 14;
    /** Grid spacing of the wall bulge, in blocks. */
    private static final float BULGE_STEP = 0.2F;

    /**
     * Reseeded to 42 before each getQuads call, so a face keeps the same sprite from frame to
     * frame.
     */
    private static final RandomSource QUAD_RANDOM = RandomSource.create();

    public GutwormRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.3F;
    }

    /** Only crawling worms cast a shadow. */
    @Override
    protected float getShadowRadius(GutwormEntity entity) {
        return entity.phase() == GutwormEntity.Phase.CRAWLING ? this.shadowRadius : 0.0F;
    }

    @Override
    public void render(GutwormEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Level level = entity.level();
        float age = entity.tickCount + partialTick;
        // Death fraction ramps from 0 to 1 over 20 ticks; for example, deathTime 10 and
        // partialTick 0.5 give 10.5 / 20 = 0.525.
        float death = entity.deathTime > 0
                ? Math.min(1.0F, (entity.deathTime + partialTick) / 20.0F) : 0.0F;
        GutwormEntity.Phase phase = entity.phase();

        // Body spine, sampled along the trail and expressed relative to the
        // entity position.
        Vec3 origin = entity.getPosition(partialTick);
        Vec3 head = entity.spine(partialTick);
        Vec3 facing = entity.getViewVector(partialTick);
        List<Vec3> path = bodyPath(entity.trail, head, facing);

        // The wriggle amplitude goes to zero as the death fraction reaches 1.
        float wriggle = (phase == GutwormEntity.Phase.CRAWLING ? 0.07F : 0.045F) * (1.0F - death);
        List<Vector3f> spine = new ArrayList<>(RINGS);
        float[] radii = new float[RINGS];
        int light = 0;
        for (int i = 0; i < RINGS; i++) {
            // The body covers 2.8 blocks of path.
            float s = i / (float) (RINGS - 1) * 2.8F;
            Vec3 place = sample(path, s);
            // The tangent spans 0.1 blocks, clamped at the ends of the 0..2.8 range; the side
            // vector crosses it with world up, or with +x when the tangent is near vertical.
            Vec3 ahead = sample(path, Math.min(2.8F, s + 0.05F));
            Vec3 behind = sample(path, Math.max(0.0F, s - 0.05F));
            Vec3 tangent = ahead.subtract(behind);
            Vec3 side = tangent.cross(new Vec3(0.0, 1.0, 0.0));
            if (side.lengthSqr() < 1.0E-6) side = tangent.cross(new Vec3(1.0, 0.0, 0.0));
            // Sideways wriggle, faded in away from the head.
            float snake = wriggle * smooth(0.25F, 0.9F, s) * Mth.sin(age * 0.32F - s * 3.2F);
            place = place.add(side.normalize().scale(snake));
            spine.add(new Vector3f((float) (place.x - origin.x),
                    (float) (place.y - origin.y), (float) (place.z - origin.z)));
            // Dying shrinks the body by up to 30%.
            radii[i] = radius(s, age) * (1.0F - 0.3F * death);
            // Light is sampled at rings 0, 5, ..., 35 and at the head, keeping the brightest block
            // and sky values, so a body partly inside a wall is not drawn dark.
            if (i % 5 == 0) light = brighter(light, LevelRenderer.getLightColor(level, BlockPos.containing(place)));
        }
        light = brighter(light, LevelRenderer.getLightColor(level, BlockPos.containing(head)));
        // Sets the red hurt tint while the entity is hurt or dying.
        int overlay = OverlayTexture.pack(0.0F, entity.hurtTime > 0 || entity.deathTime > 0);

        // One frame for the whole body: local y runs down the body, local x is
        // turned toward up.
        Vector3f rearAxis = new Vector3f(spine.get(0)).sub(spine.get(1)).normalize();
        Vector3f forward = new Vector3f(rearAxis).negate();
        // Removes from world up its component along forward, leaving the part of up perpendicular
        // to the body.
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).sub(new Vector3f(forward).mul(forward.y));
        // When the body is nearly vertical, a horizontal vector opposite the view direction is
        // used instead, with +x as the last fallback.
        if (up.lengthSquared() < 0.01F) {
            Vec3 screenUp = new Vec3(-facing.x, 0.0, -facing.z);
            up.set((float) screenUp.x, 0.0F, (float) screenUp.z).sub(new Vector3f(forward).mul(forward.dot(up)));
        }
        if (up.lengthSquared() < 1.0E-6F) up.set(1.0F, 0.0F, 0.0F);
        up.normalize();
        // upright turns local +y onto forward; roll is the signed angle around forward from the
        // rotated local +x to up, so frame also turns local +x toward up.
        Quaternionf upright = new Quaternionf().rotateTo(new Vector3f(0, 1, 0), forward);
        Vector3f levelRight = upright.transform(new Vector3f(1, 0, 0));
        float roll = (float) Math.atan2(new Vector3f(levelRight).cross(up).dot(forward), levelRight.dot(up));
        Quaternionf frame = new Quaternionf().rotationAxis(roll, forward).mul(upright);
        Quaternionf inverse = new Quaternionf(frame).conjugate();
        // Mesh points are taken relative to ring 0 and rotated back into the frame, so the head
        // ring lies at the frame origin, where the mouth is drawn.
        Vector3f rear = new Vector3f(spine.get(0));
        List<Vector3f> mesh = new ArrayList<>(RINGS);
        for (Vector3f point : spine) mesh.add(inverse.transform(new Vector3f(point).sub(rear)));

        // The translate and rotate are undone by popPose before the bulges, which use
        // entity-relative world coordinates instead.
        pose.pushPose();
        pose.translate(rear.x, rear.y, rear.z); pose.mulPose(frame);
        PoseStack.Pose last = pose.last();

        VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN));
        // The body uses only the 0..BODY_V band of the skin; the sheen tube passes the full 0..1
        // range.
        TentacleMesh.tube(last, skin, mesh, radii,
                SIDES, 0xFFFFFFFF, light, overlay, 0.0F, BODY_V);
        // The mouth is sized from the head ring's radius and drawn in the same frame and buffer as
        // the body.
        mouth(last, skin, radii[0],
                mouthOpen(entity, phase, age, partialTick, death), age, light, overlay);
        float[] sheenRadii = new float[RINGS];
        for (int i = 0; i < RINGS; i++) sheenRadii[i] = radii[i] * 1.012F;
        TentacleMesh.tube(last, buffers.getBuffer(RenderType.entityTranslucent(SHEEN)), mesh,
                sheenRadii, SIDES, 0xFFFFFFFF, light, overlay, 0.0F, 1.0F);
        pose.popPose();

        // The bulges sample block textures, so they need the block atlas rather than the worm
        // skin.
        VertexConsumer world = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        // Bulge the wall the head is pressing out of.
        BlockPos inHead = BlockPos.containing(head);
        // A head bulge is drawn only when the head cell is swimmable and openFace finds a face to
        // push through; it returns null otherwise.
        if (GutwormEntity.swimmable(level, inHead)) {
            Direction headFace = GutwormEntity.openFace(level, inHead);
            if (headFace != null) {
                Vec3 outward = new Vec3(headFace.getStepX(), headFace.getStepY(), headFace.getStepZ());
                // depth is the distance from the head to the open face plane; a head 0.3 blocks
                // past the cell centre toward that face gives depth 0.2, and head + outward *
                // depth is the head projected onto the face.
                double depth = 0.5 - outward.dot(head.subtract(Vec3.atCenterOf(inHead)));
                // Full strength for depth ≤ 0.5, none for depth ≥ 1.15; depth 0.9 gives 0.25 /
                // 0.65 ≈ 0.38. The sine pulse scales the result between 0.56 and 1.0.
                float pressHead = HEAD_R * Mth.clamp((float) (1.15 - depth) / 0.65F, 0.0F, 1.0F)
                        * (0.78F + 0.22F * Mth.sin(age * 0.45F));
                // Very small presses are skipped, which saves the grid scan in bulge.
                if (pressHead > 0.005F) {
                    bulge(pose, world, level, origin, head.add(outward.scale(depth)), headFace,
                            pressHead, HAUSTRA);
                }
            }
        }

        // Where the body crosses from a solid cell into an open one, bulge the
        // shared face at the crossing point. The first rings are left to the head.
        for (int i = 3; i < RINGS - 1; i++) {
            Vector3f a = spine.get(i), c = spine.get(i + 1);
            Vec3 wa = origin.add(a.x, a.y, a.z), wb = origin.add(c.x, c.y, c.z);
            BlockPos ca = BlockPos.containing(wa), cb = BlockPos.containing(wb);
            // Only ring pairs in two cells that share a face can mark a crossing.
            if (ca.equals(cb) || ca.distManhattan(cb) != 1) continue;
            boolean ba = GutwormEntity.swimmable(level, ca), bb = GutwormEntity.swimmable(level, cb);
            // Exactly one of the two cells must be swimmable; that one is treated as the solid
            // side, and the other must also pass open.
            if (ba == bb) continue;
            BlockPos solid = ba ? ca : cb, air = ba ? cb : ca;
            if (!GutwormEntity.open(level, air)) continue;
            // The face points from the solid cell into the open one, which is the side that bulge
            // raises.
            Direction face = Direction.fromDelta(air.getX() - solid.getX(),
                    air.getY() - solid.getY(), air.getZ() - solid.getZ());
            if (face == null) continue;
            Vec3 outward = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            // plane is the coordinate of the shared face along outward; da and db are the signed
            // distances of the two rings from it.
            double plane = outward.dot(Vec3.atCenterOf(solid)) + 0.5;
            double da = outward.dot(wa) - plane, db = outward.dot(wb) - plane;
            // The crossing is interpolated from the signed distances; for example, da = -0.1 and
            // db = 0.3 give a factor of 0.1 / 0.4 = 0.25.
            Vec3 center = wa.add(wb.subtract(wa).scale(Mth.clamp(da / (da - db), 0.0, 1.0)));
            // Body crossings use a fixed small height that fades out with death, over a narrower
            // footprint than the head bulge.
            bulge(pose, world, level, origin, center, face, 0.075F * (1.0F - death), 0.3F);
        }
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    // --- geometry ---

    private static List<Vec3> bodyPath(WormTrail trail, Vec3 head, Vec3 look) {
        // The path runs head, neck point, trail from its last index to its first, then one
        // extension point.
        List<Vec3> path = new ArrayList<>(trail.size() + 3);
        path.add(head);
        path.add(head.subtract(look.scale(NECK)));
        // Newest trail points that are still close to the head are skipped.
        boolean passedNeck = false;
        for (int i = trail.size() - 1; i >= 0; i--) {
            Vec3 p = trail.get(i);
            // About 0.3 blocks squared; once one point is farther than this, every later point is
            // kept even if it lies close to the head.
            if (!passedNeck && p.distanceToSqr(head) < 0.08999999928474427) continue;
            passedNeck = true; path.add(p);
        }
        // Extend past the last point so the body never runs out of path.
        Vec3 last = path.get(path.size() - 1);
        Vec3 prev = path.get(path.size() - 2);
        Vec3 tailward = last.subtract(prev).normalize();
        // Adding 2.8 blocks, the full body length, means sample always finds a segment that
        // reaches s = 2.8.
        path.add(last.add(tailward.scale(2.8F)));
        return path;
    }

    /**
     * Walks the segments, adding up their lengths until it reaches the one that contains s, then
     * evaluates a Catmull-Rom spline between its ends. The neighbour points are clamped at the
     * path ends. w = 0 returns a exactly and w = 1 returns b.
     */
    private static Vec3 sample(List<Vec3> path, float s) {
        int n = path.size();
        float travelled = 0.0F;
        for (int i = 0; i < n - 1; i++) {
            Vec3 a = path.get(i), b = path.get(i + 1);
            float len = (float) a.distanceTo(b);
            // When s lies past the end, the last segment is used with w clamped to 1, which yields
            // the final point.
            if (travelled + len >= s || i == n - 2) {
                float w = len < 1.0E-5F ? 0.0F : Mth.clamp((s - travelled) / len, 0.0F, 1.0F);
                Vec3 p0 = path.get(Math.max(0, i - 1)), p3 = path.get(Math.min(n - 1, i + 2));
                float w2 = w * w, w3 = w2 * w;
                return p0.scale(-0.5 * w3 + w2 - 0.5 * w)
                        .add(a.scale(1.5 * w3 - 2.5 * w2 + 1.0))
                        .add(b.scale(-1.5 * w3 + 2.0 * w2 + 0.5 * w))
                        .add(p3.scale(0.5 * w3 - 0.5 * w2));
            }
            travelled += len;
        }
        // Reached only for paths with fewer than two points, and bodyPath always builds at least
        // three.
        return path.get(n - 1);
    }

    /**
     * At s = 0 this gives HEAD_R = 0.2. Near the tail the -0.205 taper brings 0.22 down to about
     * 0.015, and peristalsis varies that by ±10%; the knuckles only act between about s = 0.25 and
     * 2.3.
     */
    private static float radius(float s, float age) {
        float r = Mth.lerp(smooth(0.0F, 0.3F, s), HEAD_R, BODY_R);
        r += -0.205F * smooth(1.8F, 2.8F, s);
        // The cosine peaks at s = 0.3 + k * HAUSTRA, giving a swelling every 0.36 blocks.
        float knuckle = (0.5F + 0.5F * Mth.cos(Mth.TWO_PI * (s - 0.3F) / HAUSTRA)) * smooth(0.25F, 0.5F, s)
                * (1.0F - smooth(1.5999999F, 2.3F, s));
        r *= 1.0F + SWELL * knuckle;
        float peristalsis = smooth(0.3F, 0.6F, s)
                * Mth.sin(age * 0.28F - s * 5.5F);
        return r * (1.0F + 0.1F * peristalsis);
    }

    /**
     * Cubic smoothstep: 0 at or below edge0, 1 at or above edge1; the two edges must differ.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Per-channel maximum of two packed light values. */
    private static int brighter(int lhs, int rhs) {
        // LightTexture keeps block and sky light as separate fields, so each field is maximised on
        // its own.
        return LightTexture.pack(
                Math.max(LightTexture.block(lhs), LightTexture.block(rhs)),
                Math.max(LightTexture.sky(lhs), LightTexture.sky(rhs)));
    }

    /**
     * Returns the mouth opening, roughly 0..1.2; a dying worm always gets 1.
     */
    private static float mouthOpen(GutwormEntity entity, GutwormEntity.Phase phase,
                                   float age, float partialTick, float death) {
        if (death > 0.0F) return 1.0F;
        float base = switch (phase) {
            case CRAWLING -> entity.isAggressive() ? 0.6F : 0.3F + 0.1F * Mth.sin(age * 0.15F);
            case EMERGING -> 0.85F;
            case REARED -> 0.55F + 0.15F * Mth.sin(age * 0.3F);
            default -> 0.2F;
        };
        if (entity.biteAnim > 0) {
            // t grows as biteAnim counts down. For the first 35% the mouth opens from base up to
            // 1.2, then it shuts to 0 and eases back to base by t = 1.
            float t = (8 - entity.biteAnim + partialTick) / 8.0F;
            base = t < 0.35F ? Mth.lerp(t / 0.35F, base, 1.2F) : Mth.lerp((t - 0.35F) / 0.65F, 0.0F, base);
        }
        return base;
    }

    // --- mouth ---

    private static void mouth(PoseStack.Pose last, VertexConsumer vc, float mouthR, float open,
                              float age, int light, int overlay) {
        // open0 may exceed 1 and widens the radii; openClamp is capped at 1 because it drives the
        // depth interpolations.
        float open0 = Mth.clamp(open, 0.0F, 1.2F);
        float openClamp = Math.min(1.0F, open0);

        // Rim disc around the mouth.
        float[] da = {-0.03F, 0.01F, 0.035F, 0.05F, 0.05F};
        // The profile runs from slightly behind the mouth to slightly in front of it, since
        // positive a maps to local -y, ahead of the head. The last rim radius and depth equal the
        // first funnel ones, so the rim and the funnel meet without a gap.
        float[] dr = {mouthR * 0.96F, mouthR * 1.04F, mouthR * (1.10F + 0.06F * open0),
                mouthR * (1.0F + 0.12F * open0), mouthR * (0.62F + 0.26F * open0)};
        revolve(last, vc, da, dr, ROUND, DISC, light, overlay);

        // Inner funnel.
        float mouthFrac = openClamp;
        // The funnel sinks to a depth of 0.12 inside the body and closes to radius 0.
        float[] fa = {0.05F, Mth.lerp(mouthFrac, 0.045F, 0.03F), Mth.lerp(mouthFrac, 0.03F, 0.0F),
                -0.04F, -0.09F, -0.12F};
        float[] fr = {mouthR * (0.62F + 0.26F * open0), mouthR * (0.46F + 0.26F * open0),
                mouthR * (0.30F + 0.20F * open0), mouthR * (0.14F + 0.10F * open0), mouthR * 0.05F, 0.0F};
        revolve(last, vc, fa, fr, ROUND, FUNNEL, light, overlay);

        // Small teeth around the rim, angled inward.
        for (int i = 0; i < DISC_TEETH; i++) {
            // The half step offsets the rim teeth from the mesh seam at angle 0.
            float angle = (i + 0.5F) / DISC_TEETH * Mth.TWO_PI;
            float ca = Mth.cos(angle), sa = Mth.sin(angle);
            org.joml.Vector3f center = new org.joml.Vector3f(
                    ca * dr[3] * 0.92F, -da[3], sa * dr[3] * 0.92F);
            org.joml.Vector3f axis = new org.joml.Vector3f(
                    -ca * 0.85F, -0.50F, -sa * 0.85F).normalize();
            // The lengths cycle through 0.035, 0.041 and 0.047 with i % 3.
            cone(last, vc, center, axis, 0.035F + 0.006F * (i % 3), 0.015F,
                    TOOTH, light, overlay);
        }

        // Two rings of fangs inside the funnel.
        for (int ring = 0; ring < 2; ring++) {
            // The fangs stand on funnel profile points 1 and 2, with 9 teeth in the outer ring and
            // 7 in the inner.
            int teeth = ring == 0 ? 9 : 7, base = ring == 0 ? 1 : 2;
            // As the mouth opens, the fangs point more forward and less inward.
            float inward = Mth.lerp(mouthFrac, 0.85F, 0.30F), forward = Mth.lerp(mouthFrac, 0.55F, 1.0F);
            float baseWidth = ring == 0 ? 0.030F : 0.022F;
            for (int i = 0; i < teeth; i++) {
                // Because 5 ≡ 1 mod 4, (i * 5) % 4 cycles 0..3, giving length factors 0.85, 0.95,
                // 1.05 and 1.15.
                float length = (ring == 0 ? 0.10F : 0.065F) * (0.8F + 0.25F * open0) *
                        (0.85F + 0.10F * ((i * 5) % 4));
                // The inner ring is offset by half a step, and a slow sine makes each tooth sway
                // by up to 0.02 radians.
                float angle = (i + (ring == 0 ? 0.0F : 0.5F)) / teeth * Mth.TWO_PI +
                        Mth.sin(age * 0.07F + i) * 0.02F;
                float ca = Mth.cos(angle), sa = Mth.sin(angle);
                org.joml.Vector3f center = new org.joml.Vector3f(
                        ca * fr[base] * 0.95F, -fa[base], sa * fr[base] * 0.95F);
                org.joml.Vector3f axis = new org.joml.Vector3f(
                        -ca * inward, -forward, -sa * inward).normalize();
                cone(last, vc, center, axis, length, baseWidth, ring == 0 ? FANG : TOOTH, light, overlay);
            }
        }
    }

    /**
     * Sweeps the profile (depth a[j], radius r[j]) around local y as quads. Each normal comes from
     * the profile tangent, found by central differences; a zero-length tangent falls back to an
     * axial normal.
     */
    private static void revolve(PoseStack.Pose last, VertexConsumer vc, float[] a, float[] r,
                                int round, float[] box, int light, int overlay) {
        int n = a.length;
        float[] nx = new float[n], ny = new float[n];
        for (int j = 0; j < n; j++) {
            int j0 = Math.max(0, j - 1), j1 = Math.min(n - 1, j + 1);
            float da = a[j1] - a[j0], dr = r[j1] - r[j0];
            float len = Mth.sqrt(da * da + dr * dr);
            nx[j] = len < 1.0E-6F ? 1.0F : -dr / len;
            ny[j] = len < 1.0E-6F ? 0.0F : da / len;
        }
        for (int j = 0; j < n - 1; j++) {
            // v moves along the profile index within the box and u moves around the circle, so a
            // box maps once onto the whole surface.
            float v0 = Mth.lerp(j / (float) (n - 1), box[1], box[3]);
            float v1 = Mth.lerp((j + 1) / (float) (n - 1), box[1], box[3]);
            for (int i = 0; i < round; i++) {
                float t0 = i / (float) round * Mth.TWO_PI, t1 = (i + 1) / (float) round * Mth.TWO_PI;
                float u0 = Mth.lerp(i / (float) round, box[0], box[2]);
                float u1 = Mth.lerp((i + 1) / (float) round, box[0], box[2]);
                ring(last, vc, a[j], r[j], nx[j], ny[j], t0, u0, v0, light, overlay);
                ring(last, vc, a[j], r[j], nx[j], ny[j], t1, u1, v0, light, overlay);
                ring(last, vc, a[j + 1], r[j + 1], nx[j + 1], ny[j + 1], t1, u1, v1, light, overlay);
                ring(last, vc, a[j + 1], r[j + 1], nx[j + 1], ny[j + 1], t0, u0, v1, light, overlay);
            }
        }
    }

    private static void ring(PoseStack.Pose last, VertexConsumer vc, float a, float r,
                             float nx, float ny, float t, float u, float v, int light, int overlay) {
        float ct = Mth.cos(t), st = Mth.sin(t);
        // The depth is negated into local y to match the frame, where +y runs down the body.
        vc.addVertex(last, ct * r, -a, st * r).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(overlay).setLight(light).setNormal(last, ct * ny, -nx, st * ny);
    }

    /** A four-sided pyramid. */
    private static void cone(PoseStack.Pose last, VertexConsumer vc, org.joml.Vector3f base,
                             org.joml.Vector3f axis, float length, float baseRadius,
                             float[] box, int light, int overlay) {
        // The tooth's cross-section axes come from axis × world up, with a fallback to +x when the
        // axis is vertical.
        org.joml.Vector3f right = new org.joml.Vector3f(axis).cross(0.0F, 1.0F, 0.0F);
        if (right.lengthSquared() < 1.0E-6F) right.set(1.0F, 0.0F, 0.0F);
        right.normalize();
        org.joml.Vector3f up = new org.joml.Vector3f(axis).cross(right).normalize();
        // Two bands: from the base square, to a square 0.7 as wide at half length, to the tip
        // point.
        float[] along = {0.0F, 0.5F, 1.0F};
        float[] size = {baseRadius, baseRadius * 0.7F, 0.0F};
        for (int ring = 0; ring < 2; ring++) {
            float v0 = Mth.lerp(ring / 2.0F, box[1], box[3]);
            float v1 = Mth.lerp((ring + 1) / 2.0F, box[1], box[3]);
            for (int side = 0; side < 4; side++) {
                // Four vertices at quarter turns give a square cross-section, so each band has
                // four quads.
                float t0 = side * Mth.HALF_PI, t1 = (side + 1) * Mth.HALF_PI;
                float u0 = Mth.lerp(side / 4.0F, box[0], box[2]);
                float u1 = Mth.lerp((side + 1) / 4.0F, box[0], box[2]);
                toothVertex(last, vc, base, axis, right, up, along[ring] * length, size[ring],
                        t0, u0, v0, light, overlay);
                toothVertex(last, vc, base, axis, right, up, along[ring] * length, size[ring],
                        t1, u1, v0, light, overlay);
                toothVertex(last, vc, base, axis, right, up, along[ring + 1] * length, size[ring + 1],
                        t1, u1, v1, light, overlay);
                toothVertex(last, vc, base, axis, right, up, along[ring + 1] * length, size[ring + 1],
                        t0, u0, v1, light, overlay);
            }
        }
    }

    private static void toothVertex(PoseStack.Pose last, VertexConsumer vc, org.joml.Vector3f base,
                                    org.joml.Vector3f axis, org.joml.Vector3f right,
                                    org.joml.Vector3f up, float along, float size, float angle,
                                    float u, float v, int light, int overlay) {
        float ca = Mth.cos(angle), sa = Mth.sin(angle);
        float ox = right.x * ca + up.x * sa, oy = right.y * ca + up.y * sa,
                oz = right.z * ca + up.z * sa;
        // The normal is tilted toward the tooth axis by 0.3, so the faces shade as sloping toward
        // the tip.
        org.joml.Vector3f radial = new org.joml.Vector3f(ox + axis.x * 0.3F,
                oy + axis.y * 0.3F, oz + axis.z * 0.3F).normalize();
        vc.addVertex(last, base.x + axis.x * along + ox * size,
                        base.y + axis.y * along + oy * size, base.z + axis.z * along + oz * size)
                .setColor(0xFFFFFFFF).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(last, radial.x, radial.y, radial.z);
    }

    /**
     * Pushes the {@code face} side of the solid blocks around a contact point out
     * by {@code h} blocks over a Gaussian footprint of width {@code sigma}. Drawn
     * in world space relative to {@code origin}.
     */
    private static void bulge(PoseStack pose, VertexConsumer vc, Level level, Vec3 origin,
                              Vec3 contact, Direction face, float h, float sigma) {
        // p and q are the two axes in the face plane: X gives (Z, Y), Y gives (X, Z) and Z gives
        // (X, Y).
        Direction.Axis n = face.getAxis();
        Direction.Axis p = n == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        Direction.Axis q = n == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
        int sign = face.getAxisDirection().getStep();
        double plane = contact.get(n), cp = contact.get(p), cq = contact.get(q);
        // At 2.4 sigma the Gaussian has fallen to about 0.003, so the grid stops there.
        float reach = sigma * 2.4F;

        // The grid is aligned to world multiples of BULGE_STEP; 0.2 divides one block into five,
        // so no cell straddles two blocks.
        int p0 = Mth.floor((cp - reach) / BULGE_STEP), p1 = Mth.ceil((cp + reach) / BULGE_STEP);
        int q0 = Mth.floor((cq - reach) / BULGE_STEP), q1 = Mth.ceil((cq + reach) / BULGE_STEP);
        int np = p1 - p0, nq = q1 - q0;
        boolean[][] fillet = new boolean[np][nq];
        for (int i = 0; i < np; i++) for (int j = 0; j < nq; j++) {
            // A cell is raised only with a full block behind it and open space in front.
            Vec3 cell = point(n, p, q, plane, (p0 + i + 0.5) * BULGE_STEP, (q0 + j + 0.5) * BULGE_STEP);
            // Sampling half a block to either side of the face plane finds the block behind and
            // the space in front.
            BlockPos behind = BlockPos.containing(cell.relative(face, -0.5));
            BlockPos front = BlockPos.containing(cell.relative(face, +0.5));
            fillet[i][j] = level.getBlockState(behind).isCollisionShapeFullBlock(level, behind)
                    && GutwormEntity.open(level, front);
        }

        PoseStack.Pose last = pose.last();
        // Unraised vertices sit this far behind the face plane.
        final float bury = 0.02F;
        // The sprite and light are cached per backing block, since neighbouring cells often share
        // it.
        BlockPos cachedCell = null; TextureAtlasSprite sprite = null; int cachedLight = 0;
        for (int i = 0; i < np; i++) for (int j = 0; j < nq; j++) {
            if (!fillet[i][j]) continue;
            Vec3 cell = point(n, p, q, plane, (p0 + i + 0.5) * BULGE_STEP, (q0 + j + 0.5) * BULGE_STEP);
            BlockPos behind = BlockPos.containing(cell.relative(face, -0.5));
            if (!behind.equals(cachedCell)) {
                cachedCell = behind;
                sprite = faceSprite(level.getBlockState(behind), face);
                // Light is taken from the block in front of the face, which is the side the raised
                // surface faces.
                cachedLight = LevelRenderer.getLightColor(level, behind.relative(face));
            }
            // One quad per grid cell.
            for (int[] c : new int[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                int gi = i + c[0], gj = j + c[1];
                double gp = (p0 + gi) * BULGE_STEP, gq = (q0 + gj) * BULGE_STEP;
                // A grid vertex is raised only if all four cells around it are.
                boolean crown = inside(fillet, gi - 1, gj - 1) && inside(fillet, gi - 1, gj)
                        && inside(fillet, gi, gj - 1) && inside(fillet, gi, gj);
                double dp = gp - cp, dq = gq - cq;
                // At a distance of sigma from the contact point, g = e^-1 ≈ 0.37.
                float g = (float) Math.exp(-(dp * dp + dq * dq) / (sigma * sigma));
                // Gaussian height and slope, both offset by the bury depth.
                float d = crown ? (h + bury) * g - bury : -bury;
                float dd = crown ? -2.0F * (h + bury) * g / (sigma * sigma) : 0.0F;
                Vec3 vertex = point(n, p, q, plane + sign * d, gp, gq);
                // The normal of the height field is (1 along the face normal, -slope along p,
                // -slope along q); sign flips the normal part for negative faces.
                Vec3 facing = point(n, p, q, sign, -dd * dp, -dd * dq).normalize();
                // Texture coordinates relative to the backing block.
                float lu = (float) (gp - Math.floor(cell.get(p))), lv = (float) (gq - Math.floor(cell.get(q)));
                float[] uv = faceUv(face, lu, lv);
                // g(1 - g) peaks at g = 0.5, darkening the flanks by up to 17.5% (shade ≈ 210),
                // while the top and the edges stay at full brightness.
                int shade = (int) (255.0F * (1.0F - (crown ? 0.7F * g * (1.0F - g) : 0.0F)));
                // Multiplying shade by 0x010101 copies it into the red, green and blue bytes, with
                // full alpha.
                vc.addVertex(last, (float) (vertex.x - origin.x),
                                (float) (vertex.y - origin.y), (float) (vertex.z - origin.z))
                        .setColor(0xFF000000 | (shade * 0x010101)).setUv(sprite.getU(uv[0]), sprite.getV(uv[1]))
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(cachedLight)
                        .setNormal(last, (float) facing.x, (float) facing.y, (float) facing.z);
            }
        }
    }

    private static boolean inside(boolean[][] f, int i, int j) {
        return i >= 0 && j >= 0 && i < f.length && j < f[0].length && f[i][j];
    }

    private static Vec3 point(Direction.Axis n, Direction.Axis p, Direction.Axis q,
                              double nv, double pv, double qv) {
        double[] xyz = new double[3];
        // Axis ordinals follow the enum order X, Y, Z, which puts each value in its x, y or z
        // slot.
        xyz[n.ordinal()] = nv; xyz[p.ordinal()] = pv; xyz[q.ordinal()] = qv;
        return new Vec3(xyz[0], xyz[1], xyz[2]);
    }

    /** Maps in-face coordinates (p, q) to the block texture's u and v. */
    private static float[] faceUv(Direction face, float p, float q) {
        return switch (face) {
            // The flips per face match how block textures are laid out on each side, so the bulge
            // matches the flat face around it.
            case NORTH, EAST -> new float[] {1.0F - p, 1.0F - q};
            case DOWN -> new float[] {p, 1.0F - q};
            case UP -> new float[] {p, q};
            case SOUTH, WEST -> new float[] {p, 1.0F - q};
        };
    }

    /**
     * Takes the sprite of the first quad the block model draws on that side; when there is none,
     * the model's particle sprite is used.
     */
    private static TextureAtlasSprite faceSprite(BlockState state, Direction face) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        QUAD_RANDOM.setSeed(42L);
        List<BakedQuad> quads = model.getQuads(state, face, QUAD_RANDOM, ModelData.EMPTY, null);
        return quads.isEmpty() ? model.getParticleIcon(ModelData.EMPTY) : quads.get(0).getSprite();
    }

    @Override
    public ResourceLocation getTextureLocation(GutwormEntity entity) {
        // Returns the skin, although render binds its own buffers directly.
        return SKIN;
    }
}
