// Stand-in for JEI's IJeiUserInput: a key or mouse input, possibly only simulated.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiUserInput {
    InputConstants.Key getKey();

    boolean isSimulate();

    double getMouseX();

    double getMouseY();
}
