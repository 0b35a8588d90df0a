// Stand-in for JEI's HorizontalAlignment: where text sits in its box.
package mezz.jei.api.gui.placement;

public enum HorizontalAlignment {
    LEFT,
    CENTER,
    RIGHT
}
