// Stand-in for Minecraft's Potion: a named set of effects a potion item can hold.
package net.minecraft.world.item.alchemy;

import java.util.List;

import javax.annotation.Nullable;

public class Potion {
    @Nullable
    private final String name;
    private final List<net.minecraft.world.effect.MobEffectInstance> effects;

    public Potion(net.minecraft.world.effect.MobEffectInstance... effects) {
        this(null, effects);
    }

    public Potion(@Nullable String name, net.minecraft.world.effect.MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public static String getName(java.util.Optional<net.minecraft.core.Holder<Potion>> potion, String prefix) {
        if (potion.isPresent()) {
            String own = potion.get().value().name;
            if (own != null) {
                return prefix + own;
            }
            return prefix + potion.get().unwrapKey().map(k -> k.location().getPath()).orElse("empty");
        }
        return prefix + "empty";
    }

    public List<net.minecraft.world.effect.MobEffectInstance> getEffects() {
        return effects;
    }

    public boolean hasInstantEffects() {
        for (net.minecraft.world.effect.MobEffectInstance e : effects) {
            if (e.getEffect().value().isInstantenous()) {
                return true;
            }
        }
        return false;
    }
}
