// Stand-in for the host's SkullModelBase: a head model that can be turned and opened.
package net.minecraft.client.model;

import net.minecraft.client.renderer.RenderType;

public abstract class SkullModelBase extends Model {
    public SkullModelBase() {
        super(RenderType::entityTranslucent);
    }

    public abstract void setupAnim(float mouthAnimation, float yRot, float xRot);
}
