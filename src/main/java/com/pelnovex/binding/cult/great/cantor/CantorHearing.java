package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.deep.kin.DeepKinEffects;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.spoils.FathomPowers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.GameEventTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * What the Cantor hears. Players' vibrations and the blows they land are weighted and passed
 * to every listening Cantor; noises no living thing made are passed on as world noises. Each
 * Cantor keeps its own {@link Ears}, and nearby players are sent a readout of how loud they
 * are to it.
 */
public final class CantorHearing {
    private CantorHearing() {
    }

    /** Loud enough to hear. */
    public static final float HEARD = 10.0F;
    /** Loud enough to wake it. */
    public static final float WAKES = 30.0F;
    /** The ears saturate here. */
    public static final float MAX = 100.0F;
    public static final double WAKE_NEAR = 7.0;

    /** Hearing range (blocks) roaming / hunting. */
    public static final double RANGE_ROAMING = 28.0;
    public static final double RANGE_HUNTING = 36.0;
    /** Within this distance a sound is heard at full weight. */
    public static final double FULL = 12.0;

    /** Decay factor applied to every loudness each time the ears tick. */
    static final float DECAY = 0.965F;
    /** Below this a loudness is dropped; also the dimming of a silenced sound. */
    static final float SILENCED = 0.25F;
    /** Damping the drowned mask brings. */
    static final float MASKED = 0.75F;

    /** A blow a player lands is loud; a blow on the Cantor itself is louder. */
    static final float BLOW = 14.0F;
    static final float BLOW_ON_IT = 24.0F;
    static final float FELT = 18.0F;

    static final double TOUCH = 2.3;

    /** Every listening Cantor, held weakly. */
    private static final Set<CantorEntity> LISTENING =
            Collections.newSetFromMap(new WeakHashMap<>());

    static void listen(CantorEntity cantor) {
        LISTENING.add(cantor);
    }

    static void stopListening(CantorEntity cantor) {
        LISTENING.remove(cantor);
    }

    /** A Cantor's ears: loudness per player, and where and when each was last heard. */
    public static final class Ears {

        private final Map<UUID, Float> loud = new HashMap<>();
        private final Map<UUID, Vec3> where = new HashMap<>();
        private final Map<UUID, Long> when = new HashMap<>();
        /** Last noise heard that no player made, and when. */
        private @Nullable Vec3 noise;
        private long noiseAt = Long.MIN_VALUE;

        public float of(Player player) {
            return loud.getOrDefault(player.getUUID(), 0.0F);
        }

        public boolean hears(Player player) {
            return of(player) >= HEARD;
        }

        /** Where this player was last heard (null if never). */
        public @Nullable Vec3 lastHeard(Player player) {
            return where.get(player.getUUID());
        }

        /** The game time this player was last heard at. */
        public long lastHeardAt(Player player) {
            return when.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        }

        /** Adds loudness for a player, heard at the given place. */
        void hear(Player player, float amount, Vec3 at, long now) {
            if (amount <= 0) return;
            // Loudness adds up and is capped at MAX, e.g. 95 + 12 -> 100.
            loud.merge(player.getUUID(), amount, (a, b) -> Math.min(MAX, a + b));
            where.put(player.getUUID(), at);
            when.put(player.getUUID(), now);
        }

        /** Sets a player's loudness outright, heard from where they stand. */
        public void set(Player player, float value, long now) {
            // Clamped to 0..MAX, so a negative value stores 0.
            loud.put(player.getUUID(), Mth.clamp(value, 0.0F, MAX));
            where.put(player.getUUID(), player.position());
            when.put(player.getUUID(), now);
        }

        /** A non-player noise reached the Cantor: remember where and when. */
        void noise(Vec3 at, long now) {
            noise = at;
            noiseAt = now;
        }

        /** Where a world noise was heard within the given time, if any. */
        public @Nullable Vec3 noiseSince(long now, long within) {
            // A noise counts while now - noiseAt <= within, e.g. noiseAt 100, within 60: heard
            // through 160, gone at 161.
            return noise != null && now - noiseAt <= within ? noise : null;
        }

        void forgetNoise() {
            // noiseAt is kept; noiseSince checks noise first, so nothing is returned after this.
            noise = null;
        }

        void tick() {
            // decay; drop below SILENCED
            Iterator<Map.Entry<UUID, Float>> it = loud.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Float> e = it.next();
                // Each tick multiplies by 0.965, roughly halving every 19.5 ticks. From MAX it
                // takes about 168 ticks to fall under SILENCED and be dropped.
                float v = e.getValue() * DECAY;
                if (v < SILENCED) it.remove();
                else e.setValue(v);
            }
            // once the maps grow past 32, shed entries for players no longer heard
            if (where.size() > 32) where.keySet().retainAll(loud.keySet());
            if (when.size() > 32) when.keySet().retainAll(loud.keySet());
        }

        /** The loudest player it hunts within range, at least HEARD loud. */
        public @Nullable ServerPlayer loudest(CantorEntity cantor, ServerLevel level, double range) {
            ServerPlayer best = null;
            // Starting at HEARD excludes anyone quieter. An equal loudness also replaces the
            // current best, so ties go to whichever comes later in HashMap order.
            float bestLoud = HEARD;
            for (var e : loud.entrySet()) {
                // Players not in this level, including those offline, are skipped.
                if (e.getValue() < bestLoud || !(level.getPlayerByUUID(e.getKey()) instanceof ServerPlayer p)) continue;
                if (!cantor.hunts(p)) continue;
                if (p.distanceToSqr(cantor) > range * range) continue;
                best = p;
                bestLoud = e.getValue();
            }
            return best;
        }

        public void clear() {
            loud.clear();
            where.clear();
            when.clear();
            noise = null;
        }

        /** Loudness per player, as text. */
        public String describe(ServerLevel level) {
            if (loud.isEmpty()) return "hears nobody";
            StringBuilder sb = new StringBuilder();
            for (var e : loud.entrySet()) {
                Player p = level.getPlayerByUUID(e.getKey());
                if (sb.length() > 0) sb.append(", ");
                // Players not found in this level show as the first 8 characters of their UUID.
                sb.append(p == null ? e.getKey().toString().substring(0, 8)
                                : p.getGameProfile().getName())
                        .append(' ').append(String.format("%.0f", e.getValue()));
            }
            return sb.toString();
        }
    }

    // --- game events ------------------------------------------------------

    static void onGameEvent(VanillaGameEvent event) {
        if (LISTENING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        Holder<GameEvent> sound = event.getVanillaEvent();
        // Only events in the vibrations tag are heard.
        if (!sound.is(GameEventTags.VIBRATIONS)) return;
        Entity cause = event.getCause();
        Vec3 at = event.getEventPosition();
        if (cause instanceof Player player) {
            if (player.isSpectator() || player.isCreative()) return;
            // Sneaking hides the events in the ignore-while-sneaking tag.
            if (player.isSteppingCarefully() && sound.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) return;
            // e.g. a sprinting step with the mask: 6.4 * 0.75 = 4.8; if the event was canceled,
            // 4.8 * 0.25 = 1.2.
            float w = weight(sound, player) * damp(player)
                    // a canceled vibration still counts, at a quarter
                    * (event.isCanceled() ? SILENCED : 1.0F);
            if (CantorDamage.debug)
                BindingMod.LOGGER.info("[cantor] sound {} by {}: {}{} ({} listening)",
                        sound.getRegisteredName(), player.getGameProfile().getName(), w,
                        event.isCanceled() ? " (silenced)" : "", LISTENING.size());
            for (CantorEntity cantor : List.copyOf(LISTENING))
                cantor.heardSound(level, player, w, at);
        } else if (!(cause instanceof LivingEntity) && !event.isCanceled()) {
            // A noise no living thing made: the Cantor only learns where it was.
            for (CantorEntity cantor : List.copyOf(LISTENING))
                cantor.heardNoise(level, at);
        }
    }

    // --- damage events ----------------------------------------------------

    static void onDamage(LivingDamageEvent.Post event) {
        if (LISTENING.isEmpty() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        // The source's entity must be a player other than the victim, so self-harm, spectators and
        // creative players make no sound.
        if (!(event.getSource().getEntity() instanceof Player player) || player == event.getEntity()
                || player.isSpectator() || player.isCreative()) return;
        boolean onIt = event.getEntity() instanceof CantorEntity;
        // e.g. a blow on the Cantor, masked and silenced: 24 * 0.75 * 0.25 = 4.5, below HEARD.
        float w = (onIt ? BLOW_ON_IT : BLOW) * damp(player)
                * (silenced(player) ? SILENCED : 1.0F);
        if (CantorDamage.debug)
            BindingMod.LOGGER.info("[cantor] blow by {}{}: {}", player.getGameProfile().getName(),
                    onIt ? " on it" : "", w);
        // The blow is heard at the attacker's position, not the victim's.
        for (CantorEntity cantor : List.copyOf(LISTENING))
            cantor.heardSound(level, player, w, player.position());
    }

    // --- weights ----------------------------------------------------------

    /** How loud a vanilla game event is, in Cantor-hearing units. Sprinting makes footsteps louder. */
    static float weight(Holder<GameEvent> e, Player player) {
        // Any vibration not listed below weighs 5.
        if (e.is(GameEvent.STEP.key())) return player.isSprinting() ? 6.4F : 4.0F;
        if (e.is(GameEvent.HIT_GROUND.key())) return 6.0F;
        if (e.is(GameEvent.SWIM.key()) || e.is(GameEvent.FLAP.key())) return 2.5F;
        if (e.is(GameEvent.SPLASH.key())) return 12.0F;
        if (e.is(GameEvent.BLOCK_DESTROY.key())) return 16.0F;
        if (e.is(GameEvent.BLOCK_PLACE.key())) return 12.0F;
        if (e.is(GameEvent.ENTITY_DAMAGE.key())) return 10.0F;
        if (e.is(GameEvent.PROJECTILE_SHOOT.key())) return 10.0F;
        // An instrument or note block alone reaches WAKES.
        if (e.is(GameEvent.INSTRUMENT_PLAY.key()) || e.is(GameEvent.NOTE_BLOCK_PLAY.key())) return 30.0F;
        if (e.is(GameEvent.EAT.key()) || e.is(GameEvent.DRINK.key())) return 6.0F;
        if (e.is(GameEvent.BLOCK_OPEN.key()) || e.is(GameEvent.BLOCK_CLOSE.key())
                || e.is(GameEvent.CONTAINER_OPEN.key()) || e.is(GameEvent.CONTAINER_CLOSE.key())) return 8.0F;
        if (e.is(GameEvent.ITEM_INTERACT_START.key()) || e.is(GameEvent.ITEM_INTERACT_FINISH.key())
                || e.is(GameEvent.EQUIP.key()) || e.is(GameEvent.UNEQUIP.key())) return 2.0F;
        return 5.0F;
    }

    /** Wearing the drowned mask dampens every sound. */
    static float damp(Player player) {
        return RelicWear.wearsMaskOf(player, "drowned") ? MASKED : 1.0F;
    }

    /** Whether a player's blows are muffled: a full maw-hide set, low loudness, the ring of
     * the mire, or the muffled effect. */
    static boolean silenced(Player player) {
        return MawHideArmorItem.fullSet(player) || FathomPowers.loudness(player) < 1.0F
                || RelicWear.wears(player, Relic.RING_OF_THE_MIRE)
                || player.hasEffect(DeepKinEffects.MUFFLED);
    }

    /** Full within FULL blocks, falling to 0.35 toward the range, nothing at or beyond it. */
    static float falloff(double distance, double range) {
        if (distance <= FULL) return 1.0F;
        if (distance >= range) return 0.0F;
        // e.g. range 36, distance 24: t = 0.5, giving 0.675. At or past the range the weight is 0,
        // not 0.35.
        return (float) Mth.lerp((distance - FULL) / (range - FULL), 1.0, 0.35);
    }

    // --- reporting --------------------------------------------------------

    /**
     * Every five ticks, sends each player near a Cantor how loud it hears them and whether it
     * targets them; players no longer near any get one zeroed readout.
     */
    static void tell(MinecraftServer server) {
        // A readout goes out once every 5 ticks.
        if (server.getTickCount() % 5 != 0) return;
        Map<UUID, Integer> now = new HashMap<>();
        for (CantorEntity cantor : List.copyOf(LISTENING)) {
            if (cantor.isRemoved() || !(cantor.level() instanceof ServerLevel level)) continue;
            // The readout reaches 8 blocks past the hearing range, so players see it before they
            // can be heard.
            double range = cantor.hearingRange() + 8.0;
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator() || p.distanceToSqr(cantor) > range * range) continue;
                // Loudness is rounded and clamped to 0..100 so it fits in the low byte.
                int loud = Mth.clamp(Math.round(cantor.ears().of(p)), 0, 100);
                int state = cantor.getTarget() == p ? 2 : 1;
                // across several Cantors, keep the highest state and the highest loudness
                int packed = (state << 8) | loud;
                now.merge(p.getUUID(), packed, (a, b) -> {
                    int sa = a >> 8, sb = b >> 8, la = a & 0xff, lb = b & 0xff;
                    // Each part takes its own maximum, so the state and the loudness may come from
                    // different Cantors.
                    return (Math.max(sa, sb) << 8) | Math.max(la, lb);
                });
            }
        }
        for (var e : now.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue;
            int packed = e.getValue();
            PacketDistributor.sendToPlayer(p, new CantorEarPayload(
                    (byte) (packed & 0xff), (byte) (packed >> 8)));
            TOLD.put(e.getKey(), packed);
        }
        // A player told last time but not this time gets one zeroed readout, then is forgotten. If
        // they are offline, they are only forgotten.
        TOLD.entrySet().removeIf(e -> {
            if (now.containsKey(e.getKey())) return false;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) PacketDistributor.sendToPlayer(p, new CantorEarPayload((byte) 0, (byte) 0));
            return true;
        });
    }

    /** Players last sent a readout by {@link #tell}, with what was sent. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    static void clear() {
        LISTENING.clear();
        TOLD.clear();
    }
}
