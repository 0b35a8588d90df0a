// Stand-in for the host's ShaderInstance: a named shader accepted with its uniforms kept by name.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        // Nothing is read from the provider. The real constructor loads and compiles the shader
        // and throws IOException when its files are missing.
        this(shaderLocation.toString(), vertexFormat);
    }

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this(name, vertexFormat);
    }

    ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        return uniforms.computeIfAbsent(uniformName, n -> new AbstractUniform());
    }

    @Override
    public void close() {
    }
}
