package com.pelnovex.binding;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Loads the mod once per test run through the stand-in launcher, as the start command does, and
 * runs typed lines as its player, returning what they printed.
 */
public final class TestServer {
    private static StandInLauncher launcher;

    private TestServer() {
    }

    public static synchronized StandInLauncher get() {
        if (launcher == null) {
            try {
                StandInLauncher l = new StandInLauncher(Dist.DEDICATED_SERVER, Path.of("target", "test-run").toAbsolutePath());
                l.load();
                l.start();
                // The Open Eye opens only where a test opens it: a dusk's roll, once the tests have
                // moved the clock a week on, would open it over the whole world amid another test.
                l.run("/openeye chance 0");
                launcher = l;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    public static synchronized boolean started() {
        return launcher != null;
    }

    /** Runs the line as the player (a command or a launcher verb) and returns what it printed. */
    public static synchronized String run(String line) {
        StandInLauncher l = get();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            l.run(line);
        } finally {
            System.setOut(out);
        }
        String text = seen.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** Lets the server run the given number of ticks. */
    public static synchronized void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            get().tick();
        }
    }
}
