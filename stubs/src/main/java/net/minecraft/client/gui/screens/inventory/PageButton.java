// Stand-in for the host's PageButton: a book's forward or back arrow button.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;

public class PageButton extends Button {
    private final boolean isForward;
    private final boolean playTurnSound;

    public PageButton(int x, int y, boolean isForward, OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, CommonComponents.EMPTY, onPress, DEFAULT_NARRATION);
        this.isForward = isForward;
        // Stored only; no page-turn sound plays on click, unlike the real button.
        this.playTurnSound = playTurnSound;
    }

    public boolean isForward() {
        return isForward;
    }

    public boolean playsTurnSound() {
        return playTurnSound;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.blitSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                "widget/page_" + (isForward ? "forward" : "backward") + (isHoveredOrFocused() ? "_highlighted" : "")),
                getX(), getY(), 23, 13);
    }
}
