// Stand-in for Minecraft's Biome: a biome's climate (whether it rains or snows, and how warm it is) and its placed features.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    /** The placed features of each decoration step, in order; NeoForge's biome modifiers add to them. */
    private final List<List<PlacedFeature>> features = new ArrayList<>();

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        for (int i = 0; i < GenerationStep.Decoration.values().length; i++) features.add(new ArrayList<>());
    }

    /** The placed features of one decoration step, in the order they are placed. */
    public List<PlacedFeature> features(GenerationStep.Decoration step) {
        return features.get(step.ordinal());
    }

    /** Whether the feature is among this biome's, at any step. */
    public boolean hasFeature(PlacedFeature feature) {
        for (List<PlacedFeature> step : features) {
            if (step.contains(feature)) return true;
        }
        return false;
    }

    /** The temperature at a height: colder by 0.05 each 30 blocks above y 80. */
    public float getTemperature(BlockPos pos) {
        return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05F / 30.0F : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
