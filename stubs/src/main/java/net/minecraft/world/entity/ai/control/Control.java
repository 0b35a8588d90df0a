// Stand-in for Minecraft's Control: the marker of a mob's look, move and jump controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxDelta) {
        float d = net.minecraft.util.Mth.degreesDifference(from, to);
        float step = net.minecraft.util.Mth.clamp(d, -maxDelta, maxDelta);
        return from + step;
    }
}
