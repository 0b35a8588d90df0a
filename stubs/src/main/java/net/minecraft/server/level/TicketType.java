// Stand-in for Minecraft's TicketType: a kind of chunk-loading ticket, with how long it lasts (0: until removed).
package net.minecraft.server.level;

import java.util.Comparator;

/**
 * Keeps a ticket kind's name and timeout; create without a lifespan gives timeout 0, as in
 * Minecraft.
 */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
