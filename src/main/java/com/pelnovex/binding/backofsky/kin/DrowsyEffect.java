package com.pelnovex.binding.backofsky.kin;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

/**
 * The drowsy effect.
 *
 * <p>Each shallow depth slows movement by a further tenth. Asleep removes all
 * movement, jumping and flying speed; {@link #applyEffectTick} additionally
 * stops a sleeping mob's navigation and horizontal motion and shows dust
 * motes above it.</p>
 */
public class DrowsyEffect extends MobEffect {

    /**
     * Each modifier needs its own id. The attribute modifiers are keyed by these.
     */
    private static final ResourceLocation SLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "drowsy");
    private static final ResourceLocation STILL =
            ResourceLocation.fromNamespaceAndPath("binding", "drowsy.asleep");
    private static final ResourceLocation GROUNDED =
            ResourceLocation.fromNamespaceAndPath("binding", "drowsy.asleep_flying");

    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(0.84F, 0.82F, 0.96F), 0.9F);

    public DrowsyEffect() {
        super(MobEffectCategory.HARMFUL, 0x9C98B8);

        // `ADD_MULTIPLIED_TOTAL` scales the total by 1 plus the value. Amplifier 0 gives 90% speed
        // and amplifier 2 gives 70%. Asleep gives -1.0, which is zero speed. The jump and flying
        // modifiers below stay at 0.0 until sleep.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, SLOW,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amplifier -> amplifier >= Drowsy.ASLEEP ? -1.0 : -0.1 * (amplifier + 1));

        // Asleep: no jumping.
        addAttributeModifier(Attributes.JUMP_STRENGTH, STILL,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amplifier -> amplifier >= Drowsy.ASLEEP ? -1.0 : 0.0);

        // Asleep: no flying.
        addAttributeModifier(Attributes.FLYING_SPEED, GROUNDED,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amplifier -> amplifier >= Drowsy.ASLEEP ? -1.0 : 0.0);
    }

    /** Ticks only while asleep, every sixth tick of the duration. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Shallow drowsiness never ticks. In sleep, durations 60, 54, 48 and so on tick, about ten
        // times in a longest sleep.
        return amplifier >= Drowsy.ASLEEP && duration % 6 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Particles are sent from the server to the watching clients.
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(MOTE, entity.getX(), entity.getY() + entity.getBbHeight() + 0.15, entity.getZ(),
                    1, 0.12, 0.05, 0.12, 0.0);
            if (entity instanceof Mob mob) {
                // This repeats on every effect tick. `DrowsyEvents` stops navigation only once,
                // when sleep begins.
                mob.getNavigation().stop();
                // Gravity and falling still apply to a sleeping mob.
                mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.0, 1.0, 0.0)); // keep only vertical motion
            }
        }
        // Returning true keeps the effect on the entity.
        return true;
    }
}
