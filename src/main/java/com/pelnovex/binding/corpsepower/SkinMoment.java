package com.pelnovex.binding.corpsepower;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's ledger of which players are showing a skin moment, so that
 * viewers coming into range can be caught up.
 */
public final class SkinMoment {
    /**
     * These bytes travel in SkinMomentPayload and must match what the client reads. NONE is the
     * value end sends to stop a moment.
     */
    public static final byte NONE = 0;
    public static final byte PLAY = 1;
    public static final byte BUBBLE = 2;
    public static final byte BUBBLE_STRUCK = 3;
    public static final byte STAR_RISE = 4;
    public static final byte STAR_FALL = 5;
    public static final byte STAR_LAND = 6;
    public static final byte START = 7;
    public static final byte RAISE = 8;
    public static final byte TOLL = 9;
    public static final byte LULLABY = 10;
    public static final byte BELLFALL = 40;
    public static final int STAR_CROUCH = 4;
    public static final int STAR_WHITE_HOT = 100;

    private SkinMoment() {}

    /** A moment being shown: which one, the game time it began, how long it lasts, and where. */
    private record Showing(byte moment, long from, int ticks, Vec3 at) {}

    /**
     * One entry per player, keyed by UUID, so a new show replaces the previous moment.
     */
    private static final Map<UUID, Showing> SHOWING = new HashMap<>();

    /**
     * Begins a moment for {@code player} and tells everyone tracking them, the
     * player included. {@code BUBBLE_STRUCK} is sent but not kept in the ledger.
     */
    static void show(ServerPlayer player, byte moment, int ticks, Vec3 at) {
        // Keeping BUBBLE_STRUCK out leaves the moment shown before the strike in the ledger, so
        // late viewers still catch up to that one.
        if (moment != BUBBLE_STRUCK) {
            SHOWING.put(player.getUUID(), new Showing(moment, player.level().getGameTime(), ticks, at));
        }
        // into is 0 because the moment starts now.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SkinMomentPayload(player.getId(), moment, ticks, 0, at.x, at.y, at.z));
    }

    /**
     * As {@link #show(ServerPlayer, byte, int, Vec3)}, at the player's own position.
     */
    static void show(ServerPlayer player, byte moment, int ticks) {
        show(player, moment, ticks, player.position());
    }

    /** Ends the moment {@code player} is showing, if any, and tells those tracking them. */
    static void end(ServerPlayer player) {
        // Nothing kept means nothing to end, so ending after only a BUBBLE_STRUCK, or after
        // forget, sends no packet.
        if (SHOWING.remove(player.getUUID()) == null) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SkinMomentPayload(player.getId(), NONE, 0, 0, 0, 0, 0));
    }

    /**
     * Sends {@code viewer} the moment {@code about} is still showing, with how far
     * it has run; a moment that has run out is dropped instead.
     */
    static void catchUp(ServerPlayer about, ServerPlayer viewer) {
        Showing showing = SHOWING.get(about.getUUID());
        if (showing == null) {
            return;
        }
        // Example: begun at game time 1000 for 60 ticks and caught up at 1030, into is 30; at 1060
        // it is 60 and the entry is dropped.
        long into = about.level().getGameTime() - showing.from();
        // Game time behind the start also counts as run out. A moment with ticks of zero or less
        // is never caught up.
        if (into < 0 || into >= showing.ticks()) {
            SHOWING.remove(about.getUUID());
            return;
        }
        // The cast cannot overflow, since into is below ticks, which is an int.
        PacketDistributor.sendToPlayer(viewer, new SkinMomentPayload(about.getId(),
                showing.moment(), showing.ticks(), (int) into, showing.at().x, showing.at().y, showing.at().z));
    }

    /** Forgets {@code player}'s moment without telling anyone. */
    static void forget(ServerPlayer player) {
        // Clients already showing the moment are not told to stop.
        SHOWING.remove(player.getUUID());
    }

    /** Forgets every moment in the ledger. */
    static void clear() {
        SHOWING.clear();
    }

}
