package com.pelnovex.binding.ladder;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the ladder command and the trial runner on the game event bus.
 */
public final class LadderSetup {
    private LadderSetup() {}

    public static void init(IEventBus modEventBus) {
        // RegisterCommandsEvent fires on the game bus, so the listener is added there.
        NeoForge.EVENT_BUS.addListener(LadderCommand::register);
        NeoForge.EVENT_BUS.register(new LadderTrial.Runner());
    }
}
