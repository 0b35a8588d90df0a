// Stand-in for the host's GameRenderer: the main camera, the view distance and the built-in shaders.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    /**
     * Stays fixed at twelve chunks unless set, whereas the game recomputes it each frame from the
     * render-distance option.
     */
    private float renderDistance = 12 * 16.0F;
    @Nullable
    private GuiGraphics lastGuiGraphics;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(float renderDistance) {
        this.renderDistance = renderDistance;
    }

    public float getDepthFar() {
        return renderDistance * 4.0F;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        Window window = minecraft.getWindow();
        return new Matrix4f().setPerspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F,
                getDepthFar());
    }

    /**
     * One frame: the level through the camera of the camera entity, its field of view (times the
     * player's modifier, as its event leaves it) and angles as the view events leave them, then the HUD and the open screen, with the frame events.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(deltaTracker));
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        Entity cameraEntity = minecraft.getCameraEntity();
        if (renderLevel && minecraft.level != null && cameraEntity != null) {
            CameraType type = minecraft.options.getCameraType();
            mainCamera.setup(minecraft.level, cameraEntity, !type.isFirstPerson(), type.isMirrored(), partialTick);
            // The modifier starts at 1 here, whereas the game first scales it for flying, walking
            // speed and drawing a bow and eases toward it over ticks.
            float modifier = cameraEntity instanceof Player player
                    ? NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, 1.0F)).getNewFovModifier() : 1.0F;
            ViewportEvent.ComputeFov fov = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeFov(this, mainCamera, partialTick, minecraft.options.fov().get() * modifier, true));
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                    this, mainCamera, partialTick, mainCamera.getYRot(), mainCamera.getXRot(), 0.0F));
            mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
            // No view bobbing, hurt tilt or nausea warp is applied here, unlike the game's frame.
            Matrix4f modelView = new Matrix4f().rotationZ(angles.getRoll() * Mth.DEG_TO_RAD)
                    .rotate(mainCamera.rotation().conjugate(new Quaternionf()));
            minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, getProjectionMatrix(fov.getFov()));
        }
        GuiGraphics guiGraphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (minecraft.level != null) {
            minecraft.gui.render(guiGraphics, deltaTracker);
        }
        if (minecraft.screen != null) {
            // Passes 0,0 as the mouse position, whereas the game passes the scaled cursor
            // position.
            minecraft.screen.render(guiGraphics, 0, 0, deltaTracker.getRealtimeDeltaTicks());
        }
        guiGraphics.flush();
        lastGuiGraphics = guiGraphics;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(deltaTracker));
    }

    /** What the last frame drew on screen (its text, fills, images, items). */
    @Nullable
    public GuiGraphics lastGuiGraphics() {
        return lastGuiGraphics;
    }
}
