package com.pelnovex.binding.spoils;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.relic.EndRelics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Firstdark passives: the Sight (helmet), the Song (chestplate, a drowsing aura), Star-Step (leggings),
 * Star-Light Landing (boots), and with the full set the Mending, a damage cut and Starfall.
 */
public class FirstdarkPowers {

    /** Night Vision duration kept topped up while the helmet is worn. */
    public static final int SIGHT = 400;
    /**
     * Ambient Night Vision is renewed once it drops below this. With checks every 10 ticks it
     * stays between about 330 and 400 ticks while the helmet is on.
     */
    public static final int SIGHT_TOP = 340;

    /** The Song: its reach, and how long each doze lasts. */
    public static final double SONG_RANGE = 5.0;
    /**
     * This is three seconds, and the Song pulses every 20 ticks. A target kept in range is topped
     * up long before its doze runs out.
     */
    public static final int SONG_TICKS = 60;

    /** Star-Step: the upward speed a step gives. */
    public static final double STEP_LIFT = 0.62;

    /** Ticks before another step may be taken. */
    public static final int STEP_REST = 8;

    /** Landing loosed after a fall is harm itself: this is where it starts, and how much it can ever be. */
    public static final float LANDING_FROM = 4.0f;
    public static final float LANDING_MOST = 16.0f;
    /**
     * Landing reaches this far horizontally. Its box spans 1 block below and 2.5 above the player.
     */
    public static final double LANDING_RANGE = 3.0;

    /** The full set: health fraction above which harm is cut and the Mending works, the cut, and the heal. */
    public static final float DEEP_ABOVE = 0.5f;
    public static final float DEEP_CUT = 0.2f;
    public static final float MEND = 1.0f;
    /**
     * This is six seconds. The heal of 1.0 is half a heart every 6 seconds.
     */
    public static final int MEND_EVERY = 120;

    /** Starfall: the health fraction that sets it off, its harm and its reach. */
    public static final float START_BELOW = 0.3f;
    public static final float START_HARM = 8.0f;
    public static final double START_RANGE = 6.0;

    public static final int START_REST = 900; // 45 seconds
    public static final int START_DROWSY = 120; // 6 seconds

    /**
     * Persistent-data key holding the game time when Starfall is ready again. An absent key reads
     * as 0, which means ready.
     */
    public static final String START_AT = "binding_firstdark_start";

    /** Starlight in the air, and the dark it swims in. */
    private static final DustParticleOptions STARLIGHT = new DustParticleOptions(new Vector3f(0.82f, 0.80f, 1.0f), 1.0f);
    private static final DustParticleOptions DUSK = new DustParticleOptions(new Vector3f(0.42f, 0.30f, 0.62f), 1.3f);

    /** Game time of each player's last Star-Step. */
    private static final Map<UUID, Long> STEPPED = new HashMap<>();

    /** Players who have stepped since they last stood on something; they may not step again until then. */
    private static final Set<UUID> ALOFT = new HashSet<>();

    public static boolean wearing(LivingEntity entity, ArmorItem.Type slot) {
        return SpoilArmorItem.wearing(entity, Spoil.FIRSTDARK, slot);
    }

    public static boolean fullSet(LivingEntity entity) {
        return SpoilArmorItem.fullSet(entity, Spoil.FIRSTDARK);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }

        // back on something solid (or flying, riding, swimming): a new Star-Step may be taken
        if (player.onGround() || player.isInWater() || player.isInLava() || player.onClimbable()
                || player.isPassenger() || player.getAbilities().flying || player.isFallFlying()) {
            ALOFT.remove(player.getUUID());
        }

        // Adding the entity id gives each player an offset, so their periodic work does not all
        // land on the same tick.
        int tick = player.tickCount + player.getId();

        if (tick % 10 == 0) {
            sight(player);
        }

        if (tick % 20 == 0) {
            if (wearing(player, ArmorItem.Type.CHESTPLATE) && !player.isSpectator()) {
                // Every other one-second pulse is the slow beat, the only one allowed to deepen an
                // existing doze.
                song(player, tick % 40 == 0);
            }

            // This runs whatever armour is worn, so cooldowns still expire and sync with the set
            // off.
            ready(player);
        }

        if (tick % MEND_EVERY == 0) {
            mend(player);
        }
    }

    /** The Sight: Night Vision from the helmet, and no blindness or darkness. */
    private static void sight(ServerPlayer player) {
        MobEffectInstance night = player.getEffect(MobEffects.NIGHT_VISION);
        boolean helmet = wearing(player, ArmorItem.Type.HELMET);

        // Only ambient Night Vision is ever replaced, so a non-ambient one, such as from a potion,
        // is left alone. Without the helmet, only ambient Night Vision lasting 301 to 400 ticks is
        // removed. That is the range this method keeps it in.
        if (helmet) {
            if (night == null || (night.isAmbient() && night.getDuration() < SIGHT_TOP)) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, SIGHT, 0, true, false, false));
            }

            // blindness from the sun is kept
            if (player.hasEffect(MobEffects.BLINDNESS) && !EndRelics.sunBlinded(player)) {
                player.removeEffect(MobEffects.BLINDNESS);
            }

            if (player.hasEffect(MobEffects.DARKNESS)) {
                player.removeEffect(MobEffects.DARKNESS);
            }
        } else if (night != null && night.isAmbient() && night.getDuration() > SIGHT - 100
                && night.getDuration() <= SIGHT) {
            // took the helmet off — put the stars out
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        var effect = event.getEffectInstance().getEffect().value();
        LivingEntity entity = event.getEntity();

        // the helmet refuses darkness, and blindness unless the sun is what blinds a player
        boolean blinding = effect == MobEffects.DARKNESS.value()
                || (effect == MobEffects.BLINDNESS.value()
                    && (!(entity instanceof Player p) || !EndRelics.sunBlinded(p)));

        // This applies to any living entity wearing the helmet. A non-player refuses blindness
        // outright, since only players are checked for the sun.
        if (blinding && wearing(entity, ArmorItem.Type.HELMET)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** The Song: hostiles within {@link #SONG_RANGE} get drowsy, deepened on the slower beat. */
    static void song(ServerPlayer player, boolean stronger) {
        ServerLevel level = player.serverLevel();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SONG_RANGE), e -> e != player && e.isAlive())) {
            // The inflated box is square. This trims it to a five-block radius between positions.
            if (target.distanceToSqr(player) > SONG_RANGE * SONG_RANGE) {
                continue;
            }

            if (SpoilsHarm.immovable(target) || !SpoilsHarm.fair(player, target, null)) {
                continue;
            }

            // Only hostiles, players and mobs targeting this player are lulled. Passive animals
            // are skipped.
            boolean awake = target instanceof Enemy
                    || (target instanceof Player)
                    || (target instanceof Mob m && m.getTarget() == player);
            if (!awake || Drowsy.keptAwake(target)) {
                continue;
            }

            // already dozing: only keep it topped up, and only deepen it on the slow beat
            var nap = target.getEffect(Drowsy.EFFECT);
            // -1 stands for no doze at all.
            int amplifier = nap == null ? -1 : nap.getAmplifier();
            if (amplifier >= 2) {
                continue;
            }

            // Level 1 is only ever topped up. Level 0 is topped up on the fast beat and passed to
            // Drowsy.deepen on the slow one. A target without a doze goes to Drowsy.deepen on
            // either beat.
            if (amplifier >= 0 && (amplifier != 0 || !stronger)) {
                // A refresh happens only when the doze is shorter than SONG_TICKS, so a longer
                // one, like Starfall's 120, is never cut short.
                if (nap.getDuration() < SONG_TICKS) {
                    target.addEffect(new MobEffectInstance(Drowsy.EFFECT, SONG_TICKS, amplifier), player);
                }
            } else {
                Drowsy.deepen(target, SONG_TICKS, 0);
            }

            level.sendParticles(STARLIGHT, target.getX(),
                    target.getY() + target.getBbHeight() * 0.9, target.getZ(), 2, 0.25, 0.15, 0.25, 0.0);
        }
    }

    /** The Mending: above half health and below full, and only with the whole set on. */
    private static void mend(ServerPlayer player) {
        if (!fullSet(player) || player.isSpectator()) {
            return;
        }

        float hp = player.getHealth();
        float max = player.getMaxHealth();
        // This needs strictly above half and below full. With 20 max health it heals only between
        // 10 and 20.
        if (hp <= max * DEEP_ABOVE || hp >= max) {
            return;
        }

        player.heal(MEND);

        ServerLevel level = player.serverLevel();
        level.sendParticles(STARLIGHT, player.getX(), player.getY() + 1.0, player.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
    }

    /** With the full set on and above half health, incoming harm is cut by a fifth. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide || event.getNewDamage() <= 0.0f) {
            return;
        }

        // harm that bypasses invulnerability is not cut
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        if (!fullSet(entity)) {
            return;
        }

        // This checks health before the hit lands. At 12 of 20 health, 10 harm becomes 8. At
        // exactly 10 of 20, nothing is cut.
        if (entity.getHealth() > entity.getMaxHealth() * DEEP_ABOVE) {
            event.setNewDamage(event.getNewDamage() * 0.8f);
        }
    }

    /** Starfall goes off by itself when a hit leaves the full-set wearer below {@link #START_BELOW} health. */
    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) {
            return;
        }

        if (event.getNewDamage() <= 0.0f || !target.isAlive() || target.isSpectator()) {
            return;
        }

        // This checks health after the hit. With 20 max health, Starfall needs health under 6.
        if (target.getHealth() >= target.getMaxHealth() * START_BELOW) {
            return;
        }

        if (!fullSet(target) || !startReady(target)) {
            return;
        }

        // The source entity may be null, as with falls or fire.
        start(target, event.getSource().getEntity());
    }

    /** Starfall: everything fair around the player is hurt, shoved away and made drowsy. */
    public static void start(ServerPlayer player, @Nullable Entity aggressor) {
        // The cooldown is spent before any harm is dealt. Any damage event raised by the blast
        // below then finds Starfall already cooling down.
        spend(player, START_AT, START_REST);

        ServerLevel level = player.serverLevel();
        Vec3 origin = player.position();
        // The box spans 2 below and 3 above. The reach is trimmed to a horizontal circle below.
        AABB area = new AABB(origin.x - START_RANGE, origin.y - 2.0, origin.z - START_RANGE, origin.x + START_RANGE, origin.y + 3.0, origin.z + START_RANGE);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> SpoilsHarm.fair(player, e, aggressor))) {
            Vec3 away = target.position().subtract(origin);
            double dist = away.horizontalDistance();
            if (dist > START_RANGE) {
                continue;
            }

            // Immovable targets are still hurt. Only the push is skipped for them.
            target.hurt(SpoilsDamage.source(level, FirstdarkDamage.START, player, player), START_HARM);

            if (SpoilsHarm.immovable(target)) {
                continue;
            }

            // Right on top of the player, the direction is random, since dividing by a near-zero
            // distance gives no usable direction.
            Vec3 push = dist < 0.1
                    ? new Vec3(player.getRandom().nextDouble() - 0.5, 0.0, player.getRandom().nextDouble() - 0.5).normalize()
                    : new Vec3(away.x / dist, 0.0, away.z / dist);
            // The push is 1.4 at the centre and 0.7 at the edge. At 3 blocks it is 1.4 × 0.75 =
            // 1.05.
            double scale = 1.4 * (1.0 - (dist / START_RANGE) * 0.5);
            push = push.scale(scale);

            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.5, push.z));
            target.hasImpulse = true;
            // hurtMarked makes the server send the new velocity to the client.
            target.hurtMarked = true;

            // The hit above may have killed the target.
            if (target.isAlive()) {
                Drowsy.deepen(target, START_DROWSY, 0);

                // not yet past the first level: deepen once more
                MobEffectInstance nap = target.getEffect(Drowsy.EFFECT);
                if (nap != null && nap.getAmplifier() < 1) {
                    Drowsy.deepen(target, START_DROWSY, 0);
                }
            }
        }

        // a burst of stars at the player's feet
        StarburstEntity.burst(level, origin.add(0.0, 0.05, 0.0), 6.0f, 14);
        level.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y + 1.0, origin.z, 50, 0.4, 0.6, 0.4, 0.22);
        level.sendParticles(DUSK, origin.x, origin.y + 0.3, origin.z, 40, 2.0999999999999996, 0.1, 2.0999999999999996, 0.0);
        level.sendParticles(STARLIGHT, origin.x, origin.y + 1.2, origin.z, 30, 0.6, 0.8, 0.6, 0.0);
        level.playSound(null, origin.x, origin.y, origin.z, FirstdarkSounds.START.get(), SoundSource.PLAYERS,
                1.8f, 1.0f);
        player.displayClientMessage(Component.translatable("message.binding.firstdark.start")
                .withStyle(Spoil.FIRSTDARK.colour(), ChatFormatting.ITALIC), true);
    }

    // -------- landing & star-step ---------------------------------------------

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide) {
            return;
        }

        // every server-side fall is passed on to the arms first
        FirstdarkArms.brought(entity, event.getDistance());

        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // The threshold is checked on raw distance, but the harm below subtracts the safe fall
        // distance. A 10-block fall with the default 3 safe gives ceil(7) = 7 harm. A 25-block
        // fall gives 22, capped at 16.
        if (event.getDistance() < LANDING_FROM || !wearing(player, ArmorItem.Type.BOOTS)) {
            return;
        }

        if (player.isSpectator()) {
            return;
        }

        float safe = (float) player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        float falling = event.getDistance() - safe;
        float harm = Math.min(LANDING_MOST, Mth.ceil(falling * event.getDamageMultiplier()));
        // A zero or negative margin, or a zero damage multiplier, sets nothing off. The player's
        // own fall damage is never changed here.
        if (harm <= 0.0f) {
            return;
        }

        landing(player, harm);
    }

    /**
     * Star-Light Landing: the fall's harm, up to {@link #LANDING_MOST}, dealt to everything fair around the
     * player, weaker towards the edge, with a push outwards.
     */
    public static void landing(ServerPlayer player, float harm) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        AABB area = new AABB(at.x - LANDING_RANGE, at.y - 1.0, at.z - LANDING_RANGE, at.x + LANDING_RANGE, at.y + 2.5, at.z + LANDING_RANGE);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> SpoilsHarm.fair(player, e, null))) {
            Vec3 away = target.position().subtract(at);
            double dist = away.horizontalDistance();
            if (dist > LANDING_RANGE) {
                continue;
            }

            // Harm falls off from full at the centre to half at the edge. 8 harm at 3 blocks deals
            // 4.
            target.hurt(SpoilsDamage.source(level, FirstdarkDamage.STAR_LANDING, player, player),
                    harm * (1.0f - 0.5f * (float) (dist / LANDING_RANGE)));

            // Below 0.05 blocks there is no direction to push along.
            if (SpoilsHarm.immovable(target) || dist < 0.05) {
                continue;
            }

            // tossed up and out, never down
            Vec3 lift = new Vec3(away.x / dist, 0.0, away.z / dist).scale(0.6);
            target.setDeltaMovement(target.getDeltaMovement().add(lift.x, 0.3, lift.z));
            target.hasImpulse = true;
            target.hurtMarked = true;
        }

        StarburstEntity.burst(level, at.add(0.0, 0.05, 0.0), 3.0f, 10);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z, 20, 0.3, 0.05, 0.3, 0.12);
        level.sendParticles(DUSK, at.x, at.y + 0.2, at.z, 24, 1.2000000000000002, 0.05, 1.2000000000000002, 0.0);
        // Louder with more harm. At 16 harm the volume is 1.68.
        level.playSound(null, at.x, at.y, at.z, FirstdarkSounds.STAR_LANDING.get(), SoundSource.PLAYERS,
                1.2f + harm * 0.03f, 1.0f);
    }

    /**
     * Star-Step: one step in the air per stretch off the ground, at most every {@link #STEP_REST} ticks.
     * When asked to, it also sets the upward speed. Returns whether a step was taken.
     */
    public static boolean starStep(ServerPlayer player, boolean network) {
        if (!player.isAlive() || player.isSpectator() || !wearing(player, ArmorItem.Type.LEGGINGS)) {
            return false;
        }

        // no step from the ground, and only one until the player stands on something again
        if (player.onGround() || ALOFT.contains(player.getUUID())) {
            return false;
        }

        long now = player.level().getGameTime();
        Long last = STEPPED.get(player.getUUID());
        // A stored time later than now, as after game time goes back, does not block stepping.
        if (last != null && now - last < STEP_REST && now >= last) {
            return false;
        }

        STEPPED.put(player.getUUID(), now);
        ALOFT.add(player.getUUID());

        // When network is false the velocity is left as it is. The cooldown, aloft mark and fall
        // reset still happen.
        if (network) {
            var motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x, STEP_LIFT, motion.z);
            player.hurtMarked = true;
        }
        // This resets the fall so that fall damage and Star-Light Landing count only from the step
        // onwards.
        player.resetFallDistance();

        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY(), player.getZ(), 10, 0.25, 0.02, 0.25, 0.04);
        level.sendParticles(STARLIGHT, player.getX(), player.getY() - 0.1, player.getZ(), 12, 0.3, 0.05, 0.3, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), FirstdarkSounds.STAR_STEP.get(),
                SoundSource.PLAYERS, 0.8f, 0.95f + level.random.nextFloat() * 0.15f);
        return true;
    }

    /** Whether Starfall's cooldown has run out. */
    public static boolean startReady(Player player) {
        // An absent key reads as 0, so a fresh player is ready.
        return player.getPersistentData().getLong(START_AT) <= player.level().getGameTime();
    }

    public static long startAt(Player player) {
        return player.getPersistentData().getLong(START_AT);
    }

    static void spend(ServerPlayer player, String key, int ticks) {
        // This stores the absolute game time when the cooldown ends, not the ticks left.
        player.getPersistentData().putLong(key, player.level().getGameTime() + ticks);
        sync(player);
    }

    /** Clears both cooldowns. */
    public static void reset(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(START_AT);
        data.remove("binding_starcaller_star");
        sync(player);
    }

    /** The cooldowns last sent to each player, so unchanged ones are not sent again. */
    private static final Map<ServerPlayer, long[]> SENT = new WeakHashMap<>();

    /**
     * The cache is keyed weakly, so a discarded player object drops out. Login and respawn clear
     * it so the client is always sent the current values.
     */
    static void sync(ServerPlayer player) {
        long start = startAt(player);
        long star = FirstdarkArms.starAt(player);
        long[] last = SENT.get(player);
        if (last != null && last[0] == start && last[1] == star) {
            return;
        }
        SENT.put(player, new long[]{start, star});
        PacketDistributor.sendToPlayer(player, new FirstdarkReadyPayload(start, star));
    }

    /** Clears spent cooldowns, announces Starfall being ready again, and syncs. */
    private static void ready(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        long at = data.getLong(START_AT);
        // 0 means no cooldown stored. Removing the key means the ready message plays only once.
        if (at > 0 && now >= at) {
            data.remove(START_AT);
            // The key is cleared even without the set, but the announcement needs the full set.
            if (fullSet(player)) {
                player.playNotifySound(SpoilsSounds.READY.get(), SoundSource.PLAYERS, 0.6f, 0.6f);
                player.displayClientMessage(Component.translatable("message.binding.firstdark.start.ready")
                        .withStyle(Spoil.FIRSTDARK.colour(), ChatFormatting.ITALIC), true);
            }
        }

        // the arms' star cooldown clears quietly
        long star = data.getLong("binding_starcaller_star");
        if (star > 0 && now >= star) {
            data.remove("binding_starcaller_star");
        }

        // This is called every second but only sends when a value changed.
        sync(player);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SENT.remove(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SENT.remove(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This clears step state so a returning player starts able to step.
        STEPPED.remove(event.getEntity().getUUID());
        ALOFT.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            SENT.remove(player);
        }
    }
}
