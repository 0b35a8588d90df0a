package com.pelnovex.binding.thrall;

import com.pelnovex.binding.corpse.CorpseKinds;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A thrall's trait, taken from the kind of brain it was made with. Each trait carries its own
 * stat changes and decides which orders the thrall takes. */
public enum ThrallTrait {

    /** Takes fetch and farm orders, and moves a little faster. */
    DILIGENT("diligent", 0xD8C890, 0, 0, 0.10),

    /** Extra health. */
    MINDLESS("mindless", 0x8FB07A, 8, 0, 0),

    /** Extra attack damage. */
    VICIOUS("vicious", 0xE0504A, 0, 3, 0),

    /** Extra health and a little extra attack damage. */
    BRUTISH("brutish", 0xE0A040, 4, 1, 0),

    /** No stat changes. */
    BLINKING("blinking", 0xB070F0, 0, 0, 0),

    /** Slower, and does not take attack orders. Also the fallback for unknown ids. */
    DULL("dull", 0xA09A94, 0, 0, -0.15);

    /** Ids of the modifiers the traits put on a thrall's attributes. */
    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath("binding", "thrall_trait_health");
    private static final ResourceLocation ATTACK_ID = ResourceLocation.fromNamespaceAndPath("binding", "thrall_trait_attack");
    /**
     * Keep these ids stable. The modifiers are permanent and are saved with the thrall, and set()
     * finds the old ones by id.
     */
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("binding", "thrall_trait_speed");

    private final String id;
    private final int color;

    private final double health, attack, speed;

    /**
     * Health and attack add flat points. Speed is a fraction of the total, so 0.10 gives ×1.10 and
     * -0.15 gives ×0.85.
     */
    ThrallTrait(String id, int color, double health, double attack, double speed) {
        this.id = id;
        this.color = color;
        this.health = health;
        this.attack = attack;
        this.speed = speed;
    }

    public String id() { return id; }
    /**
     * Packed 0xRRGGBB with no alpha, for example 0xE0504A.
     */
    public int color() { return color; }
    public String nameKey() { return "thrall.binding.trait." + id; }
    public String descKey() { return "thrall.binding.trait." + id + ".desc"; }

    /** Whether a thrall with this trait takes the given order. */
    public boolean obeys(ThrallOrder order) {
        // Orders not listed fall to default, so any new order is obeyed by every trait.
        return switch(order) {
            case FETCH, FARM -> this == DILIGENT;
            case ATTACK -> this != DULL;
            default -> true;
        };
    }

    /** Puts this trait's modifiers on the thrall, replacing any earlier ones. MOVEMENT_SPEED is a
     * multiplier on the total; health is clamped to the new maximum. */
    void applyTo(ThrallEntity thrall) {
        set(thrall.getAttribute(Attributes.MAX_HEALTH), HEALTH_ID, health, AttributeModifier.Operation.ADD_VALUE);
        set(thrall.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_ID, attack, AttributeModifier.Operation.ADD_VALUE);
        set(thrall.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Only lowers health. If MINDLESS is replaced, the max drops by 8 and health above it is
        // cut, but health is never raised.
        if(thrall.getHealth() > thrall.getMaxHealth()) thrall.setHealth(thrall.getMaxHealth());
    }

    private static void set(@Nullable AttributeInstance attribute, ResourceLocation id, double value, AttributeModifier.Operation op) {
        if(attribute == null) return;
        attribute.removeModifier(id); // drop whatever an earlier trait left
        // A zero value adds no modifier, so BLINKING leaves nothing behind.
        if(value != 0) attribute.addPermanentModifier(new AttributeModifier(id, value, op));
    }

    public static ThrallTrait byId(@Nullable String id) {
        // An exact, case-sensitive match. A null id matches nothing and gives DULL.
        for(ThrallTrait trait : values()) if(trait.id.equals(id)) return trait;
        return DULL;
    }

    /** The trait for a brain taken from the given entity type; DULL when there is none. */
    public static ThrallTrait fromBrain(@Nullable EntityType<?> source) {
        // Whatever CorpseKinds returns that is not a known id also gives DULL.
        return source == null ? DULL : byId(CorpseKinds.thrallTrait(source));
    }

    public static ThrallTrait byIndex(int index) {
        ThrallTrait[] all = values();
        // Indices are ordinals, so reordering the constants changes what a stored index means.
        return index < 0 || index >= all.length ? DULL : all[index];
    }
}
