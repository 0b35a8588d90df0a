// Stand-in for Minecraft's Structure: a kind of structure and the generation step it is placed in.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.GenerationStep;

public abstract class Structure {
    private final GenerationStep.Decoration step;

    protected Structure(GenerationStep.Decoration step) {
        this.step = step;
    }

    public GenerationStep.Decoration step() {
        return step;
    }
}
