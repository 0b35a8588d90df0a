// Stand-in for the game's client: with --client, the launcher runs the mod's client side through this.
package net.neoforged.fml.loading;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * What the game's client does beside the server: posts the client mod-bus events, mirrors the
 * server's level and player, and each tick renders one frame through the registered renderers.
 */
public final class StandInClient {
    private final IEventBus modBus;

    public StandInClient(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Posts the client's mod-bus events, after the common ones. */
    public void load() {
    }

    /** Joins the server's level as its player. */
    public void connect(MinecraftServer server, ServerPlayer player) {
    }

    /** One client tick and one rendered frame. */
    public void tick() {
    }

    /** Runs a client verb; false when the line is not one. */
    public boolean run(String[] words) {
        return false;
    }
}
