/*
 * Robolectric tests of MorphoPanoramaGP3Thread's static converters and of its worker. They cover
 * packing a CaptureImage into NV21 or NV12 buffers, converting to Bitmaps with and without
 * turning, saving single frames and panoramas by path or file descriptor, and settings that need
 * an initialized engine. Everything works on a 4x2 frame with two solid-colour halves, so each 2x2
 * chroma block holds one colour and converted pixels can be compared within a small tolerance.
 */
package com.galvetec.app.sdk.pg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;

import com.galvetec.app.sdk.example.PanoramaExample.Nv21Frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MorphoPanoramaGP3ThreadTest {
    private static final int WIDTH = 4;
    private static final int HEIGHT = 2;
    /** Two 2x2 blocks of one colour each, so that NV21 keeps them. */
    private static final int LEFT = 0xFFC04020;
    private static final int RIGHT = 0xFF2060E0;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Nv21Frame mFrame;

    public MorphoPanoramaGP3ThreadTest() {
        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        picture.setPixels(new int[]{LEFT, LEFT, RIGHT, RIGHT, LEFT, LEFT, RIGHT, RIGHT}, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // The exact NV21 bytes the cases compare with: 8 luma bytes, then V,U,V,U at indexes 8 to
        // 11.
        mFrame = Nv21Frame.cut(picture, 0, 0, WIDTH, HEIGHT);
    }

    private static void assertColor(int expected, int actual) {
        // A tolerance of 2 allows for rounding in the RGB to YUV to RGB round trip.
        assertColor(expected, actual, 2);
    }

    private static void assertColor(int expected, int actual, int tolerance) {
        // Compares each of the four 8-bit channels, alpha included, within the tolerance.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, tolerance);
        }
    }

    /** A started worker whose engine is initialized for frames of WIDTH x HEIGHT. */
    private static MorphoPanoramaGP3Thread initializedThread(InitParam param) {
        MorphoPanoramaGP3Thread thread = new MorphoPanoramaGP3Thread();
        // The worker is started before initialize, and the format is set after it; initialize
        // keeps the caller's param object, which later setters write into.
        thread.start();
        param.input_format = "YVU420_SEMIPLANAR";
        param.input_width = WIDTH;
        param.input_height = HEIGHT;
        param.aovx = 60;
        param.aovy = 30;
        assertEquals(0, thread.initialize(param));
        thread.setInputImageFormat(param.input_format);
        return thread;
    }

    @Test
    public void packsFramesAsNv21AndNv12() {
        // A 4x2 NV21 frame takes 8 + 4 = 12 bytes.
        int size = WIDTH * HEIGHT * 3 / 2;
        ByteBuffer nv21 = ByteBuffer.allocate(size);
        // Packing the frame's plane views back into one buffer must reproduce the cut bytes
        // exactly.
        assertEquals(0, MorphoPanoramaGP3Thread.renderByteBuffer(nv21, mFrame));
        assertArrayEquals(mFrame.mData, nv21.array());

        byte[] nv12 = new byte[size];
        assertEquals(0, MorphoPanoramaGP3Thread.renderByteArrayForEncoder(nv12, mFrame));
        // NV12 swaps each pair: V at 8 and U at 9 come out as U, V.
        assertArrayEquals(new byte[]{mFrame.mData[9], mFrame.mData[8], mFrame.mData[11], mFrame.mData[10]},
                new byte[]{nv12[8], nv12[9], nv12[10], nv12[11]});

        // A buffer one byte short makes both packers fail with 0x80000001.
        assertEquals(0x80000001, MorphoPanoramaGP3Thread.renderByteBuffer(ByteBuffer.allocate(size - 1), mFrame));
        assertEquals(0x80000001, MorphoPanoramaGP3Thread.renderByteArrayForEncoder(new byte[size - 1], mFrame));
    }

    @Test
    public void convertsToBitmapTurningClockwise() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Rotation 0 keeps the layout: left pixels get LEFT and right pixels get RIGHT.
        assertEquals(0, MorphoPanoramaGP3Thread.yvu2Bitmap8888(mFrame.mData, WIDTH, HEIGHT, bitmap, 0));
        assertColor(LEFT, bitmap.getPixel(0, 1));
        assertColor(RIGHT, bitmap.getPixel(3, 0));

        byte[] nv12 = new byte[mFrame.mData.length];
        MorphoPanoramaGP3Thread.renderByteArrayForEncoder(nv12, mFrame);
        // A quarter turn needs a bitmap of swapped size, 2 wide and 4 high.
        Bitmap turned = Bitmap.createBitmap(HEIGHT, WIDTH, Bitmap.Config.ARGB_8888);
        assertEquals(0, MorphoPanoramaGP3Thread.yuv2Bitmap8888(nv12, WIDTH, HEIGHT, turned, 90));
        // After a clockwise quarter turn the left half becomes the top two rows and the right half
        // the bottom two.
        assertColor(LEFT, turned.getPixel(1, 0));
        assertColor(RIGHT, turned.getPixel(0, 3));

        // With rotation 0 the 2x4 bitmap no longer matches the 4x2 frame, so conversion fails with
        // 0x80000001.
        assertEquals(0x80000001, MorphoPanoramaGP3Thread.yuv2Bitmap8888(nv12, WIDTH, HEIGHT, turned, 0));
    }

    @Test
    public void savesOneFrameAsPicture() throws Exception {
        File byPath = new File(mFolder.getRoot(), "frame.jpg");
        // One frame is written as a picture by path, then through an open descriptor; both files
        // decode back at frame size.
        assertEquals(0, MorphoPanoramaGP3Thread.saveNotPanorama(mFrame, byPath.getPath()));
        File byDescriptor = mFolder.newFile("fd.jpg");
        try (FileOutputStream out = new FileOutputStream(byDescriptor)) {
            assertEquals(0, MorphoPanoramaGP3Thread.saveNotPanorama(mFrame, out.getFD()));
        }
        for (File file : new File[]{byPath, byDescriptor}) {
            Bitmap saved = BitmapFactory.decodeFile(file.getPath());
            assertEquals(WIDTH, saved.getWidth());
            assertEquals(HEIGHT, saved.getHeight());
        }
    }

    @Test
    public void savesThePanoramaByPathOrDescriptor() throws Exception {
        MorphoPanoramaGP3Thread thread = initializedThread(new InitParam());
        // start takes the frame size.
        assertEquals(0, thread.start(WIDTH, HEIGHT));
        ByteBuffer[] buffers = mFrame.getByteBuffer();
        // One frame is attached from its own plane views, with row strides 4,4,4 and pixel strides
        // 1,2,2; the trailing arguments are null.
        assertEquals(0, thread.attach(buffers[0], buffers[1], buffers[2], WIDTH, WIDTH, WIDTH, 1, 2, 2, null, null, null, null, null));
        int[] rect = new int[4];
        // end fills rect with the panorama's bounds, which createOutputImage uses next.
        assertEquals(0, thread.end(rect, MorphoPanoramaGP3.END_MODE_NOT_MAKE_360, 0, null));
        // preparePanorama360 is refused with 0x80000002 until createOutputImage has run.
        assertEquals(0x80000002, thread.preparePanorama360(2 * WIDTH, 2 * HEIGHT, null, null, false, null));
        assertEquals(0, thread.createOutputImage(new Rect(rect[0], rect[1], rect[2], rect[3])));
        assertEquals(0, thread.preparePanorama360(2 * WIDTH, 2 * HEIGHT, null, null, false, null));

        File byPath = new File(mFolder.getRoot(), "panorama.jpg");
        // Saving at twice the frame size scales the 4x2 panorama to 8x4; JPEG blurs the colours,
        // hence the tolerance of 40.
        assertEquals(0, thread.savePanorama360(2 * WIDTH, 2 * HEIGHT, byPath.getPath(), null, null, false, null, false));
        Bitmap saved = BitmapFactory.decodeFile(byPath.getPath());
        assertEquals(2 * WIDTH, saved.getWidth());
        assertColor(LEFT, saved.getPixel(1, 1), 40);
        assertColor(RIGHT, saved.getPixel(6, 2), 40);

        // With a margin the picture keeps its aspect ratio, on black.
        File byDescriptor = mFolder.newFile("panorama-fd.jpg");
        try (FileOutputStream out = new FileOutputStream(byDescriptor)) {
            // An 8x8 target with margin on leaves black rows around the 8x4 picture: row 0 is
            // black and row 3 falls inside the picture.
            assertEquals(0, thread.savePanorama360(2 * WIDTH, 2 * WIDTH, out.getFD(), null, null, true, null, false));
        }
        saved = BitmapFactory.decodeFile(byDescriptor.getPath());
        assertEquals(2 * WIDTH, saved.getHeight());
        assertColor(0xFF000000, saved.getPixel(1, 0), 40);
        assertColor(LEFT, saved.getPixel(1, 3), 40);
        thread.terminate();
    }

    @Test
    public void settingsReachTheEngineOnceItIsInitialized() {
        MorphoPanoramaGP3Thread thread = new MorphoPanoramaGP3Thread();
        thread.start();
        // Before initialize, every setter returns 0x80000002.
        assertEquals(0x80000002, thread.setCalcseamPixnum(8));
        assertEquals(0x80000002, thread.setUseDeform(true));
        assertEquals(0x80000002, thread.setUseLuminanceCorrection(true));
        assertEquals(0x80000002, thread.setSeamsearchRatio(0.5));
        assertEquals(0x80000002, thread.setProjectionMode(1));
        assertEquals(0x80000002, thread.setAspectRatioGain(2));
        thread.terminate();

        InitParam param = new InitParam();
        thread = initializedThread(param);
        // Once initialized, the setters write into the same InitParam given to initialize, so the
        // caller's object shows 1, 1 and 2.
        assertEquals(0, thread.setUseDeform(true));
        assertEquals(0, thread.setProjectionMode(1));
        assertEquals(0, thread.setAspectRatioGain(2));
        assertEquals(1, param.use_deform);
        assertEquals(1, param.projection_mode);
        assertEquals(2, param.aspect_ratio_gain, 0);
        thread.terminate();
    }
}
