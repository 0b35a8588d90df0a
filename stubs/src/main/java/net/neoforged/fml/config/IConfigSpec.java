// Stand-in for FML's IConfigSpec: a config's layout that can take loaded values.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Takes the values read from the config file (dotted path to text); missing or bad ones keep their defaults. */
    void acceptConfig(Map<String, String> values);

    /** The current values as dotted path to text, to write the file. */
    Map<String, String> currentValues();

    boolean isLoaded();
}
