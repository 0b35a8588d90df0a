// Stand-in for JEI's IRecipeExtrasBuilder: adds arrows, plus signs, texts, widgets and input handlers to a recipe.
package mezz.jei.api.gui.widgets;

import java.util.List;

import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.placement.IPlaceable;
import net.minecraft.network.chat.FormattedText;

public interface IRecipeExtrasBuilder {
    IPlaceable<?> addRecipeArrowWidget();

    IPlaceable<?> addRecipePlusSignWidget();

    ITextWidget addText(FormattedText text, int maxWidth, int maxHeight);

    ITextWidget addText(List<FormattedText> text, int maxWidth, int maxHeight);

    void addWidget(IRecipeWidget widget);

    void addInputHandler(IJeiInputHandler inputHandler);
}
