/*
 * Targets a Lantern of Hope can point at, each with a short id that also builds its translation
 * key.
 */
package com.pelnovex.binding.lantern;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** What a Lantern of Hope is turned to point at. */
public enum Seek {
	WAY_OUT("way_out"),
	HOME("home"),
	DIED("died"),
	EYE("eye"),
	LOCK("lock"),
	MAW("maw"),
	PIT("pit"),
	HEART("heart"),
	DOOR("door");

	private final String id;

	Seek(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public Component title() {
		return Component.translatable("item.binding.lantern_of_hope.seek." + id);
	}

	/**
	 * Returns null for a null or unknown id. Matching is exact and case-sensitive, done by
	 * scanning every value.
	 */
	@Nullable
	public static Seek byId(@Nullable String id) {
		if (id == null)
			return null;
		for (Seek seek : values())
			if (seek.id.equals(id))
				return seek;
		return null;
	}
}
