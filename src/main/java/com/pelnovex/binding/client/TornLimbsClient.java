package com.pelnovex.binding.client;

import com.pelnovex.binding.anatomy.BodyPlan;
import com.pelnovex.binding.anatomy.LimbKind;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModParticles;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Hides torn-off body parts from a mid-render body model. Runs on the server-synced mask
 * ({@link ModAttachments#TORN_LIMBS}).
 *
 * <p>Model-agnostic: it inspects whatever {@link EntityModel} is being drawn for
 * {@link ModelPart}s and matches them to {@link BodyPlan} part names, by child name and by a
 * snake_case conversion of the field name ({@code rightHindLeg} -> {@code right_hind_leg}).
 * If a name can't be matched the part is simply left visible.
 */
public final class TornLimbsClient {
    /**
     * Lookup results per model instance, built once and held weakly so a model that is no longer
     * referenced drops its entry.
     */
    private static final Map<EntityModel<?>, Map<String, ModelPart>> PARTS = new WeakHashMap<>();
    /** Every part name any plan references. */
    private static Set<String> names;

    /** Parts hidden for the entity currently being drawn, restored right after. */
    private static final List<ModelPart> HIDDEN = new ArrayList<>();

    private TornLimbsClient() {}

    /**
     * Entities with a nonzero mask, held weakly so tracking never keeps an unloaded entity alive.
     * Only the gore particles read this.
     */
    private static final Set<LivingEntity> TORN =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Applies the server-synced mask and tracks the entity for gore particles. */
    public static void set(LivingEntity entity, int torn) {
        // Store the mask before tracking, so a tracked entity always has a mask to read.
        entity.setData(ModAttachments.TORN_LIMBS, torn);
        if (torn != 0) TORN.add(entity);
        else TORN.remove(entity);
    }

    /** The entity whose parts are currently hidden, if any. */
    private static @Nullable LivingEntity drawing;

    /**
     * Called just before a living entity's model renders. Hides every part belonging to a
     * torn slot, then relies on {@link #onRenderPost} to put them back.
     */
    public static void hide(LivingEntity entity, EntityModel<?> model) {
        // Parts still hidden from an earlier entity whose post event never ran are put back first,
        // so the next entity drawn with the same model doesn't inherit them.
        if (drawing != entity) restore(); // a new entity starts a new frame
        // Players are never altered, here or in armTorn.
        if (entity instanceof Player) return;
        int torn = Tearing.torn(entity);
        if (torn == 0) return;
        BodyPlan plan = BodyPlan.of(entity.getType());
        if (plan == null) return;

        // Set only once something may be hidden, so hideArmor sees an entity only while its mask
        // applies.
        drawing = entity;
        Map<String, ModelPart> parts = parts(model);
        for (int i = 0; i < plan.slots().size(); i++) {
            // Bit i of the mask is slot i of the plan: a mask of 0b101 tears slots 0 and 2. An int
            // mask covers slots 0 to 31.
            if ((torn & (1 << i)) == 0) continue;
            for (String name : plan.slots().get(i).parts()) {
                ModelPart part = parts.get(name);
                // Only parts the model left visible are hidden and recorded, so restore never
                // shows a part the model hid itself.
                if (part != null && part.visible) {
                    part.visible = false;
                    HIDDEN.add(part);
                }
            }
        }
    }

    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        restore();
    }

    private static void restore() {
        for (ModelPart part : HIDDEN) part.visible = true;
        HIDDEN.clear();
        drawing = null;
    }

    /** Whether the given arm of a non-player entity has been torn off. */
    public static boolean armTorn(LivingEntity entity, HumanoidArm arm) {
        return !(entity instanceof Player)
                && lost(entity, arm == HumanoidArm.RIGHT
                        ? "right_arm" : "left_arm");
    }

    /**
     * Keeps armour off parts that are no longer there, for the entity currently being drawn.
     * Arm pieces go with the arm, leg and feet pieces with the leg.
     */
    public static void hideArmor(HumanoidModel<?> model,
                                 EquipmentSlot slot) {
        // Null outside a hide() call that found torn slots, so armour is then left alone.
        LivingEntity entity = drawing;
        if (entity == null) return;
        switch (slot) {
            case HEAD -> {
                if (lost(entity, "head")) {
                    // The hat overlay goes with the head.
                    model.head.visible = false;
                    model.hat.visible = false;
                }
            }
            case CHEST -> {
                // Arm armour is part of the chest piece.
                if (lost(entity, "right_arm")) model.rightArm.visible = false;
                if (lost(entity, "left_arm")) model.leftArm.visible = false;
            }
            case LEGS, FEET -> {
                if (lost(entity, "right_leg")) model.rightLeg.visible = false;
                if (lost(entity, "left_leg")) model.leftLeg.visible = false;
            }
            default -> {
            }
        }
    }

    /** Whether the given part belongs to one of the entity's torn slots. */
    private static boolean lost(LivingEntity entity, String part) {
        int torn = Tearing.torn(entity);
        if (torn == 0) return false;
        BodyPlan plan = BodyPlan.of(entity.getType());
        if (plan == null) return false;
        for (int i = 0; i < plan.slots().size(); i++) {
            if ((torn & (1 << i)) != 0 && plan.slots().get(i).parts().contains(part)) return true;
        }
        return false;
    }

    // ---- Model inspection ----

    private static Map<String, ModelPart> parts(EntityModel<?> model) {
        // Even an empty result is cached, so a model with no matching parts is inspected only
        // once.
        return PARTS.computeIfAbsent(model, TornLimbsClient::find);
    }

    private static Map<String, ModelPart> find(EntityModel<?> model) {
        // Loaded on first inspection and kept for the rest of the session.
        if (names == null) names = BodyPlan.partNames();
        List<ModelPart> roots = new ArrayList<>();
        Map<String, ModelPart> fields = new HashMap<>();
        if (model instanceof HierarchicalModel<?> hm) roots.add(hm.root());
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only instance fields declared exactly as ModelPart are taken.
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() != ModelPart.class) continue;
                try {
                    field.setAccessible(true);
                    if (field.get(model) instanceof ModelPart part) {
                        roots.add(part);
                        // The walk starts at the concrete class, so on a name clash the subclass
                        // field wins.
                        fields.putIfAbsent(snake(field.getName()), part);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        // Primary source: the plan's part names looked up as children of every part under
        // the roots. Field names are the fallback.
        Map<String, ModelPart> found = new HashMap<>();
        // A hierarchical model's own root comes first, so its children win over those reached
        // through fields.
        for (ModelPart root : roots) {
            root.getAllParts().forEach(part -> {
                for (String name : names) {
                    if (!found.containsKey(name) && part.hasChild(name)) {
                        found.put(name, part.getChild(name));
                    }
                }
            });
        }
        // Field names only fill names the child search left unmatched.
        fields.forEach(found::putIfAbsent);
        return found;
    }

    /** {@code rightHindLeg} -> {@code right_hind_leg}. */
    private static String snake(String camel) {
        StringBuilder out = new StringBuilder(camel.length() + 4);
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                // A leading capital gets no underscore, and each capital gets its own: "URL"
                // becomes "u_r_l". Digits pass through unchanged.
                if (i > 0) out.append('_');
                out.append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- Gore particles ----

    /**
     * Occasionally sheds a blood drop from each torn limb's *current* world position, so the
     * wound follows the limb as the entity moves.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            // Tracking is cleared only when the level goes away. A pause keeps it.
            if (mc.level == null) TORN.clear();
            return;
        }
        // Only every fifth tick.
        if (mc.level.getGameTime() % 5 != 0) return;

        // Iterate a copy, because entries are removed inside the loop.
        for (var entity : List.copyOf(TORN)) {
            // Removed entities and those from another level are dropped for good. Dead ones are
            // kept but skipped.
            if (entity.isRemoved() || entity.level() != mc.level) { TORN.remove(entity); continue; }
            // 1600 is 40 blocks, squared.
            if (!entity.isAlive() || entity.distanceToSqr(mc.player) > 40 * 40) continue;
            BodyPlan plan = BodyPlan.of(entity.getType());
            if (plan == null) continue;
            int torn = Tearing.torn(entity);
            for (int i = 0; i < plan.slots().size(); i++) {
                if ((torn & (1 << i)) == 0) continue;
                // Torso slots never drip.
                if (plan.slots().get(i).kind() == LimbKind.TORSO) continue;
                // One in three chance per torn limb.
                if (entity.getRandom().nextInt(3) != 0) continue;
                // Every fifth tick with a one-in-three chance works out to about one drop per 15
                // ticks per limb. Each drop lands within ±0.075 blocks of the limb.
                Vec3 at = Tearing.slotPosition(entity, plan.slots().get(i));
                mc.level.addParticle(ModParticles.BLOOD_DRIP.get(),
                        at.x + (entity.getRandom().nextDouble() - 0.5) * 0.15,
                        at.y,
                        at.z + (entity.getRandom().nextDouble() - 0.5) * 0.15,
                        0, -0.02, 0);
            }
        }
    }
}
