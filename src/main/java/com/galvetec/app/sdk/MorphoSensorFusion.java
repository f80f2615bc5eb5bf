/*
 * Buffers Android sensor samples arriving on a sensor thread and, on each createSensorMatrix call,
 * turns them into the camera's axes, measures or removes the gyroscope bias, and appends them to
 * per-kind lists read through getData. setSensorData only appends copies to mPending under mLock,
 * while createSensorMatrix swaps mPending for fresh lists inside the lock, so the sensor thread
 * never touches a list that is being processed. The per-frame order is createSensorMatrix, then
 * getData, then clearData once the samples are used, because mData keeps growing until it is
 * cleared.
 */
package com.galvetec.app.sdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.galvetec.core.MorphoSensorFusion.SensorData;

import java.util.ArrayList;

/**
 * Collects sensor samples between two frames and hands them over in the camera's axes.
 * setSensorData runs on the sensor thread; the other methods run on the thread that attaches
 * frames. Samples wait in mPending, guarded by mLock, until createSensorMatrix moves them to mData.
 */
public class MorphoSensorFusion {

    /** Index of each kind of sample in getData(). */
    private static final int INDEX_GYROSCOPE = 0;
    private static final int INDEX_ACCELEROMETER = 1;
    private static final int INDEX_MAGNETIC_FIELD = 2;
    private static final int INDEX_ROTATION_VECTOR = 3;
    /**
     * Number of lists that newLists builds; it must stay one more than the highest INDEX_ constant
     * so that every index has a list.
     */
    private static final int KINDS = 4;

    /**
     * Guards the mPending reference and its lists; mData, mRotation and the bias fields are not
     * covered by it, so they belong to the frame thread.
     */
    private final Object mLock = new Object();
    /**
     * Not final because createSensorMatrix and release replace it with fresh lists instead of
     * clearing it, so the old lists are handed over whole.
     */
    private ArrayList<ArrayList<SensorData>> mPending = newLists();
    /**
     * Final, and the same object is returned by getData, so callers see it grow across calls until
     * clearData empties it in place.
     */
    private final ArrayList<ArrayList<SensorData>> mData = newLists();

    /** -1 keeps no samples. */
    private volatile int mMode = 0;
    /** Rotation from the device's axes to the camera's, in degrees. */
    private int mRotation = 0;
    /** False until the gyroscope bias is known; it is then subtracted from every sample. */
    private boolean mBiasKnown = true;
    /**
     * Per-axis gyroscope bias for x, y and z, in camera axes, because it is measured from samples
     * that createSensorMatrix has already rotated.
     */
    private final double[] mBias = new double[3];

    public MorphoSensorFusion() {
    }

    /**
     * @param mode -1 keeps no samples; any other value keeps them.
     */
    public void setMode(int mode) {
        // Affects events from the next setSensorData on; samples already pending stay.
        mMode = mode;
    }

    /**
     * @param calibrated false makes the next batch of gyroscope samples measure the bias, their
     *                   mean, which is then subtracted from every later gyroscope sample.
     */
    public void setCalibrated(boolean calibrated) {
        mBiasKnown = calibrated;
        // Zeroing matters both ways: with true the bias is dropped and later samples pass
        // unchanged, and with false createSensorMatrix adds shares of the new mean onto mBias, so
        // an old bias would shift it.
        mBias[0] = mBias[1] = mBias[2] = 0;
    }

    /**
     * @param rotation angle between the device's and the camera's axes: 0, 90, 180 or 270.
     * @return 0, or 0x80000001 for any other angle.
     */
    public int setRotation(int rotation) {
        // A rejected angle leaves mRotation unchanged; 45, 360 and -90 are all rejected.
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            return 0x80000001;
        }
        mRotation = rotation;
        return 0;
    }

    /**
     * Keeps the event's timestamp and a copy of its values, by kind. Runs on the sensor thread.
     */
    public void setSensorData(SensorEvent event) {
        // Sensor types other than the four collected map to -1 and are dropped, as is every event
        // while the mode is -1.
        int index = indexOf(event.sensor.getType());
        if (mMode == -1 || index < 0) {
            return;
        }
        SensorData data = new SensorData();
        data.mTimeStamp = event.timestamp;
        // Copied into doubles so that the later rotation and bias edits change this sample and
        // never the event's own float array.
        data.mValues = new double[event.values.length];
        for (int i = 0; i < event.values.length; i++) {
            data.mValues[i] = event.values[i];
        }
        // Only the append needs the lock; building the sample outside it keeps the sensor thread's
        // hold short.
        synchronized (mLock) {
            mPending.get(index).add(data);
        }
    }

    /**
     * Moves the samples kept since the last call to getData(), turning x and y into the camera's
     * axes and taking the gyroscope bias off.
     * @return 0.
     */
    public int createSensorMatrix() {
        ArrayList<ArrayList<SensorData>> taken;
        // Swapping the reference under the lock takes every pending sample at once; samples
        // arriving afterwards go to the fresh lists and wait for the next call.
        synchronized (mLock) {
            taken = mPending;
            mPending = newLists();
        }
        double rad = Math.toRadians(mRotation);
        // Rounding makes cos and sin exact values in -1, 0 and 1 for the four allowed angles, so
        // the turn adds no floating-point error; at 90 degrees cos is 0 and sin is 1, which turns
        // (1, 2) into (-2, 1).
        int cos = (int) Math.round(Math.cos(rad));
        int sin = (int) Math.round(Math.sin(rad));
        for (int kind = 0; kind < KINDS; kind++) {
            for (SensorData data : taken.get(kind)) {
                double[] v = data.mValues;
                // Only x and y turn, about the z axis; z and any further values, such as the
                // rotation vector's fourth, stay, and samples with fewer than two values are left
                // alone.
                if (v.length >= 2) {
                    // x is saved first because v[0] is overwritten before v[1] needs its old
                    // value.
                    double x = v[0];
                    v[0] = x * cos - v[1] * sin;
                    v[1] = x * sin + v[1] * cos;
                }
            }
        }
        ArrayList<SensorData> gyro = taken.get(INDEX_GYROSCOPE);
        // On the measuring path the batch's per-axis mean becomes the bias and these samples keep
        // their values; for example gyroscope samples (1,0,2) and (3,0,4) give a bias of (2,0,3).
        // An empty batch leaves the bias unknown, so the next non-empty batch measures it.
        if (!mBiasKnown && !gyro.isEmpty()) {
            for (SensorData data : gyro) {
                for (int i = 0; i < 3; i++) {
                    // Dividing each sample by the count before adding builds the mean without a
                    // separate sum.
                    mBias[i] += data.mValues[i] / gyro.size();
                }
            }
            mBiasKnown = true;
        } else {
            // Later batches lose the bias: with the bias (2,0,3), a sample (5,0,5) becomes
            // (3,0,2); while the bias is zero, samples pass unchanged.
            for (SensorData data : gyro) {
                for (int i = 0; i < 3; i++) {
                    data.mValues[i] -= mBias[i];
                }
            }
        }
        // Appending instead of replacing lets mData gather several batches until clearData.
        for (int kind = 0; kind < KINDS; kind++) {
            mData.get(kind).addAll(taken.get(kind));
        }
        return 0;
    }

    /**
     * @return the samples moved by createSensorMatrix: index 0 gyroscope, 1 accelerometer,
     * 2 magnetic field, 3 rotation vector.
     */
    public ArrayList<ArrayList<SensorData>> getData() {
        // Returns the live lists, not a copy: the caller's edits change what later calls see, and
        // clearData empties the lists the caller holds.
        return mData;
    }

    /**
     * Empties in place so that references from getData stay valid; pending samples are not
     * touched.
     */
    public void clearData() {
        for (ArrayList<SensorData> list : mData) {
            list.clear();
        }
    }

    /**
     * Drops every sample, kept or moved.
     */
    public void release() {
        // Swapping in fresh lists under the lock drops the pending samples; a sample arriving
        // after the swap is kept for the next createSensorMatrix.
        synchronized (mLock) {
            mPending = newLists();
        }
        clearData();
    }

    /**
     * Maps an Android sensor type to its list index, and every type that is not collected to -1.
     */
    private static int indexOf(int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_GYROSCOPE:
                return INDEX_GYROSCOPE;
            case Sensor.TYPE_ACCELEROMETER:
                return INDEX_ACCELEROMETER;
            case Sensor.TYPE_MAGNETIC_FIELD:
                return INDEX_MAGNETIC_FIELD;
            case Sensor.TYPE_ROTATION_VECTOR:
                return INDEX_ROTATION_VECTOR;
        }
        return -1;
    }

    /**
     * Builds KINDS empty lists, one per index, so get(index) succeeds for every index that indexOf
     * returns.
     */
    private static ArrayList<ArrayList<SensorData>> newLists() {
        ArrayList<ArrayList<SensorData>> lists = new ArrayList<>();
        for (int kind = 0; kind < KINDS; kind++) {
            lists.add(new ArrayList<SensorData>());
        }
        return lists;
    }
}
