// Stand-in for NeoForge's ClientTickEvent: posted before and after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
        public Pre() {
            super();
        }
    }

    public static class Post extends ClientTickEvent {
        public Post() {
            super();
        }
    }
}
