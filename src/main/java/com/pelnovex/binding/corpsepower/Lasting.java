package com.pelnovex.binding.corpsepower;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An effect that outlasts the cast and is ticked while it lives. */
abstract class Lasting {
    /**
     * Nothing in this class advances age. Subclasses read it against life.
     */
    final int life;
    int age;
    boolean bare;

    Lasting(int life) {
        this.life = life;
    }

    /** @return false once the effect is finished and this should be dropped. */
    boolean tick(ServerPlayer caster) {
        return true;
    }

    /** Called when the caster deals damage to a victim. */
    void hit(ServerPlayer caster, LivingEntity victim, LivingIncomingDamageEvent event) {}

    /** Called when the caster takes damage. */
    void hurt(ServerPlayer caster, LivingIncomingDamageEvent event) {}

    /** True while the given mob should pass the caster by. */
    boolean hides(ServerPlayer caster, Mob mob) {
        return false;
    }

    /** True while this effect steadies the caster. */
    boolean steadies() {
        return false;
    }

    /** Called when the effect ends. */
    void end(ServerPlayer caster) {}

    /** True if this keeps running after the corpse's skin is gone. */
    boolean outlivesSkin() {
        return false;
    }

    /** True while this effect holds the given entity. */
    boolean holds(Entity entity) {
        return false;
    }

    /** @return true if the effect took the repeated use. */
    boolean again(ServerPlayer caster) {
        return false;
    }

    /** Runs the action once the effect has reached its life in ticks. */
    static Lasting after(int ticks, Consumer<ServerPlayer> action) {
        return new Lasting(ticks) {
            @Override
            boolean tick(ServerPlayer p) {
                // The action runs on any tick where age has reached life, and this effect never
                // ends itself.
                if (age >= life) {
                    action.accept(p);
                }
                return true;
            }
        };
    }

    /**
     * An {@link #after} that keeps running after the corpse's skin is gone.
     */
    static Lasting afterAnyway(int ticks, Consumer<ServerPlayer> action) {
        return new Lasting(ticks) {
            @Override
            boolean tick(ServerPlayer p) {
                if (age >= life) {
                    action.accept(p);
                }
                return true;
            }

            @Override
            boolean outlivesSkin() {
                return true;
            }
        };
    }

    /**
     * Runs the action once when the caster is on the ground after having been airborne, or on
     * the ground past the first ten ticks.
     */
    static Lasting onLanding(int life, Consumer<ServerPlayer> action) {
        return new Lasting(life) {
            private boolean airborne;

            @Override
            boolean tick(ServerPlayer p) {
                // Any tick off the ground marks the effect as airborne. The action then waits for
                // the next tick on the ground.
                if (!p.onGround()) {
                    airborne = true;
                    return true;
                }
                // If the caster never leaves the ground, the action runs once age passes 10.
                // Returning false right after it runs means it runs only once.
                if (airborne || age > 10) {
                    action.accept(p);
                    return false;
                }
                return true;
            }
        };
    }

    @FunctionalInterface
    interface Impact {
        void land(ServerPlayer caster, LivingEntity victim);
    }

    /**
     * A charge: each tick, every hittable entity within reach that was not struck yet gets the
     * impact once. Ends after maxHits entities, or on landing if endsOnLanding is set.
     */
    static class Charge extends Lasting {
        private final int maxHits;
        private final boolean endsOnLanding;
        private final double reach;
        private final Impact impact;
        /**
         * This holds every entity hit over the whole charge, so nothing is struck twice even while
         * still in reach on later ticks.
         */
        private final Set<Entity> struck = new HashSet<>();
        private boolean airborne;

        Charge(int life, int maxHits, boolean endsOnLanding, double reach, Impact impact) {
            super(life);
            this.maxHits = maxHits;
            this.endsOnLanding = endsOnLanding;
            this.reach = reach;
            this.impact = impact;
        }

        @Override
        boolean tick(ServerPlayer caster) {
            if (!caster.onGround()) {
                airborne = true;
            } else if (endsOnLanding && (airborne || age > 10)) {
                return false;
            }
            trail(caster);
            for (LivingEntity victim : caster.level().getEntitiesOfClass(
                    LivingEntity.class,
                    caster.getBoundingBox().inflate(reach),
                    e -> !struck.contains(e) && Aim.hittable(caster, e))) {
                struck.add(victim);
                impact.land(caster, victim);
                // Checked after each hit, so the charge stops mid-sweep. With maxHits at 1 or
                // less, it ends on the first hit.
                if (struck.size() >= maxHits) {
                    return false;
                }
            }
            return true;
        }

        /** Per-tick effects while the charge lasts; does nothing by default. */
        void trail(ServerPlayer caster) {}
    }
}
