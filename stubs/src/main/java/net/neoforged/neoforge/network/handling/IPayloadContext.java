// Stand-in for NeoForge's IPayloadContext: what a payload handler learns about the packet (its player, its side).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sender; on the client the client's own player. */
    Player player();

    /** True when the payload was sent to the client. */
    boolean isClientbound();

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
