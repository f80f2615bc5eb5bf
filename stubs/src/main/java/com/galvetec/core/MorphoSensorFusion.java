// Stand-in for the native stitching engine, which can't be had here; see README.md.
package com.galvetec.core;

/**
 * Stand-in for the native stitching engine's sensor types: only the sample that the SDK hands to
 * the engine.
 */
public class MorphoSensorFusion {

    /**
     * One sensor sample: its timestamp in nanoseconds and its values.
     */
    public static class SensorData {
        public long mTimeStamp;
        public double[] mValues;
    }
}
