// Stand-in for NeoForgeMod: the attributes NeoForge adds (registered when the loader hands it the mod bus).
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoForgeMod {
    public static final String MOD_ID = "neoforge";

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, MOD_ID);

    public static final DeferredHolder<Attribute, Attribute> SWIM_SPEED = ATTRIBUTES.register("swim_speed",
            () -> new RangedAttribute("neoforge.swim_speed", 1.0D, 0.0D, 1024.0D));
    public static final DeferredHolder<Attribute, Attribute> CREATIVE_FLIGHT = ATTRIBUTES.register("creative_flight",
            () -> new RangedAttribute("neoforge.creative_flight", 0.0D, 0.0D, 1.0D));

    private NeoForgeMod() {
    }

    /** The loader calls this with the mod bus so that NeoForge's attributes are registered with the mod's. */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
