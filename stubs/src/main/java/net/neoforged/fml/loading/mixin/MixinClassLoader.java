// Stand-in for the loader's transforming class loader: defines the game's and the mods' classes with their mixins applied.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Used as the JVM's system class loader ({@code -Djava.system.class.loader=net.neoforged.fml.loading.mixin.MixinClassLoader}).
 * The JDK, mixin and its libraries, the loggers and this package come from the parent; every other class is
 * defined here, child-first, from the parent's class-path bytes after the mixin transformer has seen them, so
 * no class is defined twice. On first use it starts mixin with the configs that META-INF/neoforge.mods.toml
 * names under {@code [[mixins]]}.
 */
public final class MixinClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.apache.logging.", "org.slf4j.", "net.neoforged.fml.loading.mixin."};
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Object bootLock = new Object();
    private volatile IMixinTransformer transformer;
    private boolean booting;

    public MixinClassLoader(ClassLoader parent) {
        super("mixin", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || "jrt".equals(url.getProtocol())) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                IMixinTransformer mixins = transformer();
                if (mixins != null) {
                    bytes = mixins.transformClassBytes(name, name, bytes);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The mixin transformer, started on first use; null while it is starting (classes mixin itself asks for). */
    private IMixinTransformer transformer() {
        IMixinTransformer started = transformer;
        if (started != null) {
            return started;
        }
        synchronized (bootLock) {
            if (transformer == null && !booting) {
                booting = true;
                try {
                    MixinBootstrap.init();
                    for (String config : mixinConfigs()) {
                        Mixins.addConfiguration(config);
                    }
                    StandInMixinService service = (StandInMixinService) MixinService.getService();
                    service.gotoPhase(MixinEnvironment.Phase.INIT);
                    service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
                    transformer = service.transformerFactory().createTransformer();
                } finally {
                    booting = false;
                }
            }
            return transformer;
        }
    }

    /** The mixin configs named by the {@code [[mixins]]} entries of META-INF/neoforge.mods.toml. */
    private List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        InputStream toml = getParent().getResourceAsStream("META-INF/neoforge.mods.toml");
        if (toml == null) {
            return configs;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml, StandardCharsets.UTF_8))) {
            boolean inMixins = false;
            for (String line; (line = in.readLine()) != null; ) {
                String trimmed = line.strip();
                if (trimmed.startsWith("[")) {
                    inMixins = trimmed.equals("[[mixins]]");
                    continue;
                }
                Matcher m = CONFIG.matcher(line);
                if (inMixins && m.find()) {
                    configs.add(m.group(1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read META-INF/neoforge.mods.toml", e);
        }
        return configs;
    }
}
