package com.pelnovex.binding.oldone.oldest.client;

import com.mojang.blaze3d.audio.Channel;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.kin.ChanterEntity;
import com.pelnovex.binding.backofsky.kin.client.ChanterModel;
import com.pelnovex.binding.oldone.oldest.Chant;
import com.pelnovex.binding.oldone.oldest.ChantScore;
import com.pelnovex.binding.oldone.oldest.OldestEntity;
import com.pelnovex.binding.oldone.oldest.OldestSounds;
import com.pelnovex.binding.oldone.oldest.RoundTemplate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * The client side of the Old One's chant: six looping voices, one at each pipe, and the score
 * under them, all kept in step on one clock.
 */
public final class ChantClient {

	private ChantClient() {}

	/** Past this distance every loop stops. */
	private static final double HEAR = 200.0;
	/** Within this distance the voices count as near. */
	private static final double HUSH = 8.0 * 12.0;
	private static boolean close;
	/** The score is at full up to SCORE_NEAR and fades to nothing at SCORE_FAR. */
	private static final double SCORE_NEAR = 9.0 * 8.0;
	private static final double SCORE_FAR = 15.0 * 8.0;

	/** Voice gain while the Old One sleeps. */
	private static final float ASLEEP = 0.42f;
	/** Gain of a voice held by a chanter rather than the player. */
	private static final float CHANTER = 0.9f;

	/** Height of the pipes above the centre. */
	private static final double VOICE_Y = 8.0;

	/**
	 * One run of a movement. {@code origin} is the nanosecond time the movement's position
	 * counts from; all seven loops read it.
	 */
	private static final class Movement {
		final int movement;
		final long epoch;
		final ChantLoop[] voices = new ChantLoop[6];
		@Nullable ChantLoop score;
		/** Read by the audio thread, so volatile. */
		volatile double origin;
		/** Set when a newer movement replaced this one. */
		boolean fading;

		Movement(int movement, long epoch, double now) {
			this.movement = movement;
			this.epoch = epoch;
			// Start where the music is now, not at its beginning.
			this.origin = System.nanoTime() - Chant.position(now, epoch) * 5e7;
		}

		double position() {
			// origin counts in nanoseconds and one tick is 5e7 ns, so this is the position in
			// ticks inside a 576-tick loop (28.8 s). Java's % keeps the sign, so a time before
			// origin is wrapped back into 0..576.
			double t = (System.nanoTime() - origin) / 5e7 % 576.0;
			return t < 0 ? t + 576.0 : t;
		}

		void stopNow() {
			for (ChantLoop v : voices) if (v != null) v.gone = true;
			if (score != null) score.gone = true;
		}
	}

	/** One looping voice, or the score. */
	private static final class ChantLoop extends AbstractTickableSoundInstance {
		final Movement owner;
		/** -1: the score. */
		final int voice;
		/**
		 * The value of clock when the loop was made, used for the grace period in dropped().
		 */
		final long born = clock;
		/** What is being heard, 0..1; eases toward {@code want}. */
		float level;
		/** The target level; a negative one drops the level to zero at once. */
		float want;
		/** Per tick. */
		float rateUp = 0.08f;
		float rateDown = 0.2f;
		/** Pitch offset, as a fraction of the pitch. */
		float wobble;
		/** Its sound category was muted. */
		boolean silenced;
		/** Fade out and stop. */
		boolean gone;

		ChantLoop(Movement owner, int voice, SoundEvent event, SoundSource source, @Nullable Vec3 at) {
			super(event, source, SoundInstance.createUnseededRandom());
			this.owner = owner;
			this.voice = voice;
			this.looping = true;
			this.delay = 0;
			this.volume = 0;
			this.pitch = 1;
			if (at == null) {
				// The score follows the listener rather than a place.
				this.relative = true;
				this.attenuation = Attenuation.NONE;
			} else {
				this.x = at.x; this.y = at.y; this.z = at.z;
			}
		}

		/**
		 * Lets a loop begin at volume 0 so it can fade in.
		 */
		@Override public boolean canStartSilent() { return true; }

		@Override
		public void tick() {
			float w = gone ? 0 : want;
			// Negative want cuts the level at once instead of easing it down.
			if (w < 0) { level = 0; w = 0; }
			level = level < w ? Math.min(w, level + rateUp) : Math.max(w, level - rateDown);
			if (gone && level <= 0) { stop(); return; }
			this.volume = level;
			this.pitch = 1 + wobble;
		}
	}

	private static @Nullable Movement current;
	private static final List<Movement> FADING = new ArrayList<>();
	/**
	 * -1 means the game is not paused.
	 */
	private static long pausedAt = -1;
	/** Counts calls to {@link #tick}. */
	private static long clock;

	static void tick(Minecraft mc, @Nullable OldestEntity o) {
		clock++;
		long now = System.nanoTime();
		// While paused, remember when; on resume every clock moves on by the pause.
		if (mc.isPaused()) {
			if (pausedAt < 0) pausedAt = now;
			return;
		}
		if (pausedAt >= 0) {
			long held = now - pausedAt;
			pausedAt = -1;
			// Moving origin forward by the pause makes position() carry on from where it was when
			// the game paused.
			if (current != null) current.origin += held;
			for (Movement movement : FADING) movement.origin += held;
		}

		double far = o != null && !o.isRemoved() && mc.player != null
				? o.centre().distanceToSqr(mc.player.position()) : Double.MAX_VALUE;
		// When there is no Old One or no player, far is MAX_VALUE and this returns, so o is
		// non-null below.
		if (far >= HEAR * HEAR) { stopAll(); return; }
		close = far < HUSH * HUSH;

		byte mode = o.mode();
		// Modes 0 and 1 always play movement 1, which has no epoch.
		int m = mode == 0 || mode == 1
				? 1 : Mth.clamp(o.movement(), 1, 3);
		long epoch = m >= 2 ? o.musicAt() : 0;
		double gameTime = o.level().getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);

		if (current == null || current.movement != m || current.epoch != epoch) {
			// The old movement fades out instead of stopping dead.
			if (current != null) { current.fading = true; FADING.add(current); }
			current = new Movement(m, epoch, gameTime);
		}

		update(mc, o, current, gameTime);
		// Before a new movement's epoch, the last one it replaced goes on playing.
		Movement held = current.movement >= 2 && gameTime < current.epoch && !FADING.isEmpty()
				? FADING.get(FADING.size() - 1) : null;
		for (var it = FADING.iterator(); it.hasNext();) {
			Movement f = it.next();
			// Every other faded movement fades out and is dropped once all its loops stopped.
			if (f != held) {
				boolean any = false;
				for (int v = 0; v < 6 + 1; v++) {
					var l = v == 6 ? f.score : f.voices[v];
					if (l != null) {
						// From full level this takes 60 ticks (3 s) to reach silence.
						l.want = 0; l.rateDown = 1 / 60f;
						if (!l.isStopped() && (clock - l.born <= 40 || mc.getSoundManager().isActive(l))) any = true;
						l.gone = true;
					}
				}
				// Dropped only once no loop is still playing. The loops stop themselves in tick()
				// when their level reaches zero.
				if (!any) it.remove();
				continue;
			}
			update(mc, o, f, gameTime);
		}
	}

	private static void update(Minecraft mc, OldestEntity o, Movement mv, double now) {
		byte mode = o.mode();
		int keys = o.keysMask();
		boolean silent = OldestClient.silent(o) || o.reflex() == 9;
		// A later movement stays silent until its epoch, then fades in over 40 ticks.
		boolean before = mv.movement >= 2 && now < mv.epoch;
		// For example, 20 ticks after the epoch the entry is 0.5.
		float entry = mv.movement >= 2 ? Mth.clamp((float) (now - mv.epoch) / 40f, 0, 1) : 1;
		float sleep = o.sleepNow();
		// 0 at sleep 70 or below, 1 at 100 or above. For example, sleep 85 gives 0.5.
		float surfacing = Mth.clamp((sleep - 70f) / 30f, 0, 1);

		BlockPos c = BlockPos.containing(o.centre());
		// Which loops need to be (re)started.
		boolean[] afresh = new boolean[6 + 1];
		boolean any = false;
		for (int v = 0; v < 6 + 1; v++) {
			var l = v == 6 ? mv.score : mv.voices[v];
			afresh[v] = l == null || l.isStopped() || dropped(mc, l);
			any |= afresh[v];
		}
		// Without seeking, a single loop can't be put back in step, so all of them restart
		// together from the beginning.
		if (any && !seeking()) for (int v = 0; v < 6 + 1; v++) {
			var l = v == 6 ? mv.score : mv.voices[v];
			if (l != null) {
				l.gone = true;
				mc.getSoundManager().stop(l);
			}
			afresh[v] = true;
		}
		// All loops were just restarted together, so the movement counts from now, at position 0.
		if (any && !seeking()) mv.origin = System.nanoTime();
		for (int i = 0; i < 6; i++) {
			ChantLoop l = mv.voices[i];
			if (afresh[i]) {
				if (l != null) l.gone = true;
				// The +0.5 places the voice at the centre of the pipe's block.
				double px = c.getX() + RoundTemplate.PIPE[i][0] + 0.5;
				double py = c.getY() + VOICE_Y;
				double pz = c.getZ() + RoundTemplate.PIPE[i][1] + 0.5;
				l = new ChantLoop(mv, i, OldestSounds.CHANT.get(mv.movement - 1).get(i).get(),
						SoundSource.RECORDS, new Vec3(px, py, pz));
				mv.voices[i] = l;
				mc.getSoundManager().play(l);
			}
			// Bits 0..5 mark voices held by a chanter and bits 6..11 voices held by the player.
			// When both are set, the player's full gain wins.
			boolean chanter = (keys & (1 << i)) != 0;
			boolean player = (keys & (1 << (6 + i))) != 0;
			float gain = player ? 1 : chanter ? CHANTER : 0;
			float bow = 0;

			// Reset every tick; the mode may change them below.
			l.rateUp = 0.08f;
			l.rateDown = 0.2f;

			switch (mode) {
				case 0 -> gain *= ASLEEP;
				case 1 -> {
					// Rises from the sleeping level, then falters once sixty ticks in.
					float h = o.modeAge(0);
					float woken = Mth.lerp(smooth(h / 60f), ASLEEP, 1);
					float f = h - 60;
					// The falter runs from tick 60 to 90 and peaks at 75. For example, at f = 15
					// falter is 1 and the gain halves.
					float falter = f > 0 && f < 30 ? Mth.sin(Mth.PI * f / 30f) : 0;
					gain *= woken * (1 - 0.5f * falter);
					// ...and the pitch wavers while it falters.
					if (falter > 0) bow = 0.05f * falter * Mth.sin(2 * Mth.TWO_PI * f / 30f + i);
				}
				case 2 -> {
					// Voices held only by a chanter waver as the Old One surfaces.
					if (chanter && !player && surfacing > 0) {
						// One cycle every 50 ticks. The depth grows from 0.4% to 1.6% of the pitch
						// as surfacing goes from 0 to 1.
						bow = (0.004f + 0.012f * surfacing)
								* Mth.sin((float) (now * Mth.TWO_PI / 50.0 + i * 1.3));
					}
				}
				case 3 -> l.rateDown = 0.045f;
				default -> {
				}
			}
			if (before) gain = 0;
			gain *= entry;
			// Silenced: a negative want cuts the voice at once.
			if (silent) gain = -1;
			l.want = gain;
			l.wobble = bow;
		}

		ChantLoop s = mv.score;
		if (afresh[6]) {
			if (s != null) s.gone = true;
			s = new ChantLoop(mv, -1, OldestSounds.CHANT_SCORE.get(mv.movement - 1).get(), SoundSource.MUSIC, null);
			mv.score = s;
			mc.getSoundManager().play(s);
		}
		float sw;
		switch (mode) {
			// The score comes in only 76 ticks into mode 1, just after the falter peaks.
			case 1 -> sw = o.modeAge(0) >= 76 ? 1 : 0;
			case 2 -> sw = 1;
			default -> sw = 0;
		}
		// In mode 1 the score takes 100 ticks to reach full, otherwise 40.
		s.rateUp = mode == 1 ? 1 / 100f : 1 / 40f;
		s.rateDown = mode == 3 ? 0.1f : 1 / 60f;
		if (before) sw = 0;
		sw *= entry;
		// The score fades out between SCORE_NEAR and SCORE_FAR.
		if (mc.player != null) {
			double d = Math.sqrt(o.centre().distanceToSqr(mc.player.position()));
			// For example, at 96 blocks the factor is (120 - 96) / (120 - 72) = 0.5.
			sw *= Mth.clamp((float) ((SCORE_FAR - d) / (SCORE_FAR - SCORE_NEAR)), 0, 1);
		}
		s.want = silent ? -1 : sw;
	}

	/**
	 * Whether a loop was stopped by something else (engine restart, pack reload) and has to be
	 * recreated. A muted category doesn't count while muted, but the loop is recreated once it
	 * is heard again; a new loop gets 40 ticks to become active.
	 */
	private static boolean dropped(Minecraft mc, ChantLoop l) {
		// A muted category makes the engine drop the loop, so it is only marked here and recreated
		// after unmuting.
		if (mc.options.getSoundSourceVolume(l.getSource()) <= 0) { l.silenced = true; return false; }
		// A new loop gets 40 ticks (2 s) before being inactive counts as dropped. A loop marked
		// silenced while muted counts as dropped once its category is heard again.
		return l.silenced || clock - l.born > 40 && !mc.getSoundManager().isActive(l);
	}

	static void stopAll() {
		close = false;
		if (current != null) current.stopNow();
		for (Movement f : FADING) f.stopNow();
		FADING.clear();
		current = null;
	}

	static boolean scoreHeard() {
		ChantLoop s = current == null ? null : current.score;
		return s != null && !s.isStopped() && (s.level > 0 || s.want > 0);
	}

	static boolean voicesNear() {
		if (!close || current == null) return false;
		for (ChantLoop v : current.voices) if (v != null && !v.isStopped() && (v.level > 0.02f || v.want > 0)) return true;
		return false;
	}

	private static float smooth(float f) {
		f = Mth.clamp(f, 0, 1);
		// Smoothstep. For example, 0.25 becomes 0.15625 and 0.5 stays 0.5.
		return f * f * (3 - 2 * f);
	}

	/** The channel's OpenAL source, read by reflection so a starting loop can be seeked into step. */
	private static final @Nullable Field SOURCE = findSource();
	private static volatile boolean broken;
	private static volatile boolean warned;

	private static @Nullable Field findSource() {
		try {
			Field f = Channel.class.getDeclaredField("source");
			f.setAccessible(true);
			return f;
		} catch (ReflectiveOperationException | RuntimeException e) {
			BindingMod.LOGGER.warn("The Old One's music can't reach the sound channel's source ({}); its voices are kept together by playing them together", e.toString());
			return null;
		}
	}

	private static boolean seeking() { return SOURCE != null && !broken; }

	/** Seeks a starting loop to where its movement is, so every voice plays in step. */
	public static void onSoundSource(PlaySoundSourceEvent event) {
		if (!(event.getSound() instanceof ChantLoop loop)) return;
		int source = source(event.getChannel());
		if (source < 0) return;
		try {
			int buffer = AL10.alGetSourcei(source, AL10.AL_BUFFER);
			if (buffer == 0) return;
			int bytes = AL10.alGetBufferi(buffer, AL10.AL_SIZE);
			int bits = AL10.alGetBufferi(buffer, AL10.AL_BITS);
			int channels = AL10.alGetBufferi(buffer, AL10.AL_CHANNELS);
			int rate = AL10.alGetBufferi(buffer, AL10.AL_FREQUENCY);
			// A frame is one sample for every channel. For example, 16-bit stereo uses 4 bytes per
			// frame. The max(1) keeps a zero-size format from dividing by zero.
			long frames = bytes / Math.max(1L, (bits / 8L) * channels);
			if (frames <= 0 || rate <= 0) return;
			double seconds = loop.owner.position() / 20.0;
			// Wraps the offset into the buffer's length. For example, position 288 ticks is 14.4
			// s, which at 48000 Hz is sample 691200.
			int offset = (int) Math.floorMod((long) Math.floor(seconds * rate), frames);
			AL10.alSourcei(source, AL11.AL_SAMPLE_OFFSET, offset);
		} catch (RuntimeException e) {
			// Warn once only.
			if (!warned) { warned = true; BindingMod.LOGGER.warn("The Old One's music couldn't set where a loop plays from ({}); its voices play from where they start", e.toString()); }
		}
	}

	private static int source(Channel channel) {
		if (!seeking()) return -1;
		try { return SOURCE.getInt(channel); }
		catch (IllegalAccessException | RuntimeException e) {
			// From here on seeking() is false, so update falls back to restarting all loops
			// together.
			broken = true;
			BindingMod.LOGGER.warn("The Old One's music can't read the sound channel's source ({}); its voices are kept together by playing them together", e.toString());
			return -1;
		}
	}

	/** The movement being heard: before a new movement's epoch, the one it replaced. */
	private static @Nullable Movement seen(double now) {
		Movement mv = current;
		if (mv == null) return null;
		return mv.movement >= 2 && now < mv.epoch && !FADING.isEmpty() ? FADING.get(FADING.size() - 1) : mv;
	}

	/** How strongly voice {@code i} is sounding, 0..1, shaped by the note it is on. */
	public static float level(int i, float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return 0;
		Movement mv = seen(mc.level.getGameTime() + partialTick);
		if (mv == null || mv.voices[i] == null) return 0;
		float loud = mv.voices[i].level;
		if (loud <= 0.01f) return 0;
		double pos = mv.position();
		int[] n = ChantScore.noteAt(mv.movement - 1, i, (int) Math.floor(pos));
		if (n == null) return 0.15f * loud;
		// Stronger at the start of a note, weaker near its end.
		double age = pos - n[0];
		double left = n[0] + n[1] - pos;
		// Decays from 1 at the strike to about 0.37 after 5 ticks.
		float strike = (float) Math.exp(-age / 5.0);
		// The last 2 ticks of a note taper it. At note start the factor is 1, and at the very end
		// with an old strike it is about 0.62 × 0.4 ≈ 0.25.
		float release = (float) Mth.clamp(left / 2.0, 0, 1);
		return loud * (0.62f + 0.38f * strike) * (0.4f + 0.6f * release);
	}

	/**
	 * The note voice {@code i} is sounding now, with how far into it the music is and its
	 * length, or null.
	 */
	public static @Nullable int[] note(int i) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return null;
		Movement mv = seen(mc.level.getGameTime());
		if (mv == null || mv.voices[i] == null || mv.voices[i].level <= 0.01f) return null;
		double pos = mv.position();
		int[] n = ChantScore.noteAt(mv.movement - 1, i, (int) Math.floor(pos));
		return n == null ? null : new int[]{n[2], n[3], (int) Math.floor(pos - n[0]), n[1]};
	}

	/** The note voice {@code i} sounds twelve ticks from now. */
	public static int nextNote(int i) {
		Minecraft mc = Minecraft.getInstance();
		Movement mv = mc.level == null ? null : seen(mc.level.getGameTime());
		int m = mv == null ? 1 : mv.movement;
		double pos = mv == null ? 0 : mv.position();
		// With nothing playing, this reads movement 1 at position 0.
		return Chant.note(m, i, pos + 12);
	}

	/** How a chanter's keys move with its voice, or null when its voice isn't playing. */
	static @Nullable ChanterModel.Playing playing(ChanterEntity chanter, float partialTick) {
		int key = chanter.key();
		Minecraft mc = Minecraft.getInstance();
		// Only keys 0..5 index a voice.
		if (key < 0 || key > 5 || mc.level == null) return null;
		Movement mv = seen(mc.level.getGameTime() + partialTick);
		if (mv == null || mv.voices[key] == null) return null;
		int m = mv.movement - 1;
		double pos = mv.position();
		// A beat is 24 ticks in movement 1 and 12 ticks after it. A bar is always 48 ticks.
		int beatLen = mv.movement == 1 ? 24 : 12;
		float beat = (float) (pos % beatLen / beatLen);
		float bar = (float) (pos % 48.0 / 48.0);

		float[] lift = new float[6];
		int[] n = ChantScore.noteAt(m, key, (int) Math.floor(pos));
		int[] range = ChantScore.RANGE[m][key];
		float height = 0.5f;
		float simmer = 0;
		if (n != null) {
			double age = pos - n[0];
			double left = n[0] + n[1] - pos;
			// The lift rises over the first 1.5 ticks and drops to zero 0.3 ticks before the note
			// ends.
			float up = (float) (Mth.clamp(age / 1.5, 0, 1) * Mth.clamp((left - 0.3) / 1.2, 0, 1));
			// Each of the two pitches lifts the pipe its place in the range maps to.
			for (int p : new int[]{n[2], n[3]}) {
				if (p < 0) continue;
				// The lowest pitch of the range maps to pipe 0 and the highest to pipe 5. The
				// max(1) guards a range with equal ends. A negative pitch lifts nothing.
				int pipe = Mth.clamp(Math.round((float) (p - range[0]) / Math.max(1, range[1] - range[0]) * 5f), 0, 5);
				lift[pipe] = Math.max(lift[pipe], up);
			}
			height = Mth.clamp((float) (n[2] - range[0]) / Math.max(1, range[1] - range[0]), 0, 1);
			simmer = (float) (0.6 + 0.4 * Math.exp(-age / 5.0)) * mv.voices[key].level;
		}
		return new ChanterModel.Playing(lift, beat, bar, height, simmer);
	}
}
