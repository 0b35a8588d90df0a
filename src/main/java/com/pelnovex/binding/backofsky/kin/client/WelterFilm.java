package com.pelnovex.binding.backofsky.kin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.oldone.yog.client.GateRenderTypes;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** The film of a welter that holds someone.
 *
 *  <p>When a welter {@linkplain WelterEntity#holdsSomeone() holds} a living rider,
 *  its film is {@linkplain #defer(WelterEntity) deferred} until the rider has been
 *  drawn, then drawn on top of it from {@link RenderLivingEvent.Post}. Any film
 *  still waiting once entities are done is drawn then. */
public final class WelterFilm {

    private WelterFilm() {
    }

    /**
     * Both are keyed by rider id and hold only for the current frame.
     */
    private static final IntSet DRAWN = new IntOpenHashSet();
    private static final Int2ObjectMap<WelterEntity> WAITING = new Int2ObjectOpenHashMap<>();

    /**
     * The Iris lookup is cached. If it fails once it is not retried, and shadowPass() then always
     * returns false.
     */
    private static boolean looked;
    private static Object iris;
    private static Method shadowPass;

    /** Once per frame, before anything is drawn. */
    static void frame(RenderFrameEvent.Pre event) {
        DRAWN.clear();
        WAITING.clear();
    }

    /** True when the welter's film should wait until its rider has been drawn;
     *  the welter is then recorded under the rider's id. */
    static boolean defer(WelterEntity welter) {
        // During a shadow pass the film is never deferred and is drawn as usual.
        if (!welter.holdsSomeone() || shadowPass()) return false;
        Entity rider = welter.getFirstPassenger();
        // Deferring only helps when the rider's Post event is still to come this frame and the
        // level will draw the rider at all.
        if (!(rider instanceof LivingEntity) || DRAWN.contains(rider.getId())
                || !drawnByLevel(rider)) {
            return false;
        }
        // There is one waiting welter per rider id; a later one for the same rider replaces it.
        WAITING.put(rider.getId(), welter);
        return true;
    }

    /** After a rider's body has been drawn — draw the waiting film on top of it. */
    static void afterRider(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity rider = event.getEntity();
        if (!(rider.getVehicle() instanceof WelterEntity) || shadowPass()) return;
        // The rider is marked even when no film waits, so a later defer() for it in this frame
        // returns false.
        DRAWN.add(rider.getId());
        WelterEntity welter = WAITING.remove(rider.getId());
        if (welter == null || welter.isRemoved()) return;

        float pt = event.getPartialTick();
        Minecraft mc = Minecraft.getInstance();
        // The rider is drawn shifted by its renderer's offset. The film is centred
        // on the holder's middle, so express that point in the rider's drawn frame.
        Vec3 offset = mc.getEntityRenderDispatcher().getRenderer(rider).getRenderOffset(rider, pt);
        // Example: a holder at y = 10 with height 2 and a rider drawn at y = 11 with no offset
        // give a translation of 0.
        Vec3 toHolder = drawnAt(welter, pt).add(0, welter.getBbHeight() * 0.5, 0)
                .subtract(drawnAt(rider, pt)).subtract(offset);

        PoseStack pose = event.getPoseStack();
        // The push and pop keep the translation out of the event's pose.
        pose.pushPose();
        pose.translate(toHolder.x, toHolder.y, toHolder.z);
        WelterRenderer.film(welter, pt, pose.last(), event.getMultiBufferSource(),
                mc.getEntityRenderDispatcher().getPackedLightCoords(welter, pt));
        pose.popPose();
    }

    /** After all entities — draws the film for any rider no living-render event drew. */
    static void afterEntities(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || WAITING.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        for (WelterEntity welter : WAITING.values()) {
            if (welter.isRemoved()) continue;
            // This pose is camera-relative world space, hence subtracting the camera position.
            Vec3 at = drawnAt(welter, pt).add(0, welter.getBbHeight() * 0.5, 0).subtract(cam);
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            WelterRenderer.film(welter, pt, pose.last(), buffers,
                    mc.getEntityRenderDispatcher().getPackedLightCoords(welter, pt));
            pose.popPose();
        }
        // Cleared so no film is drawn twice.
        WAITING.clear();
        // The bubble render type is flushed here so these films are drawn within this stage.
        buffers.endBatch(GateRenderTypes.bubble(WelterRenderer.TEXTURE));
    }

    private static Vec3 drawnAt(Entity entity, float pt) {
        return new Vec3(
                Mth.lerp(pt, entity.xOld, entity.getX()),
                Mth.lerp(pt, entity.yOld, entity.getY()),
                Mth.lerp(pt, entity.zOld, entity.getZ()));
    }

    /** Would the level draw this rider? — replicating
     *  {@code LevelRenderer#renderLevel}'s own guards. */
    private static boolean drawnByLevel(Entity rider) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Frustum frustum = mc.levelRenderer.getFrustum();
        // With no frustum the rider cannot be judged; it counts as not drawn, so the film is not
        // deferred.
        if (frustum == null) return false;
        Vec3 c = camera.getPosition();
        if (!mc.getEntityRenderDispatcher().shouldRender(rider, frustum, c.x, c.y, c.z)
                && !rider.hasIndirectPassenger(mc.player)) {
            return false;
        }
        // The camera's own body in first person is not drawn unless it is sleeping.
        if (rider == camera.getEntity() && !camera.isDetached()
                && !(rider instanceof LivingEntity living && living.isSleeping())) {
            return false;
        }
        return !(rider instanceof LocalPlayer) || camera.getEntity() == rider
                || rider == mc.player && !mc.player.isSpectator();
    }

    /** Is a shadow pass being drawn? Looked up by name, once, so this file carries
     *  no Iris reference and loads whether or not Iris is installed. */
    private static boolean shadowPass() {
        if (!looked) {
            looked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                iris = api.getMethod("getInstance").invoke(null);
                shadowPass = api.getMethod("isRenderingShadowPass");
            } catch (Throwable ignored) {
                iris = null;
            }
        }
        if (iris == null) return false;
        try {
            // A failed call also counts as no shadow pass.
            return (Boolean) shadowPass.invoke(iris);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
