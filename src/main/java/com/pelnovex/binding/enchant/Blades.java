package com.pelnovex.binding.enchant;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.joml.Vector3f;

/**
 * The dry rolls of the three blade marks. All three listen to the same event — a player's
 * own strong melee hit that landed:
 * <ul>
 *   <li><b>Thirst</b> drinks while it cuts: the swing returns some of your health,
 *       paid for in exhaustion.</li>
 *   <li><b>Ill Will</b> may lay a short hex on the victim, and sometimes on you as
 *       well.</li>
 *   <li><b>Knell</b> tolls as it cuts: the victim and the foes around it are slowed,
 *       the foes are pushed back from it, and idle foes within hearing are turned on
 *       you.</li>
 * </ul>
 */
public class Blades {

    /** A swing must be charged at least this much for the blade marks to act. */
    static final float STRONG = 0.9f;

    /** Thirst: the health a swing returns, per mark. */
    public static final float[] THIRST_HEAL = {0.5f, 0.75f, 1.0f};
    /** …and what the drinking costs on top, in exhaustion. */
    static final float THIRST_HUNGER = 4.0f;

    /** Ill Will: the chance a strong swing lays a hex, per mark. */
    public static final float[] ILL_WILL_CHANCE = {0.15f, 0.22f, 0.30f};
    /** How long a laid hex lasts. */
    static final int ILL_WILL_TICKS = 120;
    /** A laid hex also rebounds on the wielder one time in this many. */
    static final int ILL_WILL_REBOUND = 3;

    /** The curses Ill Will picks from. */
    private static final List<Binding> HEXES = List.of(Bindings.SLUGGISH, Bindings.FRAILTY, Bindings.VENOM);

    /** Knell: the toll's radius, per mark. */
    public static final double[] KNELL_RADIUS = {3, 4};
    /** Knell: how hard the foes around the struck are pushed away from it, per mark. */
    static final double[] KNELL_PUSH = {0.6, 0.9};
    /** Knell: how far the toll is heard, per mark. */
    public static final double[] KNELL_HEARD = {32, 48};
    /** How long the toll's slowness lasts, and the least ticks between tolls. */
    static final int KNELL_SLOW_TICKS = 40;
    /**
     * The least ticks between two tolls by the same player.
     */
    static final int KNELL_EVERY = 20;

    /** The follow-range boost a heard toll gives the mobs that answer it. */
    private static final ResourceLocation HEARD_FOLLOW =
            ResourceLocation.fromNamespaceAndPath("binding", "knell_heard");

    /**
     * How long mobs that answer a toll keep the HEARD_FOLLOW boost.
     */
    static final int HEARD_TICKS = 600;

    /**
     * RGB in the 0–1 range the dust particle takes.
     */
    private static final Vector3f BELL_GREY = new Vector3f(0.82f, 0.78f, 0.90f);

    /**
     * One pending swing per player; a later attack overwrites an earlier one.
     */
    private record Swing(float charge, Entity target, long time) {}

    private final Map<Player, Swing> swings = new WeakHashMap<>();
    private final Map<Player, Long> tolled = new WeakHashMap<>();

    /** Remembers each server-side swing's charge, target and tick for the damage that follows. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        // Multipart mobs are struck through their parts: record the whole body.
        Entity target = event.getTarget() instanceof PartEntity<?> part ? part.getParent() : event.getTarget();
        // The charge is read at the attack, before the hit resolves and the swing's charge is
        // spent.
        swings.put(player, new Swing(player.getAttackStrengthScale(0.5f), target, player.level().getGameTime()));
    }

    /** A strong melee hit that landed on the swing's target this tick: drink, hex, or toll — each mark its own. */
    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (event.getNewDamage() <= 0.0f) return;
        // Armor stands take damage but never feed the marks.
        if (victim instanceof ArmorStand) return;

        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) return;
        // Only a direct melee hit counts. Projectiles, thorns and other indirect damage from the
        // player are excluded.
        if (source.getDirectEntity() != player || !source.is(DamageTypes.PLAYER_ATTACK)) return;

        Swing swing = swings.get(player);
        // The same tick and the same target tie this damage to the recorded swing. Sweep hits on
        // bystanders fail the target test, so the marks act on the main target only.
        if (swing == null || swing.time() != level.getGameTime()
                || swing.target() != victim || swing.charge() < STRONG) return;
        // Consumed, so one swing triggers the marks at most once.
        swings.remove(player);

        ItemStack blade = player.getMainHandItem();
        int thirst = Eldritch.THIRST.level(blade);
        int ill = Eldritch.ILL_WILL.level(blade);
        int knell = Eldritch.KNELL.level(blade);
        // Levels clamp to the tables: Thirst tops out at 3, Knell at 2.
        if (thirst > 0) drink(player, victim, level, Math.min(thirst, THIRST_HEAL.length));
        boolean boss = victim.getType().is(Tags.EntityTypes.BOSSES);
        // Bosses shrug off hexes.
        if (ill > 0 && !boss
                && level.random.nextFloat() < ILL_WILL_CHANCE[Math.min(ill, ILL_WILL_CHANCE.length) - 1]) {
            hex(player, victim, level);
        }
        if (knell > 0) toll(player, victim, level, Math.min(knell, KNELL_RADIUS.length), boss);
    }

    /** Thirst: heals a hurt player who is not starving, at a cost in exhaustion. */
    private static void drink(ServerPlayer player, LivingEntity victim, ServerLevel level, int tier) {
        // At full health nothing is healed and no exhaustion is charged.
        if (player.getHealth() >= player.getMaxHealth()) return;
        if (player.getFoodData().getFoodLevel() <= 0) return;
        player.heal(THIRST_HEAL[tier - 1]);
        player.causeFoodExhaustion(THIRST_HUNGER);
        // Motes streaming between the player and the victim, and blood dripping from the victim.
        for (int i = 0; i < 4; i++) {
            // With a count of 0, each call sends one particle whose offsets act as its velocity:
            // aimed from chest height toward the victim, with a little sideways jitter.
            level.sendParticles(ModParticles.RITUAL_MOTE.get(),
                    player.getX(), player.getY() + player.getBbHeight() * 0.6, player.getZ(), 0,
                    victim.getX() - player.getX() + (level.random.nextDouble() - 0.5) * 0.5,
                    victim.getY(0.6) - player.getY(0.6),
                    victim.getZ() - player.getZ() + (level.random.nextDouble() - 0.5) * 0.5, 1);
        }
        level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                victim.getX(), victim.getY(0.6), victim.getZ(), 5,
                victim.getBbWidth() * 0.3, 0.2, victim.getBbWidth() * 0.3, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 0.35f, 1.5f + level.random.nextFloat() * 0.2f);
    }

    /**
     * Ill Will: lays a random hex on the victim, and one time in three it also rebounds
     * on the wielder (not in creative).
     */
    private static void hex(ServerPlayer player, LivingEntity victim, ServerLevel level) {
        Binding curse = HEXES.get(level.random.nextInt(HEXES.size()));
        // If no effect of the hex took, there are no particles and no rebound.
        if (!lay(victim, curse, player)) return;
        // Unpacks 0xRRGGBB into 0–1 floats: 0x80FF00 gives about 0.50, 1.0, 0.0.
        Vector3f colour = new Vector3f(
                (curse.color() >> 16 & 0xFF) / 255f, (curse.color() >> 8 & 0xFF) / 255f, (curse.color() & 0xFF) / 255f);
        level.sendParticles(new DustParticleOptions(colour, 1.2f),
                victim.getX(), victim.getY(0.5), victim.getZ(), 16,
                victim.getBbWidth() * 0.5, victim.getBbHeight() * 0.35, victim.getBbWidth() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY(0.8), victim.getZ(),
                3, 0.2, 0.2, 0.2, 0.02);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.45f, 1.5f);

        // Returns two times in three, so the rebound happens one time in three.
        if (level.random.nextInt(3) != 0) return;
        // The rebound is laid with no source entity.
        if (player.isCreative() || !lay(player, curse, null)) return;
        level.sendParticles(new DustParticleOptions(colour, 1.0f),
                player.getX(), player.getY(0.5), player.getZ(), 10,
                0.3, 0.4, 0.3, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
        player.displayClientMessage(Component.translatable("message.binding.ill_will.rebound", curse.name())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** Lays each of the curse's effects on the target; true if any of them took. */
    private static boolean lay(LivingEntity target, Binding curse, @Nullable Entity by) {
        boolean took = false;
        for (Binding.Spec spec : curse.effects()) {
            // Compare before and after: an effect that was refused or changed nothing did not take.
            MobEffectInstance before = target.getEffect(spec.effect());
            // -1 marks an effect that was absent before.
            int duration = before == null ? -1 : before.getDuration();
            int amplifier = before == null ? -1 : before.getAmplifier();
            // The laid amplifier is one below the spec's, never below 0: spec 2 gives 1, while 0
            // and 1 both give 0.
            target.addEffect(new MobEffectInstance(spec.effect(), ILL_WILL_TICKS, Math.max(0, spec.amplifier() - 1)), by);
            MobEffectInstance after = target.getEffect(spec.effect());
            // An effect identical in duration and amplifier to one already present counts as not
            // taken.
            took |= after != null && (after != before || after.getDuration() != duration || after.getAmplifier() != amplifier);
        }
        return took;
    }

    /**
     * Knell: slows the victim (unless a boss), pushes back and slows the foes around it,
     * turns idle foes within hearing on the player, and rings a bell with two rings of
     * bell-grey dust.
     */
    private void toll(ServerPlayer player, LivingEntity victim, ServerLevel level, int tier, boolean boss) {
        long now = level.getGameTime();
        Long last = tolled.get(player);
        if (last != null && now - last < KNELL_EVERY) return; // At most one toll per KNELL_EVERY ticks.
        // Recorded before the toll acts, so the cooldown holds even when nothing is nearby.
        tolled.put(player, now);

        double radius = KNELL_RADIUS[tier - 1];
        Vec3 at = victim.position();

        // A boss victim is not slowed, but the foes around it still are.
        if (!boss) {
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, KNELL_SLOW_TICKS, tier - 1), player);
        }
        // Hostile, living, non-boss, unowned mobs around the victim.
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, victim.getBoundingBox().inflate(radius, 1.5, radius),
                mob -> mob != victim
                        && mob instanceof Enemy
                        && mob.isAlive()
                        && !mob.getType().is(Tags.EntityTypes.BOSSES)
                        && !(mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null));
        for (Mob mob : nearby) {
            // Pushed horizontally away from the victim; one standing right on it goes a random way.
            Vec3 away = mob.position().subtract(at).multiply(1, 0, 1);
            // A mob within 0.01 blocks of the victim has no usable direction; normalising a zero
            // vector cannot give one, so a random direction is taken.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(level.random.nextDouble() - 0.5, 0, level.random.nextDouble() - 0.5);
            away = away.normalize();
            // knockback pushes opposite to the direction it is given, so the negated vector sends
            // the mob away from the victim.
            mob.knockback(KNELL_PUSH[tier - 1], -away.x, -away.z);
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, KNELL_SLOW_TICKS, tier - 1), player);
        }
        heard(player, level, KNELL_HEARD[tier - 1]);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_BLOCK,
                SoundSource.PLAYERS, 1.4f, 0.55f + level.random.nextFloat() * 0.06f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 0.7f, 0.75f);
        // Two rings of dust just above the ground, the particle count growing with each ring's size.
        for (double ring : new double[]{0.45, 0.9}) {
            // Radius 3 gives 12 and 24 particles, radius 4 gives 16 and 32.
            int count = (int) (radius * ring * 9);
            for (int i = 0; i < count; i++) {
                // Evenly spaced angles around a full turn of 2π.
                double angle = i * Mth.TWO_PI / count;
                level.sendParticles(new DustParticleOptions(BELL_GREY, 1.1f),
                        at.x + Math.cos(angle) * radius * ring, at.y + 0.15, at.z + Math.sin(angle) * radius * ring,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Idle, non-neutral hostile mobs within range that can attack the player are turned
     * on them, with their follow range boosted for {@link #HEARD_TICKS}.
     */
    static void heard(ServerPlayer player, ServerLevel level, double range) {
        if (!player.canBeSeenAsEnemy()) return; // Nothing hunts an untargetable player.
        long until = level.getGameTime() + HEARD_TICKS;
        // Neutral mobs and mobs already holding any target are skipped. Unlike Lidless, a mob
        // already hunting the player does not get its boost refreshed.
        List<Mob> asleep = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range, range * 0.5, range),
                mob -> mob instanceof Enemy
                        && !(mob instanceof NeutralMob)
                        && mob.isAlive()
                        && mob.getTarget() == null
                        && mob.canAttack(player)
                        && !mob.getType().is(Tags.EntityTypes.BOSSES)
                        && !(mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null));
        for (Mob mob : asleep) {
            Roused.boost(mob, HEARD_FOLLOW, range, until);
            // Every mob that passed the filter is turned on the player unconditionally, with its
            // follow range first boosted to the heard range.
            mob.setTarget(player);
        }
    }
}
