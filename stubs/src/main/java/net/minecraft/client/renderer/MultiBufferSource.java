// Stand-in for the host's MultiBufferSource: hands out one counting buffer per render type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType type);

    /** Counts, by render type, the vertices drawn (ended) and still pending. */
    class BufferSource implements MultiBufferSource {
        /** The vertices drawn through every buffer source, by render type. */
        private static final Map<RenderType, Long> EVERY_DRAWN = new HashMap<>();
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        private final Map<RenderType, Long> drawn = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endLastBatch() {
            endBatch();
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = pending.remove(type);
            if (builder != null) {
                drawn.merge(type, (long) builder.vertexCount(), Long::sum);
                EVERY_DRAWN.merge(type, (long) builder.vertexCount(), Long::sum);
            }
        }

        /** Vertices of this render type drawn so far. */
        public long drawnVertices(RenderType type) {
            return drawn.getOrDefault(type, 0L);
        }

        /** Vertices of this render type given but not yet drawn. */
        public int pendingVertices(RenderType type) {
            BufferBuilder builder = pending.get(type);
            return builder == null ? 0 : builder.vertexCount();
        }

        public Map<RenderType, Long> drawnByType() {
            return drawn;
        }

        /** Vertices drawn so far through every buffer source, the game's and the mod's own, by render type. */
        public static Map<RenderType, Long> everyDrawnByType() {
            return EVERY_DRAWN;
        }
    }
}
