// Stand-in for the host's NarratedElementType: the kinds of narration a widget gives.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
