// Stand-in for Minecraft's LevelBasedValue: a number that depends on an enchantment's level.
package net.minecraft.world.item.enchantment;

@FunctionalInterface
public interface LevelBasedValue {
    float calculate(int level);

    static LevelBasedValue constant(float value) {
        return level -> value;
    }

    /** base at level 1, plus perLevel for each level above. */
    static LevelBasedValue perLevel(float base, float perLevelAboveFirst) {
        return level -> base + perLevelAboveFirst * (level - 1);
    }

    static LevelBasedValue perLevel(float perLevel) {
        return perLevel(perLevel, perLevel);
    }
}
