// Stand-in for the host's OptionInstance: one option's current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Any value is stored without the host's range check or change callback.
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
