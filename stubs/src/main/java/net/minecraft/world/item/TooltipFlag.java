// Stand-in for Minecraft's TooltipFlag: how much a tooltip shows, and which modifier keys are held.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    default boolean hasShiftDown() {
        return false;
    }

    default boolean hasControlDown() {
        return false;
    }

    default boolean hasAltDown() {
        return false;
    }

    default boolean shouldDisplayAllInformation() {
        return isAdvanced();
    }

    /** A fixed flag: advanced or not, creative or not, no keys held. */
    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override
        public boolean isAdvanced() {
            return advanced;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }

        public Default asCreative() {
            return new Default(advanced, true);
        }
    }
}
