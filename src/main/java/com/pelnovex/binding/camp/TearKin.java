package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * What comes out of which cult's tear. Entries are kept per cult, in the order they were added;
 * more can be added with {@link #add}.
 */
public final class TearKin {

	/**
	 * Holds only static state and is never instantiated.
	 */
	private TearKin() {
	}

	/** A weighted choice, so a cult can have a common soldier and a rare horror in the same horde. */
	public record Kin(String id, int weight, boolean flies) {
	}

	/**
	 * Lists keep insertion order, which pick() relies on: the first entry is the lead, and for
	 * FLESH_WED the first two are the crawlers.
	 */
	private static final Map<Cult, List<Kin>> KIN = new EnumMap<>(Cult.class);

	static {
		// The Watchful
		add(Cult.WATCHFUL, "binding:gazer", 10, true);
		// The Drowned
		add(Cult.DROWNED, "binding:mire_stalker", 10, false);
		// The Fleshwed
		add(Cult.FLESH_WED, "binding:mouthcrawler", 10, false);
		add(Cult.FLESH_WED, "binding:gutworm", 10, false);
	}

	/** Adds a kin to a cult's list. */
	public static synchronized void add(Cult cult, String id, int weight, boolean flies) {
		if (weight <= 0) throw new IllegalArgumentException("a tear's kin needs a weight above 0: " + id);
		// The weight check keeps byWeight's total above 0.
		KIN.computeIfAbsent(cult, c -> new ArrayList<>()).add(new Kin(id, weight, flies));
	}

	public static List<Kin> of(Cult cult) {
		// A read-only view of the live list; later add calls show through it.
		return Collections.unmodifiableList(KIN.getOrDefault(cult, List.of()));
	}

	/**
	 * Picks who steps out as the given arrival.
	 */
	public static Kin pick(Cult cult, int sinner, RandomSource random) {
		List<Kin> kin = KIN.getOrDefault(cult, List.of());
		if (kin.isEmpty()) {
			throw new IllegalStateException("no kin for " + cult);
		}

		if (cult == Cult.FLESH_WED) {
			List<Kin> crawlers = kin.subList(0, Math.min(2, kin.size()));
			// With more than the two crawlers, one time in three a weighted pick from the rest.
			if (kin.size() > 2 && random.nextInt(3) == 0) return byWeight(kin.subList(2, kin.size()), random);
			// Otherwise the crawlers take turns, the first one first
			return crawlers.get(sinner % crawlers.size());
		}

		// The lead is the lead, so you know what you came for
		if (sinner == 0 || kin.size() == 1) return kin.get(0);
		return byWeight(kin, random);
	}

	private static Kin byWeight(List<Kin> kin, RandomSource random) {
		int total = 0;
		for (Kin k : kin) total += k.weight();
		// Weights 10 and 30: rolls 0..9 give the first, 10..39 the second.
		int roll = random.nextInt(total);
		for (Kin k : kin) {
			roll -= k.weight();
			if (roll < 0) return k;
		}
		// Not reached while every weight is positive.
		return kin.get(0);
	}
}
