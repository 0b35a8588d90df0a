package com.pelnovex.binding.viscera.abyss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.viscera.abyss.GutwyrmEntity;
import com.pelnovex.binding.viscera.abyss.WyrmTrail;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a gutwyrm. The body is swept along a spine built from the head and the wyrm's {@link WyrmTrail}.
 *
 * The MESH is built in {@link GutwyrmMesh}, where it is nothing but geometry; this class does only the part that
 * needs Minecraft - building the spine, filling in the pose, sampling light, and handing each layer to a buffer.
 */
public class GutwyrmRenderer extends EntityRenderer<GutwyrmEntity> {
    /**
     * The body is drawn culled, with its own texture. PARTS is drawn no-cull, since the fin and
     * maw are seen from both sides.
     */
    private static final ResourceLocation BODY =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutwyrm_body.png");
    private static final ResourceLocation PARTS =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutwyrm.png");
    /** Emissive, so the glow shows in the dark. */
    private static final RenderType GLOW =
            RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutwyrm_glow.png"));
    /** Emissive glow over the body. */
    private static final RenderType BODY_GLOW =
            RenderType.eyes(ResourceLocation.fromNamespaceAndPath("binding", "textures/entity/gutwyrm_body_glow.png"));

    /** Distance behind the head, along the look, of the second spine point. */
    private static final float NECK = 1.2F;

    /**
     * Reused every frame. The mesh is cleared before each build.
     */
    private final Mesh mesh = new Mesh(GutwyrmMesh.LAYERS);
    private final GutwyrmMesh.Pose pose = new GutwyrmMesh.Pose();
    /**
     * Room for 64 points. It grows in path().
     */
    private float[] path = new float[3 * 64];

    public GutwyrmRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0F;
    }

    @Override
    public void render(GutwyrmEntity wyrm, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Level level = wyrm.level();
        // The path and light lookups are taken relative to this, so the mesh is built in the
        // entity's local space.
        Vec3 origin = wyrm.getPosition(partialTick);
        // The crown of the maw, and its gaze - the body runs back from here.
        Vec3 head = wyrm.spine(partialTick);
        Vec3 look = wyrm.getViewVector(partialTick);

        int count = path(wyrm.trail, head, look, origin);

        this.pose.length = 20F;
        this.pose.time = wyrm.tickCount + partialTick;
        this.pose.open = Mth.lerp(partialTick, wyrm.openO, wyrm.open);
        this.pose.swell = Mth.lerp(partialTick, wyrm.swellO, wyrm.swell);
        // gulpO is floored at 0 so a freshly started lump doesn't interpolate from -1.
        this.pose.gulp = wyrm.gulp < 0F ? -1F
                : Mth.lerp(partialTick, Math.max(0F, wyrm.gulpO), wyrm.gulp);
        // Full death takes 20 ticks: deathTime 10 gives about 0.5.
        this.pose.dying = wyrm.deathTime > 0 ? Math.min(1F, (wyrm.deathTime + partialTick) / 20F) : 0F;
        this.pose.look.set((float) look.x, (float) look.y, (float) look.z);
        this.pose.top.set((float) wyrm.top.x, (float) wyrm.top.y, (float) wyrm.top.z);
        // Squared distances: 40 blocks from the head.
        this.pose.near = entityRenderDispatcher.distanceToSqr(head.x, head.y, head.z) < 40.0 * 40.0;

        mesh.clear();
        GutwyrmMesh.build(mesh, path, count, this.pose, p -> LevelRenderer.getLightColor(level,
                BlockPos.containing(origin.x + p.x, origin.y + p.y, origin.z + p.z)));

        // Red flash while hurt or dying.
        int overlay = OverlayTexture.pack(0F, wyrm.hurtTime > 0 || wyrm.deathTime > 0);
        PoseStack.Pose last = pose.last();
        MeshDrawer.draw(mesh.layer(GutwyrmMesh.BODY), buffers.getBuffer(RenderType.entityCutout(BODY)), last, overlay);
        MeshDrawer.draw(mesh.layer(GutwyrmMesh.PARTS), buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS)),
                last, overlay);
        // The glow layers get no overlay, so they never flash red.
        MeshDrawer.draw(mesh.layer(GutwyrmMesh.GLOW), buffers.getBuffer(GLOW), last, OverlayTexture.NO_OVERLAY);
        MeshDrawer.draw(mesh.layer(GutwyrmMesh.BODY_GLOW), buffers.getBuffer(BODY_GLOW), last, OverlayTexture.NO_OVERLAY);
        super.render(wyrm, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Fills {@link #path} with the spine, relative to {@code origin}: the head, a point NECK back along the look,
     * then the trail from its last entry to its first. Returns the number of points.
     */
    private int path(WyrmTrail trail, Vec3 head, Vec3 look, Vec3 origin) {
        // Grow when the trail plus the two head points won't fit, with six spare.
        if (path.length < 3 * (trail.size() + 2)) {
            path = new float[3 * (trail.size() + 8)];
        }
        put(0, head, origin);
        // The neck point makes the spline leave the head along the gaze.
        put(1, head.subtract(look.scale(NECK)), origin);
        int n = 2;
        // The last entry is taken first.
        for (int i = trail.size() - 1; i >= 0; i--) {
            Vec3 p = trail.get(i);
            // Only until the first point is accepted, drop trail points within 1.3 blocks of the
            // head, just past the neck point at 1.2. Later ones are all kept.
            if (n == 2 && p.distanceToSqr(head) < 1.3F * 1.3F) {
                continue; // skip trail points still too close to the head
            }
            put(n++, p, origin);
        }
        // At least 2: the head and neck.
        return n;
    }

    private void put(int i, Vec3 p, Vec3 origin) {
        this.path[i * 3] = (float) (p.x - origin.x);
        this.path[i * 3 + 1] = (float) (p.y - origin.y);
        this.path[i * 3 + 2] = (float) (p.z - origin.z);
    }

    @Override
    public ResourceLocation getTextureLocation(GutwyrmEntity wyrm) {
        return PARTS;
    }
}
