package com.pelnovex.binding.spoils;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.TimeTrail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Irisglass: a full set rewinds its wearer a moment back from death, the chestplate slows projectiles coming at them,
 * the helmet senses what is hunting them, the Second Hand echoes fully charged strikes, and held things stand still.
 */
public class IrisglassPowers {

	/** The moment it keeps, in ticks back, rewound to when death arrives. */
	public static final int MOMENT_BACK = 60;
	/** Ticks to wait between two rewinds. */
	public static final int MOMENT_REST = 7200;
	/** Ticks of invulnerability after a rewind. */
	public static final int MOMENT_GRACE = 20;
	/**
	 * Measured in blocks, added to each side of the wearer's bounding box.
	 */
	public static final double HUNT_RANGE = 40.0;

	/**
	 * Range at which incoming projectiles are slowed.
	 */
	public static final double SLOW_RANGE = 4.5;
	/**
	 * Multiplier on an incoming projectile's velocity, so 3.0 blocks per tick becomes 1.05.
	 */
	public static final double LATE = 0.35;

	/** Ticks a creature is held. */
	public static final int HOLD_CREATURE = 40;
	/** Half as much, for players. */
	public static final int HOLD_PLAYER = 20;
	/**
	 * Ticks after a hold ends before the same target can be held again.
	 */
	public static final int HOLD_AGAIN = 120;

	/**
	 * Marks a projectile already slowed, so it is slowed only once and not on every tick it stays
	 * in range.
	 */
	private static final String LATE_TAG = "binding_arrives_late";
	private static final ResourceLocation HELD_ID = ResourceLocation.fromNamespaceAndPath("binding",
			"spoils.held");
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.8f, 0.35f), 1.0f);
	/**
	 * Keyed by UUID, and filled only while the full set is worn.
	 */
	private final TimeTrail trail = new TimeTrail();

	private record Swing(float charge, int target, @Nullable PartEntity<?> part, long time) {
	}

	private final Map<Player, Swing> swings = new WeakHashMap<>();
	/**
	 * Game time at which each held entity stands up. It is static so that hold() can be called
	 * from outside.
	 */
	private static final Map<LivingEntity, Long> HELD = new WeakHashMap<>();

	/**
	 * The game time at which each entity can next be held.
	 */
	private static final Map<LivingEntity, Long> HOLDABLE_AT = new WeakHashMap<>();

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		ServerLevel level = player.serverLevel();
		long now = level.getGameTime();

		// Taking the set off forgets the trail, so a rewind needs the trail to be rebuilt
		// afterwards.
		if (SpoilArmorItem.fullSet(player, Spoil.IRISGLASS))
			trail.record(player, now);
		else
			trail.forget(player.getUUID());

		// The chestplate slows projectiles coming at its wearer.
		if (SpoilArmorItem.wearing(player, Spoil.IRISGLASS, ArmorItem.Type.CHESTPLATE) && !player.isSpectator())
			arriveLate(level, player);

		// The helmet senses the mobs targeting its wearer, by entity id.
		if (player.tickCount % 10 == 0 && SpoilArmorItem.wearing(player, Spoil.IRISGLASS, ArmorItem.Type.HELMET)) {
			List<Integer> hunting = new ArrayList<>();
			for (Mob m : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(HUNT_RANGE),
					m -> m.isAlive() && m.getTarget() == player))
				hunting.add(m.getId());
			// Natural ordering makes the same hunters always give the same list.
			hunting.sort(null);
			Senses.hunting(player, hunting);
		} else if (player.tickCount % 10 == 0)
			Senses.hunting(player, List.of());

		// Players are released here because onEntityTick passes over players.
		Long standUp = HELD.get(player);
		if (standUp != null && now >= standUp)
			release(player);
	}

	/** Slows each projectile heading toward the player that the player did not fire, once. */
	private static void arriveLate(ServerLevel level, ServerPlayer player) {
		var near = player.getBoundingBox().inflate(SLOW_RANGE);
		var middle = player.getBoundingBox().getCenter();
		var arrows = level.getEntitiesOfClass(Projectile.class, near,
				p -> p.getOwner() != player && !p.getTags().contains(LATE_TAG));
		for (Projectile arrow : arrows) {
			var motion = arrow.getDeltaMovement();
			// A squared speed under 0.09 means under 0.3 blocks per tick. A non-positive dot
			// product means the projectile is heading away from or past the wearer's centre.
			if (motion.lengthSqr() < 0.09 || motion.dot(middle.subtract(arrow.position())) <= 0.0)
				continue; // too slow, or going the other way.
			arrow.addTag(LATE_TAG);
			arrow.setDeltaMovement(motion.scale(LATE));
			// Flagging the impulse gets the changed motion sent to clients.
			arrow.hasImpulse = true;
			level.sendParticles(GOLD, arrow.getX(), arrow.getY(), arrow.getZ(), 5, 0.1, 0.1, 0.1, 0.0);
			level.playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(), SpoilsSounds.HELD_RELEASE.get(),
					SoundSource.PLAYERS, 0.35f, 1.7f);
		}
	}

	@SubscribeEvent
	public void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator() || player.isCreative())
			return;
		var source = event.getSource();
		// Damage that bypasses invulnerability cannot be undone; the rewind needs the full set and must be ready.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !SpoilArmorItem.fullSet(player, Spoil.IRISGLASS)
				|| !Readiness.ready(player, "binding_spoils_moment"))
			return;
		// Without a recorded moment, or with one in another dimension, the death goes ahead.
		TimeTrail.Moment then = trail.at(player.getUUID(), MOMENT_BACK);
		if (then == null || then.dimension() != player.level().dimension())
			return;

		// The death spot is kept before the rewind so the particles show where death came.
		Vec3 where = player.position();
		if (player.getVehicle() != null) {
			// While riding, the player is not moved back; only the health returns, with a moment of confusion.
			player.setHealth(Mth.clamp(then.health(), 1f, player.getMaxHealth()));
			player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 40, 0, false, false, false));
		} else {
			player.setHealth(1f);
			// Health is 1 for the rewind. If the rewind fails, health returns to 0 and the event
			// is left uncancelled, so death proceeds.
			if (!trail.rewind(player, MOMENT_BACK, 48.0)) {
				player.setHealth(0f);
				return;
			}
		}
		event.setCanceled(true);
		player.clearFire();
		player.invulnerableTime = MOMENT_GRACE;

		// The cooldown is spent only after a rewind has succeeded.
		Readiness.spend(player, "binding_spoils_moment", MOMENT_REST);
		ServerLevel level = player.serverLevel();
		level.sendParticles(GOLD, where.x, where.y + 1.0, where.z, 40, 0.4, 0.8, 0.4, 0.0);
		player.displayClientMessage(
				Component.translatable("message.binding.spoils.moment").withStyle(Spoil.IRISGLASS.colour(), ChatFormatting.ITALIC),
				true);
		ModTriggers.fire(player, "spoils_unhappened");
	}

	/** Whether the trail reaches back far enough for a rewind. */
	public boolean trailReady(ServerPlayer player) {
		return trail.reaches(player.getUUID(), MOMENT_BACK);
	}

	@SubscribeEvent
	public void onAttack(AttackEntityEvent event) {
		var player = event.getEntity();
		if (player.level().isClientSide || !player.getMainHandItem().is(SpoilsItems.SECOND_HAND.get()))
			return;
		var grazed = event.getTarget();
		PartEntity<?> part = grazed instanceof PartEntity<?> p ? p : null;
		// The charge is read here, before the attack lands and the charge resets. A part is
		// recorded under its parent's id, because damage is dealt to the parent.
		swings.put(player, new Swing(player.getAttackStrengthScale(0.5f),
				part != null ? part.getParent().getId() : grazed.getId(), part, player.level().getGameTime()));
	}

	@SubscribeEvent
	public void onDamage(LivingDamageEvent.Post event) {
		var victim = event.getEntity();
		if (!(victim.level() instanceof ServerLevel level) || event.getNewDamage() <= 0f)
			return;
		var source = event.getSource();

		if (source.getDirectEntity() instanceof Player player && source.getEntity() == player
				&& source.is(DamageTypes.PLAYER_ATTACK)) {
			Swing swing = swings.get(player);
			// Only the target of the same fully charged swing, on the same tick, echoes.
			if (swing != null && swing.target() == victim.getId() && swing.time() == level.getGameTime()
					&& swing.charge() >= 0.9f && player.getMainHandItem().is(SpoilsItems.SECOND_HAND.get())) {
				swings.remove(player); // one echo per swing.
				// Echoes 60% of the damage before changes, so 10 gives 6.
				GlyphRingEntity.echo(level, player, victim, swing.part(), event.getOriginalDamage() * 0.6f);
			}
		}

		// An arrow tagged to stop the hour holds what it hits, once.
		if (source.getDirectEntity() instanceof AbstractArrow arrow
				&& arrow.getTags().contains("binding_stops_the_hour") && victim.isAlive()) {
			// The tag is removed first, so one arrow holds only once.
			arrow.removeTag("binding_stops_the_hour");
			hold(level, victim);
		}
	}

	/**
	 * Holds a living thing still for a while, unless it is immovable, already held or not yet holdable again. Returns
	 * whether it was held.
	 */
	public static boolean hold(ServerLevel level, LivingEntity victim) {
		long now = level.getGameTime();
		if (SpoilsHarm.immovable(victim) || HELD.containsKey(victim) || HOLDABLE_AT.getOrDefault(victim, 0L) > now)
			return false;
		int hold = victim instanceof Player ? HOLD_PLAYER : HOLD_CREATURE;
		// A creature held at time 1000 stands at 1040 and can be held again from 1160.
		HELD.put(victim, now + hold);
		HOLDABLE_AT.put(victim, now + hold + HOLD_AGAIN);
		victim.setDeltaMovement(Vec3.ZERO);
		// Marks the entity hurt so the zeroed motion reaches clients.
		victim.hurtMarked = true;
		if (victim instanceof ServerPlayer player) {
			still(player, true);
			player.displayClientMessage(
					Component.translatable("message.binding.spoils.held").withStyle(Spoil.IRISGLASS.colour(), ChatFormatting.ITALIC),
					true);
		}
		GlyphRingEntity.hold(level, victim, hold);
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SpoilsSounds.HELD.get(),
				SoundSource.PLAYERS, 1f, 1f);
		return true;
	}

	@SubscribeEvent
	public void onEntityTick(EntityTickEvent.Pre event) {
		// Players are excluded because their ticks are never skipped. They are frozen through
		// attributes and released from the player tick.
		if (!(event.getEntity() instanceof LivingEntity living) || living instanceof Player
				|| living.level().isClientSide)
			return;
		Long standUp = HELD.get(living);
		if (standUp == null)
			return;
		if (!living.isAlive() || living.level().getGameTime() >= standUp) {
			release(living);
			return;
		}
		// A held creature skips its tick, but its hurt timers still run down.
		event.setCanceled(true);
		// A cancelled tick would otherwise leave these timers stuck, so they are counted down by
		// hand.
		if (living.invulnerableTime > 0)
			living.invulnerableTime--;
		if (living.hurtTime > 0)
			living.hurtTime--;
	}

	private static void release(LivingEntity living) {
		HELD.remove(living);
		if (living instanceof ServerPlayer player)
			still(player, false);
		living.level().playSound(null, living.getX(), living.getY(), living.getZ(), SpoilsSounds.HELD_RELEASE.get(),
				SoundSource.PLAYERS, 0.8f, 1f);
	}

	/** Freezes or frees a player through the attributes that move them. */
	private static void still(ServerPlayer player, boolean held) {
		for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH,
				Attributes.GRAVITY)) {
			AttributeInstance instance = player.getAttribute(attribute);
			if (instance == null)
				continue;
			// Removing first stops a second hold from adding the same modifier id twice.
			instance.removeModifier(HELD_ID);
			if (held)
				instance.addTransientModifier(new AttributeModifier(HELD_ID, -1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
	}

	/** Lets everything go. */
	public static void releaseAll() {
		// The keys are copied before clearing. HOLDABLE_AT is kept, so the wait before a new hold
		// still applies.
		for (LivingEntity living : new ArrayList<>(HELD.keySet()))
			if (living instanceof ServerPlayer player)
				still(player, false);
		HELD.clear();
	}

	/** Releases one player, if held. */
	public static void forget(ServerPlayer player) {
		if (HELD.remove(player) != null)
			still(player, false);
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// A player held at logout stays in HELD here. Only the trail and the pending swing are
		// dropped.
		trail.forget(event.getEntity().getUUID());
		swings.remove(event.getEntity());
	}

}
