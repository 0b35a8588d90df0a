// Stand-in for the host's DeltaTracker: the partial tick between game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }

    /** The client's timer: the partial tick, which pause freezes. */
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        /**
         * Takes the tick delta as given, while the game's timer works it out from elapsed time.
         */
        public void advance(float deltaTicks) {
            this.deltaTicks = deltaTicks;
            partialTick = (partialTick + deltaTicks) % 1.0F;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) {
                pausedPartialTick = partialTick;
            }
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        /**
         * Returns the same value as game-time ticks here, while the game's timer keeps a separate
         * real-time delta.
         */
        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
