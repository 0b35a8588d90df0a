package com.pelnovex.binding.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to the vanilla flight anti-kick state of a server connection.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerImplAccessor
{
    /**
     * The names must match the vanilla fields exactly, and only setters are generated.
     */
    @Accessor("clientIsFloating")
    void binding$setClientIsFloating(boolean value);

    @Accessor("aboveGroundTickCount")
    void binding$setAboveGroundTickCount(int value);
}
