// Stand-in for Minecraft's DeltaTracker: the frame's partial tick, held as set.
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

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

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float deltaTickResidual;
        private float pausedDeltaTickResidual;
        private boolean paused;
        private final float msPerTick;
        private final FloatUnaryOperator targetMsptProvider;

        /**
         * The time argument is ignored and nothing here advances the timer, so every getter stays
         * 0; Minecraft's timer updates these values from the clock each frame.
         */
        public Timer(float ticksPerSecond, long time, FloatUnaryOperator targetMsptProvider) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.targetMsptProvider = targetMsptProvider;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            if (!runsNormally && paused) {
                return pausedDeltaTickResidual;
            }
            return deltaTickResidual;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
