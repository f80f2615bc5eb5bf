/*
 * Runs a whole panorama capture under Robolectric: a wide picture is cut into overlapping NV21
 * frames as if a camera panned right across it, and a shadow gyroscope reports the matching turn
 * before each frame is attached. The SDK is called in the order init, start, attach once per
 * frame, stop with a result callback, and finish. The result callback converts NV21 or NV12 output
 * into a Bitmap, which the run then writes as PNG. Nv21Frame is the CaptureImage implementation
 * used here and by the pg3 tests.
 */
package com.galvetec.app.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.app.sdk.pg3.MorphoPanoramaGP3Impl;
import com.galvetec.app.sdk.pg3.MorphoPanoramaGP3Thread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Example: an app, played by Robolectric, that pans a camera across one wide picture and makes a
 * panorama of it with the SDK.
 * mvn -q test -Dtest=PanoramaExample -Dpanorama.input=wide.png -Dpanorama.output=pano.png [-Dpanorama.step=PIXELS]
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaExample {

    /** Horizontal angle of view of the example's camera, in degrees. */
    private static final double AOV_X = 60;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Bitmap picture = BitmapFactory.decodeFile(System.getProperty("panorama.input", "wide.png"));
        String output = System.getProperty("panorama.output", "pano.png");
        // Each frame is a third of the picture wide, and & ~1 clears the low bit so that width and
        // height are even, giving whole 2x2 chroma blocks; a 1000x301 picture gives 332x300
        // frames.
        int frameWidth = picture.getWidth() / 3 & ~1;
        int frameHeight = picture.getHeight() & ~1;
        // The default step is a quarter frame, so neighbouring frames overlap by three quarters;
        // Integer.getInteger falls back to that default when the property is unset or not a
        // number.
        int step = Integer.getInteger("panorama.step", frameWidth / 4);

        // The device: a gyroscope in the Application's SensorManager.
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The gyroscope is listed on the shadow SensorManager before the SDK is built, so init can
        // find it and register its listener.
        shadowOf(sensorManager).addSensor(gyroscope);

        MorphoPanoramaGP3 panorama = new MorphoPanoramaGP3Impl(context);
        InitParam param = new InitParam();
        // The engine's name for NV21, so the result comes back as NV21.
        param.input_format = "YVU420_SEMIPLANAR";
        param.input_width = frameWidth;
        param.input_height = frameHeight;
        param.aovx = AOV_X;
        // The vertical angle scales with the frame's aspect ratio: 60 x 300 / 332 is about 54.2
        // degrees.
        param.aovy = AOV_X * frameHeight / frameWidth;
        // The goal is the pan covered by whole steps: (1000 - 332) / 83 = 8 steps, 8 x 83 = 664
        // pixels, and 664 x 60 / 332 = 120 degrees.
        param.goal_angle = (picture.getWidth() - frameWidth) / step * step * AOV_X / frameWidth;
        System.out.println("init: " + panorama.init(param, new MorphoPanoramaGP3.OnFrameCallback() {
            @Override
            public void onPreviewUpdate(Bitmap bitmap, int width, int height) {
            }

            @Override
            public void onDirectionUpdate(int direction) {
                System.out.print("direction " + direction + ", ");
            }
        }));
        System.out.println("start: " + panorama.start());

        // Sensor timestamp in nanoseconds, advanced by 16.5 ms for each sample.
        long time = 0;
        // One step of pixels as an angle: 83 x 60 / 332 = 15 degrees, in radians.
        double radiansPerFrame = Math.toRadians(step * AOV_X / frameWidth);
        // Status array filled by attach; slot 3 is the one printed.
        int[] status = new int[8];
        // Frames advance by step for as long as the whole frame still fits in the picture.
        for (int left = 0; left + frameWidth <= picture.getWidth(); left += step) {
            // The pan between two frames, 33 ms apart, as two gyroscope samples.
            for (int i = 0; i < 2; i++) {
                time += 16_500_000L;
                // Each sample reports a y rate of radiansPerFrame / 0.033 s, and two samples of
                // 16.5 ms each add up to exactly one step's angle.
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                        .setTimestamp(time).setValues(new float[]{0, (float) (-radiansPerFrame / 0.033), 0}).build());
            }
            // Each frame is cut fresh from the picture at the current left edge, after this
            // frame's sensor events have been sent.
            int ret = panorama.attach(Nv21Frame.cut(picture, left, 0, frameWidth, frameHeight), null, status);
            System.out.println("attach at " + left + ": " + ret + ", attach_status[3] " + status[3]);
        }

        // An array so that the anonymous callback can store the Bitmap it builds.
        final Bitmap[] result = new Bitmap[1];
        // stop hands the panorama to the callback; if nothing is delivered, result[0] stays null
        // and no file is written.
        int ret = panorama.stop(new MorphoPanoramaGP3.OnResultCallback() {
            @Override
            public void onDataAvailable(byte[] data, MorphoPanoramaImageFormat.ImageType type, int width, int height) {
                System.out.println("result: " + type + " " + width + "x" + height);
                result[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // NV21 output needs the YVU converter and NV12 the YUV one; the last argument 0
                // converts without turning.
                if (type == MorphoPanoramaImageFormat.ImageType.NV21) {
                    MorphoPanoramaGP3Thread.yvu2Bitmap8888(data, width, height, result[0], 0);
                } else {
                    MorphoPanoramaGP3Thread.yuv2Bitmap8888(data, width, height, result[0], 0);
                }
            }
        });
        int[] size = new int[2];
        // Filled with the output width and height.
        panorama.getOutputImageSize(size);
        System.out.println("stop: " + ret + ", version " + panorama.getVersion() + ", output size " + Arrays.toString(size));
        System.out.println("finish: " + panorama.finish());
        if (result[0] != null) {
            try (FileOutputStream out = new FileOutputStream(output)) {
                result[0].compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + output);
        }
    }

    /**
     * A camera frame over NV21 bytes: the Y plane, then V and U views with pixel stride 2, as a
     * camera gives them.
     */
    public static class Nv21Frame extends CaptureImage {
        /**
         * Public so that callers can compare packed output with the exact cut bytes.
         */
        public final byte[] mData;
        private final int mWidth;
        private final int mHeight;

        public Nv21Frame(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
        }

        /**
         * The width x height area of picture at left, top, in full-range BT.601 NV21; each 2x2
         * block takes the chroma of its top-left pixel.
         */
        public static Nv21Frame cut(Bitmap picture, int left, int top, int width, int height) {
            // NV21 needs width x height luma bytes plus half as many interleaved V/U bytes, so a
            // 4x2 frame takes 12.
            byte[] data = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // getPixel returns ARGB; the shifts pick red, green and blue, and alpha is
                    // ignored.
                    int c = picture.getPixel(left + x, top + y);
                    int r = c >> 16 & 0xFF;
                    int g = c >> 8 & 0xFF;
                    int b = c & 0xFF;
                    // Luma is the BT.601 weighted sum at full range, with no offset.
                    data[y * width + x] = toByte(0.299 * r + 0.587 * g + 0.114 * b);
                    // Chroma is taken once per 2x2 block, from its top-left pixel.
                    if (x % 2 == 0 && y % 2 == 0) {
                        // Chroma row y/2 starts after the luma plane, width bytes per row, and the
                        // even column x holds V with U at x + 1; in a 4x2 frame, pixel (2,0)
                        // writes bytes 10 and 11.
                        int i = width * height + y / 2 * width + x;
                        data[i] = toByte(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                        data[i + 1] = toByte(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                    }
                }
            }
            return new Nv21Frame(data, width, height);
        }

        private static byte toByte(double value) {
            // These formulas never go below zero, but chroma can round up to 256, for example V of
            // pure red is 127.5 + 128 = 255.5, and the min holds it at 255 before the byte cast.
            return (byte) Math.min(255, Math.round(value));
        }

        @Override
        public ByteBuffer[] getByteBuffer() {
            // chroma is the offset of the V/U plane; the U view starts one byte after V, and both
            // views span chroma / 2 - 1 bytes so that, with pixel stride 2, each ends on its last
            // sample. In a 4x2 frame V spans bytes 8 to 10 and U bytes 9 to 11.
            int chroma = mWidth * mHeight;
            return new ByteBuffer[]{ByteBuffer.wrap(mData, 0, chroma).slice(),
                    ByteBuffer.wrap(mData, chroma + 1, chroma / 2 - 1).slice(),
                    ByteBuffer.wrap(mData, chroma, chroma / 2 - 1).slice()};
        }

        @Override
        public int[] getRowStride() {
            // An interleaved chroma row also spans width bytes: half as many samples at stride 2.
            return new int[]{mWidth, mWidth, mWidth};
        }

        @Override
        public int[] getPixelStride() {
            return new int[]{1, 2, 2};
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }
    }
}
