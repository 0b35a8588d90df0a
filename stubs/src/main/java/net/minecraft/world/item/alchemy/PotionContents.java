// Stand-in for Minecraft's PotionContents: a potion item's potion, colour and extra effects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
                             List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    private static final int EMPTY_COLOR = 0xF800F8;
    /**
     * custom_effects is neither read nor written, so a decoded value always has no custom effects
     * and any it had are lost on encoding. Minecraft's codec carries them as a third optional
     * field.
     */
    public static final com.mojang.serialization.Codec<PotionContents> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    net.minecraft.core.registries.BuiltInRegistries.POTION.byNameCodec()
                            .xmap(p -> (Holder<Potion>) net.minecraft.core.registries.BuiltInRegistries.POTION.wrapAsHolder(p), Holder::value)
                            .optionalFieldOf("potion").forGetter(PotionContents::potion),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor)
            ).apply(i, (potion, color) -> new PotionContents(potion, color, List.of())));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && (potion.get().equals(other) || potion.get().value() == other.value());
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public void forEachEffect(Consumer<MobEffectInstance> action) {
        potion.ifPresent(p -> p.value().getEffects().forEach(e -> action.accept(new MobEffectInstance(e))));
        customEffects.forEach(e -> action.accept(new MobEffectInstance(e)));
    }

    public PotionContents withPotion(Holder<Potion> other) {
        return new PotionContents(Optional.of(other), customColor, customEffects);
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> more = new ArrayList<>(customEffects);
        more.add(effect);
        return new PotionContents(potion, customColor, List.copyOf(more));
    }

    public boolean hasEffects() {
        return !customEffects.isEmpty() || potion.isPresent() && !potion.get().value().getEffects().isEmpty();
    }

    /** The custom colour, else the effects' colours mixed by level, else the colour of no effect. */
    public int getColor() {
        if (customColor.isPresent()) {
            return customColor.get();
        }
        int r = 0;
        int g = 0;
        int b = 0;
        int n = 0;
        for (MobEffectInstance e : getAllEffects()) {
            if (e.isVisible()) {
                int c = e.getEffect().value().getColor();
                int w = e.getAmplifier() + 1;
                r += w * (c >> 16 & 255);
                g += w * (c >> 8 & 255);
                b += w * (c & 255);
                n += w;
            }
        }
        return n == 0 ? EMPTY_COLOR : (r / n) << 16 | (g / n) << 8 | (b / n);
    }
}
