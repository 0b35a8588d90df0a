package com.pelnovex.binding.lantern;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModDataComponents;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Data components owned by the Lantern feature (what its lantern is
 * told to seek). Its light property lives in {@link LanternLightBlock}.
 */
public final class LanternComponents {
	/**
	 * Not instantiated. The seek is stored as a plain string id, saved with the item and sent to
	 * clients, so a string no Seek knows can be stored.
	 */
	private LanternComponents() {
	}

	/**
	 * What the lantern is told to seek, as a {@link Seek} id.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> LANTERN_SEEK =
			ModDataComponents.DATA_COMPONENTS.registerComponentType("lantern_seek", builder -> builder
					.persistent(Codec.STRING)
					.networkSynchronized(ByteBufCodecs.STRING_UTF8));

	/** Static-init trigger. */
	static void init() {
	}
}
