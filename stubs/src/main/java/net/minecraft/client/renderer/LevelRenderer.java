// Stand-in for the host's LevelRenderer: sets the fog and draws the sky hook, entities (glowing ones outlined in their team colour), block entities and particles of the client level, with the stage events.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().setPerspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 768.0F));
    private int ticks;
    private int renderedEntities;
    private final Map<Entity, Integer> outlined = new LinkedHashMap<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Has no full-bright case for emissive blocks as the game's version does; block light is
     * raised to the block's emission.
     */
    public static int getLightColor(LevelReader level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getLightEmission(pos));
        return LightTexture.pack(block, sky);
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public void setFrustum(Frustum frustum) {
        this.frustum = frustum;
    }

    public void tick() {
        ticks++;
    }

    public int getTicks() {
        return ticks;
    }

    /** How many entities the last frame drew. */
    public int renderedEntities() {
        return renderedEntities;
    }

    /** The entities the last frame drew outlined, with the colour (RGB) of each outline. */
    public Map<Entity, Integer> outlinedEntities() {
        return outlined;
    }

    /** The buffers of a glowing entity: each textured type is drawn, and drawn again as its outline in the colour. */
    private static MultiBufferSource outlining(MultiBufferSource buffers, int colour) {
        // The game sends glowing entities through an outline buffer and a post shader, whereas
        // this stub writes each vertex straight into an outline type and skips types with no
        // texture or that are outlines already.
        return type -> {
            VertexConsumer main = buffers.getBuffer(type);
            if (type.state() == null || type.state().textureState == null || type.name().startsWith("outline[")) {
                return main;
            }
            VertexConsumer outline = buffers.getBuffer(RenderType.outline(type.state().textureState.cutoutTexture().orElseThrow()));
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    main.addVertex(x, y, z);
                    outline.addVertex(x, y, z).setColor(0xFF000000 | colour);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    main.setColor(red, green, blue, alpha);
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    main.setUv(u, v);
                    outline.setUv(u, v);
                    return this;
                }

                @Override
                public VertexConsumer setUv1(int u, int v) {
                    main.setUv1(u, v);
                    return this;
                }

                @Override
                public VertexConsumer setUv2(int u, int v) {
                    main.setUv2(u, v);
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    main.setNormal(x, y, z);
                    return this;
                }
            };
        };
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection,
                       DeltaTracker deltaTracker, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, modelView, projection, ticks, deltaTracker, camera, frustum));
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f modelView, Matrix4f projection) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(modelView);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        float renderDistance = minecraft.gameRenderer.getRenderDistance();
        boolean foggy = level.effects().isFoggyAt(camera.getBlockPosition().getX(), camera.getBlockPosition().getZ());
        FogRenderer.setupColor(camera, partialTick, level);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, foggy, partialTick);
        // The hook's result is ignored: when it returns false, the game draws its own sky, which
        // this stub never does.
        level.effects().renderSky(level, ticks, partialTick, modelView, camera, projection, foggy,
                () -> FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, foggy, partialTick));
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(renderDistance, 32.0F), foggy, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, projection, deltaTracker, camera);
        // No terrain is drawn here, so the block stages are posted back to back, whereas the game
        // draws the chunk layers between them.
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, projection, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, poseStack, modelView, projection, deltaTracker, camera);

        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.prepare(level, camera, minecraft.crosshairPickEntity);
        renderedEntities = 0;
        outlined.clear();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) {
                continue;
            }
            if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) {
                continue;
            }
            double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x;
            double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y;
            double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z;
            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            MultiBufferSource source = buffers;
            if (minecraft.shouldEntityAppearGlowing(entity)) {
                int colour = entity.getTeamColor();
                outlined.put(entity, colour);
                source = outlining(buffers, colour);
            }
            dispatcher.render(entity, x, y, z, yaw, partialTick, poseStack, source, dispatcher.getPackedLightCoords(entity, partialTick));
            renderedEntities++;
        }
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, projection, deltaTracker, camera);

        minecraft.getBlockEntityRenderDispatcher().prepare(level, camera);
        // Draws every block entity in the level with no frustum or section cull, unlike the game,
        // which draws only those in visible sections.
        for (BlockEntity blockEntity : level.getAllBlockEntities()) {
            BlockPos pos = blockEntity.getBlockPos();
            poseStack.pushPose();
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, buffers);
            poseStack.popPose();
        }
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, projection, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, projection, deltaTracker, camera);

        minecraft.particleEngine.render(camera, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelView, projection, deltaTracker, camera);

        // The result is ignored: when the hook returns false, the game draws its own rain and
        // snow, which this stub never does.
        level.effects().renderSnowAndRain(level, ticks, partialTick, minecraft.gameRenderer.lightTexture(), cam.x, cam.y, cam.z);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelView, projection, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, projection, deltaTracker, camera);
    }
}
