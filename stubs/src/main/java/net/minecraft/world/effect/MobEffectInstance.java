// Stand-in for Minecraft's MobEffectInstance: an effect on an entity, with duration, amplifier and flags, counting down.
package net.minecraft.world.effect;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    @Nullable
    private MobEffectInstance hiddenEffect;
    private final Set<EffectCure> cures = new HashSet<>();
    private boolean curesFilled;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon, @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        setDetailsFrom(other);
    }

    void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
        // Unlike Minecraft, whose copies leave the hidden effect out, this stub deep-copies the
        // hidden chain here. Both the copy constructor and the take-over in tick therefore carry
        // that chain along.
        this.hiddenEffect = other.hiddenEffect == null ? null : new MobEffectInstance(other.hiddenEffect);
        this.cures.clear();
        this.cures.addAll(other.getCures());
        this.curesFilled = true;
    }

    /** Takes over a stronger or longer instance of the same effect; a weaker longer one is kept hidden. */
    public boolean update(MobEffectInstance other) {
        if (!effect.equals(other.effect) && effect.value() != other.effect.value()) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > amplifier) {
            // Differs from Minecraft, which hides a copy of this instance only when the stronger
            // one is shorter, and otherwise keeps the hidden chain as it was. Here the chain is
            // dropped when the stronger one outlasts this one, and a copy is hidden when the
            // durations are equal too.
            if (isShorterDurationThan(other)) {
                hiddenEffect = null;
            } else {
                hiddenEffect = new MobEffectInstance(this);
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.update(other);
            }
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public MobEffectInstance withScaledDuration(float scale) {
        MobEffectInstance copy = new MobEffectInstance(this);
        copy.duration = copy.mapDuration(d -> Math.max(Math.round(d * scale), 1));
        return copy;
    }

    public int mapDuration(java.util.function.IntUnaryOperator map) {
        return isInfiniteDuration() || duration == 0 ? duration : map.applyAsInt(duration);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /** The ways this instance can be cured; the effect fills them in on first ask. */
    public Set<EffectCure> getCures() {
        if (!curesFilled) {
            curesFilled = true;
            effect.value().fillEffectCures(cures, this);
        }
        return cures;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    /**
     * This stub gives an empty body, where Minecraft copies the other instance's fade blend state.
     * The tick here never advances such a state either.
     */
    public void copyBlendState(MobEffectInstance other) {
    }

    /** One tick: applies the effect when due, counts down, and falls back to the hidden effect at the end. */
    public boolean tick(LivingEntity entity, Runnable onHiddenTakeOver) {
        if (hasRemainingDuration()) {
            int left = isInfiniteDuration() ? entity.tickCount : duration;
            if (effect.value().shouldApplyEffectTickThisTick(left, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
                entity.removeEffect(effect);
            }
            tickDownDuration();
            if (duration == 0 && hiddenEffect != null) {
                // Takes the hidden one's details, its own hidden effect among them.
                setDetailsFrom(hiddenEffect);
                onHiddenTakeOver.run();
            }
        }
        return hasRemainingDuration();
    }

    private boolean hasRemainingDuration() {
        return isInfiniteDuration() || duration > 0;
    }

    private void tickDownDuration() {
        if (hiddenEffect != null) {
            hiddenEffect.tickDownDuration();
        }
        duration = mapDuration(d -> d - 1);
    }

    public void onEffectStarted(LivingEntity entity) {
        effect.value().onEffectStarted(entity, amplifier);
    }

    public void onMobRemoved(LivingEntity entity, net.minecraft.world.entity.Entity.RemovalReason reason) {
        effect.value().onMobRemoved(entity, amplifier, reason);
    }

    public void onMobHurt(LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float amount) {
        effect.value().onMobHurt(entity, amplifier, source, amount);
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    public Tag save() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        tag.putString("id", String.valueOf(id));
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        if (hiddenEffect != null) {
            tag.put("hidden_effect", hiddenEffect.save());
        }
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Optional<? extends Holder<MobEffect>> holder = id == null ? Optional.empty()
                : BuiltInRegistries.MOB_EFFECT.getHolder(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.MOB_EFFECT, id));
        if (holder.isEmpty()) {
            return null;
        }
        MobEffectInstance hidden = tag.contains("hidden_effect", Tag.TAG_COMPOUND) ? load(tag.getCompound("hidden_effect")) : null;
        // Unlike Minecraft, where a missing show_icon falls back to the show_particles value,
        // show_icon defaults to true here.
        return new MobEffectInstance(holder.get(), tag.getInt("duration"), tag.getByte("amplifier") & 255,
                tag.getBoolean("ambient"), !tag.contains("show_particles") || tag.getBoolean("show_particles"),
                !tag.contains("show_icon") || tag.getBoolean("show_icon"), hidden);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Minecraft takes the first branch when either duration is at most 32147 and the two are
        // not both ambient. That branch orders by ambient, infinite, duration, then colour, and
        // the other by ambient, then colour. This stub uses the colour branch when both are short
        // or both ambient, and skips infinite here.
        if ((duration <= 32147 && other.duration <= 32147) || (ambient && other.ambient)) {
            int c = Boolean.compare(ambient, other.ambient);
            return c != 0 ? c : Integer.compare(effect.value().getColor(), other.effect.value().getColor());
        }
        int c = Boolean.compare(ambient, other.ambient);
        return c != 0 ? c : Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier
                && ambient == m.ambient && visible == m.visible && showIcon == m.showIcon && effect.equals(m.effect);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * effect.hashCode() + duration) + amplifier;
    }

    @Override
    public String toString() {
        return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: "
                + (isInfiniteDuration() ? "infinite" : duration);
    }
}
