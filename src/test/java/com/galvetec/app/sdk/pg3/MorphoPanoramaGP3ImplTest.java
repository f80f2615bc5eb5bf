/*
 * Robolectric tests of MorphoPanoramaGP3Impl that pan over a seeded random 160x48 picture in
 * 64-pixel frames 16 pixels apart, checking return codes and what arrives through the frame and
 * result callbacks. capture runs init, start and every attach; each case then ends with one form
 * of stop and compares the delivered panorama with the picture cut as a single frame, or checks
 * that nothing was delivered. Other cases cover picking the gyroscope, preview sizing, call order,
 * error codes, and which sensor samples reach the engine for each sensor_mode.
 */
package com.galvetec.app.sdk.pg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat.ImageType;
import com.galvetec.app.sdk.example.PanoramaExample.Nv21Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MorphoPanoramaGP3ImplTest {
    private static final int WIDTH = 160;
    private static final int HEIGHT = 48;
    private static final int FRAME = 64;
    /**
     * Frames at left 0, 16, and on up to 96 make seven attaches, each sharing 48 of its 64 columns
     * with the one before.
     */
    private static final int STEP = 16;
    private static final String NV21_FORMAT = "YVU420_SEMIPLANAR";

    private final Bitmap mPicture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    /**
     * Robolectric's shadow SensorManager keeps added sensors and registered listeners, and the
     * cases inspect both.
     */
    private final SensorManager mSensorManager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final List<Integer> mDirections = new ArrayList<>();
    private int mPreviews;
    private byte[] mResult;
    private ImageType mType;
    private int mResultWidth;

    /**
     * Counts previews and records every direction, so a case can check the latest one.
     */
    private final MorphoPanoramaGP3.OnFrameCallback mFrameCallback = new MorphoPanoramaGP3.OnFrameCallback() {
        @Override
        public void onPreviewUpdate(Bitmap bitmap, int width, int height) {
            // The width passed must match the bitmap passed with it.
            assertEquals(width, bitmap.getWidth());
            mPreviews++;
        }

        @Override
        public void onDirectionUpdate(int direction) {
            mDirections.add(direction);
        }
    };

    /**
     * Keeps the last delivered result; every capture uses the full picture height, so the height
     * is checked here for all of them.
     */
    private final MorphoPanoramaGP3.OnResultCallback mResultCallback = (data, type, width, height) -> {
        mResult = data;
        mType = type;
        mResultWidth = width;
        assertEquals(HEIGHT, height);
    };

    public MorphoPanoramaGP3ImplTest() {
        // A fixed seed gives the same picture, and so the same expected bytes, on every run.
        Random random = new Random(1);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                mPicture.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
    }

    /**
     * The gyroscope is listed before the impl is built, so it is present for every later call.
     */
    private MorphoPanoramaGP3Impl newImpl(boolean gyroscope) {
        if (gyroscope) {
            shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        }
        return new MorphoPanoramaGP3Impl(RuntimeEnvironment.getApplication());
    }

    /**
     * sensor_mode is changed by init: it drops to 0 when no gyroscope is listed.
     */
    private static InitParam param(String format, int sensorMode) {
        InitParam param = new InitParam();
        param.input_format = format;
        param.input_width = FRAME;
        param.input_height = HEIGHT;
        param.aovx = 60;
        param.aovy = 45;
        param.sensor_mode = sensorMode;
        return param;
    }

    private Nv21Frame frame(int left) {
        return Nv21Frame.cut(mPicture, left, 0, FRAME, HEIGHT);
    }

    /** init, start, and frames from the picture's left edge to its right, or back. */
    private void capture(MorphoPanoramaGP3Impl impl, InitParam param, boolean right) {
        // Cleared so that a stop that delivers nothing leaves it null.
        mResult = null;
        assertEquals(0, impl.init(param, mFrameCallback));
        assertEquals(0, impl.start());
        for (int left = 0; left + FRAME <= WIDTH; left += STEP) {
            // With right false the frames start at the right edge: left 96, 80, and on down to 0.
            assertEquals(0, impl.attach(frame(right ? left : WIDTH - FRAME - left), null, new int[8]));
        }
    }

    @Test
    public void gyroscopeIsPickedWhenTheDeviceListsOne() {
        InitParam param = param(NV21_FORMAT, 1);
        // Without a gyroscope, init succeeds but sets sensor_mode to 0 and registers no listener;
        // with one, it keeps 1 and registers exactly one listener.
        assertEquals(0, newImpl(false).init(param, mFrameCallback));
        assertEquals(0, param.sensor_mode);
        assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());

        param = param(NV21_FORMAT, 1);
        assertEquals(0, newImpl(true).init(param, mFrameCallback));
        assertEquals(1, param.sensor_mode);
        assertEquals(1, shadowOf(mSensorManager).getListeners().size());
    }

    @Test
    public void initFillsPreviewSizeAndReturnsEngineErrors() {
        InitParam param = param(NV21_FORMAT, 1);
        // Overwritten by init, which fills in the preview size itself.
        param.preview_img_width = 5;
        assertEquals(0, newImpl(false).init(param, mFrameCallback));
        // 360 of 60 degrees: six frames wide, at 7.5 percent.
        assertEquals(28, param.preview_img_width);
        // The same 7.5 percent of the 48-pixel height is 3.6, truncated to 3.
        assertEquals(3, param.preview_img_height);

        MorphoPanoramaGP3Impl impl = newImpl(false);
        // An input width of 0 makes init fail with 0x80000001, and after that failure start is
        // refused with 0x80000002, the out-of-order code.
        param.input_width = 0;
        assertEquals(0x80000001, impl.init(param, mFrameCallback));
        assertEquals(0x80000002, impl.start());
    }

    @Test
    public void capturePanningRightOrLeftGivesThePicture() {
        // Expected output: the whole picture cut as one NV21 frame, which the panorama must match
        // byte for byte.
        byte[] picture = Nv21Frame.cut(mPicture, 0, 0, WIDTH, HEIGHT).mData;
        MorphoPanoramaGP3Impl impl = newImpl(false);
        // Both pan directions must produce the same bytes from the same impl.
        for (boolean right : new boolean[]{true, false}) {
            mPreviews = 0;
            capture(impl, param(NV21_FORMAT, 1), right);
            // One preview for each of the seven attaches.
            assertEquals(7, mPreviews);
            assertEquals(MorphoPanoramaGP3.DIRECTION_HORIZONTAL, (int) mDirections.get(mDirections.size() - 1));
            int[] size = new int[2];
            // The output size is already known before stop.
            assertEquals(0, impl.getOutputImageSize(size));
            assertArrayEquals(new int[]{WIDTH, HEIGHT}, size);
            assertFalse(impl.getVersion().isEmpty());

            assertEquals(0, impl.stop(mResultCallback));
            assertEquals(ImageType.NV21, mType);
            assertEquals(WIDTH, mResultWidth);
            assertArrayEquals(picture, mResult);
            // A finished SDK starts again with the next init.
            assertEquals(0, impl.finish());
        }
    }

    @Test
    public void outputIsNv12UnlessInputIsYvu() {
        // NV12 expectation: the NV21 bytes with each V,U pair after the luma plane swapped to U,V.
        byte[] nv12 = Nv21Frame.cut(mPicture, 0, 0, WIDTH, HEIGHT).mData;
        for (int i = WIDTH * HEIGHT; i < nv12.length; i += 2) {
            byte v = nv12[i];
            nv12[i] = nv12[i + 1];
            nv12[i + 1] = v;
        }
        MorphoPanoramaGP3Impl impl = newImpl(false);
        // Frames still arrive through getByteBuffer as separate U and V views, so only the output
        // layout follows input_format.
        capture(impl, param("YUV420_SEMIPLANAR", 1), true);
        assertEquals(0, impl.stop(mResultCallback));
        assertEquals(ImageType.NV12, mType);
        assertArrayEquals(nv12, mResult);
    }

    @Test
    public void stopTakesModeOnlyWithGoalAngleAndGivesNothingForEmptyPanoramas() {
        MorphoPanoramaGP3Impl impl = newImpl(false);
        assertEquals(0, impl.init(param(NV21_FORMAT, 1), mFrameCallback));
        assertEquals(0, impl.start());
        // Calling stop right after start, with no frames, returns Integer.MIN_VALUE and delivers
        // nothing.
        assertEquals(Integer.MIN_VALUE, impl.stop(mResultCallback));
        assertNull(mResult);

        capture(impl, param(NV21_FORMAT, 1), true);
        // END_MODE_CANCEL delivers nothing even after a full capture.
        assertEquals(Integer.MIN_VALUE, impl.stop(mResultCallback, MorphoPanoramaGP3.END_MODE_CANCEL, 90));
        assertNull(mResult);

        // 30 of 60 degrees: half a frame.
        capture(impl, param(NV21_FORMAT, 1), true);
        assertEquals(0, impl.stop(mResultCallback, MorphoPanoramaGP3.END_MODE_MAKE_360, 30));
        assertEquals(FRAME / 2, mResultWidth);

        capture(impl, param(NV21_FORMAT, 1), true);
        // With an angle but no mode, stop returns the whole 160 columns.
        assertEquals(0, impl.stop(mResultCallback, 30));
        assertEquals(WIDTH, mResultWidth);
    }

    @Test
    public void callsOutOfOrderOrWithoutBuffersFail() {
        MorphoPanoramaGP3Impl impl = newImpl(false);
        // Before init, start, attach and finish are all refused with 0x80000002.
        assertEquals(0x80000002, impl.start());
        assertEquals(0x80000002, impl.attach(frame(0), null, null));
        assertEquals(0x80000002, impl.finish());
        assertEquals(0, impl.init(param(NV21_FORMAT, 1), mFrameCallback));
        // After init, attach is still refused until start.
        assertEquals(0x80000002, impl.attach(frame(0), null, null));
        assertEquals(0, impl.start());
        Nv21Frame empty = new Nv21Frame(null, FRAME, HEIGHT) {
            @Override
            public java.nio.ByteBuffer[] getByteBuffer() {
                return null;
            }
        };
        // A frame whose getByteBuffer returns null fails with 0xC0000000.
        assertEquals(0xC0000000, impl.attach(empty, null, null));
        // No frame was attached successfully, so stop returns Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, impl.stop(mResultCallback));
        // After stop, attach is refused again, while finish still succeeds.
        assertEquals(0x80000002, impl.attach(frame(0), null, null));
        assertEquals(0, impl.finish());
    }

    @Test
    public void sensorSamplesReachTheEngineByMode() {
        MorphoPanoramaGP3Impl impl = newImpl(true);
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        String rotation = "rotation vector: [0.0, 0.0, 0.5, 0.5]";
        // Per mode: 1 logs one gyroscope sample count, 5 logs the rotation vector once per frame,
        // and 0 logs nothing.
        List<List<String>> expected = List.of(List.of("gyroscope: 1 samples"), List.of(rotation, rotation), List.of());
        int[] modes = {1, 5, 0};
        for (int i = 0; i < modes.length; i++) {
            ShadowLog.clear();
            assertEquals(0, impl.init(param(NV21_FORMAT, modes[i]), mFrameCallback));
            assertEquals(0, impl.start());
            // Two frames, at left 0 and 16, each preceded by one gyroscope event and one rotation
            // vector event.
            for (int left = 0; left <= STEP; left += STEP) {
                shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                        .setTimestamp(1_000_000L + left).setValues(new float[]{0, 0.5f, 0}).build());
                shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                        .setTimestamp(1_000_000L + left).setValues(new float[]{0, 0, 0.5f, 0.5f}).build());
                assertEquals(0, impl.attach(frame(left), null, null));
            }
            List<String> logged = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MorphoPanoramaGP3")) {
                // Everything from ", rotation" on is cut, so only the start of each logged line is
                // compared.
                logged.add(item.msg.replaceAll(", rotation .*", ""));
            }
            // Gyroscope samples from before the first frame are dropped.
            assertEquals(expected.get(i), logged);
            // Its return value is ignored; it only ends the capture so the next init starts from
            // scratch.
            impl.stop(mResultCallback);
        }
    }
}
