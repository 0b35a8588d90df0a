/*
 * A server-driven entity that is launched from a point, arcs up to hang above a target, drops onto
 * the ground there and may shut one living entity inside as a forced passenger. On the server,
 * tick advances a synced byte phase and counts phaseTicks, which setPhase resets. The landing spot
 * DATA_TO is re-aimed by follow while the bell rises and hangs, and also while it falls if the
 * bell is borrowed. Hits, resonance, the end of the hold, loss of the carillon owner, changing
 * dimension and logging out all end in breakOpen, which frees the rider and removes the hobble
 * modifier. Clients keep their own phase and struck clocks for rendering.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenMagic;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The fallen bell &mdash; the thing the carillon flings.
 */
public class FallenBell extends Entity {
	// Phases.
	public static final byte UP = 0;
	/**
	 * Phases run in this order: UP, OVER, DOWN, then HOLDING if someone was shut in or EMPTY if
	 * not, then BREAKING; tick discards the bell on any other value.
	 */
	public static final byte OVER = 1;
	public static final byte DOWN = 2;
	public static final byte HOLDING = 3;
	public static final byte EMPTY = 4;
	public static final byte BREAKING = 5;
	// ---- Timings. ---------------------------------------------------------------------------
	public static final int FLY = 18;
	/**
	 * FLY, HANG and FALL are tick counts for rising, hanging and dropping, so a bell lands 18 + 8
	 * + 12 = 38 server ticks after it starts ticking.
	 */
	public static final int HANG = 8;
	public static final int FALL = 12;
	/** Most ticks a bell holds the one shut inside it. */
	public static final int HOLD_MOST = 100;
	/**
	 * An empty bell waits EMPTY_TICKS before breaking open, and a breaking bell waits BREAK_TICKS
	 * before it is discarded.
	 */
	public static final int EMPTY_TICKS = 30;
	public static final int BREAK_TICKS = 14;
	/** Most ticks a borrowed bell holds the one shut inside it. */
	public static final int BORROWED_HOLD = 80;
	/** How high it hangs over the spot it falls on. */
	public static final double HIGH = 11.0;
	/** How near the centre one must stand to be shut in. */
	public static final double SHUT_IN = 0.95;
	/** Reach of the landing blow. */
	public static final double KNOCKED = 1.9;
	/** Damage of the landing. */
	private static final float LAND_BLOW = 6.0F;
	private static final float LAND_THROUGH = 5.0F;
	/** Passed to the strike on the one inside when the bell resonates. */
	private static final float RING_THROUGH = 10.0F;
	/** Cracks at which the bell breaks open. */
	private static final int BREAK_AT = 4;
	/**
	 * Id of the transient modifier that hobble adds and removes; onPlayerTick looks for it to
	 * clear a hobble left on a player no longer held.
	 */
	private static final ResourceLocation HOLD = ResourceLocation.fromNamespaceAndPath("binding", "carillon_bell_hold");
	// ---- Data. ------------------------------------------------------------------------------
	private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(FallenBell.class,
			EntityDataSerializers.BYTE);
	/** Where the bell comes down &mdash; the ground under the one marked. */
	private static final EntityDataAccessor<Vector3f> DATA_TO = SynchedEntityData.defineId(FallenBell.class,
			EntityDataSerializers.VECTOR3);
	/**
	 * Launch point and start of the flight arc, set once at creation; both vectors are synced so
	 * clients draw the same path as the server.
	 */
	private static final EntityDataAccessor<Vector3f> DATA_FROM = SynchedEntityData.defineId(FallenBell.class,
			EntityDataSerializers.VECTOR3);
	/** Entity event for the bell being struck. */
	private static final byte STRUCK = 70;
	// ---- State. -----------------------------------------------------------------------------
	@Nullable private UUID ownerId;
	/**
	 * Entity the landing spot follows; for borrowed bells it is also the only one that can be hurt
	 * and shut in on landing.
	 */
	@Nullable private UUID targetId;
	/**
	 * Cached from ownerId and looked up again in tick while null; borrowed bells never have one.
	 */
	@Nullable private CarillonEntity owner;
	// The player who borrowed this bell; null for the carillon's own bells.
	@Nullable private UUID byId;
	/** Time in this phase. Server-only; the client reckons the phases from clocks of its own. */
	private int phaseTicks;
	/**
	 * Hits add one or two and resonate adds two; reaching BREAK_AT breaks the bell open.
	 */
	private int cracks;
	/** How long this bell holds the one shut inside it. */
	private int holdMost = HOLD_MOST;
	/**
	 * Damage a borrowed bell deals its mark; only landBorrowed reads it.
	 */
	private float blow;
	/**
	 * Client tick of the last STRUCK event; starting at -100 keeps struck() at zero until the
	 * first strike.
	 */
	private int struckClock = -100;
	/** Offset from the target's position that the bell aims for. */
	private Vec3 lead = Vec3.ZERO;

	/**
	 * With no gravity and noPhysics, position comes only from the setPos calls in tick, and the
	 * bell passes through blocks on its way.
	 */
	public FallenBell(EntityType<? extends FallenBell> type, Level level) {
		super(type, level);
		this.setNoGravity(true);
		this.noPhysics = true;
	}

	/**
	 * Spawns a carillon bell at from with a random yaw, aimed at the ground under the player plus
	 * lead; does nothing if the entity can't be created.
	 */
	static void fling(ServerLevel level, CarillonEntity owner, Vec3 from, Player at, Vec3 lead) {
		FallenBell bell = CarillonEntities.FALLEN_BELL.get().create(level);
		if (bell == null) return;
		bell.moveTo(from.x, from.y, from.z, level.random.nextFloat() * 360.0F, 0.0F);
		bell.owner = owner;
		bell.ownerId = owner.getUUID();
		bell.targetId = at.getUUID();
		bell.lead = lead;
		bell.entityData.set(DATA_FROM, from.toVector3f());
		bell.entityData.set(DATA_TO, bell.groundUnder(at.position().add(lead)).toVector3f());
		level.addFreshEntity(bell);
	}

	/** Drops a bell borrowed by a player on the one they marked. Returns whether the bell was added. */
	public static boolean borrowed(ServerLevel level, ServerPlayer by, LivingEntity mark, Vec3 from, float blow) {
		FallenBell bell = CarillonEntities.FALLEN_BELL.get().create(level);
		if (bell == null) return false;
		bell.moveTo(from.x, from.y, from.z, level.random.nextFloat() * 360.0F, 0.0F);
		// Setting byId makes the bell borrowed: with no owner, tick skips the owner check, and
		// lead stays zero, so it aims right under the mark.
		bell.byId = by.getUUID();
		bell.targetId = mark.getUUID();
		bell.holdMost = BORROWED_HOLD;
		bell.blow = blow;
		bell.entityData.set(DATA_FROM, from.toVector3f());
		bell.entityData.set(DATA_TO, bell.groundUnder(mark.position()).toVector3f());
		return level.addFreshEntity(bell);
	}

	public boolean isBorrowed() {
		return this.byId != null;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Clients start at UP with zero vectors until the server's values arrive.
		builder.define(DATA_PHASE, UP);
		builder.define(DATA_TO, new Vector3f());
		builder.define(DATA_FROM, new Vector3f());
	}

	public byte phase() {
		return this.entityData.get(DATA_PHASE);
	}

	public Vec3 to() {
		return new Vec3(this.entityData.get(DATA_TO));
	}

	public Vec3 from() {
		return new Vec3(this.entityData.get(DATA_FROM));
	}

	/**
	 * Always false for borrowed bells, whose ownerId is null.
	 */
	public boolean ownedBy(CarillonEntity carillon) {
		return carillon.getUUID().equals(this.ownerId);
	}

	/**
	 * True while the bell is on the ground, with or without someone inside; hurt, picking,
	 * collision and attack all depend on it.
	 */
	public boolean landed() {
		byte p = this.phase();
		return p == HOLDING || p == EMPTY;
	}

	private void setPhase(byte phase) {
		this.entityData.set(DATA_PHASE, phase);
		// Each phase change restarts the count, so every phase measures its own time from 1.
		this.phaseTicks = 0;
	}

	// -- Server ------------------------------------------------------------------------------

	@Override
	public void tick() {
		super.tick();
		// Only the server runs the phase machine; clients just track phase changes.
		if (!(this.level() instanceof ServerLevel level)) {
			this.tickClient();
			return;
		}
		// Pre-increment: the first tick of a phase sees t = 1, so a phase ends on exactly its FLY,
		// HANG or FALL tick.
		int t = ++this.phaseTicks;
		switch (this.phase()) {
			case UP -> {
				this.follow(level);
				// Position is recomputed from t each tick rather than moved by velocity; at t = 9
				// of 18, f = 0.5.
				this.setPos(this.flight(t / (float) FLY));
				if (t >= FLY) {
					this.setPhase(OVER);
				}
			}
			case OVER -> {
				this.follow(level);
				Vec3 to = this.to();
				// Hangs HIGH blocks above the current landing spot, which follow keeps moving.
				this.setPos(to.x, to.y + HIGH, to.z);
				if (t >= HANG) {
					this.setPhase(DOWN);
					level.playSound(null, to.x, to.y + 1.0D, to.z, CarillonSounds.BELL_FALL.get(), SoundSource.HOSTILE, 2.5F, 1.0F);
				}
			}
			case DOWN -> {
				if (this.isBorrowed()) {
					// A borrowed bell keeps following its mark while it drops.
					this.follow(level);
				}
				Vec3 to = this.to();
				// Falls with a quadratic ease: height is HIGH × (1 − f²), so at t = 6 of 12 it is
				// 11 × 0.75 = 8.25 blocks up, and 0 at t = 12.
				float f = Math.min(1.0F, t / (float) FALL);
				this.setPos(to.x, to.y + HIGH * (1.0F - f * f), to.z);
				if (t >= FALL) {
					this.land(level);
				}
			}
			// HOLDING has no timer here; hold compares phaseTicks with holdMost.
			case HOLDING -> this.hold(level);
			case EMPTY -> {
				if (t >= EMPTY_TICKS) {
					this.breakOpen(level, null);
				}
			}
			case BREAKING -> {
				if (t >= BREAK_TICKS) {
					this.discard();
				}
			}
			default -> this.discard();
		}
		// A carillon bell whose owner can't be found or is dead breaks open in every phase but
		// HOLDING and BREAKING; a held bell lasts until hold, a hit or resonance ends it.
		if (!this.isBorrowed() && !this.isRemoved()) {
			if (this.owner == null && this.ownerId != null) {
				this.owner = level.getEntity(this.ownerId) instanceof CarillonEntity c ? c : null;
			}
			if ((this.owner == null || !this.owner.isAlive()) && this.phase() != BREAKING && this.phase() != HOLDING) {
				this.breakOpen(level, null);
			}
		}
	}

	/** An arc from where the bell was flung up to where it hangs over its target. */
	private Vec3 flight(float f) {
		// e eases out, fast at the start and slow at the end, and a sine hump lifts the path; at f
		// = 0.5, e = 0.75 and the lift is the full 4 blocks, and at f = 1 the lift is 0, so the
		// arc ends exactly at top.
		Vec3 from = this.from();
		Vec3 top = this.to().add(0.0D, HIGH, 0.0D);
		float e = 1.0F - (1.0F - f) * (1.0F - f);
		Vec3 p = from.lerp(top, e);
		return p.add(0.0D, Mth.sin(f * Mth.PI) * 4.0D, 0.0D);
	}

	/** Moves the landing spot halfway toward the ground under the target. */
	private void follow(ServerLevel level) {
		// Halving the gap each tick makes the spot trail a moving target: a 4-block gap shrinks to
		// 2, then 1. If the mark is missing, dead or in another level, the spot stays put.
		if (this.targetId == null) return;
		Entity mark = level.getEntity(this.targetId);
		if (mark == null || !mark.isAlive() || mark.level() != level) return;
		Vec3 want = this.groundUnder(mark.position().add(this.lead));
		Vec3 now = this.to();
		this.entityData.set(DATA_TO, now.lerp(want, 0.5D).toVector3f());
	}

	private Vec3 groundUnder(Vec3 at) {
		// Uses the column's heightmap top only when it lies from 6 blocks below to 1 block above
		// at.y, else keeps at.y; at.y = 70 with top 64 gives 64, but a roof at 80 keeps 70.
		BlockPos column = BlockPos.containing(at);
		int top = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		double y = top <= at.y + 1.0D && top >= at.y - 6.0D ? (double) top : at.y;
		return new Vec3(at.x, y, at.z);
	}

	private void land(ServerLevel level) {
		Vec3 to = this.to();
		this.setPos(to.x, to.y, to.z);
		level.playSound(null, to.x, to.y, to.z, CarillonSounds.BELL_LAND.get(), SoundSource.HOSTILE, 3.0F,
				0.9F + level.random.nextFloat() * 0.15F);
		// Dust of the block it lands on.
		BlockState state = level.getBlockState(BlockPos.containing(to.x, to.y - 0.5D, to.z));
		// Over air there is no block dust, only the cloud below.
		if (!state.isAir()) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), to.x, to.y + 0.1D, to.z, 40, 0.9D, 0.05D, 0.9D, 0.15D);
		}
		level.sendParticles(ParticleTypes.CLOUD, to.x, to.y + 0.2D, to.z, 12, 0.8D, 0.05D, 0.8D, 0.04D);
		CarillonShake.around(level, to, 10.0D, 0.5F, 6);
		// Borrowed bells skip the area blow and the search for a player to shut in.
		if (this.isBorrowed()) {
			this.landBorrowed(level, to);
			return;
		}
		Player shut = null;
		// Picks the eligible player nearest the centre within SHUT_IN horizontally and under 1.6
		// blocks vertically; best starts at 0.95² = 0.9025, and <= lets a later player at an equal
		// distance win.
		double best = SHUT_IN * SHUT_IN;
		for (Player p : level.getEntitiesOfClass(Player.class, new AABB(to, to).inflate(SHUT_IN, 1.6D, SHUT_IN))) {
			if (p.isCreative() || p.isSpectator() || !p.isAlive() || p.isPassenger()) continue;
			double dx = p.getX() - to.x;
			double dz = p.getZ() - to.z;
			double d = dx * dx + dz * dz;
			if (d <= best && Math.abs(p.getY() - to.y) < 1.6D) {
				best = d;
				shut = p;
			}
		}
		// Everyone alive within a horizontal circle of radius KNOCKED takes the landing blow,
		// except unwoken entities, anyone already riding a bell, and creative or spectator
		// players; the square box's corners are dropped by the distance check.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(to, to).inflate(KNOCKED, 1.8D, KNOCKED),
				e -> e.isAlive() && !(e instanceof UnwokenEntity) && !(e.getVehicle() instanceof FallenBell)
						&& (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())))) {
			double dx = e.getX() - to.x;
			double dz = e.getZ() - to.z;
			double d = Math.sqrt(dx * dx + dz * dz);
			if (d > KNOCKED) continue;
			CarillonDamage.strike(level, e, this.owner, CarillonDamage.BELL, LAND_BLOW, LAND_THROUGH);
			// Everyone but the player about to be shut in is flung outward along a horizontal
			// vector of length 0.6; one at dead centre (d ≤ 0.001) gets no sideways push, which
			// avoids dividing by zero.
			if (e != shut) {
				CarillonEntity.fling(e, d > 0.001D ? new Vec3(dx / d * 0.6D, 0.0D, dz / d * 0.6D) : Vec3.ZERO, 0.35D);
			}
		}
		// The chosen player was struck too, so they are checked as alive again before being shut
		// in.
		if (shut != null && shut.isAlive()) {
			this.shutIn(level, shut);
		} else {
			this.setPhase(EMPTY);
		}
	}

	/** A borrowed bell hurts and shuts in only its mark, and only if the mark stands right under it. */
	private void landBorrowed(ServerLevel level, Vec3 to) {
		Entity e = this.targetId == null ? null : level.getEntity(this.targetId);
		// The mark must be alive, not riding, not a creative or spectator player, within SHUT_IN
		// of the centre and under 1.6 blocks vertically; otherwise the bell lands empty and deals
		// nothing.
		if (e instanceof LivingEntity mark && mark.isAlive() && !mark.isPassenger()
				&& (!(mark instanceof Player p) || (!p.isCreative() && !p.isSpectator()))
				&& Mth.square(mark.getX() - to.x) + Mth.square(mark.getZ() - to.z) <= SHUT_IN * SHUT_IN
				&& Math.abs(mark.getY() - to.y) < 1.6D) {
			// Damage is credited to the borrowing player if they are found in this level, else it
			// is generic.
			Player by = this.byId == null ? null : level.getPlayerByUUID(this.byId);
			mark.hurt(by != null ? level.damageSources().playerAttack(by) : level.damageSources().generic(), this.blow);
			// A mark killed by the blow isn't shut in, and the bell goes EMPTY.
			if (mark.isAlive()) {
				this.shutIn(level, mark);
				return;
			}
		}
		this.setPhase(EMPTY);
	}

	private void shutIn(ServerLevel level, LivingEntity who) {
		if (who.isPassenger()) {
			who.stopRiding();
		}
		// Sneaking would dismount a rider, so it is cleared here and again every tick in hold.
		who.setShiftKeyDown(false);
		// Forced riding skips canAddPassenger, which refuses everyone, so this call is the only
		// way into the bell; if it still fails, the bell lands empty.
		if (!who.startRiding(this, true)) {
			this.setPhase(EMPTY);
			return;
		}
		this.setPhase(HOLDING);
		// The hobble is added only after the ride succeeds, so a failed mount leaves no modifier.
		hobble(who, true);
		if (who instanceof Mob mob) {
			mob.getNavigation().stop();
		}
		// Only the shut-in one is told anything.
		if (who instanceof Player player) {
			player.displayClientMessage(Component.translatable("message.binding.carillon.shut_in")
					.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
			BindingMod.LOGGER.info("[carillon] a bell comes down on {}", player.getGameProfile().getName());
		}
	}

	private void hold(ServerLevel level) {
		Entity held = this.getFirstPassenger();
		// The hold ends when the rider is gone, dead, in another level or a creative or spectator
		// player, or when phaseTicks reaches holdMost: 100 ticks for carillon bells, 80 for
		// borrowed ones.
		boolean gone = !(held instanceof LivingEntity living) || !living.isAlive() || held.level() != level
				|| held instanceof Player p && (p.isSpectator() || p.isCreative());
		if (gone || this.phaseTicks >= this.holdMost) {
			// Only a player who outlasted the hold is told the bell gives way.
			if (!gone && held instanceof Player player) {
				player.displayClientMessage(Component.translatable("message.binding.carillon.bell_gives")
						.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
			}
			this.breakOpen(level, null);
			return;
		}
		held.setShiftKeyDown(false);
		// Repeats the shut-in notice on tick 1, then on ticks 15, 45, 75 and so on, every 30
		// ticks.
		if ((this.phaseTicks == 1 || this.phaseTicks % 30 == 15) && held instanceof Player player) {
			player.displayClientMessage(Component.translatable("message.binding.carillon.shut_in")
					.withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
		}
	}

	/** 'Resonate': the bell rings unstruck, hurting and drowsing the player inside, and takes two cracks. */
	void resonate(CarillonEntity by) {
		// Does nothing unless the bell is held and the one inside is a player.
		if (this.phase() != HOLDING || !(this.level() instanceof ServerLevel level)) return;
		if (!(this.getFirstPassenger() instanceof Player held)) return;
		CarillonDamage.strike(level, held, by, CarillonDamage.BELL, 0.0F, RING_THROUGH);
		UnwokenMagic.drowsyTwo(held);
		this.ring(level, 0.7F);
		held.displayClientMessage(Component.translatable("message.binding.carillon.resonate")
				.withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
		// From zero cracks, the second resonance reaches BREAK_AT = 4 and frees the player;
		// earlier hits make it sooner.
		if ((this.cracks += 2) >= BREAK_AT) {
			this.breakOpen(level, null);
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Only landed bells on the server take hits; a false return means the hit had no effect.
		if (!(this.level() instanceof ServerLevel level) || this.isInvulnerableTo(source) || !this.landed()) return false;
		Entity by = source.getEntity();
		if (by instanceof CarillonEntity || by instanceof UnwokenEntity) return false;
		Entity held = this.getFirstPassenger();
		// A hand on the bell will crack it. A heavy blow, two; otherwise, one.
		this.cracks += amount >= 7.0F ? 2 : 1;
		this.ring(level, 1.0F + level.random.nextFloat() * 0.2F);
		// The rider's own blows still crack the bell but don't deepen their drowsiness.
		if (held instanceof LivingEntity inside && by != held) {
			Drowsy.deepen(inside, 120, 0);
			if (inside instanceof ServerPlayer player) {
				player.displayClientMessage(Component.translatable("message.binding.carillon.rung")
						.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
			}
		}
		// The attacker is passed on so breakOpen can fire the rescue trigger.
		if (this.cracks >= BREAK_AT) {
			this.breakOpen(level, by);
		}
		return true;
	}

	private void ring(ServerLevel level, float pitch) {
		// STRUCK starts the client's struck() fade.
		level.broadcastEntityEvent(this, STRUCK);
		level.playSound(null, this.getX(), this.getY() + 1.0D, this.getZ(), CarillonSounds.BELL_STRUCK.get(), SoundSource.HOSTILE, 2.0F, pitch);
		level.sendParticles(new DustParticleOptions(new Vector3f(0.72F, 0.56F, 0.26F), 1.0F), this.getX(), this.getY() + 1.0D, this.getZ(), 10, 0.5D, 0.6D, 0.5D, 0.0D);
	}

	void breakOpen(ServerLevel level, @Nullable Entity by) {
		// A second call while BREAKING does nothing, so every path may call it. The rider is read
		// before letGo so the trigger check still knows who was inside.
		if (this.phase() == BREAKING) return;
		Entity held = this.getFirstPassenger();
		this.letGo();
		this.setPhase(BREAKING);
		level.playSound(null, this.getX(), this.getY() + 1.0D, this.getZ(), CarillonSounds.BELL_BREAK.get(), SoundSource.HOSTILE, 2.5F, 0.95F + level.random.nextFloat() * 0.1F);
		level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BELL)), this.getX(), this.getY() + 0.9D, this.getZ(), 30, 0.5D, 0.7D, 0.5D, 0.12D);
		// A player who breaks another player out of the carillon's own bell earns the trigger.
		if (!this.isBorrowed() && by instanceof ServerPlayer breaker && held instanceof Player freed && breaker != freed) {
			ModTriggers.fire(breaker, "carillon_rung_out");
		}
	}

	/** Breaks the bell open, freeing whoever is inside. */
	void shatter() {
		if (this.level() instanceof ServerLevel level) {
			this.breakOpen(level, null);
		}
	}

	private void letGo() {
		// Frees the rider and removes their hobble; remove calls it too, so a bell that goes away
		// for any reason lets its rider go.
		Entity held = this.getFirstPassenger();
		if (held != null) {
			held.stopRiding();
			if (held instanceof LivingEntity living) {
				hobble(living, false);
			}
			// No fall damage from being let out.
			held.resetFallDistance();
		}
	}

	/**
	 * ADD_MULTIPLIED_TOTAL with -1 multiplies speed and jump strength by (1 − 1) = 0, pinning the
	 * one inside; addOrUpdate keeps repeated calls from stacking, and attributes the entity lacks
	 * are skipped.
	 */
	private static void hobble(LivingEntity who, boolean on) {
		for (Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute
				: new Holder[]{Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH}) {
			AttributeInstance inst = who.getAttribute(attribute);
			if (inst == null) continue;
			if (on) {
				inst.addOrUpdateTransientModifier(new AttributeModifier(HOLD, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else {
				inst.removeModifier(HOLD);
			}
		}
	}

	@Override
	public void remove(RemovalReason reason) {
		// Runs on the server for every removal, including the discard after BREAKING.
		if (!this.level().isClientSide) {
			this.letGo();
		}
		super.remove(reason);
	}

	// -- Riding -------------------------------------------------------------------------------

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
		// The one inside stands just above the bell's floor.
		callback.accept(passenger, this.getX(), this.getY() + 0.02D, this.getZ());
	}

	@Override
	public boolean shouldRiderSit() {
		return false;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Refuses every ordinary boarding; only the forced ride in shutIn gets in.
		return false;
	}

	@Override
	@Nullable
	public LivingEntity getControllingPassenger() {
		// No passenger steers the bell, so its movement stays with tick.
		return null;
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		// The rider is let out right where the bell stands, with no search for a free spot beside
		// it.
		return new Vec3(this.getX(), this.getY(), this.getZ());
	}

	@Override
	public boolean canRiderInteract() {
		return true;
	}

	@Override
	public boolean isPickable() {
		// Only a landed bell can be targeted or bumped into; in flight it can't be touched.
		return this.landed() && !this.isRemoved();
	}

	@Override
	public boolean canBeCollidedWith() {
		return this.landed() && !this.isRemoved();
	}

	@Override
	public boolean isAttackable() {
		return this.landed();
	}

	@Override
	public boolean shouldBeSaved() {
		// Bells aren't saved with the world, which is why the two save-data methods below are
		// empty.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 96.0D * 96.0D;
	}

	/** The culling box also spans the landing spot, so the bell stays drawn on its way there. */
	@Override
	public AABB getBoundingBoxForCulling() {
		Vec3 to = this.to();
		// Unites the bell's own box with a 3 × 0.4 × 3 box at the landing spot, then pads the
		// result by half a block.
		return this.getBoundingBox().minmax(new AABB(to, to).inflate(1.5D, 0.2D, 1.5D)).inflate(0.5D);
	}

	// -- Client -------------------------------------------------------------------------------

	private byte seenPhase = -1;
	/**
	 * Client tick when the synced phase last changed; seenPhase starts at -1, which matches no
	 * phase, so the first client tick sets the clock.
	 */
	private int phaseClock;

	/**
	 * phaseTicks isn't synced, so the client notices a phase change by comparing the synced byte
	 * and stamps its own clock; while rising it adds an end-rod particle on about half of ticks.
	 */
	private void tickClient() {
		byte p = this.phase();
		if (p != this.seenPhase) {
			this.seenPhase = p;
			this.phaseClock = this.tickCount;
		}
		if (p == UP && this.random.nextBoolean()) {
			this.level().addParticle(ParticleTypes.END_ROD,
					this.getX(), this.getY() + 0.5D, this.getZ(), 0.0D, 0.0D, 0.0D);
		}
	}

	@Override
	public void handleEntityEvent(byte id) {
		// Handles only the bell's own STRUCK event, id 70, and passes every other id on.
		if (id == STRUCK) {
			this.struckClock = this.tickCount;
		} else {
			super.handleEntityEvent(id);
		}
	}

	/** Strength of the struck effect, fading out over ten ticks. */
	public float struck(float partialTick) {
		// E.g. 2.5 ticks after the event the strength is 0.75; it is 0 before the event tick and
		// after 10 ticks.
		float t = (this.tickCount - this.struckClock) + partialTick;
		if (t < 0.0F || t > 10.0F) return 0.0F;
		return 1.0F - (t / 10.0F);
	}

	public float phaseTime(float partialTick) {
		// Ticks since this client saw the current phase begin, plus the partial tick for smooth
		// animation.
		return (this.tickCount - this.phaseClock) + partialTick;
	}

	/** Render scale: grows from small while flying up, full size in every other phase. */
	public float size(float partialTick) {
		// Uses the same ease-out as flight: scale rises from 0.22 to 1.0, and halfway through FLY
		// (f = 0.5) it is 0.22 + 0.78 × 0.75 = 0.805.
		if (this.phase() != UP) return 1.0F;
		float f = Mth.clamp(this.phaseTime(partialTick) / (float) FLY, 0.0F, 1.0F);
		return 0.22F + 0.78F * (1.0F - (1.0F - f) * (1.0F - f));
	}

	// -- Events -------------------------------------------------------------------------------

	static void onTravel(EntityTravelToDimensionEvent event) {
		Entity entity = event.getEntity();
		if (entity.level().isClientSide) return;
		// Breaking here also removes the rider's hobble through letGo before they leave.
		if (entity.getVehicle() instanceof FallenBell bell && entity.level() instanceof ServerLevel level) {
			// A held bell can't go along to another dimension, so it breaks open here.
			bell.breakOpen(level, null);
		}
	}

	static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		Player player = event.getEntity();
		// A held player who logs out breaks the bell, and the hobble is cleared either way.
		if (player.getVehicle() instanceof FallenBell bell && player.level() instanceof ServerLevel level) {
			bell.breakOpen(level, null);
		}
		hobble(player, false);
	}

	static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		// Checks each player every 10 ticks; one held in a HOLDING bell that isn't removed keeps
		// the hobble.
		if (player.level().isClientSide || player.tickCount % 10 != 0) return;
		if (player.getVehicle() instanceof FallenBell bell && bell.phase() == HOLDING && !bell.isRemoved()) return;
		// Not held in a bell, but still hobbled: take it off.
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		// Only movement speed is tested for the modifier, but hobble then clears it from both
		// attributes.
		if (speed != null && speed.hasModifier(HOLD)) {
			hobble(player, false);
		}
	}
}
