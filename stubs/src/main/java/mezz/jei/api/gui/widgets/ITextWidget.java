// Stand-in for JEI's ITextWidget: a block of text in a recipe.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setTextAlignment(HorizontalAlignment alignment);

    ITextWidget setColor(int color);

    ITextWidget setShadow(boolean shadow);

    ITextWidget setLineSpacing(int spacing);
}
