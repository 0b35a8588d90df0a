package com.pelnovex.binding.disguise.client;

import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.backofsky.kin.StarwretchEntity;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.backofsky.kin.client.WelterBubbles;
import com.pelnovex.binding.corpsepower.client.SkinMoments;
import com.pelnovex.binding.unwoken.UnwokenBellwardenEntity;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenPriestEntity;
import com.pelnovex.binding.unwoken.great.carillon.CarillonEntity;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the stand-in dummy of a disguised player: each tick and each frame the dummy is told
 * what pose to show, based on the owner's movement and current {@link SkinMoments.Moment}.
 */
final class StandInLooks {

	private StandInLooks() {}

	/**
	 * Game time at which each owner's last landing moment (kind 6) began. Weak keys let an entry
	 * go once its player is no longer referenced.
	 */
	private static final Map<Player, Long> LANDED = new WeakHashMap<>();
	private static final Map<Player, Integer> STIRRED = new WeakHashMap<>();
	private static final int STAYS_AWAKE = 60;
	/** Height the Welter floats at, measured to the middle of its body. */
	private static final float FLOAT = 1.05f;
	/** Amplitude of the Welter's bobbing. */
	private static final float BOB = 0.08f;
	/** How far the Starwretch is lifted during a leap. */
	private static final float STAR_MIDDLE = 0.9f;
	/** Upper bound of the ticks counted since the last landing. */
	private static final int COLD = 900;

	static void tick(Player owner, LivingEntity stand) {
		// Copies the owner's tickCount so animations driven by it stay in step with the owner.
		stand.tickCount = owner.tickCount;
		if (stand instanceof UnwokenEntity unwoken) unwokenTick(owner, unwoken);
		else if (stand instanceof WelterEntity welter) {
			// In every state but 3, the body's middle is raised to FLOAT above the feet. A body
			// 0.9 high is lifted 1.05 - 0.45 = 0.6.
			if (welter.state() != 3)
				welter.setPos(welter.getX(),
						welter.getY() + FLOAT - welter.getBbHeight() * 0.5f,
						welter.getZ());
			WelterBubbles.tick(welter);
		} else if (stand instanceof StarwretchEntity wretch) sparks(wretch, owner.getRandom());
		else if (stand instanceof DreamherdEntity herd) dreamherdTick(owner, herd);
	}

	/** The Dreamherd stays awake while the owner is stirred and sings during moment kind 10. */
	private static void dreamherdTick(Player owner, DreamherdEntity herd) {
		SkinMoments.Moment moment = SkinMoments.of(owner);
		if (owner.swinging || owner.hurtTime > 0 || owner.isSprinting() || moment != null)
			STIRRED.put(owner, owner.tickCount);
		Integer stirred = STIRRED.get(owner);
		// Stirred at tick 100 means disturbed through tick 159.
		boolean disturbed = stirred != null
				&& owner.tickCount - stirred < STAYS_AWAKE;
		boolean song = moment != null && moment.kind() == 10;
		// The age is counted only while singing; otherwise it is 0.
		int age = song ? (int) (owner.level().getGameTime() - moment.start()) : 0;
		herd.tickAsStandIn(disturbed, song, age);
	}

	private static void unwokenTick(Player owner, UnwokenEntity unwoken) {
		long now = owner.level().getGameTime();
		SkinMoments.Moment moment = SkinMoments.of(owner);
		if (owner.swinging || owner.hurtTime > 0 || owner.isSprinting() || moment != null)
			STIRRED.put(owner, owner.tickCount);
		Integer stirred = STIRRED.get(owner);
		// 2 while stirred within the last 60 ticks, else 0. Moment kind 7 overrides this below.
		byte state = stirred != null
				&& owner.tickCount - stirred < STAYS_AWAKE
				? (byte) 2 : (byte) 0;
		byte work = 0;
		if (moment != null) switch (moment.kind()) {
			// the first 12 ticks show the wind-up, then the held state
			case 7 -> state = moment.age(now, 0f) < 12f
					? (byte) 1 : (byte) 2;
			case 8 -> work = unwoken instanceof UnwokenPriestEntity
					? (byte) 1 : (byte) 0;
			case 9 -> work = unwoken instanceof UnwokenBellwardenEntity
					? (byte) 2 : (byte) 0;
			case 40 -> work = unwoken instanceof CarillonEntity
					? (byte) 1 : (byte) 0;
			default -> {}
		}
		unwoken.tickAsStandIn(state, work);
	}

	/** Heat particles around a visible, non-resting Starwretch. */
	private static void sparks(StarwretchEntity wretch, RandomSource random) {
		// A resting (state 0) or invisible Starwretch gives off nothing.
		if (wretch.state() == 0 || wretch.isInvisible()) return;
		Level level = wretch.level();
		float heat = wretch.heat(0f);
		double top = wretch.getY() + wretch.getBbHeight() * 0.95;
		// At full heat, sparks come on 1 tick in 4 and smoke on 1 in 2. Partial heat scales the
		// flame chance, so heat 0.5 gives 7.5%.
		if (heat >= 1f) {
			if (random.nextInt(4) == 0) level.addParticle(ParticleTypes.END_ROD,
					wretch.getX() + (random.nextDouble() - 0.5) * 0.6,
					wretch.getY() + random.nextDouble() * wretch.getBbHeight(),
					wretch.getZ() + (random.nextDouble() - 0.5) * 0.6,
					(random.nextDouble() - 0.5) * 0.05, 0.05, (random.nextDouble() - 0.5) * 0.05);
			if (random.nextInt(2) == 0) level.addParticle(ParticleTypes.SMOKE,
					wretch.getX(), top, wretch.getZ(), 0, 0.04, 0);
		} else if (heat > 0f) {
			if (random.nextFloat() < 0.15f * heat) level.addParticle(ParticleTypes.SMALL_FLAME,
					wretch.getX() + (random.nextDouble() - 0.5) * 0.6,
					wretch.getY() + random.nextDouble() * wretch.getBbHeight(),
					wretch.getZ() + (random.nextDouble() - 0.5) * 0.6, 0, 0.01, 0);
			if (random.nextInt(3) == 0) level.addParticle(ParticleTypes.SMOKE,
					wretch.getX(), top, wretch.getZ(), 0, 0.03, 0);
		} else if (random.nextInt(30) == 0) level.addParticle(ParticleTypes.SMOKE,
				wretch.getX(), top, wretch.getZ(), 0, 0.02, 0);
	}

	/**
	 * Sets the dummy's pose for this frame. Returns how far to lift the dummy this frame.
	 */
	static float frame(Player owner, LivingEntity stand, float partialTick,
			boolean inScreen) {
		long now = owner.level().getGameTime();
		// inside a screen the dummy shows no moment
		SkinMoments.Moment mine = inScreen ? null : SkinMoments.of(owner);
		byte moment = mine == null ? (byte) 0 : mine.kind();
		// Game ticks since the moment began, or 0 without one.
		int age = mine == null ? 0 : (int) (now - mine.start());
		if (stand instanceof ChanterEntity chanter) {
			// Still means the horizontal move since the last tick is under 0.02 blocks (0.02² =
			// 0.0004).
			boolean still = Mth.square(owner.getX() - owner.xo)
					+ Mth.square(owner.getZ() - owner.zo) < 0.0004;
			chanter.showAsStandIn(moment == 1 && still
					? (byte) 1 : (byte) 0, age);
		} else if (stand instanceof WelterEntity welter) {
			if (moment == 2) {
				// mine is non-null here because kind 2 only comes from a moment.
				welter.showAsStandIn((byte) 3,
						age, mine.struck(), (int) (now - mine.struckAt()));
				return 0f;
			}
			// With no strike, 1000 is passed as the ticks since the strike.
			welter.showAsStandIn((byte) 0, 0, 0, 1000);
			if (inScreen) return 0f;
			// Period of the bob is about 52 ticks (2π / 0.12). Adding the entity id offsets the
			// phase so dummies do not bob in unison.
			return FLOAT - welter.getBbHeight() * 0.5f
					+ BOB * Mth.sin((owner.tickCount + partialTick) * 0.12f
							+ welter.getId());
		} else if (stand instanceof StarwretchEntity wretch)
			return star(owner, wretch, mine, age, now, partialTick);
		return 0f;
	}

	/**
	 * Poses the Starwretch for glide (4), leap (5) and landing (6); otherwise it rests.
	 * During a leap it is lifted and shown along its path from the start to the landing point.
	 */
	private static float star(Player owner, StarwretchEntity wretch, SkinMoments.Moment mine,
			int age, long now, float partialTick) {
		byte moment = mine == null ? (byte) 0 : mine.kind();
		if (moment == 6) LANDED.put(owner, mine.start());
		Long landed = LANDED.get(owner);
		// Ticks since landing plus 300, capped at 900; 900 before any landing. Landing 50 ticks
		// ago gives 350.
		int cold = landed == null ? COLD
				: (int) Math.min(COLD, now - landed + 400L - 100L);
		Vec3 here = wretch.position();
		switch (moment) {
			case 4 -> {
				// For the first 4 ticks, state 3 is shown at ages 8 to 11. After that, state 4
				// counts from age 0.
				boolean swoop = age < 4;
				wretch.showAsStandIn(swoop ? (byte) 3 : (byte) 4,
						swoop ? age + 12 - 4 : age - 4,
						0, here, here);
				return 0f;
			}
			case 5 -> {
				// Negative until age reaches ticks - 38. freefall = (since / 40)^1.5, so since 20
				// gives about 0.354.
				int lifted = 38 - mine.ticks() + age;
				float since = lifted + partialTick;
				double freefall = Math.pow(Mth.clamp(since / 40.0f, 0f, 1f), 1.5);
				// not started yet, or already landed
				if (lifted < 0 || freefall > 0.99) break;
				// The old positions get the same lift, so the interpolated position moves up by it
				// too without a jump.
				wretch.setPos(wretch.getX(), wretch.getY() + STAR_MIDDLE, wretch.getZ());
				wretch.yo += STAR_MIDDLE;
				wretch.yOld += STAR_MIDDLE;
				Vec3 feet = wretch.getPosition(partialTick);
				Vec3 apex = mine.at();
				// Solves feet = rest·(1 - f) + apex·f for rest. f is at most 0.99 here, so the
				// division stays finite.
				Vec3 rest = feet.subtract(apex.scale(freefall)).scale(1 / (1 - freefall));
				wretch.showAsStandIn((byte) 0, lifted, cold, rest, apex);
				// The caller lifts the drawn dummy by the same amount.
				return STAR_MIDDLE;
			}
			case 6 -> {
				wretch.showAsStandIn((byte) 1, age, cold, here, here);
				return 0f;
			}
			default -> {}
		}
		// Reached by default and by the early break in case 5: the resting pose.
		wretch.showAsStandIn((byte) 2, 0, cold, here, here);
		return 0f;
	}

	/** Whether the dummy is drawn lit: a Starwretch in state 0. */
	static boolean light(LivingEntity stand) {
		return stand instanceof StarwretchEntity wretch
				&& wretch.state() == 0;
	}
}
