/*
 * Registers every mob effect of the binding namespace through one DeferredRegister, each as a
 * holder whose supplier builds the effect only when NeoForge fires the registry event for EFFECTS.
 * Most entries are plain BindingMobEffect instances with a category and a colour. Some chain
 * addAttributeModifier calls, so the game applies those modifiers while the effect is active and
 * removes them when it ends. A few entries use dedicated effect subclasses instead. The mod helper
 * gives each modifier its own id, so modifiers from different effects on the same attribute stay
 * apart.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.effect.BindingMobEffect;
import com.pelnovex.binding.effect.BleedingEffect;
import com.pelnovex.binding.effect.ButterfingersEffect;
import com.pelnovex.binding.effect.EldritchConfusionEffect;
import com.pelnovex.binding.effect.MagnetismEffect;
import com.pelnovex.binding.effect.StormLureEffect;
import com.pelnovex.binding.effect.UpliftCurseEffect;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All duration boons and curses. Beneficial ones are {@code BENEFICIAL}, harmful ones
 * {@code HARMFUL}; the second argument is the effect colour ({@code 0xRRGGBB}).
 */
public class ModEffects {

    /**
     * Each holder below stays empty until registration for this register has run, so reading an
     * effect's value earlier fails.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "binding");

    /**
     * Short aliases keep the registration lines brief; the category decides whether the game
     * treats an effect as beneficial or harmful.
     */
    private static final MobEffectCategory GOOD = MobEffectCategory.BENEFICIAL;
    private static final MobEffectCategory BAD = MobEffectCategory.HARMFUL;

    /**
     * Builds modifier ids as binding:effect.<name>, so mod("titan_form.scale") gives
     * binding:effect.titan_form.scale. The game finds and removes a modifier by this id when the
     * effect ends, so ids on one attribute must not repeat.
     */
    private static ResourceLocation mod(String name) {
        return ResourceLocation.fromNamespaceAndPath("binding", "effect." + name);
    }

    // ===== Boons =====

    public static final DeferredHolder<MobEffect, MobEffect> TITAN_FORM = EFFECTS.register("titan_form",
            () -> new BindingMobEffect(GOOD, 0xD9A43A)
                    .addAttributeModifier(Attributes.SCALE, mod("titan_form.scale"), 0.6, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.MAX_HEALTH, mod("titan_form.health"), 10, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.ATTACK_DAMAGE, mod("titan_form.damage"), 3, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.STEP_HEIGHT, mod("titan_form.step"), 0.5, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, mod("titan_form.knockback"), 0.5, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Effect modifiers scale as amount × (amplifier + 1). At level I, scale drops from 1.0 to 0.45
     * and safe fall distance rises from 3 to 15 blocks. Speed is an ADD_MULTIPLIED_TOTAL modifier,
     * so the final speed is 1.35 times its total.
     */
    public static final DeferredHolder<MobEffect, MobEffect> PIXIE_FORM = EFFECTS.register("pixie_form",
            () -> new BindingMobEffect(GOOD, 0xF59BE6)
                    .addAttributeModifier(Attributes.SCALE, mod("pixie_form.scale"), -0.55, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, mod("pixie_form.speed"), 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, mod("pixie_form.fall"), 12, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Built from its own subclass with no attribute modifiers added here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MAGNETISM = EFFECTS.register("magnetism",
            () -> new MagnetismEffect(GOOD, 0xC0392B));

    /**
     * Registers no attribute modifiers, so holding it changes no attribute by itself.
     */
    public static final DeferredHolder<MobEffect, MobEffect> LIFESTEAL = EFFECTS.register("lifesteal",
            () -> new BindingMobEffect(GOOD, 0x8E1B2E));

    /**
     * Both reaches gain a flat 3 blocks per level; a player's entity reach of 3.0 becomes 6.0 at
     * level I.
     */
    public static final DeferredHolder<MobEffect, MobEffect> FAR_REACH = EFFECTS.register("far_reach",
            () -> new BindingMobEffect(GOOD, 0x4FB3BF)
                    .addAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, mod("far_reach.block"), 3, AttributeModifier.Operation.ADD_VALUE)
                    .addAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, mod("far_reach.entity"), 3, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Gravity is scaled on the total, so 0.08 × (1 − 0.55) = 0.036 at level I. Jump adds 35% of
     * its base, so 0.42 becomes 0.567. Safe fall distance gains 24 blocks.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MOONLEAP = EFFECTS.register("moonleap",
            () -> new BindingMobEffect(GOOD, 0xCFD8F0)
                    .addAttributeModifier(Attributes.GRAVITY, mod("moonleap.gravity"), -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, mod("moonleap.jump"), 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                    .addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, mod("moonleap.fall"), 24, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Registered with the harmful category despite sitting among the boons.
     */
    public static final DeferredHolder<MobEffect, MobEffect> UPLIFT = EFFECTS.register("uplift",
            () -> new UpliftCurseEffect(BAD, 0xDADAFF));

    public static final DeferredHolder<MobEffect, MobEffect> GLASS_BONES = EFFECTS.register("glass_bones",
            () -> new BindingMobEffect(BAD, 0xDDE8EE));

    public static final DeferredHolder<MobEffect, MobEffect> BUTTERFINGERS = EFFECTS.register("butterfingers",
            () -> new ButterfingersEffect(BAD, 0xE8C95A));

    /**
     * At level I, gravity becomes 0.08 × 1.6 = 0.128, jump becomes 0.42 − 0.126 = 0.294, and
     * movement speed ends at 0.75 times its total.
     */
    public static final DeferredHolder<MobEffect, MobEffect> LEADEN = EFFECTS.register("leaden",
            () -> new BindingMobEffect(BAD, 0x5A5F6B)
                    .addAttributeModifier(Attributes.GRAVITY, mod("leaden.gravity"), 0.6, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, mod("leaden.jump"), -0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                    .addAttributeModifier(Attributes.MOVEMENT_SPEED, mod("leaden.speed"), -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));

    // ===== Relic boons =====

    public static final DeferredHolder<MobEffect, MobEffect> ASCENSION = EFFECTS.register("ascension",
            () -> new BindingMobEffect(GOOD, 0xFFF2B0));

    public static final DeferredHolder<MobEffect, MobEffect> UNDYING = EFFECTS.register("undying",
            () -> new BindingMobEffect(GOOD, 0xF0C419));

    public static final DeferredHolder<MobEffect, MobEffect> STORMCALLER = EFFECTS.register("stormcaller",
            () -> new BindingMobEffect(GOOD, 0x6FA8FF));

    /**
     * None of the four relic boons registers attribute modifiers; they differ here only in colour.
     */
    public static final DeferredHolder<MobEffect, MobEffect> WRAITH_VEIL = EFFECTS.register("wraith_veil",
            () -> new BindingMobEffect(GOOD, 0x3B2A5C));

    // ===== Relic curses =====

    public static final DeferredHolder<MobEffect, MobEffect> STORM_LURE = EFFECTS.register("storm_lure",
            () -> new StormLureEffect(BAD, 0x3D5AFE));

    public static final DeferredHolder<MobEffect, MobEffect> WITHERING_HEX = EFFECTS.register("withering_hex",
            () -> new BindingMobEffect(BAD, 0x2B2B2B));

    /**
     * At level I, gravity doubles from 0.08 to 0.16 and jump loses half its base, from 0.42 to
     * 0.21. At level II the jump modifier is −1.0 × base, which cancels the base value before any
     * other modifiers apply.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ANCHOR = EFFECTS.register("anchor",
            () -> new BindingMobEffect(BAD, 0x37474F)
                    .addAttributeModifier(Attributes.GRAVITY, mod("anchor.gravity"), 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    .addAttributeModifier(Attributes.JUMP_STRENGTH, mod("anchor.jump"), -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));

    public static final DeferredHolder<MobEffect, MobEffect> DEEP_CALLS = EFFECTS.register("deep_calls",
            () -> new BindingMobEffect(BAD, 0x2E6B3A));

    public static final DeferredHolder<MobEffect, MobEffect> LIGHTBANE = EFFECTS.register("lightbane",
            () -> new BindingMobEffect(BAD, 0xE8D16A));

    public static final DeferredHolder<MobEffect, MobEffect> MARKED = EFFECTS.register("marked",
            () -> new BindingMobEffect(BAD, 0x7BD88F));

    /**
     * Like WITHERING_HEX, DEEP_CALLS, LIGHTBANE and MARKED, this curse carries no attribute
     * modifiers here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GRASP = EFFECTS.register("grasp",
            () -> new BindingMobEffect(BAD, 0x355E3B));

    // ===== The Deep =====

    public static final DeferredHolder<MobEffect, MobEffect> ABYSSAL_SIGHT = EFFECTS.register("abyssal_sight",
            () -> new BindingMobEffect(GOOD, 0x6CE0A0));

    /**
     * Entity reach rises by 1 block per level, from 3.0 to 4.0 at level I.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TENTACLE_LASH = EFFECTS.register("tentacle_lash",
            () -> new BindingMobEffect(GOOD, 0x3FA66B)
                    .addAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, mod("tentacle_lash.reach"), 1, AttributeModifier.Operation.ADD_VALUE));

    public static final DeferredHolder<MobEffect, MobEffect> ICHOR_BLOOD = EFFECTS.register("ichor_blood",
            () -> new BindingMobEffect(GOOD, 0x4CC25A));

    /**
     * SWIM_SPEED is NeoForge's own attribute; a base of 1.0 gains 60% of base, giving 1.6 at level
     * I.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DEEPWALKER = EFFECTS.register("deepwalker",
            () -> new BindingMobEffect(GOOD, 0x2F8F7A)
                    .addAttributeModifier(NeoForgeMod.SWIM_SPEED, mod("deepwalker.swim"), 0.6, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));

    /**
     * The chained addAttributeModifier call acts on the anonymous subclass instance, so the
     * override and the modifier live on the same effect. Max health rises by 4, two hearts, per
     * level.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DEEPBORN = EFFECTS.register("deepborn",
            () -> new BindingMobEffect(GOOD, 0x2E8B57) {
                @Override // no cures: milk cannot remove it
                public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) { }
            }
                    .addAttributeModifier(Attributes.MAX_HEALTH, mod("deepborn.health"), 4, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Uses its own subclass and adds no attribute modifiers here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> ELDRITCH_CONFUSION = EFFECTS.register("eldritch_confusion",
            () -> new EldritchConfusionEffect(BAD, 0x7A2A8C));

    // ===== Cosmetic curses =====

    public static final DeferredHolder<MobEffect, MobEffect> BLEEDING = EFFECTS.register("bleeding",
            () -> new BleedingEffect(BAD, 0x8A0A12));
}
