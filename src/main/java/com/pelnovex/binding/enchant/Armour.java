package com.pelnovex.binding.enchant;

import com.pelnovex.binding.camp.TearKin;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.relic.RelicSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The dry rolls of the five armour marks:
 * <ul>
 *   <li><b>Lidless</b> — watchful mobs within range that have no other prey are
 *       turned onto you.</li>
 *   <li><b>Clinging</b> — sneaking against a wall, you build up no fall distance.
 *       The Womb, the Sunken Hall and the Back of the Sky give nothing to cling to.</li>
 *   <li><b>Numb</b> — timed effects on you run shorter.</li>
 *   <li><b>Steeped</b> — timed effects on you run longer.</li>
 *   <li><b>Skittish</b> — when something wounds you, you bolt with a burst of speed,
 *       and slow down once it wears off.</li>
 * </ul>
 */
public class Armour {

    /** The Lidless marks' sight, sane and aroused. */
    public static final double[] LIDLESS_SIGHT = {16, 24};
    /** …and the eye the mark gives you. */
    public static final double[] LIDLESS_FOUND = {32, 48};
    /**
     * Lidless looks around once every this many ticks for each player, not on every tick.
     */
    static final int LIDLESS_EVERY = 40;
    /**
     * The least ticks between two "found" messages to the same player.
     */
    static final int LIDLESS_TELL = 600;

    /** How long a watchful mob keeps the Lidless follow boost on a found player. */
    static final int LIDLESS_HOLD = 200;

    /**
     * The single id every Lidless follow boost goes under. Knell's heard boost uses its own id,
     * knell_heard.
     */
    private static final ResourceLocation LIDLESS_FOLLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "lidless_found");

    /** How much Numb shortens and Steeped lengthens an effect, per mark. */
    public static final float[] EFFECT_SHIFT = {0.3f, 0.5f};

    /** Effects this short or shorter are left alone, and no rescaled effect drops below it. */
    static final int EFFECT_BRIEF = 20;

    /** Skittish: the speed burst's duration per mark, and the rest between bursts. */
    public static final int[] SKITTISH_TICKS = {40, 60};
    /**
     * Ticks from the start of one bolt to the earliest next one. It must stay above the longest
     * SKITTISH_TICKS, or a new bolt would overwrite a falter that has not yet landed.
     */
    static final int SKITTISH_REST = 160;

    /** Guard against reentrancy: our own {@code addEffect} passes back through the applicable event. */
    private static boolean shifting;

    /**
     * at is the game tick the speed burst ends and the slowness begins; ticks is the slowness
     * length, equal to the burst's.
     */
    private record Falter(long at, int ticks) {}

    /**
     * Weak keys, so these maps never keep a departed player's object alive.
     */
    private final Map<Player, Long> boltReady = new WeakHashMap<>();
    private final Map<Player, Falter> falters = new WeakHashMap<>();
    private final Map<Player, Long> lastTold = new WeakHashMap<>();

    // --- Lidless --------------------------------------------------------------------------

    /**
     * Per tick: ends a Skittish bolt with its falter, lets Lidless look around every
     * {@link #LIDLESS_EVERY} ticks at a per-player offset, and keeps a clinging player
     * from building up fall distance.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        Falter falter = falters.get(player);
        // The check is >= rather than ==, so a falter whose exact tick was skipped still lands on
        // the next tick this player is processed.
        if (falter != null && now >= falter.at()) {
            // Removed before the slowness is added, so each falter fires exactly once.
            falters.remove(player);
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, falter.ticks(), 0, false, true, true));
        }

        // Offsetting by the entity id spreads players' searches over different ticks. Id 7 looks
        // at ticks 33, 73, 113, and so on.
        if ((now + player.getId()) % LIDLESS_EVERY == 0L) {
            int lidless = Eldritch.LIDLESS.level(player, EquipmentSlot.HEAD);
            if (lidless > 0) {
                // Levels above the table's length use its last entry: level 3 gets range 48.
                watched(player, level, LIDLESS_FOUND[Math.min(lidless, LIDLESS_FOUND.length) - 1]);
            }
        }

        // Fall distance is tested first, so the collision query in clinging() runs only while the
        // player is falling.
        if (player.fallDistance > 0.0f && clinging(player)) {
            player.resetFallDistance();
        }
    }

    /** Every watchful mob in range without other prey is turned onto the player, who is told so now and then. */
    private void watched(ServerPlayer player, ServerLevel level, double range) {
        if (!player.canBeSeenAsEnemy()) return; // Not targetable: nothing to find.
        boolean found = false;
        // The boost lasts until this tick, so each look refreshes it for another 200 ticks.
        long until = level.getGameTime() + LIDLESS_HOLD;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range, range * 0.5, range),
                mob -> mob.isAlive()
                        && (mob.getTarget() == null || mob.getTarget() == player)
                        && isWatchful(mob)
                        && mob.canAttack(player)
                        && !mob.getType().is(Tags.EntityTypes.BOSSES))) {
            // Boost the mob's follow range until the hold ends, then turn it on the player if it is idle.
            Roused.boost(mob, LIDLESS_FOLLOW, range, until);
            // Mobs already hunting this player have their boost refreshed but are not counted as
            // found.
            if (mob.getTarget() == null) {
                mob.setTarget(player);
                // Setting a target is not guaranteed to stick, so success is judged by reading the
                // target back.
                found |= mob.getTarget() == player;
            }
        }
        Long told = lastTold.get(player);
        // The first find always tells the player. After that, at most one message per LIDLESS_TELL
        // ticks.
        if (found && (told == null || level.getGameTime() - told >= LIDLESS_TELL)) {
            lastTold.put(player, level.getGameTime());
            player.displayClientMessage(Component.translatable("message.binding.lidless.found")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            // A quiet gaze, heard only by the player.
            player.playNotifySound(RelicSounds.GAZE.get(), SoundSource.HOSTILE, 0.5f, 1.2f);
        }
    }

    /**
     * The watchful: cultists of the Watchful cult, the Unblinking, and the Tear-Kin of
     * the Watchful cult.
     */
    static boolean isWatchful(Mob mob) {
        // A cultist is judged by its cult alone, never by its type id.
        if (mob instanceof CultistEntity cultist) return cultist.cult() == Cult.WATCHFUL;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // Compared as the full "namespace:path" string.
        if (id.toString().equals("binding:unblinking")) return true;
        for (TearKin.Kin kin : TearKin.of(Cult.WATCHFUL)) {
            if (kin.id().equals(id.toString())) return true;
        }
        return false;
    }

    // --- Numb / Steeped -------------------------------------------------------------------

    /**
     * Numb and Steeped: a player's timed, non-neutral effect is refused and granted again
     * with its duration scaled by the chest marks. Ambient effects, such as beacon pulses,
     * are left be.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onEffect(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        // The guard lets our own re-added copy through untouched. Client-side and non-player
        // entities are never scaled.
        if (shifting || entity.level().isClientSide || !(entity instanceof Player)) return;
        // Running at LOW priority, this respects a refusal made by an earlier handler.
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return;
        MobEffectInstance effect = event.getEffectInstance();
        // Infinite, ambient and brief effects pass unchanged.
        if (effect.isInfiniteDuration() || effect.isAmbient() || effect.getDuration() <= EFFECT_BRIEF) return;
        MobEffectCategory category = effect.getEffect().value().getCategory();
        // Neutral effects are never scaled, whatever the marks.
        if (category == MobEffectCategory.NEUTRAL) return;

        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        float factor = factor(
                Eldritch.NUMB.level(chest),
                Eldritch.STEEPED.level(chest));
        // Exact comparison holds, because factor() returns the literal 1.0f when neither mark is
        // present.
        if (factor == 1.0f) return;

        // A 600-tick effect becomes 300 under Numb II and 780 under Steeped I. A 25-tick effect
        // under Numb II rounds to 13, then is lifted to 20.
        int duration = Math.max(EFFECT_BRIEF, Math.round(effect.getDuration() * factor));
        // The original is refused and a scaled copy keeps its amplifier, ambient, visibility and
        // icon flags. Other handlers still see the copy; only this one skips it.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        shifting = true;
        try {
            entity.addEffect(new MobEffectInstance(effect.getEffect(), duration,
                    effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon()),
                    event.getEffectSource());
        } finally {
            // Resetting in finally keeps a thrown exception from leaving the guard set and
            // switching scaling off for good.
            shifting = false;
        }
    }

    /**
     * The duration multiplier of the two chest marks: Numb 0.7/0.5 and Steeped 1.3/1.5.
     * Numb speaks for a chest carrying both.
     */
    static float factor(int numb, int steeped) {
        // Numb is checked first, so it wins on a chest with both marks.
        if (numb > 0) return 1.0f - EFFECT_SHIFT[Math.min(numb, EFFECT_SHIFT.length) - 1];
        if (steeped > 0) return 1.0f + EFFECT_SHIFT[Math.min(steeped, EFFECT_SHIFT.length) - 1];
        return 1.0f;
    }

    // --- Clinging -------------------------------------------------------------------------

    private static final ResourceLocation SUNKEN_HALL =
            ResourceLocation.fromNamespaceAndPath("binding", "sunken_hall");
    private static final ResourceLocation WOMB =
            ResourceLocation.fromNamespaceAndPath("binding", "womb");
    private static final ResourceLocation BACK_OF_THE_SKY =
            ResourceLocation.fromNamespaceAndPath("binding", "back_of_the_sky");

    /** How far past the player's hitbox Clinging feels for a wall. */
    private static final double WALL = 0.05;

    /** Clinging works in every dimension but the Sunken Hall, the Womb and the Back of the Sky. */
    public static boolean clingsHere(Level level) {
        ResourceLocation where = level.dimension().location();
        return !where.equals(SUNKEN_HALL) && !where.equals(WOMB) && !where.equals(BACK_OF_THE_SKY);
    }

    /**
     * Clinging: sneaking, not flying, riding or swimming, wearing Clinging boots where
     * clinging works, and touching a block at the sides. The box is trimmed top and
     * bottom so the floor and the ceiling do not count.
     */
    static boolean clinging(ServerPlayer player) {
        if (!player.isShiftKeyDown()) return false;
        if (player.getAbilities().flying || player.isPassenger() || player.isInWater()) return false;
        if (Eldritch.CLINGING.level(player, EquipmentSlot.FEET) <= 0) return false;
        if (!clingsHere(player.level())) return false;
        AABB box = player.getBoundingBox();
        // A collision means some block intersects the grown box. The box is widened 0.05 at the
        // sides and trimmed 0.1 top and bottom, so only walls count.
        return !player.level().noBlockCollision(player, new AABB(
                box.minX - WALL, box.minY + 0.1, box.minZ - WALL,
                box.maxX + WALL, box.maxY - 0.1, box.maxZ + WALL));
    }

    // --- Skittish -------------------------------------------------------------------------

    /**
     * Skittish: one bolt per rest, when a hit that did damage came from an entity.
     * Damage without a source entity, such as poison or lava, does not count.
     */
    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A hit fully absorbed (zero damage) does not make you bolt.
        if (event.getNewDamage() <= 0.0f || !player.isAlive()) return;
        DamageSource source = event.getSource();
        // Nothing to flee from, or a wound of your own making.
        if (source.getEntity() == null && source.getDirectEntity() == null) return;
        // Damage you caused yourself, for example a projectile of your own, never triggers a bolt.
        if (source.getEntity() == player) return;

        int skittish = Eldritch.SKITTISH.level(player, EquipmentSlot.LEGS);
        if (skittish <= 0) return;

        long now = player.level().getGameTime();
        Long ready = boltReady.get(player);
        if (ready != null && now < ready) return;
        // The rest is set before anything else, so it runs from this hit.
        boltReady.put(player, now + SKITTISH_REST);

        int ticks = SKITTISH_TICKS[Math.min(skittish, SKITTISH_TICKS.length) - 1];
        // Speed II (amplifier 1) for 40 ticks at level 1, 60 at level 2 and above.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 1, false, true, true));
        // The falter lasts as long as the bolt did: 40 ticks of Speed, then 40 of Slowness I.
        falters.put(player, new Falter(now + ticks, ticks));

        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.1, player.getZ(),
                6, 0.25, 0.05, 0.25, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.RABBIT_JUMP, SoundSource.PLAYERS, 0.8f, 0.6f);
    }
}
