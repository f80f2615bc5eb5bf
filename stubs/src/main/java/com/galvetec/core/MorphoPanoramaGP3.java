// Stand-in for the native stitching engine, which can't be had here; see README.md.
package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the native stitching engine, in plain Java. It stitches frames that move along one
 * axis: each frame's shift from the previous one is the best match of their luma column (or row)
 * mean profiles, and the frame is pasted over the panorama at the summed shift. The panorama keeps
 * Y, U and V at full resolution; outputs are YUV420 semi-planar.
 * Return codes: 0 for success, 0x80000001 for a bad argument, 0x80000002 for a call out of order.
 */
public class MorphoPanoramaGP3 {
    private static final String LOG_TAG = "MorphoPanoramaGP3";
    private static final String VERSION = "GP3 engine stand-in 1.0.0";
    private static final int ERROR_PARAM = 0x80000001;
    private static final int ERROR_STATE = 0x80000002;
    private static final int DIRECTION_AUTO = com.galvetec.app.sdk.MorphoPanoramaGP3.DIRECTION_AUTO;
    private static final int DIRECTION_VERTICAL = com.galvetec.app.sdk.MorphoPanoramaGP3.DIRECTION_VERTICAL;
    private static final int DIRECTION_HORIZONTAL = com.galvetec.app.sdk.MorphoPanoramaGP3.DIRECTION_HORIZONTAL;

    public static class GravityParam {
    }

    public static class GalleryInfoData {
    }

    private InitParam mParam;
    private String mInputFormat;
    private boolean mAttachEnabled = true;
    private Bitmap mPreview;
    private int mFrameWidth;
    private int mFrameHeight;
    /** Y, U and V of the panorama, one byte a pixel each; null until start. */
    private byte[][] mPlanes;
    private int mPanoWidth;
    private int mPanoHeight;
    /** Where the first frame's top-left corner lies in the panorama. */
    private int mOriginX;
    private int mOriginY;
    /** The last frame's position relative to the first frame. */
    private int mPosX;
    private int mPosY;
    /** The last frame's luma column means and row means. */
    private float[][] mLastProfiles;
    private long mAttachCount;
    private int mDetectedDirection = DIRECTION_AUTO;
    private byte[] mOutput;
    private Rect mOutputRect;
    /** Rotation in radians that the gyroscope rates add up to since start. */
    private final double[] mGyroRotation = new double[3];
    private long mGyroTimeStamp;
    private double[] mRotationVector;
    private double[] mGravity;
    private boolean mUseLuminanceCorrection;
    private int mCalcseamPixnum;
    private double mSeamsearchRatio;
    /** The picture that savePanorama360 writes; made by preparePanorama360. */
    private Bitmap mPanorama360;

    /**
     * Keeps the param and fills in its preview size: the goal sweep scaled by shrink_ratio.
     */
    public int initialize(InitParam param) {
        if (param == null || param.input_width <= 0 || param.input_height <= 0 || param.aovx <= 0 || param.aovy <= 0) {
            return ERROR_PARAM;
        }
        mParam = param;
        double scale = param.shrink_ratio / 100;
        double width = param.input_width * scale;
        double height = param.input_height * scale;
        if (param.direction == DIRECTION_VERTICAL) {
            height *= param.goal_angle / param.aovy;
        } else {
            width *= param.goal_angle / param.aovx;
        }
        param.preview_img_width = Math.max(1, (int) width);
        param.preview_img_height = Math.max(1, (int) height);
        return 0;
    }

    public int setRunParams(InitParam param) {
        if (param == null) {
            return ERROR_PARAM;
        }
        mParam = param;
        return 0;
    }

    public int setInputImageFormat(String format) {
        mInputFormat = format;
        return 0;
    }

    public String getInputImageFormat() {
        return mInputFormat;
    }

    public void setAttachEnabled(boolean enabled) {
        mAttachEnabled = enabled;
    }

    /**
     * Starts an empty panorama of width x height frames.
     */
    public int start(int width, int height) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        mFrameWidth = width;
        mFrameHeight = height;
        mPlanes = new byte[3][0];
        mPanoWidth = mPanoHeight = 0;
        mOriginX = mOriginY = mPosX = mPosY = 0;
        mLastProfiles = null;
        mAttachCount = 0;
        mDetectedDirection = DIRECTION_AUTO;
        mOutput = null;
        Arrays.fill(mGyroRotation, 0);
        mGyroTimeStamp = 0;
        return 0;
    }

    public int setPreviewImageSize(int width, int height, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return ERROR_PARAM;
        }
        mPreview = bitmap;
        return 0;
    }

    /**
     * Stitches one frame. attach_status[3] becomes 1 once the swept angle reaches goal_angle; the
     * other entries become 0.
     */
    public int attach(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yRowStride, int uRowStride, int vRowStride,
                      int yPixelStride, int uPixelStride, int vPixelStride, double[] cur_center, int[] attach_status) {
        if (mPlanes == null) {
            return ERROR_STATE;
        }
        if (!mAttachEnabled) {
            return 0;
        }
        byte[][] frame = readFrame(new ByteBuffer[]{yBuffer, uBuffer, vBuffer}, new int[]{yRowStride, uRowStride, vRowStride},
                new int[]{yPixelStride, uPixelStride, vPixelStride}, mFrameWidth, mFrameHeight);
        if (frame == null) {
            return ERROR_PARAM;
        }
        float[][] profiles = profiles(frame[0]);
        if (mLastProfiles != null) {
            double[] x = bestShift(mLastProfiles[0], profiles[0]);
            double[] y = bestShift(mLastProfiles[1], profiles[1]);
            int direction = getDirection();
            // The axis whose profiles match better moves, once it shifts.
            boolean vertical = y[1] < x[1];
            if (direction == DIRECTION_AUTO && (vertical ? y[0] : x[0]) != 0) {
                direction = mDetectedDirection = vertical ? DIRECTION_VERTICAL : DIRECTION_HORIZONTAL;
            }
            if (direction == DIRECTION_HORIZONTAL) {
                mPosX += (int) x[0];
            } else if (direction == DIRECTION_VERTICAL) {
                mPosY += (int) y[0];
            }
        }
        mLastProfiles = profiles;
        paste(frame);
        mAttachCount++;
        drawPreview();
        if (attach_status != null) {
            Arrays.fill(attach_status, 0);
            double swept = getDirection() == DIRECTION_VERTICAL
                    ? Math.abs(mPosY) * mParam.aovy / mFrameHeight : Math.abs(mPosX) * mParam.aovx / mFrameWidth;
            if (attach_status.length > 3 && swept >= mParam.goal_angle) {
                attach_status[3] = 1;
            }
        }
        return 0;
    }

    /**
     * DIRECTION_HORIZONTAL or DIRECTION_VERTICAL when InitParam.direction says so; otherwise the
     * axis of the first motion seen, DIRECTION_AUTO until then.
     */
    public int getDirection() {
        if (mParam != null && (mParam.direction == DIRECTION_VERTICAL || mParam.direction == DIRECTION_HORIZONTAL)) {
            return mParam.direction;
        }
        return mDetectedDirection;
    }

    public long getAttachCount() {
        return mAttachCount;
    }

    public int getOutputImageSize(int[] size) {
        if (size == null || size.length < 2) {
            return ERROR_PARAM;
        }
        size[0] = mPanoWidth;
        size[1] = mPanoHeight;
        return 0;
    }

    /**
     * Adds up the rotation that the gyroscope rates (rad/s) give over their timestamps.
     */
    public int setGyroscopeData(MorphoSensorFusion.SensorData[] sensor_data) {
        if (sensor_data == null) {
            return ERROR_PARAM;
        }
        for (MorphoSensorFusion.SensorData data : sensor_data) {
            if (mGyroTimeStamp != 0) {
                double seconds = (data.mTimeStamp - mGyroTimeStamp) / 1e9;
                for (int i = 0; i < 3; i++) {
                    mGyroRotation[i] += data.mValues[i] * seconds;
                }
            }
            mGyroTimeStamp = data.mTimeStamp;
        }
        Log.d(LOG_TAG, String.format(Locale.US, "gyroscope: %d samples, rotation %.4f %.4f %.4f rad",
                sensor_data.length, mGyroRotation[0], mGyroRotation[1], mGyroRotation[2]));
        return 0;
    }

    public int setRotationVector(double[] val) {
        if (val == null) {
            return ERROR_PARAM;
        }
        mRotationVector = val.clone();
        Log.d(LOG_TAG, "rotation vector: " + Arrays.toString(mRotationVector));
        return 0;
    }

    public int setInitialRotationByGravity(double x, double y, double z) {
        mGravity = new double[]{x, y, z};
        return 0;
    }

    /*
     * Settings that tune the native stitching. Each needs an initialized engine and is kept:
     * use_deform, projection_mode and aspect_ratio_gain in the run params, the others here. The
     * stand-in's stitching does not apply them.
     */

    public int setUseDeform(boolean use) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        mParam.use_deform = use ? 1 : 0;
        return 0;
    }

    /**
     * mode is 0 for cylindrical projection, 1 for spherical.
     */
    public int setProjectionMode(int mode) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (mode != 0 && mode != 1) {
            return ERROR_PARAM;
        }
        mParam.projection_mode = mode;
        return 0;
    }

    public int setAspectRatioGain(double val) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (!(val > 0)) {
            return ERROR_PARAM;
        }
        mParam.aspect_ratio_gain = val;
        return 0;
    }

    public int setUseLuminanceCorrection(boolean use) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        mUseLuminanceCorrection = use;
        return 0;
    }

    public int setCalcseamPixnum(int pixnum) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (pixnum < 0) {
            return ERROR_PARAM;
        }
        mCalcseamPixnum = pixnum;
        return 0;
    }

    public int setSeamsearchRatio(double val) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (!(val >= 0)) {
            return ERROR_PARAM;
        }
        mSeamsearchRatio = val;
        return 0;
    }

    /**
     * Writes the panorama's area as left, top, right, bottom, each side even; all 0 when nothing
     * was attached or mode is END_MODE_CANCEL. END_MODE_MAKE_360 with hw_degree above 0 cuts the
     * sweep to hw_degree's worth from where it began.
     */
    public int end(int[] rect, int mode, double hw_degree) {
        if (rect == null || rect.length < 4) {
            return ERROR_PARAM;
        }
        Arrays.fill(rect, 0, 4, 0);
        if (mPlanes == null) {
            return ERROR_STATE;
        }
        if (mAttachCount == 0 || mode == com.galvetec.app.sdk.MorphoPanoramaGP3.END_MODE_CANCEL) {
            return 0;
        }
        int left = 0;
        int top = 0;
        int right = mPanoWidth;
        int bottom = mPanoHeight;
        if (mode == com.galvetec.app.sdk.MorphoPanoramaGP3.END_MODE_MAKE_360 && hw_degree > 0) {
            if (getDirection() == DIRECTION_VERTICAL) {
                int cut = Math.min(bottom, (int) (hw_degree / mParam.aovy * mFrameHeight));
                if (mPosY < 0) {
                    top = bottom - cut;
                } else {
                    bottom = cut;
                }
            } else {
                int cut = Math.min(right, (int) (hw_degree / mParam.aovx * mFrameWidth));
                if (mPosX < 0) {
                    left = right - cut;
                } else {
                    right = cut;
                }
            }
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = left + ((right - left) & ~1);
        rect[3] = top + ((bottom - top) & ~1);
        return 0;
    }

    public int createNativeOutputInfo() {
        mOutput = null;
        return 0;
    }

    public int deleteNativeOutputInfo() {
        mOutput = null;
        return 0;
    }

    /**
     * Makes the output: the panorama inside rect as YUV420 semi-planar.
     */
    public int createOutputImage(Rect rect) {
        if (mPlanes == null) {
            return ERROR_STATE;
        }
        if (!inside(rect)) {
            return ERROR_PARAM;
        }
        mOutput = new byte[rect.width() * rect.height() * 3 / 2];
        toSemiPlanar(mPlanes, mPanoWidth, rect, isVFirst(), mOutput);
        mOutputRect = new Rect(rect);
        return 0;
    }

    public int getOutputImage(byte[] output_image, Rect rect) {
        if (mOutput == null) {
            return ERROR_STATE;
        }
        if (output_image == null || output_image.length < mOutput.length || !mOutputRect.equals(rect)) {
            return ERROR_PARAM;
        }
        System.arraycopy(mOutput, 0, output_image, 0, mOutput.length);
        return 0;
    }

    /**
     * The panorama so far inside rect, as YUV420 semi-planar.
     */
    public int getImage(byte[] output_image, Rect rect) {
        if (mPlanes == null) {
            return ERROR_STATE;
        }
        if (!inside(rect) || output_image == null || output_image.length < rect.width() * rect.height() * 3 / 2) {
            return ERROR_PARAM;
        }
        toSemiPlanar(mPlanes, mPanoWidth, rect, isVFirst(), output_image);
        return 0;
    }

    /**
     * Makes the picture that savePanorama360 writes from the output image: scaled to width x
     * height, or with addMargin fitted inside it at its own aspect ratio, centred on black. The
     * stand-in writes no dates, gallery info or end status.
     */
    public int preparePanorama360(int width, int height, String first_date, String last_date, boolean addMargin, GalleryInfoData galleryInfoData) {
        if (mOutput == null) {
            return ERROR_STATE;
        }
        if (width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        int srcWidth = mOutputRect.width();
        int srcHeight = mOutputRect.height();
        Bitmap output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        toBitmap(mOutput, srcWidth, srcHeight, output, 0, isVFirst());
        double scale = Math.min((double) width / srcWidth, (double) height / srcHeight);
        int drawWidth = addMargin ? Math.max(1, (int) Math.round(srcWidth * scale)) : width;
        int drawHeight = addMargin ? Math.max(1, (int) Math.round(srcHeight * scale)) : height;
        int left = (width - drawWidth) / 2;
        int top = (height - drawHeight) / 2;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF000000);
        for (int y = 0; y < drawHeight; y++) {
            for (int x = 0; x < drawWidth; x++) {
                pixels[(top + y) * width + left + x] = output.getPixel(x * srcWidth / drawWidth, y * srcHeight / drawHeight);
            }
        }
        output.recycle();
        mPanorama360 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPanorama360.setPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    /**
     * Saves the panorama that preparePanorama360 makes as a JPEG file.
     */
    public int savePanorama360(int width, int height, String path, String first_date, String last_date, boolean addMargin, GalleryInfoData galleryInfoData, boolean useEndStatus) {
        if (path == null) {
            return ERROR_PARAM;
        }
        int ret = preparePanorama360(width, height, first_date, last_date, addMargin, galleryInfoData);
        if (ret != 0) {
            return ret;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return writeJpeg(mPanorama360, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "savePanorama360: " + e.getMessage());
            return ERROR_PARAM;
        }
    }

    /**
     * Saves it as JPEG to fd, which the caller keeps open and closes.
     */
    public int savePanorama360(int width, int height, FileDescriptor fd, String first_date, String last_date, boolean addMargin, GalleryInfoData galleryInfoData, boolean useEndStatus) {
        if (fd == null || !fd.valid()) {
            return ERROR_PARAM;
        }
        int ret = preparePanorama360(width, height, first_date, last_date, addMargin, galleryInfoData);
        if (ret != 0) {
            return ret;
        }
        try {
            return writeJpeg(mPanorama360, new FileOutputStream(fd));
        } catch (IOException e) {
            Log.e(LOG_TAG, "savePanorama360: " + e.getMessage());
            return ERROR_PARAM;
        }
    }

    public int finish() {
        mPlanes = null;
        mPanoWidth = mPanoHeight = 0;
        mOutput = null;
        mLastProfiles = null;
        mAttachCount = 0;
        mPreview = null;
        return 0;
    }

    public int deleteObject() {
        finish();
        mParam = null;
        return 0;
    }

    public String getVersion() {
        return VERSION;
    }

    /** Native-only helper that no job uses; the stand-in has no gain to read. */
    public double getGain(Image image) {
        return -1;
    }

    /** Native-only helper that no job uses. */
    public static int getFD(FileDescriptor fd) {
        return -1;
    }

    /** Native-only helper that no job uses. */
    public static int convertSensorDataFile(String dirPath, String filename, Object instance) {
        return -1;
    }

    /**
     * NV12 data to dst's ARGB_8888 pixels, turned clockwise by rotate degrees (0, 90, 180, 270).
     */
    public static int yuv2Bitmap8888(byte[] data, int src_width, int src_height, Bitmap dst, int rotate) {
        return toBitmap(data, src_width, src_height, dst, rotate, false);
    }

    /**
     * NV21 data to dst's ARGB_8888 pixels, turned clockwise by rotate degrees (0, 90, 180, 270).
     */
    public static int yvu2Bitmap8888(byte[] data, int src_width, int src_height, Bitmap dst, int rotate) {
        return toBitmap(data, src_width, src_height, dst, rotate, true);
    }

    /**
     * Writes the image as NV21 at the buffer's position, which stays where it was.
     */
    public static int renderByteBuffer(ByteBuffer buffer, CaptureImage srcImage) {
        byte[] packed = pack(srcImage, true);
        if (packed == null || buffer == null || buffer.remaining() < packed.length) {
            return ERROR_PARAM;
        }
        buffer.duplicate().put(packed);
        return 0;
    }

    /**
     * Writes the image as NV12 from the array's start.
     */
    public static int renderByteArrayForEncoder(byte[] buffer, CaptureImage srcImage) {
        byte[] packed = pack(srcImage, false);
        if (packed == null || buffer == null || buffer.length < packed.length) {
            return ERROR_PARAM;
        }
        System.arraycopy(packed, 0, buffer, 0, packed.length);
        return 0;
    }

    /**
     * Saves the one frame as a JPEG file.
     */
    public static int saveNotPanorama(CaptureImage captureImage, String path) {
        if (path == null) {
            return ERROR_PARAM;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return saveJpeg(captureImage, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveNotPanorama: " + e.getMessage());
            return ERROR_PARAM;
        }
    }

    /**
     * Saves the one frame as JPEG to fd, which the caller keeps open and closes.
     */
    public static int saveNotPanorama(CaptureImage captureImage, FileDescriptor fd) {
        if (fd == null || !fd.valid()) {
            return ERROR_PARAM;
        }
        try {
            return saveJpeg(captureImage, new FileOutputStream(fd));
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveNotPanorama: " + e.getMessage());
            return ERROR_PARAM;
        }
    }

    private static int saveJpeg(CaptureImage captureImage, OutputStream out) throws IOException {
        byte[] nv21 = pack(captureImage, true);
        if (nv21 == null) {
            return ERROR_PARAM;
        }
        Bitmap bitmap = Bitmap.createBitmap(captureImage.getWidth(), captureImage.getHeight(), Bitmap.Config.ARGB_8888);
        yvu2Bitmap8888(nv21, captureImage.getWidth(), captureImage.getHeight(), bitmap, 0);
        int ret = writeJpeg(bitmap, out);
        bitmap.recycle();
        return ret;
    }

    private static int writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.flush();
        return written ? 0 : ERROR_PARAM;
    }

    private boolean isVFirst() {
        return "YVU420_SEMIPLANAR".equals(mInputFormat);
    }

    private boolean inside(Rect rect) {
        return rect != null && rect.left >= 0 && rect.top >= 0 && rect.right <= mPanoWidth && rect.bottom <= mPanoHeight
                && rect.width() > 0 && rect.height() > 0;
    }

    /**
     * Reads a frame through its strides into full-resolution Y, U and V planes; null when a
     * buffer is missing or too small.
     */
    private static byte[][] readFrame(ByteBuffer[] buffers, int[] rowStrides, int[] pixelStrides, int width, int height) {
        if (buffers == null || rowStrides == null || pixelStrides == null || buffers.length < 3 || width <= 0 || height <= 0) {
            return null;
        }
        byte[][] planes = new byte[3][width * height];
        for (int p = 0; p < 3; p++) {
            int shift = p == 0 ? 0 : 1;
            if (buffers[p] == null
                    || ((height - 1) >> shift) * rowStrides[p] + ((width - 1) >> shift) * pixelStrides[p] >= buffers[p].limit()) {
                return null;
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    planes[p][y * width + x] = buffers[p].get((y >> shift) * rowStrides[p] + (x >> shift) * pixelStrides[p]);
                }
            }
        }
        return planes;
    }

    private static byte[] pack(CaptureImage image, boolean vFirst) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[][] planes = readFrame(image.getByteBuffer(), image.getRowStride(), image.getPixelStride(), width, height);
        if (planes == null) {
            return null;
        }
        byte[] packed = new byte[width * height * 3 / 2];
        toSemiPlanar(planes, width, new Rect(0, 0, width, height), vFirst, packed);
        return packed;
    }

    /**
     * The area rect of full-resolution planes as YUV420 semi-planar: a Y plane, then one V,U (or
     * U,V) pair for each 2x2 block, taken from its top-left pixel.
     */
    private static void toSemiPlanar(byte[][] planes, int planeWidth, Rect rect, boolean vFirst, byte[] out) {
        int width = rect.width();
        int height = rect.height();
        for (int y = 0; y < height; y++) {
            System.arraycopy(planes[0], (rect.top + y) * planeWidth + rect.left, out, y * width, width);
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int src = (rect.top + 2 * y) * planeWidth + rect.left + 2 * x;
                int dst = width * height + y * width + 2 * x;
                out[dst] = planes[vFirst ? 2 : 1][src];
                out[dst + 1] = planes[vFirst ? 1 : 2][src];
            }
        }
    }

    private static int toBitmap(byte[] data, int width, int height, Bitmap dst, int rotate, boolean vFirst) {
        boolean turned = rotate == 90 || rotate == 270;
        if (data == null || dst == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2
                || (rotate != 0 && rotate != 180 && !turned)
                || dst.getWidth() != (turned ? height : width) || dst.getHeight() != (turned ? width : height)) {
            return ERROR_PARAM;
        }
        int dstWidth = dst.getWidth();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = width * height + (y / 2) * width + (x & ~1);
                int argb = argb(data[y * width + x], data[vFirst ? c + 1 : c], data[vFirst ? c : c + 1]);
                switch (rotate) {
                    case 90:
                        pixels[x * dstWidth + height - 1 - y] = argb;
                        break;
                    case 180:
                        pixels[(height - 1 - y) * dstWidth + width - 1 - x] = argb;
                        break;
                    case 270:
                        pixels[(width - 1 - x) * dstWidth + y] = argb;
                        break;
                    default:
                        pixels[y * dstWidth + x] = argb;
                }
            }
        }
        dst.setPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dst.getHeight());
        return 0;
    }

    /** Full-range BT.601 YUV to opaque ARGB. */
    private static int argb(byte y, byte u, byte v) {
        double luma = y & 0xFF;
        double cb = (u & 0xFF) - 128;
        double cr = (v & 0xFF) - 128;
        return 0xFF000000 | clamp(luma + 1.402 * cr) << 16 | clamp(luma - 0.344136 * cb - 0.714136 * cr) << 8
                | clamp(luma + 1.772 * cb);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private float[][] profiles(byte[] luma) {
        float[][] profiles = {new float[mFrameWidth], new float[mFrameHeight]};
        for (int y = 0; y < mFrameHeight; y++) {
            for (int x = 0; x < mFrameWidth; x++) {
                int value = luma[y * mFrameWidth + x] & 0xFF;
                profiles[0][x] += value / (float) mFrameHeight;
                profiles[1][y] += value / (float) mFrameWidth;
            }
        }
        return profiles;
    }

    /**
     * The shift d at which cur[i] best meets prev[i + d] (least mean absolute difference over an
     * overlap of at least a quarter), the one nearest 0 on ties; returns d and that difference.
     */
    private static double[] bestShift(float[] prev, float[] cur) {
        int n = cur.length;
        int best = 0;
        double bestCost = Double.MAX_VALUE;
        for (int a = 0; a <= n - Math.max(1, n / 4); a++) {
            for (int d : new int[]{a, -a}) {
                double cost = 0;
                int from = Math.max(0, -d);
                int to = Math.min(n, n - d);
                for (int i = from; i < to; i++) {
                    cost += Math.abs(prev[i + d] - cur[i]);
                }
                cost /= to - from;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = d;
                }
            }
        }
        return new double[]{best, bestCost};
    }

    /**
     * Pastes the frame at its position, growing the panorama to take it.
     */
    private void paste(byte[][] frame) {
        int left = mPosX;
        int top = mPosY;
        int right = mPosX + mFrameWidth;
        int bottom = mPosY + mFrameHeight;
        if (mPanoWidth > 0) {
            left = Math.min(left, -mOriginX);
            top = Math.min(top, -mOriginY);
            right = Math.max(right, mPanoWidth - mOriginX);
            bottom = Math.max(bottom, mPanoHeight - mOriginY);
        }
        int width = right - left;
        int height = bottom - top;
        if (width != mPanoWidth || height != mPanoHeight) {
            byte[][] planes = new byte[3][width * height];
            for (int p = 0; p < 3; p++) {
                for (int y = 0; y < mPanoHeight; y++) {
                    System.arraycopy(mPlanes[p], y * mPanoWidth, planes[p], (y - mOriginY - top) * width - mOriginX - left, mPanoWidth);
                }
            }
            mPlanes = planes;
            mPanoWidth = width;
            mPanoHeight = height;
            mOriginX = -left;
            mOriginY = -top;
        }
        for (int p = 0; p < 3; p++) {
            for (int y = 0; y < mFrameHeight; y++) {
                System.arraycopy(frame[p], y * mFrameWidth, mPlanes[p], (y + mPosY + mOriginY) * mPanoWidth + mPosX + mOriginX, mFrameWidth);
            }
        }
    }

    /**
     * Redraws the preview bitmap from the panorama, scaled by shrink_ratio.
     */
    private void drawPreview() {
        if (mPreview == null || mPreview.isRecycled()) {
            return;
        }
        int width = mPreview.getWidth();
        int height = mPreview.getHeight();
        double scale = mParam.shrink_ratio / 100;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = (int) (x / scale);
                int py = (int) (y / scale);
                if (px < mPanoWidth && py < mPanoHeight) {
                    int i = py * mPanoWidth + px;
                    pixels[y * width + x] = argb(mPlanes[0][i], mPlanes[1][i], mPlanes[2][i]);
                }
            }
        }
        mPreview.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
