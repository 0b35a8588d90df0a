// Stand-in for the host's MobEffectTextureManager: each effect's icon sprite.
package net.minecraft.client.resources;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    public static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png");

    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        ResourceLocation name = effect.unwrapKey().map(key -> key.location())
                .orElse(ResourceLocation.withDefaultNamespace("missingno"));
        return Minecraft.getInstance().getTextureAtlas(ATLAS).apply(name);
    }
}
