/*
 * Edits the server config file on disk while the test server runs, then checks that a living
 * acolyte's maximum health follows the new health factor within two ticks. save writes the text
 * and then pushes the file's modified time forward, so a check that watches file times sees a
 * change. The original text goes back in a finally block, so later tests see the config as it was.
 */
package com.pelnovex.binding.strength;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovex.binding.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The server config file, edited while the server runs, is read again and the living enemies rescaled. */
class StrengthReloadTest {
    /** Writes the file as an editor saving it, a moment after it was last written. */
    private static void save(Path file, String text, long later) throws Exception {
        // The new time is the previous one plus later milliseconds, so it is strictly newer even
        // if the write lands in the same clock tick; two saves of 1000 put the restored file 2000
        // ms past its first time.
        FileTime was = Files.getLastModifiedTime(file);
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(was.toMillis() + later));
    }

    @Test
    void editingTheServerConfigRescalesALivingAcolyte() throws Exception {
        TestServer.run("tp 1000 -60 1900");
        TestServer.run("summon binding:unwoken_acolyte 1004 -60 1900");
        LivingEntity acolyte = TestServer.get().player().serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(1000, -61, 1896, 1008, -55, 1904), e -> EnemyStrength.isEnemy(e)).getFirst();
        double base = acolyte.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        // The test needs the file to hold health = 1.5 at the start: the acolyte must read 1.5 ×
        // its base.
        assertEquals(base * 1.5, acolyte.getMaxHealth(), 0.01);

        Path file = FMLPaths.CONFIGDIR.get().resolve("binding-server.toml");
        String was = Files.readString(file);
        try {
            // replaceFirst changes only the first "health = 1.5" it finds.
            save(file, was.replaceFirst("health = 1.5", "health = 3.0"), 1000);
            TestServer.tick(2);
            assertEquals(base * 3.0, acolyte.getMaxHealth(), 0.01);
        } finally {
            save(file, was, 1000);
            TestServer.tick(2);
        }
        assertEquals(base * 1.5, acolyte.getMaxHealth(), 0.01);
        acolyte.discard();
    }
}
