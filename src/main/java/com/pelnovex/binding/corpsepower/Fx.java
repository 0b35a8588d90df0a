package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared effects, so every power makes its sounds and particles the same way. */
final class Fx {

    private Fx() {}

    // --- sounds ----------------------------------------------------------------------------------

    /** A one-shot sound, heard from the caster's position. */
    static void play(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // The null player means the caster hears it as well as everyone nearby.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    static void play(ServerPlayer player, Holder<SoundEvent> sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    static void play(Level level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A sound that is this mod's own — looked up by name, so a missing event is simply skipped. */
    static void play(ServerPlayer player, String modSound, float volume, float pitch) {
        // Only the binding namespace is searched.
        SoundEvent sound = modSound(modSound);
        if (sound != null) {
            play(player, sound, volume, pitch);
        }
    }

    static void play(Level level, Vec3 at, String modSound, float volume, float pitch) {
        SoundEvent sound = modSound(modSound);
        if (sound != null) {
            play(level, at, sound, volume, pitch);
        }
    }

    /** A sound only this player hears. */
    static void notify(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Sent to this player alone; others nearby hear nothing.
        player.playNotifySound(sound, SoundSource.PLAYERS, volume, pitch);
    }

    @Nullable
    static SoundEvent modSound(String id) {
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("binding", id))
                .orElse(null);
    }

    // --- voices ----------------------------------------------------------------------------------
    //
    // A creature's cries are registered as <namespace>:entity.<path>.<kind>; they are looked up there.

    @Nullable
    static SoundEvent voice(EntityType<?> type, String kind) {
        // For a type keyed minecraft:cow and kind "hurt" this looks up minecraft:entity.cow.hurt;
        // null when no such event is registered.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "entity." + id.getPath() + "." + kind))
                .orElse(null);
    }

    /**
     * Has the borrowed corpse call out. Falls back to its ambient voice, and failing that to the
     * ambient sound of a copy of the creature placed at the player.
     */
    static void cry(ServerPlayer player, CorpseData corpse, String kind, float volume, float pitch) {
        SoundEvent sound = voice(corpse.type(), kind);
        // Skipped when kind is already "ambient", so the same lookup is not made twice.
        if (sound == null && !"ambient".equals(kind)) {
            // No such call — make do with its ordinary voice rather than silence.
            sound = voice(corpse.type(), "ambient");
        }
        if (sound != null) {
            play(player, sound, volume, pitch);
            return;
        }
        // Last resort: a Mob copy placed at the caster plays its ambient sound from there; a null
        // or non-Mob result stays silent.
        Entity copy = corpse.create(player.level());
        if (copy instanceof Mob mob) {
            mob.moveTo(player.getX(), player.getY(), player.getZ());
            mob.playAmbientSound();
        }
    }

    static float pitch(RandomSource random, float around) {
        // Varies pitch by up to 8% either way: around 1.0 gives 0.92 to 1.08.
        return around * (0.92F + random.nextFloat() * 0.16F);
    }

    // --- particles -------------------------------------------------------------------------------

    static void burst(ServerLevel level, ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    static void burst(ServerLevel level, ParticleOptions particle, Vec3 at, int count,
                      double dx, double dy, double dz, double speed) {
        level.sendParticles(particle, at.x, at.y, at.z, count, dx, dy, dz, speed);
    }

    /** A ring of particles flying outward. */
    static void ring(ServerLevel level, ParticleOptions particle, Vec3 centre, double radius, int count, double speed) {
        for (int i = 0; i < count; i++) {
            // 6.2831855F is 2π as a float; a count of 0 draws nothing.
            double a = 6.2831855F * i / count;
            double x = Math.cos(a);
            double z = Math.sin(a);
            // With a count of 0, dx, dy and dz become the particle's direction scaled by speed, so
            // each flies outward and slightly up instead of being scattered.
            level.sendParticles(particle, centre.x + x * radius, centre.y, centre.z + z * radius,
                    0, x, 0.02, z, speed);
        }
    }

    /** A trail of particles along a line. */
    static void line(ServerLevel level, ParticleOptions particle, Vec3 a, Vec3 b, double step) {
        Vec3 d = b.subtract(a);
        // At least one step, so a zero-length line still draws both ends without dividing by zero;
        // length 5 with step 0.5 gives n = 10 and 11 particles, both ends included.
        int n = Math.max(1, (int) (d.length() / step));
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.add(d.scale((double) i / n));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** This mod's own simple particle, or the fallback if there is none. */
    static ParticleOptions modParticle(String id, ParticleOptions fallback) {
        // Only simple types are particle options in themselves; any other type under that id gives
        // the fallback.
        return BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.fromNamespaceAndPath("binding", id))
                .filter(t -> t instanceof SimpleParticleType)
                .map(t -> (ParticleOptions) t)
                .orElse(fallback);
    }

    static Vec3 middle(Entity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /** Knocks the victim horizontally away and up, scaled by its knockback resistance. */
    static void shove(LivingEntity victim, Vec3 away, double strength, double up) {
        // Resistance 0.6 leaves give 0.4; resistance 1 or more means no shove at all.
        double give = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (give <= 0.0) {
            return;
        }
        Vec3 flat = new Vec3(away.x, 0.0, away.z);
        // An away with no horizontal part gives no sideways push, only the lift.
        flat = flat.lengthSqr() < 1.0E-6 ? Vec3.ZERO : flat.normalize();
        victim.push(flat.x * strength * give, up * give, flat.z * strength * give);
        // Makes the server send the new velocity to the client.
        victim.hurtMarked = true;
    }

    /** Sets a player's velocity directly, dismounting first and sparing them this impulse's fall damage. */
    static void launch(ServerPlayer player, Vec3 velocity) {
        if (player.isPassenger()) {
            // A passenger's motion follows its vehicle, so the player is dismounted before the
            // velocity is set.
            player.stopRiding();
        }
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        // Fall damage for this flight is measured from the launch point and skipped for this
        // impulse.
        player.currentImpulseImpactPos = player.position();
        player.setIgnoreFallDamageFromCurrentImpulse(true);
    }

    /** A damage type of this mod's own, falling back to a plain mob attack. */
    static DamageSource harm(ServerPlayer player, String type) {
        ResourceKey<DamageType> key =
                ResourceKey.create(Registries.DAMAGE_TYPE,
                        ResourceLocation.fromNamespaceAndPath("binding", type));
        // A missing binding damage type falls back to a mob attack; either way the player is the
        // source.
        return player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(key)
                .<DamageSource>map(holder -> new DamageSource(holder, player))
                .orElseGet(() -> player.damageSources().mobAttack(player));
    }

    static void tell(ServerPlayer player, String key, Object... args) {
        // true sends the message to the action bar rather than chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.GRAY), true);
    }
}
