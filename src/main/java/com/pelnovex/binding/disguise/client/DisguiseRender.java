package com.pelnovex.binding.disguise.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.disguise.WornCorpses;
import com.pelnovex.binding.servant.VoidwingEntity;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;

/**
 * Draws a player who wears a corpse as a stand-in entity of that corpse's type, using that mob's
 * own renderer, tinted toward death as the corpse rots.
 */
public final class DisguiseRender {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Outside screens, stand-ins taller than this are scaled down to this height. */
    private static final float MAX_HEIGHT = 2.6F;

    // Tint of a fresh corpse and of a fully rotten one; the stand-in is tinted between them by rot.
    private static final float FRESH_R = 0.83F, FRESH_G = 0.85F, FRESH_B = 0.86F;
    private static final float ROTTEN_R = 0.64F, ROTTEN_G = 0.72F, ROTTEN_B = 0.52F;

    /** The stand-in of each disguised player. Weak keys, so players that are gone drop out. */
    private static final Map<Player, Look> LOOKS = new WeakHashMap<>();

    /** A stand-in and the corpse it was made from, so a changed disguise gets a new one. */
    private record Look(CorpseData corpse, LivingEntity dummy) {}

    /** The player whose stand-in this entity is, or null if it is nobody's. */
    @Nullable
    public static Player ownerOf(Entity entity) {
        if (LOOKS.isEmpty() || !(entity instanceof LivingEntity) || entity instanceof Player) {
            return null;
        }
        for (Map.Entry<Player, Look> e : LOOKS.entrySet()) {
            if (e.getValue().dummy() == entity) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The stand-in currently kept for the player, if any. */
    @Nullable
    public static LivingEntity standIn(Player player) {
        Look look = LOOKS.get(player);
        return look == null ? null : look.dummy();
    }

    /** The level the stand-ins belong to; they are dropped when it changes. */
    @Nullable
    private static Level lookLevel;

    static void tidy(@Nullable Level level) {
        // Compared by reference; leaving a world, where the level is null, also clears them.
        if (level != lookLevel) {
            LOOKS.clear();
            lookLevel = level;
        }
    }

    /** Moves and animates every stand-in after its wearer, once per client tick. A type that
     *  throws here is marked undrawable, and its wearers are drawn as themselves. */
    static void tickStandIns() {
        for (Map.Entry<Player, Look> e : LOOKS.entrySet()) {
            LivingEntity dummy = e.getValue().dummy();
            if (e.getKey().level() != dummy.level() || UNDRAWABLE.contains(dummy.getType())) {
                continue;
            }
            if (dummy instanceof VoidwingEntity wing) {
                // A Voidwing stand-in copies the wearer's pose, pitches along its flight path and
                // only has its wings ticked.
                try {
                    Player player = e.getKey();
                    pose(wing, player);
                    // Nose follows the climb or dive while airborne; level on the ground or in water.
                    double vy = player.getY() - player.yo;
                    double flat = Math.sqrt(Mth.square(player.getX() - player.xo)
                            + Mth.square(player.getZ() - player.zo));
                    float pitch = player.onGround() || player.isInWater()
                            ? 0F
                            : Mth.clamp((float) -Mth.atan2(vy, flat) * 57.295776F * 0.8F, -35F, 40F);
                    // The previous pitch is stored before it changes, so rendering can interpolate
                    // between the two.
                    wing.xRotO = wing.getXRot();
                    // Closes a quarter of the remaining gap each tick.
                    wing.setXRot(wing.getXRot() + (pitch - wing.getXRot()) * 0.25F);
                    wing.tickWingsAsStandIn();
                } catch (RuntimeException ex) {
                    // One failure marks the whole type, for every wearer.
                    UNDRAWABLE.add(wing.getType());
                    LOGGER.warn("Couldn't move a Voidwing stand-in's wings; its wearer will be drawn as themselves", ex);
                }
                continue;
            }

            try {
                pose(dummy, e.getKey());
                StandInLooks.tick(e.getKey(), dummy);
            } catch (RuntimeException ex) {
                UNDRAWABLE.add(dummy.getType());
                LOGGER.warn("Couldn't move a {} stand-in; its wearer will be drawn as themselves", dummy.getType(), ex);
            }
        }
    }

    /** Replaces the player's own rendering with their stand-in while they wear a drawable corpse. */
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player.isSpectator()) {
            return; // Spectators are drawn as themselves.
        }

        ItemStack worn = WornCorpses.worn(player);
        CorpseData corpse = CorpseItems.data(worn);
        // An undrawable type is checked before any entity is made for it.
        if (corpse == null || UNDRAWABLE.contains(corpse.type())) {
            return;
        }
        LivingEntity dummy = dummy(player, corpse);
        if (dummy == null) {
            return;
        }

        event.setCanceled(true);
        draw(player, dummy, WornCorpses.rot(worn), event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
    }

    /** How many screens are being rendered in this frame; stand-ins are sized differently in them. */
    private static int screens;

    public static void onScreenPre(ScreenEvent.Render.Pre event) {
        screens++;
    }

    public static void onScreenPost(ScreenEvent.Render.Post event) {
        // Floored at zero in case a Post arrives without its Pre.
        screens = Math.max(0, screens - 1);
    }

    /** Resets the screen count at the start of every frame. */
    public static void onFrame(RenderFrameEvent.Pre event) {
        screens = 0;
    }

    /**
     * Scale for the stand-in. In a screen it is fitted to the player's height and to a width of
     * 1.25, within 0.25 to 2.5; elsewhere it is only capped at {@link #MAX_HEIGHT}.
     */
    private static float size(Player player, LivingEntity dummy) {
        // The 0.1 floors keep the divisions below finite for entities with no size.
        float height = Math.max(dummy.getBbHeight(), 0.1F);
        float width = Math.max(dummy.getBbWidth(), 0.1F);
        if (screens <= 0) {
            return height > MAX_HEIGHT ? MAX_HEIGHT / height : 1.0F;
        }
        float used = Math.min(player.getBbHeight() / height, 1.25F / width);
        return Mth.clamp(used, 0.25F, 2.5F);
    }

    /** Tips a tall stand-in flat while the player glides or swims, as the player model is. */
    private static void lieDown(Player player, LivingEntity dummy, PoseStack pose, float partialTick, float scale) {
        boolean fallFlying = player.isFallFlying();
        float swim = player.getSwimAmount(partialTick);
        if (!fallFlying && swim <= 0.0F) {
            return;
        }
        // Tall means at least 1.3 times its width, so one 0.6 wide must be over 0.78 high.
        if (dummy.getBbHeight() < dummy.getBbWidth() * 1.3F) {
            return; // Not tall enough to need tipping over.
        }
        // Turned to the body's facing here and back at the end, so the tilts happen about the
        // body's own axes.
        float facing = 180.0F - Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(facing));
        if (fallFlying) {
            float ticks = player.getFallFlyingTicks() + partialTick;
            // The lean grows with the square of gliding time: 0.25 after 5 ticks and full after
            // 10.
            float lean = Mth.clamp(ticks * ticks / 100.0F, 0.0F, 1.0F);
            pose.mulPose(Axis.XP.rotationDegrees(lean * (-90.0F - player.getViewXRot(partialTick))));
            if (player instanceof AbstractClientPlayer client) {
                // Turn by the angle between where the player looks and where they are moving.
                Vec3 look = client.getViewVector(partialTick);
                Vec3 motion = client.getDeltaMovementLerped(partialTick);
                double moving = motion.horizontalDistanceSqr();
                double looking = look.horizontalDistanceSqr();
                // Skipped when either vector has no horizontal length, which would divide by zero.
                if (moving > 0.0 && looking > 0.0) {
                    // Clamped because rounding can push the cosine past ±1, where acos gives NaN.
                    // The sign of the cross product picks the turn direction.
                    double cos = Mth.clamp((motion.x * look.x + motion.z * look.z) / Math.sqrt(moving * looking), -1.0, 1.0);
                    double side = motion.x * look.z - motion.z * look.x;
                    pose.mulPose(Axis.YP.rotation((float) (Math.signum(side) * Math.acos(cos))));
                }
            }
        } else {
            // In water the tip follows the player's pitch; out of it the tip is a flat -90°. In
            // both cases swim eases it in from 0.
            float tip = player.isInWater() ? -90.0F - player.getXRot() : -90.0F;
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swim, 0.0F, tip)));
            if (player.isVisuallySwimming()) {
                // Shift a swimming stand-in down and forward by its own height and scale.
                pose.translate(0.0F, -dummy.getBbHeight() * scale * 0.55F, 0.3F * scale);
            }
        }
        pose.mulPose(Axis.YP.rotationDegrees(-facing));
    }

    /** Entity types that failed to be made, moved or drawn; their wearers are drawn as themselves. */
    private static final Set<EntityType<?>> UNDRAWABLE = new HashSet<>();

    /** The player's stand-in, made anew when there is none, it is in another level or the corpse
     *  has changed. Null if it can't be made. */
    @Nullable
    private static LivingEntity dummy(Player player, CorpseData corpse) {
        Look look = LOOKS.get(player);
        if (look != null && look.dummy().level() == player.level() && look.corpse().equals(corpse)) {
            return look.dummy();
        }
        LivingEntity dummy = create(player.level(), corpse);
        if (dummy == null) {
            // No entry is ever taken out of UNDRAWABLE, so this type is drawn as the player for as
            // long as the game runs.
            UNDRAWABLE.add(corpse.type());
            LOOKS.remove(player);
            return null;
        }
        LOOKS.put(player, new Look(corpse, dummy));
        return dummy;
    }

    /** Makes a silent entity without AI from the corpse, or null if that fails or it isn't living. */
    @Nullable
    private static LivingEntity create(Level level, CorpseData corpse) {
        try {
            Entity entity = corpse.create(level);
            if (!(entity instanceof LivingEntity living)) {
                return null;
            }
            // Silent and without AI, so it makes no sound and doesn't act on its own; only pose()
            // moves it.
            living.setSilent(true);
            if (living instanceof Mob mob) {
                mob.setNoAi(true);
            }
            return living;
        } catch (RuntimeException e) {
            LOGGER.warn("Couldn't make a {} to draw a disguised player as; they'll be drawn as themselves", corpse.type(), e);
            return null;
        }
    }

    /** Copies the player's position, rotation, animation and state onto the stand-in. */
    private static void pose(LivingEntity dummy, Player player) {
        dummy.setPos(player.getX(), player.getY(), player.getZ());
        // Both sets of old positions are copied, so the renderer interpolates along the player's
        // own path.
        dummy.xo = player.xo;
        dummy.yo = player.yo;
        dummy.zo = player.zo;
        dummy.xOld = player.xOld;
        dummy.yOld = player.yOld;
        dummy.zOld = player.zOld;
        dummy.setYRot(player.getYRot());
        dummy.yRotO = player.yRotO;
        // A Voidwing's pitch is set in tickStandIns instead.
        if (!(dummy instanceof VoidwingEntity)) {
            dummy.setXRot(player.getXRot());
            dummy.xRotO = player.xRotO;
        }
        dummy.yBodyRot = player.yBodyRot;
        dummy.yBodyRotO = player.yBodyRotO;
        dummy.yHeadRot = player.yHeadRot;
        dummy.yHeadRotO = player.yHeadRotO;
        copyStride(player.walkAnimation, dummy.walkAnimation);
        dummy.attackAnim = player.attackAnim;
        dummy.oAttackAnim = player.oAttackAnim;
        dummy.swinging = player.swinging;
        dummy.swingTime = player.swingTime;
        dummy.swingingArm = player.swingingArm;
        dummy.hurtTime = player.hurtTime;
        dummy.hurtDuration = player.hurtDuration;
        dummy.deathTime = player.deathTime;
        // Many mob animations run off tickCount, so it follows the player's.
        dummy.tickCount = player.tickCount;
        // The player's movement over the last tick, for renderers that read it.
        dummy.setDeltaMovement(player.getX() - player.xo,
                player.getY() - player.yo,
                player.getZ() - player.zo);
        dummy.setOnGround(player.onGround());
        if (dummy.isSprinting() != player.isSprinting()) {
            dummy.setSprinting(player.isSprinting());
        }
        dummy.setInvisible(player.isInvisible());
        dummy.setTicksFrozen(player.getTicksFrozen());
        InWater.set(dummy, player.isInWater());
        // Only set when it changes, as setting a pose refreshes the dimensions.
        Pose pose = player.isSleeping() ? Pose.SLEEPING
                : player.isCrouching() ? Pose.CROUCHING : Pose.STANDING;
        if (dummy.getPose() != pose) {
            dummy.setPose(pose);
        }
        if (pose == Pose.SLEEPING) {
            player.getSleepingPos().ifPresent(dummy::setSleepingPos);
        } else if (dummy.getSleepingPos().isPresent()) {
            // Drop a sleeping position left over from an earlier sleep.
            dummy.clearSleepingPos();
        }
        // Held items are only set when they differ.
        if (dummy.getMainHandItem() != player.getMainHandItem()) {
            dummy.setItemSlot(EquipmentSlot.MAINHAND, player.getMainHandItem());
        }
        if (dummy.getOffhandItem() != player.getOffhandItem()) {
            dummy.setItemSlot(EquipmentSlot.OFFHAND, player.getOffhandItem());
        }
        if (dummy instanceof Mob mob) {
            mob.setLeftHanded(player.getMainArm() == HumanoidArm.LEFT);
            // Mobs that pose when aggressive do so while the player uses an item.
            mob.setAggressive(player.isUsingItem());
        }
    }

    /** Brings the target's walk animation to the source's previous and current speed and position,
     *  in two updates of one tick each. */
    private static void copyStride(WalkAnimationState from, WalkAnimationState to) {
        float speedOld = from.speed(0.0F);
        float speed = from.speed();
        float position = from.position();
        // The first update lands one current speed short of the source's position.
        float step = position - to.position() - speed;
        to.setSpeed(step);
        to.update(step, 1.0F);
        to.setSpeed(speedOld); // Becomes the previous speed in the next update.
        to.update(speed, 1.0F); // Adds the current speed, reaching the source's position.
    }

    private static void draw(Player player, LivingEntity dummy, float rot, float partialTick,
            PoseStack eventPose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super LivingEntity> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(dummy);
        HumanoidModel<?> humanoid = renderer instanceof LivingEntityRenderer<?, ?> living
                && living.getModel() instanceof HumanoidModel<?> model ? model : null;
        boolean crouching = player.isCrouching();
        // Tinted from the fresh colour toward the rotten one as the corpse rots.
        MultiBufferSource tinted = new TintedBuffers(buffers,
                Mth.lerp(rot, FRESH_R, ROTTEN_R),
                Mth.lerp(rot, FRESH_G, ROTTEN_G),
                Mth.lerp(rot, FRESH_B, ROTTEN_B));
        try {
            pose(dummy, player);
            float lift = StandInLooks.frame(player, dummy, partialTick, screens > 0);
            PoseStack pose = new PoseStack();
            // The event's current matrices are copied into a fresh stack, so the changes below
            // never touch the event's stack.
            pose.last().pose().set(eventPose.last().pose());
            pose.last().normal().set(eventPose.last().normal());
            float scale = player.getScale() * size(player, dummy);
            if (crouching && humanoid == null) {
                // Models that can't crouch are raised back by the player's crouch offset.
                pose.translate(0.0F, player.getScale() * 2.0F / 16.0F, 0.0F);
            }
            if (lift != 0.0F) {
                pose.translate(0.0F, player.getScale() * lift, 0.0F);
            }
            // Tipped before scaling, so the swimming shift in lieDown applies the scale itself.
            lieDown(player, dummy, pose, partialTick, scale);
            pose.scale(scale, scale, scale);
            // Humanoid models crouch with the player; reset in finally.
            if (humanoid != null) {
                // The model belongs to the renderer and is shared with every entity it draws, so
                // it is reset in finally even when rendering throws.
                humanoid.crouching = crouching;
            }
            renderer.render(dummy, Mth.lerp(partialTick, player.yRotO, player.getYRot()),
                    partialTick, pose,
                    StandInLooks.light(dummy) ? buffers : tinted, light);
        } catch (RuntimeException e) {
            // Later frames skip this type and draw the player as themselves.
            UNDRAWABLE.add(dummy.getType());
            LOGGER.warn("Couldn't draw a player disguised as {}; they'll be drawn as themselves", dummy.getType(), e);
        } finally {
            if (humanoid != null) {
                humanoid.crouching = false;
            }
        }
    }

    /** Sets Entity.wasTouchingWater on the stand-in by reflection, so it is drawn as in water when
     *  the player is. Gives up quietly if the field can't be reached. */
    private static final class InWater {
        @Nullable
        private static Field field;
        private static boolean looked;

        static void set(Entity entity, boolean inWater) {
            // The lookup runs once. If it fails, field stays null and every later call returns at
            // once.
            if (!looked) {
                looked = true;
                try {
                    field = Entity.class.getDeclaredField("wasTouchingWater");
                    field.setAccessible(true);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    field = null;
                }
            }
            if (field == null) {
                return;
            }
            try {
                field.setBoolean(entity, inWater);
            } catch (IllegalAccessException e) {
                // A field that refuses access is given up for good.
                field = null;
            }
        }
    }
}
