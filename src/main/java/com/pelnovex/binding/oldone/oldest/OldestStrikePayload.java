/*
 * Carries one strike of the Oldest from the server to clients as a kind byte, a tell value and a
 * flat float array of x, y, z triples. send and sendRaw both flatten a Vec3 list into that array
 * and send one shared payload object to each given player. send first makes each point relative to
 * a centre, while sendRaw does not. The codec writes at most 64 triples, and on the client handle
 * passes the decoded fields to OldestStrikes.receive.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.oldone.oldest.client.OldestStrikes;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One of The Oldest's strikes sent to clients as a list of points. One packet per strike;
 * points travel as floats, at most 64 of them per packet.
 */
public record OldestStrikePayload(byte kind, int tell, float[] points) implements CustomPacketPayload {

    public static final byte STARFALL = 1;
    public static final byte QUAKE = 4;
    public static final byte DEBRIS = 5;

    public static final Type<OldestStrikePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("binding", "oldest_strike"));

    public static final StreamCodec<ByteBuf, OldestStrikePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                // Only the low 16 bits are written and readShort sign-extends them, so tell
                // survives unchanged only within -32768..32767; for example, 40000 arrives as
                // -25536.
                buf.writeShort(p.tell);
                // Counts whole triples and caps them at 64. A trailing partial triple is dropped:
                // 7 floats send 2 points, and 200 points send only the first 64 (192 floats).
                int n = Math.min(p.points.length / 3, 64);
                // n is at most 64, so it fits in one byte, and the reader takes it back as
                // unsigned.
                buf.writeByte(n);
                for (int i = 0; i < n * 3; i++) buf.writeFloat(p.points[i]);
            },
            buf -> {
                byte kind = buf.readByte();
                int tell = buf.readShort();
                int n = buf.readUnsignedByte();
                // The array is rebuilt from the count, so a decoded points array is always a
                // multiple of 3 long and at most 192.
                float[] pts = new float[n * 3];
                for (int i = 0; i < pts.length; i++) pts[i] = buf.readFloat();
                return new OldestStrikePayload(kind, tell, pts);
            });

    /** Converts absolute points to floats relative to {@code centre} and sends the strike to every given player. */
    public static void send(Collection<ServerPlayer> to, byte kind, int tell, List<Vec3> at, Vec3 centre) {
        // Offsets from centre stay small, so narrowing them to float loses far less precision than
        // absolute world coordinates would. For example, a point at (1005.5, 64, -20) with centre
        // (1000, 60, -20) becomes (5.5, 4, 0).
        float[] pts = new float[at.size() * 3];
        for (int i = 0; i < at.size(); i++) {
            pts[i * 3] = (float) (at.get(i).x - centre.x);
            pts[i * 3 + 1] = (float) (at.get(i).y - centre.y);
            pts[i * 3 + 2] = (float) (at.get(i).z - centre.z);
        }
        OldestStrikePayload p = new OldestStrikePayload(kind, tell, pts);
        for (ServerPlayer player : to) PacketDistributor.sendToPlayer(player, p);
    }

    /** Sends the vectors unchanged as floats to every given player. */
    public static void sendRaw(Collection<ServerPlayer> to, byte kind, int tell, List<Vec3> v) {
        // No centre is subtracted, so the client gets each vector exactly as given, only narrowed
        // to float.
        float[] pts = new float[v.size() * 3];
        for (int i = 0; i < v.size(); i++) {
            pts[i * 3] = (float) v.get(i).x;
            pts[i * 3 + 1] = (float) v.get(i).y;
            pts[i * 3 + 2] = (float) v.get(i).z;
        }
        OldestStrikePayload p = new OldestStrikePayload(kind, tell, pts);
        for (ServerPlayer player : to) PacketDistributor.sendToPlayer(player, p);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OldestStrikePayload payload, IPayloadContext context) {
        // Passes the raw fields on unchanged; OldestStrikes.receive decides what the kind and
        // points mean.
        OldestStrikes.receive(payload.kind(), payload.tell(), payload.points());
    }
}
