// Stand-in for the host's Gui: the in-game HUD's tick count and the heights its side bars reach.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;
    public int leftHeight = 39;
    public int rightHeight = 39;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick(boolean paused) {
        if (!paused) {
            tickCount++;
        }
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public Font getFont() {
        return minecraft.font;
    }
}
