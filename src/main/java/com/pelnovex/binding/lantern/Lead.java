package com.pelnovex.binding.lantern;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Where a guide points. {@code goal} is the destination and {@code to} is where the light
 * is set; {@link #at} uses the same spot for both.
 */
public record Lead(@Nullable Vec3 to, @Nullable Vec3 goal, String line, double reach, boolean walk) {

	/**
	 * The light is set right on the goal.
	 */
	public static Lead at(Vec3 goal, String line, double reach, boolean walk) {
		return new Lead(goal, goal, line, reach, walk);
	}

	/** A lead that goes nowhere, and a line saying why. */
	public static Lead none(String why) {
		// Both points are null, so found() is false.
		return new Lead(null, null, why, 0, false);
	}

	/**
	 * Needs both points.
	 */
	public boolean found() {
		return to != null && goal != null;
	}
}
