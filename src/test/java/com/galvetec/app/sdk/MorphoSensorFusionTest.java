/*
 * Robolectric tests of MorphoSensorFusion that feed events built with SensorEventBuilder through
 * setSensorData and read them back from getData after createSensorMatrix. They cover the turn into
 * camera axes, bias measurement for an uncalibrated gyroscope, and dropping samples by mode or by
 * release.
 */
package com.galvetec.app.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.galvetec.core.MorphoSensorFusion.SensorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MorphoSensorFusionTest {
    private final MorphoSensorFusion mFusion = new MorphoSensorFusion();

    /**
     * Every event gets timestamp 42 and a new shadow sensor of the given type, so each case only
     * picks the kind and the values.
     */
    private void send(int type, float... values) {
        mFusion.setSensorData(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setTimestamp(42).setValues(values).build());
    }

    /**
     * Values of the index-th sample of one kind, with kinds numbered as in getData's lists.
     */
    private double[] values(int kind, int index) {
        return mFusion.getData().get(kind).get(index).mValues;
    }

    @Test
    public void samplesTurnIntoCameraAxesByRightAnglesOnly() {
        assertNotEquals(0, mFusion.setRotation(45));
        assertNotEquals(0, mFusion.setRotation(360));
        assertEquals(0, mFusion.setRotation(90));
        send(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
        send(Sensor.TYPE_ACCELEROMETER, 4, 5, 6);
        send(Sensor.TYPE_ROTATION_VECTOR, 0.5f, 0, 0, 0.5f);
        assertEquals(0, mFusion.createSensorMatrix());
        // At 90 degrees (x, y) becomes (-y, x), so (1,2,3) turns into (-2,1,3); no bias is taken
        // off, because the bias starts out known and zero.
        assertArrayEquals(new double[]{-2, 1, 3}, values(0, 0), 1e-9);
        assertArrayEquals(new double[]{-5, 4, 6}, values(1, 0), 1e-9);
        assertArrayEquals(new double[]{0, 0.5, 0, 0.5}, values(3, 0), 1e-9);
        assertEquals(42, mFusion.getData().get(0).get(0).mTimeStamp);
        // No magnetic field event was sent, so its list stays empty.
        assertTrue(mFusion.getData().get(2).isEmpty());

        // After clearData, a call with nothing pending adds nothing.
        mFusion.clearData();
        assertEquals(0, mFusion.createSensorMatrix());
        assertTrue(mFusion.getData().get(0).isEmpty());
    }

    @Test
    public void uncalibratedGyroscopeLosesTheFirstBatchMean() {
        mFusion.setCalibrated(false);
        send(Sensor.TYPE_GYROSCOPE, 1, 0, 2);
        send(Sensor.TYPE_GYROSCOPE, 3, 0, 4);
        mFusion.createSensorMatrix();
        mFusion.clearData();
        send(Sensor.TYPE_GYROSCOPE, 5, 0, 5);
        mFusion.createSensorMatrix();
        // The first batch's mean is (2,0,3), so (5,0,5) becomes (3,0,2); clearData has removed the
        // first batch, which leaves this as sample 0.
        assertArrayEquals(new double[]{3, 0, 2}, values(0, 0), 1e-9);
    }

    @Test
    public void modeMinusOneAndReleaseKeepNothing() {
        mFusion.setMode(-1);
        // Sent while the mode is -1, so it never reaches the pending lists.
        send(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
        mFusion.setMode(1);
        mFusion.createSensorMatrix();
        assertTrue(mFusion.getData().get(0).isEmpty());

        send(Sensor.TYPE_GYROSCOPE, 1, 2, 3);
        // release drops the pending sample before createSensorMatrix can move it.
        mFusion.release();
        mFusion.createSensorMatrix();
        for (List<SensorData> kind : mFusion.getData()) {
            assertTrue(kind.isEmpty());
        }
    }
}
