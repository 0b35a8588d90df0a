package com.pelnovex.binding.relic;

import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The End of Times powers — the eyeless crown's blindness in the sun, the gatewalker soles' hover and fall immunity, the locket's
 * protection from darkness, and the eye's stare.
 */
public class EndRelics {

	/** Sight distance associated with the crown. */
	public static final double CROWN_SIGHT = 32;

	/** The distance a stare reaches. */
	public static final double GAZE_REACH = 24;

	/** Ticks of looking before a stare falls. */
	public static final int GAZE_TICKS = 30;

	/** Cooldown between stares. */
	public static final int GAZE_REST = 200;

	/** How long a stared-upon target's effects last. */
	private static final int GAZE_HOLD = 160;

	/** How long one hover lasts. */
	public static final int HOVER_TICKS = 40;

	/** Time to recharge the soles for the next hover. */
	public static final int HOVER_REST = 120;

	/**
	 * A fixed id keeps onTarget to one modifier per mob however many wearers it chases, and lets
	 * that exact modifier be found and removed.
	 */
	private static final ResourceLocation LOCKET_RANGE = ResourceLocation.fromNamespaceAndPath("binding", "relic/starless_locket/follow_range");

	private static final DustParticleOptions HOVER_RING = new DustParticleOptions(new Vector3f(0.62f, 0.40f, 1.0f), 0.65f);
	private static final DustParticleOptions IRIS = new DustParticleOptions(new Vector3f(0.70f, 0.45f, 1.0f), 1.3f);

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		// Spectators get no powers. The ServerPlayer pattern also keeps this off the client, so
		// the later ServerLevel casts hold.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
		var worn = RelicWear.worn(player);
		var state = RelicState.of(player);
		// Cooldowns on the stacks are absolute game times, so they are compared against this, not
		// against tickCount.
		long now = player.level().getGameTime();

		// Status effects on a slow beat — applications re-arm, so one only persists while wearing them.
		if (player.tickCount % 10 == 0) {
			// Fifty ticks of blindness renewed every ten never lapses while in the sun, and it
			// fades within fifty ticks of leaving it.
			if (worn.containsKey(Relic.EYELESS_CROWN) && inSun(player))
				player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, true, false, true));
			if (worn.containsKey(Relic.STARLESS_LOCKET)) {
				player.removeEffect(MobEffects.DARKNESS);
				// Blindness from any source survives while the crown's sun blindness is active.
				// Otherwise the locket clears it here and rejects it in onEffect.
				if (player.hasEffect(MobEffects.BLINDNESS) && !sunBlinded(player)) player.removeEffect(MobEffects.BLINDNESS);
			}
		}

		// The gaze: hold the look steady on one target and the eye opens.
		var eye = worn.get(Relic.EYE_OF_THE_COLOSSUS);
		// Taking the eye off drops any stare in progress, so putting it back on starts the count
		// from zero.
		if (eye == null) {
			state.gazeTarget = -1;
			state.gazeTicks = 0;
		} else if (player.tickCount % 2 == 0) {
			gaze(player, state, eye, now);
		}

		// Hovering: the ring of the soles while the hover lasts and the player is airborne.
		if (state.hoverUntil > now && !player.onGround() && player.tickCount % 2 == 0)
			ring((ServerLevel) player.level(), player, now);
	}

	// --- The eyeless crown ---------------------------------------------------------------------

	/** Sunlight touching you: open to the sky, in the overworld, in the day, without rain. */
	static boolean inSun(Player player) {
		Level level = player.level();
		// Rain anywhere in the level counts as no sun, even in a biome where it does not fall.
		if (level.dimension() != Level.OVERWORLD || !level.isDay() || level.isRaining()) return false;
		// This tests the eye block, so a roof over the head blocks the sun even when the feet are
		// in the open.
		return level.canSeeSky(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()));
	}

	/** Whether the crown is blinding its wearer right now. */
	public static boolean sunBlinded(Player player) {
		// The locket reads this to let the crown's blindness through.
		return RelicWear.wears(player, Relic.EYELESS_CROWN) && inSun(player);
	}

	// --- The gatewalker soles --------------------------------------------------------------------

	/** The soles cancel falls. */
	@SubscribeEvent
	public void onFall(LivingFallEvent event) {
		// Only players are spared, and only while the soles are worn at the moment of landing.
		if (event.getEntity() instanceof Player player && RelicWear.wears(player, Relic.GATEWALKER_SOLES))
			event.setCanceled(true);
	}

	/** The soles double the knockback their wearer takes. */
	@SubscribeEvent
	public void onKnockBack(LivingKnockBackEvent event) {
		if (event.getEntity() instanceof Player player && RelicWear.wears(player, Relic.GATEWALKER_SOLES))
			event.setStrength(event.getStrength() * 2);
	}

	/**
	 * Starts one hover when the soles are ready: clears the fall distance and puts the soles on cooldown.
	 * Flying, gliding or riding players cannot hover.
	 */
	static void hover(ServerPlayer player) {
		ItemStack soles = RelicWear.stack(player, Relic.GATEWALKER_SOLES);
		if (soles == null || player.getAbilities().flying || player.isFallFlying() || player.isPassenger()) return;
		long now = player.level().getGameTime();
		if (!ready(soles, now)) return;

		// The cooldown starts when the hover starts: now + 40 + 120 = now + 160. That is 120 ticks
		// after the hover ends.
		soles.set(RelicComponents.READY.get(), now + HOVER_TICKS + HOVER_REST);
		RelicState.of(player).hoverUntil = now + HOVER_TICKS;
		player.resetFallDistance();
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), RelicSounds.HOVER.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
	}

	private static void ring(ServerLevel level, ServerPlayer player, long now) {
		// The ring turns 0.25 rad per tick, or 0.5 rad between draws. It has ten points 36° apart
		// at radius 0.55, just above the feet.
		double spin = now * 0.25;
		for (int i = 0; i < 10; i++) {
			double a = spin + i * Math.PI * 2 / 10;
			level.sendParticles(HOVER_RING, player.getX() + Math.cos(a) * 0.55, player.getY() + 0.05, player.getZ() + Math.sin(a) * 0.55, 1, 0, 0, 0, 0);
		}
	}

	// --- The starless locket --------------------------------------------------------------------

	/** The locket blocks darkness and blindness. */
	@SubscribeEvent
	public void onEffect(MobEffectEvent.Applicable event) {
		if (!(event.getEntity() instanceof Player player) || !RelicWear.wears(player, Relic.STARLESS_LOCKET)) return;
		MobEffect effect = event.getEffectInstance().getEffect().value();
		// && binds tighter than ||, so this reads as darkness, or blindness while not sun-blinded.
		boolean dark = effect == MobEffects.DARKNESS.value()
			|| effect == MobEffects.BLINDNESS.value() && !sunBlinded(player); // the sun's blindness still gets through
		if (dark) event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
	}

	/** The locket's cost: hostile mobs notice its wearer from farther away. */
	@SubscribeEvent
	public void onVisibility(LivingEvent.LivingVisibilityEvent event) {
		// Only mobs marked Enemy see farther. Passive mobs and other players are unaffected.
		if (event.getEntity() instanceof Player player && event.getLookingEntity() instanceof Enemy
			&& RelicWear.wears(player, Relic.STARLESS_LOCKET))
			event.modifyVisibility(1.5);
	}

	/** Hostile mobs targeting a locket wearer follow from farther away. */
	@SubscribeEvent
	public void onTarget(LivingChangeTargetEvent event) {
		// This runs on the server only, since attribute changes made there are the ones that
		// count.
		if (!(event.getEntity() instanceof Mob mob) || !(mob instanceof Enemy) || mob.level().isClientSide) return;
		AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
		if (range == null) return;
		// A null target or any non-wearer gives false, so the boost is dropped as soon as the mob
		// turns away.
		boolean seen = event.getNewAboutToBeSetTarget() instanceof Player player && RelicWear.wears(player, Relic.STARLESS_LOCKET);
		// The hasModifier check matters because adding a modifier whose id is already present
		// throws. ADD_MULTIPLIED_TOTAL 0.5 makes a follow range of 16 into 24.
		if (seen && !range.hasModifier(LOCKET_RANGE))
			range.addTransientModifier(new AttributeModifier(LOCKET_RANGE, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		else if (!seen && range.hasModifier(LOCKET_RANGE))
			range.removeModifier(LOCKET_RANGE); // transient, so it is never saved with the mob
	}

	// --- The Eye of the Colossus ----------------------------------------------------------------

	/** Hold the look on one thing long enough and the eye opens. */
	private static void gaze(ServerPlayer player, RelicState state, ItemStack eye, long now) {
		// While the eye is on cooldown nothing can be targeted, so no stare builds up.
		LivingEntity target = ready(eye, now) ? gazeTarget(player) : null;
		if (target == null) {
			state.gazeTarget = -1;
			state.gazeTicks = 0;
			return;
		}
		// Looking at a different entity restarts the count.
		if (target.getId() != state.gazeTarget) {
			state.gazeTarget = target.getId();
			state.gazeTicks = 0;
		}
		// It takes 15 calls, or 30 ticks of steady looking, to reach GAZE_TICKS.
		state.gazeTicks += 2; // this runs on the even ticks
		if (state.gazeTicks >= GAZE_TICKS) {
			// The count is cleared before the stare, so the next stare needs a full look after the
			// cooldown.
			state.gazeTarget = -1;
			state.gazeTicks = 0;
			stare(player, target, eye, now);
		}
	}

	/** What the player would stare down: the living thing in the line of sight within reach, sparing own pets and unharmable players. */
	@Nullable
	public static LivingEntity gazeTarget(Player player) {
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1).scale(GAZE_REACH));
		// The ray stops at collidable blocks. Fluids are ignored, so water does not break a stare.
		HitResult wall = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation(); // no staring through blocks

		// The box covers the whole ray, grown by one block so entities whose boxes only poke into
		// the path are found.
		AABB search = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, search, entity -> canStareDown(player, entity), eye.distanceToSqr(end));
		return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
	}

	private static boolean canStareDown(Player player, Entity entity) {
		// Armour stands are LivingEntity but cannot be stared down.
		if (!(entity instanceof LivingEntity living) || !living.isAlive() || entity.isSpectator() || entity instanceof ArmorStand) return false;
		// An unowned pet has a null owner, which never equals the player's UUID, so unowned pets
		// can be stared down.
		if (entity instanceof OwnableEntity pet && player.getUUID().equals(pet.getOwnerUUID())) return false;
		// Other players count only when the game lets this player harm them, so PvP rules apply.
		return !(entity instanceof Player other) || player.canHarmPlayer(other);
	}

	/** The stare: weakness, slowness and glowing on the target, and the eye goes on cooldown. */
	private static void stare(ServerPlayer player, LivingEntity target, ItemStack eye, long now) {
		// The next stare is possible 200 ticks from now at the earliest, plus another 30 ticks of
		// looking.
		eye.set(RelicComponents.READY.get(), now + GAZE_REST);
		// Amplifier 1 is level II, and 160 ticks is eight seconds. Passing the player makes the
		// player the source of the effects.
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, GAZE_HOLD, 1), player);
		target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, GAZE_HOLD, 1), player);
		target.addEffect(new MobEffectInstance(MobEffects.GLOWING, GAZE_HOLD, 0), player);

		ServerLevel level = (ServerLevel) player.level();
		level.playSound(null, player.getX(), player.getY(), player.getZ(), RelicSounds.GAZE.get(), SoundSource.PLAYERS, 1, 1);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), RelicSounds.GAZE.get(), SoundSource.PLAYERS, 0.7f, 0.8f);

		// Iris particles on the target...
		double y = target.getY() + target.getBbHeight() * 0.6;
		level.sendParticles(IRIS, target.getX(), y, target.getZ(), 24, target.getBbWidth() * 0.4, target.getBbHeight() * 0.3, target.getBbWidth() * 0.4, 0);
		// ...and the eye apparition above it.
		level.sendParticles(ModParticles.EYE_APPARITION.get(), target.getX(), y + target.getBbHeight() * 0.5 + 0.4, target.getZ(), 1, 0, 0, 0, 0);

		// Tell the staring player's client.
		PacketDistributor.sendToPlayer(player, new RelicGazePayload());
	}

	// --- Sleeplessness ----------------------------------------------------------------------------

	/** The eye's wearer cannot sleep. */
	@SubscribeEvent
	public void onSleep(CanPlayerSleepEvent event) {
		ServerPlayer player = event.getEntity();
		// An existing problem is left alone, so vanilla reasons keep their own message. The text
		// goes to the action bar.
		if (event.getProblem() == null && RelicWear.wears(player, Relic.EYE_OF_THE_COLOSSUS)) {
			event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
			player.displayClientMessage(
				Component.translatable("message.binding.relic.no_sleep").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
		}
	}

	/** Phantoms may spawn for the eye's wearer under the open sky, however recently they slept. */
	@SubscribeEvent
	public void onPhantoms(PlayerSpawnPhantomsEvent event) {
		// A result already set by another handler is kept.
		if (event.getResult() != PlayerSpawnPhantomsEvent.Result.DEFAULT || !(event.getEntity() instanceof ServerPlayer player)
			|| !RelicWear.wears(player, Relic.EYE_OF_THE_COLOSSUS)) return;
		ServerLevel level = player.serverLevel();
		BlockPos pos = player.blockPosition();
		// Dimensions without skylight always count as open. Elsewhere the player must be at or
		// above sea level under the open sky.
		boolean open = !level.dimensionType().hasSkyLight() || pos.getY() >= level.getSeaLevel() && level.canSeeSky(pos);
		// The local difficulty is compared to a random value in [0, 3), so harder places allow
		// phantoms more often.
		if (open && level.getCurrentDifficultyAt(pos).isHarderThan(level.random.nextFloat() * 3))
			event.setResult(PlayerSpawnPhantomsEvent.Result.ALLOW);
	}

	// --- Cooldowns --------------------------------------------------------------------------------

	public static boolean ready(ItemStack stack, long now) {
		// A stack with no READY component has never been used and is ready.
		Long ready = stack.get(RelicComponents.READY.get());
		return ready == null || ready <= now;
	}

}
