// Stand-in for Minecraft's ShaderInstance: a named shader program; samplers are held, uniforms take values and keep none.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Object> samplerMap = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
    }

    public void setSampler(String name, Object textureId) {
        samplerMap.put(name, textureId);
    }

    public AbstractUniform safeGetUniform(String name) {
        return DUMMY_UNIFORM;
    }

    @Override
    public void close() {
    }
}
