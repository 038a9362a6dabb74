// Stand-in for Minecraft's MultiBufferSource: hands out one vertex buffer per render type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType,
                    type -> new BufferBuilder(sharedBuffer, type.mode(), type.format()));
        }

        public void endLastBatch() {
            endBatch();
        }

        public void endBatch() {
            startedBuilders.clear();
        }

        public void endBatch(RenderType renderType) {
            startedBuilders.remove(renderType);
        }
    }
}
