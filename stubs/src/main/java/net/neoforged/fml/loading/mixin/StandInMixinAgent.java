// Stand-in for the loader's mixin platform agent: tells mixin which side runs, from the launcher's --client argument.
package net.neoforged.fml.loading.mixin;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

/**
 * Mixin asks for the side before the launcher's main method runs (the main class itself passes through
 * the transformer), so the side is read from the command line the JVM was started with.
 */
public final class StandInMixinAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        String command = System.getProperty("sun.java.command", "");
        return List.of(command.split("\\s+")).contains("--client") ? "CLIENT" : "SERVER";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
