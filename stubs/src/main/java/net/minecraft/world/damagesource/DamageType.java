// Stand-in for Minecraft's DamageType: a kind of damage: message id, difficulty scaling, exhaustion and effects.
package net.minecraft.world.damagesource;

/**
 * A plain final class rather than Minecraft's record, so equals and hashCode go by identity, not
 * by field values.
 */
public final class DamageType {
    private final String msgId;
    private final DamageScaling scaling;
    private final float exhaustion;
    private final DamageEffects effects;
    private final DeathMessageType deathMessageType;

    public DamageType(String msgId, DamageScaling scaling, float exhaustion, DamageEffects effects,
                      DeathMessageType deathMessageType) {
        this.msgId = msgId;
        this.scaling = scaling;
        this.exhaustion = exhaustion;
        this.effects = effects;
        this.deathMessageType = deathMessageType;
    }

    public DamageType(String msgId, DamageScaling scaling, float exhaustion) {
        this(msgId, scaling, exhaustion, DamageEffects.HURT, DeathMessageType.DEFAULT);
    }

    public DamageType(String msgId, DamageScaling scaling, float exhaustion, DamageEffects effects) {
        this(msgId, scaling, exhaustion, effects, DeathMessageType.DEFAULT);
    }

    public DamageType(String msgId, float exhaustion, DamageEffects effects) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion, effects);
    }

    public DamageType(String msgId, float exhaustion) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion);
    }

    public String msgId() {
        return msgId;
    }

    public DamageScaling scaling() {
        return scaling;
    }

    public float exhaustion() {
        return exhaustion;
    }

    public DamageEffects effects() {
        return effects;
    }

    public DeathMessageType deathMessageType() {
        return deathMessageType;
    }

    @Override
    public String toString() {
        return "DamageType[" + msgId + "]";
    }
}
