// Stand-in for Minecraft's Util: the clock, a background executor, shuffling and small builders.
package net.minecraft;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), runnable -> {
                // Every worker thread gets this same name, unlike the game, which numbers its
                // worker threads.
                Thread t = new Thread(runnable, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1000000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static void shutdownExecutors() {
        BACKGROUND.shutdown();
        try {
            BACKGROUND.awaitTermination(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the task with the current thread renamed to the task name. */
    public static Runnable wrapThreadWithTaskName(String name, Runnable task) {
        return () -> {
            Thread thread = Thread.currentThread();
            String old = thread.getName();
            thread.setName(name);
            try {
                task.run();
            } finally {
                thread.setName(old);
            }
        };
    }

    public static <V> Supplier<V> wrapThreadWithTaskName(String name, Supplier<V> task) {
        return () -> {
            Thread thread = Thread.currentThread();
            String old = thread.getName();
            thread.setName(name);
            try {
                return task.get();
            } finally {
                thread.setName(old);
            }
        };
    }

    public static <T> T make(T object, Consumer<? super T> setup) {
        setup.accept(object);
        return object;
    }

    public static <T> T make(Supplier<T> factory) {
        return factory.get();
    }

    /** Shuffles the list in place with the random source (Fisher-Yates from the end). */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
