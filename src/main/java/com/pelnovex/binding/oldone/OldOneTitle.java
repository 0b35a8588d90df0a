/*
 * Puts an Old One's name on each given player's screen as a title, with a subtitle line under it.
 * The fade and hold timings are in ticks, with defaults for the shorter overload.
 */
package com.pelnovex.binding.oldone;

import java.util.Collection;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shows an Old One's name as a screen title, with a subtitle line under it.
 */
public final class OldOneTitle {

    /**
     * Defaults of 10 ticks in, 70 held and 30 out give a total of 110 ticks, about 5.5 seconds at
     * 20 ticks per second.
     */
    public static final int IN = 10;
    public static final int STAY = 70;
    public static final int OUT = 30;

    private OldOneTitle() {
    }

    public static void show(Collection<ServerPlayer> to, Component name, Component line,
                            int in, int stay, int out) {
        for (ServerPlayer player : to) {
            // The timing and subtitle packets are sent before the title text, so the title appears
            // with both already set.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
            player.connection.send(new ClientboundSetSubtitleTextPacket(line));
            player.connection.send(new ClientboundSetTitleTextPacket(name));
        }
    }

    public static void show(Collection<ServerPlayer> to, Component name, Component line) {
        show(to, name, line, IN, STAY, OUT);
    }
}
