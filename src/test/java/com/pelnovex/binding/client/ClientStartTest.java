package com.pelnovex.binding.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the launcher with {@code --client} (Dist.CLIENT) in a JVM of its own, since the mod loads
 * only once per JVM and the other tests load it for the dedicated server.
 */
class ClientStartTest {
    @Test
    @Timeout(180)
    void theClientDrawsTheChanterOutlinesSleepersForThePinnedEyeAndOpensTheBindingTableScreen() throws Exception {
        String out = runClient("/skykin spawn chanter", "wait 2", "vertices",
                "summon binding:unwoken_acolyte 0 -60 5", "give binding:pinned_eye", "curio", "wait 2", "vertices",
                "curio off binding:pinned_eye", "wait 2", "vertices",
                "give binding:binding_table", "select 1", "useon 2 -61 2", "select 1", "useon 2 -60 2", "wait 2", "screen", "stop");
        assertFalse(out.contains("Exception in thread"), out);
        assertFalse(out.contains("[client] frame failed"), out);
        assertTrue(Pattern.compile("(?m)^\\[vertices\\] \\S*skykin/chanter\\.png\\] [1-9]\\d*$").matcher(out).find(), out);
        // The worn eye outlines the sleeping acolyte in SleeperSight's colour, and no longer once taken off.
        String[] worn = out.split("Took item.binding.pinned_eye off");
        assertTrue(worn[0].contains("[vertices] outlined binding:unwoken_acolyte #DAD6CB"), out);
        assertFalse(worn[1].contains("[vertices] outlined"), out);
        // The table is placed once, by the server's turn after the client's, and leaves the hand.
        assertTrue(out.contains("Selected slot 1: item.minecraft.air"), out);
        assertTrue(out.contains("[screen] BindingTableScreen"), out);
        assertTrue(Pattern.compile("(?m)^\\[screen\\] -?\\d+,-?\\d+ \\S").matcher(out).find(), out);
    }

    @Test
    @Timeout(180)
    void usingTheCodexOpensItsScreenOnTheClient() throws Exception {
        String out = runClient("give binding:binding_codex", "use", "wait 2", "screen", "stop");
        assertTrue(out.contains("[screen] BindingCodexScreen"), out);
    }

    @Test
    @Timeout(180)
    void aClickOnTheAnatomyTablesDrawnHeartCutsItOut() throws Exception {
        String out = runClient("/anatomytable build 4", "/corpse give minecraft:zombie", "useon 0 -60 4", "wait 2",
                "useon 0 -60 4", "wait 3", "screen", "clickat 206 91", "wait 3", "screen", "stop");
        String[] parts = out.split("\\[client\\] clicked at 206\\.0, 91\\.0");
        assertEquals(2, parts.length, out);
        // The heart is drawn in its cavity, there before the click and gone after it, into the inventory.
        assertTrue(parts[0].contains("[screen] 198,83 [item.binding.heart]"), out);
        assertFalse(parts[1].contains("[screen] 198,83 [item.binding.heart]"), out);
        assertTrue(parts[1].contains("[item.binding.heart]") || parts[1].contains("[item.binding.raw_offal]"), out);
    }

    private static String runClient(String... lines) throws Exception {
        Path dir = Path.of("target", "client-test-run").toAbsolutePath();
        Files.createDirectories(dir);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-Xlog:cds=off", "--sun-misc-unsafe-memory-access=allow",
                "-Djava.system.class.loader=net.neoforged.fml.loading.mixin.MixinClassLoader",
                "-cp", System.getProperty("java.class.path"), "net.neoforged.fml.loading.StandInLauncher", "--client")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", List.of(lines)) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the client did not stop");
        return new String(output, StandardCharsets.UTF_8);
    }
}
