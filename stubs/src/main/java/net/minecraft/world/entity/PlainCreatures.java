// Stand-in for the game's own creature classes that the mod names only by entity type: one plain class per kind.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * The classes of the game's creatures that the mod reaches only through their entity type (cow,
 * squid, blaze, ...): each kind shares one plain class of the host's common type for that kind, so
 * that the mod's checks against those common types see what they would.
 */
public final class PlainCreatures {
    private PlainCreatures() {
    }

    /** Cows, sheep, horses and the other breedable animals. */
    public static class Animal extends net.minecraft.world.entity.animal.Animal {
        public Animal(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }
    }

    /** Squid, fish and dolphins: they breathe under water. */
    public static class WaterAnimal extends PathfinderMob {
        public WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
            super(type, level);
        }

        @Override
        public boolean canBreatheUnderwater() { return true; }
    }

    /** The other peaceful creatures: bats, allays. */
    public static class Creature extends PathfinderMob {
        public Creature(EntityType<? extends Creature> type, Level level) {
            super(type, level);
        }
    }

    /** Snow golems. */
    public static class Golem extends net.minecraft.world.entity.animal.AbstractGolem {
        public Golem(EntityType<? extends Golem> type, Level level) {
            super(type, level);
        }
    }

    /** Blazes, guardians, silverfish and the other monsters of no kind below. */
    public static class Monster extends net.minecraft.world.entity.monster.Monster {
        public Monster(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    /** Wither skeletons and bogged. */
    public static class Skeleton extends net.minecraft.world.entity.monster.AbstractSkeleton {
        public Skeleton(EntityType<? extends Skeleton> type, Level level) {
            super(type, level);
        }
    }

    /** Pillagers, vindicators, evokers and illusioners. */
    public static class Illager extends net.minecraft.world.entity.monster.AbstractIllager {
        public Illager(EntityType<? extends Illager> type, Level level) {
            super(type, level);
        }
    }

    /** Piglins and their brutes. */
    public static class Piglin extends net.minecraft.world.entity.monster.piglin.AbstractPiglin {
        public Piglin(EntityType<? extends Piglin> type, Level level) {
            super(type, level);
        }
    }
}
