/*
 * Keeps the client's latest view of nearby invasions and of the player's noise level, fed through
 * state and noise, and turns it into fog tint, shorter fog, ground particles and a HUD meter. Each
 * map entry stores the payload with the local game time it arrived, so intensity can advance the
 * payload's age by elapsed ticks between packets. Both fog handlers pick the single strongest
 * invasion from that map, while the tick drops entries silent for over 60 ticks, spawns motes for
 * each remaining one and eases the meter. The tick keeps previous-tick copies of the meter values
 * so renderNoise can interpolate by partial tick, and logging out resets all of it.
 */
package com.pelnovex.binding.invasion.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnovex.binding.invasion.Invasion;
import com.pelnovex.binding.invasion.InvasionKind;
import com.pelnovex.binding.invasion.InvasionPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * The client's feeling of invasions: near an invasion the fog is tinted towards its kind's colour
 * and pulled in, its motes float over its ground, and the noise meter shows on the HUD.
 */
public final class InvasionClient {

	/** Last state heard per invasion id, with the local game-clock time it arrived (the tick interpolates age forward). */
	private record Known(InvasionPayload state, long heard) {}
	/**
	 * Keyed by invasion id, so a newer payload for the same id replaces the older one.
	 */
	private static final Map<Integer, Known> KNOWN = new HashMap<>();
	/**
	 * -1 means no meter to show; any other value is a loudness on a 0..100 scale, since
	 * renderNoise divides by 100.
	 */
	private static float noise = -1f;
	private static float shown, shownO;
	/**
	 * noiseAlpha moves 0.08 per tick towards 1 or 0, so a full fade in or out takes about 13
	 * ticks.
	 */
	private static float noiseAlpha, noiseAlphaO;

	private InvasionClient() {}

	/**
	 * A negative radius removes the invasion. Otherwise the payload is stored with the current
	 * game time, or 0 when no level is loaded.
	 */
	public static void state(InvasionPayload p) {
		var level = Minecraft.getInstance().level;
		long now = level == null ? 0 : level.getGameTime();
		if (p.radius() < 0) KNOWN.remove(p.id());
		else KNOWN.put(p.id(), new Known(p, now));
	}

	/**
	 * A negative loudness becomes -1, which fades the meter out; shown keeps its last value, so
	 * the bar freezes rather than dropping while it fades.
	 */
	public static void noise(byte loudness) { noise = loudness < 0 ? -1f : loudness; }

	/**
	 * Clears every invasion and meter value so nothing carries over into the next connection.
	 */
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
		KNOWN.clear();
		noise = -1f;
		noiseAlphaO = noiseAlpha = 0;
		shownO = shown = 0;
	}

	/** Intensity 0..1 for one known invasion at "now" (client clock), honouring its state. */
	private static float intensity(Known k, long now) {
		InvasionPayload p = k.state();
		// Example: payload age 100 heard at time 1000 and read at 1030 gives age 130; while RISING
		// that is 130/160, about 0.81.
		float age = p.age() + (now - k.heard());
		if (p.state() == Invasion.State.RISING.ordinal()) return Mth.clamp(age / 160f, 0, 1);
		// ENDING stays at full strength for 20 ticks, then fades linearly to 0 by age 140; every
		// other state counts as full.
		if (p.state() == Invasion.State.ENDING.ordinal()) return 1f - Mth.clamp((age - 20f) / 120f, 0, 1);
		return 1f;
	}

	/** Distance falloff from a point to the invasion's edge. */
	private static float nearness(Known k, Vec3 eye) {
		InvasionPayload p = k.state();
		double d = Math.sqrt(eye.distanceToSqr(Vec3.atBottomCenterOf(p.centre())));
		float reach = Math.max(8f, p.radius());
		// Full strength within radius+8 blocks of the centre, falling to 0 at radius+56; radii
		// under 8 count as 8. Example: radius 20 at distance 52 gives 1-(52-28)/48 = 0.5.
		return 1f - Mth.clamp((float) ((d - reach - 8.0) / 48.0), 0, 1);
	}

	/**
	 * Returns the invasion with the largest intensity times nearness and writes that product to
	 * intensityOut[0]. It returns null with 0 when the map is empty or every product is 0, and the
	 * strict comparison keeps the first one iterated on a tie.
	 */
	private static @Nullable Known strongest(Vec3 eye, long now, float[] intensityOut) {
		Known best = null;
		float bestV = 0f;
		for (Known k : KNOWN.values()) {
			float v = intensity(k, now) * nearness(k, eye);
			if (v > bestV) { bestV = v; best = k; }
		}
		intensityOut[0] = bestV;
		return best;
	}

	private static InvasionKind kind(Known k) {
		InvasionKind[] all = InvasionKind.values();
		// Clamping the ordinal maps an out-of-range kind to the first or last kind instead of
		// throwing.
		return all[Mth.clamp(k.state().kind(), 0, all.length - 1)];
	}

	/** Whether invasion fog applies: not inside a fluid, not blinded or darkened. */
	private static boolean open(Camera camera) {
		if (camera.getFluidInCamera() != FogType.NONE) return false;
		if (camera.getEntity() instanceof LivingEntity living
				&& (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return false;
		return true;
	}

	/**
	 * In the overworld only, moves the fog colour towards the kind's colour by up to 60% at full
	 * strength. Strengths of 0.005 or less leave the colour alone.
	 */
	public static void onFogColor(ViewportEvent.ComputeFogColor e) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || KNOWN.isEmpty()
				|| mc.level.dimension() != Level.OVERWORLD || !open(e.getCamera())) return;
		float[] m = new float[1];
		Known k = strongest(e.getCamera().getPosition(), mc.level.getGameTime(), m);
		if (k == null || m[0] <= 0.005f) return;
		Vector3f c = kind(k).fog();
		float blend = 0.6f * m[0];
		e.setRed(Mth.lerp(blend, e.getRed(), c.x));
		e.setGreen(Mth.lerp(blend, e.getGreen(), c.y));
		e.setBlue(Mth.lerp(blend, e.getBlue(), c.z));
	}

	public static void onRenderFog(ViewportEvent.RenderFog e) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || KNOWN.isEmpty()
				|| mc.level.dimension() != Level.OVERWORLD || !open(e.getCamera())) return;
		float[] m = new float[1];
		Known k = strongest(e.getCamera().getPosition(), mc.level.getGameTime(), m);
		if (k == null || m[0] <= 0.005f) return;
		// Each kind pulls the far plane in to its own fraction of the current distance.
		float close = switch (kind(k)) {
			case MIRE -> 0.4f;
			case VISCERA -> 0.55f;
			case WHORL -> 0.6f;
			case GATE -> 0.75f;
		};
		float f = e.getFarPlaneDistance();
		float want = Math.max(40f, f * close);
		// Example: far plane 192 for MIRE gives a target of 76.8, and at strength 0.5 the lerp
		// gives 134.4. The 40 floor and Math.min keep the target from going past the current
		// distance.
		float far = Mth.lerp(m[0], f, Math.min(f, want));
		if (far >= f - 0.01f) return; // no thicker than the current fog: leave it
		e.setFarPlaneDistance(far);
		// Outside sky fog, the near plane is pulled in to at most 35% of the new far distance.
		if (e.getMode() != FogRenderer.FogMode.FOG_SKY)
			e.setNearPlaneDistance(Math.min(e.getNearPlaneDistance(), far * 0.35f));
		// Cancelling the event is what makes the engine use the changed plane distances.
		e.setCanceled(true);
	}

	public static void onClientTick(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		ClientLevel level = mc.level;
		// The previous values are copied before the early return, so interpolation settles while
		// paused or with no level.
		shownO = shown;
		noiseAlphaO = noiseAlpha;
		if (player == null || level == null || mc.isPaused()) return;
		long now = level.getGameTime();
		// Forget invasions not heard from in the last 60 ticks.
		Iterator<Map.Entry<Integer, Known>> it = KNOWN.entrySet().iterator();
		while (it.hasNext()) if (now - it.next().getValue().heard() > 60L) it.remove();
		// Moves 30% of the remaining gap each tick; from 0 towards 50 that gives 15, then 25.5.
		if (noise >= 0) shown = Mth.lerp(0.3f, shown, noise);
		noiseAlpha = Mth.approach(noiseAlpha, noise >= 0 ? 1f : 0f, 0.08f);
		if (KNOWN.isEmpty() || level.dimension() != Level.OVERWORLD) return;
		RandomSource r = level.random;
		for (Known k : KNOWN.values()) {
			InvasionPayload p = k.state();
			float m = intensity(k, now);
			if (m <= 0.05f) continue;
			Vec3 centre = Vec3.atBottomCenterOf(p.centre());
			if (player.position().distanceToSqr(centre) > 96.0 * 96.0) continue;
			// Each invasion within 96 blocks spawns floor(3 × intensity) motes per tick: none
			// below one third, up to three at full.
			int n = (int) (3 * m);
			for (int i = 0; i < n; i++) {
				double ang = r.nextDouble() * Math.PI * 2;
				// The square root spreads the points evenly over the disc's area, not bunched at
				// its middle; the disc is at least 4 blocks wide.
				double rr = Math.sqrt(r.nextDouble()) * Math.max(4.0, p.radius());
				double x = centre.x + Math.cos(ang) * rr;
				double z = centre.z + Math.sin(ang) * rr;
				double y = centre.y + 0.3 + r.nextDouble() * 5.0;
				// WHORL motes drift upward at half the speed of the other kinds.
				level.addParticle(mote(kind(k), r), x, y, z, 0, kind(k) == InvasionKind.WHORL ? 0.01 : 0.02, 0);
			}
		}
	}

	private static ParticleOptions mote(InvasionKind kind, RandomSource r) {
		return switch (kind) {
			// Each kind mostly emits tinted dust, with a vanilla particle one time in three, or
			// one in four for VISCERA.
			case GATE -> r.nextInt(3) == 0 ? ParticleTypes.REVERSE_PORTAL : new DustParticleOptions(kind.light(), 0.9f);
			case VISCERA -> r.nextInt(4) == 0 ? ParticleTypes.CRIMSON_SPORE : new DustParticleOptions(new Vector3f(0.55f, 0.07f, 0.08f), 0.9f);
			case MIRE -> r.nextInt(3) == 0 ? ParticleTypes.MYCELIUM : new DustParticleOptions(new Vector3f(0.18f, 0.42f, 0.26f), 1.0f);
			case WHORL -> r.nextInt(3) == 0 ? ParticleTypes.END_ROD : new DustParticleOptions(kind.light(), 0.7f);
		};
	}

	// === the noise meter above the hotbar =========================================

	/** 48x36 sheet: three 48x12 rows — background bars, quiet fill (below 25), heard fill (25+). */
	private static final ResourceLocation RIPPLES =
			ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/invasion_ripples.png");

	/**
	 * Draws the meter with its opacity and level interpolated between ticks, and skips drawing
	 * when the GUI is hidden, there is no player, or opacity is 0.02 or less.
	 */
	public static void renderNoise(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null) return;
		float t = delta.getGameTimeDeltaPartialTick(false);
		float alpha = Mth.lerp(t, noiseAlphaO, noiseAlpha);
		if (alpha <= 0.02f) return;
		float loud = Mth.lerp(t, shownO, shown) / 100f;
		int w = g.guiWidth(), h = g.guiHeight();
		int x = w / 2 - 24;
		// Outside creative mode the meter sits 10 pixels higher.
		int y = h - 51 - (mc.player.isCreative() ? 0 : 10);
		boolean heard = loud * 100f >= 25f;
		RenderSystem.enableBlend();
		g.setColor(1f, 1f, 1f, alpha * 0.85f);
		g.blit(RIPPLES, x, y, 0, 0, 48, 12, 48, 36); // faint background bars
		// The fill width is proportional to the clamped loudness, e.g. 0.6 gives round(28.8) = 29
		// pixels. Levels of 25 and above use the third row of the sheet, lower ones the second.
		int cast = Math.round(48f * Mth.clamp(loud, 0f, 1f));
		if (cast > 0) g.blit(RIPPLES, x, y, 0, heard ? 24 : 12, cast, 12, 48, 36);
		// Restores the colour and blend state so later HUD layers draw unaffected.
		g.setColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();
	}
}
