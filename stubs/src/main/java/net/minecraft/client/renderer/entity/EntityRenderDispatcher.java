// Stand-in for the host's EntityRenderDispatcher: finds each entity's renderer and draws it at a position.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Looks renderers up by entity type, or by skin model for client players with wide as the
 * fallback, and draws one at a position shifted by its render offset. Unlike the host, renderers
 * come from register and the constructor rather than a resource reload.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new HashMap<>();
    private final Font font;
    private final EntityModelSet entityModels;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    /**
     * Unlike the host, which is handed a block render dispatcher, this stub makes its own.
     */
    private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
    public Camera camera;
    @Nullable
    public Entity crosshairPickEntity;
    public final Options options;
    @Nullable
    public Level level;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    @Nullable
    private net.minecraft.server.packs.resources.ResourceManager resourceManager;

    public EntityRenderDispatcher(Minecraft minecraft, Font font, EntityModelSet entityModels, ItemRenderer itemRenderer) {
        this.font = font;
        this.entityModels = entityModels;
        this.itemRenderer = itemRenderer;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
        this.options = minecraft.options;
        this.camera = minecraft.gameRenderer == null ? new Camera() : minecraft.gameRenderer.getMainCamera();
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context(), false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context(), true));
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, blockRenderDispatcher, itemInHandRenderer,
                resourceManager, entityModels, font);
    }

    public void setResourceManager(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Builds and keeps the renderer for an entity type. */
    public <T extends Entity> EntityRenderer<T> register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        EntityRenderer<T> renderer = provider.create(context());
        renderers.put(type, renderer);
        return renderer;
    }

    public void registerPlayerRenderer(PlayerSkin.Model model, EntityRenderer<? extends net.minecraft.world.entity.player.Player> renderer) {
        playerRenderers.put(model, renderer);
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends net.minecraft.world.entity.player.Player> renderer = playerRenderers.get(player.getSkin().model());
            if (renderer == null) {
                renderer = playerRenderers.get(PlayerSkin.Model.WIDE);
            }
            return (EntityRenderer<? super T>) renderer;
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera camera, @Nullable Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public boolean shouldRenderShadow() {
        return shouldRenderShadow;
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer == null ? 0 : renderer.getPackedLightCoords(entity, partialTick);
    }

    /**
     * Unlike the host, only the renderer's own render runs here, with no shadow, flames or
     * hitboxes, so the shadow flag is stored but never read.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        return camera.getPosition().distanceToSqr(x, y, z);
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public Font getFont() {
        return font;
    }
}
