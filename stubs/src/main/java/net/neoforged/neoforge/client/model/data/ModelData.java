// Stand-in for NeoForge's ModelData: extra data handed to a model when it gives its quads (none here).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
