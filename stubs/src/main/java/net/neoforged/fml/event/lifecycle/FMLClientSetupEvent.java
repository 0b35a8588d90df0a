// Stand-in for FML's FMLClientSetupEvent: the client-only setup step, after registration.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
