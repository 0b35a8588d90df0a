// Stand-in for JEI's IPlaceable: an element of a recipe layout that can be moved to a position.
package mezz.jei.api.gui.placement;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int x, int y);

    int getX();

    int getY();
}
